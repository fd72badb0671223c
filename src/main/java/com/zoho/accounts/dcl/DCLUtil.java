/*
 * Resolves data-centre location records and the RSA keys that DCs use to sign and verify, and
 * offers two helpers that point a URL or the browser at another DC. Every location lookup goes
 * through one lazily built, case-insensitive map. reinitConfigurations drops that map together
 * with the cached private key. getPresentLocation and getParentLocation both resolve through
 * getDCLocation. getPublicKey relies on getPrivateKey for this DC, and the first time ownKey
 * matches the install's key it writes key files into the server home. transformUrl and
 * setDCLCookies work from the present location and a target location.
 */
package com.zoho.accounts.dcl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import com.adventnet.iam.IAMUtil;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.SystemResourceProto;
import com.zoho.accounts.internal.util.Util;
import com.zoho.resource.ResourceException;
import com.zoho.resource.URI;

/**
 * Data-centre locations: the DCLocation records of the store (location, server URL, base
 * domain), this server's own location (system property iam.dc.location, else the setting of that
 * name, default "local") and its parent location (iam.dc.parent.location, default the own one).
 *
 * Keys: this DC signs with the RSA private key of its install (PKCS#8), whose public key the store
 * keeps as ZAC_SECRET_KEY of "referenceaccount". The install writes it to
 * conf/Accounts/zac_communicationkey.der under the server home, which every instance sharing that
 * home writes; so the key pair is kept under the DC's location, as conf/Accounts/dc/<location>.der
 * and .pub (base64 X.509). Another DC's public key is the store SecretKey ZAC_SECRET_KEY_<LOCATION>
 * of account "system" (base64 X.509, as dc_data.json brings it), else the .pub file that DC keeps
 * in this server home.
 */
public class DCLUtil {

	private static final Logger LOGGER = Logger.getLogger(DCLUtil.class.getName());
	private static final String LOCATION_COOKIE = "dcl_pfx";
	private static final String BASEDOMAIN_COOKIE = "dcl_bd";
	/**
	 * One year in seconds: 365 × 86,400 = 31,536,000.
	 */
	private static final int COOKIE_MAX_AGE = 365 * 24 * 60 * 60;

	/**
	 * Maps each lower-cased location name to its record, in store order; null until the first read
	 * and again after reinitConfigurations.
	 */
	private static volatile Map<String, SystemResourceProto.DCLocation> locations;
	/**
	 * Cached signing key; null means the next getPrivateKey call loads it again.
	 */
	private static volatile PrivateKey privateKey;

	/** The store's DCLocation records. */
	private static class DCLocationURI extends URI<DCLocationURI, SystemResourceProto.DCLocation> {
		DCLocationURI() {
			super(SystemResourceProto.DCLocation.getDefaultInstance(), "DCLOCATION", "location", null);
		}
	}

	/** The location of that name (any case); this server's own location even when the store has no record of it; null for an unknown one. */
	public static SystemResourceProto.DCLocation getDCLocation(String location) {
		if (location == null) {
			return null;
		}
		// Map keys are lower-cased with Locale.ROOT, so "IN" and "in" find the same record.
		SystemResourceProto.DCLocation dc = locations().get(location.toLowerCase(Locale.ROOT));
		// When the store has no record for the own location, one is built from this server's IAM
		// URL and main domain, so getPresentLocation finds a record even on a fresh install; it is
		// not cached, so a later store row takes over.
		if (dc == null && location.equalsIgnoreCase(getLocation())) {
			dc = SystemResourceProto.DCLocation.newBuilder().setLocation(getLocation())
					.setServerUrl(com.adventnet.iam.internal.Util.getIAMURL())
					.setBasedomain(AccountsConfiguration.MAIN_DOMAIN.toStringValue()).build();
		}
		return dc;
	}

	public static String getLocation() {
		// The system property wins over the setting; for example, -Diam.dc.location=eu beats a
		// setting of us.
		return System.getProperty("iam.dc.location", AccountsConfiguration.getConfiguration("iam.dc.location", "local"));
	}

	public static SystemResourceProto.DCLocation getParentLocation() {
		String parent = System.getProperty("iam.dc.parent.location", AccountsConfiguration.getConfiguration("iam.dc.parent.location", getLocation()));
		SystemResourceProto.DCLocation dc = getDCLocation(parent);
		// An unknown parent name falls back to this DC's own record.
		return dc != null ? dc : getPresentLocation();
	}

	public static SystemResourceProto.DCLocation getPresentLocation() {
		return getDCLocation(getLocation());
	}

	public static PrivateKey getPrivateKey() throws Exception {
		// Loaded on first use and kept until reinitConfigurations clears it; if ownKey throws
		// because no key file exists, the field stays null and the next call tries again.
		if (privateKey == null) {
			privateKey = ownKey();
		}
		return privateKey;
	}

	/**
	 * The key of the pair whose public key the store keeps: the one kept under this location, else
	 * the one the install wrote (then kept under this location); the install's file when the store
	 * keeps none or neither matches.
	 */
	private static PrivateKey ownKey() throws Exception {
		KeyFactory rsa = KeyFactory.getInstance("RSA");
		Path installed = Paths.get(Util.getServerHome(), "conf", "Accounts", "zac_communicationkey.der");
		Path kept = keyFile(getLocation(), ".der");
		AccountsProto.Account.SecretKey stored = Accounts.getSecretKeyURI("referenceaccount", "ZAC_SECRET_KEY").GET();
		// Null when the store keeps no ZAC_SECRET_KEY; the loop then matches nothing and the
		// fallback below is used.
		String publicKey = stored == null ? null : stored.getSecretKey().toStringUtf8().trim();
		// The copy kept under this location is tried before the install's shared file, so a key
		// another instance has since written to that file does not replace this DC's own one.
		for (Path der : new Path[] {kept, installed}) {
			if (publicKey != null && Files.isRegularFile(der)) {
				RSAPrivateCrtKey key = (RSAPrivateCrtKey) rsa.generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(der)));
				// A PKCS#8 key belongs to the stored public key when both have the same RSA
				// modulus.
				if (key.getModulus().equals(((RSAPublicKey) rsa.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)))).getModulus())) {
					// A reference comparison is enough, because der is the very Path object taken
					// from the array.
					if (der == installed) {
						// The first match against the install's file copies it under
						// conf/Accounts/dc together with the stored public key as .pub, so later
						// calls match the kept copy first.
						Files.createDirectories(kept.getParent());
						Files.copy(installed, kept, StandardCopyOption.REPLACE_EXISTING);
						Files.writeString(keyFile(getLocation(), ".pub"), publicKey);
					}
					return key;
				}
			}
		}
		// With no match, the install's file is used if present, else the kept one; with neither,
		// readAllBytes throws and privateKey stays null.
		return rsa.generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(Files.isRegularFile(installed) ? installed : kept)));
	}

	private static Path keyFile(String location, String extension) {
		// For example, location "EU" with ".der" gives <server home>/conf/Accounts/dc/eu.der.
		return Paths.get(Util.getServerHome(), "conf", "Accounts", "dc", location.toLowerCase(Locale.ROOT) + extension);
	}

	/** The public key of the location: for this DC the one of its private key, for another the stored ZAC_SECRET_KEY_<LOCATION>. */
	public static PublicKey getPublicKey(SystemResourceProto.DCLocation location) throws Exception {
		KeyFactory rsa = KeyFactory.getInstance("RSA");
		// A null location means this DC; its public key is rebuilt from the modulus and public
		// exponent held in the CRT private key, so no public-key file is read.
		if (location == null || location.getLocation().equalsIgnoreCase(getLocation())) {
			RSAPrivateCrtKey own = (RSAPrivateCrtKey) getPrivateKey();
			return rsa.generatePublic(new RSAPublicKeySpec(own.getModulus(), own.getPublicExponent()));
		}
		// For example, location "eu" looks up ZAC_SECRET_KEY_EU.
		String label = "ZAC_SECRET_KEY_" + location.getLocation().toUpperCase(Locale.ROOT);
		AccountsProto.Account.SecretKey key = Accounts.getSecretKeyURI("system", label).GET();
		Path kept = keyFile(location.getLocation(), ".pub");
		if (key == null && !Files.isRegularFile(kept)) {
			throw new IllegalStateException("No public key " + label);
		}
		// The store value wins over the .pub file; PEM header and footer lines and all whitespace
		// are stripped, so both bare base64 and PEM-wrapped text decode.
		String text = (key != null ? key.getSecretKey().toStringUtf8() : Files.readString(kept)).replaceAll("-----[A-Z ]+-----|\\s", "");
		return rsa.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(text)));
	}

	/** Whether the email's domain is in the setting dcl.blocked.email.domains (comma list): domains not served by this DC. */
	public static boolean isBlockedEmailDomain(String email) {
		if (email == null) {
			return false;
		}
		// Takes the text after the last '@'; with no '@', lastIndexOf gives -1 and the whole
		// string is compared as the domain.
		String emailDomain = email.substring(email.lastIndexOf('@') + 1);
		for (String blocked : AccountsConfiguration.getConfiguration("dcl.blocked.email.domains", "").split(",")) {
			// Entries are trimmed and blank ones skipped, so "a.x, ,b.x" has two entries; matching
			// is exact apart from case, so a subdomain of a listed domain does not match.
			if (!blocked.trim().isEmpty() && blocked.trim().equalsIgnoreCase(emailDomain)) {
				return true;
			}
		}
		return false;
	}

	/** Reads the locations and the signing key again (keeping this DC's key pair under its location). */
	public static void reinitConfigurations() {
		// Both caches are cleared before reloading, so a failure below leaves them empty rather
		// than stale.
		locations = null;
		privateKey = null;
		locations();
		try {
			getPrivateKey();
		} catch (Exception e) {
			// A missing key is not an error here: it is logged at FINE and getPrivateKey tries
			// again on next use.
			LOGGER.log(Level.FINE, "No signing key yet", e);
		}
	}

	/** Sets the cookies naming the user's DC: dcl_pfx (location) and dcl_bd (base domain), for the cookie domain. */
	public static void setDCLCookies(HttpServletResponse response, SystemResourceProto.DCLocation location) {
		if (response == null || location == null) {
			return;
		}
		String domain = AccountsConfiguration.COOKIE_DOMAIN.toStringValue();
		IAMUtil.addCookie(response, LOCATION_COOKIE, location.getLocation(), domain, COOKIE_MAX_AGE, false, false);
		// dcl_bd is set only when the record has a base domain.
		if (location.hasBasedomain()) {
			IAMUtil.addCookie(response, BASEDOMAIN_COOKIE, location.getBasedomain(), domain, COOKIE_MAX_AGE, false, false);
		}
	}

	/**
	 * The URL moved to the location: a host under this DC's base domain is put under the
	 * location's base domain (the service's web URL stands in for a missing URL). With flag the
	 * result is URL-encoded.
	 */
	public static String transformUrl(String url, String serviceName, SystemResourceProto.DCLocation location, boolean flag) {
		// A relative or missing URL is replaced by the service's web URL when the service is
		// known; an unknown service leaves url unchanged.
		if (!AccountsUtil.startsWithHttp(url) && serviceName != null && com.adventnet.iam.internal.Util.SERVICEAPI != null) {
			com.adventnet.iam.Service service = com.adventnet.iam.internal.Util.SERVICEAPI.getService(serviceName);
			url = service != null ? service.getWebUrl() : url;
		}
		SystemResourceProto.DCLocation present = getPresentLocation();
		// The host is rewritten only when both records have base domains and they differ;
		// otherwise the URL is returned unchanged apart from the optional encoding.
		if (url != null && location != null && location.hasBasedomain() && present.hasBasedomain()
				&& !location.getBasedomain().equalsIgnoreCase(present.getBasedomain())) {
			// With no scheme, indexOf gives -1 and hostStart becomes 2; the hostStart > 2 test
			// below then skips the rewrite.
			int hostStart = url.indexOf("://") + 3;
			int hostEnd = url.length();
			// The host ends at the first '/', '?' or '#', else at the end of the URL.
			for (char c : new char[] { '/', '?', '#' }) {
				int i = url.indexOf(c, hostStart);
				hostEnd = i != -1 && i < hostEnd ? i : hostEnd;
			}
			String host = url.substring(hostStart, hostEnd);
			// A trailing :port is set aside here and appended again after the base domain is
			// swapped.
			String hostName = host.replaceFirst(":\\d+$", "");
			String from = present.getBasedomain().toLowerCase(Locale.ROOT);
			if (hostStart > 2 && hostName.toLowerCase(Locale.ROOT).endsWith(from)) {
				// For example, with present base domain one.x and target two.x, host
				// app.one.x:8443 becomes app.two.x:8443, and the path and query are kept.
				String moved = hostName.substring(0, hostName.length() - from.length()) + location.getBasedomain() + host.substring(hostName.length());
				url = url.substring(0, hostStart) + moved + url.substring(hostEnd);
			}
		}
		// flag only decides whether the final string, after any rewrite, is encoded.
		return flag ? AccountsUtil.encode(url) : url;
	}

	private static Map<String, SystemResourceProto.DCLocation> locations() {
		// Reads the volatile field once, so the null check and the return see the same map.
		Map<String, SystemResourceProto.DCLocation> map = locations;
		if (map == null) {
			map = new LinkedHashMap<>();
			try {
				SystemResourceProto.DCLocation[] all = new DCLocationURI().GETS();
				// A null result from GETS is treated as no rows.
				for (SystemResourceProto.DCLocation dc : all == null ? new SystemResourceProto.DCLocation[0] : all) {
					// Two records whose names differ only in case end up as one entry, and the
					// later one wins.
					map.put(dc.getLocation().toLowerCase(Locale.ROOT), dc);
				}
				// The map is published only after a full read; on ResourceException the partial
				// map is returned but not cached, so the next call reads the store again.
				locations = map;
			} catch (ResourceException e) {
				LOGGER.log(Level.WARNING, "DC locations cannot be read", e);
			}
		}
		return map;
	}
}
