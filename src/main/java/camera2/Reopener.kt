package camera2

class Reopener(val camera: Camera) {
    fun canOpenNow(): Boolean = TODO()
}
