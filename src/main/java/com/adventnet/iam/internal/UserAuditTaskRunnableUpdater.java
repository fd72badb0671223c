/*
 * Queues account audits and writes them to the audit store on one daemon thread, so the calling
 * request never waits on the store. The three enQ overloads differ in the audit they build, and
 * all of them pass through submit. A lazily compiled ZUID/ZAID pattern lets sign-in audits be
 * skipped for chosen ids. clearDisabledAccountAuditZIDPatternCache resets that pattern.
 */
package com.adventnet.iam.internal;

import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AuditResource;
import com.zoho.accounts.AuditResourceProto;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.iam2.rest.ProtoConverterUtil;
import com.zoho.iam2.rest.RestProtoUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Queue of user audits, written to the audit store by one background thread so that sign-in and
 * ticket validation do not wait for them: access audits (ticket validated, type 1, or client user,
 * type 12), sign-ins and their failures (type 9) and ISC ticket usage (type 100).
 */
public class UserAuditTaskRunnableUpdater {

	private static final Logger LOGGER = Logger.getLogger(UserAuditTaskRunnableUpdater.class.getName());

	private static final ExecutorService QUEUE = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "user-audit-queue");
		t.setDaemon(true);
		return t;
	});

	/** Compiled setting audit.disabled.zids (a regular expression of ZUIDs/ZAIDs); null when none is set. */
	private static volatile Pattern disabledPattern;
	/**
	 * Set after the first attempt, even when the pattern is absent or invalid. The setting is
	 * therefore read at most once until the cache is cleared.
	 */
	private static volatile boolean patternLoaded;

	public static void clearDisabledAccountAuditZIDPatternCache() {
		// Clearing the flag makes the next check read and compile the setting again.
		patternLoaded = false;
		disabledPattern = null;
	}

	public static boolean isDisabledUserForAccountAccessAudit(String id) {
		if (id == null) {
			return false;
		}
		if (!patternLoaded) {
			String regex = AccountsConfiguration.getConfiguration("audit.disabled.zids", "");
			try {
				disabledPattern = Util.isValid(regex) ? Pattern.compile(regex.trim()) : null;
			} catch (PatternSyntaxException e) {
				LOGGER.log(Level.WARNING, "Invalid audit.disabled.zids pattern", e);
				disabledPattern = null;
			}
			patternLoaded = true;
		}
		Pattern p = disabledPattern;
		// matches needs the whole id to match: the pattern "100.*" matches "1005" but not "2100".
		// A null pattern skips nothing.
		return p != null && p.matcher(id).matches();
	}

	/** ISC ticket usage (type 100): last use time, IP and agent of the ticket. */
	public static void enQ(int type, String iscTicket, String service, String scope, boolean internal, String ip, long time, String userAgent) {
		// The persistence call runs on the queue thread; submit logs any runtime failure.
		submit(type, () -> CSPersistenceAPIImpl.updateISCUserTicketUsageTime(iscTicket, service, scope, internal, ip, time, userAgent));
	}

	/** Access audit (type 1 ticket validated, 12 client user): mode "V"/"IV"/"CV", the service's host as referrer (values not given are empty). */
	public static void enQ(int type, long zuid, String loginName, long time, String mode, String ip, String hostWithPort, int serviceId, String userAgent, String ticket) {
		submit(type, () -> {
			try {
				// A null ip, host, agent or ticket is stored as an empty string. Any exception is
				// caught and logged here rather than in submit.
				CSPersistenceAPIImpl.addUserAccessAudit(zuid, loginName, time, mode, ip != null ? ip : "", hostWithPort != null ? hostWithPort : "", serviceId,
						userAgent != null ? userAgent : "", ticket != null ? ticket : "");
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Access audit of " + zuid + " not written", e);
			}
		});
	}

	/**
	 * Sign-in (type 9): an account audit with the name tried as referrer; a success (mode 1) has
	 * operation "V", as the login history reads it, and the ticket as token digest, a failure
	 * operation "F" and "error:<code>" in place of the token digest.
	 */
	public static void enQ(int type, String email, long zuid, String ip, String service, String referrer, String userAgent, long time, int errorCode, int mode, String ticket, String zaid) {
		// This check runs on the caller's thread, before queueing, so a skipped audit is never
		// queued. A null zaid only makes the second check false.
		if (isDisabledUserForAccountAccessAudit(String.valueOf(zuid)) || isDisabledUserForAccountAccessAudit(zaid)) {
			return;
		}
		// The service id is resolved now, on the caller's thread, not on the queue thread.
		int serviceId = Util.getServiceId(service);
		submit(type, () -> {
			try {
				// When no zaid is given, it is looked up from the ZUID on the queue thread.
				String accountId = zaid != null ? zaid : RestProtoUtil.getZAIDFromZUID(zuid);
				// With mode 0 and errorCode 5 the audit gets operation "F" and token digest
				// "error:5". With mode 1 it gets "V" and the ticket, or an empty string when there
				// is no ticket.
				AuditResourceProto.AccountAuditTemplate audit = AuditResourceProto.AccountAuditTemplate.newBuilder()
						.setZaid(accountId).setZuid(String.valueOf(zuid)).setAppId(serviceId).setIpAddress(ip != null ? ip : "")
						.setReferrer(email != null ? email : "").setUserAgent(userAgent != null ? userAgent : "")
						.setOperationId(AccountsConstants.AuditOperation.getOperationId(ProtoConverterUtil.getAuditOperationType(mode == 1 ? "V" : "F")))
						.setTokenDigest(mode == 1 ? (ticket != null ? ticket : "") : "error:" + errorCode).setCreatedTime(time).build();
				RestProtoUtil.POST(AuditResource.getAccountAuditTemplateURI(), audit);
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Sign-in audit of " + zuid + " not written", e);
			}
		});
	}

	/**
	 * Wraps each task so that a runtime failure is logged with the audit type instead of escaping
	 * to the executor.
	 */
	private static void submit(int type, Runnable task) {
		QUEUE.execute(() -> {
			try {
				task.run();
			} catch (RuntimeException e) {
				LOGGER.log(Level.WARNING, "Audit of type " + type + " failed", e);
			}
		});
	}
}
