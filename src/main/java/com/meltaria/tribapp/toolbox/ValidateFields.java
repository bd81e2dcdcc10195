/*
 * Two regex checks that return false for null instead of throwing. matches() requires the whole
 * string to fit, so leading or trailing spaces fail.
 */
package com.meltaria.tribapp.toolbox;

import java.util.regex.Pattern;

/**
 * Local checks of what the user types on the account screens, made before anything is sent to the
 * account server.
 */
public class ValidateFields {
	private static final Pattern ALPHANUMERIC = Pattern.compile("[A-Za-z0-9]+");
	/** local@domain.tld: a plain local part, dot-separated domain labels, a top-level name of letters */
	private static final Pattern EMAIL = Pattern.compile(
			"[A-Za-z0-9._%+-]+@([A-Za-z0-9-]+\\.)+[A-Za-z]{2,}");

	/**
	 * @return true only for a non-empty string of ASCII letters and digits
	 */
	public boolean isAlphaNumeric(String s) {
		return s != null && ALPHANUMERIC.matcher(s).matches();
	}

	/**
	 * @return true for an address of the form local@domain.tld
	 */
	public boolean isValidEmailAddress(String s) {
		return s != null && EMAIL.matcher(s).matches();
	}
}
