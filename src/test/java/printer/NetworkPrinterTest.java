/*
 * Exercises NetworkPrinter over real TCP against NetPrinterStandIn, which runs as a separate JVM
 * inside a Linux network namespace reachable at PRINTER_HOST. The tests steer that process through
 * port 9101. There, state sends one line naming a scenario (done, busy, offline, cover, printing)
 * and requires the answer ok. startStandIn launches the process once per class and retries state
 * until it answers. close runs after each test; it closes the printer's socket and resets the
 * scenario to done, so the tests do not depend on order. later switches the scenario from a
 * background thread after 600 ms, which is how the waits are shown to block until the printer
 * changes.
 */
package printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Arrays;
import java.util.Scanner;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import printer.standin.NetPrinterStandIn;

/** Against the printer stand-in, started in the namespace made by stubs/printer/standin/netns.sh. */
public class NetworkPrinterTest
{
	/**
	 * Host of the printer process; when it is unset, startStandIn fails the whole class.
	 */
	static final String HOST = System.getenv("PRINTER_HOST");
	static Process standIn;
	NetworkPrinter printer;

	@BeforeClass
	public static void startStandIn() throws Exception
	{
		if (HOST == null)
		{
			fail("PRINTER_HOST unset: eval \"$(sh stubs/printer/standin/netns.sh)\" first");
		}
		// Namespace to run in: printer-standin unless PRINTER_NETNS names another.
		String ns = System.getenv().getOrDefault("PRINTER_NETNS", "printer-standin");
		// Classpath root holding NetPrinterStandIn, so the child JVM loads the same compiled
		// classes as this test.
		String classes = new File(NetPrinterStandIn.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		String java = System.getProperty("java.home") + "/bin/java";
		// ip netns exec runs the child JVM inside the namespace; inheritIO sends its output to
		// this test's console.
		standIn = new ProcessBuilder("ip", "netns", "exec", ns, java, "-cp", classes, NetPrinterStandIn.class.getName())
			.inheritIO().start();
		// Polls until the server answers, with attempts 0 to 100 and 100 ms pauses, about 10 s in
		// all; after the last attempt its exception is thrown.
		for (int i = 0; ; i++)
		{
			try
			{
				state("done");
				return;
			}
			catch (Exception e)
			{
				if (i == 100)
				{
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void stopStandIn()
	{
		standIn.destroy();
	}

	@After
	public void close() throws Exception
	{
		// Tests that built no printer leave printer null, and tests whose printer never connected
		// leave tcpSocket null.
		if (printer != null && printer.tcpSocket != null)
		{
			printer.tcpSocket.close();
		}
		state("done");
	}

	static void state(String s) throws Exception
	{
		// Opens a new control connection for each change; the autoflushing PrintWriter sends the
		// line at once, and the reply line must be ok.
		try (Socket c = new Socket(HOST, 9101))
		{
			new PrintWriter(c.getOutputStream(), true).println(s);
			assertEquals("ok", new Scanner(c.getInputStream()).nextLine());
		}
	}

	NetworkPrinter connected(String s) throws Exception
	{
		state(s);
		printer = new NetworkPrinter("TCP:" + HOST, "net");
		printer.connect();
		return printer;
	}

	void print() throws Exception
	{
		// The length 8 is the byte count of receipt followed by a newline.
		printer.writeCommand("receipt\n".getBytes(), 8);
	}

	/** Records from now on what the printer object writes to its stream. */
	ByteArrayOutputStream recordSent() throws IOException
	{
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		// Swaps the printer's output for one that copies each array write into sent before passing
		// it to the socket, so a test sees the command bytes that later calls send; single-byte
		// writes pass through FilterOutputStream without being copied.
		printer.output = new DataOutputStream(new FilterOutputStream(printer.tcpSocket.getOutputStream())
		{
			@Override
			public void write(byte[] b, int off, int len) throws IOException
			{
				sent.write(b, off, len);
				out.write(b, off, len);
			}
		});
		return sent;
	}

	/**
	 * Passes only when call throws PrinterException with exactly this message; the AssertionError
	 * from fail and any other exception propagate and fail the test.
	 */
	static void fails(String message, Call call)
	{
		try
		{
			call.run();
			fail("no PrinterException");
		}
		catch (PrinterException e)
		{
			assertEquals(message, e.getMessage());
		}
	}

	interface Call
	{
		void run() throws PrinterException;
	}

	static void later(String s)
	{
		// Errors are swallowed, so a failed switch shows up only in the waiting assertion.
		new Thread(() -> {
			try
			{
				Thread.sleep(600);
				state(s);
			}
			catch (Exception ignored)
			{
			}
		}).start();
	}

	@Test
	public void connectsAfterHandshake() throws Exception
	{
		assertTrue(connected("done").tcpSocket.isConnected());
		assertEquals(HOST, printer.tcpSocket.getInetAddress().getHostAddress());
	}

	@Test
	public void connectFailsWhenPrinterAnswersForAnotherDevice() throws Exception
	{
		state("busy");
		// In the busy scenario connect must fail; printer stays null, so close has no socket to
		// close.
		fails("Device is busy.", new NetworkPrinter("TCP:" + HOST, "net")::connect);
	}

	@Test
	public void getStatusReportsOnlineOfflineAndCoverOpen() throws Exception
	{
		printer = new NetworkPrinter("TCP:" + HOST, "net");
		PrinterStatus s = printer.getStatus();
		assertFalse(s.offline || s.coverOpen);
		assertTrue(s.paperPresent);
		state("offline");
		s = printer.getStatus();
		assertTrue(s.offline);
		assertFalse(s.coverOpen);
		state("cover");
		assertTrue(printer.getStatus().coverOpen);
		// The cover scenario reports offline as well, and getStatus keeps its reply in lastStatus.
		assertTrue(printer.lastStatus.offline);
	}

	@Test
	public void waitsUntilPrinterReportsTheEnd() throws Exception
	{
		connected("printing");
		print();
		ByteArrayOutputStream sent = recordSent();
		later("done");
		long t = System.currentTimeMillis();
		// waitForPrintCounter must block until the scenario turns done, about 600 ms after later
		// and checked as at least 500 ms. Meanwhile it must send three 6-byte commands: 1b 1d 03
		// followed by 02, then 01, then 00, each ending with 0 0.
		assertFalse(printer.waitForPrintCounter().offline);
		assertTrue(System.currentTimeMillis() - t >= 500);
		assertArrayEquals(new byte[]{0x1b, 0x1d, 0x03, 0x02, 0, 0, 0x1b, 0x1d, 0x03, 0x01, 0, 0, 0x1b, 0x1d, 0x03, 0, 0, 0},
			sent.toByteArray());
		state("printing");
		print();
		later("done");
		t = System.currentTimeMillis();
		assertFalse(printer.waitForPrintEnd().offline);
		assertTrue(System.currentTimeMillis() - t >= 500);
		// After waitForPrintEnd, printCounter reads 1.
		assertEquals(1, printer.printCounter);
	}

	@Test
	public void waitsFailWhenPrinterGoesOffline() throws Exception
	{
		connected("printing");
		print();
		later("offline");
		// The same offline scenario yields a different message from each of the two waits.
		fails("Failed because printer is offline before Print End counter is updated.", printer::waitForPrintCounter);
		fails("Failed because printer is offline.", printer::waitForPrintEnd);
	}

	@Test
	public void waitForPrintCounterFailsWithoutAnswer() throws Exception
	{
		connected("printing");
		print();
		// Without later the scenario stays printing, so the wait runs into its timeout.
		fails("There was no response of the printer within the timeout period.", printer::waitForPrintCounter);
	}

	@Test
	public void waitForPrintEndFailsWithoutAnswer() throws Exception
	{
		connected("printing");
		print();
		fails("There was no response of the device within the timeout period.", printer::waitForPrintEnd);
	}

	@Test
	public void readAvailableReturnsTheCounterRepliesInOrder() throws Exception
	{
		// The update command goes three times between the two other commands, 5 × 6 = 30 bytes,
		// the length passed to writeCommand.
		byte[] update = {0x1b, 0x1d, 0x03, 0x01, 0, 0};
		ByteArrayOutputStream commands = new ByteArrayOutputStream();
		commands.writeBytes(new byte[]{0x1b, 0x1d, 0x03, 0x02, 0, 0});
		commands.writeBytes(update);
		commands.writeBytes(update);
		commands.writeBytes(update);
		commands.writeBytes(new byte[]{0x1b, 0x1d, 0x03, 0, 0, 0});
		connected("done").writeCommand(commands.toByteArray(), 30);
		long end = System.currentTimeMillis() + 5000;
		// Polls up to 5 s until all 32 reply bytes have arrived, so readAvailable sees them
		// together.
		while (printer.input.available() < 32 && System.currentTimeMillis() < end)
		{
			Thread.sleep(20);
		}
		// A 511-byte buffer yields 0 and consumes nothing, since the following call with 512 bytes
		// still reads all 32.
		assertEquals(0, printer.readAvailable(new byte[511]));
		byte[] buf = new byte[512];
		assertEquals(32, printer.readAvailable(buf));
		ByteArrayOutputStream replies = new ByteArrayOutputStream();
		// Each expected reply is a command echoed and followed by two bytes: k and 0 for k = 1, 2,
		// 3 after the update, then 3 and 0 after the last command. That makes four 8-byte replies,
		// 32 bytes.
		for (int k = 1; k <= 3; k++)
		{
			replies.writeBytes(update);
			replies.writeBytes(new byte[]{(byte) k, 0});
		}
		replies.writeBytes(new byte[]{0x1b, 0x1d, 0x03, 0, 0, 0, 0x03, 0});
		assertArrayEquals(replies.toByteArray(), Arrays.copyOf(buf, 32));
	}
}
