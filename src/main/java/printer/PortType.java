package printer;

/** Which USB class of Star device a port name may match. */
public enum PortType
{
	EITHER,
	VENDOR,
	PRINTER
}
