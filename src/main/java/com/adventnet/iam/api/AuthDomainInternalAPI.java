/*
 * Declares two lookups: a user's auth domains, and the authorized IPs of a user within one org and
 * service. The second lookup is declared to throw any Exception.
 */
package com.adventnet.iam.api;

import com.adventnet.iam.IAMException;
import com.zoho.accounts.AccountsProto;
import java.util.List;

/**
 * Internal API on the auth domains of accounts and their authorized IPs (held in Util.authDomainAPI).
 */
public interface AuthDomainInternalAPI {

	List<AccountsProto.Account.AuthDomain.AuthorizedIp> getAllAuthorizedIPsOfUser(long zoid, String serviceName, long zuid) throws Exception;
	List<AccountsProto.Account.AuthDomain> getUserAuthDomains(long zuid) throws IAMException;
}
