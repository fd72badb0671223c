/*
 * Builds a form-encoded sign-in or sign-out notice and posts it asynchronously to a configured
 * URL. The URL and timeout are read when the notice is queued. One daemon thread sends notices one
 * at a time, in queue order, and logs any failure.
 */
package com.adventnet.iam.internal;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.internal.util.CSUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tells the presence (messaging) service that a session signed in or out. Notices are queued and
 * POSTed by one background thread to the URL of the setting presence.dispatch.url, as
 * zuid=&ticket_digest=<SHA-512 of the ticket>&login=&all_sessions=; without that setting they are
 * only logged.
 */
public class PresenceDispatcher {

	private static final Logger LOGGER = Logger.getLogger(PresenceDispatcher.class.getName());

	private static final ExecutorService QUEUE = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "presence-dispatch-queue");
		t.setDaemon(true);
		return t;
	});

	/** login: the session started (false: it ended); allSessions: every session of the user. */
	public static void enQ(long zuid, String ticket, boolean login, boolean allSessions) {
		String url = AccountsConfiguration.getConfiguration("presence.dispatch.url", null);
		// Only a SHA-512 hex digest of the ticket goes into the body, and a null ticket sends an
		// empty digest. The body is built before the URL check so that it can be logged when
		// sending is off.
		String body = "zuid=" + zuid + "&ticket_digest=" + (ticket != null ? IAMUtil.sha512Hex(ticket) : "") + "&login=" + login + "&all_sessions=" + allSessions;
		if (!Util.isValid(url)) {
			LOGGER.log(Level.FINE, "Presence notice not sent (no presence.dispatch.url): {0}", body);
			return;
		}
		// Defaults to 3000 and is passed to CSUtil.connectAndPost as its timeout.
		int timeout = IAMUtil.getInt(AccountsConfiguration.getConfiguration("connection.timeout", "3000"));
		QUEUE.execute(() -> {
			try {
				CSUtil.connectAndPost(url, timeout, body, null, false);
			} catch (IAMException | RuntimeException e) {
				LOGGER.log(Level.WARNING, "Presence notice for " + zuid + " not sent", e);
			}
		});
	}
}
