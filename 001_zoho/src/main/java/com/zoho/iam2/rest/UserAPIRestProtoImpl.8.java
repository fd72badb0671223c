package com.zoho.iam2.rest;

import com.adventnet.iam.Address;
import com.adventnet.iam.Group;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.OrgLocation;
import com.adventnet.iam.User;
import com.adventnet.iam.UserPhone;
import com.adventnet.iam.UserPreference;
import com.adventnet.iam.api.UserInternalAPI;
import com.adventnet.iam.internal.PhoneUtil;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.servlet.MobileNoValidator;
import com.adventnet.zoho.Cacheable;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.accounts.internal.OpenIDUtil;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.phone.SMS;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import com.zoho.resource.util.RESTConstants;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UserAPIRestProtoImpl extends Cacheable implements UserInternalAPI
{
    private static final Logger LOGGER = Logger.getLogger(UserAPIRestProtoImpl.class.getName());

	public boolean resetTFAByAdmin(long resetUserZuid, String currentUserPassword) throws IAMException
	{
		User user = Util.USERAPI.getUser(resetUserZuid);
		// The role check and the admin's own password check both run before anything is changed,
		// so a failure in either leaves the target user untouched.
		if ( !CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(user, true, true) )
		{
			throw new IAMException(IAMException.IAMErrorCode.ACL01);
		}
		User adminUser = IAMUtil.getCurrentUser();
		if(!Util.AUTHAPI.verifyPassword(adminUser.getPrimaryEmail(), currentUserPassword)) {
		       throw new IAMException(IAMException.IAMErrorCode.U110);
		}
    	// If TFA is already off, the preference is still reset to SMS with value 0 before TFA104
    	// is thrown, so the caller gets an error even though the stored state is normalised.
    	if(!Util.isTFAEnabled(user)){
    		CSPersistenceAPIImpl.changeTFAPreference(user.getZUID(), 0, AccountsConstants.TFAPrefOption.ENABLE_TFA_SMS);
    		throw new IAMException(IAMException.IAMErrorCode.TFA104);
    	}
    	UserPreference userPref = Util.USERAPI.getUserPreference(user.getZUID());
    	if(userPref != null)
    	{
    		String mobile; 
    		try
    		{
    		    AccountsProto.Account.User.UserMobile um = PhoneUtil.getUserTFANumber(user);
    		    // A user with no TFA mobile gets an empty string, which makes the delete below
    		    // skipped.
    		    mobile = (um != null) ? um.getMobile() : "";
    		}
    		catch (ResourceException e)
    		{
    			throw new IAMException(e.toString());
    		}
    		if(Util.isValid(mobile))
    		{
    			CSPersistenceAPIImpl.deleteUserMobile(user, mobile);
    		}
    		try
    		{
    			User currentUser = IAMUtil.getCurrentUser();
        		if(currentUser != null){
        			// When admins reset their own TFA, their current ticket is kept. Resetting
        			// another user ends all of that user's sessions.
        			if(currentUser.getZUID() == resetUserZuid){
        				Util.USERAPI.closeOtherSessions( resetUserZuid, IAMUtil.getCurrentTicket() );	
        			}
        			else{
        				Util.USERAPI.closeAllSessions( resetUserZuid );
        			}
        		}	
    		}
    		catch(Exception e)
    		{
    			// A failure to close sessions is only logged and does not stop the reset.
    			LOGGER.log(Level.WARNING,"Exception occurred while close old sessions for the ZUID "+resetUserZuid, e);
    		}
        	// Only the smart-phone and TOTP options have a secret key to delete.
        	if( userPref.getTFAPrefOption() == AccountsConstants.TFAPrefOption.ENABLE_TFA_SMART_PHONE || userPref.getTFAPrefOption() == AccountsConstants.TFAPrefOption.ENABLE_TFA_TOTP) 
        	{       
        		CSPersistenceAPIImpl.deleteUserSecretKey(user);
        	}
        	CSPersistenceAPIImpl.changeTFAPreference(user.getZUID(), 0, AccountsConstants.TFAPrefOption.ENABLE_TFA_SMS);
        	Util.clearTFACredentials(user);
        	return true;
        }
        // No preference record means nothing was reset.
        return false;
	}
	@Override
	public List<User> getUsersInternal( List<String> uniqueZuids) throws IAMException {
	    try{
	    if(uniqueZuids == null || uniqueZuids.size() < 1){
		return null;
	    }
	    List<User> userList = new ArrayList<User>(uniqueZuids.size());
	    
	    List<String> userZuidList = new ArrayList<String>(uniqueZuids.size());
	    
	    userZuidList.addAll(uniqueZuids);
	    
	    // ZUIDs grouped by the ZAID they belong to
	    HashMap<String,List<String>> map = new HashMap<String,List<String>>(uniqueZuids.size());
	    if( !userZuidList.isEmpty() ) {
		Criteria c = new Criteria(AgentResource.RESOURCE.ZUID.ZUID, Criteria.Comparator.IN, userZuidList);
		AgentResource.ZUIDURI zuidUri = AgentResource.getZUIDURI("_@DOUBLE_SLASH@").getQueryString().setCriteria(c).build();
		// This asks the ZUID-to-ZAID lookup to skip the Redis cache.
		zuidUri.addHeader(RESTConstants.HTTPHeader.IGNORE_REDISCACHE, "true");
		// ZUIDs with no matching record are dropped here without error.
		AgentResourceProto.ZAID.ZUID[] zuidObj = (AgentResourceProto.ZAID.ZUID[]) RestProtoUtil.getAllMessages(zuidUri);
		if(zuidObj != null && zuidObj.length > 0)
		{
			for (AgentResourceProto.ZAID.ZUID zuid : zuidObj)
			{
				List<String> zuidList = map.get(zuid.getZaid());
				if(zuidList == null)
				{
					zuidList = new ArrayList<String>();
					map.put(zuid.getZaid(),zuidList);
				}
				zuidList.add(zuid.getZuid());
			}
		}
	    }
	    for (Map.Entry<String, List<String>> q : map.entrySet()) {
		String zaid = q.getKey();
		List<String> zuidList = q.getValue();
		// One account fetch and one user query run per distinct ZAID, not per ZUID.
		List<User> fetchedUserList = getUsersInternalLocal(zaid,zuidList);
		if(fetchedUserList != null)
		{
			userList.addAll(fetchedUserList);
		}
	    }
	    // An empty result comes back as null, the same as empty input.
	    return userList.isEmpty() ? null : userList;
	    }
	    catch (Exception ex)
	    {
	    	if (ex instanceof IAMException)
	    	{
	    		throw (IAMException)ex;
	    	}
	    	// Any failure other than IAMException is wrapped as Z101, so callers see only
	    	// IAMException.
	    	throw new IAMException(IAMException.IAMErrorCode.Z101,ex);
	    }
	}	
	@Override
	public List<User> getUsersInternal( String zaid, List<String> zuidList) throws IAMException {
		return getUsersInternalLocal(zaid,zuidList);
	}
	
	public List<User> getUsersInternalLocal( String zaid, List<String> zuidList) throws IAMException {
    	if(zaid == null || zuidList == null){
    		return null;
    	}
		List<User> userList = new ArrayList<User>(zuidList.size());
		
		AccountsProto.Account account = (AccountsProto.Account) RestProtoUtil.GET( Accounts.getAccountURI(zaid));
		long zoid = RestProtoUtil.checkPersonalAccount(account);
	
		Criteria zuidCri = new Criteria(Accounts.RESOURCE.USER.ZUID, Criteria.Comparator.IN, (Object[]) zuidList.toArray(new String[zuidList.size()]));  
		// user status 0-3, 5, 6 or 7
		Criteria statusCri= new Criteria(Accounts.RESOURCE.USER.USER_STATUS, Criteria.Comparator.LESS_EQUALS ,3).or(Accounts.RESOURCE.USER.USER_STATUS, Criteria.Comparator.EQUALS, 5).or( 
				new Criteria(Accounts.RESOURCE.USER.USER_STATUS, Criteria.Comparator.EQUALS, 7)).or(
						new Criteria(Accounts.RESOURCE.USER.USER_STATUS, Criteria.Comparator.EQUALS, 6));
		Accounts.UserURI uuri = Accounts.getUserURI(zaid).getQueryString().setCriteria(zuidCri.and(statusCri)).build();
		
		AccountsProto.Account.User[] users = (AccountsProto.Account.User[]) RestProtoUtil.getAllMessages(ProtoToZliteUtil.toUserURIWithSubResources(uuri));
		if(users != null){
			for (AccountsProto.Account.User user : users) {
				userList.add( ProtoToZliteUtil.toUser(zaid, zoid, user, account.getParentZaid()));
			}
		}
		
		// Unlike getUsersInternal, this returns an empty list rather than null when no user
		// matches.
		return userList;
    }
	
	
	public boolean isCaptchaEnteredUser(long zuid) throws IAMException
	{
		String zuidStr = String.valueOf(zuid);
		String zaid = RestProtoUtil.getZAIDFromZUID( zuidStr);
		if(zaid != null)
		{
			AccountsProto.Account.User.UserSystemProperties u = (AccountsProto.Account.User.UserSystemProperties) (Object) RestProtoUtil.GET(Accounts.getUserSystemPropertiesURI(zaid,zuid) );
			// A missing properties record counts as not entered.
			return (u!= null) && u.getCaptchaEnteredStatus();
		}	
		return false;
	}
	public List<AccountsProto.Account.User.Properties> getUserProperties(long zuid) throws IAMException {
	
			String zuidStr = String.valueOf(zuid);
			String zaid = RestProtoUtil.getZAIDFromZUID( zuidStr);
			if(zaid != null){
				AccountsProto.Account.User.Properties[] props = (AccountsProto.Account.User.Properties[]) RestProtoUtil.GETS( Accounts.getPropertiesURI(zaid,Long.valueOf(zuid)));
				if(props != null){
					// A new list is returned, so callers can modify it without affecting the
					// array.
					return new ArrayList<AccountsProto.Account.User.Properties>(Arrays.asList(props));
				}
			}
		
		// Null covers both an unknown ZUID and a user with no properties.
		return null;
	}
	public Address getUserAddress(long zuid) throws IAMException
	{
		String zuidStr = String.valueOf(zuid);
		String zaid = RestProtoUtil.getZAIDFromZUID( zuidStr);
		if(zaid != null)
		{
			AccountsProto.Account.User.Address  address = (AccountsProto.Account.User.Address) RestProtoUtil.GET(Accounts.getAddressURI(zaid, zuidStr, 2));
			return ProtoToZliteUtil.toAddress(address);
		}
		return null;
	}
	public OrgLocation getUserWorkAddress(long zuid) throws IAMException
	{
		User user = Util.USERAPI.getUser(zuid);
		if(user != null)
		{
			if(user.isOrgUser()){
				// Org users with a named location get that org location. Everyone else, including
				// org users whose location is missing, falls back to the type 1 address.
				AccountsProto.Account.User.UserLocation usrLoc = (AccountsProto.Account.User.UserLocation) RestProtoUtil.GET( Accounts.getUserLocationURI(user.getZaid(), zuid).getQueryString().build());
				if(usrLoc!= null && IAMUtil.isValid(usrLoc.getLocationNameApl())){
					AccountsProto.Account.Location loc = (AccountsProto.Account.Location) RestProtoUtil.GET( Accounts.getLocationURI(user.getZaid(), usrLoc.getLocationNameApl()).getQueryString().build());
					if(loc!= null){
						return ProtoToZliteUtil.toOrgLocation(user.getZOID(), loc);
					}
				}
			}
			AccountsProto.Account.User.Address  address = (AccountsProto.Account.User.Address) RestProtoUtil.GET(Accounts.getAddressURI(user.getZaid(), zuid, 1));
			return ProtoToZliteUtil.toOrgLocation(user.getZOID(), address);
		}
		
		return null;
	}
	
	public UserPhone getPrimaryMobile(long zuid) throws IAMException
	{
		String zuidStr = String.valueOf(zuid);
		String zaid = RestProtoUtil.getZAIDFromZUID( zuidStr);
		if(zaid != null)
		{		
			Accounts.UserMobileURI uri = Accounts.getUserMobileURI(zaid, Long.valueOf(zuid)).getQueryString()
			.setCriteria(
					new Criteria(Accounts.RESOURCE.USERMOBILE.IS_PRIMARY, Boolean.valueOf(true)).and(Accounts.RESOURCE.USERMOBILE.IS_VERIFIED, Boolean.valueOf(true))).build();
			
			AccountsProto.Account.User.UserMobile u = (AccountsProto.Account.User.UserMobile) RestProtoUtil.GET(uri);
			
			return  ProtoToZliteUtil.toUserPhoneNumber(u);
		}
		return null;
	}
	
	
	

    
    public List<User> _getUsers( Long[] zuids) throws IAMException
    {
		if(zuids != null && zuids.length > 0){
			List<String> uniqueZuids = new ArrayList<String>(zuids.length);
			for (Long zuid : zuids) {
				// Entries of -1 are skipped and repeated ids are kept once, in first-seen order. A
				// null element throws NullPointerException when it is unboxed for this comparison.
				if(zuid != -1L){
					String zuidStr = String.valueOf( zuid );
					if(!uniqueZuids.contains( zuidStr )){
						uniqueZuids.add(zuidStr);
					}
				}
			}
			// Empty or fully filtered input still reaches getUsersInternal, which returns null for
			// an empty list.
			return Util.USERAPI.getUsersInternal( uniqueZuids );
		}    	
	    return null;	    
    }
    
    
    public Iterator<Group> getUserPersonalGroupsIterator(long zuid) throws IAMException
    {
    	// Iterator access is not offered by this implementation; the paged list methods are used
    	// instead.
    	throw new UnsupportedOperationException("VOIterator is not Supported here.");
    }

    public Iterator<Group> getUserOrgGroupsIterator(long zuid) throws IAMException
    {
    	throw new UnsupportedOperationException("VOIterator is not Supported here.");
    }

    public List<Group> getUserOrgGroups( long zuid, int start, int limit ) throws IAMException
    {
    
    	// start must be at least 0, and limit must be between 1 and the iterator threshold
    	// inclusive. Anything else fails with U122 before any lookup.
    	if( start < 0 || limit <= 0 || limit > IAMUtil.getIteratorThreshold() )
		{
			throw new IAMException( IAMException.IAMErrorCode.U122 );
		}
        return Util.USERAPI.internalGetUserOrgGroups( zuid, start, limit );
    }
    @Override
	public List<Group> internalGetUserOrgGroups( long zuid, int start, int limit ) throws IAMException
    {
	try
	{
		String zaid = RestProtoUtil.getZAIDFromZUID( zuid );
		// A ZUID with no ZAID yields null rather than an error.
		if(zaid == null){
			return null;
		}
		Accounts.GroupURI guri = Accounts.getGroupURI(zaid);
		guri.setQueryString( guri.getQueryString().setCriteria( new Criteria(Accounts.RESOURCE.GROUPMEMBER.ZUID, Long.valueOf(zuid))
												.and( new Criteria(Accounts.RESOURCE.GROUP.GROUP_TYPE, Integer.valueOf(AccountsConstants.GroupType.IAM.getType()) ).or(Accounts.RESOURCE.GROUP.GROUP_TYPE, Integer.valueOf(AccountsConstants.GroupType.DEPARTMENT.getType()))))
									.addSubResource(Accounts.RESOURCE.PARENTGROUP.table()));
		if(!Util.isEnabledLazyGroupLoading())
		{
			// Members are loaded eagerly only when lazy group loading is off.
			guri.addSubResource( Accounts.RESOURCE.GROUPMEMBER.table() );
		}
						
		
		Set<String> zgids = new HashSet<String>();
		List<Group> userGrps = new ArrayList<Group>();
		AccountsProto.Account.Group[] grps = (AccountsProto.Account.Group[]) RestProtoUtil.GETS( guri);
		userGrps = checkForLimit( ProtoToZliteUtil.toGroups(grps), zgids, userGrps, start, limit );
		
		// parent groups of the user's groups are included as well
		if( grps != null )
		{
			for (AccountsProto.Account.Group g : grps)
			{
				if( g.getParentGroupCount() > 0 )
				{
					List<com.adventnet.iam.Group> parentGroups = Util.GROUPAPI.getAllParentGroups(Long.valueOf(g.getZgid()));
					userGrps = checkForLimit( parentGroups,zgids,userGrps, start, limit);
				}
				// Parent lookups stop as soon as the page is full; checkForLimit never adds past
				// limit.
				if(userGrps.size() == limit)
				{
				    break;
				}
			}
		}
		if(userGrps.isEmpty()){
			return null;
		}
		return userGrps;
	    }
	    catch (Exception ex)
	    {
	    	if (ex instanceof IAMException)
	    	{
	    		throw (IAMException)ex;
	    	}
	    	throw new IAMException(IAMException.IAMErrorCode.Z101,ex);
	    }
	}
	// Adds groups not seen before to userGroups, skipping until start and stopping at limit
	private List<Group> checkForLimit( List<Group> grps, Set<String> zgids, List<Group> userGroups, int start, int limit) throws IAMException
	{
		// zgids is shared across calls, so a group reached both directly and through a parent is
		// counted and returned only once.
		int i = zgids.size();
		if(grps != null)
		{
			for (Group g : grps)
			{
				if( !zgids.contains( String.valueOf(g.getZGID() ) ) )
				{
					zgids.add( String.valueOf( g.getZGID() ) );
					// The count is one-based and continues from groups seen in earlier calls, so a
					// group is kept once its position reaches start. For example, with start=3 and
					// limit=2 over new groups A to E, i runs 1 to 5: C and D are kept, and the
					// call returns on reaching E.
					if( ++i >= start )
					{
						if( userGroups.size() == limit )
						{
							return userGroups;
						}
						userGroups.add( g );
					}
				}
			}
		}
		return (!userGroups.isEmpty() && userGroups != null) ? userGroups : new ArrayList<Group>();
	}
    
    public List<Group> getUserPersonalGroups(long zuid, int start, int limit ) throws IAMException
    {
    	// The same bounds apply as for org groups.
    	if( start < 0 || limit <= 0 || limit > IAMUtil.getIteratorThreshold() )
		{
			throw new IAMException( IAMException.IAMErrorCode.U122 );
		}
        return Util.USERAPI.internalGetUserPersonalGroups( zuid, start, limit );
    }
    
    @Override
	public List<Group> internalGetUserPersonalGroups( long zuid, int start, int limit ) throws IAMException
    {
    	try
	{
		Accounts.GroupURI uri = Accounts.getGroupURI(AccountsConstants.PERSONAL_GROUP_SPACE);
		Criteria criteria =  new Criteria(Accounts.RESOURCE.GROUPMEMBER.ZUID, Long.valueOf(zuid) ).and( new Criteria(Accounts.RESOURCE.GROUP.GROUP_TYPE, Integer.valueOf(AccountsConstants.GroupType.IAM.getType()) )
					.or(Accounts.RESOURCE.GROUP.GROUP_TYPE,  Integer.valueOf(AccountsConstants.GroupType.DEPARTMENT.getType())) );
		 uri = uri.getQueryString().setCriteria( criteria ).build();
		if(!Util.isEnabledLazyGroupLoading())
		{
			uri.addSubResource( Accounts.RESOURCE.GROUPMEMBER.table() );
			uri.addSubResource( Accounts.RESOURCE.GROUPINVITATION.table() );
		}
		
		// Passing -1 as start or limit fetches every match without paging. getUserPersonalGroups
		// rejects negative values, so this branch is reached only by calling this method directly.
		AccountsProto.Account.Group[] grps = (AccountsProto.Account.Group[]) ((start != -1 && limit != -1) ? RestProtoUtil.getAllMessages( uri, start, limit ) : RestProtoUtil.getAllMessages( uri ));
		if(grps != null && grps.length > 0){
			return ProtoToZliteUtil.toGroups(grps);			
		}
		return null;
	    }
	    catch (Exception ex)
	    {
	    	if (ex instanceof IAMException)
	    	{
	    		throw (IAMException)ex;
	    	}
	    	throw new IAMException(IAMException.IAMErrorCode.Z101,ex);
	    }
	}

    public Iterator<Group> getUserGroupsIterator(long zuid) throws IAMException
    {
    	throw new UnsupportedOperationException("VOIterator is not Supported here.");
    }
    

    // Returns the primary email; without one, a verified email is made primary and returned
    public String _updateAndGetPrimaryEmail(String zaid, long zuid) throws IAMException
    {
    	String semail = null;
    	AccountsProto.Account.User.UserEmail[] uemails = (AccountsProto.Account.User.UserEmail[]) RestProtoUtil.GETS(Accounts.getUserEmailURI(zaid, Long.valueOf(zuid)));
    	if(uemails != null && uemails.length > 0)
    	{
    		// The first primary email ends the loop. Without one, the last verified non-primary
    		// email wins.
    		for(AccountsProto.Account.User.UserEmail uemail : uemails)
    		{
    			if(uemail.getIsPrimary())
    			{
    				return uemail.getEmailId();
    			}
    			else if(!uemail.getIsPrimary() &&  uemail.getIsVerified())
    			{
    				semail = uemail.getEmailId();	
    			}
    		}
    		if(semail != null)
    		{
    			// The chosen verified email is stored as primary before it is returned. If no
    			// email is primary or verified, the result is null and nothing is written.
    			RestProtoUtil.PUT(Accounts.getUserEmailURI(zaid, Long.valueOf(zuid), semail), AccountsProto.Account.User.UserEmail.newBuilder().setIsPrimary(true).build());
    		}
    	}
    	return semail;
    }
    @Override
    public String sendVerificationCode(long zuid,String mobileNumber,String countryCode, String message, int type ,String vcid) throws IAMException {
       	User currentUser = IAMUtil.getCurrentUser();
    	if(currentUser != null){
    		try{
    			MobileNoValidator mnv = new MobileNoValidator(countryCode, mobileNumber);
    			// The number is checked before the user is fetched, so an invalid number fails
    			// with U116 even for an unrelated user.
    			if(!mnv.isValidMobileWithCountryCode())
    			{
    				throw new IAMException(IAMException.IAMErrorCode.U116);
    			}
				AccountsProto.Account.User u = (AccountsProto.Account.User) RestProtoUtil.GET(RestProtoUtil.getUserURI(zuid));
				// Sending is allowed only to the current user's own ZUID or to a user whose
				// account ZAID equals the current user's ZOID. Any other target returns null
				// without an error.
				if( (u != null) && ((String.valueOf(currentUser.getZUID()).equals(u.getZuid())) || u.getParent().getZaid().equals(String.valueOf(currentUser.getZOID())) ))
				{
		    		SMS.SMSType s = null;
		    		// Any type other than the verification SMS value sends a verification call.
		    		s = (type == SMS.SMSType.verification_sms.getIntegerValue())? SMS.SMSType.verification_sms :SMS.SMSType.verification_call; 
				  return SMS.sendVerificationCode(u.getParent().getZaid(), u.getZuid(),mobileNumber, countryCode,u.getLanguageCode(), u.getLanguageVariant(), message, s, vcid, AccountsInternalConst.MobileSMSUseCase.userapi_send_code) ;
				}
    		}catch (Exception ex) {
    			LOGGER.log(Level.WARNING, "@@@@Exception while send verfication code the mobile number : ", ex);
    			if(ex instanceof IAMException){
 					throw (IAMException)ex;
 				}
 				throw new IAMException(IAMException.IAMErrorCode.Z101,ex);
 			}   		    		
    	}
    	return null;
    }
    
    @Override
    public boolean verifyCode(long zuid,String code,String vcid) throws IAMException
    {
    	User currentUser = IAMUtil.getCurrentUser();
    	if(currentUser != null)
    	{
	    	boolean verify = false;	
    		User user = Util.USERAPI.getUser(zuid);
			// Without a current user, or when the role check fails, this returns false rather than
			// throwing.
			if( CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(user, true, true) )
			{
			   verify = true;
			}
			
    		if(verify)
    		{	
    			try{
    				return SMS.validateCode(String.valueOf(zuid), code, vcid);
    			}
    			catch (ResourceException ex) {
        			LOGGER.log(Level.WARNING, "@@@@Exception while verifying verfication code for the mobile number : ", ex);
        			throw new IAMException(IAMException.IAMErrorCode.Z101,ex);
    			}   		    		
    		}

    	}
    	return false;
    }
    
    @Override
    public boolean isOpenIDExists(String openid, boolean isSystemOpenID) throws IAMException
	{	
	    	try
	    	{  
	    		if(!IAMUtil.isValid(openid))
	    		{
		    		throw new IAMException(IAMException.IAMErrorCode.Z101);
		    	}
	    		return OpenIDUtil.getOpenId(openid) != null;
	    	}
	    	catch (Exception e)
	 	{
	 		LOGGER.log(Level.WARNING,"exception in open id exists check",e);
	 		// Every error, including a blank openid, makes this report true instead of throwing.
	 		return true;
	 	}	
	}

    
    @Override
    public boolean addMobileNumber(long zuid,String mobileNo,String countryCode) throws IAMException
	{
    	User currentUser = IAMUtil.getCurrentUser();
		// Only the current user can add a number, and only for their own ZUID. Any other caller
		// gets ACL01 even if the number is valid.
		if( currentUser != null && currentUser.getZUID() == zuid)
		{
			if(PhoneUtil.isValidNumber(mobileNo, countryCode)){
				return CSPersistenceAPIImpl.updateUserMobile(currentUser,countryCode, mobileNo, SMS.SMSType.verification_sms.getIntegerValue(),AccountsInternalConst.MobileSMSUseCase.userapi_addmobile);
			}
			throw new IAMException(IAMException.IAMErrorCode.U116);
		}
		throw new IAMException(IAMException.IAMErrorCode.ACL01);
	
	}
}
