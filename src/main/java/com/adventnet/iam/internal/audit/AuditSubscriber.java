/*
 * Builds one failure record from the request, the user and the error text, tags it with the
 * event's enum name, and appends it through the shared audit updater to the failure log file.
 */
package com.adventnet.iam.internal.audit;

import com.adventnet.iam.User;
import com.adventnet.iam.internal.TFAAuditUpdater;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

/**
 * Failure events of sign-in steps, published for whoever watches failures (alerts, lockout): each
 * is queued and appended as a JSON line to failure_audit.log in the audit folder (setting
 * audit.log.dir, default <server home>/logs).
 */
public class AuditSubscriber {

	public enum AuditEvents {
		TFAFailure
	}

	public static void pushFailureAudit(String error, HttpServletRequest request, User user, AuditEvents event, Object extra) {
		JSONObject record = TFAAuditUpdater.line(request, user, error).put("event", event.name());
		// extra is optional: a null leaves the key out, and anything else is stored as its
		// toString text.
		if (extra != null) {
			record.put("extra", extra.toString());
		}
		TFAAuditUpdater.append("failure_audit.log", record);
	}
}
