/*
 * Null-tolerant emptiness check: null and a zero-length string count as empty, while a string of
 * spaces does not.
 */
package org.emdev.utils;

public class LengthUtils {

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
