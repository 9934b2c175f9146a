package app.printer.bridge

import io.flutter.plugin.common.MethodChannel

/** Replies any other print failure to Dart as error ERROR. */
class PrintErrorRunnable(val result: MethodChannel.Result, val e: Exception) : Runnable {
    override fun run() {
        result.error("ERROR", e.message, null)
    }
}
