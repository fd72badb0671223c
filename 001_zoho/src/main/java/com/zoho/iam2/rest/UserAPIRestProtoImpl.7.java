package com.zoho.iam2.rest;
import com.adventnet.iam.Group;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMException.IAMErrorCode;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.ISCTicket;
import com.adventnet.iam.LoginRecord;
import com.adventnet.iam.Org;
import com.adventnet.iam.OrgPolicy;
import com.adventnet.iam.PasswordPolicy;
import com.adventnet.iam.Service;
import com.adventnet.iam.User;
import com.adventnet.iam.UserAccount;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.UserPreference;
import com.adventnet.iam.VO;
import com.adventnet.iam.api.UserInternalAPI;
import com.adventnet.iam.internal.Util;
import com.adventnet.zoho.Cacheable;
import com.adventnet.zoho.SendMail;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.accounts.SystemResource;
import com.zoho.accounts.SystemResourceProto;
import com.zoho.accounts.agent.AuthUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import com.zoho.resource.URI;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONException;

public class UserAPIRestProtoImpl extends Cacheable implements UserInternalAPI {
	
	private static final Logger LOGGER = Logger.getLogger(UserAPIRestProtoImpl.class.getName());

	@Override
	public int getRemainingDaysOfPasswordExpiry(long ZUID) throws IAMException {
		User user = Util.USERAPI.getUser(ZUID);
		if (user == null) {
			throw new IAMException(IAMErrorCode.U101);
		}
		if (!user.isOrgUser()) {
			return -1;
		}
		long passwordSetTime = RestProtoUtil.getUserPasswordSetTime(ZUID);
		if (passwordSetTime == -1) {
			return -1;
		}
		
		ArrayList<AccountsProto.Account.AuthDomain.PasswordPolicy> pps = CSPersistenceAPIImpl.getAllPasswordPoliciesInOrder(user.getZOID(), user.getZUID());
		if (pps == null || pps.size() == 0) {
			return -1;
		}
		// Only the first policy in the ordered list decides expiry.
		AccountsProto.Account.AuthDomain.PasswordPolicy pp = pps.get(0);
		try {
			return AuthUtil.getRemainingDaysOfPasswordExpiry(passwordSetTime, pp.getPassExpiry());
		} catch (ResourceException e) {
			com.zoho.accounts.internal.util.Util.throwIAMException(e);
		}
		// Reached only if throwIAMException returns normally. Callers then see the same -1 as "no
		// expiry".
		return -1;
		
	}
	
	
	/**
	 * Returns false for an unknown user, a user with no org (ZOID -1), or a policy that remembers
	 * no passwords. Otherwise the oldest remembered entry is overwritten in place. For example,
	 * with entries keyed 1000, 2000 and 3000, the entry at 1000 gets the new password. With no
	 * history, nothing is written but true is still returned.
	 */
	@Override
	public boolean addPasswordHistory(long ZUID, String passInfo) throws IAMException {
		com.adventnet.iam.User user = Util.USERAPI.getUser(ZUID);
		if (user == null || user.getZOID() == -1) {
			return false;
		}
		
		PasswordPolicy policy = getPasswordPolicy(user.getZUID()+""); //NO I18N
		if (policy == null || policy.getNumberOfPasswordsToRember() <= 0) {
			return false;
		}
		
		//remove old password
		Properties props = getPasswordHistory(ZUID, policy.getNumberOfPasswordsToRember());
		long currentTime = System.currentTimeMillis();
		long lowestTime = currentTime;
		if(props != null) {
			Enumeration e=props.keys();
			while(e.hasMoreElements()){
			    // Keys are the timestamps of the remembered entries in milliseconds; the smallest
			    // is the oldest.
			    long key=VO.getLong(e.nextElement());
			    if(key < lowestTime)
			    {
			    	lowestTime = key;
			    }
			}
		}
		
		if (lowestTime != currentTime) {
			//update with old time.
			AccountsProto.Account.User.PasswordHistory ph = AccountsProto.Account.User.PasswordHistory.newBuilder()
					.setPassword(passInfo.split("\\|")[0])
					.setSalt(passInfo.split("\\|")[1]).build(); // NO I18N
			RestProtoUtil.PUT(Accounts.getPasswordHistoryURI(user.getZaid(),ZUID,lowestTime),ph);
		}
		return true;
	}


	/**
	 * Returns -1 for an invalid domain or an unknown partner. Status 0 means inactive and throws
	 * ZP101. The partner ZUID is stored as a string.
	 */
	public long getPartnerZUID(String partnerDomain) throws IAMException {
		if (Util.isValid(partnerDomain)) {
			SystemResourceProto.Partner p  = RestProtoUtil.GET(SystemResource.getPartnerURI(partnerDomain));
			if (p == null) {
				return -1;
			}
			if (p.getPartnerStatus() == 0) {
				throw new IAMException(IAMErrorCode.ZP101, "Partner Domain : "+partnerDomain+" is not active");
			}
			return Long.parseLong(p.getPartnerZuid());
			
		}
		return -1;
	}
	
	public String getPartnerDomain(Long zUID) throws IAMException {
		URI uri = SystemResource.getPartnerURI().getQueryString().setCriteria(new Criteria(SystemResource.RESOURCE.PARTNER.PARTNER_ZUID, zUID)).build();
		SystemResourceProto.Partner p  = RestProtoUtil.GET(uri);
		if (p == null) {
			return null;
		}
		if (p.getPartnerStatus() == 0) {
			throw new IAMException(IAMErrorCode.ZP101, "Partner Domain : "+p.getPartnerDomain()+" is not active");
		}
		return p.getPartnerDomain();
	}

	/**
	 * Returns null for a null or empty array. The threshold check runs before de-duplication, so
	 * repeated IDs still count toward the limit. Null and -1 entries become "" and are then
	 * dropped by isValid. First-seen order is kept.
	 */
	@Override
	public List<User> getUsers(Long[] zuids) throws IAMException {
		if(zuids == null || zuids.length < 1) {
			return null;
		}
		if(zuids.length > Util.getUsersThreshold()){
			throw new IAMException(IAMErrorCode.U122);
		}
		
		List<String> uniqueZuids = new ArrayList<String>(zuids.length);
		for (Long zuid : zuids) {
			String z = (zuid == null || zuid == -1) ? "" : String.valueOf(zuid);// NO I18N
			if (!Util.isValid(z) || uniqueZuids.contains(z)) {
				continue;
			}
			uniqueZuids.add(z);
		}
		return Util.USERAPI.getUsersInternal(uniqueZuids);
	}

	public List<LoginRecord> getLoginHistory(long zuid,int month,int start,int limit) throws IAMException
	{
		return Util.auditAPI.getUserLoginHistory(zuid,month,start,limit);
	}
	@Override
	public boolean sendResetPasswordEmail(String fromAddress, String toAddress, String subject, String message, String language, String ipAddress) throws IAMException {
		return sendResetPasswordEmail(fromAddress, toAddress, subject, message, language, ipAddress, Util.getIAMURL());
	}
	
	/**
	 * Checks run in a fixed order: IP, recipient address, user existence, role ACL, then active
	 * status. Inside the try block every exception, including an IAMException, is rewrapped as
	 * Z101.
	 */
	public boolean sendResetPasswordEmail(String fromAddress, String toAddress, String subject, String message, String language, String ipAddress, String serviceURL) throws IAMException {
		if (!IAMUtil.isIP(ipAddress)) {
				// Invalid IP Address
				throw new IAMException(IAMErrorCode.IP101);
		}
		
		if (!IAMUtil.isValidEmailId(toAddress)) {
			// Invalid EmailId
			throw new IAMException(IAMErrorCode.U104);
		}
		
		User user = Util.USERAPI.getUser(toAddress);
		
		if (user == null) {
			throw new IAMException(IAMErrorCode.U102);
		}
		
		if (!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(user, true, true)) {
			throw new IAMException(IAMErrorCode.ACL01);
		}
		
		if (!user.isActive()) {
			// User not active
			throw new IAMException(IAMErrorCode.U120);
		}
		
		// An invalid or missing sender falls back to the admin address, and a missing language
		// falls back to the user's own.
		fromAddress = IAMUtil.isValidEmailId(fromAddress) ? fromAddress : Util.getAdminEmailId();
		
		try {
			
			language = IAMUtil.isValid(language) ? language : user.getLanguage();
			language = Util.getSupportedLanguageCode(language);
			
			String encoding = Util.getCharacterSet(language);
			
			String url = Util.getResetPassordLink(user, Util.getPasswordDigestExpiryHours(), serviceURL, toAddress);
			
			// String.replace is literal and replaces every occurrence. The URL is substituted
			// before $LOGIN_NAME and $IP, so placeholder text inside the URL would also be
			// replaced.
			message = message.replace("$FULL_NAME", user.getFullName()).replace("$URL", url).replace("$LOGIN_NAME", user.getLoginName()).replace("$IP", ipAddress);
			
			SendMail.DO(fromAddress, toAddress, subject, message, encoding);
			LOGGER.log(Level.FINE, "Reset password mail sent to {0}", toAddress);	
		}
		catch (ResourceException re) {
			throw new IAMException(IAMErrorCode.Z101, re);
		}
		catch (JSONException je) {
			throw new IAMException(IAMErrorCode.Z101, je);
		}
		catch (Exception e) {
			throw new IAMException(IAMErrorCode.Z101, e);
		}
		
		return true;
	}
	

	

	/**
	 * At most one address per user: the first one flagged primary. Users with no emails are
	 * skipped. Returns null instead of an empty list.
	 */
	public List<UserEmail> getPrimaryEmails(Long[] ZUIDs) throws IAMException {
		List<User>  users = Util.USERAPI.getUsers(ZUIDs);
		if(users != null){
			List<UserEmail> userList = new ArrayList<UserEmail>(users.size());
			for(User user : users){
				if(user.getEmails() == null){
					continue;
				}
				for(UserEmail userEmail : user.getEmails()){
					if(userEmail.isPrimary()){
						userList.add(userEmail);
						break;
					}
				}
			}
			return userList.isEmpty() ? null : userList;
		}
		return null;
	}

	/**
	 * Null when the ZAID cannot be found or the lookup returns null. An empty result gives an
	 * empty list.
	 */
	@Override
	public List<String> getOpenIDEmailList(long ZUID, int idp) throws IAMException {
		String zaid = RestProtoUtil.getZAIDFromZUID(String.valueOf(ZUID));
		if(zaid == null){
			return null;
		}
		URI openiduri = Accounts.setPath(Accounts.RESOURCE.ACCOUNT.table(),zaid,Accounts.RESOURCE.USER.table(),ZUID,Accounts.RESOURCE.OPENID.table()).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.OPENID.IDP,idp)).build();
		AccountsProto.Account.AuthDomain.OpenId[] ops = RestProtoUtil.GETS(openiduri);
		List<String> openIDEmailIds = null;
		if(ops != null){
			openIDEmailIds = new ArrayList<String>();
			for(AccountsProto.Account.AuthDomain.OpenId o :ops){
				openIDEmailIds.add(o.getEmailId());
			}
		}
		return openIDEmailIds;
	}
	
	@Override
	public String getOpenIDEmail(long ZUID, int idp) throws IAMException {
		List<String> openIDEmailIds = Util.USERAPI.getOpenIDEmailList(ZUID,idp);
		if(openIDEmailIds != null && openIDEmailIds.size() > 0){
			return openIDEmailIds.get(0);
		}
		return null;
	}
	
	/**
	 * Throws rather than returning false; the only return value is true. Org users need a current
	 * user and the org policy right for the change: CHANGE_PRIMARY_EMAIL or ADD_SECONDARY_EMAIL.
	 * When role validation is needed, a non-org user may only act on their own account.
	 */
	private boolean checkEmailPolicy(User user, boolean primary) throws IAMException {
		
		if (user == null) {
			throw new IAMException(IAMErrorCode.U101);
		}
		
		if (user.isClosed()) {
			throw new IAMException(IAMErrorCode.U127);
		}
		
		User currentUser = IAMUtil.getCurrentUser();
		
		if (user.isOrgUser()) {
			
			if (currentUser == null) {
				throw new IAMException(IAMErrorCode.ACL01);
			}
			
			Org org = Util.ORGAPI.getOrg(user.getZOID());
			OrgPolicy policy = Util.ORGAPI.getOrgPolicy(org.getZOID());
			
			if (primary && !IAMUtil.checkPolicy(currentUser, org, policy, "CHANGE_PRIMARY_EMAIL")) { // No I18N
				throw new IAMException(IAMErrorCode.U114);
			}
			
			if (!primary && !IAMUtil.checkPolicy(currentUser, org, policy, "ADD_SECONDARY_EMAIL")) { // No I18N
				throw new IAMException(IAMErrorCode.U115);
			}
			
			if ((CSPersistenceAPIImpl.isNeededAPIAccessUserRoleValidation()) && (!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(user, true, true))) {
				throw new IAMException(IAMErrorCode.ACL01);
			}
			
		} else if ((CSPersistenceAPIImpl.isNeededAPIAccessUserRoleValidation()) && (currentUser == null || (currentUser.getZUID() != user.getZUID()))) {
			throw new IAMException(IAMErrorCode.ACL01);
			
		}
		
		// A secondary address can only be added once the primary one is confirmed.
		if (!primary && !user.getEmail(user.getPrimaryEmail()).isConfirmed()) {
			// Can't add new secondary email before confirming the primary one
			throw new IAMException(IAMErrorCode.U121);
		}
		
		return true;
	}


	/**
	 * A user counts as online when any user ticket resource exists for the ZUID.
	 */
	public boolean isUserOnline(long ZUID) throws IAMException {
		AgentResource.UserTicketURI uturi = AgentResource.getUserTicketURI("_@DOUBLE_SLASH@",String.valueOf(ZUID));
		return RestProtoUtil.GET(uturi) != null;
	}
	
	/**
	 * Org groups come first, then personal ones appended to the same list. The result is null only
	 * when both lookups return null.
	 */
	@Override
	public List<Long> getUserGroupIds(long ZUID) throws IAMException{
		List<Long> groupList = Util.USERAPI.getOrgGroupIds(ZUID);
		List<Long> personalGroupList = Util.USERAPI.getPersonalGroupIds(ZUID);
		if(groupList == null){
			return personalGroupList;
		}
		if(personalGroupList != null){
			groupList.addAll(personalGroupList);
		}
		return groupList;
	}
	
	@Override
	public List<Long> getOrgGroupIds(long ZUID) throws IAMException {
		String zaid = RestProtoUtil.getZAIDFromZUID(String.valueOf(ZUID));
		if(zaid != null){
			Accounts.GroupURI uri = Accounts.getGroupURI(zaid);
			// Matches groups where the user is a member and the type is IAM or DEPARTMENT.
			uri.setQueryString(uri.getQueryString().setCriteria((new Criteria(Accounts.RESOURCE.GROUPMEMBER.ZUID,ZUID)).and(new Criteria(Accounts.RESOURCE.GROUP.GROUP_TYPE,AccountsConstants.GroupType.IAM.getType()).or(Accounts.RESOURCE.GROUP.GROUP_TYPE,AccountsConstants.GroupType.DEPARTMENT.getType()))));
			return getZGIDs(uri);
		}
		return null;
	}
	
	@Override
	public List<Long> getPersonalGroupIds(long ZUID) throws IAMException {
		Accounts.GroupURI uri = Accounts.getGroupURI(AccountsConstants.PERSONAL_GROUP_SPACE);
		// Personal groups live in one shared space and are limited to the IAM type.
		Criteria criteria = new Criteria(Accounts.RESOURCE.GROUPMEMBER.ZUID,ZUID).and(Accounts.RESOURCE.GROUP.GROUP_TYPE,AccountsConstants.GroupType.IAM.getType());
		uri = uri.getQueryString().setCriteria(criteria).build();
		
		return getZGIDs(uri);
		
	}
	
	/**
	 * Collects each matched group plus all of its ancestors. The set removes repeats, so the order
	 * of the returned list is not defined. Returns null instead of an empty list.
	 */
	private List<Long> getZGIDs(Accounts.GroupURI uri) throws IAMException{
		//For getting the topmost parent
		AccountsProto.Account.Group[] grps = RestProtoUtil.getAllMessages(uri.
				addSubResource(Accounts.RESOURCE.PARENTGROUP.table()));
		if(grps == null || grps.length <= 0){
			return null;
		}
		else{
			Set<Long> groupIDS = new HashSet<Long>();
			for(AccountsProto.Account.Group g : grps){
				groupIDS.add(Long.valueOf(g.getZgid()));
				if(g.getParentGroupCount() > 0) {
					List<Group> parent_groups = new ArrayList<Group>();
					parent_groups = Util.GROUPAPI.getAllParentGroups(Long.valueOf(g.getZgid()));
					
					if(parent_groups != null && !parent_groups.isEmpty()) {
						for(Group grp : parent_groups) {
							groupIDS.add(grp.getZGID());
						}
					}
				}
			}
			return groupIDS.isEmpty() ? null : new ArrayList<Long>(groupIDS);
		}
	}
	
	@Override
	public List<ISCTicket> getAllISCTickets(long zuid, boolean internal) throws IAMException {
		try {
			// The internal flag becomes the criterion value 1 or 0. IAMException passes through
			// unchanged, and other exceptions become Z101.
			AgentResourceProto.ZAID.ZUID.ISCTicket[] its = RestProtoUtil.GETS(AgentResource.getISCTicketURI("_@DOUBLE_SLASH@",String.valueOf(zuid)).getQueryString().setOrderBy(AgentResource.RESOURCE.ISCTICKET.CREATED_TIME.column(), false).setCriteria(new Criteria(AgentResource.RESOURCE.ISCTICKET.INTERNAL,(internal ? 1 : 0))).build());
			if (its == null || its.length <= 0) {
				return null;
			}
			
			List<ISCTicket> isList = new ArrayList<ISCTicket>(its.length);
			for (AgentResourceProto.ZAID.ZUID.ISCTicket it : its) {
				isList.add(ProtoToZliteUtil.toISCTicket(it));
			}
			
			return isList;
		} catch(Exception ex){
			if(ex instanceof IAMException){
				throw (IAMException) ex;
			}
			throw new IAMException(IAMErrorCode.Z101, ex);
		}
	}

	
	public List<String> suggestUserName(String firstName, String lastName, boolean withDomain, int noOfSuggestions) throws IAMException {
		return CSPersistenceAPIImpl.suggestUserName(firstName, lastName, withDomain, noOfSuggestions);
	}
	
	public List<String> suggestUserName(String emailAddress, boolean withDomain, int noOfSuggestions) throws IAMException {
		
		if (!IAMUtil.isValidEmailId(emailAddress)) {
			throw new IAMException(IAMErrorCode.U104);
		}
		
		int atIdx = emailAddress.indexOf('@');
		
		String value1 = emailAddress.substring(0, atIdx);
		String value2 = emailAddress.substring(atIdx + 1, emailAddress.indexOf('.', atIdx));
		
		return CSPersistenceAPIImpl.suggestUserName(value1, value2, withDomain, noOfSuggestions);
	}

	@Override
	public ISCTicket getISCTicket(String iscTicket, boolean internal) throws IAMException {
		// A null or empty ticket returns null without a lookup.
		if (iscTicket != null && iscTicket.length() != 0) {
			try {
				AgentResourceProto.ZAID.ZUID.ISCTicket it = RestProtoUtil.GET(AgentResource.getISCTicketURI("_@DOUBLE_SLASH@","_@DOUBLE_SLASH@",iscTicket).getQueryString().setCriteria(new Criteria(AgentResource.RESOURCE.ISCTICKET.INTERNAL,(internal ? 1 : 0))).build());	
				return (it == null ? null : ProtoToZliteUtil.toISCTicket(it));
			} catch(Exception ex){
				if(ex instanceof IAMException){
					throw (IAMException) ex;
				}
				throw new IAMException(IAMErrorCode.Z101, ex);
			}		
		}
		return null;
	}

	/**
	 * A zuid of -1 returns null. Apps whose service is unknown are skipped. ACCOUNT_STATUS is 1
	 * only when the account exists and is enabled.
	 */
	@Override
	public List<UserAccount> getUsedAccounts(long zuid) throws IAMException {
		try {
			if (zuid == -1) {
				return null;
			}
			List<UserAccount> userAccounts = new ArrayList<UserAccount>();
			SystemResource.UserAppURI userAppURI = SystemResource.getUserAppURI().getQueryString().setCriteria(new Criteria(SystemResource.RESOURCE.USERAPP.ZUID, zuid)).build();
			SystemResourceProto.UserApp[] userApp = userAppURI.GETS();
			if (userApp == null) {
				return null;
			}
			for (SystemResourceProto.UserApp app : userApp) {
				Service service = Util.SERVICEAPI.getService(IAMUtil.getInt(app.getAppId()));
				if (service == null) {
					continue;
				}
				
				HashMap<String, Object> map = new HashMap<String, Object>(5);
				map.put("SERVICE_ID", service.getServiceId());// No I18N
				map.put("ZUID", zuid);// No I18N
				map.put("CREATED_TIME", app.getCreatedTime());// No I18N
				
				UserAccount account = Util.USERAPI.getAccount(zuid, service.getServiceId());
				map.put("ACCOUNT_STATUS", ((account != null) && (account.isEnabled())) ? 1 : 0);// No I18N
				userAccounts.add(new UserAccount(map));
			}
			
			return userAccounts;
		} catch (ResourceException e) {
			throw new IAMException(IAMErrorCode.Z101, e);
		}
	}

	@Override
	public UserAccount getUsedAccount(long zuid, String serviceName) throws IAMException {
		if (zuid == -1) {
			return null;
		}
		Service service = Util.SERVICEAPI.getService(serviceName);
		if (service == null) {
			return null;
		}
		// Goes through Util.USERAPI, not this instance, so whatever implementation is installed
		// there decides the list.
		List<UserAccount> userAccounts = Util.USERAPI.getUsedAccounts(zuid);
		
		if (userAccounts != null) {
			for (UserAccount ua : userAccounts) {
				if (ua.getServiceId() == service.getServiceId())
					return ua;
			}
		}
		
		return null;
	}
	
	/**
	 * The acting user's own password must verify, not the target user's. Org users keep two pairs
	 * of codes: with the TFA preference option on, 1 becomes 3 and 0 becomes 2; with it off, 3
	 * becomes 1 and 2 becomes 0. Any other value passes through unchanged. Non-org users collapse
	 * to 1 for input 1 or 3, and to 0 for anything else.
	 */
	public boolean changeUserTFAStatus(long changeUserZuid, String currentUserPassword, int tfaStatus) throws IAMException {
		User user = Util.USERAPI.getUser(changeUserZuid);
    	
    	if (user == null) {
    		throw new IAMException(IAMErrorCode.U101);
    	}
    	if (!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(user, true, true)) {
    		throw new IAMException(IAMErrorCode.ACL01);
    	}
    	
    	User currentUser = IAMUtil.getCurrentUser();
    	
    	if (!Util.AUTHAPI.verifyPassword(currentUser.getPrimaryEmail(), currentUserPassword)) {
    		throw new IAMException(IAMErrorCode.U110);
    	}
    	
    	if (user.isOrgUser()) {
    		boolean isTFAEnableduser = Util.USERAPI.isTFAPrefOptionEnabled(user.getZUID());
    		if (isTFAEnableduser) {
    			tfaStatus = (tfaStatus == 1 ? 3 : (tfaStatus == 0 ? 2 : tfaStatus));
    		}
    		else {
    			tfaStatus = (tfaStatus == 3 ? 1 : (tfaStatus == 2 ? 0 : tfaStatus));
    		}
    	}
    	else {
    		tfaStatus = (tfaStatus == 1 || tfaStatus == 3 ? 1 : 0);
    	}
    	// A blank preference is built when none is stored, so the TFA preference option can still
    	// be read for the final call.
    	UserPreference userPref = Util.USERAPI.getUserPreference(user.getZUID());
    	if (userPref == null) {
    		userPref = new UserPreference();
    		userPref.setZUID(user.getZUID());
    	}
    	userPref.setUserTFAStatus(tfaStatus);

    	return CSPersistenceAPIImpl.changeTFAPreference(user.getZUID(), tfaStatus, userPref.getTFAPrefOption());
	}
}
