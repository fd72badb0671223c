/*
 * Builds JSON audit lines for two-factor steps and appends them to files on one background thread.
 * record and line gather the fields on the caller's thread. append hands the finished text to the
 * queue, where the folder is resolved and the line written. MFAAuditUpdater reuses record and
 * append with its own file name.
 */
package com.adventnet.iam.internal;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.zoho.accounts.AccountsConfiguration;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

/**
 * Audit trail of two-factor sign-in steps. Each step is queued and appended by one background
 * thread as a JSON line to tfa_audit.log in the audit folder (setting audit.log.dir, default
 * <server home>/logs); the steps of one flow share an audit id.
 */
public class TFAAuditUpdater {

	private static final Logger LOGGER = Logger.getLogger(TFAAuditUpdater.class.getName());

	/**
	 * A single thread writes every audit file, so lines land in queue order and no two writes from
	 * this process interleave.
	 */
	private static final ExecutorService QUEUE = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "tfa-audit-queue");
		t.setDaemon(true);
		return t;
	});

	public static void enqueue(HttpServletRequest request, User user, String auditId, int operation, String service, String status, String error) {
		JSONObject record = record(request, user, auditId, operation, status, error);
		record.put("service", service);
		append("tfa_audit.log", record);
	}

	/** The fields every TFA/MFA audit line has; request data is read here, in the caller's thread. */
	static JSONObject record(HttpServletRequest request, User user, String auditId, int operation, String status, String error) {
		// The TFA fields are added on top of line, so every TFA and MFA line also carries the
		// time, error, user and client fields.
		return line(request, user, error).put("audit_id", auditId).put("operation", operation).put("status", status);
	}

	/** The time, the error, the user and the request's address and agent: what every audit line has. */
	public static JSONObject line(HttpServletRequest request, User user, String error) {
		JSONObject record = new JSONObject();
		record.put("time", System.currentTimeMillis());
		record.put("error", error);
		// A null user or request only leaves those keys out; the line is still written.
		if (user != null) {
			record.put("zuid", user.getZUID());
			record.put("zaid", user.getZaid());
		}
		if (request != null) {
			record.put("ip", IAMUtil.getRemoteUserIPAddress(request));
			record.put("user_agent", request.getHeader("User-Agent"));
		}
		return record;
	}

	/** Queues one JSON line for the audit file of that name in the audit folder. */
	public static void append(String fileName, JSONObject record) {
		// The text is fixed here, before queueing, so later changes to the JSONObject do not
		// change what is written.
		String line = record.toString() + "\n";
		QUEUE.execute(() -> {
			try {
				// The folder is read from the setting on every write, so a change to audit.log.dir
				// takes effect from the next line. The folder is created if it is missing.
				Path dir = Paths.get(AccountsConfiguration.getConfiguration("audit.log.dir", com.zoho.accounts.internal.util.Util.getServerHome() + "/logs"));
				Files.createDirectories(dir);
				// CREATE with APPEND opens the file, or creates it, and adds the line at the end
				// without truncating.
				Files.write(dir.resolve(fileName), line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			} catch (IOException | RuntimeException e) {
				// A failed write is not retried; the whole line goes into the warning instead.
				LOGGER.log(Level.WARNING, "Audit line not written to " + fileName + ": " + line, e);
			}
		});
	}
}
