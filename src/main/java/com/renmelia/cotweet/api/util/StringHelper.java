package com.renmelia.cotweet.api.util;

/**
 * Two static helpers that share no state: join puts the separator only before items after the
 * first, and pad adds one padChar per pass until the text reaches the width, so pad(123, 2, '0',
 * 1) stays "123".
 */
public class StringHelper {

	/**
	 * Joins the items' string forms with the separator between them.
	 */
	public static String join(Object[] items, String separator) {
		StringBuilder joined = new StringBuilder();
		for (int i = 0; i < items.length; i++) {
			if (i > 0) {
				joined.append(separator);
			}
			joined.append(items[i]);
		}
		return joined.toString();
	}

	/**
	 * Pads the value to the width with padChar: on the left when direction is 1, else on the right.
	 * pad(9, 2, '0', 1) gives "09".
	 */
	public static String pad(int value, int width, char padChar, int direction) {
		StringBuilder padded = new StringBuilder(Integer.toString(value));
		while (padded.length() < width) {
			if (direction == 1) {
				padded.insert(0, padChar);
			} else {
				padded.append(padChar);
			}
		}
		return padded.toString();
	}
}
