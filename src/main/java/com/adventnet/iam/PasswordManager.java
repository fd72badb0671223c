/*
 * Records password checks that passed by handing one audit entry to the user audit queue. The
 * caller chooses whether a failure to queue is raised as an IAMException with code Z101 or only
 * logged as a warning.
 */
package com.adventnet.iam;

import com.adventnet.iam.internal.UserAuditTaskRunnableUpdater;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Audit of password verifications.
 */
public class PasswordManager {

	private static final Logger LOGGER = Logger.getLogger(PasswordManager.class.getName());

	/**
	 * Queues a successful password verification to the sign-in audit (type 9, status 1, no error;
	 * failures go there with status 2). With throwOnError a failure to queue is thrown, else logged.
	 */
	public static void passwordVerifySuccessAudit(User user, String email, String password, String serviceName, String ip, String userAgent, boolean throwOnError) throws IAMException {
		try {
			// The password argument is not passed on. The timestamp is taken at this call, so the
			// entry records when it was queued.
			UserAuditTaskRunnableUpdater.enQ(9, email, user.getZUID(), ip, serviceName, "", userAgent, System.currentTimeMillis(), 0, 1, "", user.getZaid());
		} catch (Exception e) {
			if (throwOnError) {
				throw new IAMException(IAMException.IAMErrorCode.Z101, e);
			}
			LOGGER.log(Level.WARNING, "Password verification audit failed for " + user.getZUID(), e);
		}
	}
}
