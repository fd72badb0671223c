/*
 * Splits a mobile string into ISD code and number when it matches the IAM form. formatToIAMMobile
 * joins the two back with a hyphen. The remaining fields are plain mutable values.
 */
package com.adventnet.iam;

import java.util.regex.Pattern;

/**
 * A mobile number of a user. The IAM form of a number is "<ISD code>-<number>", e.g. 91-9876543210.
 */
public class UserPhone {

	/**
	 * Accepts an optional leading plus, 1 to 4 digits, a hyphen, then 4 to 15 digits, with nothing
	 * else around them. Spaces inside the number fail the match.
	 */
	static final Pattern IAM_MOBILE = Pattern.compile("^\\+?(\\d{1,4})-(\\d{4,15})$");

	private String isdCode;
	private String phoneNumber;
	private int mode;
	private boolean primary;
	private long createdTime;
	private long modifiedTime;

	/** A number in IAM form is split into ISD code and number; any other text is the number itself. */
	public UserPhone(String mobile) {
		java.util.regex.Matcher m = mobile == null ? null : IAM_MOBILE.matcher(mobile.trim());
		// "+44-12345678" is trimmed and matched, giving code 44 and number 12345678, and the plus
		// is dropped. Text that does not match is kept untrimmed with a null code. A null input
		// leaves both fields null.
		if (m != null && m.matches()) {
			isdCode = m.group(1);
			phoneNumber = m.group(2);
		} else {
			phoneNumber = mobile;
		}
	}

	public static String formatToIAMMobile(String isdCode, String mobile) {
		// A null or empty code returns the number alone, so getIAMFormatMobile round-trips
		// unmatched text unchanged.
		return isdCode == null || isdCode.isEmpty() ? mobile : isdCode + "-" + mobile;
	}

	public String getIAMFormatMobile() {
		return formatToIAMMobile(isdCode, phoneNumber);
	}

	public String getISDCode() { return isdCode; }
	public void setISDCode(String isdCode) { this.isdCode = isdCode; }
	public String getPhoneNumber() { return phoneNumber; }
	public int getMode() { return mode; }
	public void setMode(int mode) { this.mode = mode; }
	public boolean isPrimary() { return primary; }
	public void setPrimary(boolean primary) { this.primary = primary; }
	public long getCreatedTime() { return createdTime; }
	public void setCreatedTime(long createdTime) { this.createdTime = createdTime; }
	public long getModifiedTime() { return modifiedTime; }
	public void setModifiedTime(long modifiedTime) { this.modifiedTime = modifiedTime; }
}
