/*
 * Answers Flutter method calls for one of two channels, chosen by mode: 0 handles Wi-Fi checks and
 * binding the whole process to a Wi-Fi network, any other value handles Bluetooth listing, status
 * and printing. Each branch replies through result directly, except printBytes, which hands result
 * to a PrintTask on a new thread so that the task replies once printing ends.
 */
package app.printer.bridge

import android.content.Context
import android.net.ConnectivityManager
import com.lojadev.fast_delivery_vandor.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlin.concurrent.thread

class PlatformCallHandler(
    val activity: MainActivity,
    val mode: Int,
) : MethodChannel.MethodCallHandler {

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (mode) {
            0 -> { // WIFI
                when (call.method) {
                    "hasWifi" -> result.success(activity.findWifiNetwork() != null)
                    "bindToWifi" -> {
                        val network = activity.findWifiNetwork()
                        // bindProcessToNetwork reports whether the binding took; with no Wi-Fi
                        // network found, false is returned without calling it.
                        val bound = if (network != null) {
                            val cm = activity.applicationContext
                                .getSystemService(Context.CONNECTIVITY_SERVICE)
                                    as ConnectivityManager
                            cm.bindProcessToNetwork(network)
                        } else {
                            false
                        }
                        result.success(bound)
                    }
                    "unbind" -> {
                        val cm = activity.applicationContext
                            .getSystemService(Context.CONNECTIVITY_SERVICE)
                                as ConnectivityManager
                        // Passing null clears any process binding; the reply is always true
                        // whether or not a binding existed.
                        cm.bindProcessToNetwork(null)
                        result.success(true)
                    }
                    else -> result.notImplemented()
                }
            }

            else -> { // BLUETOOTH
                when (call.method) {
                    "getPairedDevices" -> {
                        // SecurityException is caught before the general case so missing
                        // permission gets its own PERMISSION code.
                        try {
                            result.success(activity.getPairedDevices())
                        } catch (e: SecurityException) {
                            result.error("PERMISSION", e.message, null)
                        } catch (e: Exception) {
                            result.error("ERROR", e.message, null)
                        }
                    }

                    "printBytes" -> {
                        val address: String? = call.argument("address")
                        val bytes: ByteArray? = call.argument("bytes")
                        // The early return keeps a print thread from starting with missing
                        // arguments.
                        if (address == null || bytes == null) {
                            result.error("ARG", "address e bytes sao obrigatorios", null)
                            return
                        }
                        // The thread starts at once and this method returns with result still
                        // unanswered; PrintTask owns the reply.
                        thread(
                            block = PrintTask(activity, address, bytes, result),
                        )
                    }

                    "isEnabled" -> {
                        val adapter = activity.findBluetoothAdapter()
                        var enabled = false
                        // A SecurityException while reading the adapter state is reported as not
                        // enabled rather than as an error.
                        try {
                            enabled = adapter != null && adapter.isEnabled
                        } catch (ignored: SecurityException) {
                        }
                        result.success(enabled)
                    }

                    else -> result.notImplemented()
                }
            }
        }
    }
}
