package com.zoho.iam2.rest;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.ISCScope;
import com.adventnet.iam.internal.UserAuditTaskRunnableUpdater;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.AppResource;
import com.zoho.accounts.AppResourceProto;
import com.zoho.accounts.AuditResource;
import com.zoho.accounts.AuditResourceProto;
import com.zoho.accounts.SystemResource;
import com.zoho.accounts.SystemResourceProto;
import com.zoho.accounts.internal.OpenIDUtil;
import com.zoho.resource.Criteria;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class CSPersistenceAPIImpl  {
    private static final Logger LOGGER = Logger.getLogger(CSPersistenceAPIImpl.class.getName());
    private static Map<String, Pattern> oAuthClientCache = null;
    
    private static final String SUGGEST_FN = "$FN$";
    private static final String SUGGEST_LN = "$LN$";
    private static final String SUGGEST_RANDOM_NUMBER = "$RDM_NO$";

    /**
     * These are the templates built from the three placeholders. The first eight use names only,
     * for example $FN$.$LN$. The remaining twelve end in the random-number placeholder, for
     * example $LN$$FN$_$RDM_NO$, which gives 20 in all.
     */
    private static final List<String> USERNAME_SUGGESTION_FORMATS = Arrays.asList(SUGGEST_FN, SUGGEST_LN, SUGGEST_FN + SUGGEST_LN, SUGGEST_LN + SUGGEST_FN, SUGGEST_FN + "." + SUGGEST_LN, SUGGEST_LN + "." + SUGGEST_FN, SUGGEST_FN + "_" + SUGGEST_LN, SUGGEST_LN + "_" + SUGGEST_FN,
                                                                                 SUGGEST_FN + SUGGEST_RANDOM_NUMBER, SUGGEST_LN+SUGGEST_RANDOM_NUMBER, SUGGEST_FN + "." + SUGGEST_RANDOM_NUMBER, SUGGEST_LN + "." + SUGGEST_RANDOM_NUMBER, SUGGEST_FN + "_" + SUGGEST_RANDOM_NUMBER, SUGGEST_LN + "_" + SUGGEST_RANDOM_NUMBER,
                                                                                 SUGGEST_FN + SUGGEST_LN +SUGGEST_RANDOM_NUMBER, SUGGEST_LN + SUGGEST_FN+SUGGEST_RANDOM_NUMBER, SUGGEST_FN + SUGGEST_LN + "." + SUGGEST_RANDOM_NUMBER, SUGGEST_LN + SUGGEST_FN + "." + SUGGEST_RANDOM_NUMBER, SUGGEST_FN + SUGGEST_LN + "_" + SUGGEST_RANDOM_NUMBER, SUGGEST_LN + SUGGEST_FN + "_" + SUGGEST_RANDOM_NUMBER);

    public static Map<Integer, ISCScope> iscScopeIDToScopeCache = null;
    public static Map<String, Map<String, ISCScope>> iscServiceScopeToScopeCache = null;
    private static Map<String,String> serviceNameVsAliasNameCache = null;
  
   
    public static boolean addSystemConfiguration(String name, String value) throws Exception
    {
        AppResourceProto.App.Configuration config = AppResourceProto.App.Configuration.newBuilder().setConfigName(name).setConfigValue(value).build();
        RestProtoUtil.POST(AppResource.getConfigurationURI("AaaServer"), config);
        // This runs only after the POST returned without throwing, so a failed write leaves the
        // configuration in place.
        AccountsConfiguration.clearConfiguration();
        return true;	
    }
	
	public static boolean updateSystemConfiguration(String name, String value) throws Exception
	{
        AppResource.ConfigurationURI confUri = AppResource.getConfigurationURI("AaaServer", name);
        RestProtoUtil.PUT(confUri, AppResourceProto.App.Configuration.newBuilder().setConfigValue(value).build());
        
        // This is reached only when the PUT did not throw.
        AccountsConfiguration.clearConfiguration();
        return true;
	}
	
	public static boolean deleteSystemConfiguration(String name) throws Exception
	{
		boolean result = RestProtoUtil.DELETE(AppResource.getConfigurationURI("AaaServer", name));
		if(result)
		{
			AccountsConfiguration.clearConfiguration();
		}
		// Callers always get true here. Only the configuration clearing depends on whether the
		// DELETE succeeded.
		return true;	
	}

    public static List<Map> getSecretKey(String key) throws Exception
    {		
        // This always holds exactly one map, for the one key asked for.
        List<Map> list=new ArrayList<>(1);	
        AccountsProto.Account.SecretKey secretKey=(AccountsProto.Account.SecretKey) RestProtoUtil.GET(Accounts.getSecretKeyURI(ProtoUtil.getDefaultZAID(), key));
        list.add(ProtoToZliteUtil.toIAMSecretKeyMap(secretKey));
        return list;
    }

    /**
     * Return all secretKeys
     * @return list of records
     * @throws Exception on REST failure
     */	
    public static List<Map> getAllSecretKeys() throws Exception
    {
        AccountsProto.Account.SecretKey[] secretkeys=(AccountsProto.Account.SecretKey[]) RestProtoUtil.GETS(Accounts.getSecretKeyURI(ProtoUtil.getDefaultZAID()));
        // No keys, or a null response, gives null rather than an empty list, so callers must check
        // for null.
        if(secretkeys!=null && secretkeys.length>=1)
        {		
           List<Map> list=new ArrayList<>(secretkeys.length);
           
           for(AccountsProto.Account.SecretKey secretkey:secretkeys)
           {
               list.add(ProtoToZliteUtil.toIAMSecretKeyMap(secretkey));
           }
           return list;
        }
        return null;		
    }
    
    /**
     * Update the keylabel,validityperiod,algorithm and keylength of the secret key with the old key label.
     * @param label
     * @param vperiod
     * @param algorithm
     * @param klength
     * @param olabel
     * @return true
     * @throws Exception on REST failure
     */
    public static boolean updateSecretKey(String label ,int vperiod, String algorithm,int klength,String olabel) throws Exception
    {	
    	// The URI is keyed by the old label and the body holds the new one, so the label itself
    	// can be changed by this PUT.
    	Accounts.SecretKeyURI secretkeyuri = Accounts.getSecretKeyURI(ProtoUtil.getDefaultZAID(),olabel);
    	
    	AccountsProto.Account.SecretKey skb=AccountsProto.Account.SecretKey.newBuilder()
    					.setKeyLabel(label)
    					.setValidityPeriod(vperiod)
    					.setKeyAlgorithm(algorithm)
    					.setKeyLength(klength)
    					.build();
		
		RestProtoUtil.PUT(secretkeyuri, skb);
		
		return true;
	}
	
	
	//Listener START########################################################################################
	public static SystemResourceProto.Listener getListener(String listenerId) throws IAMException {
        // A null id returns null without any REST call.
        if(listenerId != null) {
            return (SystemResourceProto.Listener) RestProtoUtil.GET(SystemResource.getListenerURI(listenerId));
        }
        return null;
    }
	//Listener END ##########################################################################################



	
	// OPENID Start
	
	
	
	public static int addOpenId(long zuid, String openid, String email, int idpCode) throws Exception {
		// The result is always 1 once the add returns. Failures surface only as exceptions.
		String zaid = RestProtoUtil.getZAIDFromZUID(zuid);
		OpenIDUtil.addOpenId(zaid, String.valueOf(zuid), email, openid, idpCode);
        return 1;
	}
	
	public static boolean updateOpenId(String emailId, long ZUID, int idpCode, String openId) throws Exception
	{
		String zaid = RestProtoUtil.getZAIDFromZUID(ZUID);
		return updateOpenId(zaid, emailId, ZUID, idpCode, openId);
	}
	
	public static boolean updateOpenId(String zaid, String emailId, long ZUID, int idpCode, String openId) throws Exception
	{
        // The open-id URI is keyed by the permalink computed from the open id, so the same open id
        // always maps to the same record.
        String openIdPermaLink = AccountsUtil.computeAutoPermaLink(openId);
		AccountsProto.Account.AuthDomain.OpenId o = AccountsProto.Account.AuthDomain.OpenId.newBuilder()
						.setOpenId(openId)
						.setEmailId(emailId)
						.setZuid(String.valueOf(ZUID))
						.setIdp(idpCode)
						.build();
	    Accounts.getOpenIdURI(zaid, AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME, openIdPermaLink).POSTONPUT(o);
		return true;		
	}
	
	public static boolean updateOpenId(String oldOpenId, String newOpenId, String emailId,String zaid,String zuidStr,int  idpCode ) throws Exception
	{
	    // The record is found by the permalink of the old open id while the body carries the new
	    // one, so a single PUT replaces the id.
	    String oldOpenIDLink = AccountsUtil.computeAutoPermaLink(oldOpenId);
		AccountsProto.Account.AuthDomain.OpenId openid = AccountsProto.Account.AuthDomain.OpenId.newBuilder()
								.setEmailId(emailId)
								.setOpenId(newOpenId)
								.setZuid(zuidStr)
								.setIdp(idpCode)
								.build();
		Accounts.getOpenIdURI(zaid, AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME, oldOpenIDLink).PUT(openid);
		return true;
	}
	
	public static boolean deleteOpenIdZuid(long zuid, int fbconnect) throws Exception
	{
		String zaid = RestProtoUtil.getZAIDFromZUID(zuid);
		// Only entries of this user with the given idp code are removed; the fbconnect argument is
		// used as that code.
		return Accounts.getOpenIdURI(zaid, AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME).getQueryString()
				.setCriteria(new Criteria(Accounts.RESOURCE.OPENID.ZUID, zuid).and(Accounts.RESOURCE.OPENID.IDP, fbconnect)).build().DELETE();
	}
	
	public static boolean  deleteOpenIdEmail(long zuid,String emailId) throws IAMException {
	    String zaid = RestProtoUtil.getZAIDFromZUID(zuid);
        return RestProtoUtil.DELETE(Accounts.getOpenIdURI(zaid, AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.OPENID.ZUID, zuid)
                .and(Accounts.RESOURCE.OPENID.EMAIL_ID, emailId)).build());

	}
	
	public static boolean deleteOpenIdZuid(long zuid) throws Exception
	{
		String zaid = RestProtoUtil.getZAIDFromZUID(zuid);
		// This removes every open-id entry of the user, whatever its idp.
		return Accounts.getOpenIdURI(zaid, AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.OPENID.ZUID, zuid)).build().DELETE();
	}
	
	public static AccountsProto.Account.AuthDomain.OpenId[] getOpenIdByZuid(long zuid) throws Exception
	{
		String zaid = RestProtoUtil.getZAIDFromZUID(zuid);
		AccountsProto.Account.AuthDomain.OpenId[] syss = Accounts.getOpenIdURI(zaid, AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.OPENID.ZUID, zuid)).build().GETS();
		return syss;		
	}
	
	// OPEN ID End
	

    public static boolean addPartner(String domain, long partnerZUID, String name, String emailId, boolean status) throws Exception
    {
        SystemResourceProto.Partner partner = SystemResourceProto.Partner.newBuilder()
                                 .setPartnerDomain(domain)
                                 .setPartnerZuid(String.valueOf(partnerZUID))
                                 .setPartnerName(name)
                                 .setPartnerEmailid(emailId)
                                 .setPartnerStatus(ProtoConverterUtil.booleanToInt(status))
                                 .build();
        
        RestProtoUtil.POST(SystemResource.getPartnerURI(), partner);
        return true; 
    }
    
    public static boolean updatePartner(String name, long partnerZUID, String emailId, boolean status, String domain) throws Exception
	{
    	SystemResource.PartnerURI partneruri = SystemResource.getPartnerURI(domain);
		
		SystemResourceProto.Partner partner = (SystemResourceProto.Partner) RestProtoUtil.GET(partneruri);
		// The fetched record is merged first, so fields not set below keep their stored values.
		partner = SystemResourceProto.Partner.newBuilder().mergeFrom(partner)
				.setPartnerDomain(domain)
				.setPartnerZuid(String.valueOf(partnerZUID))
				.setPartnerName(name)
				.setPartnerEmailid(emailId)
				.setPartnerStatus(ProtoConverterUtil.booleanToInt(status))
				.build();
		
		RestProtoUtil.PUT(partneruri, partner);
        return true;	

	}
    
	public static boolean deletePartner(String domain) throws Exception
	{
		SystemResource.PartnerURI partneruri = SystemResource.getPartnerURI(domain);
		return RestProtoUtil.DELETE(partneruri);	
	}

   
    public static boolean addOrgInvitation(long ZOID, String emailAddress, int status) throws Exception
	{
		// The organisation id is boxed to a Long to build the URI.
		Accounts.InvitationURI invitationURI = Accounts.getInvitationURI(Long.valueOf(ZOID));
		AccountsProto.Account.Invitation invitation = AccountsProto.Account.Invitation.newBuilder().setEmailId(emailAddress).setInviteStatus(status).build();
		
		RestProtoUtil.POST(invitationURI, invitation);
		return true;
	}
   
    public static String getHIPPassword(String digest) throws Exception
    {
        // An invalid digest skips the lookup and yields null, the same as a missing captcha.
        AccountsProto.Account.Captcha captcha = Util.isValid(digest)?Accounts.getCaptchaURI("system", digest).GET():null;
		return captcha!=null?captcha.getCaptchaText():null;
    }
    
    public static boolean addRegistrationAudit(Object regID,Object appIP,Object remoteIP,String useragent,String referrer,Object serviceID,Object starttime,Object currentZUID) throws Exception
	{
		// These casts fail with ClassCastException when an argument has another type. serviceID
		// must be an Integer and starttime a Long. A null in a numeric field fails on unboxing.
		// currentZUID goes through String.valueOf, so null becomes the text "null".
		AuditResourceProto.RegistrationAuditTemplate ra = AuditResourceProto.RegistrationAuditTemplate.newBuilder()
														.setRegId((String)regID)
														.setAppIp((String)appIP)
														.setUserAgent(useragent)
														.setReferrer(referrer)
														.setAppId((Integer)serviceID)
														.setCurrentZuid(String.valueOf(currentZUID))
														.setRemoteIp((String)remoteIP)
														.setCreatedTime((Long)starttime)
														.build();
		RestProtoUtil.POST(AuditResource.getRegistrationAuditTemplateURI(),ra);
		return true;
	}
    public static boolean addGAPPSRegistrationAudit(Object regID,Object zaid, Object zuid, Object emailId,Object serviceName,Object ipAddress,Object referrer,Object userIDP,Object userAgent,Object createdTime) throws Exception
	{
		// The same user id is stored as both the current and the after-registration id. Start and
		// end times are equal, and status starts at 0.
		AuditResourceProto.RegistrationAuditTemplate ra = AuditResourceProto.RegistrationAuditTemplate
        												.newBuilder()
														.setRegId((String)regID)
														.setZaid((String)zaid)
														.setZuidAfterReg((String)zuid)
														.setCurrentZuid((String)zuid)
														.setEmailId((String)emailId)
														.setAppId(Util.getServiceId((String)serviceName))
														.setRemoteIp((String)ipAddress)
														.setReferrer((String)referrer)
														.setIdp((String)userIDP)
														.setUserAgent((String)userAgent)
														.setCreatedTime((Long)createdTime)
														.setEndTime((Long)createdTime)
														.setStatus(0)
														.build();
		RestProtoUtil.POST(AuditResource.getRegistrationAuditTemplateURI(),ra);
		return true;
	}
    
    public static boolean updateRegistrationAuditCount(Object regID , Object remoteIpAddr) throws Exception
    {
        // A record matches only when both the registration id and the remote IP match. No match
        // returns false and writes nothing.
        AuditResource.RegistrationAuditTemplateURI rauri = AuditResource.getRegistrationAuditTemplateURI()
                .getQueryString()
                .setCriteria(new Criteria(AuditResource.RESOURCE.REGISTRATIONAUDITTEMPLATE.REG_ID, regID).and(new Criteria(AuditResource.RESOURCE.REGISTRATIONAUDITTEMPLATE.REMOTE_IP, remoteIpAddr)))
                .build();
        AuditResourceProto.RegistrationAuditTemplate ra = (AuditResourceProto.RegistrationAuditTemplate) RestProtoUtil.GET(rauri);
        if(ra != null)
        {
            // The builder carries only the incremented count, so the PUT sends that single field.
            // The new count comes from the record read just above.
            ra = AuditResourceProto.RegistrationAuditTemplate.newBuilder().setGetCount(ra.getGetCount()+1).build();
            RestProtoUtil.PUT(rauri, ra);
            return true;
        }
        return false;
    }
    
    public static boolean updateRegistrationAuditError(String emailid,Object errors,Object regID , Object remoteIpAddr) throws Exception
	{
		AuditResource.RegistrationAuditTemplateURI rauri = AuditResource.getRegistrationAuditTemplateURI()
				.getQueryString()
				.setCriteria(new Criteria(AuditResource.RESOURCE.REGISTRATIONAUDITTEMPLATE.REG_ID, regID).and(new Criteria(AuditResource.RESOURCE.REGISTRATIONAUDITTEMPLATE.REMOTE_IP, remoteIpAddr)))
				.build();
		AuditResourceProto.RegistrationAuditTemplate registrationAudit = rauri.GET();
		if(registrationAudit != null)
		{
			String nerrors = (String)errors;
			if(Util.isValid(registrationAudit.getErrors()))// append to the errors already recorded, cut to 249 characters when too long
			{
				// A comma is added only when the stored text doesn't already end in one, so "a"
				// plus "b" and "a," plus "b" both give "a,b".
				nerrors = registrationAudit.getErrors() + (registrationAudit.getErrors().endsWith(",")?"":",") +errors;
				// Text longer than 250 characters is cut to its first 249, so 251 characters
				// become 249 while exactly 250 stay as they are. When no earlier errors are
				// stored, the new errors are used as given and are not cut.
				nerrors = nerrors != null && nerrors.length() > 250?nerrors.substring(0,249):nerrors ;
			}
            
            // Status 3 is written together with the errors. This class also writes 0 on success, 2
            // from the plain status update and 4 with an idp.
            AuditResourceProto.RegistrationAuditTemplate ra = AuditResourceProto.RegistrationAuditTemplate.newBuilder().setEmailId(emailid).setErrors(nerrors).setStatus(3).build();
            RestProtoUtil.PUT(rauri, ra);
            return true; 
		}
		
		return false;
	}
    
    public static boolean updateRegistrationAuditReferrer(Object referrer,Object regID , Object remoteIpAddr) throws Exception
	{
		// Unlike the count and error updates, this PUT is sent without first reading the record,
		// and true is returned either way.
		AuditResourceProto.RegistrationAuditTemplate ra = AuditResourceProto.RegistrationAuditTemplate.newBuilder().setReferrer((String)referrer).build();
		AuditResource.RegistrationAuditTemplateURI rauri = AuditResource.getRegistrationAuditTemplateURI()
				.getQueryString()
				.setCriteria(new Criteria(AuditResource.RESOURCE.REGISTRATIONAUDITTEMPLATE.REG_ID, regID).and(new Criteria(AuditResource.RESOURCE.REGISTRATIONAUDITTEMPLATE.REMOTE_IP, remoteIpAddr)))
				.build();
		RestProtoUtil.PUT(rauri, ra);
		return true;
	}
    
    public static boolean updateRegistrationAuditStatus(Object status,Object regID , Object remoteIpAddr) throws Exception
	{
		AuditResourceProto.RegistrationAuditTemplate ra = AuditResourceProto.RegistrationAuditTemplate.newBuilder()
														.setStatus((Integer)status)
														.setZuidAfterReg(String.valueOf(-1))
														.build();
		AuditResource.RegistrationAuditTemplateURI rauri = AuditResource.getRegistrationAuditTemplateURI()
                .getQueryString()
                .setCriteria(new Criteria(AuditResource.RESOURCE.REGISTRATIONAUDITTEMPLATE.REG_ID, regID).and(new Criteria(AuditResource.RESOURCE.REGISTRATIONAUDITTEMPLATE.REMOTE_IP, remoteIpAddr)))
                .build();
        RestProtoUtil.PUT(rauri, ra);
		return true;
	}
    public static boolean updateRegistrationAuditStatus(Object regID , Object remoteIpAddr) throws Exception
	{
		AuditResourceProto.RegistrationAuditTemplate ra = AuditResourceProto.RegistrationAuditTemplate.newBuilder()
														.setStatus(2)
														.setZuidAfterReg(String.valueOf(-1))
														.build();
		AuditResource.RegistrationAuditTemplateURI rauri = AuditResource.getRegistrationAuditTemplateURI()
				                                                          .getQueryString()
				                                                          .setCriteria(new Criteria(AuditResource.RESOURCE.REGISTRATIONAUDITTEMPLATE.REG_ID, regID).and(new Criteria(AuditResource.RESOURCE.REGISTRATIONAUDITTEMPLATE.REMOTE_IP, remoteIpAddr)))
				                                                          .build();
		RestProtoUtil.PUT(rauri, ra);		
		return true;
	}
    
    public static boolean updateRegistrationAuditSuccess(Object time, Object zuid,Object emailid,String reg_id , Object remoteIpAddr) throws Exception
	{
		AuditResourceProto.RegistrationAuditTemplate ra = AuditResourceProto.RegistrationAuditTemplate.newBuilder()
														.setEndTime((Long)time)
														.setStatus(0)
														.setZuidAfterReg(String.valueOf(zuid))
														.setEmailId((String)emailid)
														.build();
		AuditResource.RegistrationAuditTemplateURI rauri = AuditResource.getRegistrationAuditTemplateURI()
				                                                          .getQueryString()
				                                                          .setCriteria(new Criteria(AuditResource.RESOURCE.REGISTRATIONAUDITTEMPLATE.REG_ID, reg_id).and(new Criteria(AuditResource.RESOURCE.REGISTRATIONAUDITTEMPLATE.REMOTE_IP, remoteIpAddr)))
				                                                          .build();
		RestProtoUtil.PUT(rauri, ra);
		return true;
	}
    
    public static boolean updateRegistrationAuditIdp(Object idp,Object reg_id , Object remoteIP) throws Exception
	{
		AuditResourceProto.RegistrationAuditTemplate ra = AuditResourceProto.RegistrationAuditTemplate.newBuilder()
														.setStatus(4)
														.setZuidAfterReg(String.valueOf(-1))
														.setIdp((String)idp)
														.build();
		AuditResource.RegistrationAuditTemplateURI rauri = AuditResource.getRegistrationAuditTemplateURI()
																		.getQueryString()
																		.setCriteria(new Criteria(AuditResource.RESOURCE.REGISTRATIONAUDITTEMPLATE.REG_ID, reg_id).and(new Criteria(AuditResource.RESOURCE.REGISTRATIONAUDITTEMPLATE.REMOTE_IP, remoteIP)))
																		.build();
		RestProtoUtil.PUT(rauri, ra);
		return true;
	}
	
	public static boolean addApiAccessAudit(long zuid, String loginName, long currentTimeMillis,String operation,String ipAddress,String referrer,int serviceid, String userAgent, String ticket) throws Exception
	{
		String zuidStr = String.valueOf(zuid);
		String zaid = RestProtoUtil.getZAIDFromZUID(zuidStr); 
		// Audit is skipped when either the user id or its resolved account id is disabled. The
		// account id may still be null at this check; in that case it is tested after the disabled
		// checks.
		if(!UserAuditTaskRunnableUpdater.isDisabledUserForAccountAccessAudit(zuidStr) && !UserAuditTaskRunnableUpdater.isDisabledUserForAccountAccessAudit(zaid))
		{
			if(zaid != null)
			{
				// Exclusion is matched on the numeric service id as text, so the configured list
				// must hold ids rather than service names.
				if(AccountsConfiguration.API_AUDIT_EXCLUDE_SERVICES.checkCommaSpearatedList(Integer.toString(serviceid), false))
				{
					LOGGER.log(Level.FINE, "Skipping API audit of {0}", new Object[] { ProtoUtil.getServiceName(serviceid) });
					return false;
				}
				AuditResourceProto.APIAuditTemplate aa = AuditResourceProto.APIAuditTemplate.newBuilder()
														.setZaid(zaid)
														.setZuid(zuidStr)
														.setAppId(serviceid)
														.setIpAddress(ipAddress)
														.setReferrer(referrer)
														.setOperationId(AccountsConstants.AuditOperation.getOperationId(ProtoConverterUtil.getAuditOperationType(operation)))
														.setUserAgent(userAgent)
														.setTokenDigest(ticket)
														.setScreenName(loginName)
														.setCreatedTime(currentTimeMillis)
														.build();
				RestProtoUtil.POST(AuditResource.getAPIAuditTemplateURI(), aa);
				return true;
			}
			// An unresolved account id ends here with false, and nothing is logged.
			return false;
		}
		// A disabled user is only visible at FINE level; at other levels the call returns false
		// silently.
		if(LOGGER.isLoggable(Level.FINE)){
			LOGGER.log(Level.FINE, "AUDIT_INFOOOOO - IAMAPIACCESSAUDIT DISABLED. ZAID : {0} ZUID : {1}", new Object[]{ zaid, zuidStr });
		}
		return false;
	}
}
