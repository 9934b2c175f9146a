/*
 * Stands in for a Star receipt printer on USB (vendor id 0x0519, one interface with bulk in/out endpoints),
 * in Star Line or ESC/POS emulation, and for the system's USB permission dialog answering for it.
 * It reads the commands the host writes and answers from its own state:
 *   Star Line: ESC ACK SOH (status request), ESC RS a n (automatic status on/off: with it on, each bulk-in
 *   transfer starts with the 9-byte status), ESC RS E NUL (clear ETB counter), ETB (count up once printed);
 *   ESC/POS: DLE EOT n (real-time status 1, 2, 4);
 *   both: ESC # * LF NUL (firmware info "ESC # * , <model> Ver<version> LF NUL"), ESC GS ETX s n1 n2 (print end
 *   counter, carried out in order once the printer can print: s=0 reply it, s=1 count up (0xFF wraps to 0)
 *   and reply it, s=2 clear, s=3 and s=4 start and end of document; a reply is the six command bytes, the
 *   counter and NUL); any other byte is print data.
 * Control transfers: GET_DESCRIPTOR(device) gives 18 bytes, vendor request 3 the number of bytes ready to read (2 bytes).
 * The host's USB stack takes at most 0x4000 bytes per bulk transfer.
 */
package printer.standin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;

public final class UsbPrinterStandIn
{
	private static final int ANY = -1;
	private static final int[][] COMMANDS = {
		{ 0x1b, 0x06, 0x01 },
		{ 0x1b, 0x1e, 0x61, ANY },
		{ 0x1b, 0x1e, 0x45, ANY },
		{ 0x1b, 0x23, 0x2a, 0x0a, 0x00 },
		{ 0x1b, 0x1d, 0x03, ANY, ANY, ANY },
		{ 0x10, 0x04, ANY },
		{ 0x17 },
	};
	private static final HashMap<String, UsbPrinterStandIn> attached = new HashMap<String, UsbPrinterStandIn>();

	public final UsbDevice device;
	public boolean escpos;
	public boolean online = true, coverOpen, paperEmpty, paperInPresenter;
	/** False while the printer cannot finish what it was sent (e.g. paper jam): counters stay put. */
	public boolean jobDone = true;
	/** What the user answers to a permission request. */
	public boolean userAllows = true;
	/** False while the system cannot open the device: openDevice gives no connection. */
	public boolean opens = true;
	public String model = "RP-80", version = "2.1";
	public int bcdDevice = 0x0201;
	public boolean claimed;

	private boolean asb;
	private int etbCounter, endCounter, pendingEtb;
	/** Print end counter commands waiting for the printer. */
	private final LinkedList<byte[]> counterCommands = new LinkedList<byte[]>();
	private byte[] partial = new byte[0];
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private final LinkedList<byte[]> replies = new LinkedList<byte[]>();

	/** A printer on bus address deviceName ("/dev/bus/usb/001/002"); serial may be null. */
	public UsbPrinterStandIn(String deviceName, int productId, final String serial)
	{
		UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
		UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
		UsbInterface usbInterface = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_PRINTER, 1, 2);
		usbInterface.setEndpoints(new Parcelable[] { in, out });
		UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
		configuration.setInterfaces(new Parcelable[] { usbInterface });
		device = new UsbDevice.Builder(deviceName, 0x0519, productId, 0, 0, 0, "Star", model, "2.01",
				new UsbConfiguration[] { configuration }, serial, false, false, false, false, false)
				.build(new IUsbSerialReader.Stub()
				{
					@Override
					public String getSerial(String packageName)
					{
						return serial;
					}
				});
		attached.put(deviceName, this);
	}

	public static UsbPrinterStandIn of(UsbDevice device)
	{
		return attached.get(device.getDeviceName());
	}

	/** Print data received so far. */
	public synchronized byte[] printed()
	{
		return printed.toByteArray();
	}

	/** The permission dialog: the user's answer is granted (or not) and sent back through the intent. */
	public void askUser(Context context, PendingIntent answer)
	{
		if (userAllows)
		{
			((UsbManager) context.getSystemService(Context.USB_SERVICE)).grantPermission(device);
		}
		Intent intent = new Intent()
				.putExtra(UsbManager.EXTRA_DEVICE, device)
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, userAllows);
		try
		{
			answer.send(context, 0, intent);
		}
		catch (PendingIntent.CanceledException e)
		{
			// nobody waits for the answer any more
		}
	}

	public synchronized int controlTransfer(int requestType, int request, int value, byte[] buffer, int length)
	{
		settle();
		if (requestType == 0x80 && request == 0x06 && value == 0x0100)
		{
			byte[] descriptor = { 18, 1, 0x00, 0x02, 0, 0, 0, 64, 0x19, 0x05,
					(byte) device.getProductId(), (byte) (device.getProductId() >> 8),
					(byte) bcdDevice, (byte) (bcdDevice >> 8), 1, 2, 3, 1 };
			int n = Math.min(length, descriptor.length);
			System.arraycopy(descriptor, 0, buffer, 0, n);
			return n;
		}
		if (requestType == 0xC0 && request == 0x03 && length >= 2)
		{
			int ready = Math.min(value, statusPrefixLength() + (replies.isEmpty() ? 0 : replies.getFirst().length));
			buffer[0] = (byte) ready;
			buffer[1] = (byte) (ready >> 8);
			return 2;
		}
		return -1;
	}

	public synchronized int bulkOut(byte[] buffer, int length)
	{
		int taken = Math.min(length, 0x4000);
		byte[] data = Arrays.copyOf(partial, partial.length + taken);
		System.arraycopy(buffer, 0, data, partial.length, taken);
		int i = 0;
		scan:
		while (i < data.length)
		{
			for (int[] command : COMMANDS)
			{
				int m = match(data, i, command);
				if (m == 0)
				{
					break scan;
				}
				if (m > 0 && execute(command, data, i))
				{
					i += command.length;
					continue scan;
				}
			}
			printed.write(data[i++]);
		}
		partial = Arrays.copyOfRange(data, i, data.length);
		settle();
		return taken;
	}

	public synchronized int bulkIn(byte[] buffer, int length)
	{
		settle();
		ByteArrayOutputStream next = new ByteArrayOutputStream();
		if (statusPrefixLength() > 0)
		{
			next.write(asb(), 0, 9);
		}
		if (!replies.isEmpty())
		{
			byte[] reply = replies.removeFirst();
			next.write(reply, 0, reply.length);
		}
		byte[] transfer = next.toByteArray();
		int n = Math.min(length, transfer.length);
		System.arraycopy(transfer, 0, buffer, 0, n);
		if (n < transfer.length)
		{
			replies.addFirst(Arrays.copyOfRange(transfer, n, transfer.length));
		}
		return n;
	}

	/** 1 when the command is at data[i], 0 when the data ends inside it, -1 when it is not there. */
	private static int match(byte[] data, int i, int[] command)
	{
		for (int j = 0; j < command.length; j++)
		{
			if (i + j >= data.length)
			{
				return 0;
			}
			if (command[j] != ANY && (data[i + j] & 0xff) != command[j])
			{
				return -1;
			}
		}
		return 1;
	}

	private boolean execute(int[] command, byte[] data, int i)
	{
		if (command == COMMANDS[0])
		{
			replies.add(asb());
		}
		else if (command == COMMANDS[1])
		{
			asb = (data[i + 3] & 1) != 0;
		}
		else if (command == COMMANDS[2])
		{
			etbCounter = 0;
			pendingEtb = 0;
		}
		else if (command == COMMANDS[3])
		{
			String text = "\u001b#*," + model + " Ver" + version + "\n\u0000";
			replies.add(text.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
		}
		else if (command == COMMANDS[4])
		{
			counterCommands.add(Arrays.copyOfRange(data, i, i + 6));
		}
		else if (command == COMMANDS[5])
		{
			if (!escpos)
			{
				return false;
			}
			replies.add(new byte[] { realTimeStatus(data[i + 2]) });
		}
		else
		{
			if (escpos)
			{
				return false;
			}
			pendingEtb++;
		}
		return true;
	}

	/** What was sent before the marks counts once the printer is online and gets its job done. */
	private void settle()
	{
		if (!jobDone || offline())
		{
			return;
		}
		etbCounter += pendingEtb;
		pendingEtb = 0;
		while (!counterCommands.isEmpty())
		{
			byte[] command = counterCommands.removeFirst();
			if (command[3] == 1)
			{
				endCounter = (endCounter + 1) & 0xff;
			}
			else if (command[3] == 2)
			{
				endCounter = 0;
			}
			if (command[3] == 0 || command[3] == 1)
			{
				byte[] reply = Arrays.copyOf(command, 8);
				reply[6] = (byte) endCounter;
				replies.add(reply);
			}
		}
	}

	private boolean offline()
	{
		return !online || coverOpen || paperEmpty;
	}

	private int statusPrefixLength()
	{
		return !escpos && asb ? 9 : 0;
	}

	private byte[] asb()
	{
		return new byte[] {
			0x23, 0x06,
			(byte) ((offline() ? 0x08 : 0) | (coverOpen ? 0x20 : 0)), 0, 0,
			(byte) (paperEmpty ? 0x08 : 0), 0,
			(byte) (((etbCounter & 7) << 1) | (((etbCounter >> 3) & 3) << 5)),
			(byte) (paperInPresenter ? 0x02 : 0),
		};
	}

	private byte realTimeStatus(int n)
	{
		int b = 0x12;
		if (n == 1 && offline())
		{
			b |= 0x08;
		}
		if (n == 2)
		{
			b |= (coverOpen ? 0x04 : 0) | (paperEmpty ? 0x20 : 0);
		}
		if (n == 4 && paperEmpty)
		{
			b |= 0x6c;
		}
		return (byte) b;
	}
}
