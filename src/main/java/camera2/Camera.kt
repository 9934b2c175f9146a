package camera2

import android.content.Context
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.os.Looper

/**
 * The camera [cameraId] of [CameraManager]. Its callbacks run on [handler]: the availability
 * callback tells when the camera is free, the state callback reports the opened device.
 */
class Camera(context: Context, val cameraId: String, val handler: Handler = Handler(Looper.getMainLooper())) {
    private val manager = context.getSystemService(CameraManager::class.java)!!
    var state = OpenState.INITIALIZED
    var device: CameraDevice? = null

    /** Whether the camera is free to open, as the availability callback last told. */
    var available = cameraId in manager.cameraIdList
    val availabilityCallback = AvailabilityCallback(this)
    val stateCallback = StateCallback(this)
    val reopener = Reopener(this)

    init {
        manager.registerAvailabilityCallback(availabilityCallback, handler)
    }

    /** Opens the camera when it is free; a busy camera waits in PENDING_OPEN until it is available. */
    fun tryOpen(fromReopen: Boolean) {
        if (!available) {
            state = OpenState.PENDING_OPEN
            return
        }
        openDirectly(fromReopen)
    }

    /** Asks the manager to open the camera; an access error schedules a reopen. */
    fun openDirectly(fromReopen: Boolean) {
        if (!fromReopen) reopener.cancel()
        state = OpenState.OPENING
        try {
            manager.openCamera(cameraId, stateCallback, handler)
        } catch (e: CameraAccessException) {
            reopener.schedule()
        }
    }

    /**
     * Closes the opened device (the state callback's onClosed ends in INITIALIZED) and drops a pending open;
     * a camera still OPENING goes to CLOSING, and the state callback closes the device once it opens.
     */
    fun closeCamera() {
        reopener.cancel()
        val opened = device
        device = null
        if (opened != null) {
            state = OpenState.CLOSING
            opened.close()
        } else {
            state = if (state == OpenState.OPENING) OpenState.CLOSING else OpenState.INITIALIZED
        }
    }
}
