package app.vision

/** Analyses camera frames. */
abstract class FrameAnalyzer {
    @Volatile var isAttached = true
    var isOutputRotationEnabled = false
    var relativeRotation = 0
}
