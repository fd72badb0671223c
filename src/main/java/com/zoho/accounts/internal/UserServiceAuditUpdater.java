/*
 * Queues a check-and-create of a user's service account on one daemon thread. Each zuid and
 * service pair is remembered in memory once handled, so later calls return without queuing. Calls
 * made before a pair is remembered all queue tasks; the later tasks find the account already there
 * and only mark the pair.
 */
package com.zoho.accounts.internal;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.zoho.iam2.rest.RestProtoUtil;

/**
 * Records, off the caller's thread, that a user used a service: the first use creates the user's
 * account for that service (UserServiceDetails). Client-portal users have no service accounts and
 * are not recorded.
 */
public class UserServiceAuditUpdater {

	private static final Logger LOGGER = Logger.getLogger(UserServiceAuditUpdater.class.getName());

	private static final ExecutorService QUEUE = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "UserServiceAuditUpdater");
		t.setDaemon(true);
		return t;
	});

	/** zuid:serviceId pairs already known to have an account, so each is written once. */
	private static final Set<String> RECORDED = ConcurrentHashMap.newKeySet();

	public static void enQueue(long zuid, int serviceId, long time, String ip) {
		enQueue(zuid, serviceId, time, ip, false);
	}

	public static void enQueue(long zuid, int serviceId, long time, String ip, boolean isClientUser) {
		String key = zuid + ":" + serviceId;
		// Negative zuids are skipped, like client users, and nothing is queued for them.
		if (isClientUser || zuid < 0 || RECORDED.contains(key)) {
			return;
		}
		QUEUE.submit(() -> {
			try {
				String zaid = RestProtoUtil.getZAIDFromZUID(zuid);
				if (RestProtoUtil.getAccounts(zaid, zuid, serviceId) == null) {
					RestProtoUtil.createAccount(zuid, serviceId, 1);
					LOGGER.log(Level.FINE, "Service {0} first used by {1} from {2} at {3}", new Object[] { serviceId, zuid, ip, time });
				}
				// The pair is marked only after success, so a failed attempt is tried again on the
				// next call. Because the thread is a daemon, tasks still queued at shutdown may
				// not run.
				RECORDED.add(key);
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Unable to record service use " + key, e);
			}
		});
	}
}
