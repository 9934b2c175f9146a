/*
 * Function object with two jobs chosen by kind. Kind 0 sends bytes to a printer by address on the
 * calling worker thread, then posts a success or error reply for result onto the UI thread. Kind 1
 * is a watchdog that sleeps 15 s, sets the shared timeout flag and closes whatever stream and
 * socket the Ref cells hold at that moment. The Ref cells let the creator of a watchdog share the
 * flag, stream and socket with it and fill them in after it has started.
 */
package app.printer.bridge

import android.bluetooth.BluetoothSocket
import android.util.Log
import app.vision.ErrorReplyRunnable
import app.vision.TaskRunnable
import com.lojadev.fast_delivery_vandor.MainActivity
import io.flutter.plugin.common.MethodChannel
import java.io.IOException
import java.io.OutputStream
import kotlin.jvm.internal.Ref

class PrintTask private constructor(
    val kind: Int,
    val activity: MainActivity,
    val first: Any,
    val second: Any,
    val third: Any,
) : () -> Unit {

    /* sends the bytes to the printer and replies on the UI thread */
    constructor(
        activity: MainActivity,
        address: String,
        bytes: ByteArray,
        result: MethodChannel.Result,
    ) : this(0, activity, address, bytes, result)

    /* watchdog: after 15 s marks the timeout and closes the stream and the socket */
    constructor(
        timedOut: Ref.BooleanRef,
        activity: MainActivity,
        output: Ref.ObjectRef<OutputStream?>,
        socket: Ref.ObjectRef<BluetoothSocket?>,
    ) : this(1, activity, timedOut, output, socket)

    override fun invoke() {
        when (kind) {
            0 -> {
                val tag = activity.logTag
                val address = first as String
                val bytes = second as ByteArray
                val result = third as MethodChannel.Result
                // The catch order matters: SecurityException and IOException get their own replies
                // and must come before the general Exception catch, which would otherwise take
                // them.
                try {
                    activity.printBytes(address, bytes)
                    // The reply is posted to the UI thread because a Flutter result must be
                    // answered on the platform thread, not this worker.
                    activity.runOnUiThread(TaskRunnable(result, 11))
                } catch (e: SecurityException) {
                    Log.e(tag, "printBytes SecurityException", e)
                    activity.runOnUiThread(
                        ErrorReplyRunnable(7, result, e),
                    )
                } catch (e: IOException) {
                    Log.e(tag, "printBytes IOException", e)
                    activity.runOnUiThread(
                        ErrorReplyRunnable(8, result, e),
                    )
                } catch (e: Exception) {
                    Log.e(tag, "printBytes Exception", e)
                    activity.runOnUiThread(
                        PrintErrorRunnable(result, e),
                    )
                }
            }

            else -> {
                val timedOut = first as Ref.BooleanRef
                val output = second as Ref.ObjectRef<*>
                val socket = third as Ref.ObjectRef<*>
                try {
                    // Interrupting the watchdog within the 15 s ends it at the catch below without
                    // setting the flag or closing anything.
                    Thread.sleep(15000L)
                    timedOut.element = true
                    Log.w(activity.logTag, "BT watchdog disparou apos 15000ms \u2014 forcando fechamento")
                } catch (e: InterruptedException) {
                    return
                }
                // Each close has its own try so a failing stream close still lets the socket be
                // closed.
                try {
                    (output.element as OutputStream?)?.close()
                } catch (ignored: Exception) {
                }
                try {
                    (socket.element as BluetoothSocket?)?.close()
                } catch (ignored: Exception) {
                }
            }
        }
    }
}
