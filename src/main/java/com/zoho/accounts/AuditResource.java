/*
 * Builds store addresses for five audit tables, each typed to its own protobuf record message.
 * Every URI class passes that message's default instance and a path to the URI base. The path runs
 * table name, key column, key value. Each getter leaves the key value null, so the URI names the
 * table as a whole rather than one record. The RESOURCE columns pair a table with a column name
 * for building criteria on registration audits.
 */
package com.zoho.accounts;

import com.zoho.resource.Column;
import com.zoho.resource.URI;

/**
 * URIs of the audit records: account, account update, API, mail client and registration audits. Each is a table of
 * its own whose rows get a new audit_id from the store.
 */
public class AuditResource
{
    /**
     * The URI base is parameterized by this class itself and by the record message it carries; the
     * other four URI classes follow the same pattern with their own message.
     */
    public static class AccountAuditTemplateURI extends URI<AccountAuditTemplateURI, AuditResourceProto.AccountAuditTemplate>
    {
        public AccountAuditTemplateURI(String... path) { super(AuditResourceProto.AccountAuditTemplate.getDefaultInstance(), path); }
    }

    public static class AccountUpdateAuditTemplateURI extends URI<AccountUpdateAuditTemplateURI, AuditResourceProto.AccountUpdateAuditTemplate>
    {
        public AccountUpdateAuditTemplateURI(String... path) { super(AuditResourceProto.AccountUpdateAuditTemplate.getDefaultInstance(), path); }
    }

    public static class APIAuditTemplateURI extends URI<APIAuditTemplateURI, AuditResourceProto.APIAuditTemplate>
    {
        public APIAuditTemplateURI(String... path) { super(AuditResourceProto.APIAuditTemplate.getDefaultInstance(), path); }
    }

    public static class MailClientAuditTemplateURI extends URI<MailClientAuditTemplateURI, AuditResourceProto.MailClientAuditTemplate>
    {
        public MailClientAuditTemplateURI(String... path) { super(AuditResourceProto.MailClientAuditTemplate.getDefaultInstance(), path); }
    }

    public static class RegistrationAuditTemplateURI extends URI<RegistrationAuditTemplateURI, AuditResourceProto.RegistrationAuditTemplate>
    {
        public RegistrationAuditTemplateURI(String... path) { super(AuditResourceProto.RegistrationAuditTemplate.getDefaultInstance(), path); }
    }

    /**
     * The path ends with a null audit_id and so names no single record; all five getters build
     * their path the same way, with only the table name differing.
     */
    public static AccountAuditTemplateURI getAccountAuditTemplateURI() { return new AccountAuditTemplateURI("ACCOUNTAUDITTEMPLATE", "audit_id", null); }

    public static AccountUpdateAuditTemplateURI getAccountUpdateAuditTemplateURI() { return new AccountUpdateAuditTemplateURI("ACCOUNTUPDATEAUDITTEMPLATE", "audit_id", null); }

    public static APIAuditTemplateURI getAPIAuditTemplateURI() { return new APIAuditTemplateURI("APIAUDITTEMPLATE", "audit_id", null); }

    public static MailClientAuditTemplateURI getMailClientAuditTemplateURI() { return new MailClientAuditTemplateURI("MAILCLIENTAUDITTEMPLATE", "audit_id", null); }

    public static RegistrationAuditTemplateURI getRegistrationAuditTemplateURI() { return new RegistrationAuditTemplateURI("REGISTRATIONAUDITTEMPLATE", "audit_id", null); }

    /** the columns that criteria on the audit records name */
    public static final class RESOURCE
    {
        public static final class REGISTRATIONAUDITTEMPLATE
        {
            /**
             * Criteria columns, for example to find registration audits by reg_id or by remote_ip.
             */
            public static final Column REG_ID = new Column("REGISTRATIONAUDITTEMPLATE", "reg_id");
            public static final Column REMOTE_IP = new Column("REGISTRATIONAUDITTEMPLATE", "remote_ip");
        }
    }
}
