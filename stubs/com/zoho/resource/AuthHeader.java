// Stand-in for the outside resource framework's authentication header of a URI call; it keeps the values it is given.
package com.zoho.resource;

public class AuthHeader
{
    private static final ThreadLocal<AuthHeader> CURRENT = new ThreadLocal<>();
    protected static String cookieName;
    protected static String cookieDomain;

    protected String ticket;
    protected String domain;
    protected String zuid;
    protected String password;
    protected String acpSecret;

    public AuthHeader()
    {
    }

    public static AuthHeader getInstance(String ticket, String cookieDomain)
    {
        AuthHeader header = new AuthHeader();
        header.ticket = ticket;
        header.domain = cookieDomain != null ? cookieDomain : AuthHeader.cookieDomain;
        return header;
    }

    public static void initCookieDomain(String cookieName, String domain)
    {
        AuthHeader.cookieName = cookieName;
        AuthHeader.cookieDomain = domain;
    }

    public AuthHeader setAcpSecret(String secret)
    {
        this.acpSecret = secret;
        return this;
    }

    public static void setCurrentAuthHeader(AuthHeader header)
    {
        if (header == null)
        {
            CURRENT.remove();
        }
        else
        {
            CURRENT.set(header);
        }
    }

    public AuthHeader setPassword(String password)
    {
        this.password = password;
        return this;
    }

    public AuthHeader setZuid(String zuid)
    {
        this.zuid = zuid;
        return this;
    }
}
