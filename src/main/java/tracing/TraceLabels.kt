package tracing

object TraceLabels {
    /** Trace section labels are limited to 127 characters; longer ones are cut there. */
    fun limit(label: String): String = if (label.length <= MAX_LENGTH) label else label.substring(0, MAX_LENGTH)

    private const val MAX_LENGTH = 127
}
