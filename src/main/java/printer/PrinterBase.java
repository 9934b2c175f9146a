package printer;

import java.util.HashMap;

/** The calls every printer port answers; failures come as PrinterException. */
public abstract class PrinterBase
{
	public abstract void disconnect();

	public abstract void writeBytes(byte[] data, int size);

	public abstract void setDefaultTimeout();

	public abstract PrinterStatus readStatus();

	public abstract HashMap getFirmwareInfo();

	public abstract PrinterStatus sendCommandAndWait();

	public abstract PrinterStatus waitForJobDone();
}
