/*
 * Decides whether a ticket validation may be audited, by remembering in a shared in-memory map the
 * last audit time per ticket, service and address.
 */
package com.zoho.accounts.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.zoho.accounts.AccountsConfiguration;

/**
 * Limits the audits of ticket validations made by service agents: one ticket, service and
 * address is audited at most once in the interval of the setting agent.audit.interval.minutes
 * (default 60).
 */
public class AgentAuditUpdater {

	private static final int PRUNE_SIZE = 10000;
	private static final Map<String, Long> LAST_AUDIT = new ConcurrentHashMap<>();

	public static boolean canAudit(String ticket, String service, String ip) {
		if (ticket == null) {
			return false;
		}
		long now = System.currentTimeMillis();
		long interval = ((Integer) AccountsConfiguration.getConfigurationTyped("agent.audit.interval.minutes", 60)) * 60000L;
		// Above 10000 entries, expired ones are dropped; entries still inside the interval stay,
		// so the map can remain larger than that.
		if (LAST_AUDIT.size() > PRUNE_SIZE) {
			LAST_AUDIT.values().removeIf(time -> now - time >= interval);
		}
		boolean[] due = new boolean[1];
		// compute runs atomically per key, so two concurrent calls for one key cannot both be due;
		// the array carries the decision out of the lambda. With the default 60 minutes (3,600,000
		// ms), a key audited at t is refused at t+59 minutes and keeps t, and is due again at t+60
		// minutes.
		LAST_AUDIT.compute(ticket + "_" + service + "_" + ip, (key, last) -> {
			due[0] = last == null || now - last >= interval;
			return due[0] ? now : last;
		});
		return due[0];
	}
}
