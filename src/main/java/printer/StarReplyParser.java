package printer;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Parsers of Star printer replies.
 * Star Line automatic status (ASB) as StatusParser reads it; byte 9 has the presenter state (bit 1: paper in the presenter).
 */
public final class StarReplyParser
{
	private StarReplyParser() {}

	/** Star Line status from status.raw: the ASB block it starts with, where paperPresent tells paper left in the presenter. */
	public static void parseStarLineStatus(PrinterStatus status)
	{
		status.dataLength = Math.min(statusLength(status.raw[0]), status.rawLength);
		System.arraycopy(status.raw, 0, status.data, 0, status.dataLength);
		StatusParser.parseStatus(status);
		status.paperPresent = status.dataLength >= 9 && (status.raw[8] & 0x02) != 0;
	}

	/** ESC/POS real-time status byte (reply to DLE EOT n) in status.raw[0], of the given kind. */
	public static void parseEscPosStatus(PrinterStatus status, String kind)
	{
		int b = status.raw[0];
		status.data[0] = (byte) b;
		status.dataLength = 1;
		if ("Online/CashDrawer".equals(kind))
		{
			status.offline = (b & 0x08) != 0;
		}
		else if ("CoverOpen".equals(kind))
		{
			status.coverOpen = (b & 0x04) != 0;
			status.offline = (b & 0x40) != 0;
		}
		else if ("PaperEmpty".equals(kind))
		{
			status.offline = (b & 0x60) != 0;
		}
	}

	/** Length of the status block that the header byte announces, 0 for a byte that is no status header. */
	public static int statusLength(byte headerByte)
	{
		if ((headerByte & 0x91) != 0x01)
		{
			return 0;
		}
		return ((headerByte & 0x0e) >> 1) + ((headerByte & 0x20) >> 2);
	}

	/** The bytes between header and footer, or null while the data holds no complete reply. */
	public static byte[] extractReply(byte[] data, byte[] header, byte[] footer)
	{
		int start = indexOf(data, header, 0);
		if (start < 0)
		{
			return null;
		}
		start += header.length;
		int end = indexOf(data, footer, start);
		if (end < 0)
		{
			return null;
		}
		byte[] body = new byte[end - start];
		System.arraycopy(data, start, body, 0, body.length);
		return body;
	}

	/** Model name and firmware version from a firmware info text "<model> Ver<version>". */
	public static HashMap<String, String> parseModelInfo(byte[] info)
	{
		String text = new String(info, StandardCharsets.US_ASCII).trim();
		int space = text.lastIndexOf(' ');
		String model = space < 0 ? text : text.substring(0, space);
		String version = space < 0 ? "" : text.substring(space + 1);
		if (version.startsWith("Ver"))
		{
			version = version.substring(3);
		}
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(ModelInfoKey.MODEL_NAME.toString(), model);
		map.put(ModelInfoKey.FW_VERSION.toString(), version);
		return map;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from)
	{
		for (int i = from; i <= data.length - pattern.length; i++)
		{
			int j = 0;
			while (j < pattern.length && data[i + j] == pattern[j])
			{
				j++;
			}
			if (j == pattern.length)
			{
				return i;
			}
		}
		return -1;
	}
}
