/* Stand-in for Flutter's BinaryMessenger: the link between the app's channels and the Dart side. */
package io.flutter.plugin.common

interface BinaryMessenger {
    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?)

    fun invokeMethod(channel: String, method: String, arguments: Any?)
}
