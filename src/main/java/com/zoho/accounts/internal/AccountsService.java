/*
 * Maps every data space to the single default cluster and to a JDBC URL taken from system
 * properties, most specific setting first.
 */
package com.zoho.accounts.internal;

/**
 * Data clusters and data spaces of the accounts server. Each space names a JDBC URL setting (a system
 * property); unset, it falls back to the common setting {@code accounts.db.url}, and unset too, to one
 * in-memory H2 database shared by all spaces.
 */
public class AccountsService
{
	public enum DBClusters
	{
		Default("accounts");

		private final String dbName;

		DBClusters(String dbName)
		{
			this.dbName = dbName;
		}

		public String getDBName()
		{
			return dbName;
		}
	}

	public enum Space
	{
		/**
		 * Only SERVICEORG1 is a service-org space; the others take the false default.
		 */
		IAMDB, IAMSUB, CLOSEDACCOUNT, AUDIT, CLIENT, OAUTH_DEVICE, OAUTH_INTERNAL, OAUTH_MOBILEAPP, OAUTH_ORG,
		OAUTH_SPACE, OAUTHZID, PERSONALGROUP, SERVICEORG1(true), SYSTEM;

		private final boolean serviceOrg;

		Space()
		{
			this(false);
		}

		Space(boolean serviceOrg)
		{
			this.serviceOrg = serviceOrg;
		}

		public AccountsService.DBClusters getClusterName()
		{
			// Every space belongs to the one cluster Default, whose database name is "accounts".
			return DBClusters.Default;
		}

		/** the space's own name */
		public String getDefaultValue()
		{
			// For example, OAUTH_DEVICE gives "oauth_device", the base of the space.* and
			// accounts.db.url.* property names.
			return name().toLowerCase();
		}

		/** the name the space is switched to by the setting space.&lt;name&gt;, else its own name */
		public String getValue()
		{
			// For example, -Dspace.iamdb=iamdb2 switches IAMDB to iamdb2.
			return System.getProperty("space." + getDefaultValue(), getDefaultValue());
		}

		public boolean isServiceOrg()
		{
			return serviceOrg;
		}

		/** the system property holding this space's JDBC URL */
		public String getJdbcUrlSetting()
		{
			return "accounts.db.url." + getDefaultValue();
		}

		public String getJdbcUrl()
		{
			// Lookup order for IAMDB is accounts.db.url.iamdb, then accounts.db.url, then the
			// shared in-memory H2 URL; DB_CLOSE_DELAY=-1 keeps that database alive until the JVM
			// exits rather than only while a connection is open.
			return System.getProperty(getJdbcUrlSetting(), System.getProperty("accounts.db.url", "jdbc:h2:mem:accounts;DB_CLOSE_DELAY=-1"));
		}
	}
}
