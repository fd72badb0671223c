/*
 * Fixed names and the numeric or string codes that the server writes into stored records and reads
 * back, grouped as enums and constant holders. Each enum pairs a constant with its stored code and
 * offers a lookup from the stored form back to the constant. The lookups differ on unknown input:
 * account types give null, group types fall back to IAM, and audit operations derive an id.
 * Changing a constant's code, or for TokenType its name, changes what existing records mean.
 */
package com.zoho.accounts;

/**
 * Constants of the IAM server: data-space names, and the codes stored in the resources (account
 * types, group types, identity providers, token types ...).
 */
public class AccountsConstants {

	/** Account id of the space that keeps closed accounts. */
	public static final String CLOSED_ACCOUNT = "closedaccount";
	/** Name of the auth domain every account has. */
	public static final String DEFAULT_AUTH_DOMAIN_NAME = "default";
	/** Account id under which personal (non-org) groups are kept. */
	public static final String PERSONAL_GROUP_SPACE = "personalgroup";

	/** Stored as the account_type name of an Account. */
	public enum AccountType {
		ORG, PERSONAL, PARTNER;

		/** The type of that name, ignoring case; null for none. */
		public static AccountType getAccountType(String type) {
			for (AccountType t : values()) {
				if (t.name().equalsIgnoreCase(type)) {
					return t;
				}
			}
			return null;
		}

		public boolean isOrg() {
			return this == ORG;
		}
	}

	/** Audit operations, by the operation id stored in audit records. */
	public enum AuditOperation {
		RTO(7);

		/**
		 * The id that audit records store; getOperationId returns it for a matching name.
		 */
		private final int dbValue;

		AuditOperation(int dbValue) {
			this.dbValue = dbValue;
		}

		public int dbValue() {
			return dbValue;
		}

		/**
		 * The id of the operation of that name (ignoring case); another name gets an id derived
		 * from it, the same for every use of the name; -1 for none.
		 */
		public static int getOperationId(String operation) {
			// Null and blank names are rejected before trimming, so -1 always means "no
			// operation".
			if (operation == null || operation.trim().isEmpty()) {
				return -1;
			}
			// Matching uses the trimmed name, so " rto " gives RTO's stored id 7.
			for (AuditOperation op : values()) {
				if (op.name().equalsIgnoreCase(operation.trim())) {
					return op.dbValue;
				}
			}
			// Masking with 0x7fffffff clears the sign bit, so a derived id is never negative and
			// never -1. Upper-casing with the root locale makes "login" and "LOGIN" derive the
			// same id on every host.
			return operation.trim().toUpperCase(java.util.Locale.ROOT).hashCode() & 0x7fffffff;
		}
	}

	public enum CharacterEncoding {
		/**
		 * The value is the standard charset name, in the form that Charset.forName accepts.
		 */
		UTF_8("UTF-8");

		private final String value;

		CharacterEncoding(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	/** Keys of the JSON arguments kept in a Digest record. */
	public enum DigestParams {
		ZUID("zuid");

		private final String dbValue;

		DigestParams(String dbValue) {
			this.dbValue = dbValue;
		}

		public String dbValue() {
			return dbValue;
		}
	}

	/** Digest.digest_type codes. */
	public enum DigestType {
		RESET_PASSWORD(1);

		private final int dbValue;

		DigestType(int dbValue) {
			this.dbValue = dbValue;
		}

		public int dbValue() {
			return dbValue;
		}
	}

	/** Group.group_type codes. */
	public enum GroupType {
		IAM(1), DEPARTMENT(2);

		private final int type;

		GroupType(int type) {
			this.type = type;
		}

		public int getType() {
			return type;
		}

		/** The group type of that code; IAM, the default type, for -1 or an unknown code. */
		public static GroupType valueOf(int type) {
			for (GroupType t : values()) {
				if (t.type == type) {
					return t;
				}
			}
			return IAM;
		}
	}

	/** Request headers understood by the resource store. */
	public enum Header {
		USER_MIGRATION_MODE("X-Migration-Mode"), CLOSE_ACCOUNT_MIGRATION_MODE("X-Close-Account-Migration-Mode");

		private final String value;

		Header(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	/** Identity providers, by the idp code stored in User and OpenId records. */
	public enum IdentityProvider {
		ZOHO(0, null), GOOGLE(1, "google.com"), GAPPS(2, "google.com"), TWITTER(3, "twitter.com"), AZURE(4, "microsoftonline.com"), WECHAT(5, "wechat.com"), YAHOO(6, "yahoo.com");

		private final int dbValue;
		private final String domain;

		IdentityProvider(int dbValue, String domain) {
			this.dbValue = dbValue;
			this.domain = domain;
		}

		public int dbValue() {
			return dbValue;
		}

		/** The provider's domain; for the server's own sign-in, the main domain setting. */
		public String getDomain() {
			// A null domain is not kept in the constant; it is read from the setting at call time.
			return domain != null ? domain : AccountsConfiguration.MAIN_DOMAIN.toStringValue();
		}
	}

	/** Org types of app accounts, by their stored code. */
	public enum OrgType {
		;

		private final int type;

		OrgType(int type) {
			this.type = type;
		}

		/** The org type of that code, or null; the flag is kept for callers and changes nothing here. */
		public static OrgType valueOf(int type, boolean flag) {
			for (OrgType t : values()) {
				if (t.type == type) {
					return t;
				}
			}
			return null;
		}
	}

	/** Service-org types, by their stored code. */
	public enum ServiceOrgType {
		;

		private final int type;

		ServiceOrgType(int type) {
			this.type = type;
		}

		public int getType() {
			return type;
		}

		/** The service-org type of that code, or null; the flag is kept for callers and changes nothing here. */
		public static ServiceOrgType valueOf(int type, boolean flag) {
			for (ServiceOrgType t : values()) {
				if (t.type == type) {
					return t;
				}
			}
			return null;
		}
	}

	/** Preference.tfa_pref_option codes; SMS and voice match SMS.SMSType's verification codes. */
	public static class TFAPrefOption {
		public static final int ENABLE_TFA_SMS = 1;
		public static final int ENABLE_TFA_SMART_PHONE = 3;
		public static final int ENABLE_TFA_TOTP = 4;
	}

	/** AuthToken.token_type values: the constant's name. */
	public enum TokenType {
		/**
		 * token_type holds the constant's name exactly and is case-sensitive, so renaming a
		 * constant stops it matching stored tokens of that type.
		 */
		reauth, reauthtemp, cors_ott, tfaauth, tfaticket, fs;

		public String dbValue() {
			return name();
		}
	}

	/** Operations recorded as the mode of sign-in. */
	public enum UserOperation {
		SIGNIN(1);

		private final int value;

		UserOperation(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}
}
