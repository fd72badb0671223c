/*
 * Reads app accounts and their members from the accounts store by ZAAID. getAppAccount fetches the
 * record with ANY in the account position and keeps it only when its service type matches.
 * getAccountMember and getZaid build on it, taking the owning ZAID from the fetched record to
 * address members or to report the owner. getAppAccounts instead queries across app accounts with
 * a criterion on the member id.
 */
package com.zoho.iam2.rest;

import java.util.Arrays;
import java.util.List;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.api.AppAccountInternalAPI;
import com.adventnet.zoho.Cacheable;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import com.zoho.resource.Column;
import com.zoho.resource.Criteria;

/**
 * App accounts over the accounts store: an app account (ZAAID) lives in the account (org) that
 * owns it and has the service type of its service; its members are kept per app, keyed by the
 * member's id (a ZUID for a user).
 */
public class AppAccountAPIRestProtoImpl extends Cacheable implements AppAccountInternalAPI {

	/**
	 * Passed in URI segments in place of an id: as the account in every lookup here, and as both
	 * ids when listing app accounts by member.
	 */
	private static final String ANY = "_@DOUBLE_SLASH@";
	private static final Column MEMBER_ZID = new Column("ACCOUNTMEMBER", "zid");

	public AppAccountAPIRestProtoImpl() {
	}

	/** The user's membership in the app of the app account of that type, or null. */
	@Override
	public AccountsProto.Account.AppAccount.AppAccountService.AccountMember getAccountMember(int type, long zaaid, long zuid, String appName) throws IAMException {
		// Going through getAppAccount both checks the service type and supplies the owning ZAID
		// that the member URI needs. A type mismatch or an invalid appName returns null without
		// any member request.
		AccountsProto.Account.AppAccount appAccount = getAppAccount(type, zaaid);
		if (appAccount == null || !IAMUtil.isValid(appName)) {
			return null;
		}
		return RestProtoUtil.GET(Accounts.getAccountMemberURI(appAccount.getZaid(), String.valueOf(zaaid), appName, String.valueOf(zuid)));
	}

	/** The app account when it is of that service type, else null. */
	@Override
	public AccountsProto.Account.AppAccount getAppAccount(int type, long zaaid) throws IAMException {
		AccountsProto.Account.AppAccount appAccount = RestProtoUtil.GET(Accounts.getAppAccountURI(ANY, String.valueOf(zaaid)));
		// A record of another service type is returned as null, exactly like a missing one, so
		// callers cannot tell the two cases apart.
		return appAccount != null && appAccount.getServiceType() == type ? appAccount : null;
	}

	/** The app account of any type; AA103 when there is none. */
	@Override
	public AccountsProto.Account.AppAccount getAppAccountInternal(long zaaid) throws IAMException {
		// No service type is checked here, and a missing record raises AA103 instead of returning
		// null.
		AccountsProto.Account.AppAccount appAccount = RestProtoUtil.GET(Accounts.getAppAccountURI(ANY, String.valueOf(zaaid)));
		if (appAccount == null) {
			throw new IAMException(IAMException.IAMErrorCode.AA103);
		}
		return appAccount;
	}

	/** The app accounts the user is a member of (of any app), or null when none. */
	@Override
	public List<AccountsProto.Account.AppAccount> getAppAccounts(long zuid) throws IAMException {
		AccountsProto.Account.AppAccount[] appAccounts = RestProtoUtil.getAllMessages(Accounts.getAppAccountURI(ANY, ANY).getQueryString()
				.setCriteria(new Criteria(MEMBER_ZID, String.valueOf(zuid))).build());
		// An empty array still gives an empty list; only a null response becomes null.
		return appAccounts == null ? null : Arrays.asList(appAccounts);
	}

	/** The ZAID (ZOID) owning the app account of that type, or -1. */
	@Override
	public long getZaid(int type, long zaaid) throws IAMException {
		AccountsProto.Account.AppAccount appAccount = getAppAccount(type, zaaid);
		// -1 covers both a missing app account and one of another service type.
		return appAccount == null ? -1 : IAMUtil.getLong(appAccount.getZaid());
	}
}
