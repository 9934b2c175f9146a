/*
 * Connects Robolectric's USB classes to UsbPrinterStandIn; a test class lists these shadows in
 * @Config. From then on, each UsbDeviceConnection's claim, release, control and bulk transfers act
 * on the object found for its UsbDevice, and UsbManager's openDevice and requestPermission consult
 * that object too. Bulk transfers go to bulkIn or bulkOut by the endpoint's direction. openDevice
 * yields null when the object's opens flag is false. A permission request is answered through
 * askUser with the application context and the caller's PendingIntent.
 */
package printer.standin;

import android.app.PendingIntent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

/** Robolectric wiring of UsbPrinterStandIn (kept here: Robolectric is test scope). */
public final class StandInShadows
{
	/** The USB transfers of a connection reach the stand-in of its device. */
	@Implements(UsbDeviceConnection.class)
	public static class Connection
	{
		@RealObject
		private UsbDeviceConnection real;

		private UsbPrinterStandIn printer()
		{
			// Reads the connection's private mDevice field by reflection to find the device it
			// belongs to.
			return UsbPrinterStandIn.of((UsbDevice) ReflectionHelpers.getField(real, "mDevice"));
		}

		@Implementation
		protected boolean claimInterface(UsbInterface usbInterface, boolean force)
		{
			// Sets claimed and returns true, whatever interface or force flag is passed.
			return printer().claimed = true;
		}

		@Implementation
		protected boolean releaseInterface(UsbInterface usbInterface)
		{
			printer().claimed = false;
			return true;
		}

		@Implementation
		protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout)
		{
			return printer().controlTransfer(requestType, request, value, buffer, length);
		}

		@Implementation
		protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout)
		{
			return endpoint.getDirection() == UsbConstants.USB_DIR_IN
					? printer().bulkIn(buffer, length) : printer().bulkOut(buffer, length);
		}
	}

	/** A permission request is answered by the stand-in's user; a device it cannot open gives no connection. */
	@Implements(UsbManager.class)
	public static class PermissionDialog extends ShadowUsbManager
	{
		@Implementation
		@Override
		protected UsbDeviceConnection openDevice(UsbDevice device)
		{
			return UsbPrinterStandIn.of(device).opens ? super.openDevice(device) : null;
		}

		@Implementation
		protected void requestPermission(UsbDevice device, PendingIntent pi)
		{
			UsbPrinterStandIn.of(device).askUser(RuntimeEnvironment.getApplication(), pi);
		}
	}
}
