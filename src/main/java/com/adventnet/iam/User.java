/*
 * Every user value sits in one map, read by typed getters through str and num and written by
 * setters under fixed keys. A value no setter wrote reads as null or as the getter's default.
 * Status and role checks build on getUserStatus and getUserRole, and the email lookups all walk
 * the EMAILS list.
 */
package com.adventnet.iam;

import com.zoho.accounts.AccountsConstants;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A user (or a group's user record) as the internal APIs hand it out. Its values are kept in one
 * map under upper-case keys, so that getData() gives them all and a Ticket can be built from them.
 * User status: 1 active, 0 inactive, 2 closed, 3 group, 4 deleted group, 5 being closed,
 * 6 imported (active), 7 imported inactive. User role in an org: 0 member, 1 admin, 2 super admin.
 */
public class User {

	/**
	 * Ticket fills this from a validated map, so a key may hold a Number or its text; num reads
	 * both forms through VO.getLong.
	 */
	protected final Map<String, Object> data = new HashMap<>();

	protected String str(String key) {
		Object v = data.get(key);
		return v == null ? null : v.toString();
	}

	protected long num(String key, long defaultValue) {
		// A missing key gives the default, but a present non-numeric value gives -1 from
		// VO.getLong. For example, USER_STATUS stored as "x" reads as -1, not 0.
		return data.get(key) == null ? defaultValue : VO.getLong(data.get(key));
	}

	public Map<String, Object> getData() {
		// This is a shallow copy. Putting into it leaves this user alone, but the EMAILS list
		// inside is the same list object.
		return new HashMap<>(data);
	}

	public String getProperty(String key, String defaultValue) {
		String v = str(key);
		return v == null ? defaultValue : v;
	}

	public long getZUID() { return num("ZUID", -1); }
	public void setZUID(long zuid) { data.put("ZUID", zuid); }
	public String getZaid() { return str("ZAID"); }
	public void setZaid(String zaid) { data.put("ZAID", zaid); }
	public long getZOID() { return num("ZOID", -1); }
	public void setZOID(long zoid) { data.put("ZOID", zoid); }
	public String getAccountType() { return str("ACCOUNT_TYPE"); }
	public void setAccountType(String type) { data.put("ACCOUNT_TYPE", type); }
	public String getFirstName() { return str("FIRST_NAME"); }
	public void setFirstName(String name) { data.put("FIRST_NAME", name); }
	public String getLastName() { return str("LAST_NAME"); }
	public void setLastName(String name) { data.put("LAST_NAME", name); }
	public String getDisplayName() { return str("DISPLAY_NAME"); }
	public void setDisplayName(String name) { data.put("DISPLAY_NAME", name); }
	public String getCountry() { return str("COUNTRY"); }
	public void setCountry(String country) { data.put("COUNTRY", country); }
	public String getLanguage() { return str("LANGUAGE"); }
	public void setLanguage(String language) { data.put("LANGUAGE", language); }
	public String getTimezone() { return str("TIMEZONE"); }
	public void setTimezone(String timezone) { data.put("TIMEZONE", timezone); }
	public String getSkypeId() { return str("SKYPE_ID"); }
	public void setSkypeId(String skypeId) { data.put("SKYPE_ID", skypeId); }
	public int getGender() { return (int) num("GENDER", -1); }
	public void setGender(int gender) { data.put("GENDER", gender); }
	public int getIDP() { return (int) num("IDP", 0); }
	public void setIDP(int idp) { data.put("IDP", idp); }
	public int getUserRealStatus() { return (int) num("USER_STATUS", 0); }
	public void setUserStatus(int status) { data.put("USER_STATUS", status); }
	public int getUserRole() { return (int) num("USER_ROLE", 0); }
	public void setUserRole(int role) { data.put("USER_ROLE", role); }
	public String getZohoID() { return str("ZOHO_ID"); }
	public void setZohoID(String zohoId) { data.put("ZOHO_ID", zohoId); }
	public long getRegisteredTime() { return num("REGISTERED_TIME", -1); }
	public void setRegisteredTime(long time) { data.put("REGISTERED_TIME", time); }
	public long getLastModifiedTime() { return num("LAST_MODIFIED_TIME", -1); }
	public void setLastModifiedTime(long time) { data.put("LAST_MODIFIED_TIME", time); }
	public void setLoginName(String loginName) { data.put("LOGIN_NAME", loginName); }
	public void setEmails(List<UserEmail> emails) { data.put("EMAILS", emails); }

	/** First and last name joined by a space; null when neither is set. */
	public String getFullName() {
		String f = getFirstName(), l = getLastName();
		// First "Jo" and last "Lee" give "Jo Lee", and an empty last name gives "Jo". A null first
		// name returns the last name as is, even when it is empty.
		return f == null ? l : (l == null || l.isEmpty() ? f : f + " " + l);
	}

	/** An imported user that is not marked inactive (6) counts as active (1); the stored value is getUserRealStatus(). */
	public int getUserStatus() {
		int status = getUserRealStatus();
		// Only 6 is mapped, so status 7 stays 7 and reads as neither active nor closed.
		return status == 6 ? 1 : status;
	}

	public boolean isActive() { return getUserStatus() == 1; }
	public boolean isClosed() { int s = getUserStatus(); return s == 2 || s == 5; }
	public boolean isGroup() { int s = getUserStatus(); return s == 3 || s == 4; }
	public boolean isActiveGroup() { return getUserStatus() == 3; }
	public boolean isOrgUser() { return getZOID() > 0; }
	/**
	 * Roles 1 and 2 both count as admin, so a super admin is also an admin. A ZOID of 0 or -1
	 * rules out both, whatever the role.
	 */
	public boolean isOrgAdmin() { return isOrgUser() && getUserRole() >= 1; }
	public boolean isOrgSuperAdmin() { return isOrgUser() && getUserRole() == 2; }
	public boolean isPartnerAdmin() { return isOrgAdmin() && isPartner(); }
	public boolean isPartnerSuperAdmin() { return isOrgSuperAdmin() && isPartner(); }
	public boolean isClientPortalUser() { return "client".equalsIgnoreCase(getAccountType()); }

	private boolean isPartner() {
		return AccountsConstants.AccountType.PARTNER.name().equalsIgnoreCase(getAccountType());
	}

	@SuppressWarnings("unchecked")
	public List<UserEmail> getEmails() {
		List<UserEmail> emails = (List<UserEmail>) data.get("EMAILS");
		// A missing list yields a new empty list on each call, so anything added to that result is
		// lost. A stored list is handed out as is.
		return emails != null ? emails : new ArrayList<>();
	}

	public UserEmail getEmail(String email) {
		for (UserEmail ue : getEmails()) {
			// The match ignores case and skips entries with a null id. A null argument matches
			// nothing, so getEmail(null) returns null.
			if (ue.getEmailId() != null && ue.getEmailId().equalsIgnoreCase(email)) {
				return ue;
			}
		}
		return null;
	}

	public List<String> getEmailIds() {
		List<String> ids = new ArrayList<>();
		for (UserEmail ue : getEmails()) {
			if (ue.isEmailId()) {
				ids.add(ue.getEmailId());
			}
		}
		return ids;
	}

	public String getPrimaryEmail() {
		for (UserEmail ue : getEmails()) {
			if (ue.isPrimary()) {
				return ue.getEmailId();
			}
		}
		return null;
	}

	/** A user without a primary email (signed up by name or mobile) has nothing left to confirm. */
	public boolean isConfirmed() {
		// With no primary email, getEmail(null) gives null and the user counts as confirmed. An
		// unconfirmed primary (status 3) gives false.
		UserEmail primary = getEmail(getPrimaryEmail());
		return primary == null || primary.isConfirmed();
	}

	public boolean isLoginNameExists() {
		return loginName() != null;
	}

	/** The login name, or the primary email when the user has none. */
	public String getLoginName() {
		String name = loginName();
		// A status-0 entry in EMAILS also counts, so the primary email is used only when neither
		// that entry nor LOGIN_NAME exists.
		return name != null ? name : getPrimaryEmail();
	}

	private String loginName() {
		String name = str("LOGIN_NAME");
		// An empty LOGIN_NAME is treated like a missing one, so the search falls through to the
		// email list.
		if (name != null && !name.isEmpty()) {
			return name;
		}
		for (UserEmail ue : getEmails()) {
			if (ue.isLoginName()) {
				return ue.getEmailId();
			}
		}
		return null;
	}
}
