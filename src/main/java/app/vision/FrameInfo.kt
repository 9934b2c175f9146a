/*
 * Holds a frame's tag, timestamp, rotation and sensor-to-buffer matrix; FrameAnalyzer passes the
 * matrix on to BarcodeAnalysisTask.
 */
package app.vision

import android.graphics.Matrix

/** What a frame carries beside its image. */
class FrameInfo(
    private val tagBundle: Any?,
    private val timestamp: Long,
    private val rotationDegrees: Int,
    val sensorToBufferTransform: Matrix,
) {
    fun getTagBundle(): Any? = tagBundle

    fun getTimestamp(): Long = timestamp

    fun getRotationDegrees(): Int = rotationDegrees
}
