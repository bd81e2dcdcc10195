/*
 * post is the shared transport: a form-encoded HTTP POST with fixed timeouts that returns the
 * whole answer body or throws IOException. Login builds its forms with encode and sends them
 * through post; getPromo does the same for the promo action and splits the answer into rows of
 * fields. The helpers keep no state between calls.
 */
package com.meltaria.tribapp.toolbox;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Requests to the partner's API on the account server. Each call is a blocking network call, made off
 * the UI thread.
 */
public class ValidateAPIRequest {
	private static final String LOGTAG = "ValidateAPIRequest";

	/**
	 * @param host the API's URL (TribConfig.API_URL)
	 * @param passwordHash the account's hex password hash
	 * @return the promo rows the server holds for code, each {amount in thousandths, type, bonus in
	 *         thousandths}; an empty array for an unknown code; null when the request fails
	 */
	public String[][] getPromo(String host, String partnerName, String partnerKey, String user,
			String passwordHash, String code) {
		TLog.v(LOGTAG, "+getPromo " + code);
		// Stays null only when the request fails. A reply with no non-blank lines gives an empty
		// array instead.
		String[][] promos = null;
		try {
			String answer = post(host, "action=promo&partner=" + encode(partnerName)
					+ "&key=" + encode(partnerKey) + "&user=" + encode(user)
					+ "&pass=" + encode(passwordHash) + "&code=" + encode(code));
			List<String[]> rows = new ArrayList<String[]>();
			// Each non-blank line becomes one row. The split has no limit, so trailing empty
			// fields are dropped: "5000;1;" gives a row of two fields.
			for (String line : answer.split("\n")) {
				if (line.trim().length() > 0)
					rows.add(line.trim().split(";"));
			}
			promos = rows.toArray(new String[rows.size()][]);
		} catch (IOException e) {
			TLog.e(LOGTAG, "no answer: " + e.toString());
		}
		TLog.v(LOGTAG, "-getPromo " + (promos == null ? "failed" : promos.length + " rows"));
		return promos;
	}

	/** A form value, URL-encoded; null is sent as "". */
	public static String encode(String s) throws IOException {
		// Null becomes "", so the form carries "key=" rather than "key=null". UTF-8 is always
		// supported, so the encoding exception does not occur in practice.
		return URLEncoder.encode(s == null ? "" : s, "UTF-8");
	}

	/** POSTs the form to host and returns its answer's lines; an answer other than HTTP 200 throws. */
	public static String post(String host, String form) throws IOException {
		HttpURLConnection cnx = (HttpURLConnection) new URL(host).openConnection();
		try {
			// Allows 5 s to connect and 10 s between reads. A timeout is an IOException, so
			// callers handle it like any other failure.
			cnx.setConnectTimeout(5000);
			cnx.setReadTimeout(10000);
			// Enabling output makes HttpURLConnection send the request as a POST.
			cnx.setDoOutput(true);
			cnx.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = cnx.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			// Closing the stream finishes the body before getResponseCode waits for the reply.
			out.close();
			// Any status other than 200, such as 404 or 500, throws before the body is read.
			if (cnx.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + cnx.getResponseCode());
			}
			BufferedReader in = new BufferedReader(new InputStreamReader(cnx.getInputStream(), "UTF-8"));
			StringBuilder answer = new StringBuilder();
			String line;
			while ((line = in.readLine()) != null) {
				// readLine strips line endings, and each line is given back a '\n': "a;b\r\n"
				// becomes "a;b\n". Login trims the last one off.
				answer.append(line).append('\n');
			}
			in.close();
			return answer.toString();
		} finally {
			// Releases the connection on every path, including the throw above.
			cnx.disconnect();
		}
	}
}
