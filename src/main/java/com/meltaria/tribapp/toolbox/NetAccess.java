/*
 * Checks whether a host can be reached by opening a TCP socket to it and closing it again.
 * isNetAccessible tries host1 and tries host2 only if host1 fails, each with its own timeout. Any
 * failure counts as unreachable rather than throwing, including a null, empty or unparsable host.
 */
package com.meltaria.tribapp.toolbox;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

/**
 * Whether the network reaches the service: a TCP connection to one of its hosts within a given time.
 */
public class NetAccess {
	private static final String LOGTAG = "NetAccess";
	/** port tried on a bare host name: the SIP gateway's */
	private static final int SIP_PORT = 5060;

	/**
	 * @param host1 a bare host name (its SIP port is tried) or a URL (its port, or its scheme's)
	 * @return true when host1 answers within ms1 milliseconds or host2 within ms2
	 */
	public static boolean isNetAccessible(String host1, int ms1, String host2, int ms2) {
		TLog.v(LOGTAG, "+isNetAccessible " + host1 + " " + host2);
		// The second check is skipped when host1 answers, so the worst case is roughly ms1 plus
		// ms2, plus any name lookups.
		boolean reached = reaches(host1, ms1) || reaches(host2, ms2);
		TLog.v(LOGTAG, "-isNetAccessible " + reached);
		return reached;
	}

	private static boolean reaches(String host, int ms) {
		if (host == null || host.length() == 0)
			return false;
		Socket socket = new Socket();
		try {
			String name = host;
			int port = SIP_PORT;
			// A "://" selects URL parsing. TribConfig.SIP_DEFAULT_GATEWAY is tried on 5060, and
			// TribConfig.API_URL on the port it names. A URL without a port gets 80, or 443 for
			// https.
			if (host.contains("://")) {
				// A malformed URL, or one without a host, makes URI.create or InetSocketAddress
				// throw IllegalArgumentException, which is caught below.
				URI uri = URI.create(host);
				name = uri.getHost();
				port = uri.getPort();
				if (port < 0)
					port = "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
			}
			// The timeout bounds only the connect; per Socket.connect, an ms of 0 waits with no
			// limit.
			socket.connect(new InetSocketAddress(name, port), ms);
			return true;
		} catch (IOException e) {
			TLog.w(LOGTAG, host + " not reached: " + e.toString());
		} catch (IllegalArgumentException e) {
			TLog.w(LOGTAG, "bad host " + host + ": " + e.toString());
		} finally {
			try {
				// The socket is closed on every path, including after a successful connect.
				socket.close();
			} catch (IOException e) {
				TLog.w(LOGTAG, e.toString());
			}
		}
		return false;
	}
}
