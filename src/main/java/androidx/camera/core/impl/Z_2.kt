package androidx.camera.core.impl

class Z_2 {
    fun a() {
        TODO()
    }
}
