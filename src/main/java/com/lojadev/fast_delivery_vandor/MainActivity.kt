/*
 * Hosts the Flutter app and, when the engine is configured, binds the wifi, bluetooth, audio,
 * playback and scanner method channels to their handlers. It also offers public helpers to find a
 * Wi-Fi network, the Bluetooth adapter and the bonded devices, and to print raw bytes to a bonded
 * device over RFCOMM. Printing runs on the caller's thread, while a watchdog thread shares the
 * timeout flag, stream and socket with it through Ref holders.
 */
package com.lojadev.fast_delivery_vandor

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import app.printer.bridge.PlatformCallHandler
import app.printer.bridge.PrintTask
import audio.AudioPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.IOException
import java.io.OutputStream
import java.util.UUID
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref
import playback.PlaybackPlugin
import scanner.ScannerController

class MainActivity : FlutterActivity() {
    val logTag = "MainActivity"

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        MethodChannel(messenger, "wifi").setMethodCallHandler(PlatformCallHandler(this, 0))
        MethodChannel(messenger, "bluetooth").setMethodCallHandler(PlatformCallHandler(this, 1))
        val audio = MethodChannel(messenger, "audio")
        // The channel is also passed to AudioPlugin, so it can call Dart back with player events
        // and positions.
        audio.setMethodCallHandler(AudioPlugin(audio))
        val playback = MethodChannel(messenger, "playback")
        playback.setMethodCallHandler(PlaybackPlugin(playback))
        val scanner = MethodChannel(messenger, "scanner")
        scanner.setMethodCallHandler(ScannerController(this, scanner))
    }

    /** A network whose capabilities have Wi-Fi transport, or null. */
    fun findWifiNetwork(): Network? {
        val cm = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // When several Wi-Fi networks exist, the order of allNetworks decides which one is
        // returned; a network with null capabilities is skipped.
        return cm.allNetworks.firstOrNull {
            cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        }
    }

    /**
     * Null when the system has no Bluetooth service or the manager has no adapter.
     */
    fun findBluetoothAdapter(): BluetoothAdapter? =
        (getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter

    /** The bonded devices, each as its name and address. */
    fun getPairedDevices(): List<Map<String, String?>> =
        findBluetoothAdapter()?.bondedDevices?.map { mapOf("name" to it.name, "address" to it.address) }
            ?: emptyList()

    /**
     * Sends [bytes] to the bonded device at [address] over RFCOMM; a watchdog closes the socket
     * when the print takes longer than 15 s, and the print then fails.
     */
    fun printBytes(address: String, bytes: ByteArray) {
        val adapter = findBluetoothAdapter() ?: throw IOException("Bluetooth not available")
        // The Ref holders let the PrintTask watchdog thread share these values with this thread;
        // timedOut is read after the I/O to tell a timeout from other failures.
        val timedOut = Ref.BooleanRef()
        val outputRef = Ref.ObjectRef<OutputStream?>()
        val socketRef = Ref.ObjectRef<BluetoothSocket?>()
        val socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SERIAL_PORT)
        socketRef.element = socket
        // The watchdog starts before connect, so a connect that hangs also counts toward the
        // timeout.
        val watchdog = thread(block = PrintTask(timedOut, this, outputRef, socketRef))
        try {
            socket.connect()
            val output = socket.outputStream
            // Stored so the watchdog can reach the stream once it exists.
            outputRef.element = output
            output.write(bytes)
            output.flush()
            socket.close()
        } catch (e: IOException) {
            // When timedOut is set, the failure is reported as a timeout with the original
            // exception as its cause; otherwise the exception propagates unchanged.
            if (timedOut.element) throw IOException("Print timed out", e)
            throw e
        } finally {
            // Interrupts the watchdog in every outcome once the I/O has ended or failed.
            watchdog.interrupt()
        }
        // Reports a timeout that was flagged even though every I/O call returned normally.
        if (timedOut.element) throw IOException("Print timed out")
    }

    companion object {
        /**
         * The well-known Serial Port Profile UUID, used to find the RFCOMM service record.
         */
        val SERIAL_PORT: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
