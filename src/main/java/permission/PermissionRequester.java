package permission;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Asks the user for access to a USB device and waits for the answer.
 * The answer is received on a thread of its own, so the caller may wait on any thread, the main one too.
 */
public final class PermissionRequester
{
	private final Context context;
	private final long timeoutMs;

	public PermissionRequester(Context context, long timeoutMs)
	{
		this.context = context;
		this.timeoutMs = timeoutMs;
	}

	/** True when the permission is held already or granted within the timeout. */
	public boolean request(UsbDevice device)
	{
		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		if (usbManager.hasPermission(device))
		{
			return true;
		}
		final String action = context.getPackageName() + ".USB_PERMISSION";
		final String deviceName = device.getDeviceName();
		final CountDownLatch answered = new CountDownLatch(1);
		final boolean[] granted = new boolean[1];
		BroadcastReceiver receiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context c, Intent intent)
			{
				UsbDevice answeredDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				if (answeredDevice != null && deviceName.equals(answeredDevice.getDeviceName()))
				{
					granted[0] = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
					answered.countDown();
				}
			}
		};
		HandlerThread thread = new HandlerThread("usb-permission");
		thread.start();
		Handler handler = new Handler(thread.getLooper());
		IntentFilter filter = new IntentFilter(action);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			context.registerReceiver(receiver, filter, null, handler, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			context.registerReceiver(receiver, filter, null, handler);
		}
		try
		{
			// the system fills in the device and the answer, so the intent must stay mutable
			int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
			Intent intent = new Intent(action).setPackage(context.getPackageName());
			usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, flags));
			if (!answered.await(timeoutMs, TimeUnit.MILLISECONDS))
			{
				return false;
			}
			return granted[0];
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			return false;
		}
		finally
		{
			context.unregisterReceiver(receiver);
			thread.quitSafely();
		}
	}
}
