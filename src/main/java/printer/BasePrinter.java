package printer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/** Common state of a printer reached by its uri: the TCP link, its streams and the last status. */
public abstract class BasePrinter
{
	protected final String uri;
	protected final String name;
	protected Socket tcpSocket = new Socket();
	protected boolean keepAlive;
	protected boolean tcpNoDelay;
	protected DataInputStream input;
	protected DataOutputStream output;
	protected String statusText;
	protected int printCounter;
	protected PrinterStatus lastStatus;

	public BasePrinter(String uri, String name)
	{
		this.uri = uri;
		this.name = name;
	}

	public abstract void connect() throws PrinterException;

	public abstract PrinterStatus waitForPrintCounter() throws PrinterException;

	public abstract PrinterStatus waitForPrintEnd() throws PrinterException;

	public abstract PrinterStatus getStatus() throws PrinterException;

	/**
	 * Writes the first length bytes of data to the printer's TCP stream.
	 *
	 * @exception PrinterException if the printer is not connected or writing fails.
	 */
	public void writeCommand(byte[] data, int length) throws PrinterException
	{
		if (output == null)
		{
			throw new PrinterException("Printer is not connected.", 0);
		}
		try
		{
			output.write(data, 0, length);
			output.flush();
		}
		catch (IOException e)
		{
			throw new PrinterException(e.getMessage(), 0);
		}
	}
}
