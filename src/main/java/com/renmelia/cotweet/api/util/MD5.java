/*
 * Hashes the UTF-8 bytes of the input with MessageDigest and writes each of the 16 digest bytes as
 * two hex digits.
 */
package com.renmelia.cotweet.api.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest of a string as 32 lowercase hex characters, used for cache and log file names.
 */
public class MD5 {

	public static String md5(String input) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(input.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff turns a negative byte such as -1 into 255, so it prints "ff" and not a
				// sign-extended value.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Both exceptions are rethrown unchecked, because every Java platform must support MD5
			// and UTF-8.
			throw new RuntimeException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
