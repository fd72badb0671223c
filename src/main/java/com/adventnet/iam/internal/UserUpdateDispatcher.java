/*
 * Notifies every other registered service of a user change by calling its control URL on one
 * background thread. The list of targets is fixed when enQ is called. Each target is called in
 * turn, and its result is written as an update audit whether or not the call succeeded.
 */
package com.adventnet.iam.internal;

import com.adventnet.iam.ServiceOrg;
import com.adventnet.iam.Service;
import com.adventnet.iam.security.SecurityUtil;
import com.zoho.accounts.AccountsProto;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands a user change (deletion, new login name or email) to the other services. The change is
 * queued; one background thread sends it to the control URL of every registered service except
 * IAM itself - <web URL>/internal/iamcontrolurl?iamcontrol=true&iscsignature=..&ZUID=<zuid><control
 * query> - reads the Properties reply (RESULT=true) and writes an account-update audit per call.
 */
public class UserUpdateDispatcher {

	private static final Logger LOGGER = Logger.getLogger(UserUpdateDispatcher.class.getName());

	private static final ExecutorService QUEUE = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "user-update-dispatch-queue");
		t.setDaemon(true);
		return t;
	});

	/**
	 * The services are taken when the change is queued (the user may be gone when it is sent).
	 * serviceOrgs and appAccounts are the user's memberships at that time, logged with the notice.
	 */
	public static void enQ(long zuid, String controlQuery, List<ServiceOrg> serviceOrgs, List<AccountsProto.Account.AppAccount> appAccounts) {
		List<String> targets = new ArrayList<>();
		// With no SERVICEAPI or no services, the notice is logged for zero services and nothing is
		// sent.
		Collection<Service> services = Util.SERVICEAPI != null ? Util.SERVICEAPI.getAllServices() : null;
		if (services != null) {
			for (Service service : services) {
				// Skips services without a valid web URL and the IAM service itself, which is
				// matched by exact name.
				if (service != null && Util.isValid(service.getWebUrl()) && !Util.getIAMServiceName().equals(service.getServiceName())) {
					targets.add(service.getWebUrl());
				}
			}
		}
		LOGGER.log(Level.INFO, "User update of {0} queued for {1} services ({2} service orgs, {3} app accounts)",
				new Object[] {zuid, targets.size(), serviceOrgs != null ? serviceOrgs.size() : 0, appAccounts != null ? appAccounts.size() : 0});
		QUEUE.execute(() -> {
			for (String webUrl : targets) {
				// controlQuery is appended as is, so it must begin with "&". Web URL W, zuid 5 and
				// "&op=delete" give "W/internal/iamcontrolurl?iamcontrol=true&ZUID=5&op=delete".
				String query = webUrl + "/internal/iamcontrolurl?iamcontrol=true&ZUID=" + zuid + controlQuery;
				int status = 0;
				try {
					// A fresh signature is made and URL-encoded for each call. The query recorded
					// in the audit leaves it out.
					String url = query + "&iscsignature=" + Util.encode(SecurityUtil.sign("iam"));
					Properties reply = Util.getResponseAsProperties(url);
					// The status is 1 only when the reply's RESULT reads true. A missing RESULT, a
					// failed call or any exception leaves it at 0.
					status = Boolean.parseBoolean(reply.getProperty("RESULT")) ? 1 : 0;
				} catch (Exception e) {
					LOGGER.log(Level.WARNING, "User update of " + zuid + " not sent to " + webUrl, e);
				}
				// The audit is written for every target, even after a failed send; a failure to
				// write it is only logged at FINE.
				try {
					CSPersistenceAPIImpl.addUserUpdateAudit(zuid, query, status);
				} catch (Exception e) {
					LOGGER.log(Level.FINE, "User update audit of " + zuid + " not written", e);
				}
			}
		});
	}
}
