/*
 * Loads named SQL statements once from a properties resource next to this class and keeps them
 * until clearStatement runs. Also holds the ZAID-to-service-org-type cache that
 * AccountsInternalConst fills, and makes GET and POST calls over HttpURLConnection. All public
 * connect methods go through connect, which sets timeouts and headers, writes the body, checks the
 * status and reads the reply as UTF-8 text. IO failures are logged with the query string cut off
 * and become null.
 */
package com.zoho.accounts.internal.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.iam.IAMException;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;

/**
 * Named SQL statements and plain HTTP calls to other servers. The boolean of the connect methods
 * tells whether the target is an outside provider: its reply body is then returned whatever the
 * HTTP status, so that the caller can read the provider's error; for other targets a non-2xx reply
 * gives null.
 */
public class CSUtil {

	private static final Logger LOGGER = Logger.getLogger(CSUtil.class.getName());

	private static final String STATEMENTS_FILE = "statements.properties";

	/**
	 * Volatile, so a load or a clear on one thread is seen by the others. Two threads may both
	 * load on a cold start; the last one to write wins.
	 */
	private static volatile Properties statements;

	/** Service-org type by ZAID, filled by AccountsInternalConst.OrgTypeDetails. */
	static final Map<String, AccountsConstants.ServiceOrgType> SOID_TYPE_CACHE = new ConcurrentHashMap<>();

	public static String getStatement(String name) {
		Properties props = statements;
		if (props == null) {
			props = new Properties();
			// A name with no leading slash resolves relative to this class's package. A missing or
			// unreadable file still stores an empty set, so every name returns null until
			// clearStatement forces a reload.
			try (InputStream in = CSUtil.class.getResourceAsStream(STATEMENTS_FILE)) {
				if (in != null) {
					props.load(in);
				} else {
					LOGGER.log(Level.WARNING, "Statements file {0} not found", STATEMENTS_FILE);
				}
			} catch (IOException e) {
				LOGGER.log(Level.WARNING, "Unable to read the statements file", e);
			}
			statements = props;
		}
		return props.getProperty(name);
	}

	public static void clearStatement() {
		statements = null;
	}

	public static void clearSoidTypeCache() {
		SOID_TYPE_CACHE.clear();
	}

	/** A GET with the timeout of the setting connection.timeout (ms, default "3000"). */
	public static String connectAndGet(String url, boolean isProvider) {
		// The setting is in milliseconds and goes through Integer.parseInt.
		return connectAndGet(url, Integer.parseInt(AccountsConfiguration.getConfiguration("connection.timeout", "3000")), isProvider);
	}

	public static String connectAndGet(String url, int timeout, boolean isProvider) {
		try {
			return connect(url, "GET", timeout, null, null, null, isProvider);
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, "GET failed: " + stripQuery(url), e);
			return null;
		}
	}

	public static String connectAndPost(String url, int timeout, String body, String remoteIp, boolean isProvider) throws IAMException {
		try {
			return connect(url, "POST", timeout, body, remoteIp, null, isProvider);
		} catch (MalformedURLException e) {
			// MalformedURLException is an IOException, so it must be caught first. This overload
			// turns a bad URL into an IAMException, while the other methods only log it and return
			// null.
			throw new IAMException(IAMException.IAMErrorCode.Z101, e);
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, "POST failed: " + stripQuery(url), e);
			return null;
		}
	}

	public static String connectAndPost(String url, int timeout, String body, String remoteIp, Map<String, String> headers, boolean isProvider) {
		try {
			return connect(url, "POST", timeout, body, remoteIp, headers, isProvider);
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, "POST failed: " + stripQuery(url), e);
			return null;
		}
	}

	private static String connect(String url, String method, int timeout, String body, String remoteIp, Map<String, String> headers, boolean isProvider) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try {
			con.setRequestMethod(method);
			// Zero or a negative timeout leaves HttpURLConnection's defaults in place.
			if (timeout > 0) {
				con.setConnectTimeout(timeout);
				con.setReadTimeout(timeout);
			}
			if (remoteIp != null && !remoteIp.isEmpty()) {
				con.setRequestProperty("X-Forwarded-For", remoteIp);
			}
			// The caller's headers are applied after X-Forwarded-For, so a header of that name in
			// the map replaces it.
			if (headers != null) {
				headers.forEach(con::setRequestProperty);
			}
			if ("POST".equals(method)) {
				// A null body sends an empty POST.
				byte[] data = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
				con.setDoOutput(true);
				// The default is added only when the map has no key spelled exactly Content-Type.
				if (headers == null || !headers.containsKey("Content-Type")) {
					con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				}
				try (OutputStream out = con.getOutputStream()) {
					out.write(data);
				}
			}
			int status = con.getResponseCode();
			boolean ok = status >= 200 && status < 300;
			if (!ok && !isProvider) {
				LOGGER.log(Level.WARNING, "HTTP {0} from {1}", new Object[] { status, stripQuery(url) });
				return null;
			}
			// For a provider, a non-2xx body comes from the error stream, which may be absent, in
			// which case null is returned.
			InputStream in = ok ? con.getInputStream() : con.getErrorStream();
			if (in == null) {
				return null;
			}
			try (InputStream is = in) {
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				is.transferTo(buf);
				return buf.toString(StandardCharsets.UTF_8);
			}
		} finally {
			// Runs on every path, including the early null returns and exceptions.
			con.disconnect();
		}
	}

	private static String stripQuery(String url) {
		// Cuts at the first ?, so a/b?x=1 is logged as a/b. A url with no ? is kept whole, and a
		// null url stays null.
		int i = url == null ? -1 : url.indexOf('?');
		return i < 0 ? url : url.substring(0, i);
	}
}
