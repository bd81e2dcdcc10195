/*
 * Returns 40 lowercase hex characters: each of SHA-1's 20 digest bytes becomes two digits. The &
 * 0xff turns a byte of -1 into 255, which prints as "ff" instead of a sign-extended value. A null
 * password throws NullPointerException at getBytes.
 */
package com.meltaria.tribapp.toolbox;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The form in which a password leaves the device: the hex SHA-1 digest of its UTF-8 bytes.
 */
public class PasswordHasher {

	public static String hash(String password) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(password.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-1 and UTF-8, so these checked exceptions are
			// rewrapped as unchecked ones.
			throw new IllegalStateException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
