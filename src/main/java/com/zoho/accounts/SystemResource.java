/*
 * Builds typed store URIs for server-wide records. Each class passes its protobuf message's
 * default instance and a path of table, key column and key value to the URI base. Overloads
 * without a key delegate with null, and the announcement-state and user-app getters always leave
 * the key null, so those URIs cover the whole table. DC digests sit one level under a DC location,
 * so their path carries the location first. The RESOURCE columns let callers build criteria, for
 * example to find one user's announcement states by zuid.
 */
package com.zoho.accounts;

import com.zoho.resource.Column;
import com.zoho.resource.URI;

/**
 * URIs of the server-wide records: data centre locations and their sign-in digests, listeners, mobile number counts,
 * partners, users' announcement states, users' apps and user expiries. A key left out names every resource of its level.
 */
public class SystemResource
{
    public static class DCDigestURI extends URI<DCDigestURI, SystemResourceProto.DCLocation.DCDigest>
    {
        public DCDigestURI(String... path) { super(SystemResourceProto.DCLocation.DCDigest.getDefaultInstance(), path); }
    }

    public static class ListenerURI extends URI<ListenerURI, SystemResourceProto.Listener>
    {
        public ListenerURI(String... path) { super(SystemResourceProto.Listener.getDefaultInstance(), path); }
    }

    public static class MobileCountURI extends URI<MobileCountURI, SystemResourceProto.MobileCount>
    {
        public MobileCountURI(String... path) { super(SystemResourceProto.MobileCount.getDefaultInstance(), path); }
    }

    public static class PartnerURI extends URI<PartnerURI, SystemResourceProto.Partner>
    {
        public PartnerURI(String... path) { super(SystemResourceProto.Partner.getDefaultInstance(), path); }
    }

    public static class UserAnnouncementStatusURI extends URI<UserAnnouncementStatusURI, SystemResourceProto.UserAnnouncementStatus>
    {
        public UserAnnouncementStatusURI(String... path) { super(SystemResourceProto.UserAnnouncementStatus.getDefaultInstance(), path); }
    }

    public static class UserAppURI extends URI<UserAppURI, SystemResourceProto.UserApp>
    {
        public UserAppURI(String... path) { super(SystemResourceProto.UserApp.getDefaultInstance(), path); }
    }

    public static class UserExpiryURI extends URI<UserExpiryURI, SystemResourceProto.UserExpiry>
    {
        public UserExpiryURI(String... path) { super(SystemResourceProto.UserExpiry.getDefaultInstance(), path); }
    }

    public static DCDigestURI getDCDigestURI(String location) { return getDCDigestURI(location, null); }
    /**
     * Nested path: the location selects the DC location record and the digest one of its digests;
     * a null digest, as the one-argument overload passes, covers every digest of that location.
     */
    public static DCDigestURI getDCDigestURI(String location, String digest) { return new DCDigestURI("DCLOCATION", "location", location, "DCDIGEST", "digest", digest); }

    /**
     * Listeners and mobile counts have no keyless overload; callers pass the name or iam_mobile
     * value directly.
     */
    public static ListenerURI getListenerURI(String name) { return new ListenerURI("LISTENER", "name", name); }

    public static MobileCountURI getMobileCountURI(String iamMobile) { return new MobileCountURI("MOBILECOUNT", "iam_mobile", iamMobile); }

    public static PartnerURI getPartnerURI() { return getPartnerURI(null); }
    /**
     * A null partner_domain, as the no-argument overload passes, covers all partners;
     * PARTNER.PARTNER_ZUID lets callers filter them by zuid instead.
     */
    public static PartnerURI getPartnerURI(String partnerDomain) { return new PartnerURI("PARTNER", "partner_domain", partnerDomain); }

    /**
     * No key is accepted here; single states are reached by criteria on ANNOUNCEMENT_ID and ZUID.
     */
    public static UserAnnouncementStatusURI getUserAnnouncementStatusURI() { return new UserAnnouncementStatusURI("USERANNOUNCEMENTSTATUS", "status_id", null); }

    /**
     * Like announcement states, user apps are selected by criteria, through USERAPP.ZUID.
     */
    public static UserAppURI getUserAppURI() { return new UserAppURI("USERAPP", "user_app_id", null); }

    public static UserExpiryURI getUserExpiryURI() { return getUserExpiryURI(null); }
    /**
     * User expiries are keyed by zuid, so one user's expiry is addressed by path, while the
     * keyless overload covers all of them.
     */
    public static UserExpiryURI getUserExpiryURI(String zuid) { return new UserExpiryURI("USEREXPIRY", "zuid", zuid); }

    /** the tables of the server-wide records and the columns that criteria name */
    public static final class RESOURCE
    {
        public static final class DCDIGEST
        {
            /**
             * The DCDIGEST table carries the location column, so criteria can select digests by
             * location.
             */
            public static final Column LOCATION = new Column("DCDIGEST", "location");
        }

        public static final class PARTNER
        {
            public static final Column PARTNER_ZUID = new Column("PARTNER", "partner_zuid");
        }

        public static final class USERANNOUNCEMENTSTATUS
        {
            public static final Column ANNOUNCEMENT_ID = new Column("USERANNOUNCEMENTSTATUS", "announcement_id");
            public static final Column ZUID = new Column("USERANNOUNCEMENTSTATUS", "zuid");
        }

        public static final class USERAPP
        {
            public static final Column ZUID = new Column("USERAPP", "zuid");
        }
    }
}
