/*
 * Stand-in for Flutter's Dart side: it hands a call to the handler of a channel, collects the
 * handler's reply, and records each call the app sends to Dart.
 */
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class DartExecutor : BinaryMessenger {
    /** A reply to one call: success value, error, or not implemented; done once one came. */
    class Reply : MethodChannel.Result {
        @Volatile var done = false
        var value: Any? = null
        var errorCode: String? = null
        var errorMessage: String? = null
        var notImplemented = false

        override fun success(result: Any?) { value = result; done = true }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            this.errorCode = errorCode
            this.errorMessage = errorMessage
            done = true
        }

        override fun notImplemented() { notImplemented = true; done = true }

        override fun toString() = when {
            !done -> "pending"
            notImplemented -> "not implemented"
            errorCode != null -> "error $errorCode: $errorMessage"
            else -> "success $value"
        }
    }

    /** A call the app sent to Dart. */
    data class Sent(val channel: String, val method: String, val arguments: Any?)

    val binaryMessenger: BinaryMessenger get() = this
    val handlers = ConcurrentHashMap<String, MethodChannel.MethodCallHandler>()
    val sent = CopyOnWriteArrayList<Sent>()
    var onSent: ((Sent) -> Unit)? = null

    override fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    override fun invokeMethod(channel: String, method: String, arguments: Any?) {
        val call = Sent(channel, method, arguments)
        sent.add(call)
        onSent?.invoke(call)
    }

    /** Dart calls [method] on [channel]; a channel with no handler answers not implemented. */
    fun call(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        val handler = handlers[channel]
        if (handler == null) reply.notImplemented() else handler.onMethodCall(MethodCall(method, arguments), reply)
        return reply
    }
}
