/*
 * Builds a device sign-in audit line from the shared TFA fields plus the device name, token and
 * location. It appends the line through the TFA audit queue to mfa_audit.log.
 */
package com.adventnet.iam.internal;

import com.adventnet.iam.User;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

/**
 * Audit trail of multi-factor (device) sign-in steps: queued like the TFA steps and appended as
 * JSON lines to mfa_audit.log in the audit folder.
 */
public class MFAAuditUpdater {

	public static void enqueueMFA(HttpServletRequest request, User user, String auditId, int operation, String deviceName, String deviceToken,
			String location, String status, String error) {
		// The request is read here, before queueing, so the line still has the IP and user agent
		// after the request has ended.
		JSONObject record = TFAAuditUpdater.record(request, user, auditId, operation, status, error);
		record.put("device_name", deviceName);
		record.put("device_token", deviceToken);
		record.put("location", location);
		TFAAuditUpdater.append("mfa_audit.log", record);
	}
}
