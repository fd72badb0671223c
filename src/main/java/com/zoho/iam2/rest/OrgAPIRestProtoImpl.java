/*
 * Reads organisations from the accounts store. Every org lookup goes through orgAccount, which
 * fetches the account and rejects -1 and non-org accounts, so getOrg and getOrgPolicy return null
 * for those. getOrg derives the contact and the active status from user records. getOrgPolicy
 * parses the org.policy configuration into an OrgPolicy. The domain lookups query accounts through
 * their DOMAIN sub-resource, and the counts go straight to the store.
 */
package com.zoho.iam2.rest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import com.adventnet.iam.Group;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Org;
import com.adventnet.iam.OrgDomain;
import com.adventnet.iam.OrgPolicy;
import com.adventnet.iam.api.OrgInternalAPI;
import com.adventnet.zoho.Cacheable;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.resource.Column;
import com.zoho.resource.Criteria;

/**
 * Organisations over the accounts store: an org is an account of type ORG (or PARTNER) whose ZAID
 * is the ZOID. Its users and groups are those of the account, its domains the account's Domain
 * records, and its policy the account configuration "org.policy", a JSON object:
 * {"max_users": n, "max_groups": n, "mail_client_app_password_only": true|false,
 * "policies": {"&lt;OPERATION&gt;": &lt;lowest user role allowed&gt;, ...}}; what it leaves out is not limited.
 */
public class OrgAPIRestProtoImpl extends Cacheable implements OrgInternalAPI {

	private static final Logger LOGGER = Logger.getLogger(OrgAPIRestProtoImpl.class.getName());

	private static final String POLICY_CONFIG = "org.policy";
	/** User.user_role of the org's super admin, the contact when the account names no creator. */
	private static final int SUPER_ADMIN = 2;
	/**
	 * Together with DOMAIN and USER_ROLE, used to build the criteria of the queries below.
	 */
	private static final Column ACCOUNT_TYPE = new Column(Accounts.RESOURCE.ACCOUNT.table(), "account_type");
	private static final Column DOMAIN = new Column("DOMAIN", "domain");
	private static final Column USER_ROLE = new Column(Accounts.RESOURCE.USER.table(), "user_role");

	public OrgAPIRestProtoImpl() {
	}

	/** The groups of the org's account (null when there is none). */
	@Override
	public List<Group> getAllOrgGroups(long zoid) throws IAMException {
		AccountsProto.Account.Group[] groups = RestProtoUtil.getAllMessages(Accounts.getGroupURI(zoid));
		// A null response stays null, while an empty array gives an empty list.
		return groups == null ? null : ProtoToZliteUtil.toGroups(groups);
	}

	/** The org, or null when zoid is no org account. Status 1 while its contact is an active user, else 0. */
	@Override
	public Org getOrg(long zoid) throws IAMException {
		AccountsProto.Account account = orgAccount(zoid);
		if (account == null) {
			return null;
		}
		Org org = new Org();
		org.setZOID(zoid);
		org.setScreenName(account.getAccountName());
		// The display name wins when set; the account name serves as the screen name and as the
		// fallback org name.
		org.setOrgName(account.hasDisplayName() ? account.getDisplayName() : account.getAccountName());
		// -1 marks an org without a parent account.
		org.setParentZAID(account.hasParentZaid() ? IAMUtil.getLong(account.getParentZaid()) : -1);
		long contact = IAMUtil.getLong(account.getCreatedBy());
		// When the creator id comes out as -1, the account's user with user_role SUPER_ADMIN is
		// looked up instead. Without such a user the contact stays -1.
		if (contact == -1) {
			AccountsProto.Account.User admin = RestProtoUtil.GET(Accounts.getUserURI(zoid).getQueryString().setCriteria(new Criteria(USER_ROLE, SUPER_ADMIN)).build());
			contact = admin == null ? -1 : IAMUtil.getLong(admin.getZuid());
		}
		org.setOrgContact(contact);
		// addUserAndOrg makes org accounts with is_enabled false: the org is active while its contact's user is
		AccountsProto.Account.User contactUser = contact == -1 ? null : RestProtoUtil.GET(Accounts.getUserURI(String.valueOf(zoid), String.valueOf(contact)));
		// Only user_status 1 counts as active. Any other status, or a missing user, gives 0.
		org.setOrgStatus(contactUser != null && contactUser.getUserStatus() == 1 ? 1 : 0);
		return org;
	}

	/** The domain (any case given, or its lower case) held by an org account, or null. */
	@Override
	public OrgDomain getOrgDomain(String domain) throws IAMException {
		// Invalid input returns null without a query.
		if (!IAMUtil.isValid(domain)) {
			return null;
		}
		// The domain is matched both as given and in lower case, so a mixed-case input also finds
		// a record stored in lower case. A record stored in some other mixed case is found only
		// when given exactly.
		Criteria named = new Criteria(DOMAIN, Criteria.Comparator.IN, domain, domain.toLowerCase());
		Criteria ofOrg = named.and(new Criteria(ACCOUNT_TYPE, Criteria.Comparator.IN, AccountsConstants.AccountType.ORG.name(), AccountsConstants.AccountType.PARTNER.name()));
		// The same name criterion filters the DOMAIN sub-resource, so the account comes back with
		// only the matching domain records. ofOrg restricts accounts to the ORG and PARTNER types.
		AccountsProto.Account account = RestProtoUtil.GET(Accounts.getAccountURI().addSubResource(DOMAIN.table(), named).getQueryString().setCriteria(ofOrg).build());
		if (account == null || account.getDomainCount() == 0) {
			return null;
		}
		OrgDomain orgDomain = new OrgDomain();
		orgDomain.setZOID(IAMUtil.getLong(account.getZaid()));
		// The first matching domain record decides the verified flag.
		orgDomain.setVerified(account.getDomain(0).getIsVerified());
		return orgDomain;
	}

	@Override
	public long getOrgGroupsCount(long zoid) throws IAMException {
		return RestProtoUtil.COUNT(Accounts.getGroupURI(zoid));
	}

	/** The org's policy (no limits when it has none set), or null when zoid is no org account. */
	@Override
	public OrgPolicy getOrgPolicy(long zoid) throws IAMException {
		// Non-org ids return null before the configuration is read.
		if (orgAccount(zoid) == null) {
			return null;
		}
		OrgPolicy policy = new OrgPolicy();
		AccountsProto.Account.AccountConfiguration conf = RestProtoUtil.GET(Accounts.getAccountConfigurationURI(zoid, POLICY_CONFIG));
		// A missing or invalid configuration value returns the freshly built policy. Its defaults
		// also serve as fallbacks in the parsing below.
		if (conf == null || !IAMUtil.isValid(conf.getConfigValue())) {
			return policy;
		}
		try {
			JSONObject json = new JSONObject(conf.getConfigValue());
			// Absent keys keep the OrgPolicy defaults: {"max_users": 50} sets only the user limit
			// and leaves the group limit as built.
			policy.setMaxAllowedUsers(json.optLong("max_users", policy.getMaxAllowedUsers()));
			policy.setMaxAllowedGroups(json.optLong("max_groups", policy.getMaxAllowedGroups()));
			// This flag falls back to false rather than to the policy's own value.
			policy.setMailClientPwdVerifyOnlyUsingAppPwd(json.optBoolean("mail_client_app_password_only", false));
			JSONObject roles = json.optJSONObject("policies", new JSONObject());
			Map<String, Integer> policies = new HashMap<>();
			for (String operation : roles.keySet()) {
				// Each operation maps to its lowest allowed role. A value that is not an integer
				// throws JSONException, so the whole call fails with Z101 instead of returning a
				// partial policy.
				policies.put(operation, roles.getInt(operation));
			}
			policy.setPolicies(policies);
		} catch (JSONException e) {
			LOGGER.log(Level.WARNING, "Invalid policy of org " + zoid, e);
			// Malformed JSON is logged with the zoid and raised as Z101 with the cause attached.
			throw new IAMException(IAMException.IAMErrorCode.Z101, e);
		}
		return policy;
	}

	/** The users of the org's account with that user_status. */
	@Override
	public long getOrgUsersCount(long zoid, int status) throws IAMException {
		// Counts the account's users whose user_status equals status exactly.
		return RestProtoUtil.COUNT(Accounts.getUserURI(zoid).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USER.USER_STATUS, status)).build());
	}

	@Override
	public boolean isOrgDomainExist(String domain) throws IAMException {
		// Delegates to getOrgDomain, so its case handling and its ORG/PARTNER restriction apply
		// here too.
		return getOrgDomain(domain) != null;
	}

	private static AccountsProto.Account orgAccount(long zoid) throws IAMException {
		// -1 is rejected without a request.
		AccountsProto.Account account = zoid == -1 ? null : RestProtoUtil.GET(Accounts.getAccountURI(String.valueOf(zoid)));
		// Util.isOrgAccount decides which account types count as orgs; any other type gives null.
		return account != null && com.zoho.accounts.internal.util.Util.isOrgAccount(account.getAccountType()) ? account : null;
	}
}
