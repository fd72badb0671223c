/*
 * Builds a typed URI for the OAuth clients nested under one app group, and names the client_type
 * column for criteria. The path pairs OAUTHAPPGROUP and app_group_id with the given id, then
 * OAUTHCLIENT with client_id left null. The URI therefore covers every client of that group, which
 * criteria on CLIENT_TYPE can narrow.
 */
package com.zoho.accounts;

import com.zoho.resource.Column;
import com.zoho.resource.URI;

/** URIs of the OAuth clients, kept per app group (OAUTHAPPGROUP, key app_group_id). */
public class OAuthResource
{
    public static class OAuthClientURI extends URI<OAuthClientURI, OAuthResourceProto.OAuthAppGroup.OAuthClient>
    {
        public OAuthClientURI(String... path) { super(OAuthResourceProto.OAuthAppGroup.OAuthClient.getDefaultInstance(), path); }
    }

    public static OAuthClientURI getOAuthClientURI(String appGroupId) { return new OAuthClientURI("OAUTHAPPGROUP", "app_group_id", appGroupId, "OAUTHCLIENT", "client_id", null); }

    /** the columns that criteria on the OAuth clients name */
    public static final class RESOURCE
    {
        public static final class OAUTHCLIENT
        {
            public static final Column CLIENT_TYPE = new Column("OAUTHCLIENT", "client_type");
        }
    }
}
