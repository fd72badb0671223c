/*
 * Checks whether a user belongs to a service org through the accounts store, where the org is a
 * group and the account that holds the group sets the org's type.
 */
package com.zoho.iam2.rest;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.api.ServiceOrgInternalAPI;
import com.adventnet.zoho.Cacheable;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.internal.util.AccountsInternalConst;

/**
 * Service orgs over the accounts store: a service org is a group (ZSOID = its ZGID) kept in the
 * account of its service-org type (AccountsInternalConst.OrgTypeDetails), and its members are the
 * group's members.
 */
public class ServiceOrgAPIRestProtoImpl extends Cacheable implements ServiceOrgInternalAPI {

	public ServiceOrgAPIRestProtoImpl() {
	}

	/** Whether the user is a member of the service org, which must be of the given type. */
	@Override
	public boolean isMember(int serviceOrgType, long zsoid, long zuid) throws IAMException {
		String zaid = RestProtoUtil.getZAIDFromZGID(zsoid);
		AccountsConstants.ServiceOrgType type = zaid == null ? null : AccountsInternalConst.OrgTypeDetails.getServiceOrgTypeByZAID(zaid);
		// Returns false at the first failed step: no account for the ZSOID, no service-org type
		// for that account, a type other than the one asked for, or a null member record. The
		// member GET is sent only once the type matches.
		return type != null && type.getType() == serviceOrgType && RestProtoUtil.GET(Accounts.getGroupMemberURI(zaid, zsoid, zuid)) != null;
	}
}
