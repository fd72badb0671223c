/*
 * Builds store URIs for the lookup records of an account as flat String paths. Each path is made
 * of (TABLE, key column, key) triples listed root first, and is wrapped in a URI subclass typed to
 * its proto message. Every user-level path starts with the same six elements from zuid() and then
 * appends its own triples. A null key at the last level addresses all records at that level.
 * Overloads taking long ids only turn those ids into strings.
 */
package com.zoho.accounts;

import com.zoho.accounts.AgentResourceProto.ZAID;
import com.zoho.resource.Column;
import com.zoho.resource.URI;

/**
 * URIs of the lookup records kept per account (ZAID, key zaid) and per user (ZUID, key zuid): account names, their
 * domain secrets, and a user's emails, ISC tickets, org tokens, open ids, user names and tickets. A key left out names
 * every resource of its level.
 */
public class AgentResource
{
    /**
     * Keeps null as null instead of String.valueOf's "null", so a missing key still names every
     * record rather than one literally keyed "null". A long 42 becomes "42".
     */
    private static String key(Object key)
    {
        return key == null ? null : String.valueOf(key);
    }

    /** the path to a user's record, then the (TABLE, key column, key) levels below it */
    private static String[] zuid(Object zaid, Object zuid, String... below)
    {
        // Six slots hold the account and user triples. For example, zuid("5", 9L, "EMAIL",
        // "email_id", null) gives ZAID, zaid, 5, ZUID, zuid, 9, EMAIL, email_id, null.
        String[] path = new String[6 + below.length];
        path[0] = "ZAID";
        path[1] = "zaid";
        path[2] = key(zaid);
        path[3] = "ZUID";
        path[4] = "zuid";
        path[5] = key(zuid);
        // below must come in whole triples. The copy keeps their order, so callers list deeper
        // levels last.
        System.arraycopy(below, 0, path, 6, below.length);
        return path;
    }

    /**
     * Each subclass passes its message's default instance, so the base URI knows which record type
     * the path stands for.
     */
    public static class AccountNameURI extends URI<AccountNameURI, ZAID.AccountName>
    {
        public AccountNameURI(String... path) { super(ZAID.AccountName.getDefaultInstance(), path); }
    }

    public static class DomainVsAuthSecretURI extends URI<DomainVsAuthSecretURI, ZAID.AccountName.DomainVsAuthSecret>
    {
        public DomainVsAuthSecretURI(String... path) { super(ZAID.AccountName.DomainVsAuthSecret.getDefaultInstance(), path); }
    }

    public static class EmailURI extends URI<EmailURI, ZAID.ZUID.Email>
    {
        public EmailURI(String... path) { super(ZAID.ZUID.Email.getDefaultInstance(), path); }
    }

    public static class ISCTicketURI extends URI<ISCTicketURI, ZAID.ZUID.ISCTicket>
    {
        public ISCTicketURI(String... path) { super(ZAID.ZUID.ISCTicket.getDefaultInstance(), path); }
    }

    public static class ISCTicketScopeURI extends URI<ISCTicketScopeURI, ZAID.ZUID.ISCTicket.ISCTicketScope>
    {
        public ISCTicketScopeURI(String... path) { super(ZAID.ZUID.ISCTicket.ISCTicketScope.getDefaultInstance(), path); }
    }

    public static class OrgUPAuthTokenURI extends URI<OrgUPAuthTokenURI, ZAID.ZUID.OrgUPAuthToken>
    {
        public OrgUPAuthTokenURI(String... path) { super(ZAID.ZUID.OrgUPAuthToken.getDefaultInstance(), path); }
    }

    public static class SystemOpenIdURI extends URI<SystemOpenIdURI, ZAID.ZUID.SystemOpenId>
    {
        public SystemOpenIdURI(String... path) { super(ZAID.ZUID.SystemOpenId.getDefaultInstance(), path); }
    }

    public static class UserNameURI extends URI<UserNameURI, ZAID.ZUID.UserName>
    {
        public UserNameURI(String... path) { super(ZAID.ZUID.UserName.getDefaultInstance(), path); }
    }

    public static class UserTicketURI extends URI<UserTicketURI, ZAID.ZUID.UserTicket>
    {
        public UserTicketURI(String... path) { super(ZAID.ZUID.UserTicket.getDefaultInstance(), path); }
    }

    public static class ZUIDURI extends URI<ZUIDURI, ZAID.ZUID>
    {
        public ZUIDURI(String... path) { super(ZAID.ZUID.getDefaultInstance(), path); }
    }

    public static AccountNameURI getAccountNameURI(String zaid) { return getAccountNameURI(zaid, null); }
    /**
     * Two levels: the account, then a name under it. The one-argument form leaves the name null,
     * which addresses every name of the account.
     */
    public static AccountNameURI getAccountNameURI(String zaid, String accountName) { return new AccountNameURI("ZAID", "zaid", zaid, "ACCOUNTNAME", "account_name", accountName); }

    public static DomainVsAuthSecretURI getDomainVsAuthSecretURI(String zaid, String accountName) { return getDomainVsAuthSecretURI(zaid, accountName, null); }
    /**
     * Three levels deep, below an account name. The two-argument form addresses every secret of
     * that name.
     */
    public static DomainVsAuthSecretURI getDomainVsAuthSecretURI(String zaid, String accountName, String authSecret) { return new DomainVsAuthSecretURI("ZAID", "zaid", zaid, "ACCOUNTNAME", "account_name", accountName, "DOMAINVSAUTHSECRET", "auth_secret", authSecret); }

    public static ZUIDURI getZUIDURI(String zaid) { return getZUIDURI(zaid, null); }
    /**
     * Only the two user-level triples, with no table below them. A null zuid addresses every user
     * of the account.
     */
    public static ZUIDURI getZUIDURI(String zaid, String zuid) { return new ZUIDURI(zuid(zaid, zuid)); }

    /**
     * Neither overload takes an email key, so both always address all emails of the user. A long
     * zuid goes through key() and becomes its decimal string.
     */
    public static EmailURI getEmailURI(String zaid, long zuid) { return new EmailURI(zuid(zaid, zuid, "EMAIL", "email_id", null)); }
    public static EmailURI getEmailURI(String zaid, String zuid) { return new EmailURI(zuid(zaid, zuid, "EMAIL", "email_id", null)); }

    public static ISCTicketURI getISCTicketURI(String zaid, long zuid) { return getISCTicketURI(zaid, zuid, null); }
    public static ISCTicketURI getISCTicketURI(String zaid, long zuid, String iscTicket) { return new ISCTicketURI(zuid(zaid, zuid, "ISCTICKET", "isc_ticket", iscTicket)); }
    public static ISCTicketURI getISCTicketURI(String zaid, String zuid) { return getISCTicketURI(zaid, zuid, null); }
    public static ISCTicketURI getISCTicketURI(String zaid, String zuid, String iscTicket) { return new ISCTicketURI(zuid(zaid, zuid, "ISCTICKET", "isc_ticket", iscTicket)); }

    /**
     * The scope level sits below one specific ticket with scope_id left null, so this addresses
     * every scope of that ticket.
     */
    public static ISCTicketScopeURI getISCTicketScopeURI(String zaid, String zuid, String iscTicket) { return new ISCTicketScopeURI(zuid(zaid, zuid, "ISCTICKET", "isc_ticket", iscTicket, "ISCTICKETSCOPE", "scope_id", null)); }

    public static OrgUPAuthTokenURI getOrgUPAuthTokenURI(String zaid, String zuid) { return getOrgUPAuthTokenURI(zaid, zuid, null); }
    public static OrgUPAuthTokenURI getOrgUPAuthTokenURI(String zaid, String zuid, String authToken) { return new OrgUPAuthTokenURI(zuid(zaid, zuid, "ORGUPAUTHTOKEN", "auth_token", authToken)); }

    public static SystemOpenIdURI getSystemOpenIdURI(String zaid, String zuid, String openId) { return new SystemOpenIdURI(zuid(zaid, zuid, "SYSTEMOPENID", "open_id", openId)); }

    public static UserNameURI getUserNameURI(String zaid, String zuid) { return getUserNameURI(zaid, zuid, null); }
    public static UserNameURI getUserNameURI(String zaid, String zuid, String userName) { return new UserNameURI(zuid(zaid, zuid, "USERNAME", "user_name", userName)); }

    /**
     * String.valueOf gives the same string for a long as key() would, so both routes build the
     * same path.
     */
    public static UserTicketURI getUserTicketURI(String zaid, long zuid) { return getUserTicketURI(zaid, String.valueOf(zuid), null); }
    public static UserTicketURI getUserTicketURI(String zaid, String zuid) { return getUserTicketURI(zaid, zuid, null); }
    public static UserTicketURI getUserTicketURI(String zaid, String zuid, String ticket) { return new UserTicketURI(zuid(zaid, zuid, "USERTICKET", "ticket", ticket)); }

    /** the tables of the lookup records and the columns that criteria and ordering name */
    public static final class RESOURCE
    {
        /**
         * The table strings here repeat the literals used in the paths above, so renaming a table
         * means changing both places.
         */
        public static final class DOMAINVSAUTHSECRET
        {
            public static String table() { return "DOMAINVSAUTHSECRET"; }
            public static final Column AUTH_SECRET = new Column("DOMAINVSAUTHSECRET", "auth_secret");
        }

        public static final class EMAIL
        {
            public static final Column EMAIL_ID = new Column("EMAIL", "email_id");
        }

        public static final class ISCTICKET
        {
            public static final Column CREATED_TIME = new Column("ISCTICKET", "created_time");
            public static final Column INTERNAL = new Column("ISCTICKET", "internal");
        }

        public static final class SYSTEMOPENID
        {
            public static final Column IDP = new Column("SYSTEMOPENID", "idp");
        }

        public static final class USERNAME
        {
            public static final Column USER_NAME = new Column("USERNAME", "user_name");
        }

        public static final class USERTICKET
        {
            public static final Column CREATED_TIME = new Column("USERTICKET", "created_time");
            public static final Column TICKET = new Column("USERTICKET", "ticket");
        }

        public static final class ZUID
        {
            /**
             * The nested class and its Column share the name, so callers write RESOURCE.ZUID.ZUID.
             */
            public static final Column ZUID = new Column("ZUID", "zuid");
        }
    }
}
