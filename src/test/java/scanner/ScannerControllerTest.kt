/*
 * Tests the scanner channel of MainActivity under Robolectric; setUp builds the activity and takes
 * the ScannerController registered under scanner in the Dart executor's handlers. Each test draws
 * barcode pictures into PNG files and starts the scanner on a picture through the channel. It then
 * runs the main looper and reads the barcode and error calls the handler sent back to Dart. The
 * tests cover decoding several formats, frame dropping at normal speed, keeping only the newest
 * waiting frame, and how a detached analyzer and a closed scanner report.
 */
package scanner

import android.os.Looper
import app.vision.LatestFrameAnalyzer
import camera.PictureCamera
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.lojadev.fast_delivery_vandor.MainActivity
import errors.AnalysisCanceledException
import io.flutter.embedding.engine.dart.DartExecutor
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import java.util.concurrent.ExecutionException
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScannerControllerTest {
    private lateinit var dart: DartExecutor
    private lateinit var controller: ScannerController

    @Before
    fun setUp() {
        dart = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine!!.dartExecutor
        controller = dart.handlers["scanner"] as ScannerController
    }

    /** A PNG of the barcodes side by side on white; none gives a blank picture. */
    private fun picture(vararg codes: Pair<BarcodeFormat, String>): String {
        // Each code gets a 240-pixel slot after a 20-pixel margin, so two codes make a 500 by 240
        // picture and none makes a blank 20 by 240 one.
        val image = BufferedImage(20 + codes.size * 240, 240, BufferedImage.TYPE_BYTE_GRAY)
        // A grey image starts black, so every pixel is painted white first; -1 is opaque white.
        for (x in 0 until image.width) for (y in 0 until image.height) image.setRGB(x, y, -1)
        codes.forEachIndexed { i, (format, text) ->
            val matrix = MultiFormatWriter().encode(text, format, 200, if (format == BarcodeFormat.QR_CODE) 200 else 80)
            for (x in 0 until matrix.width) for (y in 0 until matrix.height)
                if (matrix[x, y]) image.setRGB(20 + i * 240 + x, 20 + y, 0xff000000.toInt())
        }
        // Deleted when the JVM exits; the path is what start passes as picture.
        val file = File.createTempFile("code", ".png").apply { deleteOnExit() }
        ImageIO.write(image, "png", file)
        return file.path
    }

    private fun start(picture: String, speed: String = "unrestricted", timeout: Int = 250) {
        // The start call must reply at once with success and a null result.
        assertEquals("success null", dart.call("scanner", "start", mapOf("picture" to picture, "speed" to speed, "timeout" to timeout)).toString())
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Collects the value of every barcode in every barcode call sent to Dart, in send order.
     */
    private fun values(): List<Any?> = dart.sent.filter { it.method == "barcode" }
        .flatMap { (it.arguments as Map<*, *>)["barcodes"] as List<*> }.map { (it as Map<*, *>)["value"] }

    private fun analyzer(): LatestFrameAnalyzer = controller.analyzer!!

    @Test
    fun barcodePicturesComeBackAsTheirValues() {
        start(picture(BarcodeFormat.QR_CODE to "order-17"))
        idle()
        // The single send carries one barcode with value order-17 and format 256.
        assertEquals(mapOf("value" to "order-17", "format" to 256), ((dart.sent.single().arguments as Map<*, *>)["barcodes"] as List<*>).single())
        dart.call("scanner", "stop")
        start(picture(BarcodeFormat.CODE_128 to "PKG-4411", BarcodeFormat.QR_CODE to "order-18"))
        idle()
        // dart.sent keeps earlier sends across stop, so the set still holds order-17 from the
        // first start.
        assertEquals(setOf("order-17", "PKG-4411", "order-18"), values().toSet())
        dart.call("scanner", "stop")

        start(picture())
        idle()
        // The blank picture adds no send, and its camera closed one frame.
        assertEquals(2, dart.sent.size) // nothing more for the blank picture
        assertEquals(1, controller.camera!!.closed)
    }

    @Test
    fun normalSpeedDropsFramesWhileAScanIsPending() {
        // Over 950 ms the camera hands out 10 frames and all 10 are closed, but at normal speed
        // only two of them are scanned.
        start(picture(BarcodeFormat.QR_CODE to "a"), speed = "normal", timeout = 450)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(950))
        val camera = controller.camera!!
        assertEquals(10, camera.given)
        assertEquals(10, camera.closed)
        assertEquals(listOf("a", "a"), values()) // frames at 0 ms and 500 ms
        dart.call("scanner", "stop")

        start(picture(BarcodeFormat.QR_CODE to "b"), timeout = 450)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(950))
        // At the default unrestricted speed, each of the 10 frames is scanned.
        assertEquals(10, values().count { it == "b" })
    }

    @Test
    fun onlyTheNewestWaitingFrameIsAnalysedNext() {
        start(picture())
        idle()
        val cameras = listOf("first", "replaced", "newest").map { PictureCamera(picture(BarcodeFormat.QR_CODE to it)) }
        // Feeds three frames without running the looper: the first is taken for analysis, the
        // second is closed when the third replaces it, and the third waits.
        cameras.forEach { analyzer().analyzeImage(it.frame()) }
        assertEquals(listOf(0, 1, 0), cameras.map { it.closed })
        idle()
        // Once the looper runs, the first and newest frames are scanned and each frame ends up
        // closed.
        assertEquals(listOf("first", "newest"), values())
        assertEquals(listOf(1, 1, 1), cameras.map { it.closed })
    }

    @Test
    fun detachedAnalyzerScansNothingAndScannerFailuresReachDart() {
        start(picture())
        idle()
        val camera = PictureCamera(picture(BarcodeFormat.QR_CODE to "late"))
        val analyzer = analyzer()
        // With isAttached false, the future from analyze fails with AnalysisCanceledException and
        // analyzeImage sends nothing to Dart.
        analyzer.isAttached = false
        val future = analyzer.analyze(camera.frame())
        analyzer.analyzeImage(camera.frame())
        idle()
        val failure = try { future.get(); null } catch (e: ExecutionException) { e.cause }
        assertTrue(failure is AnalysisCanceledException)
        assertEquals(1, camera.closed) // the frame the analyzer itself took
        assertEquals(emptyList<Any?>(), dart.sent)

        analyzer.isAttached = true
        // With the barcode scanner closed, the next analysis fails; the failure reaches Dart as
        // one error call carrying the scanner's message, and the frame is still closed.
        controller.barcodeScanner!!.close()
        analyzer.analyzeImage(camera.frame())
        idle()
        assertEquals("error", dart.sent.single().method)
        assertEquals(mapOf("message" to "This detector is already closed!"), dart.sent.single().arguments)
        assertEquals(2, camera.closed)
    }
}
