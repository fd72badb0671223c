/*
 * The constructor normalizes both inputs once. The check then tests the country, the digit count
 * and, for a number written with '+', its prefix.
 */
package com.adventnet.iam.servlet;

import java.util.Arrays;
import java.util.Locale;

/**
 * Checks a mobile number against its country: the country is an ISO code ("IN") or a calling code
 * ("91" or "+91"); the number, without spaces, dashes, dots and brackets, is digits only, may
 * start with '+' and the calling code, and is 6 to 15 digits long (E.164 allows 15 in all).
 */
public class MobileNoValidator {

	private final String countryCode;
	private final String mobile;

	public MobileNoValidator(String countryCode, String mobile) {
		this.countryCode = countryCode == null ? null : countryCode.trim();
		this.mobile = mobile == null ? null : mobile.replaceAll("[\\s\\-.()]", "");
	}

	public boolean isValidMobileWithCountryCode() {
		if (countryCode == null || mobile == null || mobile.isEmpty()) {
			return false;
		}
		// A two-letter code must be a known ISO country, and such a code skips both the
		// calling-code test and the prefix test below.
		boolean isoCountry = countryCode.matches("[A-Za-z]{2}")
				&& Arrays.asList(Locale.getISOCountries()).contains(countryCode.toUpperCase(Locale.ROOT));
		String callingCode = countryCode.startsWith("+") ? countryCode.substring(1) : countryCode;
		if (!isoCountry && !callingCode.matches("[1-9][0-9]{0,2}")) {
			return false;
		}
		// e.g. "+91 98765-43210" with country "91" becomes digits "919876543210", 12 digits
		// starting with 91, so it is valid; with "44" it fails.
		String digits = mobile.startsWith("+") ? mobile.substring(1) : mobile;
		if (!digits.matches("[0-9]{6,15}")) {
			return false;
		}
		// A number written with '+' carries its calling code, which must be the given one.
		return !mobile.startsWith("+") || isoCountry || digits.startsWith(callingCode);
	}
}
