/*
 * Tests SMTPMonitor in two ways: against a scripted SMTP server on loopback, and by launching it
 * as a separate JVM. The health tests go through check, which plays one scripted conversation
 * while checkSMTPServer runs on the test thread. The restart tests compare stubs.log with RESTART,
 * the two expected lines in order; the log is deleted before each test so only that test's lines
 * are counted.
 */
package au.com.cynerex.smtpmon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class SMTPMonitorTest {
	private static final Path LOG = Path.of("stubs.log");
	private static final List<String> RESTART =
		List.of("killem inetmail smtpd pop3d", "openobj \"<INETMAIL_PRO_PROGRAM>\"");

	@BeforeEach
	public void clearLog() throws IOException {
		Files.deleteIfExists(LOG);
	}

	/**
	 * Serves one connection on loopback port 25: sends the greeting, then each further reply
	 * after reading a line ended by CRLF, as SMTP requires; returns what checkSMTPServer makes
	 * of it.
	 */
	private boolean check(String... replies) throws Exception {
		// The socket is bound before the serving thread starts, so the monitor's connect cannot
		// arrive before there is a listener.
		try (ServerSocket server = new ServerSocket(25, 1, InetAddress.getLoopbackAddress())) {
			Thread serve = new Thread(() -> {
				try (Socket c = server.accept()) {
					Scanner in = new Scanner(c.getInputStream()).useDelimiter("\r\n");
					PrintStream out = new PrintStream(c.getOutputStream(), true);
					for (int i = 0; i < replies.length; i++) {
						// The greeting is sent unprompted; each later reply waits for one client
						// line, so with three replies the second answers the client's first
						// command.
						if (i > 0)
							in.next();
						out.print(replies[i] + "\r\n");
					}
				} catch (IOException ioe) {
				}
			});
			serve.start();
			SMTPMonitor mon = new SMTPMonitor();
			mon.setHost("localhost");
			boolean healthy = mon.checkSMTPServer();
			// The join is capped at ten seconds so a client that stops reading cannot hang the
			// test.
			serve.join(10000);
			return healthy;
		}
	}

	@Test
	public void healthyServer() throws Exception {
		assertTrue(check("220 ready", "250 hello", "221 bye"));
	}

	@Test
	public void refusedHelo() throws Exception {
		assertFalse(check("220 ready", "550 refused", "221 bye"));
	}

	@Test
	public void closedAfterGreeting() throws Exception {
		// The connection closes straight after the greeting, so the client's next read finds no
		// reply.
		assertFalse(check("220 ready"));
	}

	@Test
	public void nothingListening() {
		SMTPMonitor mon = new SMTPMonitor();
		mon.setHost("localhost");
		assertFalse(mon.checkSMTPServer());
	}

	@Test
	public void restartRunsKillemThenOpenobj() throws IOException {
		new SMTPMonitor().killProcess();
		assertEquals(RESTART, Files.readAllLines(LOG));
	}

	private Process start(String... args) throws IOException {
		List<String> command = new ArrayList<>(List.of(
			Path.of(System.getProperty("java.home"), "bin", "java").toString(),
			"-cp", "target/classes", "au.com.cynerex.smtpmon.SMTPMonitor"));
		command.addAll(List.of(args));
		return new ProcessBuilder(command).redirectErrorStream(true).start();
	}

	@Test
	public void startWithoutHostPrintsUsage() throws Exception {
		Process p = start();
		String output = new String(p.getInputStream().readAllBytes());
		assertEquals(1, p.waitFor());
		assertEquals("Usage: SMTPMon <SMTP Host>", output.trim());
	}

	@Test
	public void startRestartsWhenNothingListens() throws Exception {
		Process p = start("localhost");
		try {
			long end = System.currentTimeMillis() + 10000;
			// This polls every 100 ms for up to ten seconds until both restart lines are logged;
			// the finally block then stops the monitor whether or not they appeared.
			while (!(Files.exists(LOG) && Files.readAllLines(LOG).size() >= 2)
					&& System.currentTimeMillis() < end)
				Thread.sleep(100);
		} finally {
			p.destroy();
		}
		assertEquals(RESTART, Files.readAllLines(LOG));
	}
}
