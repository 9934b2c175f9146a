/* Stand-in for Flutter's MethodChannel: the named channel a plugin answers Dart's calls on and sends its own calls to Dart. */
package io.flutter.plugin.common

class MethodChannel(val messenger: BinaryMessenger, val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMethodCallHandler(name, handler)

    fun invokeMethod(method: String, arguments: Any?) = messenger.invokeMethod(name, method, arguments)

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }
}
