/*
 * Holds only the enum of geo list kinds a caller can ask for.
 */
package com.zoho.accounts;

/** Geo lists the server hands out. */
public class IAMGeoDetails {

	/** The kind of geo list asked for. */
	public enum GEOType {
		ALL_TIMEZONES, COMPRESSED_TIMEZONES, COUNTRIES, LANGUAGES
	}
}
