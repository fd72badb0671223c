/*
 * Hands the deletion of a user's announcement statuses to a single daemon thread. The caller
 * returns at once, and deletions run in the order submitted.
 */
package com.zoho.accounts.internal.announcement;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.zoho.accounts.SystemResource;
import com.zoho.resource.Criteria;

/**
 * Queue of announcement-status changes, run one at a time off the caller's thread.
 */
public class AnnouncementAuditQue {

	private static final Logger LOGGER = Logger.getLogger(AnnouncementAuditQue.class.getName());

	private static final ExecutorService QUEUE = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "AnnouncementAuditQue");
		t.setDaemon(true);
		return t;
	});

	/** Removes every announcement status kept for the user. */
	public static void deleteUserAnnouncementStatus(String zuid) {
		QUEUE.submit(() -> {
			try {
				// One delete by the zuid criterion. A failure is only logged, and the caller is
				// never told.
				SystemResource.getUserAnnouncementStatusURI().getQueryString()
						.setCriteria(new Criteria(SystemResource.RESOURCE.USERANNOUNCEMENTSTATUS.ZUID, zuid)).build().DELETE();
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Unable to delete the announcement status of " + zuid, e);
			}
		});
	}
}
