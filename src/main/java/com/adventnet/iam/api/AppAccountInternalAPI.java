/*
 * Declares lookups of app accounts and their members by account id, type and user, plus the ZAID
 * for an account. Every method can throw IAMException, and account data comes back as
 * AccountsProto messages.
 */
package com.adventnet.iam.api;

import com.adventnet.iam.IAMException;
import com.zoho.accounts.AccountsProto;
import java.util.List;

/**
 * Internal API on app accounts and their members (held in Util.appAccountAPI).
 */
public interface AppAccountInternalAPI {

	AccountsProto.Account.AppAccount.AppAccountService.AccountMember getAccountMember(int type, long zaaid, long zuid, String appName) throws IAMException;
	AccountsProto.Account.AppAccount getAppAccount(int type, long zaaid) throws IAMException;
	AccountsProto.Account.AppAccount getAppAccountInternal(long zaaid) throws IAMException;
	List<AccountsProto.Account.AppAccount> getAppAccounts(long zuid) throws IAMException;
	long getZaid(int type, long zaaid) throws IAMException;
}
