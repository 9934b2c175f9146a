package androidx.camera.core.impl

class E_2 {
    fun b() {
        TODO()
    }
}
