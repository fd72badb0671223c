package com.zoho.iam2.rest;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMException.IAMErrorCode;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Org;
import com.adventnet.iam.OrgDomain;
import com.adventnet.iam.OrgUPAuthToken;
import com.adventnet.iam.Service;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Invoker;
import com.adventnet.iam.internal.MemCacheInternalUtil;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.security.SecurityUtil;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto.Account.AppAccount;
import com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountService;
import com.zoho.accounts.AccountsProto.Account.AuthDomain.PasswordPolicy;
import com.zoho.accounts.AccountsProto.Account.User.UserAuthorizedIp;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.AgentResource.OrgUPAuthTokenURI;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.cache.MemCacheUtil;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.accounts.internal.util.ClientPortalUtil;
import com.zoho.resource.util.ThreadLocalObjects;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CSPersistenceAPIImpl 
{
	private static final Logger LOGGER = Logger.getLogger(CSPersistenceAPIImpl.class.getName());
	public static boolean isAPIAllowedForCurrentUserRole(User currentUser, User apiUser, boolean accessBySelfAllowed, boolean accessByParentAdminAllowed, String[] iamRoles) throws IAMException {
		if(!(ClientPortalUtil.isClientServer() || ClientPortalUtil.isSharedClientServer()) || !apiUser.isClientPortalUser()) {
			if(apiUser == null) {
				throw new IAMException(IAMErrorCode.U101);
			}
			boolean isAllowed = false;
			if(currentUser != null) {
				if(apiUser.isOrgUser()) {
					if(currentUser.getZOID() == apiUser.getZOID()) {
						if(currentUser.isOrgSuperAdmin()) {
							isAllowed = true;
						}
						else if(currentUser.isOrgAdmin()) {
							Org apiUserOrg = Util.ORGAPI.getOrg(apiUser.getZOID());
							// An org admin may act on any member of the same org except the org
							// contact. Only the super admin may act on the contact.
							if(apiUser.getZUID() != apiUserOrg.getOrgContact()) {
								isAllowed = true;
							}
						}
					}
					if(!isAllowed && accessByParentAdminAllowed) {
						Org apiUserOrg = Util.ORGAPI.getOrg(apiUser.getZOID());
						// A partner admin reaches users of child orgs whose parent ZAID is the
						// admin's own org. The parent org's contact is excluded unless the caller
						// is partner super admin.
						if(apiUserOrg.getParentZAID() == currentUser.getZOID()) {
							if(currentUser.isPartnerSuperAdmin()) {
								isAllowed = true;
							}
							else if(currentUser.isPartnerAdmin()) {
								Org apiUserParentOrg = Util.ORGAPI.getOrg(apiUserOrg.getParentZAID());
								if(apiUser.getZUID() != apiUserParentOrg.getOrgContact()) {
									isAllowed = true;
								}
							}
						}
					}
				}
				if(!isAllowed && apiUser.isGroup()) {
					AccountsConstants.ServiceOrgType sot = AccountsInternalConst.OrgTypeDetails.getServiceOrgTypeByZAID(apiUser.getZaid());
					// A group user is allowed if the current user is a member of the group's
					// service org type.
					isAllowed = (sot != null && Util.serviceOrgAPI.isMember(sot.getType(), apiUser.getZUID(), currentUser.getZUID()));
				}
				// Self access is tried only after the admin and group rules have failed.
				if(!isAllowed && accessBySelfAllowed) {
					isAllowed = (currentUser.getZUID() == apiUser.getZUID());
				}
				if(!isAllowed) 
				{
					// The default roles are used only when the caller passes null. An empty array
					// is passed through as given.
					if(iamRoles == null) {
						iamRoles = new String[] {"IAMAdmininistrator","IAMSupportAdmin"};
					}
					isAllowed = Util.isUserinIAMRole(currentUser, iamRoles);
				}
			}
			return isAllowed;
		}
		return true;
	}
	
	public static boolean isAPIAllowedForCurrentUserRole(User currentUser, long apiOrgId, boolean accessByParentAdminAllowed, String[] iamRoles) throws IAMException 
	{
		boolean isAllowed = checkOrgAdminPermision(currentUser, apiOrgId, accessByParentAdminAllowed);
		if(!isAllowed) 
		{
			if(iamRoles == null) {
				iamRoles = new String[] {"IAMAdmininistrator"};
			}
			isAllowed = Util.isUserinIAMRole(currentUser, iamRoles);
		}
		return isAllowed;
	}
	
	private static boolean checkOrgAdminPermision(User currentUser, long apiOrgId, boolean accessByParentAdminAllowed) throws IAMException 
	{
		boolean isAllowed = false;
		// An apiOrgId of -1 grants nothing here, leaving only the IAM role check.
		if(apiOrgId != -1) {
			isAllowed = currentUser !=null && currentUser.isOrgAdmin() && currentUser.getZOID() == apiOrgId;
			if(!isAllowed)
			{
				Org apiOrg = Util.ORGAPI.getOrg(apiOrgId);
				isAllowed =  (currentUser != null && currentUser.isPartnerAdmin() && apiOrg.getParentZAID() == currentUser.getZOID());
			}
		}
		return isAllowed;
	}
	
	public static boolean isNeededAPIAccessUserRoleValidation() 
	{
		//Services listed in this config (or "all") skip the user role check
		String servicesStr = AccountsConfiguration.getConfiguration("apiaccess.userrolecheck.disabled.services", "VirtualOffice").toLowerCase();
		String currentService = Invoker.getRequestServiceName() != null ? Invoker.getRequestServiceName() : "AaaServer";
		// Matching is a substring test on the lowercased list. With "virtualoffice,crm", service
		// "CRM" skips the check, and so does any name contained in a listed one. "all" disables it
		// for every service.
		return !"all".equals(servicesStr) && !servicesStr.contains(currentService.toLowerCase());
	}
	
	public static boolean addMemberInAppAccount(String zaid, String zaaid, long zuid, int role, boolean isUserAPIDisabledMode, String memberDefaultZaridKey, boolean isDrilldown,int zidtype) throws IAMException
	{
		if(zaid != null) 
		{
			AppAccount aa = (AppAccount) RestProtoUtil.GET(Accounts.getAppAccountURI(zaid, zaaid));
			if(aa == null) {
				return false;
			}
			User user = Util.USERAPI.getUser(zuid);
			if(user == null) {
				throw new IAMException(IAMErrorCode.U101);
			}
			// zaid must be numeric; a non-numeric value throws NumberFormatException out of this
			// method.
			long orgId = Long.parseLong(zaid);
			// A user outside any org joins this org only in drilldown mode. A user of another org
			// is always rejected.
			if(!user.isOrgUser()) {
				if(!isDrilldown) {
					throw new IAMException(IAMErrorCode.SORG113);
				}
				// The role given to assignUserToOrg is 0 unless isUserAPIDisabledMode is set. In
				// that mode role 2 is lowered to 1 and other values pass through, e.g. 2 -> 1, 1
				// -> 1, 0 -> 0.
				Util.USERAPI.assignUserToOrg(zuid, orgId, isUserAPIDisabledMode ? (role==2 ? 1 : role) : 0, false,true);
			}
			else if(user.getZOID() != orgId) {
				throw new IAMException(IAMErrorCode.SORG114);
			}

			String zarid = null;
			String roleName = memberDefaultZaridKey;
			if(roleName == null)
			{
				// Role codes: 2 is SuperAdmin, 1 is Admin, any other value is User. A non-null
				// memberDefaultZaridKey overrides them.
				if(role == 2) {
					roleName = "SuperAdmin";
				}
				else if(role == 1) {
					roleName = "Admin";
				}
				else {
					roleName = "User";
				}
			}

			try
			{
				zarid = ProtoUtil.getZarid(aa.getAppName(), roleName);
			}
			catch(Exception e) {
				LOGGER.log(Level.SEVERE, "@@@@SOIDTOORGMIGRATION:: Exception at getting the ZARID",e);
				// Any lookup failure is rethrown as Z101 with the app name. The original exception
				// is only logged.
				throw new IAMException(IAMErrorCode.Z101,"Exception at getting ZARID for "+aa.getAppName());
			}
			if(zarid == null) {
				LOGGER.log(Level.SEVERE, "@@@@SOIDTOORGMIGRATION:: Member ZARID not exists for this service :: {0}, Role : {1}", new Object[]{aa.getAppName(),roleName});
				throw new IAMException(IAMErrorCode.Z101,"Member ZARID not exists for "+aa.getAppName()+", Role : "+roleName);
			}
			AppAccountService.AccountMember appAccountMember =  AppAccountService.AccountMember.newBuilder()
			.setZid(String.valueOf(zuid)).setZidType("user").setZarid(zarid).build();
			if(isDrilldown)
			{
				// Drilldown writes the member by its zid with ignore.rac. The other path posts to
				// the member collection.
				RestProtoUtil.POSTonPUT(Accounts.getAccountMemberURI(zaid, zaaid, aa.getAppName(), appAccountMember.getZid()).addAttribute("ignore.rac", "true"),appAccountMember);
			}
			else {
				RestProtoUtil.POST(Accounts.getAccountMemberURI(zaid, zaaid, aa.getAppName()), appAccountMember);
			}
			return true;
		}
		return false;
	}
	
	public static boolean isEmailHostedInMail(String emailID)
	{
		if(!Util.isValid(emailID))
		{
			return false;
		}
		String emailHostedKey = getEmailHostedKeyForThreadLocalCache(emailID);
		boolean isHostedMail = false;
		try
		{
			User user = Util.USERAPI.getUser(emailID);
			String zuid = user != null ? user.getZUID() + "" : "";
			// A "false" flag for this user, set elsewhere on the thread, skips the remote call and
			// reports not hosted. It is only read after the config checks and the cached value.
			String canCheckHostedEmailAPI = (String) ThreadLocalObjects.getThreadLocal("checkmailbox_" + zuid);
			String emailExistUrl = AccountsConfiguration.getConfigurationValue("apiurl.hostedemail.availability.check");
			if (!"true".equals(AccountsConfiguration.getConfiguration("enable.hostedemail.availability.check", "false")) || emailExistUrl == null || user == null) 
			{
				return isHostedMail;
			}
			// Only the end of the try block and the catch path store a result (at the end of the
			// method). The early returns above and below leave the thread-local cache unset, so
			// later calls repeat those checks.
			String threadLocalEmailHostedCache = (String) ThreadLocalObjects.getThreadLocal(emailHostedKey);
			if(threadLocalEmailHostedCache != null)
			{
				return Boolean.valueOf(threadLocalEmailHostedCache);
			}
			if("false".equalsIgnoreCase(canCheckHostedEmailAPI))
			{
				return false; //If its not allowed we assume it is not hosted
			}
			LOGGER.log(Level.FINE, "@@@@ Hosted Email check with Mail Api started Email : {0}  @@@@", emailID);
			String orgDomainStr = emailID.split("@")[1];
			OrgDomain orgDomain = user.isOrgUser() ? Util.ORGAPI.getOrgDomain(orgDomainStr) : null;
			boolean isVerifiedDomain = orgDomain != null && orgDomain.isVerified() && orgDomain.getZOID() == user.getZOID();
			if(!isVerifiedDomain) //if not org or not verified domain or belongs to diff org leave as not hosted
			{
				return false;
			}
			String ticket = IAMUtil.getCurrentTicket();
			if(ticket == null)
			{
				// Without a ticket the remote API is not called; the cached domain-level answer is
				// returned instead.
				boolean isEmailExistsFromAnyCache = Util.isDomainHostedWithMail(orgDomainStr);
				return isEmailExistsFromAnyCache;
			}
			String params = "email=" + Util.encode(emailID) + "&mode=isemailexist&ticket=" + Util.encode(ticket);
			int timeout = 5000;
			String apiRespStr = CSUtil.connectAndPost(emailExistUrl, timeout, params, IAMUtil.getRemoteUserIPAddress(IAMUtil.getCurrentRequest()), false);
			if(apiRespStr == null) 
			{
				// No response from the mail API counts as hosted, not as unknown.
				return true;
			}
			JSONArray jsonArr = Util.isValid(apiRespStr) ? new JSONArray(apiRespStr) : null;
			// The status is read from the second element of the response array. A response with
			// fewer than two elements leaves the result false.
			if(jsonArr != null && jsonArr.length() > 1) 
			{
				JSONObject jsonObj = jsonArr.getJSONObject(1);
				String status = jsonObj != null && jsonObj.has("st") ? (String) jsonObj.get("st") : null;
				if(status == null) 
				{
					LOGGER.log(Level.INFO, "@@@@ Hosted Mail Api status return null API RESPONSE: {0}  @@@@ ", jsonObj);
				}
				isHostedMail = Util.isValid(status) && "true".equalsIgnoreCase(status.trim());
			}
			LOGGER.log(Level.INFO, "@@@@ Hosted Email check with Mail Api finished Email : {0}  @@@@ ", emailID);
		}
		catch(Exception ex)
		{
			LOGGER.log(Level.WARNING, "", ex);
			try
			{
				String orgDomainStr = emailID.split("@")[1];
				isHostedMail = Util.isDomainHostedWithMail(orgDomainStr);
			}
			catch (Exception e)
			{
				LOGGER.log(Level.WARNING, "", ex);
				isHostedMail = true; //If the domain check fails as well, assume it is hosted
			}
		}
		// Stored as "TRUE"/"FALSE"; Boolean.valueOf ignores case when it is read back.
		ThreadLocalObjects.addToThreadLocal(emailHostedKey, isHostedMail ? "TRUE" : "FALSE");
		return isHostedMail;
	}
	
	public static OrgUPAuthToken addOrgUPAuthToken(long ZUID, long ZOID, String password, int validity) throws IAMException
	{
		boolean authenticated = Util.AUTHAPI.authenticate(ZUID,password);
		if(!authenticated) {
			throw new IAMException(IAMErrorCode.U110);
		}
		Org o = Util.ORGAPI.getOrg(ZOID);
		if(o == null) {
			throw new IAMException(IAMErrorCode.O101);
		}
		return addOrgUPAuthToken(ZUID,o,validity);
	}
	
	public static boolean deleteAllOrgUPAuthToken(long ZOID) throws IAMException
	{
		OrgUPAuthTokenURI oURI = AgentResource.getOrgUPAuthTokenURI(String.valueOf(ZOID), "_@DOUBLE_SLASH@");
		return RestProtoUtil.DELETE(oURI);
	}
	
	public static OrgUPAuthToken getOrgUPAuthToken(String authToken) throws IAMException 
	{
		if(authToken != null) {
			com.zoho.accounts.AgentResourceProto.ZAID.ZUID.OrgUPAuthToken o = (com.zoho.accounts.AgentResourceProto.ZAID.ZUID.OrgUPAuthToken) RestProtoUtil.GET(AgentResource.getOrgUPAuthTokenURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@",authToken));
			return ProtoToZliteUtil.toOrgUPAuthToken(o);
		}
		return null;
	}
	
	public static OrgUPAuthToken getOrgUPAuthToken(long ZOID, long zuid, String authToken) throws IAMException
	{
		if(authToken != null) {
			String orgId = String.valueOf(ZOID);
			String userId = String.valueOf(zuid);
			com.zoho.accounts.AgentResourceProto.ZAID.ZUID.OrgUPAuthToken o = (com.zoho.accounts.AgentResourceProto.ZAID.ZUID.OrgUPAuthToken) RestProtoUtil.GET(AgentResource.getOrgUPAuthTokenURI(orgId, userId, authToken));
			return ProtoToZliteUtil.toOrgUPAuthToken(o);
		}
		return null;
	}
	
	public static long getUserIPID(User user) throws IAMException{
		if(user != null) {
			UserAuthorizedIp uaip = (UserAuthorizedIp) RestProtoUtil.GET(Accounts.getUserAuthorizedIpURI(user.getZaid(),Long.valueOf(user.getZUID())));
			// -1 means the user has no authorized IP entry, and also covers a null user.
			return uaip == null ? -1 : uaip.getIpid();
		}
		return -1;
	}

	// Tells each of the user's other services that the user is being deleted
	public static void deleteUserPrecloseNotification(long zuid)
	{
		if(!"true".equals(AccountsConfiguration.getConfiguration("iam.deleteuser.notify.service", "false")))
		{
			return;
		}
		String ticket = IAMUtil.getCurrentTicket();
		Collection<Service> serviceList = getUserServices(zuid);
		String invokeURL = "&userdb=DELETE&closedusernotify=true&ZUID=" + zuid + "&ticket=" + ticket;
		String iamservice = Util.getIAMServiceName();
		if(serviceList == null)
		{
			LOGGER.log(Level.WARNING, "@@@IAM_INFO_REMOTE_SERVICE_NOTIFICATION Skipped - No used services found for the user ZUID {0}", Long.valueOf(zuid));
			return;
		}
		for(Service service : serviceList)
		{
			// IAM's own service is never notified. Null entries are skipped.
			if(service != null && !iamservice.equals(service.getServiceName()))
			{
				try
				{
					String url = service.getWebUrl() + "/internal/iamcontrolurl?iamcontrol=true&iscsignature=" + SecurityUtil.sign("iam") + invokeURL;
					Properties props = Util.getResponseAsProperties(url);
					// A missing RESULT parses as false and is logged as a failure. Each service's
					// exception is caught, so one failure does not stop the rest.
					if(Boolean.parseBoolean(props.getProperty("RESULT")))
					{
						LOGGER.log(Level.FINE, "Remote Service notification successful : {0}", service.getWebUrl());
						continue;
					}
					LOGGER.log(Level.WARNING, "Remote Service notification failed : {0}", service.getWebUrl());
				}
				catch(Exception e)
				{
					LOGGER.log(Level.WARNING, null, e);
				}
			}
		}
	}

	private static String getEmailHostedKeyForThreadLocalCache(String email)
	{
		return "thread_local_hosted_"+email;
	}
	
	public static boolean isPasswordPolicyMatches(String zuid, String password) throws IAMException {
		// Only the first policy in the ordered list is applied. A null or empty list falls back to
		// the no-policy rules.
		ArrayList<PasswordPolicy> pps = getAllPasswordPoliciesInOrder(IAMUtil.getLong(RestProtoUtil.getZAIDFromZUID(zuid)), IAMUtil.getLong(zuid));
		PasswordPolicy pp = null;
		if(pps != null && pps.size() > 0) {
			pp = pps.get(0);
		}
		return isPasswordPolicyMatches(pp,password);
	}
	
	public static boolean isPasswordPolicyMatches(long ZOID, String password) throws IAMException
	{
		Org org = Util.ORGAPI.getOrg(ZOID);
		if(org == null) {
			throw new IAMException(IAMErrorCode.O101);
		}
		PasswordPolicy passwordPolicy = (PasswordPolicy) RestProtoUtil.GET(Accounts.getPasswordPolicyURI(ZOID, AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME));
		return isPasswordPolicyMatches(passwordPolicy,password);
	}
	
	public static boolean isPasswordPolicyMatches(PasswordPolicy passwordPolicy, String password) throws IAMException
	{
		try
		{
			if(!Util.isValid(password))
			{
				throw new IAMException(IAMErrorCode.U110);
			}
			else if (passwordPolicy == null)
			{
				// With no policy, length limits apply only when this config flag is "true".
				// Otherwise any non-empty password matches.
				if("true".equals(AccountsConfiguration.getConfiguration("enable.defaultpassword.len_validation" , "false"))) 
				{
					int userPasswordMinLen = Util.getUserPasswordDefaultMinLength();
					int userPasswordMaxLen = Util.getUserPasswordDefaultMaxLength();
					if(password.length()<userPasswordMinLen)
					{
						throw new IAMException(IAMErrorCode.PP101,"Password length should not be less than "+userPasswordMinLen+" character");
					}
					else if(password.length()>userPasswordMaxLen)
					{
						throw new IAMException(IAMErrorCode.PP106,"Password length should not be greater than "+userPasswordMaxLen+" character");
					}
				}
				
				return true;
			}
			// Min password length validation.
	
			if(passwordPolicy.getMinLen() > password.length()) {
				throw new IAMException(IAMErrorCode.PP101);
			}	
			// Max password length validation.
			if( passwordPolicy.getMaxLen() < password.length()) {			
				throw new IAMException(IAMErrorCode.PP106);
			}
			if(passwordPolicy.getMinSpecialChars() > 0) {
				// \p{Alnum} is ASCII-only here, so spaces, punctuation and non-ASCII letters all
				// count as special. "Ab1!é" has 2.
				int numberOfSpecialChars = password.replaceAll("\\p{Alnum}", "").length();
				if(numberOfSpecialChars < passwordPolicy.getMinSpecialChars()) {
					throw new IAMException(IAMErrorCode.PP107);
				}
			}
			
			if(passwordPolicy.getMinNumericChars() > 0) {
				int numberOfNumericChars = password.replaceAll("[^0-9]", "").length();
				if(numberOfNumericChars < passwordPolicy.getMinNumericChars()) {
					throw new IAMException(IAMErrorCode.PP108);
				}
			}
			
			if(passwordPolicy.getMixedCase() == 1) {
				// Only ASCII letters count toward mixed case. "ÉCOLE1a" passes through 'a' and the
				// ASCII capitals, not through 'É'.
				String upperCaseLetters = password.replaceAll("[^A-Z]", "");
				String lowerCaseLetters = password.replaceAll("[^a-z]", "");
				boolean containsMixedCase = (upperCaseLetters.length() > 0) && (lowerCaseLetters.length() > 0);
				if(!containsMixedCase) {
					throw new IAMException(IAMErrorCode.PP109);
				}
			}
		}
		catch(IAMException e)
		{
			// The failing policy is put on the current request so the caller can build the error
			// message. The exception is then rethrown unchanged.
			IAMUtil.getCurrentRequest().setAttribute("PASSWORD_POLICY_ERROR_MESSSAGE", passwordPolicy);
			throw e;
		}
		return true;
	}

	public static JSONArray getAllBDTDomains(String iamTicket)
	{
		try
		{
			if(iamTicket == null)
			{
				return null;
			}
			JSONArray jsonArr = new JSONArray();
			String domainStr = (String)MemCacheUtil.get(MemCacheConstants.TICKET,MemCacheConstants.getIAMTicketBDTDomainsKey(iamTicket));
			if(domainStr == null || MemCacheUtil.isNullValue(domainStr))
			{
				return null;
			}
			// Empty entries are skipped, so "a.com,,b.com" yields a.com and b.com. Each domain is
			// followed by the entries of its "<domain>_sstl7" config, trimmed.
			String domains[] = domainStr.split(",");
			for (String domain : domains) {
				if (!"".equals(domain)) {
					JSONObject json = new JSONObject();
					json.put("DOMAIN", domain).put("DOMAIN_SCHEME", true);
					jsonArr.put(json);
					String sstL7Domains = AccountsConfiguration.getConfiguration(domain+"_sstl7", null);
					if(Util.isValid(sstL7Domains))
					{
						for (String sstL7Domain : sstL7Domains.split(",")) {
							json = new JSONObject();
							json.put("DOMAIN", sstL7Domain.trim()).put("DOMAIN_SCHEME", true);
							jsonArr.put(json);
						}
					}
				}
			}
			// An empty result is returned as null, the same as a missing ticket, a cache miss or
			// an error.
			return jsonArr.length() > 0 ? jsonArr : null;
		}
		catch(Exception e)
		{
			LOGGER.log(Level.WARNING,null,e);
			return null;
		}
	}
	
	public static void removeBDTDomainFromCache(String iamTicket)
	{
		try
		{
			if(iamTicket != null)
			{
				MemCacheInternalUtil.clear(MemCacheConstants.TICKET,MemCacheConstants.getIAMTicketBDTDomainsKey(iamTicket));
			}
		}	
		catch(Exception e)
		{
			LOGGER.log(Level.WARNING,null,e);
		}
	}

	private static int authISCUsageAuditIntervalTimeInMS = 1800000;
}
