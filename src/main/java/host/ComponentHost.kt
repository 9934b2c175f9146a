package host

class ComponentHost {
    companion object {
        @JvmStatic
        fun dispatch(host: ComponentHost) {
            TODO()
        }
    }
}
