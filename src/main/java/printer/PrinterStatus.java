package printer;

/** Printer state as parsed from its status bytes; data holds the status block, raw what was read. */
public class PrinterStatus implements Cloneable
{
	public boolean offline;
	public boolean coverOpen;
	public boolean paperPresent;
	public boolean checkedBlockAvailable;
	public int etbCounter;
	public byte[] data = new byte[512];
	public int dataLength;
	public byte[] raw = new byte[512];
	public int rawLength;

	@Override
	public Object clone()
	{
		try
		{
			PrinterStatus copy = (PrinterStatus) super.clone();
			copy.data = data.clone();
			copy.raw = raw.clone();
			return copy;
		}
		catch (CloneNotSupportedException e)
		{
			throw new AssertionError(e);
		}
	}
}
