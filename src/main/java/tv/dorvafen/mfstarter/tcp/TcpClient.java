/*
 * Sends one UTF-8 line to host:port and returns the first line answered, or null on any I/O
 * failure, which is logged; callers need only a null check.
 */
package tv.dorvafen.mfstarter.tcp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import tv.dorvafen.mfstarter.utils.Logger;

/**
 * One request over TCP: the payload as a line, answered by one line.
 */
public class TcpClient {
	private static final int TIMEOUT_MS = 10000;

	/** The server's answer, or null when it could not be reached or gave none. */
	public static String sendRequest(String payload, String host, int port) {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
			// Without this read timeout, readLine could wait forever on a server that accepts but
			// never answers; the timeout surfaces as an IOException and so as null.
			socket.setSoTimeout(TIMEOUT_MS);
			OutputStream out = socket.getOutputStream();
			out.write((payload + "\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			return in.readLine();
		} catch (IOException e) {
			Logger.i("MFLink-TcpClient", "request to " + host + ":" + port + " failed: " + e.getMessage());
			return null;
		}
	}
}
