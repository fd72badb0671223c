/*
 * Maps a request's client address to a country code and time zone by a linear scan over ranges
 * loaded from a CSV file. getIPInfo calls load on every lookup. load is synchronized and rereads
 * the file only when the configured path differs from loadedFile. It then swaps in ranges and
 * rangeData, two parallel lists whose indices match. A private address, a missing address, no
 * matching range or any failure all give null.
 */
package com.zoho.accounts.internal.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.security.IPUtil;
import com.zoho.accounts.AccountsConfiguration;

/**
 * Country and time zone of the client address, looked up in an IP range file: one range a line,
 * "fromIP,toIP,countryCode,timeZone" ('#' starts a comment). Setting ipinfo.file, default
 * conf/Accounts/ipinfo.csv under the server home; read again when the setting names another file.
 */
public class IPInfo {

	private static final Logger LOGGER = Logger.getLogger(IPInfo.class.getName());

	private static volatile List<long[]> ranges;
	private static volatile List<String[]> rangeData;
	private static volatile File loadedFile;

	private final String countryCode;
	private final String timeZone;

	private IPInfo(String countryCode, String timeZone) {
		this.countryCode = countryCode;
		this.timeZone = timeZone;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public static IPInfo getIPInfo(HttpServletRequest request) {
		if (request == null) {
			return null;
		}
		String ip = IAMUtil.getRemoteUserIPAddress(request);
		if (ip == null || IAMUtil.isPrivateIP(ip)) {
			return null;
		}
		try {
			long address = IPUtil.IP_LONG(ip);
			load();
			List<long[]> r = ranges;
			// The first matching range wins. Both ends of a range are inclusive, and the ranges
			// need not be sorted.
			for (int i = 0; i < r.size(); i++) {
				if (address >= r.get(i)[0] && address <= r.get(i)[1]) {
					String[] data = rangeData.get(i);
					return new IPInfo(data[0], data[1]);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.FINE, "No IP info for " + ip, e);
		}
		return null;
	}

	/**
	 * The path is worked out again on every call, so changing ipinfo.file swaps the data on the
	 * next lookup. Lines with fewer than three fields are skipped. A missing file or a read error
	 * is recorded as loaded with empty lists. A line IP_LONG can't parse throws out of load
	 * instead, leaving the previous data and path in place.
	 */
	private static synchronized void load() throws Exception {
		File file = new File(AccountsConfiguration.getConfiguration("ipinfo.file", Util.getServerHome() + "/conf/Accounts/ipinfo.csv"));
		if (ranges != null && file.equals(loadedFile)) {
			return;
		}
		List<long[]> r = new ArrayList<>();
		List<String[]> d = new ArrayList<>();
		if (file.isFile()) {
			try {
				for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
					String[] parts = line.trim().split(",");
					if (line.trim().startsWith("#") || parts.length < 3) {
						continue;
					}
					r.add(new long[] { IPUtil.IP_LONG(parts[0].trim()), IPUtil.IP_LONG(parts[1].trim()) });
					// '-' marks a line with no time zone column; Util.getTimeZones treats it as
					// having no zone.
					d.add(new String[] { parts[2].trim(), parts.length > 3 ? parts[3].trim() : "-" });
				}
			} catch (IOException e) {
				LOGGER.log(Level.WARNING, "Unable to read " + file, e);
			}
		}
		rangeData = d;
		ranges = r;
		loadedFile = file;
	}
}
