package printer;

/** Reads the numbers and status bits that a Star printer sends back (Automatic Status Back layout). */
public final class StatusParser
{
	private StatusParser()
	{
	}

	/** Unsigned value of the bytes, lowest byte first. */
	public static int toInt(byte[] bytes)
	{
		int value = 0;
		for (int i = bytes.length - 1; i >= 0; i--)
		{
			value = (value << 8) | (bytes[i] & 0xff);
		}
		return value;
	}

	/**
	 * Print end counter from the first reference reply ESC GS ETX 0 0 0 c NUL in the bytes,
	 * or -1 when there is no such reply.
	 */
	public static int getPrintEndCounter(byte[] reply)
	{
		for (int i = 0; i + 7 < reply.length; i++)
		{
			if (reply[i] == 0x1b && reply[i + 1] == 0x1d && reply[i + 2] == 0x03 &&
				reply[i + 3] == 0x00 && reply[i + 4] == 0x00 && reply[i + 5] == 0x00)
			{
				return toInt(new byte[]{reply[i + 6], reply[i + 7]});
			}
		}
		return -1;
	}

	/**
	 * Fills the flags of status from its status bytes (data, dataLength). The header byte
	 * gives the length: bits 1-3 plus bit 5 as 8. Byte 3: bit 3 offline, bit 5 cover open;
	 * byte 6: bit 3 paper empty; byte 8: ETB counter in bits 1-3 and 5-6.
	 */
	public static void parseStatus(PrinterStatus status)
	{
		byte[] data = status.data;
		int length = Math.min(StarReplyParser.statusLength(data[0]), status.dataLength);
		status.offline = length >= 3 && (data[2] & 0x08) != 0;
		status.coverOpen = length >= 3 && (data[2] & 0x20) != 0;
		status.paperPresent = length >= 6 && (data[5] & 0x08) == 0;
		status.checkedBlockAvailable = length >= 8;
		status.etbCounter = length >= 8 ? ((data[7] & 0x0e) >> 1) + ((data[7] & 0x60) >> 2) : 0;
	}
}
