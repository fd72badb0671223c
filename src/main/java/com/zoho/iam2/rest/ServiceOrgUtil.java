/*
 * Maps service-org types to their data spaces and finds every service org a user belongs to by
 * walking each type's account in the accounts store. getResourceSpace scans the Space enum.
 * getUserServiceOrgs lists the groups of each type and probes membership one group at a time.
 */
package com.zoho.iam2.rest;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.ServiceOrg;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.AccountsService;
import com.zoho.accounts.internal.util.AccountsInternalConst;

/**
 * Service orgs: groups kept in the account of their service-org type
 * (AccountsInternalConst.OrgTypeDetails), whose data lives in that type's data space.
 */
public class ServiceOrgUtil {

	private static final Logger LOGGER = Logger.getLogger(ServiceOrgUtil.class.getName());

	/** The data space of the type: the service-org space SERVICEORG&lt;type&gt;, else the first service-org space. */
	public static String getResourceSpace(int serviceOrgType) {
		AccountsService.Space first = null;
		for (AccountsService.Space space : AccountsService.Space.values()) {
			if (space.isServiceOrg()) {
				// For example, type 2 matches only a space named SERVICEORG2. A type with no such
				// space gets the fallback, and null comes back only when the enum has no
				// service-org space at all.
				if (space.name().equals("SERVICEORG" + serviceOrgType)) {
					return space.getDefaultValue();
				}
				// Remembers the first service-org space in enum order as the fallback.
				first = first == null ? space : first;
			}
		}
		return first == null ? null : first.getDefaultValue();
	}

	/** The service orgs of every type that the user is a member of. */
	public static List<ServiceOrg> getUserServiceOrgs(long zuid) throws IAMException {
		List<ServiceOrg> orgs = new ArrayList<>();
		for (AccountsConstants.ServiceOrgType type : AccountsConstants.ServiceOrgType.values()) {
			// The account of each type holds that type's orgs as groups.
			String zaid = AccountsInternalConst.OrgTypeDetails.getOrgTypeDetailsbyServiceOrgType(type).getZaid();
			AccountsProto.Account.Group[] groups = RestProtoUtil.GETS(Accounts.getGroupURI(zaid));
			// A null group list counts as no orgs of this type.
			for (AccountsProto.Account.Group group : groups == null ? new AccountsProto.Account.Group[0] : groups) {
				long zsoid = Util.getLong(group.getZgid());
				// Sends one membership GET per group of the type, so the cost grows with the
				// number of orgs, not with the user's memberships. A non-null record means the
				// user is a member.
				if (RestProtoUtil.GET(Accounts.getGroupMemberURI(zaid, zsoid, zuid)) != null) {
					ServiceOrg org = new ServiceOrg();
					org.setOrgType(type.getType());
					org.setZSOID(zsoid);
					orgs.add(org);
				}
			}
		}
		LOGGER.log(Level.FINE, "{0} is in {1} service orgs", new Object[] { zuid, orgs.size() });
		return orgs;
	}
}
