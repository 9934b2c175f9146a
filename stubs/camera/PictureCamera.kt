/*
 * Stand-in for the device camera and its image-analysis feed: it "sees" one picture file (any
 * format javax.imageio reads, e.g. PNG) and, once started, gives a YUV_420_888 frame of it every
 * FRAME_INTERVAL_MS on the main looper. It counts the frames it gave and those closed again.
 */
package camera

import android.graphics.ImageFormat
import android.graphics.Matrix
import android.media.Image
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.vision.CameraFrame
import app.vision.FrameInfo
import app.vision.LatestFrameAnalyzer
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import javax.imageio.ImageIO

class PictureCamera(picture: String) {
    val width: Int
    val height: Int
    private val luminance: ByteArray
    private val handler = Handler(Looper.getMainLooper())
    private var analyzer: LatestFrameAnalyzer? = null
    @Volatile var given = 0
        private set
    @Volatile var closed = 0
        private set

    init {
        val image = ImageIO.read(File(picture)) ?: throw IOException("Not a picture: $picture")
        width = image.width
        height = image.height
        luminance = ByteArray(width * height)
        for (y in 0 until height) for (x in 0 until width) {
            val rgb = image.getRGB(x, y)
            val r = (rgb shr 16) and 0xff
            val g = (rgb shr 8) and 0xff
            val b = rgb and 0xff
            luminance[y * width + x] = ((306 * r + 601 * g + 117 * b + 0x200) shr 10).toByte()
        }
    }

    private val tick = object : Runnable {
        override fun run() {
            val target = analyzer ?: return
            handler.postDelayed(this, FRAME_INTERVAL_MS)
            target.analyzeImage(frame())
        }
    }

    /** Gives frames to [analyzer] from now on, the first one at once. */
    fun start(analyzer: LatestFrameAnalyzer) {
        this.analyzer = analyzer
        handler.post(tick)
    }

    fun stop() {
        analyzer = null
        handler.removeCallbacks(tick)
    }

    /** One frame of the picture, rotation 0. */
    fun frame(): CameraFrame {
        given++
        val timestamp = SystemClock.elapsedRealtimeNanos()
        return CameraFrame(PictureImage(timestamp), FrameInfo(null, timestamp, 0, Matrix()))
    }

    private class PictureImagePlane(private val data: ByteBuffer, private val rowStride: Int) : Image.Plane() {
        override fun getRowStride() = rowStride
        override fun getPixelStride() = 1
        override fun getBuffer(): ByteBuffer = data
    }

    /** A frame: the picture's luminance as the Y plane, neutral chroma in the U and V planes. */
    private inner class PictureImage(private val timestamp: Long) : Image() {
        private val planes: Array<Plane> = arrayOf(
            PictureImagePlane(ByteBuffer.wrap(luminance.copyOf()).asReadOnlyBuffer(), width),
            chroma(),
            chroma(),
        )

        private fun chroma(): Plane {
            val w = (width + 1) / 2
            val data = ByteArray(w * ((height + 1) / 2)) { 128.toByte() }
            return PictureImagePlane(ByteBuffer.wrap(data).asReadOnlyBuffer(), w)
        }

        init {
            mIsImageValid = true
        }

        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = this@PictureCamera.width
        override fun getHeight() = this@PictureCamera.height
        override fun getTimestamp(): Long {
            throwISEIfImageIsInvalid()
            return timestamp
        }
        override fun getTransform() = 0
        override fun getScalingMode() = 0

        override fun getPlanes(): Array<Plane> {
            throwISEIfImageIsInvalid()
            return planes
        }

        override fun close() {
            if (mIsImageValid) {
                mIsImageValid = false
                closed++
            }
        }
    }

    companion object {
        const val FRAME_INTERVAL_MS = 100L
    }
}
