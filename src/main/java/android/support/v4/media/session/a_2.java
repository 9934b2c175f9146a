package android.support.v4.media.session;

/** Helpers of the barcode and printer code. */
public final class a_2
{
	private a_2() {}

	/**
	 * EAN/UPC check digit, as an ASCII digit, of the first length bytes of data: the digits are weighted
	 * 3, 1, 3, ... from the rightmost one, and the check digit brings the sum up to a multiple of 10.
	 */
	public static byte a(byte[] data, int length)
	{
		int sum = 0;
		for (int i = 0; i < length; i++)
		{
			sum += (data[i] - '0') * ((length - i) % 2 == 1 ? 3 : 1);
		}
		return (byte) ('0' + (10 - Math.floorMod(sum, 10)) % 10);
	}
}
