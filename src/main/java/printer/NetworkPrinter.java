/*
 * Drives a printer reached over the network: connect first trades messages over UDP port 9100 and
 * only then opens a TCP connection to the same port. The other methods write command bytes on that
 * TCP stream and poll status through fresh UDP requests. getStatus and readAvailable call connect
 * again when tcpSocket is not connected. Both wait methods call getStatus between reads, so an
 * offline printer ends the wait with a PrinterException. Every wait sleeps between polls and gives
 * up after a deadline, which is ten seconds except where printCounter raises it.
 */
package printer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Random;
import java.util.concurrent.TimeoutException;

public final class NetworkPrinter extends BasePrinter
{
	/**
	 * Set by connect from the uri and resolved again by getStatus for each UDP status request.
	 */
	public String host;
	public NetworkPrinter(String uri, String name)
	{
		super(uri, name);
	}

	/**
	 * Connects to printer on TCP port 9100.
	 *
	 * @exception PrinterException if connection fails.
	 */
	@Override
	public final synchronized void connect() throws PrinterException
	{
		try
		{
			// Keeps everything after the first four characters of uri as the host; a uri shorter
			// than four characters makes substring throw, which is rethrown as a PrinterException.
			host = uri.substring(4);
		}
		catch (IndexOutOfBoundsException e)
		{
			throw new PrinterException(e.getMessage(), 0);
		}

		try
		{
			InetSocketAddress address = new InetSocketAddress(host, 9100);
			tcpSocket = new Socket();
			tcpSocket.setSoTimeout(10000);
			tcpSocket.setKeepAlive(keepAlive);
			tcpSocket.setTcpNoDelay(tcpNoDelay);
			tcpSocket.setReuseAddress(true);
			// Binding to an ephemeral port before connecting fixes the local port now, so it can
			// be put into the UDP request below.
			tcpSocket.bind(null);

			byte[] buf = new byte[512];
			/*
			Send the local TCP port to the printer over UDP and wait for its
			answer. The TCP connection is made only if the address in the
			answer is one of this device's addresses; otherwise the printer
			is taken as busy.
			*/
			boolean match = false;
			long current = System.currentTimeMillis() + 10000;
			// Bytes 9 and 10 carry the local TCP port high byte first; for port 50000 they are 195
			// (50000 / 256) and 80 (50000 % 256).
			byte[] UDP_MESSAGE = {0, (byte) 0, (byte) 48, 0,
			(byte) 35, (byte) 140, 0, 5, (byte) 49,
			(byte) (tcpSocket.getLocalPort() / 256),
			(byte) (tcpSocket.getLocalPort() % 256), 0, (byte) 10};
			InetAddress printerAddress = InetAddress.getByName(host);
			DatagramPacket sent = new DatagramPacket(UDP_MESSAGE,
				UDP_MESSAGE.length, printerAddress, 9100);
			while (true)
			{
				DatagramSocket socket = null;
				try
				{
					// A new socket bound to local port 9100 is opened and closed on every attempt,
					// and each receive waits at most 100 ms.
					socket = new DatagramSocket(9100);
					socket.setSoTimeout(100);
					socket.send(sent);
					DatagramPacket received = new DatagramPacket(buf, buf.length);
					try
					{
						socket.receive(received);
						byte[] answer = received.getData();

						// Answers shorter than 23 bytes are ignored; bytes 8 to 11 of a longer one
						// are compared with every address of every local interface, so 16-byte
						// IPv6 addresses never match.
						if (received.getLength() >= 23)
						{
							byte[] ipAddress1 = {
								answer[8], answer[9], answer[10], answer[11]};
							Enumeration<NetworkInterface> interfaces = 
							NetworkInterface.getNetworkInterfaces();
							while (interfaces.hasMoreElements())
							{
								NetworkInterface netInt = interfaces.nextElement();
								Enumeration<InetAddress> inetAddresses = netInt.getInetAddresses();
								while (inetAddresses.hasMoreElements())
								{
									InetAddress address1 = inetAddresses.nextElement();
									byte[] ipAddress2 = address1.getAddress();
									if (Arrays.equals(ipAddress1, ipAddress2))
									{
										match = true;
										break;
									}
								}
								if (match)
								{
									break;
								}
							}
						}
					}
					catch (SocketTimeoutException e)
					{
					}
				}
				catch (IOException e)
				{
					throw new PrinterException(e.getMessage(), 0);
				}
				finally
				{
					if (socket != null)
					{
						socket.close();
					}
				}
				// A missed or unmatched answer is retried after a random pause of 300 to 599 ms
				// until the ten-second deadline passes.
				if (!match)
				{
					Random rand = new Random();
					try
					{
						Thread.sleep(rand.nextInt(300) + 300);
					}
					catch (InterruptedException e1)
					{
					}
					long now = System.currentTimeMillis();
					if (current <= now)
					{
						break;
					}
				}
				else
				{
					break;
				}
			}

			// Without a matching answer the printer is reported busy; the bound TCP socket is
			// closed first so its port is released.
			if (!match)
			{
				tcpSocket.close();
				throw new PrinterException("Device is busy.", 0);
			}

			try
			{
				// Connecting may itself take up to ten seconds; failures here get fixed messages
				// instead of the outer catch's raw message.
				tcpSocket.connect(address, 10000);
				output = new DataOutputStream(tcpSocket.getOutputStream());
				input = new DataInputStream(tcpSocket.getInputStream());
			}
			catch (UnknownHostException e)
			{
				throw new PrinterException("Cannot connect to printer.", 0);
			}
			catch (IOException e)
			{
				throw new PrinterException("Printer might be power off.", 0);
			}
			statusText = "";
		}
		catch (IOException e)
		{
			throw new PrinterException(e.getMessage(), 0);
		}
	}

	/**
	 * Waits until the printer reports that the Print End counter is updated.
	 *
	 * @exception PrinterException if the printer is offline or does not answer in time.
	 *
	 * @return Printer status.
	 */
	@Override
	public final PrinterStatus waitForPrintCounter() throws PrinterException
	{
		long t1;
		// Sends three 6-byte commands, 18 bytes in all, before polling; replies are then searched
		// for in what readAvailable returns.
		writeCommand(new byte[]{0x1b, 0x1d, 0x03, 0x02, 0x00, 0x00,
			0x1b, 0x1d, 0x03, 0x01, 0x00, 0x00,
			0x1b, 0x1d, 0x03, 0x00, 0x00, 0x00}, 18);
		byte[] buf = new byte[512];
		byte[] DLE_EOT2 = {0x1b, 0x1d, 0x03, 0x00, 0x00, 0x00};
		int timeout = 10000;
		// The wait is ten seconds unless printCounter is larger, in which case printCounter is
		// used as milliseconds, so 25000 gives 25 s.
		int c = printCounter;
		if (c > 10000)
		{
			timeout = c;
		}
		long t = System.currentTimeMillis();
		while (true)
		{

			PrinterStatus status = getStatus();
			if (status.offline)
			{
				throw new PrinterException("Failed because printer is offline before Print End counter is updated.", 0);
			}
			int counter = readAvailable(buf);
			int i = 0;
			while (counter >= 8)
			{
				// A block whose first seven bytes pass the 0x91 mask test is skipped by a length
				// taken from its first byte: for 0x23, ((0x23 & 0x0e) >> 1) + ((0x23 & 0x20) >> 2)
				// = 1 + 8 = 9 bytes.
				if ((buf[i] & 0x91) == 0x01 && (buf[i + 1] & 0x91) == 0x80 &&
					(buf[i + 2] & 0x91) == 0x00 && (buf[i + 3] & 0x91) == 0x00 &&
					(buf[i + 4] & 0x91) == 0x00 && (buf[i + 5] & 0x91) == 0x00 &&
					(buf[i + 6] & 0x91) == 0x00)
				{
					byte b = buf[i];
					int sum = ((b & 0x0e) >> 1) + ((b & 0x20) >> 2);
					i += sum;
					counter -= sum;
				}
				else if (buf[i] == 0x1b && buf[i + 1] == 0x1d &&
					buf[i + 2] == 0x03 && buf[i + 3] == 0x00 &&
					buf[i + 4] == 0x00 && buf[i + 5] == 0x00 &&
					buf[i + 7] == 0x00)
				{
					// A reply starting with the same six bytes as DLE_EOT2 returns when byte 6 is
					// 1; any other value re-sends DLE_EOT2 and drops the rest of this read.
					if (buf[i + 6] == 0x01)
					{
						return status;
					}
					writeCommand(DLE_EOT2, 6);
					break;
				}
				else
				{
					i++;
					counter--;
				}
			}
			try
			{
				Thread.sleep(200);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			t1 = System.currentTimeMillis();
			if (t1 <= t + timeout)
			{
				continue;
			}
			throw new PrinterException("There was no response of the printer within the timeout period.", 0);
		}
	}

	/**
	 * Waits for print end.
	 *
	 * @exception PrinterException if connection failed.
	 *
	 * @return Printer status.
	 */
	@Override
	public final synchronized PrinterStatus waitForPrintEnd() throws PrinterException
	{
		// Status is checked before anything is written, so an offline printer fails at once.
		PrinterStatus status = getStatus();
		if (status.offline)
		{
			throw new PrinterException("Failed because printer is offline.", 0);
		}
		try
		{
			// The reply searched for below is the last six bytes of this sequence with one extra
			// value byte after the fourth.
			writeCommand(new byte[]{0x1b, 0x1e, 0x61, 0x00,
				0x1b, 0x1d, 0x03, 0x04, 0x00, 0x00,
				0x1b, 0x1d, 0x03, 0x03, 0x00, 0x00,
				0x1b, 0x23, 0x2c, 0x31, 0x0a, 0x00}, 22);
		}
		catch (PrinterException e)
		{
			throw new PrinterException(e.getMessage(), 0);
		}
		long startTime = System.currentTimeMillis();
		byte[] buf = new byte[512];
		int position = 0;
		try
		{
			int count = 0;
			boolean done = false;
			while (true)
			{
				if (input.available() > 0)
				{
					// Reads append at position, so a reply split across reads still accumulates in
					// buf.
					int receivedDataLength = input.read(buf, position, 512 - position);
					count += receivedDataLength;
					position += receivedDataLength;
				}
				// The pattern spans seven bytes, so i stops at count - 7; byte i + 4 is left
				// unchecked because it holds the value read afterwards.
				for (int i = 0; i <= count - 7; i++)
				{
					if (buf[i] == 0x1b && buf[i + 1] == 0x23 &&
						buf[i + 2] == 0x2c && buf[i + 3] == 0x31 &&
						buf[i + 5] == 0x0a && buf[i + 6] == 0x00)
					{
						done = true;
						// position now points at that value byte, so a match at i = 3 reads
						// buf[7].
						position = i + 4;
						break;
					}
				}
				if (done)
				{
					break;
				}
				else
				{
					long time = System.currentTimeMillis() - startTime;
					if (time <= 10000)
					{
						try
						{
							Thread.sleep(100);
						}
						catch (InterruptedException ignored)
						{
						}
					}
					else
					{
						throw new TimeoutException("There was no response of the device within the timeout period.");
					}
				}
			}
		}
		catch (IOException e)
		{
			throw new PrinterException(e.getMessage(), 0);
		}
		catch (TimeoutException e)
		{
			throw new PrinterException(e.getMessage(), 0);
		}
		// A zero value leaves printCounter unchanged; any other value replaces it and becomes
		// waitForPrintCounter's timeout when above 10000.
		int i = StatusParser.toInt(new byte[]{buf[position]});
		if (i != 0)
		{
			printCounter = i;
		}
		// A second 22-byte sequence is sent, then the loop polls until the reply's Print End
		// counter is zero, re-sending DLE_EOT2 after each non-zero reply of 8 bytes or more.
		writeCommand(new byte[]{0x1b, 0x1e, 0x61, 0x00,
			0x1b, 0x23, 0x2c, 0x31, 0x0a, 0x00,
			0x1b, 0x1d, 0x03, 0x02, 0x00, 0x00,
			0x1b, 0x1d, 0x03, 0x00, 0x00, 0x00}, 22);
		byte[] temp = new byte[512];
		byte[] DLE_EOT2 = {0x1b, 0x1d, 0x03, 0x00, 0x00, 0x00};
		startTime = System.currentTimeMillis();
		while (true)
		{
			int bytesRead = readAvailable(temp);
			if (bytesRead >= 8)
			{
				if (StatusParser.getPrintEndCounter(temp) == 0)
				{
					// One more 6-byte command is sent before returning the status last read by
					// getStatus.
					writeCommand(new byte[]{0x1b, 0x1d, 0x03, 0x04, 0x00, 0x00}, 6);
					return status;
				}
				writeCommand(DLE_EOT2, 6);
			}
			status = getStatus();
			if (status.offline)
			{
				throw new PrinterException("Failed because printer is offline before Print End counter is zero.", 0);
			}
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			long now = System.currentTimeMillis();
			if (now - startTime > 10000)
			{
				throw new PrinterException("There was no response of the printer within the timeout period.", 0);
			}
		}
	}

	/**
	 * Checks printer status.
	 *
	 * @exception PrinterException if connection fails.
	 *
	 * @return Printer status.
	 */
	@Override
	public final synchronized PrinterStatus getStatus() throws PrinterException
	{
		PrinterStatus status = new PrinterStatus();
		// A disconnected TCP socket makes connect run first, which also sets host again.
		if (!tcpSocket.isConnected())
		{
			connect();
		}
		byte[] buffer = new byte[512];
		byte[] DATALINK_REQUEST = {0, 0, (byte) 48, 0, (byte) 35, (byte) 140,
			0, 5, (byte) 19, 0, 0, 0, (byte) 10};
		byte[] DC3 = {0, 0, (byte) 48, (byte) 128, (byte) 35, (byte) 140, (byte) 19};
		byte[] DC3_buf = new byte[7];
		long now = System.currentTimeMillis();
		long current = now + 10000;
		InetAddress printerAddress;
		try
		{
			printerAddress = InetAddress.getByName(host);
		}
		catch (UnknownHostException e)
		{
			throw new PrinterException(e.getMessage(), 0);
		}
		DatagramPacket sent = new DatagramPacket(DATALINK_REQUEST, 13, printerAddress, 9100);
		while (true)
		{
			DatagramSocket socket = null;
			try
			{
				socket = new DatagramSocket(9100);
				socket.setSoTimeout(100);
				socket.send(sent);
			}
			catch (IOException e)
			{
				if (socket != null)
				{
					socket.close();
				}
				throw new PrinterException(e.getMessage(), 0);
			}
			DatagramPacket received = new DatagramPacket(buffer, buffer.length);
			try
			{
				try
				{
					socket.receive(received);
					byte[] answer = received.getData();
					int length = answer.length;
					int index = 0;
					// The 7-byte DC3 header is tried at each offset, one byte further each pass,
					// while the remaining length stays at least 23.
					while (length >= 23)
					{
						int maxIndex = index + 7;
						int j = 0;
						for (int i = index; i < maxIndex; i++)
						{
							DC3_buf[j++] = answer[i];
						}
						// The nine status bytes start 14 bytes after the header, so a header at
						// offset 0 gives bytes 14 to 22.
						if (Arrays.equals(DC3_buf, DC3))
						{
							index += 14;
							for (int i = index, k = 0; i < index + 9; i++, k++)
							{
								status.data[k] = answer[i];
							}
							status.dataLength = 9;
							StatusParser.parseStatus(status);
							// A clone is stored in lastStatus and that clone is returned.
							lastStatus = (PrinterStatus) status.clone();
							return lastStatus;
						}
						index++;
						length--;
					}
				}
				catch (SocketTimeoutException e)
				{
				}
				catch (IOException e)
				{
					throw new PrinterException(e.getMessage(), 0);
				}
			}
			finally
			{
				// The socket is closed after every attempt, matched or not, so the next attempt
				// can bind port 9100 again.
				socket.close();
			}

			Random rand = new Random();
			try
			{
				// The random pause of 300 to 599 ms is followed by a deadline check, ten seconds
				// from the start of the call.
				Thread.sleep(rand.nextInt(300) + 300);
			}
			catch (InterruptedException e)
			{
			}
			now = System.currentTimeMillis();
			if (current > now)
			{
				continue;
			}
			throw new PrinterException("Couldn't get printer status because device is busy.", 0);
		}
	}

	public final synchronized int readAvailable(byte[] data) throws PrinterException
	{
		// Buffers under 512 bytes get nothing and 0 is returned, because a single call may fill up
		// to 512 bytes.
		if (data.length < 512)
		{
			return 0;
		}
		if (!tcpSocket.isConnected())
		{
			try
			{
				connect();
			}
			catch (PrinterException e)
			{
				throw e;
			}
		}
		int numBytesRead = 0;
		// Only bytes already available are read, stopping at 512 or when none is buffered, so the
		// call never waits for data and may return 0.
		while (numBytesRead < 512)
		{
			int numBytesLeftToRead = 512 - numBytesRead;
			if (numBytesLeftToRead <= 0)
			{
				break;
			}
			try
			{
				if (input.available() == 0)
				{
					break;
				}
				int numBytes = input.read(data, numBytesRead, numBytesLeftToRead);
				numBytesRead += numBytes;
			}
			catch (IOException ioE)
			{
				throw new PrinterException(ioE.getMessage(), 0);
			}
		}
		return numBytesRead;
	}
}
