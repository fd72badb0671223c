/*
 * Resolves a country, given either as ISO letters or as a calling code, to its numeric calling
 * code. A static table, parsed once when the class loads, backs the letter lookup.
 */
package com.zoho.accounts.phone;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Phone helpers of the SMS sender. */
public class SMSUtil {

	/** ISD (calling) codes by ISO country code. */
	private static final Map<String, Integer> ISD_CODES = new HashMap<>();

	static {
		String table = "US1 CA1 PR1 RU7 KZ7 EG20 ZA27 GR30 NL31 BE32 FR33 ES34 HU36 IT39 RO40 CH41 AT43 GB44 DK45 SE46 NO47 PL48 DE49 "
				+ "PE51 MX52 CU53 AR54 BR55 CL56 CO57 VE58 MY60 AU61 ID62 PH63 NZ64 SG65 TH66 JP81 KR82 VN84 CN86 TR90 IN91 PK92 "
				+ "AF93 LK94 MM95 IR98 MA212 DZ213 TN216 NG234 GH233 KE254 TZ255 UG256 ET251 PT351 LU352 IE353 IS354 FI358 BG359 "
				+ "LT370 LV371 EE372 UA380 RS381 HR385 SI386 CZ420 SK421 HK852 MO853 KH855 LA856 BD880 TW886 MV960 JO962 SY963 "
				+ "IQ964 KW965 SA966 YE967 OM968 PS970 AE971 IL972 BH973 QA974 BT975 MN976 NP977 UZ998 GE995 AZ994 AM374";
		// Each space-separated entry is two ISO letters followed by the calling code, so "IN91"
		// becomes key "IN" with value 91. Several countries may share one value, as US, CA and PR
		// do with 1.
		for (String entry : table.split(" ")) {
			ISD_CODES.put(entry.substring(0, 2), Integer.valueOf(entry.substring(2)));
		}
	}

	/** The calling code of the country (an ISO code such as "IN", or a calling code such as "91" or "+91"); -1 when unknown. */
	public static int getISDCode(String countryCode) {
		if (countryCode == null) {
			return -1;
		}
		String code = countryCode.trim();
		// One to three digits, with or without a leading '+', are taken as a calling code already.
		// So "+91" and "91" both give 91, while "1234" falls through to the table and yields -1.
		if (code.matches("\\+?[0-9]{1,3}")) {
			return Integer.parseInt(code.startsWith("+") ? code.substring(1) : code);
		}
		// Letters are upper-cased with the root locale, so "in" finds "IN". An empty string or an
		// unlisted code gives -1.
		return ISD_CODES.getOrDefault(code.toUpperCase(Locale.ROOT), -1);
	}
}
