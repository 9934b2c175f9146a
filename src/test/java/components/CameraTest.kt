/*
 * Tests Camera's open, close and reopen states against Robolectric's camera manager on the main
 * looper. Camera "0" can be added, removed or disconnected between steps. idle advances the looper
 * by a given number of milliseconds so delayed reopens can run. openCamera adds the camera and
 * idles until the open completes. fail reports a device error through the camera's state callback
 * to trigger a reopen.
 */
package components

import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.os.Looper
import app.vision.TaskRunnable
import camera2.Camera
import camera2.OpenState
import camera2.ScheduledReopen
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

@RunWith(RobolectricTestRunner::class)
class CameraTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = shadowOf(app.getSystemService(CameraManager::class.java))

    private fun addCamera() = manager.addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun openCamera(): Camera {
        addCamera()
        return Camera(app, "0").apply { tryOpen(false); idle() }
    }

    private fun fail(camera: Camera) =
        camera.stateCallback.onError(camera.device!!, CameraDevice.StateCallback.ERROR_CAMERA_DEVICE)

    @Test
    fun busyCameraWaitsThenOpensOnceAvailable() {
        val camera = Camera(app, "0")
        camera.tryOpen(false)
        // With no camera "0" yet, tryOpen waits in PENDING_OPEN. Adding the camera and idling then
        // opens it.
        assertEquals(OpenState.PENDING_OPEN, camera.state)
        addCamera()
        idle()
        assertEquals(OpenState.OPENED, camera.state)
        val device = camera.device
        camera.availabilityCallback.onCameraAvailable("0")
        idle()
        // An availability callback for an already opened camera leaves its device in place instead
        // of opening it again.
        assertSame(device, camera.device)
    }

    @Test
    fun closeWhileOpeningClosesTheDeviceOnceItOpens() {
        addCamera()
        val camera = Camera(app, "0")
        camera.tryOpen(false)
        camera.closeCamera()
        // Closing mid-open gives CLOSING. After the device opens, it is closed, the state drops to
        // INITIALIZED with no device, and a new tryOpen succeeds.
        assertEquals(OpenState.CLOSING, camera.state)
        idle()
        assertEquals(OpenState.INITIALIZED, camera.state)
        assertNull(camera.device)
        camera.tryOpen(false)
        idle()
        assertEquals(OpenState.OPENED, camera.state)
    }

    @Test
    fun disconnectClosesOnlyAnOpenedCamera() {
        val camera = openCamera()
        manager.triggerDisconnect()
        idle()
        assertEquals(OpenState.INITIALIZED, camera.state)

        camera.tryOpen(false)
        idle()
        fail(camera)
        manager.triggerDisconnect()
        idle()
        // A disconnect closes an opened camera, but one waiting to reopen after an error stays in
        // REOPENING.
        assertEquals(OpenState.REOPENING, camera.state)
    }

    @Test
    fun errorReopensDirectlyOrThroughTryOpen() {
        val camera = openCamera()
        fail(camera)
        // 700 ms lets the reopen scheduled after the error run and open the camera again.
        idle(700)
        assertEquals(OpenState.OPENED, camera.state)

        fail(camera)
        manager.removeCamera("0")
        idle(700)
        // With the camera removed, the reopen goes through tryOpen and waits in PENDING_OPEN.
        assertEquals(OpenState.PENDING_OPEN, camera.state)
    }

    @Test
    fun cancelledReopenDoesNothingAndOneOutsideReopeningFails() {
        val camera = openCamera()
        fail(camera)
        camera.closeCamera()
        idle(700)
        // Closing cancels the pending reopen, so the camera stays INITIALIZED after the delay.
        assertEquals(OpenState.INITIALIZED, camera.state)
        try {
            // Running a ScheduledReopen outside REOPENING must throw IllegalStateException;
            // reaching the next line fails the test.
            TaskRunnable(ScheduledReopen(camera.reopener), 99).run()
            throw AssertionError("reopen outside REOPENING ran")
        } catch (expected: IllegalStateException) {
        }
    }
}
