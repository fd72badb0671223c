/*
 * Declares the audit sink for each validation of a user ticket or an auth token, and a read of a
 * user's sign-in records that fails with IAMException.
 */
package com.adventnet.iam;

import java.util.List;

/**
 * Audit of ticket and token validations, and the sign-in history of users (held in Util.auditAPI
 * and IAMProxy.auditAPI).
 */
public interface AuditAPI {

	void auditAuthTokenValidate(String ticket, long zuid, String loginName, String serviceName, long time, String ip, String userAgent, String scope, boolean internal);

	void auditUserTicketValidate(String ticket, long zuid, String loginName, String serviceName, long time, String ip, String userAgent);

	List<LoginRecord> getUserLoginHistory(long zuid, int month, int start, int limit) throws IAMException;
}
