/*
 * Holds the four strings that describe a found printer; every field is public and final, so the
 * constructor sets each once and none changes afterwards.
 */
package printer;

/** A printer found by a device search. */
public final class DeviceInfo
{
	public final String portName;
	public final String macAddress;
	public final String modelName;
	public final String usbSerialNumber;

	public DeviceInfo(String portName, String macAddress, String modelName, String usbSerialNumber)
	{
		this.portName = portName;
		this.macAddress = macAddress;
		this.modelName = modelName;
		this.usbSerialNumber = usbSerialNumber;
	}
}
