package camera2

class Camera {
    var state = OpenState.INITIALIZED

    fun tryOpen(fromReopen: Boolean) {
        TODO()
    }

    fun openDirectly(fromReopen: Boolean) {
        TODO()
    }

    fun closeCamera() {
        TODO()
    }
}
