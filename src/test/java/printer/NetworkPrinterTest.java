package printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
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
		String ns = System.getenv().getOrDefault("PRINTER_NETNS", "printer-standin");
		String classes = new File(NetPrinterStandIn.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		String java = System.getProperty("java.home") + "/bin/java";
		standIn = new ProcessBuilder("ip", "netns", "exec", ns, java, "-cp", classes, NetPrinterStandIn.class.getName())
			.inheritIO().start();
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
		if (printer != null && printer.tcpSocket != null)
		{
			printer.tcpSocket.close();
		}
		state("done");
	}

	static void state(String s) throws Exception
	{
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
		printer.writeCommand("receipt\n".getBytes(), 8);
	}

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
		fails("Device is busy.", new NetworkPrinter("TCP:" + HOST, "net")::connect);
	}

	@Test
	public void getStatusReportsOnlineOfflineAndCoverOpen() throws Exception
	{
		PrinterStatus s = connected("done").getStatus();
		assertFalse(s.offline || s.coverOpen);
		assertTrue(s.paperPresent);
		state("offline");
		s = printer.getStatus();
		assertTrue(s.offline);
		assertFalse(s.coverOpen);
		state("cover");
		assertTrue(printer.getStatus().coverOpen);
		assertTrue(printer.lastStatus.offline);
	}

	@Test
	public void waitsUntilPrinterReportsTheEnd() throws Exception
	{
		connected("printing");
		print();
		later("done");
		long t = System.currentTimeMillis();
		assertFalse(printer.waitForPrintCounter().offline);
		assertTrue(System.currentTimeMillis() - t >= 500);
		state("printing");
		print();
		later("done");
		t = System.currentTimeMillis();
		assertFalse(printer.waitForPrintEnd().offline);
		assertTrue(System.currentTimeMillis() - t >= 500);
		assertEquals(1, printer.printCounter);
	}

	@Test
	public void waitsFailWhenPrinterGoesOffline() throws Exception
	{
		connected("printing");
		print();
		later("offline");
		fails("Failed because printer is offline before Print End counter is updated.", printer::waitForPrintCounter);
		fails("Failed because printer is offline.", printer::waitForPrintEnd);
	}

	@Test
	public void waitForPrintCounterFailsWithoutAnswer() throws Exception
	{
		connected("printing");
		print();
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
	public void readAvailableReturnsWhatPrinterSent() throws Exception
	{
		connected("done").writeCommand(new byte[]{0x1b, 0x1d, 0x03, 0x04, 0, 0, 0x1b, 0x1d, 0x03, 0x01, 0, 0}, 12);
		long end = System.currentTimeMillis() + 5000;
		while (printer.input.available() < 8 && System.currentTimeMillis() < end)
		{
			Thread.sleep(20);
		}
		assertEquals(0, printer.readAvailable(new byte[511]));
		byte[] buf = new byte[512];
		assertEquals(8, printer.readAvailable(buf));
		assertArrayEquals(new byte[]{0x1b, 0x1d, 0x03, 0, 0, 0, 0, 0}, Arrays.copyOf(buf, 8));
	}
}
