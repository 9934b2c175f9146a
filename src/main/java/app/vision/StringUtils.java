package app.vision;

public final class StringUtils
{
	private StringUtils() {}

	/** Joins the parts in order. */
	public static String concat(String... parts)
	{
		StringBuilder sb = new StringBuilder();
		for (String part : parts)
		{
			sb.append(part);
		}
		return sb.toString();
	}
}
