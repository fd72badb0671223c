/*
 * Converts resource-store protobuf messages into the IAM objects used by the internal APIs, and
 * builds URIs that fetch a record together with its sub-records. Most converters are null-tolerant
 * field copies. toUser fetches both the user and its account. toEnterpriseDomain and
 * toPasswordPolicy read auth-domain records and only log store errors. toRole resolves system
 * roles through ProtoUtil. Ids kept as strings in the messages become longs through Util.getLong.
 */
package com.zoho.iam2.rest;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.iam.Address;
import com.adventnet.iam.EnterpriseDomain;
import com.adventnet.iam.Group;
import com.adventnet.iam.GroupMember;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IPRange;
import com.adventnet.iam.ISCScope;
import com.adventnet.iam.ISCTicket;
import com.adventnet.iam.OrgLocation;
import com.adventnet.iam.OrgUPAuthToken;
import com.adventnet.iam.PasswordPolicy;
import com.adventnet.iam.Role;
import com.adventnet.iam.Service;
import com.adventnet.iam.User;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.UserPhone;
import com.adventnet.iam.UserPreference;
import com.adventnet.iam.UserSession;
import com.adventnet.iam.internal.Util;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.accounts.AppResourceProto;
import com.zoho.resource.ResourceException;
import com.zoho.resource.URI;

/**
 * Messages of the resource store turned into the objects of the internal APIs.
 */
public class ProtoToZliteUtil {

	private static final Logger LOGGER = Logger.getLogger(ProtoToZliteUtil.class.getName());

	/** Auth domain policy holding how many old passwords a user may not reuse. */
	private static final String PASSWORD_HISTORY_POLICY = "PASSWORD_HISTORY_COUNT";

	public static Address toAddress(AccountsProto.Account.User.Address a) {
		// A null message gives null. Unset fields come through as the protobuf defaults, such as
		// empty strings.
		if (a == null) {
			return null;
		}
		Address address = new Address();
		address.setStreetAddr(a.getStreetAddress());
		address.setPoBox(a.getPostBox());
		address.setCity(a.getCity());
		address.setState(a.getState());
		address.setCountry(a.getCountry());
		address.setPostalCode(a.getPostalCode());
		address.setPhone(a.getPhone());
		address.setMobile(a.getMobile());
		address.setFax(a.getFax());
		address.setCompanyName(a.getCompanyName());
		address.setJobTitle(a.getJobTitle());
		address.setLanguage(a.getLanguage());
		address.setTimezone(a.getTimezone());
		address.setWebsiteUrl(a.getWebsiteUrl());
		address.setBlogUrl(a.getBlogUrl());
		address.setLinkedinUrl(a.getLinkedinUrl());
		address.setFlickrUrl(a.getFlickrUrl());
		address.setDeliciousUrl(a.getDeliciousUrl());
		address.setAmazonUrl(a.getAmazonUrl());
		return address;
	}

	/** The auth domain with its password policy. */
	public static AccountsProto.Account.AuthDomain toAuthDomain(Accounts.AuthDomainURI uri) throws IAMException {
		// The PASSWORDPOLICY sub-resource is added so the domain is read together with its
		// password policy records.
		return RestProtoUtil.GET(uri.addSubResource("PASSWORDPOLICY"));
	}

	/** The domain's auth secret (API key) with the service it belongs to. */
	public static EnterpriseDomain toEnterpriseDomain(String zaid, String accountName, String authSecret) {
		EnterpriseDomain domain = new EnterpriseDomain();
		domain.setDomainName(accountName);
		domain.setApiKey(authSecret);
		try {
			// The secret is looked up under the named domain first.
			AccountsProto.Account.AuthDomain.AuthSecret secret = Accounts.getAuthSecretURI(zaid, accountName, authSecret).GET();
			if (secret == null) {
				// When the named domain has no such secret, the lookup is repeated with that
				// constant segment in place of the domain name.
				secret = Accounts.getAuthSecretURI(zaid, "_@DOUBLE_SLASH@", authSecret).GET();
			}
			if (secret != null) {
				domain.setServiceName(secret.getServiceName());
			}
		} catch (ResourceException e) {
			// A store error is only logged. The domain then lacks a service name but still carries
			// its name and key.
			LOGGER.log(Level.WARNING, "Unable to read the auth secret of " + accountName, e);
		}
		return domain;
	}

	public static Group toGroup(AccountsProto.Account.Group g) throws IAMException {
		if (g == null) {
			return null;
		}
		Group group = new Group();
		group.setZGID(Util.getLong(g.getZgid()));
		group.setZaid(g.getZaid());
		// ZOID stays -1 for a group without a ZAID, or with PERSONAL_GROUP_SPACE as its ZAID, so
		// only groups of an account get an org id.
		group.setZOID(g.hasZaid() && !AccountsConstants.PERSONAL_GROUP_SPACE.equals(g.getZaid()) ? Util.getLong(g.getZaid()) : -1);
		group.setGroupName(g.getGroupName());
		group.setDescription(g.getGroupDescription());
		group.setType(g.getGroupType());
		// Active only when is_active is exactly 1.
		group.setActive(g.getIsActive() == 1);
		// Only a group with a creator gets an owner, built as a moderator member with the
		// creator's ZUID; otherwise the owner fields stay unset.
		if (g.hasCreatedBy()) {
			group.setGroupOwnerZUID(Util.getLong(g.getCreatedBy()));
			GroupMember owner = new GroupMember();
			owner.setZUID(group.getGroupOwnerZUID());
			owner.setModerator(true);
			group.setOwner(owner);
		}
		return group;
	}

	public static List<Group> toGroups(AccountsProto.Account.Group[] groups) throws IAMException {
		List<Group> list = new ArrayList<>();
		// A null array gives an empty list.
		for (AccountsProto.Account.Group g : groups == null ? new AccountsProto.Account.Group[0] : groups) {
			list.add(toGroup(g));
		}
		return list;
	}

	/** A member; the group's creator counts as a moderator. */
	public static GroupMember toGroupMember(String createdBy, AccountsProto.Account.Group.GroupMember m) throws IAMException {
		if (m == null) {
			return null;
		}
		GroupMember member = new GroupMember();
		member.setZUID(Util.getLong(m.getZuid()));
		// The creator counts as a moderator even when is_moderator is 0, found by comparing the
		// member's ZUID string with createdBy.
		member.setModerator(m.getIsModerator() == 1 || m.getZuid().equals(createdBy));
		return member;
	}

	/** The invited users of the group (an invitation without a user is matched by its email). */
	public static List<GroupMember> toGroupMembers(String zaid, String zgid, List<AccountsProto.Account.Group.GroupInvitation> invitations) throws IAMException {
		List<GroupMember> members = new ArrayList<>();
		for (AccountsProto.Account.Group.GroupInvitation invitation : invitations == null ? new ArrayList<AccountsProto.Account.Group.GroupInvitation>() : invitations) {
			// The invited ZUID is used directly when the invitation has one.
			long zuid = invitation.hasInviteZuid() ? Util.getLong(invitation.getInviteZuid()) : -1;
			if (zuid == -1 && invitation.hasInviteEmailId()) {
				// Otherwise the invited email is resolved through USERAPI. An email not yet tied
				// to a user is logged at FINE and skipped, so pending invitations produce no
				// member.
				User user = Util.USERAPI.getUser(invitation.getInviteEmailId());
				zuid = user == null ? -1 : user.getZUID();
			}
			if (zuid == -1) {
				LOGGER.log(Level.FINE, "Invitation of {0} in group {1}/{2} has no user yet", new Object[] { invitation.getInviteEmailId(), zaid, zgid });
				continue;
			}
			GroupMember member = new GroupMember();
			member.setZUID(zuid);
			members.add(member);
		}
		return members;
	}

	public static URI toGroupURIWithSubResources(Accounts.GroupURI uri) throws IAMException {
		// Adds the PARENTGROUP sub-resource so the group is read with its parent-group records.
		return uri.addSubResource(Accounts.RESOURCE.PARENTGROUP.table());
	}

	/** Label, algorithm, length, validity and the key (Base64) under upper-case column names. */
	public static Map toIAMSecretKeyMap(AccountsProto.Account.SecretKey key) {
		if (key == null) {
			return null;
		}
		Map<String, Object> map = new HashMap<>();
		map.put("KEY_LABEL", key.getKeyLabel());
		map.put("KEY_ALGORITHM", key.getKeyAlgorithm());
		map.put("KEY_LENGTH", key.getKeyLength());
		map.put("VALIDITY_PERIOD", key.getValidityPeriod());
		// The raw key bytes are encoded as standard Base64, so the map holds only strings and
		// numbers.
		map.put("SECRET_KEY", Base64.getEncoder().encodeToString(key.getSecretKey().toByteArray()));
		return map;
	}

	public static IPRange toIPRange(AccountsProto.Account.User.UserAuthorizedIp ip) {
		if (ip == null) {
			return null;
		}
		IPRange range = new IPRange();
		range.setFromIP(ip.getFromIp());
		// An entry without to_ip becomes a one-address range, from and to the same IP.
		range.setToIP(ip.hasToIp() ? ip.getToIp() : ip.getFromIp());
		return range;
	}

	public static ISCScope toISCScope(int appId, AppResourceProto.App.Scope scope) {
		ISCScope isc = new ISCScope();
		// The scope id is stored as a string and parsed to int; a non-numeric id throws
		// NumberFormatException.
		isc.scopeID = Integer.parseInt(scope.getScopeId());
		isc.internal = scope.getInternal() == 1;
		return isc;
	}

	public static ISCTicket toISCTicket(AgentResourceProto.ZAID.ZUID.ISCTicket t) {
		if (t == null) {
			return null;
		}
		ISCTicket ticket = new ISCTicket();
		ticket.setTicket(t.getIscTicket());
		ticket.setZUID(Util.getLong(t.getZuid()));
		ticket.setCreatedTime(t.getCreatedTime());
		ticket.setIpAddress(t.getIpAddress());
		return ticket;
	}

	public static OrgLocation toOrgLocation(long zoid, AccountsProto.Account.Location location) {
		OrgLocation orgLocation = new OrgLocation();
		orgLocation.setZOID(zoid);
		// location_name is read through the message descriptor, so a Location that lacks or leaves
		// unset that field gives null instead of failing.
		orgLocation.setLocationName(stringField(location, "location_name"));
		return orgLocation;
	}

	public static OrgLocation toOrgLocation(long zoid, AccountsProto.Account.User.Address address) {
		if (address == null) {
			return null;
		}
		OrgLocation orgLocation = new OrgLocation();
		orgLocation.setZOID(zoid);
		// Falls back to the city when the address has no location name.
		orgLocation.setLocationName(address.hasLocationName() ? address.getLocationName() : address.getCity());
		return orgLocation;
	}

	public static OrgUPAuthToken toOrgUPAuthToken(AgentResourceProto.ZAID.ZUID.OrgUPAuthToken t) {
		if (t == null) {
			return null;
		}
		OrgUPAuthToken token = new OrgUPAuthToken();
		token.setAuthToken(t.getAuthToken());
		token.setZUID(Util.getLong(t.getZuid()));
		// -1 when the token has no validity set.
		token.setValidUpto(t.hasValidityUpto() ? t.getValidityUpto() : -1);
		return token;
	}

	/**
	 * The password policy of the auth domain; the number of old passwords to refuse is its policy
	 * PASSWORD_HISTORY_COUNT, else the setting password.history.count ("0").
	 */
	public static PasswordPolicy toPasswordPolicy(String zaid, AccountsProto.Account.AuthDomain authDomain) {
		PasswordPolicy policy = new PasswordPolicy();
		// The setting is read first, so it stands whenever the domain has no policy value or the
		// read fails.
		String count = AccountsConfiguration.getConfiguration("password.history.count", "0");
		try {
			AccountsProto.Account.AuthDomain.AuthDomainPolicy history = Accounts.getAuthDomainPolicyURI(zaid, authDomain.getDomainName(), PASSWORD_HISTORY_POLICY).GET();
			if (history != null && history.hasPolicyValue()) {
				count = history.getPolicyValue();
			}
		} catch (ResourceException e) {
			// A store error is only logged, and the configured count is kept.
			LOGGER.log(Level.WARNING, "Unable to read the password history policy of " + authDomain.getDomainName(), e);
		}
		// A negative parsed count is clamped to 0.
		policy.setNumberOfPasswordsToRember((int) Math.max(0, Util.getLong(count)));
		return policy;
	}

	/** A role of the app; its id is the numeric zarid (null when the zarid is not numeric). */
	public static Role toRole(AppResourceProto.App.Role r, int serviceId) {
		// A null role is treated like a non-numeric zarid and gives null.
		long id = r == null ? -1 : Util.getLong(r.getZarid());
		if (id == -1) {
			return null;
		}
		Role role = new Role();
		role.setRoleId((int) id);
		role.setRoleName(r.getRoleName());
		return role;
	}

	/** A system role of the app; its id is that of the app role of the same name, -1 for none. */
	public static Role toRole(String appName, AppResourceProto.App.AppSystemRole r) {
		Role role = new Role();
		role.setRoleName(r.getSystemRoleName());
		try {
			// The system role's name is matched against the app's roles. No match and a failed
			// read both leave the id at -1, and the name is set either way.
			String zarid = ProtoUtil.getZarid(appName, r.getSystemRoleName(), true);
			role.setRoleId(zarid == null ? -1 : (int) Util.getLong(zarid));
		} catch (IAMException e) {
			LOGGER.log(Level.WARNING, "Unable to read the roles of " + appName, e);
			role.setRoleId(-1);
		}
		return role;
	}

	public static Service toService(AppResourceProto.App app) {
		Service service = new Service();
		// -1 when the app has no id.
		service.setServiceId(app.hasAppId() ? app.getAppId() : -1);
		service.setServiceName(app.getAppName());
		service.setServiceType(app.getServiceType());
		// The default subdomain is preferred over the home page as web URL;
		// auditUserTicketValidate takes the referrer host from this value.
		service.setWebUrl(app.hasDefaultSubDomain() ? app.getDefaultSubDomain() : app.getHomePage());
		return service;
	}

	/** The user with its emails and screen names, or null when there is none. */
	public static User toUser(String zaid, String zuid) throws IAMException {
		// One request fetches the user together with its emails and screen names.
		AccountsProto.Account.User user = RestProtoUtil.GET(toUserURIWithSubResources(Accounts.getUserURI(zaid, zuid)));
		if (user == null) {
			return null;
		}
		// A second request reads the account. A missing account gives zoid -1, no parent, and
		// leaves the account type as the user record sets it.
		AccountsProto.Account account = RestProtoUtil.GET(Accounts.getAccountURI(zaid));
		User u = toUser(zaid, account == null ? -1 : RestProtoUtil.checkPersonalAccount(account), user, account == null ? null : account.getParentZaid());
		// When set, the account's type overrides the user_type copied in the overload below.
		if (account != null && account.hasAccountType()) {
			u.setAccountType(account.getAccountType());
		}
		return u;
	}

	public static User toUser(String zaid, long zoid, AccountsProto.Account.User user, String parentZaid) throws IAMException {
		User u = new User();
		u.setZUID(Util.getLong(user.getZuid()));
		u.setZaid(zaid);
		u.setZOID(zoid);
		if (user.hasUserType()) {
			u.setAccountType(user.getUserType());
		}
		u.setFirstName(user.getFirstName());
		u.setLastName(user.getLastName());
		u.setDisplayName(user.getDisplayName());
		u.setCountry(user.getCountryCode());
		u.setLanguage(user.getLanguageCode());
		u.setTimezone(user.getTimezone());
		u.setSkypeId(user.getSkypeId());
		u.setGender(user.getGender());
		u.setIDP(user.getIdp());
		u.setUserStatus(user.getUserStatus());
		u.setUserRole(user.getUserRole());
		List<UserEmail> emails = new ArrayList<>();
		// Emails and screen names go into one list, emails first, each flagged as a group email
		// according to the user status.
		for (AccountsProto.Account.User.UserEmail e : user.getUserEmailList()) {
			emails.add(toUserEmail(e, user.getZuid(), user.getUserStatus()));
		}
		for (AccountsProto.Account.User.ScreenName sn : user.getScreenNameList()) {
			emails.add(toUserEmail(sn, user.getZuid(), user.getUserStatus()));
			// If several screen names carry a flag, the last one wins, for the login name and for
			// the other flagged id alike.
			if (sn.getIsLoginName()) {
				u.setLoginName(sn.getScreenName());
			}
			if (sn.getIsZohoEmailId()) {
				u.setZohoID(sn.getScreenName());
			}
		}
		u.setEmails(emails);
		LOGGER.log(Level.FINEST, "User {0} of account {1} (parent {2})", new Object[] { user.getZuid(), zaid, parentZaid });
		return u;
	}

	/** A screen name as an entry of the user's names: status 0 when it is a login name, else 5. */
	public static UserEmail toUserEmail(AccountsProto.Account.User.ScreenName screenName, String zuid) {
		return screenName == null ? null : new UserEmail(screenName.getScreenName(), Util.getLong(zuid), -1L, screenName.getIsLoginName() ? 0 : 5);
	}

	public static UserEmail toUserEmail(AccountsProto.Account.User.UserEmail email, String zuid) {
		// The status comes from UserEmail.computeStatus with the verified and primary flags.
		return email == null ? null : new UserEmail(email.getEmailId(), Util.getLong(zuid), -1L, UserEmail.computeStatus(email.getIsVerified(), email.getIsPrimary()));
	}

	public static UserEmail toUserEmail(AccountsProto.Account.User.ScreenName screenName, String zuid, int userStatus) {
		return markGroup(toUserEmail(screenName, zuid), userStatus);
	}

	public static UserEmail toUserEmail(AccountsProto.Account.User.UserEmail email, String zuid, int userStatus) {
		return markGroup(toUserEmail(email, zuid), userStatus);
	}

	/** Emails of a group's user record (status 3 or 4) are group emails. */
	private static UserEmail markGroup(UserEmail email, int userStatus) {
		if (email != null) {
			email.setGroupEmail(userStatus == 3 || userStatus == 4);
		}
		return email;
	}

	public static UserPhone toUserPhoneNumber(AccountsProto.Account.User.UserMobile mobile) {
		if (mobile == null) {
			return null;
		}
		UserPhone phone = new UserPhone(mobile.getMobile());
		int isd = mobile.hasCountryCode() ? com.zoho.accounts.phone.SMSUtil.getISDCode(mobile.getCountryCode()) : -1;
		// A missing country code, or -1 from getISDCode, leaves the ISD code unset; "IN" and "+91"
		// both set "91".
		if (isd > 0) {
			// the country is stored as given (ISO code or calling code); the IAM form needs its calling code
			phone.setISDCode(String.valueOf(isd));
		}
		phone.setMode(mobile.getMode());
		phone.setPrimary(mobile.getIsPrimary());
		return phone;
	}

	public static List<UserPhone> toUserPhoneNumbers(AccountsProto.Account.User.UserMobile[] mobiles) {
		List<UserPhone> phones = new ArrayList<>();
		// A null array gives an empty list.
		for (AccountsProto.Account.User.UserMobile mobile : mobiles == null ? new AccountsProto.Account.User.UserMobile[0] : mobiles) {
			phones.add(toUserPhoneNumber(mobile));
		}
		return phones;
	}

	public static UserPreference toUserPreference(String zuid, AccountsProto.Account.User.Preference p, AccountsProto.Account.User.UserPhoto photo) {
		UserPreference pref = new UserPreference();
		pref.setZUID(Util.getLong(zuid));
		// Without a preference message only the ZUID and any photo data are set.
		if (p != null) {
			pref.setDateFormat(p.getDateFormat());
			pref.setTheme(p.getTheme());
			pref.setUserFonts(p.getFont());
			pref.setNewsLetterSubscription(p.getNewsLetterSubscription());
			// The TFA option is copied only when present, so an unset field does not overwrite the
			// UserPreference default.
			if (p.hasTfaPrefOption()) {
				pref.setTFAPrefOption(p.getTfaPrefOption());
			}
			pref.setUserTFAStatus(p.getUserTfaStatus());
			pref.setPasswordExpiryNotificationEnabled(p.getPasswordExpiryNotification());
		}
		if (photo != null) {
			pref.setUserPhotoExist(photo.getIsPhotoExists());
			// No view permission means the loop never runs. Otherwise each index's name is
			// compared case-insensitively with the stored value, so "contacts" sets 2 and an
			// unmatched value leaves the default.
			for (int permission = 0; photo.hasViewPermission() && permission < 4; permission++) {
				if (ProtoConverterUtil.convertViewPermission(permission, true).equalsIgnoreCase(photo.getViewPermission())) {
					pref.setPhotoViewPermission(permission);
				}
			}
		}
		return pref;
	}

	public static UserSession toUserSession(AgentResourceProto.ZAID.ZUID.UserTicket ticket) {
		UserSession session = new UserSession();
		session.setTicket(ticket.getTicket());
		session.setCreatedTime(ticket.getCreatedTime());
		return session;
	}

	/** A token-pair session; it is named by its API token when it has one. */
	public static UserSession toUserSession(AccountsProto.Account.User.UserAllDomainsToken token, String apiToken) {
		UserSession session = new UserSession();
		// A token-pair session is named by its API token when one is given, else by the token
		// itself.
		session.setTicket(apiToken != null ? apiToken : token.getToken());
		session.setCreatedTime(token.getCreatedTime());
		return session;
	}

	public static List<UserSession> toUserSessions(AccountsProto.Account.User.AuthToken[] tokens) {
		List<UserSession> sessions = new ArrayList<>();
		// A null array gives an empty list. Unlike ticket sessions, each token also carries its IP
		// address and user agent.
		for (AccountsProto.Account.User.AuthToken t : tokens == null ? new AccountsProto.Account.User.AuthToken[0] : tokens) {
			UserSession session = new UserSession();
			session.setTicket(t.getToken());
			session.setCreatedTime(t.getCreatedTime());
			session.setIpAddress(t.getIpAddress());
			session.setUserAgent(t.getUserAgent());
			sessions.add(session);
		}
		return sessions;
	}

	/** The user URI reading also the emails and screen names. */
	public static URI toUserURIWithSubResources(Accounts.UserURI uri) throws IAMException {
		// Adds USEREMAIL and SCREENNAME so that toUser can build the emails and the login name
		// from one read.
		return uri.addSubResource(Accounts.RESOURCE.USEREMAIL.table()).addSubResource(Accounts.RESOURCE.SCREENNAME.table());
	}

	/** The user with every record kept under it (emails, screen names, password, preference ...). */
	public static AccountsProto.Account.User toUserWithAllSubResources(Accounts.UserURI uri) throws IAMException {
		// Walks User's descriptor for message-typed fields whose type is declared inside User,
		// adding each as a sub-resource under its upper-cased message name: a nested UserEmail
		// gives "USEREMAIL". Nested types added to User are therefore picked up without code
		// changes.
		for (Descriptors.FieldDescriptor f : AccountsProto.Account.User.getDescriptor().getFields()) {
			// Message fields whose type is defined outside User are skipped.
			if (f.getJavaType() == Descriptors.FieldDescriptor.JavaType.MESSAGE && f.getMessageType().getContainingType() == AccountsProto.Account.User.getDescriptor()) {
				uri.addSubResource(f.getMessageType().getName().toUpperCase());
			}
		}
		return RestProtoUtil.GET(uri);
	}

	/** A string field that a message may have, or null. */
	private static String stringField(Message message, String name) {
		if (message == null) {
			return null;
		}
		Descriptors.FieldDescriptor field = message.getDescriptorForType().findFieldByName(name);
		// null when the message type has no such field or the field is unset; otherwise the
		// value's string form.
		return field != null && message.hasField(field) ? String.valueOf(message.getField(field)) : null;
	}
}
