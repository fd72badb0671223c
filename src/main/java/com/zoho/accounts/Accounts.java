/*
 * Maps every table name to its key column and protobuf message once, when the class initializes.
 * It then turns (TABLE, key) pairs into flat store paths of table, key column and key. The typed
 * getters call path, or user for anything below a user, and wrap the result in a URI subclass
 * whose message matches the table. setPath builds the same kind of path from free-form arguments,
 * merging dotted and repeated tables, and returns a raw URI. RESOURCE gives the table names and
 * Column handles that criteria and ordering use.
 */
package com.zoho.accounts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.protobuf.Message;
import com.zoho.accounts.AccountsProto.Account;
import com.zoho.resource.Column;
import com.zoho.resource.URI;

/**
 * URIs of the account resources: an account (zaid) holds its users (zuid), groups (zgid), auth domains, app accounts
 * and the account-wide records; a user holds its emails, mobiles, tokens and the other per-user records. Each URI's
 * path is the (TABLE, key column, key) levels from the account down; a key left out names every resource of its level.
 */
public class Accounts
{
    /** key column of each table; a table keyed by null is a single record under its parent and reuses the parent's key */
    private static final Map<String, String> KEYS = new HashMap<>();
    /** message of each table, for the URIs that setPath builds */
    private static final Map<String, Message> MESSAGES = new HashMap<>();

    /**
     * Both maps are filled here, once, when the class initializes, and only read afterwards. A
     * table left out of this list would be read by path as a single record under its parent, and
     * setPath would find no message for it.
     */
    static
    {
        table("ACCOUNT", "zaid", Account.getDefaultInstance());
        table("ACCOUNTCONFIGURATION", "config_name", Account.AccountConfiguration.getDefaultInstance());
        table("APPACCOUNT", "zaaid", Account.AppAccount.getDefaultInstance());
        table("APPACCOUNTSERVICE", "app_name", Account.AppAccount.AppAccountService.getDefaultInstance());
        // The four app levels nest in this order in getAccountMemberURI: ACCOUNT, APPACCOUNT,
        // APPACCOUNTSERVICE, then ACCOUNTMEMBER.
        table("ACCOUNTMEMBER", "zid", Account.AppAccount.AppAccountService.AccountMember.getDefaultInstance());
        table("TEMPLATE", "template_name", Account.AppAccount.Template.getDefaultInstance());
        table("AUTHDOMAIN", "domain_name", Account.AuthDomain.getDefaultInstance());
        table("AUTHDOMAINPOLICY", "policy_name", Account.AuthDomain.AuthDomainPolicy.getDefaultInstance());
        table("AUTHSECRET", "auth_secret", Account.AuthDomain.AuthSecret.getDefaultInstance());
        table("AUTHORIZEDIP", "from_ip", Account.AuthDomain.AuthorizedIp.getDefaultInstance());
        // A null key column marks a single record under its parent. path then repeats the parent's
        // column and key, e.g. MFAPOLICY under domain d ends AUTHDOMAIN, domain_name, d,
        // MFAPOLICY, domain_name, d.
        table("MFAPOLICY", null, Account.AuthDomain.MFAPolicy.getDefaultInstance());
        table("OPENID", "open_id_link", Account.AuthDomain.OpenId.getDefaultInstance());
        table("PASSWORDPOLICY", null, Account.AuthDomain.PasswordPolicy.getDefaultInstance());
        table("SAML", null, Account.AuthDomain.Saml.getDefaultInstance());
        // CAPTCHA and DIGEST are keyed by digest under an ACCOUNT level whose key is a space name
        // such as "system", as the getters below pass it.
        table("CAPTCHA", "digest", Account.Captcha.getDefaultInstance());
        table("DIGEST", "digest", Account.Digest.getDefaultInstance());
        table("DOMAIN", "domain", Account.Domain.getDefaultInstance());
        table("GROUP", "zgid", Account.Group.getDefaultInstance());
        // Group invitations are keyed by the invited address in invite_email_id, while
        // account-level INVITATION uses email_id.
        table("GROUPINVITATION", "invite_email_id", Account.Group.GroupInvitation.getDefaultInstance());
        table("GROUPLOGO", null, Account.Group.GroupLogo.getDefaultInstance());
        table("GROUPMEMBER", "zuid", Account.Group.GroupMember.getDefaultInstance());
        table("GROUPPROPERTIES", "prop_name", Account.Group.GroupProperties.getDefaultInstance());
        table("PARENTGROUP", "parent_zgid", Account.Group.ParentGroup.getDefaultInstance());
        table("INVITATION", "email_id", Account.Invitation.getDefaultInstance());
        table("LOCATION", "location_name", Account.Location.getDefaultInstance());
        table("SECRETKEY", "key_label", Account.SecretKey.getDefaultInstance());
        // Every table registered after USER is reached through user(), so its paths start under
        // ACCOUNT and USER.
        table("USER", "zuid", Account.User.getDefaultInstance());
        table("ADDRESS", "address_type", Account.User.Address.getDefaultInstance());
        table("APPPASSWORD", "password_id", Account.User.AppPassword.getDefaultInstance());
        table("AUTHTOKEN", "token", Account.User.AuthToken.getDefaultInstance());
        // AUTHTOKENDETAILS has no key of its own, so its path repeats the token of the AUTHTOKEN
        // level above it.
        table("AUTHTOKENDETAILS", null, Account.User.AuthToken.AuthTokenDetails.getDefaultInstance());
        table("MOBILESCREENNAME", "mobile_screen_name", Account.User.MobileScreenName.getDefaultInstance());
        table("PASSWORD", null, Account.User.Password.getDefaultInstance());
        // Password history entries are keyed by modified_time, so a long time such as 1000 becomes
        // the key "1000".
        table("PASSWORDHISTORY", "modified_time", Account.User.PasswordHistory.getDefaultInstance());
        table("PREFERENCE", null, Account.User.Preference.getDefaultInstance());
        table("PROPERTIES", "prop_name", Account.User.Properties.getDefaultInstance());
        table("RECOVERYCODE", "recovery_code", Account.User.RecoveryCode.getDefaultInstance());
        table("SCREENNAME", "screen_name", Account.User.ScreenName.getDefaultInstance());
        table("SECURITYQA", "question", Account.User.SecurityQA.getDefaultInstance());
        table("TRUSTEDDOMAIN", "trusted_domain", Account.User.TrustedDomain.getDefaultInstance());
        table("USERACCOUNTSPROPERTIES", null, Account.User.UserAccountsProperties.getDefaultInstance());
        table("USERALLDOMAINSTOKEN", "token", Account.User.UserAllDomainsToken.getDefaultInstance());
        // TOKENPAIRAUTHTOKEN, USERBASEDOMAINTOKEN and USERTOKENPAIRDETAILS sit one level below
        // USERALLDOMAINSTOKEN, whose token key is part of their paths.
        table("TOKENPAIRAUTHTOKEN", "auth_token", Account.User.UserAllDomainsToken.TokenPairAuthToken.getDefaultInstance());
        table("USERBASEDOMAINTOKEN", "base_domain_token", Account.User.UserAllDomainsToken.UserBaseDomainToken.getDefaultInstance());
        table("USERTOKENPAIRDETAILS", null, Account.User.UserAllDomainsToken.UserTokenPairDetails.getDefaultInstance());
        table("USERAUTHORIZEDIP", "from_ip", Account.User.UserAuthorizedIp.getDefaultInstance());
        table("USERDEVICE", "device_id", Account.User.UserDevice.getDefaultInstance());
        table("USEREMAIL", "email_id", Account.User.UserEmail.getDefaultInstance());
        table("USERLOCATION", null, Account.User.UserLocation.getDefaultInstance());
        table("USERMOBILE", "mobile", Account.User.UserMobile.getDefaultInstance());
        table("USERPHOTO", null, Account.User.UserPhoto.getDefaultInstance());
        table("USERSECRETKEY", "token_id", Account.User.UserSecretKey.getDefaultInstance());
        table("USERSERVICEDETAILS", "app_id", Account.User.UserServiceDetails.getDefaultInstance());
        table("USERSYSTEMPROPERTIES", null, Account.User.UserSystemProperties.getDefaultInstance());
        table("USERVERIFICATIONCODE", "vcid", Account.User.UserVerificationCode.getDefaultInstance());
    }

    /**
     * A repeated name would overwrite both entries. KEYS holds null values, so a null from
     * KEYS.get cannot tell a null-keyed table from an unregistered one.
     */
    private static void table(String table, String keyColumn, Message message)
    {
        KEYS.put(table, keyColumn);
        MESSAGES.put(table, message);
    }

    /** the store path of (TABLE, key) pairs: each key comes with its table's key column, null keys name every resource */
    private static String[] path(Object... tableKeys)
    {
        // Every (TABLE, key) pair becomes three strings: table, key column and key, so 6 arguments
        // give 9. Arguments must come in whole pairs, because the last item of an odd count has no
        // slots in the array.
        String[] path = new String[tableKeys.length / 2 * 3];
        for (int i = 0, j = 0; i < tableKeys.length; i += 2, j += 3)
        {
            String table = (String) tableKeys[i];
            // A null column, from a null-keyed or an unregistered table, makes the level copy the
            // column and key of the level before it. Such a table must not come first, and any key
            // passed for it is ignored.
            String column = KEYS.get(table);
            path[j] = table;
            // a single record under its parent is keyed like the parent
            path[j + 1] = column != null ? column : path[j - 2];
            // Keys become text through String.valueOf, so a long 5 turns into "5". A null key
            // stays null, not "null", and names every resource of the level.
            path[j + 2] = column != null ? (tableKeys[i + 1] == null ? null : String.valueOf(tableKeys[i + 1])) : path[j - 1];
        }
        // e.g. path("ACCOUNT", "7", "USER", 5L, "PASSWORD", null) gives ACCOUNT, zaid, 7, USER,
        // zuid, 5, PASSWORD, zuid, 5.
        return path;
    }

    /**
     * Builds the common prefix of every per-user path, ACCOUNT by zaid and USER by zuid, followed
     * by the caller's own pairs. zaid and zuid may be strings, longs or null; path turns them to
     * text, and a null zuid names every user.
     */
    private static String[] user(Object zaid, Object zuid, Object... below)
    {
        // Four slots hold the two prefix pairs; below must itself hold whole TABLE, key pairs.
        Object[] all = new Object[4 + below.length];
        all[0] = "ACCOUNT";
        all[1] = zaid;
        all[2] = "USER";
        all[3] = zuid;
        System.arraycopy(below, 0, all, 4, below.length);
        return path(all);
    }

    /**
     * A URI of the path given as TABLE, key, TABLE, key ... (the last TABLE may come without key: all of them). A TABLE
     * written as "ACCOUNT.USER" with one key is that key's USER under any account; a TABLE repeated next sets its key.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static URI setPath(Object... tablesAndKeys)
    {
        // levels is a flat list of TABLE, key pairs, with tables at even indexes and keys at odd
        // ones, which is the shape path expects.
        List<Object> levels = new ArrayList<>();
        for (int i = 0; i < tablesAndKeys.length; i += 2)
        {
            // With an odd count, the last TABLE has no key and is read as null, which names every
            // resource of that table.
            Object key = i + 1 < tablesAndKeys.length ? tablesAndKeys[i + 1] : null;
            // split takes a regular expression, hence the escaped dot; "ACCOUNT.USER" gives
            // ACCOUNT, then USER.
            String[] tables = String.valueOf(tablesAndKeys[i]).split("\\.");
            for (int t = 0; t < tables.length; t++)
            {
                // Only the last name of a dotted group gets the key; the earlier names get null,
                // so "ACCOUNT.USER", 5 gives ACCOUNT, null, USER, 5.
                Object levelKey = t == tables.length - 1 ? key : null;
                // Only the level just before is compared, so a table repeated further back is
                // added again as a new level.
                int last = levels.size() - 2;
                if (last >= 0 && levels.get(last).equals(tables[t]))
                {
                    // A repeat with a null key keeps the earlier key rather than clearing it.
                    if (levelKey != null)
                    {
                        levels.set(last + 1, levelKey);
                    }
                }
                else
                {
                    levels.add(tables[t]);
                    levels.add(levelKey);
                }
            }
        }
        // The message is that of the deepest table. e.g. setPath("ACCOUNT", null, "ACCOUNT", "7",
        // "USER") builds levels ACCOUNT, 7, USER, null, giving a USER URI with path ACCOUNT, zaid,
        // 7, USER, zuid, null. With no arguments, levels is empty and reading index -2 throws.
        return new URI(MESSAGES.get(levels.get(levels.size() - 2)), path(levels.toArray()));
    }

    /**
     * Each typed URI fixes its message type to the same default instance registered for its table
     * in the static block, and passes the path through unchanged.
     */
    public static class AccountURI extends URI<AccountURI, Account>
    {
        public AccountURI(String... path) { super(Account.getDefaultInstance(), path); }
    }

    public static class AccountConfigurationURI extends URI<AccountConfigurationURI, Account.AccountConfiguration>
    {
        public AccountConfigurationURI(String... path) { super(Account.AccountConfiguration.getDefaultInstance(), path); }
    }

    public static class AccountMemberURI extends URI<AccountMemberURI, Account.AppAccount.AppAccountService.AccountMember>
    {
        public AccountMemberURI(String... path) { super(Account.AppAccount.AppAccountService.AccountMember.getDefaultInstance(), path); }
    }

    public static class AddressURI extends URI<AddressURI, Account.User.Address>
    {
        public AddressURI(String... path) { super(Account.User.Address.getDefaultInstance(), path); }
    }

    public static class AppAccountURI extends URI<AppAccountURI, Account.AppAccount>
    {
        public AppAccountURI(String... path) { super(Account.AppAccount.getDefaultInstance(), path); }
    }

    public static class AppPasswordURI extends URI<AppPasswordURI, Account.User.AppPassword>
    {
        public AppPasswordURI(String... path) { super(Account.User.AppPassword.getDefaultInstance(), path); }
    }

    public static class AuthDomainURI extends URI<AuthDomainURI, Account.AuthDomain>
    {
        public AuthDomainURI(String... path) { super(Account.AuthDomain.getDefaultInstance(), path); }
    }

    public static class AuthDomainPolicyURI extends URI<AuthDomainPolicyURI, Account.AuthDomain.AuthDomainPolicy>
    {
        public AuthDomainPolicyURI(String... path) { super(Account.AuthDomain.AuthDomainPolicy.getDefaultInstance(), path); }
    }

    public static class AuthSecretURI extends URI<AuthSecretURI, Account.AuthDomain.AuthSecret>
    {
        public AuthSecretURI(String... path) { super(Account.AuthDomain.AuthSecret.getDefaultInstance(), path); }
    }

    public static class AuthTokenURI extends URI<AuthTokenURI, Account.User.AuthToken>
    {
        public AuthTokenURI(String... path) { super(Account.User.AuthToken.getDefaultInstance(), path); }
    }

    public static class AuthTokenDetailsURI extends URI<AuthTokenDetailsURI, Account.User.AuthToken.AuthTokenDetails>
    {
        public AuthTokenDetailsURI(String... path) { super(Account.User.AuthToken.AuthTokenDetails.getDefaultInstance(), path); }
    }

    public static class AuthorizedIpURI extends URI<AuthorizedIpURI, Account.AuthDomain.AuthorizedIp>
    {
        public AuthorizedIpURI(String... path) { super(Account.AuthDomain.AuthorizedIp.getDefaultInstance(), path); }
    }

    public static class CaptchaURI extends URI<CaptchaURI, Account.Captcha>
    {
        public CaptchaURI(String... path) { super(Account.Captcha.getDefaultInstance(), path); }
    }

    /**
     * Confirmation's send posts a new Digest to a DigestURI of the "system" space.
     */
    public static class DigestURI extends URI<DigestURI, Account.Digest>
    {
        public DigestURI(String... path) { super(Account.Digest.getDefaultInstance(), path); }
    }

    public static class DomainURI extends URI<DomainURI, Account.Domain>
    {
        public DomainURI(String... path) { super(Account.Domain.getDefaultInstance(), path); }
    }

    public static class GroupURI extends URI<GroupURI, Account.Group>
    {
        public GroupURI(String... path) { super(Account.Group.getDefaultInstance(), path); }
    }

    public static class GroupInvitationURI extends URI<GroupInvitationURI, Account.Group.GroupInvitation>
    {
        public GroupInvitationURI(String... path) { super(Account.Group.GroupInvitation.getDefaultInstance(), path); }
    }

    public static class GroupLogoURI extends URI<GroupLogoURI, Account.Group.GroupLogo>
    {
        public GroupLogoURI(String... path) { super(Account.Group.GroupLogo.getDefaultInstance(), path); }
    }

    public static class GroupMemberURI extends URI<GroupMemberURI, Account.Group.GroupMember>
    {
        public GroupMemberURI(String... path) { super(Account.Group.GroupMember.getDefaultInstance(), path); }
    }

    public static class GroupPropertiesURI extends URI<GroupPropertiesURI, Account.Group.GroupProperties>
    {
        public GroupPropertiesURI(String... path) { super(Account.Group.GroupProperties.getDefaultInstance(), path); }
    }

    public static class InvitationURI extends URI<InvitationURI, Account.Invitation>
    {
        public InvitationURI(String... path) { super(Account.Invitation.getDefaultInstance(), path); }
    }

    public static class LocationURI extends URI<LocationURI, Account.Location>
    {
        public LocationURI(String... path) { super(Account.Location.getDefaultInstance(), path); }
    }

    /**
     * MFAPolicyURI paths end with the domain name twice, since MFAPOLICY has no key of its own.
     */
    public static class MFAPolicyURI extends URI<MFAPolicyURI, Account.AuthDomain.MFAPolicy>
    {
        public MFAPolicyURI(String... path) { super(Account.AuthDomain.MFAPolicy.getDefaultInstance(), path); }
    }

    public static class MobileScreenNameURI extends URI<MobileScreenNameURI, Account.User.MobileScreenName>
    {
        public MobileScreenNameURI(String... path) { super(Account.User.MobileScreenName.getDefaultInstance(), path); }
    }

    public static class OpenIdURI extends URI<OpenIdURI, Account.AuthDomain.OpenId>
    {
        public OpenIdURI(String... path) { super(Account.AuthDomain.OpenId.getDefaultInstance(), path); }
    }

    public static class ParentGroupURI extends URI<ParentGroupURI, Account.Group.ParentGroup>
    {
        public ParentGroupURI(String... path) { super(Account.Group.ParentGroup.getDefaultInstance(), path); }
    }

    public static class PasswordURI extends URI<PasswordURI, Account.User.Password>
    {
        public PasswordURI(String... path) { super(Account.User.Password.getDefaultInstance(), path); }
    }

    public static class PasswordHistoryURI extends URI<PasswordHistoryURI, Account.User.PasswordHistory>
    {
        public PasswordHistoryURI(String... path) { super(Account.User.PasswordHistory.getDefaultInstance(), path); }
    }

    /**
     * PasswordPolicyURI paths repeat the domain key in the same way; PasswordValidator reads a
     * PasswordPolicy of this message type from the request.
     */
    public static class PasswordPolicyURI extends URI<PasswordPolicyURI, Account.AuthDomain.PasswordPolicy>
    {
        public PasswordPolicyURI(String... path) { super(Account.AuthDomain.PasswordPolicy.getDefaultInstance(), path); }
    }

    public static class PreferenceURI extends URI<PreferenceURI, Account.User.Preference>
    {
        public PreferenceURI(String... path) { super(Account.User.Preference.getDefaultInstance(), path); }
    }

    public static class PropertiesURI extends URI<PropertiesURI, Account.User.Properties>
    {
        public PropertiesURI(String... path) { super(Account.User.Properties.getDefaultInstance(), path); }
    }

    public static class RecoveryCodeURI extends URI<RecoveryCodeURI, Account.User.RecoveryCode>
    {
        public RecoveryCodeURI(String... path) { super(Account.User.RecoveryCode.getDefaultInstance(), path); }
    }

    public static class SamlURI extends URI<SamlURI, Account.AuthDomain.Saml>
    {
        public SamlURI(String... path) { super(Account.AuthDomain.Saml.getDefaultInstance(), path); }
    }

    public static class ScreenNameURI extends URI<ScreenNameURI, Account.User.ScreenName>
    {
        public ScreenNameURI(String... path) { super(Account.User.ScreenName.getDefaultInstance(), path); }
    }

    public static class SecretKeyURI extends URI<SecretKeyURI, Account.SecretKey>
    {
        public SecretKeyURI(String... path) { super(Account.SecretKey.getDefaultInstance(), path); }
    }

    public static class SecurityQAURI extends URI<SecurityQAURI, Account.User.SecurityQA>
    {
        public SecurityQAURI(String... path) { super(Account.User.SecurityQA.getDefaultInstance(), path); }
    }

    public static class TemplateURI extends URI<TemplateURI, Account.AppAccount.Template>
    {
        public TemplateURI(String... path) { super(Account.AppAccount.Template.getDefaultInstance(), path); }
    }

    public static class TokenPairAuthTokenURI extends URI<TokenPairAuthTokenURI, Account.User.UserAllDomainsToken.TokenPairAuthToken>
    {
        public TokenPairAuthTokenURI(String... path) { super(Account.User.UserAllDomainsToken.TokenPairAuthToken.getDefaultInstance(), path); }
    }

    public static class TrustedDomainURI extends URI<TrustedDomainURI, Account.User.TrustedDomain>
    {
        public TrustedDomainURI(String... path) { super(Account.User.TrustedDomain.getDefaultInstance(), path); }
    }

    /**
     * UserURI paths come from user(), ending USER, zuid, then the zuid or null.
     */
    public static class UserURI extends URI<UserURI, Account.User>
    {
        public UserURI(String... path) { super(Account.User.getDefaultInstance(), path); }
    }

    public static class UserAccountsPropertiesURI extends URI<UserAccountsPropertiesURI, Account.User.UserAccountsProperties>
    {
        public UserAccountsPropertiesURI(String... path) { super(Account.User.UserAccountsProperties.getDefaultInstance(), path); }
    }

    public static class UserAllDomainsTokenURI extends URI<UserAllDomainsTokenURI, Account.User.UserAllDomainsToken>
    {
        public UserAllDomainsTokenURI(String... path) { super(Account.User.UserAllDomainsToken.getDefaultInstance(), path); }
    }

    public static class UserAuthorizedIpURI extends URI<UserAuthorizedIpURI, Account.User.UserAuthorizedIp>
    {
        public UserAuthorizedIpURI(String... path) { super(Account.User.UserAuthorizedIp.getDefaultInstance(), path); }
    }

    public static class UserBaseDomainTokenURI extends URI<UserBaseDomainTokenURI, Account.User.UserAllDomainsToken.UserBaseDomainToken>
    {
        public UserBaseDomainTokenURI(String... path) { super(Account.User.UserAllDomainsToken.UserBaseDomainToken.getDefaultInstance(), path); }
    }

    public static class UserDeviceURI extends URI<UserDeviceURI, Account.User.UserDevice>
    {
        public UserDeviceURI(String... path) { super(Account.User.UserDevice.getDefaultInstance(), path); }
    }

    public static class UserEmailURI extends URI<UserEmailURI, Account.User.UserEmail>
    {
        public UserEmailURI(String... path) { super(Account.User.UserEmail.getDefaultInstance(), path); }
    }

    public static class UserLocationURI extends URI<UserLocationURI, Account.User.UserLocation>
    {
        public UserLocationURI(String... path) { super(Account.User.UserLocation.getDefaultInstance(), path); }
    }

    public static class UserMobileURI extends URI<UserMobileURI, Account.User.UserMobile>
    {
        public UserMobileURI(String... path) { super(Account.User.UserMobile.getDefaultInstance(), path); }
    }

    public static class UserPhotoURI extends URI<UserPhotoURI, Account.User.UserPhoto>
    {
        public UserPhotoURI(String... path) { super(Account.User.UserPhoto.getDefaultInstance(), path); }
    }

    public static class UserSecretKeyURI extends URI<UserSecretKeyURI, Account.User.UserSecretKey>
    {
        public UserSecretKeyURI(String... path) { super(Account.User.UserSecretKey.getDefaultInstance(), path); }
    }

    public static class UserServiceDetailsURI extends URI<UserServiceDetailsURI, Account.User.UserServiceDetails>
    {
        public UserServiceDetailsURI(String... path) { super(Account.User.UserServiceDetails.getDefaultInstance(), path); }
    }

    public static class UserSystemPropertiesURI extends URI<UserSystemPropertiesURI, Account.User.UserSystemProperties>
    {
        public UserSystemPropertiesURI(String... path) { super(Account.User.UserSystemProperties.getDefaultInstance(), path); }
    }

    public static class UserTokenPairDetailsURI extends URI<UserTokenPairDetailsURI, Account.User.UserAllDomainsToken.UserTokenPairDetails>
    {
        public UserTokenPairDetailsURI(String... path) { super(Account.User.UserAllDomainsToken.UserTokenPairDetails.getDefaultInstance(), path); }
    }

    public static class UserVerificationCodeURI extends URI<UserVerificationCodeURI, Account.User.UserVerificationCode>
    {
        public UserVerificationCodeURI(String... path) { super(Account.User.UserVerificationCode.getDefaultInstance(), path); }
    }

    // ---- account level ----

    public static AccountURI getAccountURI() { return new AccountURI(path("ACCOUNT", null)); }
    /**
     * A null zaid gives the same all-accounts path as the no-argument form: ACCOUNT, zaid, null.
     */
    public static AccountURI getAccountURI(String zaid) { return new AccountURI(path("ACCOUNT", zaid)); }

    /**
     * The long zoid fills the zaid slot as text: 42 and "c" give ACCOUNT, zaid, 42,
     * ACCOUNTCONFIGURATION, config_name, c.
     */
    public static AccountConfigurationURI getAccountConfigurationURI(long zoid, String configName) { return new AccountConfigurationURI(path("ACCOUNT", zoid, "ACCOUNTCONFIGURATION", configName)); }

    public static AppAccountURI getAppAccountURI(String zaid, String zaaid) { return new AppAccountURI(path("ACCOUNT", zaid, "APPACCOUNT", zaaid)); }

    /**
     * The short form passes a null zid, naming every member of that app service.
     */
    public static AccountMemberURI getAccountMemberURI(String zaid, String zaaid, String appName) { return getAccountMemberURI(zaid, zaaid, appName, null); }
    /**
     * Four levels: ACCOUNT by zaid, APPACCOUNT by zaaid, APPACCOUNTSERVICE by app_name, then
     * ACCOUNTMEMBER by zid.
     */
    public static AccountMemberURI getAccountMemberURI(String zaid, String zaaid, String appName, String zid) { return new AccountMemberURI(path("ACCOUNT", zaid, "APPACCOUNT", zaaid, "APPACCOUNTSERVICE", appName, "ACCOUNTMEMBER", zid)); }

    /**
     * A null template name names every template of the app account.
     */
    public static TemplateURI getTemplateURI(String zaid, String zaaid) { return getTemplateURI(zaid, zaaid, null); }
    public static TemplateURI getTemplateURI(String zaid, String zaaid, String templateName) { return new TemplateURI(path("ACCOUNT", zaid, "APPACCOUNT", zaaid, "TEMPLATE", templateName)); }

    public static AuthDomainURI getAuthDomainURI(String zaid) { return getAuthDomainURI(zaid, null); }
    public static AuthDomainURI getAuthDomainURI(String zaid, String domainName) { return new AuthDomainURI(path("ACCOUNT", zaid, "AUTHDOMAIN", domainName)); }

    public static AuthDomainPolicyURI getAuthDomainPolicyURI(String zaid, String domainName, String policyName) { return new AuthDomainPolicyURI(path("ACCOUNT", zaid, "AUTHDOMAIN", domainName, "AUTHDOMAINPOLICY", policyName)); }

    /**
     * The apiKey argument fills the auth_secret key column of the domain's AUTHSECRET level.
     */
    public static AuthSecretURI getAuthSecretURI(String zaid, String domainName, String apiKey) { return new AuthSecretURI(path("ACCOUNT", zaid, "AUTHDOMAIN", domainName, "AUTHSECRET", apiKey)); }

    /**
     * This form always passes a null from_ip, so it names every authorized IP of the domain.
     */
    public static AuthorizedIpURI getAuthorizedIpURI(String zaid, String domainName) { return new AuthorizedIpURI(path("ACCOUNT", zaid, "AUTHDOMAIN", domainName, "AUTHORIZEDIP", null)); }

    /**
     * e.g. "7" and "d" give ACCOUNT, zaid, 7, AUTHDOMAIN, domain_name, d, MFAPOLICY, domain_name,
     * d.
     */
    public static MFAPolicyURI getMFAPolicyURI(String zaid, String domainName) { return new MFAPolicyURI(path("ACCOUNT", zaid, "AUTHDOMAIN", domainName, "MFAPOLICY", null)); }

    /**
     * Unlike the other short forms, the null key here goes through computeAutoPermaLink before it
     * reaches path.
     */
    public static OpenIdURI getOpenIdURI(String zaid, String domainName) { return getOpenIdURI(zaid, domainName, null); }
    /** keyed by the permalink of the open id (a permalink is its own permalink), while the record's open_id keeps the id itself */
    public static OpenIdURI getOpenIdURI(String zaid, String domainName, String openId) { return new OpenIdURI(path("ACCOUNT", zaid, "AUTHDOMAIN", domainName, "OPENID", AccountsUtil.computeAutoPermaLink(openId))); }

    public static PasswordPolicyURI getPasswordPolicyURI(long zoid, String domainName) { return getPasswordPolicyURI(String.valueOf(zoid), domainName); }
    /**
     * The policy level repeats the domain key: "7" and "d" give ACCOUNT, zaid, 7, AUTHDOMAIN,
     * domain_name, d, PASSWORDPOLICY, domain_name, d.
     */
    public static PasswordPolicyURI getPasswordPolicyURI(String zaid, String domainName) { return new PasswordPolicyURI(path("ACCOUNT", zaid, "AUTHDOMAIN", domainName, "PASSWORDPOLICY", null)); }

    /**
     * The long zoid reaches path as is and is turned to text there, so zoid 42 gives the key "42",
     * just as a string "42" would.
     */
    public static SamlURI getSamlURI(long zoid, String domainName) { return new SamlURI(path("ACCOUNT", zoid, "AUTHDOMAIN", domainName, "SAML", null)); }

    public static CaptchaURI getCaptchaURI(String space) { return getCaptchaURI(space, null); }
    /**
     * The space name takes the zaid slot, e.g. "system" and digest x give ACCOUNT, zaid, system,
     * CAPTCHA, digest, x.
     */
    public static CaptchaURI getCaptchaURI(String space, String digest) { return new CaptchaURI(path("ACCOUNT", space, "CAPTCHA", digest)); }

    /**
     * With "system", as Confirmation calls it, the DIGEST level has a null key, naming the
     * collection rather than one digest.
     */
    public static DigestURI getDigestURI(String space) { return getDigestURI(space, null); }
    public static DigestURI getDigestURI(String space, String digest) { return new DigestURI(path("ACCOUNT", space, "DIGEST", digest)); }

    public static DomainURI getDomainURI(String zaid, String domain) { return new DomainURI(path("ACCOUNT", zaid, "DOMAIN", domain)); }

    /**
     * Only this long form names every invitation; it turns zoid into text and passes a null email.
     */
    public static InvitationURI getInvitationURI(long zoid) { return getInvitationURI(String.valueOf(zoid), null); }
    public static InvitationURI getInvitationURI(String zaid, String emailId) { return new InvitationURI(path("ACCOUNT", zaid, "INVITATION", emailId)); }

    public static LocationURI getLocationURI(String zaid, String locationName) { return new LocationURI(path("ACCOUNT", zaid, "LOCATION", locationName)); }

    public static SecretKeyURI getSecretKeyURI(String space) { return getSecretKeyURI(space, null); }
    /**
     * A null key label names every secret key of the space.
     */
    public static SecretKeyURI getSecretKeyURI(String space, String keyLabel) { return new SecretKeyURI(path("ACCOUNT", space, "SECRETKEY", keyLabel)); }

    // ---- groups ----

    public static GroupURI getGroupURI(long zaid) { return getGroupURI(String.valueOf(zaid)); }
    /**
     * A null zgid names every group of the account.
     */
    public static GroupURI getGroupURI(String zaid) { return getGroupURI(zaid, null); }
    /**
     * The long zgid becomes text first, so 3 gives GROUP, zgid, 3.
     */
    public static GroupURI getGroupURI(String zaid, long zgid) { return getGroupURI(zaid, String.valueOf(zgid)); }
    public static GroupURI getGroupURI(String zaid, String zgid) { return new GroupURI(path("ACCOUNT", zaid, "GROUP", zgid)); }

    public static GroupInvitationURI getGroupInvitationURI(String zaid, long zgid) { return getGroupInvitationURI(zaid, String.valueOf(zgid)); }
    /**
     * The GROUPINVITATION key is null here, naming every invitation of the group; the keyed form
     * takes the invited address.
     */
    public static GroupInvitationURI getGroupInvitationURI(String zaid, String zgid) { return new GroupInvitationURI(path("ACCOUNT", zaid, "GROUP", zgid, "GROUPINVITATION", null)); }
    /**
     * zgid stays a long here and path turns it into text, so the path matches the string form.
     */
    public static GroupInvitationURI getGroupInvitationURI(String zaid, long zgid, String emailId) { return new GroupInvitationURI(path("ACCOUNT", zaid, "GROUP", zgid, "GROUPINVITATION", emailId)); }

    /**
     * GROUPLOGO has no key of its own, so the path ends GROUPLOGO, zgid, then the group id again.
     */
    public static GroupLogoURI getGroupLogoURI(String zaid, long zgid) { return new GroupLogoURI(path("ACCOUNT", zaid, "GROUP", zgid, "GROUPLOGO", null)); }

    public static GroupMemberURI getGroupMemberURI(String zaid, long zgid) { return getGroupMemberURI(zaid, String.valueOf(zgid)); }
    /**
     * A null zuid at the member level names every member of the group.
     */
    public static GroupMemberURI getGroupMemberURI(String zaid, String zgid) { return new GroupMemberURI(path("ACCOUNT", zaid, "GROUP", zgid, "GROUPMEMBER", null)); }
    public static GroupMemberURI getGroupMemberURI(String zaid, long zgid, long zuid) { return getGroupMemberURI(zaid, zgid, String.valueOf(zuid)); }
    /**
     * e.g. "7", 3 and "5" give ACCOUNT, zaid, 7, GROUP, zgid, 3, GROUPMEMBER, zuid, 5.
     */
    public static GroupMemberURI getGroupMemberURI(String zaid, long zgid, String zuid) { return new GroupMemberURI(path("ACCOUNT", zaid, "GROUP", zgid, "GROUPMEMBER", zuid)); }

    public static GroupPropertiesURI getGroupPropertiesURI(String zaid, String zgid) { return getGroupPropertiesURI(zaid, zgid, null); }
    /**
     * A null property name names every property of the group.
     */
    public static GroupPropertiesURI getGroupPropertiesURI(String zaid, String zgid, String propName) { return new GroupPropertiesURI(path("ACCOUNT", zaid, "GROUP", zgid, "GROUPPROPERTIES", propName)); }

    public static ParentGroupURI getParentGroupURI(String zaid, long zgid) { return getParentGroupURI(zaid, String.valueOf(zgid)); }
    /**
     * The parent_zgid key is always null here, so the URI names every parent group of the group.
     */
    public static ParentGroupURI getParentGroupURI(String zaid, String zgid) { return new ParentGroupURI(path("ACCOUNT", zaid, "GROUP", zgid, "PARENTGROUP", null)); }

    // ---- users ----

    public static UserURI getUserURI(long zaid) { return getUserURI(String.valueOf(zaid)); }
    /**
     * user(zaid, null) gives ACCOUNT, zaid, then the zaid, then USER, zuid, null, which names
     * every user of the account.
     */
    public static UserURI getUserURI(String zaid) { return new UserURI(user(zaid, null)); }
    /**
     * path turns the long zuid into text, so 5 gives USER, zuid, 5.
     */
    public static UserURI getUserURI(String zaid, long zuid) { return new UserURI(user(zaid, zuid)); }
    public static UserURI getUserURI(String zaid, String zuid) { return new UserURI(user(zaid, zuid)); }

    /**
     * The int address type becomes the address_type key, e.g. 1 gives ADDRESS, address_type, 1.
     */
    public static AddressURI getAddressURI(String zaid, long zuid, int addressType) { return new AddressURI(user(zaid, zuid, "ADDRESS", addressType)); }
    public static AddressURI getAddressURI(String zaid, String zuid, int addressType) { return new AddressURI(user(zaid, zuid, "ADDRESS", addressType)); }

    /**
     * A null password id names every app password of the user.
     */
    public static AppPasswordURI getAppPasswordURI(String zaid, long zuid) { return getAppPasswordURI(zaid, zuid, null); }
    public static AppPasswordURI getAppPasswordURI(String zaid, long zuid, String passwordId) { return new AppPasswordURI(user(zaid, zuid, "APPPASSWORD", passwordId)); }

    /**
     * The short forms pass a null token, naming every auth token of the user.
     */
    public static AuthTokenURI getAuthTokenURI(String zaid, long zuid) { return getAuthTokenURI(zaid, zuid, null); }
    public static AuthTokenURI getAuthTokenURI(String zaid, long zuid, String token) { return new AuthTokenURI(user(zaid, zuid, "AUTHTOKEN", token)); }
    public static AuthTokenURI getAuthTokenURI(String zaid, String zuid) { return getAuthTokenURI(zaid, zuid, null); }
    public static AuthTokenURI getAuthTokenURI(String zaid, String zuid, String token) { return new AuthTokenURI(user(zaid, zuid, "AUTHTOKEN", token)); }

    /**
     * zuid may be a string or a long. AUTHTOKENDETAILS repeats the token key, so "7", 5 and t give
     * ACCOUNT, zaid, 7, USER, zuid, 5, AUTHTOKEN, token, t, AUTHTOKENDETAILS, token, t.
     */
    public static AuthTokenDetailsURI getAuthTokenDetailsURI(String zaid, Object zuid, String token) { return new AuthTokenDetailsURI(user(zaid, zuid, "AUTHTOKEN", token, "AUTHTOKENDETAILS", null)); }

    /**
     * The mobile argument fills the mobile_screen_name key column.
     */
    public static MobileScreenNameURI getMobileScreenNameURI(String zaid, long zuid, String mobile) { return new MobileScreenNameURI(user(zaid, zuid, "MOBILESCREENNAME", mobile)); }

    /**
     * PASSWORD has no key of its own and repeats the user's: ACCOUNT, zaid, 7, USER, zuid, 5,
     * PASSWORD, zuid, 5.
     */
    public static PasswordURI getPasswordURI(String zaid, long zuid) { return new PasswordURI(user(zaid, zuid, "PASSWORD", null)); }
    public static PasswordURI getPasswordURI(String zaid, String zuid) { return new PasswordURI(user(zaid, zuid, "PASSWORD", null)); }

    /**
     * The long time becomes the key text, e.g. 1000 gives PASSWORDHISTORY, modified_time, 1000.
     */
    public static PasswordHistoryURI getPasswordHistoryURI(String zaid, long zuid, long modifiedTime) { return new PasswordHistoryURI(user(zaid, zuid, "PASSWORDHISTORY", modifiedTime)); }
    /**
     * The string form always names the whole history.
     */
    public static PasswordHistoryURI getPasswordHistoryURI(String zaid, String zuid) { return new PasswordHistoryURI(user(zaid, zuid, "PASSWORDHISTORY", null)); }

    /**
     * PREFERENCE, like PASSWORD, ends with the user's zuid repeated.
     */
    public static PreferenceURI getPreferenceURI(String zaid, long zuid) { return new PreferenceURI(user(zaid, zuid, "PREFERENCE", null)); }
    public static PreferenceURI getPreferenceURI(String zaid, String zuid) { return new PreferenceURI(user(zaid, zuid, "PREFERENCE", null)); }

    /**
     * A null property name names every property of the user.
     */
    public static PropertiesURI getPropertiesURI(String zaid, long zuid) { return getPropertiesURI(zaid, zuid, null); }
    public static PropertiesURI getPropertiesURI(String zaid, long zuid, String propName) { return new PropertiesURI(user(zaid, zuid, "PROPERTIES", propName)); }

    /**
     * The long form always names every recovery code; only the string form can name one code.
     */
    public static RecoveryCodeURI getRecoveryCodeURI(String zaid, long zuid) { return new RecoveryCodeURI(user(zaid, zuid, "RECOVERYCODE", null)); }
    public static RecoveryCodeURI getRecoveryCodeURI(String zaid, String zuid) { return getRecoveryCodeURI(zaid, zuid, null); }
    public static RecoveryCodeURI getRecoveryCodeURI(String zaid, String zuid, String code) { return new RecoveryCodeURI(user(zaid, zuid, "RECOVERYCODE", code)); }

    /**
     * A null screen name names every screen name of the user.
     */
    public static ScreenNameURI getScreenNameURI(String zaid, long zuid) { return getScreenNameURI(zaid, zuid, null); }
    public static ScreenNameURI getScreenNameURI(String zaid, long zuid, String screenName) { return new ScreenNameURI(user(zaid, zuid, "SCREENNAME", screenName)); }
    public static ScreenNameURI getScreenNameURI(String zaid, String zuid) { return getScreenNameURI(zaid, zuid, null); }
    public static ScreenNameURI getScreenNameURI(String zaid, String zuid, String screenName) { return new ScreenNameURI(user(zaid, zuid, "SCREENNAME", screenName)); }

    /**
     * Always the whole set of security questions; no form takes a question key.
     */
    public static SecurityQAURI getSecurityQAURI(String zaid, long zuid) { return new SecurityQAURI(user(zaid, zuid, "SECURITYQA", null)); }

    public static TrustedDomainURI getTrustedDomainURI(String zaid, long zuid) { return getTrustedDomainURI(zaid, zuid, null); }
    /**
     * A null domain names every trusted domain of the user.
     */
    public static TrustedDomainURI getTrustedDomainURI(String zaid, long zuid, String domain) { return new TrustedDomainURI(user(zaid, zuid, "TRUSTEDDOMAIN", domain)); }

    /**
     * USERACCOUNTSPROPERTIES is a single record, so its path ends with the user's zuid repeated.
     */
    public static UserAccountsPropertiesURI getUserAccountsPropertiesURI(String zaid, String zuid) { return new UserAccountsPropertiesURI(user(zaid, zuid, "USERACCOUNTSPROPERTIES", null)); }

    public static UserAllDomainsTokenURI getUserAllDomainsTokenURI(String zaid, long zuid) { return getUserAllDomainsTokenURI(zaid, zuid, null); }
    /**
     * The token fills USERALLDOMAINSTOKEN's key; the short forms pass null to name every such
     * token.
     */
    public static UserAllDomainsTokenURI getUserAllDomainsTokenURI(String zaid, long zuid, String token) { return new UserAllDomainsTokenURI(user(zaid, zuid, "USERALLDOMAINSTOKEN", token)); }
    public static UserAllDomainsTokenURI getUserAllDomainsTokenURI(String zaid, String zuid) { return getUserAllDomainsTokenURI(zaid, zuid, null); }
    public static UserAllDomainsTokenURI getUserAllDomainsTokenURI(String zaid, String zuid, String token) { return new UserAllDomainsTokenURI(user(zaid, zuid, "USERALLDOMAINSTOKEN", token)); }

    /**
     * Two levels below the user: the all-domains token by token, then the pair token by
     * auth_token.
     */
    public static TokenPairAuthTokenURI getTokenPairAuthTokenURI(String zaid, long zuid, String token, String authToken) { return new TokenPairAuthTokenURI(user(zaid, zuid, "USERALLDOMAINSTOKEN", token, "TOKENPAIRAUTHTOKEN", authToken)); }
    /**
     * A null auth token names every pair token under the given token.
     */
    public static TokenPairAuthTokenURI getTokenPairAuthTokenURI(String zaid, String zuid, String token) { return getTokenPairAuthTokenURI(zaid, zuid, token, null); }
    public static TokenPairAuthTokenURI getTokenPairAuthTokenURI(String zaid, String zuid, String token, String authToken) { return new TokenPairAuthTokenURI(user(zaid, zuid, "USERALLDOMAINSTOKEN", token, "TOKENPAIRAUTHTOKEN", authToken)); }

    /**
     * The base_domain_token key is always null here, naming every base-domain token under the
     * given token.
     */
    public static UserBaseDomainTokenURI getUserBaseDomainTokenURI(String zaid, String zuid, String token) { return new UserBaseDomainTokenURI(user(zaid, zuid, "USERALLDOMAINSTOKEN", token, "USERBASEDOMAINTOKEN", null)); }

    /**
     * USERTOKENPAIRDETAILS repeats the token key: USERALLDOMAINSTOKEN, token, t,
     * USERTOKENPAIRDETAILS, token, t.
     */
    public static UserTokenPairDetailsURI getUserTokenPairDetailsURI(String zaid, long zuid, String token) { return new UserTokenPairDetailsURI(user(zaid, zuid, "USERALLDOMAINSTOKEN", token, "USERTOKENPAIRDETAILS", null)); }

    public static UserAuthorizedIpURI getUserAuthorizedIpURI(String zaid, long zuid) { return getUserAuthorizedIpURI(zaid, zuid, null); }
    /**
     * A null fromIp names every authorized IP entry of the user.
     */
    public static UserAuthorizedIpURI getUserAuthorizedIpURI(String zaid, long zuid, String fromIp) { return new UserAuthorizedIpURI(user(zaid, zuid, "USERAUTHORIZEDIP", fromIp)); }

    /**
     * Always every device of the user; no device_id is ever given.
     */
    public static UserDeviceURI getUserDeviceURI(String zaid, long zuid) { return new UserDeviceURI(user(zaid, zuid, "USERDEVICE", null)); }

    public static UserEmailURI getUserEmailURI(String zaid, long zuid) { return getUserEmailURI(zaid, zuid, null); }
    /**
     * A null emailId names every address of the user.
     */
    public static UserEmailURI getUserEmailURI(String zaid, long zuid, String emailId) { return new UserEmailURI(user(zaid, zuid, "USEREMAIL", emailId)); }
    public static UserEmailURI getUserEmailURI(String zaid, String zuid) { return getUserEmailURI(zaid, zuid, null); }
    public static UserEmailURI getUserEmailURI(String zaid, String zuid, String emailId) { return new UserEmailURI(user(zaid, zuid, "USEREMAIL", emailId)); }

    /**
     * USERLOCATION is a single record, so both forms end with the zuid repeated.
     */
    public static UserLocationURI getUserLocationURI(String zaid, long zuid) { return new UserLocationURI(user(zaid, zuid, "USERLOCATION", null)); }
    public static UserLocationURI getUserLocationURI(String zaid, String zuid) { return new UserLocationURI(user(zaid, zuid, "USERLOCATION", null)); }

    public static UserMobileURI getUserMobileURI(String zaid, long zuid) { return getUserMobileURI(zaid, zuid, null); }
    public static UserMobileURI getUserMobileURI(String zaid, long zuid, String mobile) { return new UserMobileURI(user(zaid, zuid, "USERMOBILE", mobile)); }
    /**
     * The string form has no keyed variant and always names every mobile of the user.
     */
    public static UserMobileURI getUserMobileURI(String zaid, String zuid) { return new UserMobileURI(user(zaid, zuid, "USERMOBILE", null)); }

    /**
     * USERPHOTO is a single record, so the path ends USERPHOTO, zuid, then the zuid again.
     */
    public static UserPhotoURI getUserPhotoURI(String zaid, long zuid) { return new UserPhotoURI(user(zaid, zuid, "USERPHOTO", null)); }

    public static UserSecretKeyURI getUserSecretKeyURI(String zaid, long zuid) { return getUserSecretKeyURI(zaid, zuid, null); }
    /**
     * tokenId fills the token_id key, the same column that RESOURCE.USERSECRETKEY.TOKEN_ID names
     * for criteria.
     */
    public static UserSecretKeyURI getUserSecretKeyURI(String zaid, long zuid, String tokenId) { return new UserSecretKeyURI(user(zaid, zuid, "USERSECRETKEY", tokenId)); }

    /**
     * The int serviceId fills the app_id key column, e.g. 12 gives USERSERVICEDETAILS, app_id, 12.
     */
    public static UserServiceDetailsURI getUserServiceDetailsURI(String zaid, String zuid, int serviceId) { return new UserServiceDetailsURI(user(zaid, zuid, "USERSERVICEDETAILS", serviceId)); }

    /**
     * USERSYSTEMPROPERTIES is a single record, so both forms end with the zuid repeated.
     */
    public static UserSystemPropertiesURI getUserSystemPropertiesURI(String zaid, long zuid) { return new UserSystemPropertiesURI(user(zaid, zuid, "USERSYSTEMPROPERTIES", null)); }
    public static UserSystemPropertiesURI getUserSystemPropertiesURI(String zaid, String zuid) { return new UserSystemPropertiesURI(user(zaid, zuid, "USERSYSTEMPROPERTIES", null)); }

    /**
     * The vcid argument fills the key column of the same name.
     */
    public static UserVerificationCodeURI getUserVerificationCodeURI(String zaid, long zuid, String vcid) { return new UserVerificationCodeURI(user(zaid, zuid, "USERVERIFICATIONCODE", vcid)); }

    /** the tables of the account resources and the columns that criteria and ordering name */
    public static final class RESOURCE
    {
        /**
         * table() returns the same name registered in the static block, so criteria built from it
         * match the table names in paths.
         */
        public static final class ACCOUNT
        {
            public static String table() { return "ACCOUNT"; }
        }

        public static final class APPPASSWORD
        {
            /**
             * APPPASSWORD paths are keyed by password_id, so key_label is an ordinary column, not
             * the path key.
             */
            public static final Column KEY_LABEL = new Column("APPPASSWORD", "key_label");
        }

        public static final class AUTHDOMAIN
        {
            /**
             * domain_name is also the key column of AUTHDOMAIN paths.
             */
            public static final Column DOMAIN_NAME = new Column("AUTHDOMAIN", "domain_name");
        }

        public static final class AUTHTOKEN
        {
            /**
             * AUTHTOKEN paths are keyed by token, so token_id and the other columns here are
             * ordinary columns, not the path key.
             */
            public static final Column CREATED_TIME = new Column("AUTHTOKEN", "created_time");
            public static final Column IS_ONE_TIME_TOKEN = new Column("AUTHTOKEN", "is_one_time_token");
            public static final Column SERVICE_DOMAIN = new Column("AUTHTOKEN", "service_domain");
            public static final Column TOKEN_ID = new Column("AUTHTOKEN", "token_id");
            public static final Column TOKEN_TYPE = new Column("AUTHTOKEN", "token_type");
        }

        public static final class AUTHTOKENDETAILS
        {
            public static String table() { return "AUTHTOKENDETAILS"; }
        }

        public static final class DIGEST
        {
            public static final Column DIGEST_TYPE = new Column("DIGEST", "digest_type");
        }

        public static final class GROUP
        {
            public static final Column CREATED_TIME = new Column("GROUP", "created_time");
            public static final Column GROUP_TYPE = new Column("GROUP", "group_type");
        }

        public static final class GROUPINVITATION
        {
            public static String table() { return "GROUPINVITATION"; }
            /**
             * invite_email_id is also the path key of GROUPINVITATION.
             */
            public static final Column INVITE_EMAIL_ID = new Column("GROUPINVITATION", "invite_email_id");
            public static final Column INVITE_STATUS = new Column("GROUPINVITATION", "invite_status");
            public static final Column INVITE_ZUID = new Column("GROUPINVITATION", "invite_zuid");
        }

        public static final class GROUPMEMBER
        {
            public static String table() { return "GROUPMEMBER"; }
            public static final Column TYPE = new Column("GROUPMEMBER", "type");
            /**
             * zuid is also the key column that GROUPMEMBER paths use.
             */
            public static final Column ZUID = new Column("GROUPMEMBER", "zuid");
        }

        public static final class OPENID
        {
            public static String table() { return "OPENID"; }
            /**
             * OPENID paths are keyed by open_id_link, so these are ordinary columns.
             */
            public static final Column EMAIL_ID = new Column("OPENID", "email_id");
            public static final Column IDP = new Column("OPENID", "idp");
            public static final Column ZUID = new Column("OPENID", "zuid");
        }

        public static final class PARENTGROUP
        {
            public static String table() { return "PARENTGROUP"; }
        }

        public static final class PASSWORDHISTORY
        {
            /**
             * modified_time is also the column that keys PASSWORDHISTORY paths.
             */
            public static final Column MODIFIED_TIME = new Column("PASSWORDHISTORY", "modified_time");
        }

        public static final class SCREENNAME
        {
            public static String table() { return "SCREENNAME"; }
            public static final Column IS_LOGIN_NAME = new Column("SCREENNAME", "is_login_name");
        }

        public static final class SECURITYQA
        {
            public static String table() { return "SECURITYQA"; }
        }

        public static final class TOKENPAIRAUTHTOKEN
        {
            public static String table() { return "TOKENPAIRAUTHTOKEN"; }
            public static final Column CREATED_DOMAIN = new Column("TOKENPAIRAUTHTOKEN", "created_domain");
            public static final Column TYPE = new Column("TOKENPAIRAUTHTOKEN", "type");
        }

        public static final class USER
        {
            public static String table() { return "USER"; }
            public static final Column USER_STATUS = new Column("USER", "user_status");
            public static final Column ZUID = new Column("USER", "zuid");
        }

        public static final class USERALLDOMAINSTOKEN
        {
            /**
             * token is also the path key of USERALLDOMAINSTOKEN.
             */
            public static final Column TOKEN = new Column("USERALLDOMAINSTOKEN", "token");
        }

        public static final class USERAUTHORIZEDIP
        {
            /**
             * to_ip is not the path key; USERAUTHORIZEDIP paths are keyed by from_ip.
             */
            public static final Column TO_IP = new Column("USERAUTHORIZEDIP", "to_ip");
        }

        public static final class USERBASEDOMAINTOKEN
        {
            public static String table() { return "USERBASEDOMAINTOKEN"; }
            public static final Column BASE_DOMAIN_TOKEN = new Column("USERBASEDOMAINTOKEN", "base_domain_token");
        }

        public static final class USEREMAIL
        {
            public static String table() { return "USEREMAIL"; }
            public static final Column IS_PRIMARY = new Column("USEREMAIL", "is_primary");
        }

        public static final class USERMOBILE
        {
            public static final Column IS_PRIMARY = new Column("USERMOBILE", "is_primary");
            public static final Column IS_VERIFIED = new Column("USERMOBILE", "is_verified");
            /**
             * mobile is also the key column of USERMOBILE paths.
             */
            public static final Column MOBILE = new Column("USERMOBILE", "mobile");
        }

        public static final class USERSECRETKEY
        {
            public static final Column IS_PRIMARY = new Column("USERSECRETKEY", "is_primary");
            public static final Column IS_VERIFIED = new Column("USERSECRETKEY", "is_verified");
            /**
             * token_id is the key column that USERSECRETKEY paths use.
             */
            public static final Column TOKEN_ID = new Column("USERSECRETKEY", "token_id");
        }

        public static final class USERTOKENPAIRDETAILS
        {
            /**
             * USERTOKENPAIRDETAILS is null-keyed in the static block, and only its table name is
             * given here.
             */
            public static String table() { return "USERTOKENPAIRDETAILS"; }
        }
    }
}
