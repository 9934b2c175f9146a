/*
 * Wraps an optional Image with its FrameInfo; with no image, width and height are 0 and close does
 * nothing.
 */
package app.vision

import android.media.Image

/** A camera frame. */
open class CameraFrame(private val image: Image?, private val imageInfo: FrameInfo) : AutoCloseable {
    open val width: Int get() = image?.width ?: 0
    open val height: Int get() = image?.height ?: 0

    open fun getImageInfo(): FrameInfo = imageInfo

    open fun getImage(): Image? = image

    override fun close() {
        image?.close()
    }
}
