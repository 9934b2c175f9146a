package app.vision

/** Analyses the newest frame; while one is analysed only the newest waits. */
class LatestFrameAnalyzer : FrameAnalyzer() {
    val analyzerLock = Any()
    var postedImage: CameraFrame? = null
    var cachedImage: CameraFrame? = null

    fun analyzeImage(frame: CameraFrame) {
        TODO()
    }
}
