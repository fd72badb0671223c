/*
 * Wraps a map as given, without copying it, and converts loosely typed values to long.
 */
package com.adventnet.iam;

import java.util.Map;

/**
 * A value object: named values handed out by the APIs.
 */
public class VO {

	private final Map data;

	public VO(Map data) {
		this.data = data;
	}

	public Map getData() {
		return data;
	}

	/** The value as a number (a Number or its text); -1 when it is none. */
	public static long getLong(Object value) {
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		try {
			// Text is trimmed first, so " 42 " gives 42. Text such as "4.2", or a number out of
			// long range, gives -1.
			return value == null ? -1 : Long.parseLong(value.toString().trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
