/*
 * Tests StarUsbPrinter under Robolectric against UsbPrinterStandIn devices added to the shadow
 * UsbManager. StandInShadows routes each connection's transfers and each permission request to the
 * matching device object. setUp gives StarUsbPrinter the application context before every test.
 * attach plugs a device in at /dev/bus/usb/001/<bus>, and port builds a printer with a port name,
 * settings and timeout 10000. The tests cover device listing, port-name lookup and its failures,
 * status and firmware reads with default and ESCPOS settings, job-completion waits, and long
 * writes.
 */
package printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import printer.standin.StandInShadows;
import printer.standin.UsbPrinterStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { StandInShadows.Connection.class, StandInShadows.PermissionDialog.class })
public class StarUsbPrinterTest
{
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp()
	{
		// StarUsbPrinter reads its context from a static field, so it is set before every test.
		StarUsbPrinter.context = context;
	}

	private UsbPrinterStandIn attach(String bus, int productId, String serial)
	{
		UsbPrinterStandIn printer = new UsbPrinterStandIn("/dev/bus/usb/001/" + bus, productId, serial);
		// false adds the device without permission, so every connect has to go through
		// requestPermission and the device's userAllows.
		shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(printer.device, false);
		return printer;
	}

	private static StarUsbPrinter port(String portName, String settings)
	{
		StarUsbPrinter printer = new StarUsbPrinter();
		printer.portName = portName;
		printer.settings = settings;
		printer.timeout = 10000;
		return printer;
	}

	// Runs call, requires a PrinterException and returns its message for comparison.
	private static String failure(ThrowingRunnable call)
	{
		return assertThrows(PrinterException.class, call).getMessage();
	}

	// Connects, checks the interface was claimed, disconnects and returns the chosen device, so a
	// test can compare which device a port name selects.
	private static UsbDevice connect(String portName) throws Exception
	{
		StarUsbPrinter printer = port(portName, "");
		printer.ensureConnected();
		UsbDevice device = printer.device;
		assertTrue(UsbPrinterStandIn.of(device).claimed);
		printer.disconnect();
		return device;
	}

	@Test
	public void listsStarDevicesBySerialOrBusAddressAndRefusesNoneOrDuplicates() throws Exception
	{
		// With no device attached, listing fails instead of returning an empty list.
		assertEquals("Cannot find printer", failure(() -> StarUsbPrinter.listDevices(context)));
		attach("002", 0x0004, "A1");
		// A device without a serial is listed by bus address: /dev/bus/usb/001/013 gives USB:1-13,
		// while serial A1 gives USB:SN:A1.
		attach("013", 0x0003, null);
		Set<String> ports = new HashSet<String>();
		for (Object info : StarUsbPrinter.listDevices(context))
		{
			ports.add(((DeviceInfo) info).portName);
		}
		assertEquals(new HashSet<String>(List.of("USB:SN:A1", "USB:1-13")), ports);
		// A second device reporting serial A1 makes listing fail rather than return two entries
		// with the same port name.
		attach("005", 0x0006, "A1");
		assertEquals("USB serial number is duplicated.", failure(() -> StarUsbPrinter.listDevices(context)));
	}

	@Test
	public void connectsByPortNameAndRefusesMissingDeviceOrPermission() throws Exception
	{
		UsbPrinterStandIn first = attach("002", 0x0004, "A1");
		UsbPrinterStandIn second = attach("003", 0x0003, "B2");
		// Port names select by serial, as in USB:SN:B2, or by bus and device number, where USB:1-2
		// is /dev/bus/usb/001/002. USB:1 and USB: give the same device, and USB:1 and USB:2
		// together cover both attached printers.
		assertSame(second.device, connect("USB:SN:B2"));
		assertSame(first.device, connect("USB:1-2"));
		UsbDevice one = connect("USB:1");
		assertSame(one, connect("USB:"));
		assertEquals(Set.of(first.device, second.device), Set.of(one, connect("USB:2")));
		// An unknown serial and USB:3, with only two printers attached, fail with the same
		// message.
		assertEquals("Cannot find star micronics printer", failure(() -> connect("USB:SN:C3")));
		assertEquals("Cannot find star micronics printer", failure(() -> connect("USB:3")));
		// a device that failed to open is looked up again on the next call
		first.opens = false;
		StarUsbPrinter printer = port("USB:SN:A1", "");
		assertEquals("unable to connect to printer", failure(printer::ensureConnected));
		first.opens = true;
		assertFalse(printer.readStatus().offline);
		printer.disconnect();
		// The refusal on the newly attached C3 is enough to make connecting to USB:SN:A1 fail.
		attach("004", 0x0006, "C3").userAllows = false;
		assertEquals("Permission denied", failure(() -> connect("USB:SN:A1")));
	}

	@Test
	public void readsOnlineOfflineAndCoverOpenInBothEmulations()
	{
		// Runs once with default settings and once with ESCPOS, the device answering in the
		// matching mode; the device is attached again on each round.
		for (boolean escpos : new boolean[] { false, true })
		{
			UsbPrinterStandIn standIn = attach("002", 0x0004, "A1");
			standIn.escpos = escpos;
			StarUsbPrinter printer = port("USB:SN:A1", escpos ? "ESCPOS" : "");
			PrinterStatus status = printer.readStatus();
			assertFalse(status.offline || status.coverOpen);
			standIn.online = false;
			assertTrue(printer.readStatus().offline);
			standIn.online = true;
			standIn.coverOpen = true;
			status = printer.readStatus();
			// An open cover is read as offline as well as cover open.
			assertTrue(status.offline && status.coverOpen);
			printer.disconnect();
		}
	}

	@Test
	public void readsFirmwareModelAndVersionButNoneFromLegacyFirmware()
	{
		UsbPrinterStandIn standIn = attach("002", 0x0004, "A1");
		standIn.model = "RP 80II";
		standIn.version = "3.4";
		// ModelName and FirmwareVersion come back as the device's model and version, and ESCPOS
		// settings return an equal map.
		HashMap info = port("USB:SN:A1", "").getFirmwareInfo();
		assertEquals("RP 80II", info.get("ModelName"));
		assertEquals("3.4", info.get("FirmwareVersion"));
		standIn.escpos = true;
		assertEquals(info, port("USB:SN:A1", "ESCPOS").getFirmwareInfo());
		// For a device with bcdDevice 0x0100, ModelName comes back as the empty string.
		attach("003", 0x0006, "B2").bcdDevice = 0x0100;
		assertEquals("", port("USB:SN:B2", "").getFirmwareInfo().get("ModelName"));
	}

	@Test
	public void waitsForTheJobInBothEmulationsAndFailsOffline()
	{
		for (boolean escpos : new boolean[] { false, true })
		{
			UsbPrinterStandIn standIn = attach("002", 0x0004, "A1");
			standIn.escpos = escpos;
			StarUsbPrinter printer = port("USB:SN:A1", escpos ? "ESCPOS" : "");
			assertFalse(printer.sendCommandAndWait().offline);
			byte[] job = "receipt\n".getBytes();
			printer.writeBytes(job, job.length);
			PrinterStatus done = printer.waitForJobDone();
			assertFalse(done.offline);
			// After the job, etbCounter is 2 with default settings and 0 with ESCPOS.
			assertEquals(escpos ? 0 : 2, done.etbCounter);
			// The device received the job bytes unchanged.
			assertArrayEquals(job, standIn.printed());
			// the print end counter is 1 now: a new checked block clears it first
			assertFalse(printer.sendCommandAndWait().offline);
			standIn.online = false;
			// Offline makes sendCommandAndWait throw, while waitForJobDone returns a status
			// flagged offline instead of throwing.
			assertEquals("Printer is offline", failure(printer::sendCommandAndWait));
			assertTrue(printer.waitForJobDone().offline);
			printer.disconnect();
		}
	}

	@Test
	public void jobThatNeverGetsDoneTimesOut()
	{
		UsbPrinterStandIn standIn = attach("002", 0x0004, "A1");
		StarUsbPrinter printer = port("USB:SN:A1", "");
		printer.sendCommandAndWait();
		// With jobDone false the device never reports completion, so the wait ends at the timeout
		// set in port.
		standIn.jobDone = false;
		assertEquals("There was no response of the printer within the timeout period.", failure(printer::waitForJobDone));
	}

	@Test
	public void writesLongDataWholeAndInOrderThenReleasesTheDevice()
	{
		UsbPrinterStandIn standIn = attach("002", 0x0003, "A1");
		StarUsbPrinter printer = port("USB:SN:A1", "");
		// 0x4000 × 2 + 123 = 32891 bytes, two full 0x4000-byte blocks plus 123. The repeating A to
		// Z pattern makes a lost, doubled or reordered chunk break the comparison.
		byte[] data = new byte[0x4000 * 2 + 123];
		for (int i = 0; i < data.length; i++)
		{
			data[i] = (byte) ('A' + i % 26);
		}
		printer.writeBytes(data, data.length);
		assertArrayEquals(data, standIn.printed());
		printer.disconnect();
		// disconnect releases the claimed interface and clears device.
		assertFalse(standIn.claimed);
		assertNull(printer.device);
	}
}
