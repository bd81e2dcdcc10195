/*
 * STAND-IN: the card payment gateway at TribConfig.WEBPAY_URL, a billing service that cannot be had
 * here. A small HTTP server written from the app's own caller (BuyVisaMastercard's POST). It checks the
 * posted fields and answers "SUCCESS" only when a test's or the run example's own call set it to pay;
 * by default it bills nothing and answers "DECLINED". It records every form it receives.
 *
 * Protocol, at TribConfig.WEBPAY_URL: a POST of form fields, answered in plain text.
 *   l, p (upper-case hex password hash), amount, total, email, country, state, card_type, card_number,
 *   card_name, exp_month, exp_year, ccv (and firstname, lastname, address, city, zipcode, tel_number,
 *   beforetax, gst, hst, tvq, promo, not checked)
 *   -> "ERROR <field>" for the first field that fails its check, else "SUCCESS <total>" when set to pay,
 *      else "DECLINED"
 */
package standin;

import com.meltaria.tribapp.TribConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class PaymentGateway {

	private final List<Map<String, String>> received = new ArrayList<Map<String, String>>();
	private boolean pay;
	private final HttpServer server;

	/** Starts listening where TribConfig.WEBPAY_URL's host name resolves (the hosts file points it here). */
	public PaymentGateway() throws IOException {
		URI url = URI.create(TribConfig.WEBPAY_URL);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(url.getHost()), url.getPort()), 0);
		server.createContext(url.getPath(), this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** Whether a payment whose fields pass goes through (true) or is declined (false, the default). */
	public synchronized void setPay(boolean pay) {
		this.pay = pay;
	}

	/** The forms received so far, oldest first. */
	public synchronized List<Map<String, String>> received() {
		return new ArrayList<Map<String, String>>(received);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = AccountServer.parse(exchange.getRequestBody());
		String answer;
		synchronized (this) {
			received.add(form);
			String bad = badField(form);
			if (bad != null) {
				answer = "ERROR " + bad;
			} else {
				answer = pay ? "SUCCESS " + form.get("total") : "DECLINED";
			}
		}
		byte[] body = answer.getBytes("UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** @return the name of the first field that fails its check, or null when all pass */
	private static String badField(Map<String, String> f) {
		for (String name : new String[] { "l", "country", "card_type", "card_name" }) {
			if (f.get(name) == null || f.get(name).trim().isEmpty()) {
				return name;
			}
		}
		if (!matches(f, "p", "[0-9A-F]{40}")) {
			return "p";
		}
		if (!matches(f, "amount", "\\d+(\\.\\d+)?") || Double.parseDouble(f.get("amount")) <= 0) {
			return "amount";
		}
		if (!matches(f, "total", "\\d+(\\.\\d+)?")
				|| Double.parseDouble(f.get("total")) < Double.parseDouble(f.get("amount"))) {
			return "total";
		}
		if (!matches(f, "email", "[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			return "email";
		}
		if (!matches(f, "card_number", "\\d{13,19}") || !luhn(f.get("card_number"))) {
			return "card_number";
		}
		if (!matches(f, "exp_month", "\\d{1,2}") || !matches(f, "exp_year", "\\d{4}")) {
			return "exp_month";
		}
		int month = Integer.parseInt(f.get("exp_month"));
		int year = Integer.parseInt(f.get("exp_year"));
		Calendar now = Calendar.getInstance();
		if (month < 1 || month > 12 || year * 12 + month < now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1) {
			return "exp_month";
		}
		if (!matches(f, "ccv", "\\d{3,4}")) {
			return "ccv";
		}
		return null;
	}

	private static boolean matches(Map<String, String> f, String name, String regex) {
		return f.get(name) != null && f.get(name).matches(regex);
	}

	private static boolean luhn(String number) {
		int sum = 0;
		for (int i = 0; i < number.length(); i++) {
			int d = number.charAt(number.length() - 1 - i) - '0';
			if (i % 2 == 1) {
				d = d * 2 > 9 ? d * 2 - 9 : d * 2;
			}
			sum += d;
		}
		return sum % 10 == 0;
	}
}
