/*
 * Each public method builds a URL-encoded form holding an action and this device's ANDROID_ID,
 * posts it to TribConfig.API_URL, and splits the answer on ';'. Neither method throws to its
 * caller: each starts from a no-network default and returns that default when the request fails.
 * registerUser sends the password only as PasswordHasher's hex digest.
 */
package com.meltaria.tribapp.service;

import static com.meltaria.tribapp.toolbox.ValidateAPIRequest.encode;

import android.content.Context;

import com.meltaria.tribapp.TribConfig;
import com.meltaria.tribapp.toolbox.AndroidId;
import com.meltaria.tribapp.toolbox.PasswordHasher;
import com.meltaria.tribapp.toolbox.TLog;
import com.meltaria.tribapp.toolbox.ValidateAPIRequest;

import java.io.IOException;

/**
 * Client of the account server at TribConfig.API_URL: what it knows of this device, account
 * creation and login. Every call is a blocking network call, made off the UI thread.
 */
public class Login {
	private static final String LOGTAG = "Login";
	/** getDeviceInfo's status when the server can't be reached */
	private static final String NO_NETWORK = "9000";
	private static final int REGISTER_NO_NETWORK = -2;
	private static final int LOGIN_NO_NETWORK = 9000;

	/**
	 * Used only by deviceId to read the device's id.
	 */
	private final Context context;

	/** Keeps the context for later calls only, so an Activity may build it before its onCreate. */
	public Login(Context context) {
		this.context = context;
	}

	/**
	 * @return {status, nickname, email} the server holds for this device: status "0" when the device
	 *         belongs to an account, NO_NETWORK when the server can't be reached
	 */
	public String[] getDeviceInfo() {
		TLog.v(LOGTAG, "+getDeviceInfo");
		// Returned unchanged when post throws; any field the answer leaves out stays null.
		String[] info = new String[] { NO_NETWORK, null, null };
		try {
			// A limit of -1 keeps trailing empty fields: "0;nick;" gives {"0", "nick", ""}, so the
			// email is "" rather than null.
			String[] answer = post("action=deviceinfo&deviceid=" + encode(deviceId())).split(";", -1);
			// Fields past the third are ignored and missing ones keep their defaults, so an answer
			// of "5" gives {"5", null, null}.
			for (int i = 0; i < info.length && i < answer.length; i++) {
				info[i] = answer[i];
			}
		} catch (IOException e) {
			TLog.e(LOGTAG, "no answer: " + e.toString());
		}
		TLog.v(LOGTAG, "-getDeviceInfo " + info[0]);
		return info;
	}

	/**
	 * @param action "register" (new account), "initLogin" (account this device belongs to) or "login"
	 * @return {code, free credit in thousandths (register only)}; when the server can't be reached
	 *         the code is -2 for "register" and 9000 for the others
	 */
	public int[] registerUser(String action, String user, String password, String email) {
		TLog.v(LOGTAG, "+registerUser " + action + " " + user);
		// The second element is 0 unless the server sends a second field.
		int[] result = new int[] { "register".equals(action) ? REGISTER_NO_NETWORK : LOGIN_NO_NETWORK, 0 };
		try {
			String[] answer = post("action=" + encode(action) + "&user=" + encode(user)
					+ "&pass=" + encode(PasswordHasher.hash(password))
					+ "&email=" + encode(email)
					+ "&deviceid=" + encode(deviceId())).split(";");
			// parseInt throws before anything is assigned, so a non-numeric code, or an empty
			// answer ("" splits into {""}), keeps the no-network default. If only the second field
			// is bad, result[0] already holds the server's code and result[1] stays 0.
			result[0] = Integer.parseInt(answer[0].trim());
			if (answer.length > 1) {
				result[1] = Integer.parseInt(answer[1].trim());
			}
		} catch (IOException e) {
			TLog.e(LOGTAG, "no answer: " + e.toString());
		} catch (NumberFormatException e) {
			TLog.e(LOGTAG, "bad answer: " + e.toString());
		}
		TLog.v(LOGTAG, "-registerUser " + result[0]);
		return result;
	}

	private String deviceId() {
		// A new AndroidId is made on each call, reading Settings.Secure.ANDROID_ID every time.
		return new AndroidId().getSipId(context);
	}

	/** POSTs the form to the account server and returns its answer's text. */
	private static String post(String form) throws IOException {
		// post adds a '\n' after every line; trimming removes it so the last field parses cleanly.
		return ValidateAPIRequest.post(TribConfig.API_URL, form).trim();
	}
}
