/*
 * Wraps the resource store's URI calls so that every failure is rethrown as IAMException. On top
 * of them it builds the lookups from users, groups, app accounts and sign-in names to their
 * account (ZAID). The read helpers answer null when nothing is found, including empty result
 * arrays, and callers test for that. Where the account is unknown, paths use the wildcard key so
 * the store searches across accounts. Group membership is expanded recursively through sub-groups
 * into one ordered map, which the ID listing and the member listing share.
 */
package com.zoho.iam2.rest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.adventnet.iam.GroupMember;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.google.protobuf.Message;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import com.zoho.resource.URI;

/**
 * The calls of the resource store as the API implementations use them (store failures become IAMException: API109
 * when the store cannot serve the request, such as a missing or already existing resource, Z101 otherwise), and the
 * lookups between accounts, users, groups and their keys.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class RestProtoUtil
{
    /** the key that matches any value at its level of a path */
    private static final String ANY = "_@DOUBLE_SLASH@";
    /** GroupMember.type of a member that is itself a group */
    private static final int SUB_GROUP = 2;

    // Every wrapper below sends store failures through here, with the ResourceException kept as
    // cause: Z102 becomes API109, and any other code becomes Z101.
    private static IAMException toIAMException(ResourceException e)
    {
        return new IAMException(e.getErrorCodeObj() == ResourceException.ResourceErrorCode.Z102 ? IAMException.IAMErrorCode.API109 : IAMException.IAMErrorCode.Z101, e);
    }

    /** the resource the URI names (the first one when it names several), or null when there is none */
    public static <T> T GET(URI uri) throws IAMException
    {
        try
        {
            // The cast to T is unchecked, so a wrong type surfaces as ClassCastException where the
            // caller assigns the result.
            return (T) uri.GET();
        }
        catch (ResourceException e)
        {
            throw toIAMException(e);
        }
    }

    /** the resources the URI names, as an array of their message type, or null when there is none */
    public static <T> T GETS(URI uri) throws IAMException
    {
        try
        {
            Message[] messages = uri.GETS();
            // An empty array is returned as null, so callers need only one test for no results.
            return messages == null || messages.length == 0 ? null : (T) messages;
        }
        catch (ResourceException e)
        {
            throw toIAMException(e);
        }
    }

    /** every resource the URI names, read page by page (within the URI's limit when it has one), or null when there is none */
    public static <T> T getAllMessages(URI uri) throws IAMException
    {
        try
        {
            // Util.fetchAll does the paging; its result is cast unchecked, as in GET.
            return (T) com.zoho.accounts.internal.util.Util.fetchAll(uri);
        }
        catch (ResourceException e)
        {
            throw toIAMException(e);
        }
    }

    /** the resources the URI names from position start on, at most limit of them (all from start when limit is negative) */
    public static <T> T getAllMessages(URI uri, int start, int limit) throws IAMException
    {
        // Sets start and limit on the URI's query, then reads through the paging overload.
        return getAllMessages(uri.getQueryString().setLimit(start, limit).build());
    }

    public static long COUNT(URI uri) throws IAMException
    {
        try
        {
            // Counts the resources the URI names; failures are mapped like every other call.
            return uri.COUNT();
        }
        catch (ResourceException e)
        {
            throw toIAMException(e);
        }
    }

    /** adds the resource; the returned URI names it (getResourceInstance() is its key) */
    public static URI POST(URI uri, Message message) throws IAMException
    {
        try
        {
            return uri.POST(message);
        }
        catch (ResourceException e)
        {
            throw toIAMException(e);
        }
    }

    /** adds each given resource (null entries are skipped); the returned URI names the last one added */
    public static URI POST(URI uri, Message[] messages) throws IAMException
    {
        // messages must not be null, because its length is read before any check.
        List<Message> list = new ArrayList<>(messages.length);
        for (Message message : messages)
        {
            if (message != null)
            {
                list.add(message);
            }
        }
        try
        {
            // When every entry is null or the array is empty, nothing is sent and the given URI
            // comes back unchanged.
            return list.isEmpty() ? uri : uri.POST(list.toArray(new Message[list.size()]));
        }
        catch (ResourceException e)
        {
            throw toIAMException(e);
        }
    }

    /** sets the fields the message has on the resources the URI names; API109 when there is none */
    public static void PUT(URI uri, Message message) throws IAMException
    {
        try
        {
            uri.PUT(message);
        }
        catch (ResourceException e)
        {
            throw toIAMException(e);
        }
    }

    /** updates the resource when it exists, else adds it */
    public static void POSTonPUT(URI uri, Message message) throws IAMException
    {
        try
        {
            // A single store call decides between update and insert.
            uri.POSTONPUT(message);
        }
        catch (ResourceException e)
        {
            throw toIAMException(e);
        }
    }

    /** deletes the resources the URI names, with everything under them; false when there was none */
    public static boolean DELETE(URI uri) throws IAMException
    {
        try
        {
            return uri.DELETE();
        }
        catch (ResourceException e)
        {
            throw toIAMException(e);
        }
    }

    // ---- keys ----

    /** the account of the user, from the user when it knows it, else looked up by its ZUID */
    public static String getZAID(User user) throws IAMException
    {
        if (user == null)
        {
            return null;
        }
        // A valid ZAID on the user object is used without a store read.
        return IAMUtil.isValid(user.getZaid()) ? user.getZaid() : getZAIDFromZUID(user.getZUID());
    }

    /** the account of the current user, else the default account */
    public static String getCurrentZAID()
    {
        User user = IAMUtil.getCurrentUser();
        // Without a current user, or without a valid ZAID on it, records go to the "system"
        // account.
        return user != null && IAMUtil.isValid(user.getZaid()) ? user.getZaid() : ProtoUtil.getDefaultZAID();
    }

    public static String getZAIDFromZUID(long zuid) throws IAMException
    {
        return getZAIDFromZUID(String.valueOf(zuid));
    }

    /** the account holding the user, or null when there is no such user */
    public static String getZAIDFromZUID(String zuid) throws IAMException
    {
        AccountsProto.Account.User user = getUserByZUID(zuid);
        return user == null ? null : user.getZaid();
    }

    public static String getZAIDFromZGID(long zgid) throws IAMException
    {
        return getZAIDFromZGID(String.valueOf(zgid));
    }

    /** the account holding the group, or null when there is no such group */
    public static String getZAIDFromZGID(String zgid) throws IAMException
    {
        // An invalid id answers null without a store read.
        if (!IAMUtil.isValid(zgid))
        {
            return null;
        }
        AccountsProto.Account.Group group = GET(Accounts.getGroupURI(ANY, zgid));
        return group == null ? null : group.getZaid();
    }

    /** the account holding the app account, or null when there is no such app account */
    public static String getZAIDFromZAAID(long zaaid) throws IAMException
    {
        // Reads under any account, by the app account id alone.
        AccountsProto.Account.AppAccount appAccount = GET(Accounts.getAppAccountURI(ANY, String.valueOf(zaaid)));
        return appAccount == null ? null : appAccount.getZaid();
    }

    /** the account of that name (the agents' account-name lookup), or null */
    public static String getZAIDFromAccountName(String accountName) throws IAMException
    {
        if (!IAMUtil.isValid(accountName))
        {
            return null;
        }
        AgentResourceProto.ZAID.AccountName account = GET(AgentResource.getAccountNameURI(ANY, accountName));
        return account == null ? null : account.getZaid();
    }

    /** the ZUID of the user having the email address (or the screen name), or null */
    public static String getZUIDFromEmail(String email) throws IAMException
    {
        AgentResourceProto.ZAID.ZUID user = getActualZUIDFromUserName(email);
        return user == null ? null : user.getZuid();
    }

    /** the account and ZUID of the user signing in with the name: an email address, else a screen name; null when none has it */
    public static AgentResourceProto.ZAID.ZUID getActualZUIDFromUserName(String userName) throws IAMException
    {
        if (!IAMUtil.isValid(userName))
        {
            return null;
        }
        AccountsProto.Account.User user = null;
        // Names with '@' try the email records first. Any name that matches no email, with or
        // without '@', falls back to the screen names, so "alice" goes straight to the screen-name
        // lookup.
        if (userName.indexOf('@') != -1)
        {
            AccountsProto.Account.User.UserEmail userEmail = GET(Accounts.getUserEmailURI(ANY, ANY, userName));
            user = userEmail == null ? null : userEmail.getParent();
        }
        if (user == null)
        {
            AccountsProto.Account.User.ScreenName screenName = GET(Accounts.getScreenNameURI(ANY, ANY, userName));
            user = screenName == null ? null : screenName.getParent();
        }
        // The result carries only the user's ZAID and ZUID.
        return user == null ? null : AgentResourceProto.ZAID.ZUID.newBuilder().setZaid(user.getZaid()).setZuid(user.getZuid()).build();
    }

    // ---- users ----

    /** the user record (its parent holds the account), or null when there is no such user */
    public static AccountsProto.Account.User getUserByZUID(String zuid) throws IAMException
    {
        // An invalid ZUID answers null without a store read; otherwise the user is read under any
        // account.
        return IAMUtil.isValid(zuid) ? GET(Accounts.getUserURI(ANY, zuid)) : null;
    }

    /** the URI of the user, under the account that holds it */
    public static Accounts.UserURI getUserURI(long zuid) throws IAMException
    {
        String zaid = getZAIDFromZUID(zuid);
        // An unknown user gets the wildcard account key instead of null, so the URI is always
        // built.
        return Accounts.getUserURI(zaid == null ? ANY : zaid, zuid);
    }

    /** the URI of the auth token, whichever user it belongs to */
    public static Accounts.AuthTokenURI getAuthTokenURI(String token) throws IAMException
    {
        return Accounts.getAuthTokenURI(ANY, ANY, token);
    }

    /** when the user's password was last set, or -1 when the user or its password is missing */
    public static long getUserPasswordSetTime(long zuid) throws IAMException
    {
        String zaid = getZAIDFromZUID(zuid);
        // Without a known account, the password is not read and -1 is returned.
        AccountsProto.Account.User.Password password = zaid == null ? null : GET(Accounts.getPasswordURI(zaid, zuid));
        return password != null && password.hasModifiedTime() ? password.getModifiedTime() : -1;
    }

    /** sets the first name to the full name's first word and the last name to the rest */
    public static void setName(AccountsProto.Account.User.Builder builder, String fullName)
    {
        if (fullName == null)
        {
            return;
        }
        // Splits at the first space after trimming: " Ada  King Lovelace" gives first name Ada and
        // last name "King Lovelace". A single word gives an empty last name.
        String name = fullName.trim();
        int space = name.indexOf(' ');
        builder.setFirstName(space == -1 ? name : name.substring(0, space));
        builder.setLastName(space == -1 ? "" : name.substring(space + 1).trim());
    }

    /** the ZOID of an org account (ORG or PARTNER): its ZAID as a number; -1 for a personal or any other account */
    public static long checkPersonalAccount(AccountsProto.Account account) throws IAMException
    {
        // Util.isOrgAccount decides the type, and IAMUtil.getLong turns the ZAID into a number.
        return account != null && com.zoho.accounts.internal.util.Util.isOrgAccount(account.getAccountType()) ? IAMUtil.getLong(account.getZaid()) : -1;
    }

    // ---- the user's accounts in services ----

    /** the user's account in the service, or null when the user has none (zaid null: the user's own account) */
    public static AccountsProto.Account.User.UserServiceDetails getAccounts(String zaid, long zuid, int serviceId) throws IAMException
    {
        // A given zaid is used as is; otherwise the user's own account is looked up, and an
        // unknown user gives null.
        String accountZaid = zaid != null ? zaid : getZAIDFromZUID(zuid);
        return accountZaid == null ? null : GET(Accounts.getUserServiceDetailsURI(accountZaid, String.valueOf(zuid), serviceId));
    }

    /** the user's accounts in every service, or null when there is none (zaid null: the user's own account) */
    public static AccountsProto.Account.User.UserServiceDetails[] getAllUserServiceDetails(String zaid, long zuid) throws IAMException
    {
        String accountZaid = zaid != null ? zaid : getZAIDFromZUID(zuid);
        // Lists the USERSERVICEDETAILS children of the user through a raw path; GETS gives null
        // when there are none.
        return accountZaid == null ? null : GETS(Accounts.setPath(Accounts.RESOURCE.ACCOUNT.table(), accountZaid, Accounts.RESOURCE.USER.table(), zuid, "USERSERVICEDETAILS"));
    }

    /** creates the user's account in the service with the status; false when there is no such user */
    public static boolean createAccount(long zuid, int serviceId, int status) throws IAMException
    {
        String zaid = getZAIDFromZUID(zuid);
        if (zaid == null)
        {
            return false;
        }
        // The service id becomes the record's app id and the status its isActive value. Store
        // failures throw, for example when the record already exists.
        POST(Accounts.getUserServiceDetailsURI(zaid, String.valueOf(zuid), serviceId), AccountsProto.Account.User.UserServiceDetails.newBuilder()
                .setAppId(String.valueOf(serviceId)).setIsActive(status).setCreatedTime(System.currentTimeMillis()).build());
        return true;
    }

    // ---- group members ----

    /**
     * The IDs of the group's members, through its sub-groups: a ZUID for a user in the group itself,
     * "&lt;zuid&gt;-g-&lt;zgid&gt;" for a user in a sub-group.
     */
    public static Collection<?> loadMemberIDsWithSubGroups(String zaid, long zgid) throws IAMException
    {
        return members(zaid, zgid).keySet();
    }

    /** the group's members through its sub-groups (in the order of loadMemberIDsWithSubGroups), from start, at most limit */
    public static List<GroupMember> loadGroupMembers(String zaid, long zgid, int start, int limit) throws IAMException
    {
        // All members are gathered before paging, so every page costs a full walk of the group
        // tree.
        List<Object[]> all = new ArrayList<>(members(zaid, zgid).values());
        // Paging bounds are clamped: with 10 members, start 8 and limit 5 give members 8 and 9. A
        // negative start counts from 0, a start past the end gives an empty list, and a negative
        // limit takes the rest. The long sum keeps a large limit from overflowing int.
        int from = Math.min(Math.max(start, 0), all.size());
        int to = limit < 0 ? all.size() : (int) Math.min((long) from + limit, all.size());
        List<GroupMember> members = new ArrayList<>(to - from);
        for (Object[] member : all.subList(from, to))
        {
            // member[0] is the creator of the group in which the member was found.
            members.add(ProtoToZliteUtil.toGroupMember((String) member[0], (AccountsProto.Account.Group.GroupMember) member[1]));
        }
        return members;
    }

    /** member ID -> {creator of the member's group, member record}, for the group and its sub-groups (each group once) */
    private static Map<String, Object[]> members(String zaid, long zgid) throws IAMException
    {
        // LinkedHashMap keeps the order of discovery: members appear in store order, with each
        // sub-group's members placed where that sub-group is listed.
        Map<String, Object[]> members = new LinkedHashMap<>();
        // Shared across the recursion, so each group is walked once; this also stops cycles
        // between groups.
        Set<String> seen = new LinkedHashSet<>();
        collectMembers(zaid, String.valueOf(zgid), "", seen, members);
        return members;
    }

    private static void collectMembers(String zaid, String zgid, String suffix, Set<String> seen, Map<String, Object[]> members) throws IAMException
    {
        // The group is marked before it is read, so a missing group is not tried again.
        if (!seen.add(zgid))
        {
            return;
        }
        AccountsProto.Account.Group group = GET(Accounts.getGroupURI(zaid, zgid));
        AccountsProto.Account.Group.GroupMember[] groupMembers = getAllMessages(Accounts.getGroupMemberURI(zaid, zgid));
        // A missing group, or one without members, adds nothing.
        if (group == null || groupMembers == null)
        {
            return;
        }
        for (AccountsProto.Account.Group.GroupMember member : groupMembers)
        {
            if (member.getType() == SUB_GROUP)
            {
                // For a sub-group entry, the member's ZUID field holds the sub-group's ZGID, which
                // is read under that group's own account. A sub-group whose account cannot be
                // found is skipped.
                String subZaid = getZAIDFromZGID(member.getZuid());
                if (subZaid != null)
                {
                    // The suffix is replaced, not appended, so a user two levels down is keyed
                    // "<zuid>-g-<innermost zgid>".
                    collectMembers(subZaid, member.getZuid(), "-g-" + member.getZuid(), seen, members);
                }
            }
            else
            {
                // putIfAbsent keeps the first record for a key, so a later entry with the same ID
                // in the same group does not replace it.
                members.putIfAbsent(member.getZuid() + suffix, new Object[] { group.getCreatedBy(), member });
            }
        }
    }
}
