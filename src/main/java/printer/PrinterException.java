package printer;

/** Failure of a printer call; code tells its kind (0 for all the printers here). */
public class PrinterException extends Exception
{
	public final int code;

	public PrinterException(String message, int code)
	{
		super(message);
		this.code = code;
	}
}
