package com.zoho.iam2.rest;
import com.adventnet.iam.Group;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.UserPreference;
import com.adventnet.iam.api.UserInternalAPI;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.servlet.PasswordValidator;
import com.adventnet.zoho.Cacheable;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.accounts.TokenPairManager;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.resource.Criteria;
import com.zoho.resource.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implements the user lookups of UserInternalAPI by reading account resources over the REST proto
 * layer and converting them with ProtoToZliteUtil. Most methods rethrow an IAMException unchanged
 * and wrap any other exception as Z101, so callers only ever see IAMException.
 */
public class UserAPIRestProtoImpl extends Cacheable implements UserInternalAPI
{
    private static final Logger LOGGER = Logger.getLogger(UserAPIRestProtoImpl.class.getName());

    public UserEmail getEmail(long ZUID, String emailId) throws IAMException
    {
        try
        {
            if (emailId == null)
            {
                throw new IAMException(IAMException.IAMErrorCode.U102);
            }
            
            String zuid = String.valueOf(ZUID);
            
            // A value without '@' is treated as a screen name and read from the screen-name
            // resource. Anything else is read as a user email.
            if (emailId.indexOf('@') == -1)
            {
                URI uri = Accounts.setPath(Accounts.RESOURCE.ACCOUNT.table()+"."+Accounts.RESOURCE.USER.table(), zuid, Accounts.RESOURCE.USER.table(), zuid, Accounts.RESOURCE.SCREENNAME.table(), emailId);

                AccountsProto.Account.User.ScreenName sn = (AccountsProto.Account.User.ScreenName) RestProtoUtil.GET(uri);
    
                return ProtoToZliteUtil.toUserEmail(sn, zuid);
            }
            else
            {
                URI uri = Accounts.setPath(Accounts.RESOURCE.ACCOUNT.table()+"."+Accounts.RESOURCE.USER.table(), zuid, Accounts.RESOURCE.USER.table(), zuid, Accounts.RESOURCE.USEREMAIL.table(), emailId);
                
                AccountsProto.Account.User.UserEmail ue = (AccountsProto.Account.User.UserEmail) RestProtoUtil.GET(uri);
    
                return ProtoToZliteUtil.toUserEmail(ue, zuid);
            }
        }
        catch (Exception ex)
        {
            if(ex instanceof IAMException)
            {
                throw (IAMException) ex;
            }
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

    public List<Group> getInvitedGroups(long ZUID) throws IAMException
    {
        try
        {
            String zaid = RestProtoUtil.getZAIDFromZUID(String.valueOf(ZUID));

            // An unknown user gives null. A known user with no pending IAM group invitations also
            // gives null, never an empty list.
            if(zaid == null)
            {
                return null;
            }

            List<Group> grpList = null;

            // Get the invited groups
            Criteria c = new Criteria(Accounts.RESOURCE.GROUPINVITATION.INVITE_ZUID, ZUID).and(new Criteria(Accounts.RESOURCE.GROUPINVITATION.INVITE_STATUS, "0")).and(new Criteria(Accounts.RESOURCE.GROUP.GROUP_TYPE, AccountsConstants.GroupType.IAM.getType()));

            Accounts.GroupURI uri = Accounts.getGroupURI(AccountsConstants.PERSONAL_GROUP_SPACE).getQueryString().setCriteria(c).build();
            
            // With lazy group loading on, groups are fetched bare. Otherwise the URI is extended
            // so sub-resources come back in the same call.
            AccountsProto.Account.Group[] grps = Util.isEnabledLazyGroupLoading() ? RestProtoUtil.<AccountsProto.Account.Group[]>GETS(uri) : RestProtoUtil.<AccountsProto.Account.Group[]>GETS(ProtoToZliteUtil.toGroupURIWithSubResources(uri));

            if (grps != null && grps.length > 0)
            {
                grpList = new ArrayList<Group>(grps.length);
                for (AccountsProto.Account.Group grp : grps)
                {
                    grpList.add(ProtoToZliteUtil.toGroup(grp));
                }
            }
            return grpList;
        }
        catch(Exception ex)
        {
            if(ex instanceof IAMException)
            {
                throw (IAMException) ex;
            }
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }
    
    @Override
    public User getTicketUser(String ticket) throws IAMException
    {
        try
        {
            LOGGER.log(Level.FINE, "ticket : :::: :: received");
            // An empty or invalid ticket yields null rather than an exception.
            if(!Util.isValid(ticket))
            {
                return null;
            }
            // Token-pair tickets are resolved here, and both of their branches return. They never
            // fall through to the plain user-ticket lookup below.
            if(AccountsUtil.isTokenPair(ticket))
            {
                LOGGER.log(Level.FINE, "@@@TOKENPAIRVALIDATION: ticket received");
                              
                if(AccountsUtil.isTokenPairAPI(ticket))
                {
                    // API token pairs are looked up only among tokens created in the API ticket
                    // domain with the API token type. A pair from another domain resolves to null.
                    TokenPairManager.TokenPairAuthHeader header = com.zoho.accounts.internal.util.Util.getInstanceForAPITokenWithZAID(ticket, null, false);

                    Criteria c = new Criteria(Accounts.RESOURCE.TOKENPAIRAUTHTOKEN.CREATED_DOMAIN, IAMProxy.getAPITicketDomain()).and(Accounts.RESOURCE.TOKENPAIRAUTHTOKEN.TYPE, AccountsInternalConst.TokenPairAuthoTokenType.API.getIntValue());

                    AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken apiToken = Accounts.getTokenPairAuthTokenURI(header.getZaid(), header.getZuid(), "_@DOUBLE_SLASH@", header.getAuthtoken()).getQueryString().setCriteria(c).build().GET();

                    if(apiToken != null)
                    {
                        // The user is built from the stored token's parent record, not from the
                        // ZAID/ZUID parsed out of the ticket header.
                        return ProtoToZliteUtil.toUser(apiToken.getParent().getZaid(), apiToken.getParent().getZuid());
                    }

                    return null;
                }                
                else
                {
                    TokenPairManager.TokenPairAuthHeader header = TokenPairManager.TokenPairAuthHeader.getInstance(ticket, null, false);
                
                    // The browser token pair needs two steps in order. The ADT digest must resolve
                    // first, because the BDT digest is derived from it. A user is returned only if
                    // the all-domains token has at least one base-domain token matching that BDT
                    // digest.
                    String digestAdt = com.zoho.accounts.internal.util.Util.getDigestADTFromTokenPair(header);

                    if(digestAdt != null)
                    {
                        String digestBDT = com.zoho.accounts.internal.util.Util.getDigestBDTFromTokenPair(digestAdt, header.getBdtToken());
                        if(digestBDT != null)
                        {
                            AccountsProto.Account.User.UserAllDomainsToken userADT = (AccountsProto.Account.User.UserAllDomainsToken) Accounts.getUserAllDomainsTokenURI(header.getZaid(), header.getZuid(), digestAdt).addSubResource(Accounts.RESOURCE.USERBASEDOMAINTOKEN.table(), new Criteria(Accounts.RESOURCE.USERBASEDOMAINTOKEN.BASE_DOMAIN_TOKEN, digestBDT)).GET();
                            if(userADT != null && userADT.getUserBaseDomainTokenCount() > 0)
                            {
                                return ProtoToZliteUtil.toUser(userADT.getParent().getZaid(), userADT.getParent().getZuid());
                            }
                        }   
                    }
                    
                    return null;
                }
            }

            // A plain ticket is looked up by the ticket value alone, with "_@DOUBLE_SLASH@" in
            // both the ZAID and ZUID positions. The user comes from the ticket's parent ZAID and
            // its ZUID.
            AgentResourceProto.ZAID.ZUID.UserTicket ut = (AgentResourceProto.ZAID.ZUID.UserTicket) RestProtoUtil.GET(AgentResource.getUserTicketURI("_@DOUBLE_SLASH@","_@DOUBLE_SLASH@",ticket));

            if(ut == null)
            {
                return null;
            }
            
            return ProtoToZliteUtil.toUser(ut.getParent().getZaid(), ut.getZuid());
        }
        catch(Exception ex)
        {
            if(ex instanceof IAMException)
            {
                throw (IAMException) ex;
            }
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }
    
    /**
     * Delegates through Util.USERAPI rather than this instance, with internal defaulting to true.
     */
    public User getISCTicketUser(String iscTicket, long ZUID, String scope) throws IAMException
    {
        return Util.USERAPI.getISCTicketUser(iscTicket, ZUID, scope, true);
    }

    @Override
    public User getISCTicketUser(String iscTicket, long ZUID, String scope, boolean internal) throws IAMException
    {
        // A serviceID of -1 is passed when the caller gives none.
        return Util.USERAPI.getISCTicketUser(iscTicket, ZUID, scope, -1, internal);
    }

    @Override
    public User getISCTicketUser(String iscTicket, long ZUID, String scope, int serviceID, boolean internal) throws IAMException
    {
        // Only tickets that are exactly 32 characters after trimming, with a non-null scope, reach
        // the lookup. Anything else returns null without a remote call.
        if ((iscTicket == null) || (iscTicket.trim().length() != 32) || (scope == null))
        {
            return null;
        }

        AgentResourceProto.ZAID.ZUID.ISCTicket iscTkt = ProtoUtil.getISCTicket(iscTicket, serviceID,scope, internal);

        if (iscTkt != null)
        {
            long zuid = Long.parseLong(iscTkt.getZuid());

            // For internal calls the ticket must belong to the given ZUID. For non-internal calls
            // the ticket's own user is returned and ZUID is ignored.
            if (zuid == ZUID || !internal)
            {
                return Util.USERAPI.getUser(zuid);
            }
        }
        return null;
    }
    
    @Override    
    public User getUser(long zuid) throws IAMException
    {
        // -1 is the "no user" value and returns null without a lookup.
        if (zuid == -1)
        {
            return null;
        }
        final String zuidStr= String.valueOf(zuid);
        
        final String zaid=RestProtoUtil.getZAIDFromZUID(zuidStr);

        if(zaid == null)
        {
            String msg = "ZAID null for " + zuidStr;
            // The fresh Exception is logged only to record the caller's stack trace. Nothing is
            // thrown.
            LOGGER.log(Level.INFO, msg, new Exception());
            return null;
        }

        return ProtoToZliteUtil.toUser(zaid, zuidStr);
    }

    @Override
    public User getUser(String emailid) throws IAMException
    {
        if (emailid == null)
        {
            return null;
        }
        try
        {
            // The address is lowercased before both the ZUID lookup and the blocked-name check.
            emailid = emailid.toLowerCase();
            String zuid = RestProtoUtil.getZUIDFromEmail(emailid);
            if (zuid == null)
            {
                // An address with no ZUID may still be a blocked login name. In that case the user
                // is resolved by the login name taken from it.
                if (IAMUtil.isValidEmailId(emailid)) //edge case when its a blocked loginname
                {
                    String loginName = IAMUtil.getUserNameFromBlockedEmail(emailid);
                    if(IAMUtil.isValid(loginName))
                    {
                        return Util.USERAPI.getUser(loginName);
                    }
                }

                String msg = "ZAID null for " + emailid;
                LOGGER.log(Level.INFO, msg, new Exception());
                return null;
            }
            return Util.USERAPI.getUser(IAMUtil.getLong(zuid));
        }
        catch(Exception ex)
        {
            if(ex instanceof IAMException)
            {
                throw (IAMException) ex;
            }
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }
    
    @Override    
    public UserEmail getPrimaryEmail(long ZUID) throws IAMException
    {
        try
        {
            String zuid = String.valueOf(ZUID);

            // Only primary emails are requested, and the first one returned is used.
            URI uri = Accounts.setPath(Accounts.RESOURCE.ACCOUNT.table()+"."+Accounts.RESOURCE.USER.table(), zuid, Accounts.RESOURCE.USER.table(), zuid).addSubResource(Accounts.RESOURCE.USEREMAIL.table(), new Criteria(Accounts.RESOURCE.USEREMAIL.IS_PRIMARY, true));

            AccountsProto.Account.User u = (AccountsProto.Account.User) RestProtoUtil.GET(uri);

            if (u == null || u.getUserEmailCount() <= 0)
            {
                return null;
            }

            return ProtoToZliteUtil.toUserEmail(u.getUserEmail(0), zuid, u.getUserStatus());
        }
        catch(Exception ex)
        {
            if(ex instanceof IAMException)
            {
                throw (IAMException) ex;
            }
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

    @Override
    public String getUserName(long ZUID) throws IAMException
    {
        try
        {
            String zuid = String.valueOf(ZUID);

            String zaid = RestProtoUtil.getZAIDFromZUID(zuid);

            if(zaid == null)
            {
                return null;
            }

            User u = ProtoToZliteUtil.toUser(zaid, zuid);

            return u != null ? u.getLoginName() :  null;
        }
        catch(Exception ex)
        {
            if(ex instanceof IAMException)
            {
                throw (IAMException) ex;
            }
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

    @Override    
    public List<UserEmail> getUserEmail(long ZUID) throws IAMException
    {
        try
        {
            String zuid = String.valueOf(ZUID);

            // Emails and screen names are fetched in one call. Emails come first in the result,
            // then screen names. The result is null when the user is missing and empty when the
            // user has neither.
            URI uri = Accounts.setPath(Accounts.RESOURCE.ACCOUNT.table()+"."+Accounts.RESOURCE.USER.table(), zuid, Accounts.RESOURCE.USER.table(), zuid).addSubResource(Accounts.RESOURCE.USEREMAIL.table()).addSubResource(Accounts.RESOURCE.SCREENNAME.table());

            AccountsProto.Account.User u = (AccountsProto.Account.User) RestProtoUtil.GET(uri);

            List<UserEmail> l = null;

            if (u != null)
            {
                l = new ArrayList<UserEmail>(u.getUserEmailCount() + u.getScreenNameCount());

                if (u.getUserEmailCount() > 0)
                {
                    for (AccountsProto.Account.User.UserEmail ue : u.getUserEmailList())
                    {
                        l.add(ProtoToZliteUtil.toUserEmail(ue, zuid, u.getUserStatus()));
                    }
                }
                if  (u.getScreenNameCount() > 0)
                {
                    for (AccountsProto.Account.User.ScreenName scr : u.getScreenNameList())
                    {
                       l.add(ProtoToZliteUtil.toUserEmail(scr, zuid, u.getUserStatus()));
                    }
                }
            }
            return l;
        }
        catch(Exception ex)
        {
            if(ex instanceof IAMException)
            {
                throw (IAMException) ex;
            }
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

    @Override    
    public UserPreference getUserPreference(long ZUID) throws IAMException
    {
        try
        {
            String zuidStr=String.valueOf(ZUID);

            String zaid=RestProtoUtil.getZAIDFromZUID(zuidStr);

            if(zaid == null)
            {
                return null;
            }

            Accounts.PreferenceURI prefuri=Accounts.getPreferenceURI(zaid,ZUID);
            Accounts.UserPhotoURI photouri=Accounts.getUserPhotoURI(zaid,ZUID);
            
            // Photo and preference are both fetched. The result is null only if both are missing,
            // so either may reach the converter as null.
            AccountsProto.Account.User.UserPhoto p1=RestProtoUtil.GET(photouri);
            
            AccountsProto.Account.User.Preference p=RestProtoUtil.GET(prefuri);

            if(p==null && p1==null)
            {
                return null;
            }
            return ProtoToZliteUtil.toUserPreference(zuidStr, p, p1);
        }
        catch(Exception ex)
        {
            if(ex instanceof IAMException)
            {
                throw (IAMException) ex;
            }
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

    @Override
    public List<Group> getUserGroups(long ZUID) throws IAMException
    {
        // Org groups come first, then personal groups, and the personal ones are appended into the
        // org list in place. That list must therefore be mutable. The result is null only if both
        // lookups return null.
        List<Group> groupList = Util.USERAPI.getOrgGroups(ZUID);
        
        List<Group> personalGroupList = Util.USERAPI.getPersonalGroups(ZUID);
        
        if (groupList == null)
        {
            return personalGroupList;
        }
        if (personalGroupList != null)
        {
            groupList.addAll(personalGroupList);
        }
        return groupList;
    }
    
    @Override
    public List<Group> getOrgGroups(long ZUID) throws IAMException
    {
        // Offset 0 with the proxy results threshold as limit, so at most that many org groups are
        // returned.
        return Util.USERAPI.internalGetUserOrgGroups(ZUID, 0, Util.getProxyAPIResultsThreshold());
    }

    @Override
    public List<Group> getPersonalGroups(long ZUID) throws IAMException
    {
        return Util.USERAPI.internalGetUserPersonalGroups(ZUID, 0, Util.getProxyAPIResultsThreshold());
    }    

    /**
     * Sums org group ids and personal IAM group memberships. The personal part is a server-side
     * COUNT and is not capped by the results threshold, so it can exceed what getUserGroups
     * returns.
     */
    public int getUserGroupsCount(long ZUID) throws IAMException
    {
        List<Long> orgGrpIDS = Util.USERAPI.getOrgGroupIds(ZUID);
        int count = orgGrpIDS != null ? orgGrpIDS.size() : 0;

        Accounts.GroupURI uri = Accounts.getGroupURI(AccountsConstants.PERSONAL_GROUP_SPACE);

        Criteria criteria = new Criteria(Accounts.RESOURCE.GROUPMEMBER.ZUID, ZUID).and(Accounts.RESOURCE.GROUP.GROUP_TYPE, AccountsConstants.GroupType.IAM.getType());

        uri = uri.getQueryString().setCriteria(criteria).build();

        count += RestProtoUtil.COUNT(uri);

        return count;
    }
    
    public int getUserRole(long ZUID,long ZOID) throws IAMException
    {
        try
        {
            String zaid=RestProtoUtil.getZAIDFromZUID(String.valueOf(ZUID));

            AccountsProto.Account.User user=(AccountsProto.Account.User)RestProtoUtil.GET(Accounts.getUserURI(zaid,ZUID));

            // -1 when the user record is not found.
            return user != null ? user.getUserRole(): -1;
        }
        catch(Exception ex)
        {
            if(ex instanceof IAMException)
            {
                throw (IAMException) ex;
            }
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

    @Override    
    public long getZOID(long ZUID) throws IAMException
    {
        try
        {
            // -1 means "not an org user" throughout. The ZAID is returned as the ZOID only when
            // the account type is an org type.
            if(ZUID==-1)
            {
                return -1;
            }
            String zaid=RestProtoUtil.getZAIDFromZUID(String.valueOf(ZUID));

            if(zaid==null)
            {
                return -1;
            }
            AccountsProto.Account acc=(AccountsProto.Account)RestProtoUtil.GET(Accounts.getAccountURI(zaid));

            if(acc != null && AccountsConstants.AccountType.getAccountType(acc.getAccountType()).isOrg())
            {
                return Long.valueOf(zaid);
            }

            return -1;
        }
        catch(Exception ex)
        {
            if(ex instanceof IAMException)
            {
                throw (IAMException) ex;
            }
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

    @Override
    public boolean isEmailExist(String emailId) throws IAMException
    {
        // A blocked user name reports as existing even if no email record exists.
        if (IAMUtil.isValid(emailId) && Util.isUserNameBlocked(emailId))
        {
            return true;
        }
        return Util.USERAPI.getEmail(emailId)!=null;
    }

    @Override    
    public boolean isOrgUser(long ZUID) throws IAMException
    {
        return (Util.USERAPI.getZOID(ZUID)!=-1);
    }

    @Override    
    public boolean isUserExist(String userName) throws IAMException
    {
        // User existence is the same check as email existence, including blocked names.
        return Util.USERAPI.isEmailExist(userName);
    }
    
    @Override
    public boolean isUserPhotoExist(long ZUID) throws IAMException
    {
        String zaid=RestProtoUtil.getZAIDFromZUID(String.valueOf(ZUID));

        if(zaid==null)
        {
            return false;
        }
        Accounts.UserPhotoURI puri=Accounts.getUserPhotoURI(zaid,ZUID);

        AccountsProto.Account.User.UserPhoto userPhoto=RestProtoUtil.GET(puri);

        // A photo record can exist with its flag unset. Both are required for true.
        return (userPhoto != null && userPhoto.getIsPhotoExists());
    }
    
    @Override
    public boolean isValidZUID(long ZUID) throws IAMException
    {
        User user=Util.USERAPI.getUser(ZUID);
        // Users with status 3 or 4 are reported as not valid.
        return (user != null && user.getUserStatus() != 3 && user.getUserStatus() != 4);
    }

    /**
     * Auth tokens are removed only when the current user is an org admin of the same ZOID as the
     * target and the DELETE_USERAUTHTOKEN_RESETPASSWORDBYADMIN setting is on. The role check is
     * made again with different flags in the final overload.
     */
    public boolean resetPassword(long ZUID, String newPassword) throws IAMException
    {
        User user=Util.USERAPI.getUser(ZUID);
        User currentUser = IAMUtil.getCurrentUser();
        boolean removeAuthTokens=false;
        if (user == null)
        {
            throw new IAMException(IAMException.IAMErrorCode.U101);
        }
        if (!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(user, false, true))
        {
            throw new IAMException(IAMException.IAMErrorCode.ACL01);
        }
        if (currentUser != null && currentUser.isOrgAdmin() && currentUser.getZOID() == user.getZOID() && AccountsConfiguration.DELETE_USERAUTHTOKEN_RESETPASSWORDBYADMIN.toBooleanValue())
        {
            removeAuthTokens = true;
        }
        return resetPassword(ZUID, newPassword, removeAuthTokens);
    }

    public boolean resetPassword(long ZUID, String newPassword, boolean removeAuthtokens) throws IAMException
    {
        return resetPassword(ZUID, newPassword, removeAuthtokens, null);
    }

    public boolean resetPassword(long ZUID, String newPassword, boolean removeAuthTokens, String hashFunction) throws IAMException
    {
       return resetPassword(ZUID, newPassword, removeAuthTokens, hashFunction, false);
    }

    public boolean resetPassword(long ZUID, String newPassword, boolean removeAuthtokens, boolean isOTP) throws IAMException
    {
        return resetPassword(ZUID, newPassword, removeAuthtokens, null, isOTP);
    }
    
    /**
     * The checks run in order: password present, user exists, account not closed, caller role
     * allowed. Only then is the password written.
     */
    public boolean resetPassword(long ZUID, String newPassword, boolean removeAuthTokens, String hashFunction, boolean isOTP) throws IAMException
    {
        if (!Util.isValid(newPassword))
        {
            throw new IAMException(IAMException.IAMErrorCode.U110);
        }
        User user=Util.USERAPI.getUser(ZUID);
        if(user==null)
        {
            throw new IAMException(IAMException.IAMErrorCode.U101);
        }
        if(user.isClosed())
        {
            throw new IAMException(IAMException.IAMErrorCode.U127);
        }

        if(!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(user, true, true))
        {
            throw new IAMException(IAMException.IAMErrorCode.ACL01);
        }

        boolean result = false;
        try
        {
            result = CSPersistenceAPIImpl.resetPassword(ZUID, newPassword, hashFunction, isOTP);
        }
        catch(IAMException sqe)
        {
            // If PasswordValidator has a message for the error code, the exception is rethrown
            // with the same code and the password-policy message. Otherwise the original exception
            // propagates.
            if(Util.isValid(PasswordValidator.getErrorMessage(IAMUtil.getCurrentRequest(), sqe.getErrorCodeObj())))
            {
                throw new IAMException(sqe.getErrorCode(), Util.getPasswordPolicyErrorMessage(sqe.getErrorCodeObj()));
            }
            else
            {
                throw sqe;
            }
        }
        // ISC tickets and API sessions are removed only after a successful reset, and only when
        // requested.
        if(result && removeAuthTokens)
        {
            Util.AUTHAPI.deleteAllISCTicket(user.getZUID(), false);
            OAuth2Util.removeAllApiSessions(user);
        }
        return result;
    }

}
