/*
 * Tests the wifi and bluetooth method channels of MainActivity against Robolectric's shadow
 * connectivity and Bluetooth services. Before each test, start grants BLUETOOTH_CONNECT, enables
 * the adapter and bonds one device named Printer at the address. Calls go through the activity's
 * Dart executor and return a reply with a value, an error code or a not-implemented flag. Wifi
 * answers depend on which networks wifiOnly gives WIFI capabilities. Printing replies arrive
 * asynchronously, so print pumps the main looper until the reply is done. The printed bytes are
 * then read from the printer end of the shadow socket.
 */
package com.lojadev.fast_delivery_vandor

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import app.printer.bridge.PrintTask
import io.flutter.embedding.engine.dart.DartExecutor
import java.io.OutputStream
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class PlatformChannelsTest {
    private lateinit var activity: MainActivity
    private lateinit var dart: DartExecutor
    private lateinit var cm: ConnectivityManager
    private val address = "00:11:22:33:44:55"

    @Before
    fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        dart = activity.flutterEngine!!.dartExecutor
        cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(activity.application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = (activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        val printer = adapter.getRemoteDevice(address)
        shadowOf(printer).setName("Printer")
        // Lets the shadow device raise SecurityException, which the tests that deny
        // BLUETOOTH_CONNECT depend on.
        shadowOf(printer).setShouldThrowSecurityExceptions(true)
        shadowOf(adapter).setBondedDevices(setOf(printer))
    }

    /**
     * Every network gets fresh, empty capabilities, and only the first one gets the WIFI
     * transport, and only when present is true. No other network can then make wifi look
     * available.
     */
    private fun wifiOnly(present: Boolean) {
        cm.allNetworks.forEach { network ->
            val caps = ShadowNetworkCapabilities.newInstance()
            if (present && network == cm.allNetworks.first()) {
                shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            }
            shadowOf(cm).setNetworkCapabilities(network, caps)
        }
    }

    /**
     * printBytes finishes off the main thread, so the loop idles the main looper and sleeps 10 ms
     * between checks. It gives up after 20 s and returns the reply even if it is not done.
     */
    private fun print(args: Map<String, Any?>): DartExecutor.Reply {
        val reply = dart.call("bluetooth", "printBytes", args)
        val end = System.currentTimeMillis() + 20000
        while (!reply.done && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return reply
    }

    /**
     * Builds a socket to the same device and port MainActivity uses. The tests read and inspect
     * the printer side through it, which relies on the shadow returning the socket the activity
     * wrote to.
     */
    private fun socket(): BluetoothSocket =
        activity.findBluetoothAdapter()!!.getRemoteDevice(address)
            .createRfcommSocketToServiceRecord(MainActivity.SERIAL_PORT)

    @Test
    fun hasWifi() {
        wifiOnly(true)
        assertEquals(true, dart.call("wifi", "hasWifi").value)
        wifiOnly(false)
        assertEquals(false, dart.call("wifi", "hasWifi").value)
    }

    @Test
    fun bindToWifiAndUnbind() {
        wifiOnly(true)
        assertEquals(true, dart.call("wifi", "bindToWifi").value)
        // Binding sets the process-wide network to the first network, the one given WIFI; unbind
        // clears it, and without WIFI the bind reports false.
        assertEquals(cm.allNetworks.first(), cm.boundNetworkForProcess)
        assertEquals(true, dart.call("wifi", "unbind").value)
        assertNull(cm.boundNetworkForProcess)
        wifiOnly(false)
        assertEquals(false, dart.call("wifi", "bindToWifi").value)
    }

    @Test
    fun pairedDevicesAndPermission() {
        assertEquals(listOf(mapOf("name" to "Printer", "address" to address)), dart.call("bluetooth", "getPairedDevices").value)
        shadowOf(activity.application).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        // Once BLUETOOTH_CONNECT is denied, listing paired devices fails with the PERMISSION code
        // instead of returning an empty list.
        assertEquals("PERMISSION", dart.call("bluetooth", "getPairedDevices").errorCode)
    }

    @Test
    fun isEnabled() {
        assertEquals(true, dart.call("bluetooth", "isEnabled").value)
        shadowOf(activity.findBluetoothAdapter()).setEnabled(false)
        assertEquals(false, dart.call("bluetooth", "isEnabled").value)
    }

    @Test
    fun otherMethodsAreNotImplemented() {
        assertTrue(dart.call("wifi", "scan").notImplemented)
        assertTrue(dart.call("bluetooth", "scan").notImplemented)
    }

    @Test
    fun printBytesReachesThePrinter() {
        val bytes = "Pedido 42\n".toByteArray()
        assertEquals(true, print(mapOf("address" to address, "bytes" to bytes)).value)
        val received = ByteArray(bytes.size)
        // Reads exactly as many bytes as were sent from the printer end and compares them byte for
        // byte.
        shadowOf(socket()).outputStreamSink.read(received)
        assertArrayEquals(bytes, received)
    }

    @Test
    fun printBytesNeedsAddressAndBytes() {
        assertEquals("ARG", dart.call("bluetooth", "printBytes", mapOf("address" to address)).errorCode)
        // A call without bytes fails with ARG, and nothing reaches the printer end.
        assertEquals(0, shadowOf(socket()).outputStreamSink.available())
    }

    @Test
    fun printErrors() {
        // Closing the socket first makes the write fail with IO. With the permission then denied,
        // the same call fails with PERMISSION instead.
        socket().close()
        assertEquals("IO", print(mapOf("address" to address, "bytes" to byteArrayOf(1))).errorCode)
        shadowOf(activity.application).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        assertEquals("PERMISSION", print(mapOf("address" to address, "bytes" to byteArrayOf(1))).errorCode)
    }

    @Test
    fun watchdogCutsOffAStuckWrite() {
        // Nothing reads the printer's end, so a write larger than its pipe blocks.
        val reply = print(mapOf("address" to address, "bytes" to ByteArray(4096)))
        // The stuck write ends with an IO error, and the socket ends up disconnected.
        assertEquals("IO", reply.errorCode)
        assertFalse(socket().isConnected)
    }

    @Test
    fun watchdogStoppedInTimeClosesNothing() {
        val timedOut = Ref.BooleanRef()
        val socket = socket()
        socket.connect()
        val output = Ref.ObjectRef<OutputStream?>().apply { element = socket.outputStream }
        val socketRef = Ref.ObjectRef<BluetoothSocket?>().apply { element = socket }
        // PrintTask runs as the watchdog thread's body. Interrupting it before its time runs out
        // must leave timedOut false and the connected socket open.
        val watchdog = thread(block = PrintTask(timedOut, activity, output, socketRef))
        watchdog.interrupt()
        watchdog.join()
        assertFalse(timedOut.element)
        assertTrue(socket.isConnected)
    }
}
