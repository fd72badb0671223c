/*
 * Writes audit entries for ticket and auth-token validations and reads back a user's sign-in
 * history. Auth-token validations are written straight through CSPersistenceAPIImpl, and a failed
 * write is only logged. Ticket validations are queued, with the service host as referrer. The
 * history query filters ACCOUNTAUDITTEMPLATE by user and by operation, optionally bounds it above
 * at the end of a calendar month, and applies the month's lower bound while walking the
 * newest-first results.
 */
package com.zoho.iam2.rest;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.iam.AuditAPI;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.LoginRecord;
import com.adventnet.iam.Service;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.internal.UserAuditTaskRunnableUpdater;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AuditResource;
import com.zoho.accounts.AuditResourceProto;
import com.zoho.resource.Column;
import com.zoho.resource.Criteria;

/**
 * Audit of ticket and auth-token validations and the sign-in history of users, over the audit
 * store: a validated ticket is an account access audit (operation "V", written by the audit queue),
 * a validated auth token an API access audit ("V", "IV" for an internal token, the scope as
 * referrer). The login history is the user's account access audits, failed sign-ins ("F") left out.
 */
public class AuditAPIRestProtoImpl implements AuditAPI {

	private static final Logger LOGGER = Logger.getLogger(AuditAPIRestProtoImpl.class.getName());

	/** UserAuditTaskRunnableUpdater type of a validated ticket. */
	private static final int TICKET_VALIDATED = 1;
	/**
	 * Table named by every column of the history criteria.
	 */
	private static final String TABLE = "ACCOUNTAUDITTEMPLATE";

	public AuditAPIRestProtoImpl() {
	}

	@Override
	public void auditAuthTokenValidate(String ticket, long zuid, String loginName, String serviceName, long time, String ip, String userAgent, String scope, boolean internal) {
		try {
			// The "IV"/"V" operation and the scope as referrer are passed along, and the service
			// name is turned into its id first.
			CSPersistenceAPIImpl.addApiAccessAudit(zuid, loginName, time, internal ? "IV" : "V", ip, scope, Util.getServiceId(serviceName), userAgent, ticket);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Auth token validation of " + zuid + " not audited", e);
		}
	}

	/** Queued; the service's host stands as referrer. */
	@Override
	public void auditUserTicketValidate(String ticket, long zuid, String loginName, String serviceName, long time, String ip, String userAgent) {
		// Without a service API or a service name there is no service, and the referrer host stays
		// "".
		Service service = Util.SERVICEAPI == null || serviceName == null ? null : Util.SERVICEAPI.getService(serviceName);
		// Only the domain part of the service's web URL is kept; an invalid or absent URL leaves
		// "".
		String host = service != null && Util.isValid(service.getWebUrl()) ? IAMUtil.getDomain(service.getWebUrl()) : "";
		UserAuditTaskRunnableUpdater.enQ(TICKET_VALIDATED, zuid, loginName, time, "V", ip, host, Util.getServiceId(serviceName), userAgent, ticket);
	}

	/**
	 * The user's sign-ins, newest first, from position start on (at most limit, all for a negative
	 * limit): those of the calendar month that lies month months back (0 the current month), or of
	 * any time for a negative month.
	 */
	@Override
	public List<LoginRecord> getUserLoginHistory(long zuid, int month, int start, int limit) throws IAMException {
		Criteria criteria = new Criteria(new Column(TABLE, "zuid"), String.valueOf(zuid))
				.and(new Criteria(new Column(TABLE, "operation_id"), Criteria.Comparator.NOT_EQUALS, AccountsConstants.AuditOperation.getOperationId("F")));
		// Long.MIN_VALUE lets every record pass the lower-bound check in the loop when month is
		// negative.
		long from = Long.MIN_VALUE;
		if (month >= 0) {
			ZoneId zone = ZoneId.systemDefault();
			// First day of the current month in the server's default zone, moved back month
			// months: 0 keeps this month, 2 gives the month before last.
			LocalDate first = LocalDate.now(zone).withDayOfMonth(1).minusMonths(month);
			from = first.atStartOfDay(zone).toInstant().toEpochMilli();
			// Only the upper bound goes into the query: the last millisecond before the following
			// month starts. The lower bound is applied in the loop below.
			criteria = criteria.and(new Criteria(new Column(TABLE, "created_time"), Criteria.Comparator.LESS_EQUALS, first.plusMonths(1).atStartOfDay(zone).toInstant().toEpochMilli() - 1));
		}
		AuditResourceProto.AccountAuditTemplate[] audits = RestProtoUtil.GETS(AuditResource.getAccountAuditTemplateURI().getQueryString().setCriteria(criteria)
				.setOrderBy("created_time", false).setLimit(Math.max(start, 0), limit).build());
		List<LoginRecord> history = new ArrayList<>();
		// newest first: the audits older than the month come last
		for (AuditResourceProto.AccountAuditTemplate audit : audits == null ? new AuditResourceProto.AccountAuditTemplate[0] : audits) {
			// Because records come newest first, the first one older than the month's start means
			// all the rest are older too, so the loop stops there.
			if (audit.getCreatedTime() < from) {
				break;
			}
			LoginRecord record = new LoginRecord();
			record.setLoginTime(audit.getCreatedTime());
			record.setIpAddress(audit.getIpAddress());
			// The audit keeps an app id, which is turned back into a service name.
			record.setServiceName(ProtoUtil.getServiceName(audit.getAppId()));
			record.setUserAgent(audit.getUserAgent());
			history.add(record);
		}
		return history;
	}
}
