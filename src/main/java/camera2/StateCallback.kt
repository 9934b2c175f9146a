package camera2

import android.hardware.camera2.CameraDevice
import app.vision.TaskRunnable

/** The device callbacks of [camera]: opened (closed at once when the camera was closed while opening), closed, disconnected (posts the close) and error (schedules a reopen). */
class StateCallback(val camera: Camera) : CameraDevice.StateCallback() {
    override fun onOpened(device: CameraDevice) {
        if (camera.state == OpenState.CLOSING) {
            device.close()
            return
        }
        camera.device = device
        camera.state = OpenState.OPENED
    }

    override fun onClosed(device: CameraDevice) {
        if (camera.state == OpenState.CLOSING) camera.state = OpenState.INITIALIZED
    }

    override fun onDisconnected(device: CameraDevice) {
        camera.handler.post(TaskRunnable(this, 16))
    }

    override fun onError(device: CameraDevice, error: Int) {
        device.close()
        camera.device = null
        camera.reopener.schedule()
    }
}
