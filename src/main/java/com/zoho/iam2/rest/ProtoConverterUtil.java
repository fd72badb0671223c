/*
 * Stateless conversions between API values and stored message values: booleans as 0/1, photo view
 * permission codes, gender codes, password-history strings and audit operation names.
 */
package com.zoho.iam2.rest;

/**
 * Conversions between the values of the API and those kept in the messages.
 */
public class ProtoConverterUtil {

	/** Photo view permissions by value: 0 everyone, 1 the user's organization, 2 contacts, 3 only the user. */
	private static final String[] VIEW_PERMISSIONS = { "PUBLIC", "ORG", "CONTACTS", "PRIVATE" };

	public static int booleanToInt(boolean value) {
		return value ? 1 : 0;
	}

	public static boolean toBoolean(int value) {
		return value != 0;
	}

	/**
	 * Name of a photo view permission value (as PhotoUtil.Permission names it) when asName, else
	 * its lower-case form; an unknown value is treated as 0.
	 */
	public static String convertViewPermission(int permission, boolean asName) {
		// An out-of-range value such as -1 or 7 falls back to "PUBLIC"; 1 gives "ORG", or "org"
		// when asName is false.
		String name = permission >= 0 && permission < VIEW_PERMISSIONS.length ? VIEW_PERMISSIONS[permission] : VIEW_PERMISSIONS[0];
		return asName ? name : name.toLowerCase();
	}

	/** Stored gender: 1 male, 2 female; anything else is 0, not given. */
	public static int getUserGender(int gender) {
		// Any other code, such as 3, becomes 0.
		return gender == 1 || gender == 2 ? gender : 0;
	}

	/** A history entry of a password: the hash, then the salt and extras that are set, ':'-separated. */
	public static String getUserPassInfo(String password, String salt, Object extra1, Object extra2) {
		StringBuilder info = new StringBuilder(password == null ? "" : password);
		for (Object part : new Object[] { salt, extra1, extra2 }) {
			// Null parts and parts whose string form is empty are skipped: ("h", "s", null, "")
			// gives "h:s". A null password with salt "s" gives ":s".
			if (part != null && !part.toString().isEmpty()) {
				info.append(':').append(part);
			}
		}
		return info.toString();
	}

	/** The audit operation name of an operation code: trimmed and upper-cased, null for none. */
	public static String getAuditOperationType(String operation) {
		// " v " gives "V"; null or blank input gives null.
		return operation == null || operation.trim().isEmpty() ? null : operation.trim().toUpperCase();
	}
}
