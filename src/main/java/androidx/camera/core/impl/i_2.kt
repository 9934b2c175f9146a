package androidx.camera.core.impl

class i_2 {
    fun a() {
        TODO()
    }
}
