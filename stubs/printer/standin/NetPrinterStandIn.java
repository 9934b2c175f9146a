// Stands in for a Star network printer on port 9100, as printer.NetworkPrinter uses it:
// the UDP handshake and status request, and over TCP the print data with the print-end
// counter requests. Its state is set over a control port (9101): one line, answered "ok".
// Runs in its own network namespace, since NetworkPrinter binds local UDP port 9100 itself.
package printer.standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

public final class NetPrinterStandIn
{
	/** printing: commands wait in the buffer; done: they are carried out; offline, cover: stopped; busy: held by another device. */
	private static volatile String state = "done";
	/** Address of the device that holds the printer while busy. */
	private static volatile InetAddress holder;
	/**
	 * Print end counter, ESC GS ETX s n1 n2: s = 0 replies it, 1 (once what came before is printed) adds 1
	 * and replies it, 2 sets 0; 3 and 4 (start and end of document) change nothing. A reply is the six
	 * command bytes, the counter and NUL.
	 */
	private static int counter;

	public static void main(String[] args) throws IOException
	{
		DatagramSocket udp = new DatagramSocket(9100);
		ServerSocket tcp = new ServerSocket(9100);
		ServerSocket control = new ServerSocket(9101);
		start(() -> answerUdp(udp));
		start(() -> {
			while (true)
			{
				Socket client = tcp.accept();
				start(() -> serve(client));
			}
		});
		while (true)
		{
			try (Socket c = control.accept())
			{
				String line = new BufferedReader(new InputStreamReader(c.getInputStream(), "US-ASCII")).readLine();
				holder = c.getLocalAddress();
				state = line.trim();
				new PrintWriter(c.getOutputStream(), true).println("ok");
			}
		}
	}

	interface Job
	{
		void run() throws IOException;
	}

	private static void start(Job job)
	{
		Thread t = new Thread(() -> {
			try
			{
				job.run();
			}
			catch (IOException ignored)
			{
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/** Frame: 00 00 30 80 23 8c code, 7 bytes (8..11 the address for the handshake), then the payload. */
	private static void answerUdp(DatagramSocket udp) throws IOException
	{
		byte[] buf = new byte[512];
		while (true)
		{
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			udp.receive(p);
			if (p.getLength() != 13 || buf[2] != 0x30)
			{
				continue;
			}
			byte[] answer = new byte[23];
			byte[] head = {0, 0, 0x30, (byte) 0x80, 0x23, (byte) 0x8c, buf[8]};
			System.arraycopy(head, 0, answer, 0, 7);
			if (buf[8] == 0x31)
			{
				InetAddress owner = "busy".equals(state) ? holder : p.getAddress();
				System.arraycopy(owner.getAddress(), 0, answer, 8, 4);
				answer[12] = buf[9];
				answer[13] = buf[10];
			}
			else if (buf[8] == 0x13)
			{
				boolean cover = "cover".equals(state);
				byte[] asb = {0x23, (byte) 0x86,
					(byte) ((cover || "offline".equals(state) ? 0x08 : 0) | (cover ? 0x20 : 0)),
					0, 0, 0, 0, 0, 0};
				System.arraycopy(asb, 0, answer, 14, 9);
			}
			else
			{
				continue;
			}
			udp.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
		}
	}

	/** Takes print data; once done, carries out the counter commands in order and sends their replies. */
	private static void serve(Socket client) throws IOException
	{
		try (Socket s = client)
		{
			s.setSoTimeout(50);
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			byte[] pending = new byte[0];
			byte[] buf = new byte[4096];
			while (true)
			{
				try
				{
					int n = in.read(buf);
					if (n < 0)
					{
						return;
					}
					pending = Arrays.copyOf(pending, pending.length + n);
					System.arraycopy(buf, 0, pending, pending.length - n, n);
				}
				catch (SocketTimeoutException e)
				{
				}
				if ("done".equals(state) && pending.length > 0)
				{
					ByteArrayOutputStream replies = new ByteArrayOutputStream();
					int used = carryOut(pending, replies);
					pending = Arrays.copyOfRange(pending, used, pending.length);
					out.write(replies.toByteArray());
					out.flush();
				}
			}
		}
	}

	/** Returns how many bytes were used; an unfinished ESC sequence at the end waits for more. */
	private static synchronized int carryOut(byte[] d, ByteArrayOutputStream replies)
	{
		int i = 0;
		while (i < d.length)
		{
			if (d[i] == 0x1b && d.length - i < 6)
			{
				return i;
			}
			if (d[i] == 0x1b && d[i + 1] == 0x1d && d[i + 2] == 0x03)
			{
				if (d[i + 3] == 0x01)
				{
					counter = (counter + 1) & 0xff;
				}
				else if (d[i + 3] == 0x02)
				{
					counter = 0;
				}
				if (d[i + 3] == 0x00 || d[i + 3] == 0x01)
				{
					replies.write(d, i, 6);
					replies.writeBytes(new byte[]{(byte) counter, 0x00});
				}
				i += 6;
			}
			else if (d[i] == 0x1b && d[i + 1] == 0x23 && d[i + 2] == 0x2c && d[i + 3] == 0x31 &&
				d[i + 4] == 0x0a && d[i + 5] == 0x00)
			{
				replies.writeBytes(new byte[]{0x1b, 0x23, 0x2c, 0x31, (byte) counter, 0x0a, 0x00});
				i += 6;
			}
			else
			{
				i++;
			}
		}
		return i;
	}
}
