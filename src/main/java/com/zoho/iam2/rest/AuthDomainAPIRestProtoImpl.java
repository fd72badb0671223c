/*
 * Lists a user's auth domains and the authorized IP ranges across them. getUserAuthDomains
 * resolves the user's ZAID and reads every auth domain of that account. getAllAuthorizedIPsOfUser
 * walks those domains and collects each one's IP ranges, reading them under the zoid it is given.
 */
package com.zoho.iam2.rest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.api.AuthDomainInternalAPI;
import com.adventnet.zoho.Cacheable;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;

/**
 * Auth domains over the accounts store: the auth domains of an account (its "default" domain and
 * those its admins add) hold the sign-in settings of the account's users - password policy, SAML,
 * MFA, authorized IP ranges and policies - and apply to every user of the account.
 */
public class AuthDomainAPIRestProtoImpl extends Cacheable implements AuthDomainInternalAPI {

	public AuthDomainAPIRestProtoImpl() {
	}

	/**
	 * The IP ranges that the auth domains of the org (the user's account) allow the user to come
	 * from, each with its domain as parent; the ranges hold for every service.
	 */
	@Override
	public List<AccountsProto.Account.AuthDomain.AuthorizedIp> getAllAuthorizedIPsOfUser(long zoid, String serviceName, long zuid) throws Exception {
		List<AccountsProto.Account.AuthDomain.AuthorizedIp> ips = new ArrayList<>();
		List<AccountsProto.Account.AuthDomain> domains = getUserAuthDomains(zuid);
		// An unknown user (null domains) gives an empty list rather than null.
		for (AccountsProto.Account.AuthDomain domain : domains == null ? new ArrayList<AccountsProto.Account.AuthDomain>() : domains) {
			// Each auth domain costs one request. Ranges are appended in domain order, and a
			// domain with none adds nothing.
			AccountsProto.Account.AuthDomain.AuthorizedIp[] domainIps = RestProtoUtil.getAllMessages(Accounts.getAuthorizedIpURI(String.valueOf(zoid), domain.getDomainName()));
			if (domainIps != null) {
				ips.addAll(Arrays.asList(domainIps));
			}
		}
		return ips;
	}

	/** The auth domains of the user's account, or null when there is no such user. */
	@Override
	public List<AccountsProto.Account.AuthDomain> getUserAuthDomains(long zuid) throws IAMException {
		String zaid = RestProtoUtil.getZAIDFromZUID(zuid);
		if (zaid == null) {
			return null;
		}
		AccountsProto.Account.AuthDomain[] domains = RestProtoUtil.getAllMessages(Accounts.getAuthDomainURI(zaid));
		// null is kept for an unknown user, while an account with no auth domains gives an empty
		// list.
		return domains == null ? new ArrayList<>() : Arrays.asList(domains);
	}
}
