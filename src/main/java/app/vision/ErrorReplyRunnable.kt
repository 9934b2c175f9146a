package app.vision

import io.flutter.plugin.common.MethodChannel

/** Replies an error to Dart: kind 7 a permission error, 8 an I/O error, with e's message. */
class ErrorReplyRunnable(val kind: Int, val result: MethodChannel.Result, val e: Exception) : Runnable {
    override fun run() {
        when (kind) {
            7 -> result.error("PERMISSION", e.message, null)
            else -> result.error("IO", e.message, null)
        }
    }
}
