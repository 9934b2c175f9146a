package tracing

object TraceLabels {
    fun limit(label: String): String = TODO()
}
