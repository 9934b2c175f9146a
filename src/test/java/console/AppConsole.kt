/*
 * The app's start: MainActivity under Robolectric (Android's host here) with the Flutter stand-in
 * as the Dart side. Reads calls from standard input, one a line: `channel method {json args}`
 * (a JSON array of numbers is sent as bytes, as Dart's Uint8List is), or `wait <ms>` to let the
 * app's clock run. Prints each reply and each call the app sends to Dart, until input ends.
 * The phone is set up as a phone would be: Bluetooth on with one paired printer, Wi-Fi present,
 * and two 30 s sound files, /sdcard/Music/song.mp3 and bell.mp3.
 */
package console

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.lojadev.fast_delivery_vandor.MainActivity
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Runs as a Robolectric test so the activity and its shadows exist; main below starts it through
 * JUnit so the class can also be launched as a program.
 */
@RunWith(RobolectricTestRunner::class)
class AppConsole {
    /**
     * Bluetooth address given to the bonded device in setUpPhone and looked up again by
     * PrinterEnd, so both refer to the same device.
     */
    private val printerAddress = "00:11:22:33:44:55"

    @Test
    fun run() {
        // The activity is already through create, start and resume when setUpPhone runs, so only
        // what the app reads afterwards sees the Bluetooth, media and network setup.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        setUpPhone(activity)
        val dart = activity.flutterEngine!!.dartExecutor
        // Prints each call the app sends to Dart as it happens, prefixed with ->, in between the
        // replies.
        dart.onSent = { println("-> dart ${it.channel} ${it.method} ${it.arguments}") }
        val looper = shadowOf(Looper.getMainLooper())
        // Lists the registered channel names, sorted, before any input is read.
        println("ready: channels ${dart.handlers.keys.sorted()}")
        // readLine returns null at end of input, which ends the sequence; lines are trimmed and
        // blank ones skipped.
        generateSequence(::readLine).map { it.trim() }.filter { it.isNotEmpty() }.forEach { line ->
            val parts = line.split(" ", limit = 3)
            if (parts[0] == "wait") {
                // A missing number waits 0 ms, which still runs tasks already due; a non-numeric
                // one throws NumberFormatException, which ends the run as a test failure.
                looper.idleFor(Duration.ofMillis(parts.getOrElse(1) { "0" }.toLong()))
                return@forEach
            }
            // A single word other than wait prints the usage and the line is otherwise ignored.
            if (parts.size < 2) return@forEach println("usage: channel method {json args} | wait ms")
            // Only printBytes gets a printer end, created before the call so its reader thread is
            // already draining the socket while the call writes.
            val printer = if (parts[1] == "printBytes") PrinterEnd(activity) else null
            // Arguments are optional; when given they must parse as a JSON object, which toDart
            // turns into a map.
            val reply = dart.call(parts[0], parts[1], parts.getOrNull(2)?.let { toDart(JSONObject(it)) })
            // Gives the reply up to 20 s of real time, running the main looper every 10 ms so work
            // posted back from other threads can finish; after that the reply is printed in
            // whatever state it has reached.
            val end = System.currentTimeMillis() + 20000
            while (!reply.done && System.currentTimeMillis() < end) {
                looper.idle()
                Thread.sleep(10)
            }
            // Runs tasks posted as the loop ended, so any calls they make to Dart print before the
            // reply.
            looper.idle()
            printer?.finish()
            println("<- ${parts[0]} ${parts[1]}: $reply")
        }
    }

    /**
     * Makes the phone look set up: BLUETOOTH_CONNECT granted, the adapter enabled with one bonded
     * device named Bluetooth Printer, two media files of duration 30000 ms with no preparation
     * delay, and Wi-Fi transport on the first network.
     */
    private fun setUpPhone(activity: MainActivity) {
        shadowOf(activity.application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = (activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        val printer = adapter.getRemoteDevice(printerAddress)
        shadowOf(printer).setName("Bluetooth Printer")
        shadowOf(adapter).setBondedDevices(setOf(printer))
        for (song in listOf("/sdcard/Music/song.mp3", "/sdcard/Music/bell.mp3")) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), ShadowMediaPlayer.MediaInfo(30000, 0))
        }
        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Every network gets capabilities, but only the one at index 0 gets TRANSPORT_WIFI, so any
        // further networks report no transport.
        cm.allNetworks.forEachIndexed { i, network ->
            val caps = ShadowNetworkCapabilities.newInstance()
            if (i == 0) shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(cm).setNetworkCapabilities(network, caps)
        }
    }

    /** The paired printer's end of the next RFCOMM socket: prints what it received. */
    private inner class PrinterEnd(activity: MainActivity) {
        /**
         * Written by the reader thread and read by finish, so both take its lock.
         */
        private val received = java.io.ByteArrayOutputStream()
        private val reader: Thread

        init {
            ShadowBluetoothDevice.reset()
            // Opens an RFCOMM socket on MainActivity.SERIAL_PORT to the bonded device, found
            // through the activity's own adapter; the shadow's outputStreamSink yields the bytes
            // written to that socket's output stream.
            val socket = activity.findBluetoothAdapter()!!.getRemoteDevice(printerAddress)
                .createRfcommSocketToServiceRecord(MainActivity.SERIAL_PORT)
            val sink = shadowOf(socket).outputStreamSink
            reader = Thread {
                val buffer = ByteArray(1024)
                try {
                    while (true) {
                        val n = sink.read(buffer)
                        // A negative count means the writing side closed, which ends the reader.
                        if (n < 0) break
                        synchronized(received) { received.write(buffer, 0, n) }
                    }
                } catch (ignored: java.io.IOException) {
                }
            }
            // Daemon, so a reader still blocked on the sink cannot keep the JVM from exiting.
            reader.isDaemon = true
            reader.start()
        }

        fun finish() {
            // Waits at most 500 ms for the reader; if the stream is still open, the bytes received
            // so far are printed anyway.
            reader.join(500)
            val bytes = synchronized(received) { received.toByteArray() }
            // Prints nothing when no bytes arrived; the bytes are shown decoded with the platform
            // charset.
            if (bytes.isNotEmpty()) println("printer received ${bytes.size} bytes: ${String(bytes)}")
        }
    }

    /**
     * Converts parsed JSON into channel values: objects become maps, arrays of only numbers become
     * ByteArray, other arrays become lists, and JSONObject.NULL becomes null. For example [1, 300]
     * gives the bytes 1 and 44, since toByte keeps the low 8 bits of 300 (0x12C); an empty array
     * counts as all numbers and gives an empty ByteArray.
     */
    private fun toDart(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { toDart(value.get(it)) }
        is JSONArray -> if ((0 until value.length()).all { value.get(it) is Number }) {
            ByteArray(value.length()) { value.getInt(it).toByte() }
        } else {
            (0 until value.length()).map { toDart(value.get(it)) }
        }
        JSONObject.NULL -> null
        else -> value
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(AppConsole::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
