package camera2

import android.hardware.camera2.CameraManager
import app.vision.TaskRunnable

/** Follows whether [camera] is free; when it becomes available, posts the attempt to open a waiting camera. */
class AvailabilityCallback(val camera: Camera) : CameraManager.AvailabilityCallback() {
    override fun onCameraAvailable(cameraId: String) {
        if (cameraId != camera.cameraId) return
        camera.available = true
        camera.handler.post(TaskRunnable(this, 15))
    }

    override fun onCameraUnavailable(cameraId: String) {
        if (cameraId == camera.cameraId) camera.available = false
    }
}
