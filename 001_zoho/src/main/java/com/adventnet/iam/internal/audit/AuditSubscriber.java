package com.adventnet.iam.internal.audit;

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
 * Failure events of sign-in steps, published for whoever watches failures (alerts, lockout): each
 * is queued and appended as a JSON line to failure_audit.log in the audit folder (setting
 * audit.log.dir, default <server home>/logs).
 */
public class AuditSubscriber {

	private static final Logger LOGGER = Logger.getLogger(AuditSubscriber.class.getName());

	private static final ExecutorService QUEUE = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "failure-audit-queue");
		t.setDaemon(true);
		return t;
	});

	public enum AuditEvents {
		TFAFailure
	}

	public static void pushFailureAudit(String error, HttpServletRequest request, User user, AuditEvents event, Object extra) {
		JSONObject record = new JSONObject();
		record.put("time", System.currentTimeMillis());
		record.put("event", event.name());
		record.put("error", error);
		if (user != null) {
			record.put("zuid", user.getZUID());
			record.put("zaid", user.getZaid());
		}
		if (request != null) {
			record.put("ip", IAMUtil.getRemoteUserIPAddress(request));
			record.put("user_agent", request.getHeader("User-Agent"));
		}
		if (extra != null) {
			record.put("extra", extra.toString());
		}
		String line = record.toString() + "\n";
		QUEUE.execute(() -> {
			try {
				Path dir = Paths.get(AccountsConfiguration.getConfiguration("audit.log.dir", com.zoho.accounts.internal.util.Util.getServerHome() + "/logs"));
				Files.createDirectories(dir);
				Files.write(dir.resolve("failure_audit.log"), line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			} catch (IOException | RuntimeException e) {
				LOGGER.log(Level.WARNING, "Failure audit not written: " + line, e);
			}
		});
	}
}
