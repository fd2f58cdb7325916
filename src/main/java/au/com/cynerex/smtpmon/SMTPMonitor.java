/*
 * Polls an SMTP server once a minute and, when a probe fails, runs external commands to stop and
 * relaunch mail processes. The socket field s is shared by connect, recvLine, send and disconnect,
 * so connect must come first and disconnect ends each probe. I/O errors are printed and turned
 * into false or null rather than thrown.
 */
package au.com.cynerex.smtpmon;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

public class SMTPMonitor {
	private String host = null;
	private int port = 25;
	private Socket s;
	
	/**
	 * Passes only when the reply to HELO exists and starts with "2": "250 ok" passes, while "421
	 * busy" or a timed-out read fails. The greeting and QUIT replies are not checked.
	 */
	public boolean checkSMTPServer() {
		String hostname = "mail.monitor.example";
		try {
			hostname = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException uhe) {
			// keep the default hostname
		}

		if (!connect())
			return false;
		// Consumes the greeting so the next read gets the HELO reply.
		recvLine();
		send("HELO "+hostname+"\r\n");
		String line = recvLine();
		send("QUIT\r\n");
		recvLine();
		// Closing before the check releases the socket on both outcomes.
		disconnect();
		if (line == null)
			return false;
		if (!line.startsWith("2"))
			return false;
		return true;
	}

	private boolean connect() {
		try {
			s = new Socket(host, port);
			// A silent server makes each read give up after 5000 ms, so recvLine returns null.
			s.setSoTimeout(5000);
			System.out.println("connect::Connected to host on socket: " + s);
			return true;
		} catch (UnknownHostException uhe) {
			System.out.println("connect::UnknownHostException: " + uhe);
			return false;
		} catch (SocketException se) {
			System.out.println("connect::SocketException: " + se);
			return false;
		} catch (IOException ioe) {
			System.out.println("connect::IOException: " + ioe);
			return false;
		}
	}

	private void disconnect() {
		if (s != null) {
			try {
				s.close();
				System.out.println("disconnect::Closed Socket");
			} catch (IOException ioe) {
				System.out.println("disconnect::IOException: " + ioe);
			}
		}
	}

	public String getHost() {
		return host;
	}

	/**
	 * The second command starts only after the first finishes; any failure is printed and the
	 * method still returns.
	 */
	public void killProcess() {
		System.out.println("Killing Process");
		String[] env = { "C:\\os2\\cmd.exe" };
		String[] command = { "/fs", "D:\\inetmail\\restart.cmd" };
		try {
			Process process =
				Runtime.getRuntime().exec("killem inetmail smtpd pop3d");
			process.waitFor();
			process =
					Runtime.getRuntime().exec(
						"openobj \"<INETMAIL_PRO_PROGRAM>\"");
			process.waitFor();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			System.out.println("Done");
		}
	}

	public static void main(String[] args) {
		if (args.length != 1) {
			System.out.println("Usage: SMTPMon <SMTP Host>");
			System.exit(1);
		}
		SMTPMonitor mon = new SMTPMonitor();
		mon.setHost(args[0]);
		// Never exits: each round probes, restarts on failure, then pauses.
		while (true) {
			if (!mon.checkSMTPServer())
				mon.killProcess();
			mon.sleep();
		}
	}

	private String recvLine() {
		String line = null;
		try {
			BufferedReader br =
				new BufferedReader(new InputStreamReader(s.getInputStream()));
			// Null also comes back when the stream has ended.
			line = br.readLine();
			System.out.println("recv::received: |" + line + "|");
			return line;
		} catch (InterruptedIOException iioe) {
			System.out.println("recv::InterruptedIOException: " + iioe);
			return null;
		} catch (IOException ioe) {
			System.out.println("recv::IOException: " + ioe);
			return null;
		}
	}

	private void send(String data) {
		System.out.println("send::Sending Data: " + data);
		try {
			DataOutputStream dos = new DataOutputStream(s.getOutputStream());
			// writeBytes keeps only the low byte of each char, enough for ASCII commands.
			dos.writeBytes(data);
			System.out.println("send::Data Sent");
		} catch (IOException ioe) {
			System.out.println("send::IOException: " + ioe);
		}
	}

	public void setHost(String newHost) {
		host = newHost;
	}

	public void sleep() {
		try {
			Thread.sleep(1000 * 60);
		} catch (InterruptedException ie) {
		}
	}

}
