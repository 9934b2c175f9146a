/*
 * Drives a USB printer through Android's USB host API. It finds a device with a fixed vendor ID,
 * opens and claims its first interface, and moves bytes over that interface's bulk IN and OUT
 * endpoints. Static helpers list devices, detect clashing serial numbers, request permission and
 * pick status bytes out of raw replies. Each read and write first calls ensureConnected, which
 * parses portName, picks the "StarLine" or "ESCPOS" emulation from settings, and keeps the device,
 * interface, endpoints and connection in fields until disconnect clears them. readStatus,
 * getFirmwareInfo, sendCommandAndWait and waitForJobDone send fixed command bytes and poll the
 * replies under time limits, with separate logic for each emulation.
 */
package printer;

import permission.PermissionRequester;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import lombok.SneakyThrows;

public final class StarUsbPrinter extends PrinterBase {

	/**
	 * Vendor ID that every lookup in this class filters on; devices with any other vendor ID are
	 * skipped.
	 */
	private static final int stVendorId = 0x0519;
	/**
	 * Product IDs that ensureConnected treats as vendor devices. These get the control-transfer
	 * pre-read in readRaw, and their interface is claimed without force.
	 */
	public static final int[] vendorProductIds = {
		0x0002,
		0x0004,
		0x0006,
		0x000a,
		0x000c,
		0x000e,
	};
	/**
	 * Product IDs that ensureConnected treats as printer devices, claimed with force.
	 */
	public static final int[] printerProductIds = {
		0x0003,
		0x0005,
	};

	/**
	 * Static and therefore shared by all instances. It must be set before ensureConnected runs,
	 * because that method reads it for the USB service and permission requests.
	 */
	public static Context context;
	public UsbManager usbManager;
	/**
	 * portName selects the device, as described in ensureConnected. settings only matters through
	 * whether it contains "ESCPOS", compared case-insensitively.
	 */
	public String portName, settings;
	/**
	 * Only waitForJobDone reads this, and it never waits less than 10000 ms even when this value
	 * is smaller.
	 */
	public int timeout;
	public PortType portType;
	public UsbDevice device;
	public UsbInterface usbInterface;
	public UsbEndpoint inEndpoint, outEndpoint;
	public UsbDeviceConnection connection;
	/**
	 * isVendorDevice records which product ID list matched the device. isLegacyFirmware is set
	 * from the device descriptor and makes getFirmwareInfo skip the query.
	 */
	public boolean isVendorDevice, isLegacyFirmware;
	public String emulation;
	public String modelName;
	public String firmwareVersion;

	/**
	 * Returns true when two Star-vendor devices report the same non-empty serial number. Devices
	 * with no serial are left out, and an empty serial is never taken as the first of a pair.
	 */
	public static boolean hasDuplicateSerialNumber(Context context) throws PrinterException {
		ArrayList<String> serialNumbers = new ArrayList<String>();
		boolean isDuplicating = false;

		UsbManager usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
		Collection<UsbDevice> devices = deviceList.values();
		for (UsbDevice device : devices)
		{
			// Star printer
			if (device.getVendorId() != stVendorId) {
				continue;
			}
			// On Android Q and later, reading a USB serial number needs permission, so permission
			// is requested first. A refusal aborts the whole check.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				PermissionRequester p = new PermissionRequester(context, 10000);
				if (!p.request(device)) {
					throw new PrinterException("Permission denied", 0);
				}
			}
			String serial = device.getSerialNumber();
			if (serial == null) {
				continue;
			}
			serialNumbers.add(serial);
		}

		// Pairwise comparison costs O(n²), which is fine for a handful of devices. The loop does
		// not stop at the first duplicate, but the result is the same.
		for (int i = 0; i < serialNumbers.size(); i++) {
			if (!serialNumbers.get(i).isEmpty()) {
				for (int j = i+1; j < serialNumbers.size(); j++) {
					if (serialNumbers.get(i).equals(serialNumbers.get(j))) {
						isDuplicating = true;
					}
				}
			}
		}
		return isDuplicating;
	}

	/**
	 * Passes 20000 to PermissionRequester below Android O and 10000 otherwise, and returns
	 * whatever PermissionRequester.request reports.
	 */
	public static boolean requestPermission(Context context, UsbDevice device) {
		PermissionRequester requester = new PermissionRequester(context,
				Build.VERSION.SDK_INT < Build.VERSION_CODES.O ?
						20000 : 10000);
		return requester.request(device);
	}

	/**
	 * Finds the first three-byte header 0x1B 0x1D 0x03 and returns the byte six positions after
	 * its start, or -1 if there is none. For example, in [1B 1D 03 a b c d] it returns d. A header
	 * is only found where at least seven bytes remain from its start. The result is sign-extended,
	 * so 0xFF at that spot also gives -1.
	 */
	public static int findStatusHeaderByte(byte[] bytes) {
		final byte[] repeatedBytes = new byte[] {
			0x1B, 0x1D, 0x03
		};

		int status = -1;

		for (int i = 0; i < bytes.length - 6; i++) {
			if (bytes[i] == repeatedBytes[0] && bytes[i + 1] == repeatedBytes[1] && bytes[i + 2] == repeatedBytes[2]) {
				i += 6;
				status = bytes[i];
				break;
			}
		}

		return status;
	}

	public static byte getStatusByte(byte[] bytes) {
		final byte[] repeatedBytes = new byte[] {
			0x1B, 0x1D, 0x03
		};

		int statusByte = 0;
		int statusPos = -1;
		// The input is cloned so that the blanking below leaves the caller's buffer unchanged.
		byte[] buff = bytes.clone();

		for (int i = 0; i < buff.length - 2; i++) {
			if (buff[i] == repeatedBytes[0] && buff[i + 1] == repeatedBytes[1] && buff[i + 2] == repeatedBytes[2]) {
				statusPos = i;
				// Zeroes the eight bytes starting at the header, or fewer if the buffer ends
				// first, so header bytes cannot be mistaken for the status byte.
				while (statusPos < i + 8 && statusPos < buff.length) {
					buff[statusPos++] = 0;
				}
				// Together with the loop's i++, the header search resumes nine bytes past the
				// header start.
				i += 8;
			}
		}

		for (int i = buff.length - 1; i >= 0; i--) {
			// お尻からコントロールコードじゃないものを探す
			if ((buff[i] & 0x93) == 0x12) {
				statusByte = buff[i];
				break;
			}
		}

		return (byte)statusByte;
	}

	/**
	 * Builds the port list for all Star-vendor devices that have at least one interface. It throws
	 * when serials clash or when no USB device is attached at all. If devices exist but none
	 * match, it returns an empty list.
	 */
	public static ArrayList listDevices(Context context) throws PrinterException {
		// The duplicate check runs first so that each "USB:SN:" name built below can only match
		// one device.
		if (hasDuplicateSerialNumber(context)) {
			throw new PrinterException("USB serial number is duplicated.", 0);
		}
		ArrayList deviceInfoList = new ArrayList();
		UsbManager usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();

		if (deviceList.isEmpty()) {
			throw new PrinterException("Cannot find printer", 0);
		}

		Collection<UsbDevice> devices = deviceList.values();
		for (UsbDevice device : devices) {
			if (device.getInterfaceCount() == 0) {
				continue;
			}
			// Star printer
			if (device.getVendorId() != stVendorId) {
				continue;
			}
			// Devices without a serial are named by bus address, such as "USB:1-4", and are left
			// out if their device path is not in the expected form.
			if (device.getSerialNumber() == null) {
				String deviceFileName = toUsbAddress(device.getDeviceName());
				if (deviceFileName != null) {
					deviceInfoList.add(
						new DeviceInfo(
							"USB:" + deviceFileName,
							"",
							device.getProductName(),
							""
						)
					);
				}
			} else {
				deviceInfoList.add(
					new DeviceInfo(
						"USB:SN:" + device.getSerialNumber(),
						"",
						device.getProductName(),
						device.getSerialNumber() + ""
					)
				);
			}
		}
		return deviceInfoList;
	}

	/**
	 * Turns an Android device path into "bus-device" with leading zeros removed. For example,
	 * "/dev/bus/usb/001/004" becomes "1-4". Any path outside /dev/bus/usb/ gives null.
	 */
	public static String toUsbAddress(String systemString) {
		final String prefix = "/dev/bus/usb/";
		if (!systemString.startsWith(prefix)) {
			return null;
		}

		String[] busDevice = systemString.substring(prefix.length()).split("/");
		String bus = busDevice[0].replaceFirst("^0+", "");
		String device = busDevice[1].replaceFirst("^0+", "");
		if (bus == null || device == null) {
			return null;
		}
		return bus + "-" + device;
	}

	/**
	 * Releases the interface before closing the connection. Clearing device makes the next
	 * ensureConnected open the device again from scratch.
	 */
	@Override
	public final void disconnect() {
		if (this.connection != null) {
			this.connection.releaseInterface(this.usbInterface);
			this.connection.close();
		}
		this.device = null;
		this.usbInterface = null;
		this.connection = null;
	}

	/**
	 * Does nothing once device is set. Otherwise it parses portName, finds and opens the device,
	 * claims interface 0 and records its endpoints. The prefix sets portType: "USB:" means either
	 * kind, "USBVEN:" means vendor only, and anything else means printer only.
	 */
	public final void ensureConnected() throws PrinterException {
		if (this.device != null) {
			return;
		}
		String targetName = this.portName;
		if (targetName.toUpperCase().startsWith("USB:")) {
			this.portType = PortType.EITHER;
		}
		else if (targetName.toUpperCase().startsWith("USBVEN:")) {
			this.portType = PortType.VENDOR;
		}
		else if (targetName.toUpperCase().startsWith("")) {
			this.portType = PortType.PRINTER;
		}

		if (hasDuplicateSerialNumber(this.context)) {
			throw new PrinterException("USB serial number is duplicated.", 0);
		}

		HashMap<String, UsbDevice> usbDeviceList;
		UsbDevice targetDevice = null;

		String targetString = "";
		// The text after the first colon selects the device. "USB:2" means the second matching
		// device. "USB:SN:1234" and "USB:1-4" are not numbers, so they set address 0 and are
		// matched by serial number or bus address. "USB:" with nothing after the colon means the
		// first device.
		int colonPos = targetName.indexOf(":") + 1;
		int address;

		if (targetName.length() > colonPos) {
			String value = targetName.substring(colonPos);
			boolean isNumber = true;
			for (int i = 0; i < value.length(); i++) {
				if (!Character.isDigit(value.charAt(i))) {
					isNumber = false;
					break;
				}
			}
			// A string of digits too long for an int throws NumberFormatException and falls back
			// to the first device.
			try {
				address = isNumber ? Integer.parseInt(value) : 0;
			} catch (NumberFormatException e) {
				address = 1;
			}
			// a value that is no positive number is matched against serial number or bus address
			if (address == 0) {
				targetString = value;
			}
		} else {
			address = 1;
		}

		if (this.settings.toUpperCase(Locale.US).contains("ESCPOS")) {
			this.emulation = "ESCPOS";
		} else {
			this.emulation = "StarLine";
		}

		this.usbManager = (UsbManager)this.context.getSystemService(Context.USB_SERVICE);
		usbDeviceList = usbManager.getDeviceList();
		if (usbDeviceList.isEmpty()) {
			throw new PrinterException("Cannot find printer", 0);
		}
		Set<String> keys = usbDeviceList.keySet();
		String[] keysArray = new String[keys.size()];
		keys.toArray(keysArray);

		int[] vids = StarUsbPrinter.vendorProductIds;
		int[] pids = StarUsbPrinter.printerProductIds;
		// Numeric mode counts matching devices in the key order of the HashMap, stopping at the
		// address-th one. With portType EITHER, each device is tested against the printer IDs
		// before the vendor IDs.
		if (address > 0) {
			// check address
			int count = 0;
			deviceLoop:
			for (int i = 0; i < keysArray.length; i++) {
				UsbDevice currentDevice = usbDeviceList.get(keysArray[i]);
				if (currentDevice.getVendorId() != stVendorId) {
					continue;
				}
				if (this.portType == PortType.PRINTER || this.portType == PortType.EITHER) {
					for (int j = 0; j < pids.length; j++) {
						if (pids[j] == currentDevice.getProductId()) {
							count++;
						}
						// This test sits inside the product ID loop, so the device is picked as
						// soon as the running count reaches the address.
						if (count == address) {
							targetDevice = currentDevice;
							this.isVendorDevice = false;
							break deviceLoop;
						}
					}
				}
				if (this.portType == PortType.VENDOR || this.portType == PortType.EITHER) {	// VENDOR target
					for (int j = 0; j < vids.length; j++) {
						if(vids[j] == currentDevice.getProductId()) {
							count++;
						}
						if(count == address) {
							targetDevice = currentDevice;
							this.isVendorDevice = true;
							break deviceLoop;
						}
					}
				}
			}
			this.device = targetDevice;
		} else {
			targetDevice = null;
			deviceLoop:
			for (int i = 0; i < keysArray.length; i++) {
				UsbDevice currentDevice = usbDeviceList.get(keysArray[i]);
				if (currentDevice.getVendorId() != stVendorId) {
					continue;
				}
				if (this.portType == PortType.PRINTER || this.portType == PortType.EITHER) {	// Printer target
					for (int j = 0; j < pids.length; j++) {
						if (pids[j] == currentDevice.getProductId()) {
							// Permission is requested before reading the serial, which Android
							// requires on newer releases. Devices without interfaces are passed
							// over.
							if (StarUsbPrinter.requestPermission(this.context, currentDevice) && currentDevice.getInterfaceCount() > 0) {
								String serialNumber = currentDevice.getSerialNumber();
								String deviceFileName = toUsbAddress(currentDevice.getDeviceName());
								// Strips the first three characters, as in "SN:" for "SN:1234", so
								// that the bare serial can be compared. The whole target string is
								// also compared against the serial and against the "bus-device"
								// address.
								String serial = targetString.substring(3);
								if (serial.equals(serialNumber) || targetString.equals(serialNumber) || targetString.equals(deviceFileName)) {
									targetDevice = currentDevice;
									this.isVendorDevice = false;
									break deviceLoop;
								}
							}
						}
					}
				}

				if (this.portType == PortType.VENDOR || this.portType == PortType.EITHER) {	// VENDOR target
					for (int j = 0; j < vids.length; j++) {
						if(vids[j] == currentDevice.getProductId()) {
							if (StarUsbPrinter.requestPermission(this.context, currentDevice) && currentDevice.getInterfaceCount() > 0) {
								String serialNumber = currentDevice.getSerialNumber();
								String deviceFileName = toUsbAddress(currentDevice.getDeviceName());
								String serial = targetString.substring(3);
								if (serial.equals(serialNumber) || targetString.equals(serialNumber) || targetString.equals(deviceFileName)) {
									targetDevice = currentDevice;
									this.isVendorDevice = true;
									break deviceLoop;
								}
							}
						}
					}
				}
			}
			this.device = targetDevice;
		}

		if (this.device == null) {
			throw new PrinterException("Cannot find star micronics printer", 0);
		}

		if (this.device.getInterfaceCount() == 0) {
			throw new PrinterException("Cannot find printer", 0);
		}

		// Only interface 0 is used. If it has several endpoints in the same direction, the last
		// one found is kept.
		this.usbInterface = this.device.getInterface(0);
		final int endpointCount = this.usbInterface.getEndpointCount();
		for (int i = 0; i < endpointCount; i++) {
			UsbEndpoint endpoint = this.usbInterface.getEndpoint(i);
			if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
				this.inEndpoint = endpoint;
			}
			else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
				this.outEndpoint = endpoint;
			}
		}
		if (this.inEndpoint == null || this.outEndpoint == null) {
			throw new PrinterException("Missing usb endpiont", 0);
		}
		// Permission is requested again here because numeric mode never requested it.
		// hasPermission is the real test, since the result of the request is ignored.
		StarUsbPrinter.requestPermission(this.context, this.device);
		if (!this.usbManager.hasPermission(this.device)) {
			this.device = null;
			throw new PrinterException("Permission denied", 0);
		}
		this.connection = this.usbManager.openDevice(this.device);
		if (this.connection == null) {
			this.device = null;
			throw new PrinterException("unable to connect to printer", 0);
		}
		// The force flag is true only for printer devices, which lets Android detach a kernel
		// driver from them. Vendor devices are claimed without force.
		if (!this.connection.claimInterface(this.usbInterface, !this.isVendorDevice)) {
			this.disconnect();
			throw new PrinterException("unable to claim interface", 0);
		}
		// For product IDs 3 to 6, reads the 18-byte device descriptor and combines bytes 12 and 13
		// into a little-endian version word. The values 0x0100 and 0x0001 mark legacy firmware.
		if (this.device.getProductId() == 3 ||
			this.device.getProductId() == 4 ||
			this.device.getProductId() == 5 ||
			this.device.getProductId() == 6) {
			byte[] deviceDescBuffer = new byte[18];
			int result = this.connection.controlTransfer(0x80, 0x06, 0x0100, 0, deviceDescBuffer, 18, 200);
			if (result != 18) {
				this.disconnect();
				throw new PrinterException("unable to get device descriptor", 0);
			}

			int bcdDevice = deviceDescBuffer[12] + (deviceDescBuffer[13] << 8);
			this.isLegacyFirmware = (bcdDevice == 0x0100 || bcdDevice == 0x0001);
		}
	}

	/**
	 * port is not used. For vendor devices, a control transfer carrying count is made first, and a
	 * two-byte reply of 00 00 means no data, so 0 is returned without a bulk read. The bulk read
	 * always asks for the whole buffer, waits up to 10 s, and turns a negative result into 0.
	 */
	public final int readRaw(int port, int count, byte[] buffer) throws PrinterException {
		this.ensureConnected();
		if (this.isVendorDevice) {
			byte[] recvBuff = new byte[2];
			this.connection.controlTransfer(0xC0, 0x03, count, 0x00, recvBuff, recvBuff.length, 10000);
			if (recvBuff[0] == 0x00 && recvBuff[1] == 0x00) {
				return 0;
			}
		}

		int recvd = this.connection.bulkTransfer(this.inEndpoint, buffer, buffer.length, 10000);
		return recvd >= 0 ? recvd : 0;
	}

	/**
	 * Reads up to count bytes and drops every four-byte group whose first byte has the 0x93 bits
	 * equal to 0x10 and whose next three bytes have bit 0x80 and bit 0x10 both clear. For example,
	 * [10 01 02 03 16] yields just [16] and returns 1. The caller's buffer must hold count bytes.
	 */
	public final int readBytes(byte[] buffer, int count) throws PrinterException {
		int resCodeStatusLength = 3;
		int idx = 0;
		byte[] tmpBuffer = new byte[count];
		int recvd = this.readRaw(0, count, tmpBuffer);
		for (int i = 0; i < recvd; i++) {
			if (recvd - i >= 4 && (tmpBuffer[i] & 0x93) == 0x10 && (tmpBuffer[i + 1] & 0x90) == 0
				&& (tmpBuffer[i + 2] & 0x90) == 0 && (tmpBuffer[i + 3] & 0x90) == 0) {
				i += resCodeStatusLength;
				continue;
			}
			buffer[idx++] = tmpBuffer[i];
		}
		return idx;
	}

	/**
	 * Sends data in bulk chunks of at most 0x4000 bytes. For example, 40000 bytes go out as 16384,
	 * 16384 and 7232. The remaining tail is copied into a fresh buffer after each transfer.
	 */
	@Override
	@SneakyThrows
	public final void writeBytes(byte[] data, int size) {
		final int maxSize = 0x4000, timeout = 10000;

		this.ensureConnected();

		byte[] buf = new byte[size];
		System.arraycopy(data, 0, buf, 0, size);
		int written = 0;
		int writeSize = 0;
		while (written < size) {
			if (buf.length <= maxSize) {
				writeSize = buf.length;
			} else {
				writeSize = maxSize;
			}
			int wrote = this.connection.bulkTransfer(outEndpoint, buf, writeSize, timeout);
			// A transfer that moves zero bytes ends the write silently, leaving the rest unsent. A
			// negative result throws.
			if (wrote == 0) {
				break;
			}
			if (wrote < 0) {
				throw new PrinterException("unable to claim write", 0);
			}
			written += wrote;
			buf = new byte[size - written];
			System.arraycopy(data, written, buf, 0, buf.length);
		}
	}

	@Override
	public final void setDefaultTimeout() {
		this.timeout = 30000;
	}

	/**
	 * Returns a PrinterStatus parsed from the printer's reply, using the emulation chosen in
	 * ensureConnected. If the emulation is neither "StarLine" nor "ESCPOS", the status is returned
	 * unparsed.
	 */
	@Override
	@SneakyThrows
	public final PrinterStatus readStatus() {
		this.ensureConnected();
		PrinterStatus stat = new PrinterStatus();
		byte[] buf = stat.raw;
		if ("StarLine".equals(this.emulation)) {
			// The first read drains pending input and discards it. A reply of seven or more bytes
			// on the second read is taken as a status without sending anything.
			this.readRaw(0, 100, new byte[100]);
			stat.rawLength = this.readRaw(0, buf.length, buf);
			if (stat.rawLength >= 7) {
				StarReplyParser.parseStarLineStatus(stat);
				return stat;
			}
			// After the request is sent, the first full reply is skipped and the second one is
			// parsed. Every read counts against a single 3 s limit.
			this.writeBytes(new byte[] { 0x1b, 0x1e, 0x61, 0x01 }, 4);
			long st = System.currentTimeMillis();
			boolean skipFirstStatus = true;
			while (true) {
				stat.rawLength = this.readRaw(0, buf.length, buf);
				if (stat.rawLength >= 7) {
					if (skipFirstStatus) {
						skipFirstStatus = false;
						continue;
					}
					StarReplyParser.parseStarLineStatus(stat);
					return stat;
				}
				if (System.currentTimeMillis() - st > 3000L) {
					throw new PrinterException("unable to read status", 0);
				}
			}
		}
		else if ("ESCPOS".equals(this.emulation)) {
			// st is set once, so the three queries below share one 3 s limit. Each query waits,
			// polling every 10 ms, for a reply whose first byte passes the 0x93/0x12 test.
			long st = System.currentTimeMillis();
			boolean offline = false;
			boolean coverOpen = false;
			boolean paperOffline = false;

			this.writeBytes(new byte[] { 0x1b, 0x1d, 0x03, 0x03, 0x00, 0x00 }, 6);
			this.writeBytes(new byte[] { 0x10, 0x04, 0x01 }, 3);
			while (true) {
				stat.rawLength = this.readBytes(buf, buf.length);
				if (stat.rawLength >= 1 && (buf[0] & 0x93) == 0x12) {
					break;
				}
				if (System.currentTimeMillis() - st > 3000L) {
					throw new PrinterException("There was no response of the printer within the timeout period.", 0);
				}
				try {
					Thread.sleep(10);
				}
				catch (InterruptedException e) {
				}
			}
			StarReplyParser.parseEscPosStatus(stat, "Online/CashDrawer");
			// Each parse overwrites the fields of stat. Results are therefore gathered in locals
			// between queries: offline is ORed together, coverOpen comes from the second query,
			// and the paper result folds into offline.
			offline |= stat.offline;

			this.writeBytes(new byte[] { 0x10, 0x04, 0x02 }, 3);
			while (true) {
				stat.rawLength = this.readBytes(buf, buf.length);
				if (stat.rawLength >= 1 && (buf[0] & 0x93) == 0x12) {
					break;
				}
				if (System.currentTimeMillis() - st > 3000L) {
					throw new PrinterException("There was no response of the printer within the timeout period.", 0);
				}
				try {
					Thread.sleep(10);
				}
				catch (InterruptedException e) {
				}
			}
			StarReplyParser.parseEscPosStatus(stat, "CoverOpen");
			coverOpen = stat.coverOpen;
			offline |= stat.offline;

			this.writeBytes(new byte[] { 0x10, 0x04, 0x04 }, 3);
			while (true) {
				stat.rawLength = this.readBytes(buf, buf.length);
				if (stat.rawLength >= 1 && (buf[0] & 0x93) == 0x12) {
					break;
				}
				if (System.currentTimeMillis() - st > 3000L) {
					throw new PrinterException("There was no response of the printer within the timeout period.", 0);
				}
				try {
					Thread.sleep(10);
				}
				catch (InterruptedException e) {
				}
			}
			StarReplyParser.parseEscPosStatus(stat, "PaperEmpty");
			paperOffline |= stat.offline;

			stat.coverOpen = coverOpen;
			stat.offline = offline | paperOffline;
			return stat;
		}
		return stat;
	}

	/**
	 * Returns a map with "ModelName" and "FirmwareVersion", which are also cached in fields. It
	 * throws if the printer is offline. For legacy firmware, both values are empty strings and no
	 * query is sent.
	 */
	@Override
	@SneakyThrows
	public final HashMap getFirmwareInfo() {
		PrinterStatus stat = this.readStatus();
		if (stat.offline) {
			throw new PrinterException("printer is offline.", 0);
		}
		HashMap<String, Object> fwInfoMap = new HashMap<String, Object>();
		if (this.isLegacyFirmware) {
			this.modelName = "";
			this.firmwareVersion = "";
		} else {
			try {
				this.writeBytes(new byte[] { 0x1b, 0x23, 0x2a, 0x0a, 0x00 }, 5);
			} catch (Exception e) {
				if (e instanceof PrinterException) {
					throw new PrinterException(e.getMessage(), 0);
				}
				throw e;
			}

			long st = System.currentTimeMillis();
			byte[] buffer = new byte[128];
			byte[] data = new byte[128];
			byte[] fwInfoHeader = new byte[] { 0x1b, 0x23, 0x2a, 0x2c };
			byte[] fwInfoFooter = new byte[] { 0x0a, 0x00 };
			int pos = 0;
			byte[] fwData = null;
			// Polls every 100 ms for up to 10 s. Leading status bytes are skipped, with their
			// length taken from the first byte of the reply, and the rest is appended to a
			// 128-byte buffer. Once six or more bytes have been collected, the reply is looked for
			// between the header and footer bytes.
			while (pos < buffer.length) {
				try {
					int readLen;
					try {
						Thread.sleep(100);
					}
					catch (InterruptedException e) {
						throw new PrinterException("Interrupt occurred in retieveFwInfo", 0);
					}
					readLen = this.readRaw(0, data.length, data);
					int locate = StarReplyParser.statusLength(data[0]);
					if (locate < readLen) {
						// Data that would grow past 128 bytes throws rather than being cut short.
						if (buffer.length < pos + readLen - locate) {
							throw new PrinterException("FirmwareInfo data length was too long", 0);
						}
						System.arraycopy(data, locate, buffer, pos, readLen - locate);
						pos += readLen - locate;
					}

					if (6 <= pos) {
						byte[] rawData = new byte[pos];
						System.arraycopy(buffer, 0, rawData, 0, pos);
						fwData = StarReplyParser.extractReply(rawData, fwInfoHeader, fwInfoFooter);
					}

					if (fwData != null) {
						break;
					}

					if (System.currentTimeMillis() - st > 10000L) {
						throw new TimeoutException("There was no response of the printer within the timeout period.");
					}
				} catch (TimeoutException e) {
					throw new PrinterException(e.getMessage(), 0);
				} catch (PrinterException e) {
					throw new PrinterException(e.getMessage(), 0);
				}
			}

			if (fwData == null) {
				throw new PrinterException("Failed to parse model and version", 0);
			}
			HashMap modelVersionMap = StarReplyParser.parseModelInfo(fwData);
			this.modelName = (String)modelVersionMap.get(ModelInfoKey.MODEL_NAME.toString());
			this.firmwareVersion = (String)modelVersionMap.get(ModelInfoKey.FW_VERSION.toString());
		}
		fwInfoMap.put("ModelName", this.modelName);
		fwInfoMap.put("FirmwareVersion", this.firmwareVersion);
		return fwInfoMap;
	}

	/**
	 * Sends a command sequence and waits for the printer's acknowledgement, then returns a fresh
	 * status. Any timeout is rethrown as PrinterException. StarLine additionally requires the
	 * status flag checkedBlockAvailable.
	 */
	@Override
	@SneakyThrows
	public final PrinterStatus sendCommandAndWait() {
		byte[] readBuf = null;
		final int readBufLen = 64;
		final int checkLen = 8;
		final int stsRetryIntervalMillis = 200;
		final int perfectTimeoutMillis = 10000;

		try {
			PrinterStatus stat = this.readStatus();
			if (stat.offline) {
				throw new PrinterException("Printer is offline", 0);
			}

			if ("StarLine".equals(this.emulation) && !stat.checkedBlockAvailable) {
				throw new PrinterException("Checked block is not available for this printer", 0);
			}

			byte[] sendDataCmd = null;
			if ("StarLine".equals(this.emulation)) {
				sendDataCmd = new byte[] {
					0x1b, 0x06, 0x01
				};
			} else {
				sendDataCmd = new byte[] {
					0x1b, 0x1d, 0x03, 0x02, 0x00, 0x00
				};
			}
			this.writeBytes(sendDataCmd, sendDataCmd.length);

			byte[] sendDataNext = null;
			if ("StarLine".equals(this.emulation)) {
				sendDataNext = new byte[] {
					0x1b, 0x1e, 0x45, 0x00
				};
			} else if ("ESCPOS".equals(this.emulation)) {
				sendDataNext = new byte[] {
					0x1b, 0x1d, 0x03, 0x03, 0x00, 0x00
				};
			}
			this.writeBytes(sendDataNext, sendDataNext.length);

			long st = System.currentTimeMillis();

			if ("StarLine".equals(this.emulation)) {
				this.writeBytes(new byte[] { 0x17 }, 1);

				while (true) {
					stat = this.readStatus();
					if (stat.offline) {
						throw new PrinterException("Printer is offline", 0);
					}
					// StarLine completes when etbCounter is 1 and no paper is present. It polls
					// every 500 ms for up to 10 s, and the error says "Paper was not removed." if
					// paper is still present when time runs out.
					if (stat.etbCounter == 1 && !stat.paperPresent) {
						break;
					}
					try {
						Thread.sleep(500);
					}
					catch (InterruptedException e) {
						e.printStackTrace();
					}

					long et = System.currentTimeMillis();
					if (stat.paperPresent) {
						if (perfectTimeoutMillis < et - st) {
							throw new PrinterException("Paper was not removed.", 0);
						}
					} else {
						if (perfectTimeoutMillis < et - st) {
							throw new TimeoutException("There was no response of the printer within the timeout period.");
						}
					}
				}
			} else {
				// The ESCPOS branch repeatedly sends a three-byte query and waits, polling every
				// 10 ms, for a reply. All waiting shares one 10 s limit that starts at st.
				this.writeBytes(new byte[] { 0x1b, 0x1d, 0x03, 0x00, 0x00, 0x00 }, 6);
				boolean flag = false;

				while (true) {
					readBuf = new byte[readBufLen];
					this.writeBytes(new byte[] { 0x10, 0x04, 0x01 }, 3);
					int result = 0;

					while (result == 0) {
						result = this.readBytes(readBuf, readBufLen);
						if (System.currentTimeMillis() - st > perfectTimeoutMillis) {
							throw new TimeoutException("There was no response of the printer within the timeout period.");
						}
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {}
					}

					// Here a header must be found and the byte after it must be 0. An eight-byte
					// reply then needs one more read, while a longer reply ends the wait as soon
					// as its status byte is non-zero. Either way the flag is set.
					if ((result >= checkLen) && (StarUsbPrinter.findStatusHeaderByte(readBuf) == 0)) {
						if (result >= checkLen + 1) {
							if (StarUsbPrinter.getStatusByte(readBuf) != 0) {
								break;
							}
						} else {
							result = 0;
							while (result == 0) {
								readBuf = new byte[readBufLen];
								result = this.readBytes(readBuf, readBufLen);
								if (System.currentTimeMillis() - st > perfectTimeoutMillis) {
									throw new TimeoutException("There was no response of the printer within the timeout period.");
								}
								try {
									Thread.sleep(10);
								} catch (InterruptedException e) {}
							}
						}
						flag = true;
					}
					// For a short reply, a status byte with bit 0x08 set throws as offline.
					// Otherwise the short reply ends the wait only after a header reply has set
					// the flag.
					if ((result >= 1) && (result < checkLen)) {
						byte statusByte = StarUsbPrinter.getStatusByte(readBuf);
						if (statusByte != 0 && (statusByte & 0x08) == 0x08) {
							throw new PrinterException("Printer is offline", 0);
						}
						if (flag) {
							break;
						}
					}

					if (System.currentTimeMillis() - st > perfectTimeoutMillis) {
						throw new TimeoutException("There was no response of the printer within the timeout period.");
					}

					try {
						Thread.sleep(stsRetryIntervalMillis);
					}
					catch (InterruptedException e) {}
				}
				stat = this.readStatus();
			}
			// This closing six-byte command is sent on both paths, but only after the final status
			// has been read.
			this.writeBytes(new byte[] { 0x1b, 0x1d, 0x03, 0x03, 0x00, 0x00 }, 6);
			return stat;
		}
		catch (TimeoutException e) {
			throw new PrinterException(e.getMessage(), 0);
		}
	}

	/**
	 * Waits until the printer reports the job as finished, then returns a fresh status. emulation
	 * is read before any call here connects, so it reflects the last ensureConnected. The wait
	 * lasts at least 10000 ms, or this.timeout when that is larger.
	 */
	@Override
	@SneakyThrows
	public final PrinterStatus waitForJobDone() {
		try {
			final byte[] sendNormalStatusSlStar = new byte[] {
				0x17
			};
			if ("StarLine".equals(emulation)) {
				this.writeBytes(new byte[] { 0x1b, 0x1e, 0x61, 0x01 }, 4);
			}

			byte[] sendNormalCommand = null;
			if ("StarLine".equals(emulation)) {
				sendNormalCommand = sendNormalStatusSlStar;
			} else if ("ESCPOS".equals(emulation)) {
				sendNormalCommand = new byte[] {
					0x1b, 0x1d, 0x03, 0x02, 0x00, 0x00
				};
			}
			this.writeBytes(sendNormalCommand, sendNormalCommand.length);
			// The same six-byte command is sent for both emulations, after the emulation-specific
			// one.
			this.writeBytes(new byte[] { 0x1b, 0x1d, 0x03, 0x01, 0x00, 0x00 }, 6);

			// スプール確認
			final int checkLen = 8;
			byte[] readBuf;
			final int timeout = this.timeout <= 10000 ? 10000 : this.timeout;
			final int stsRetryIntervalMillis = 200;
			PrinterStatus stat;
			int result;
			boolean flag = false;
			long st = System.currentTimeMillis();

			if ("StarLine".equals(emulation)) {
				// The first status read is discarded. After that, status is polled every 500 ms
				// until the printer is offline or etbCounter reaches 2, and either condition
				// returns at once.
				stat = this.readStatus();
				while (true) {
					stat = this.readStatus();
					if (stat.offline) {
						return stat;
					}
					if (stat.etbCounter == 2) {
						return stat;
					}
					try {
						Thread.sleep(500);
					}
					catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (System.currentTimeMillis() - st > timeout) {
						throw new TimeoutException("There was no response of the printer within the timeout period.");
					}
				}
			} else {
				while (true) {
					readBuf = new byte[64];
					this.writeBytes(new byte[] { 0x10, 0x04, 0x01 }, 3);
					result = 0;
					while (result == 0) {
						result = this.readBytes(readBuf, readBuf.length);
						if (System.currentTimeMillis() - st > timeout) {
							throw new TimeoutException("There was no response of the printer within the timeout period.");
						}
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {}
					}
					// Unlike sendCommandAndWait, this check needs a positive byte after the
					// header, not 0.
					if (result >= checkLen && StarUsbPrinter.findStatusHeaderByte(readBuf) > 0) {
						if (result >= checkLen + 1) {
							if (StarUsbPrinter.getStatusByte(readBuf) != 0) {
								break;
							}
						} else {
							result = 0;
							while (result == 0) {
								readBuf = new byte[64];
								result = this.readBytes(readBuf, readBuf.length);
								try {
									Thread.sleep(10);
								} catch (InterruptedException e) {}
								if (System.currentTimeMillis() - st > timeout) {
									throw new TimeoutException("There was no response of the printer within the timeout period.");
								}
							}
						}
						flag = true;
					}
					// Here a short reply with the offline bit ends the wait instead of throwing,
					// and the status read that follows reports it.
					if (result >= 1 && result < checkLen) {
						byte statusByte = StarUsbPrinter.getStatusByte(readBuf);
						if (statusByte != 0 && (statusByte & 0x08) == 0x08) {
							break;
						} else if (flag) {
							break;
						}
					}

					if (System.currentTimeMillis() - st > timeout) {
						throw new TimeoutException("There was no response of the printer within the timeout period.");
					}
					try {
						Thread.sleep(stsRetryIntervalMillis);
					} catch (InterruptedException e) {}
				}
			}
			return this.readStatus();
		}
		catch (TimeoutException e) {
			throw new PrinterException(e.getMessage(), 0);
		}
		catch (PrinterException e) {
			throw new PrinterException("can not write to printer", 0);
		}
	}
}
