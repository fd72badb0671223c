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
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Service;
import com.adventnet.iam.User;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.internal.MemCacheInternalUtil;
import com.adventnet.zoho.BeanProxy;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.accounts.PhotoUtil;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.internal.AccountsService;
import com.zoho.accounts.internal.AccountsSetup;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.data.DBUtil;
import com.zoho.photo.servlet.PhotoConverterUtil;
import com.zoho.photo.servlet.SavePhoto;
import com.zoho.resource.ResourceException;
import com.zoho.resource.cluster.RedisNode;
import com.zoho.resource.internal.ResultTableHandler;
import com.zoho.resource.redis.JedisPoolUtil;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import com.adventnet.iam.EnterpriseDomain;
import com.adventnet.iam.internal.EnterpriseUtil;
import com.adventnet.iam.security.IPUtil;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.cache.MemCacheKey;
import com.zoho.accounts.mail.MailUtil;
import com.zoho.photo.servlet.DownloadPhoto;
import com.zoho.resource.URI;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import com.adventnet.iam.Org;
import com.adventnet.iam.OrgUPAuthToken;
import com.adventnet.iam.UserAccount;
import com.zoho.accounts.AppConfiguration;
import com.zoho.accounts.OAuthResource;
import com.zoho.accounts.OAuthResourceProto;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.accounts.internal.oauth2.OAuthScope;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.resource.AuthHeader;
import java.security.SecureRandom;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.TicketManager;
import com.adventnet.iam.UserPhone;
import com.adventnet.iam.internal.TFAServlet;
import com.zoho.accounts.agent.AuthUtil;
import com.zoho.accounts.handler.GeoDCHandler;
import com.zoho.accounts.phone.SMS;
import com.zoho.accounts.phone.SMSUtil;
import org.json.JSONException;
import com.adventnet.iam.UserSession;
import com.adventnet.iam.internal.PhoneUtil;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Writer;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import javax.imageio.ImageIO;
import javax.xml.bind.DatatypeConverter;
import com.adventnet.iam.Ticket;
import com.adventnet.iam.internal.MFAAuditUpdater;
import com.adventnet.iam.internal.TFAAuditUpdater;
import com.adventnet.iam.internal.UserUpdateDispatcher;
import com.adventnet.iam.internal.audit.AuditSubscriber;
import com.zoho.accounts.cache.MemCacheUtil;
import com.zoho.accounts.internal.UniqueIDGenerator;
import com.zoho.accounts.messaging.RedisMessageInterface;
import com.adventnet.iam.IAMException.IAMErrorCode;
import com.adventnet.iam.OrgDomain;
import com.adventnet.iam.internal.Invoker;
import com.adventnet.iam.security.SecurityUtil;
import com.zoho.accounts.AccountsProto.Account.AppAccount;
import com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountService;
import com.zoho.accounts.AccountsProto.Account.AuthDomain.PasswordPolicy;
import com.zoho.accounts.AccountsProto.Account.User.UserAuthorizedIp;
import com.zoho.accounts.AgentResource.OrgUPAuthTokenURI;
import com.zoho.accounts.internal.util.ClientPortalUtil;
import com.zoho.resource.util.ThreadLocalObjects;
import java.util.Collection;
import java.util.Properties;
import org.json.JSONArray;
import com.zoho.accounts.AccountsInternal;
import com.zoho.accounts.AccountsInternalProto;
import java.sql.Date;
import com.adventnet.iam.IAMProxy;
import com.zoho.accounts.TokenPairManager;
import com.zoho.accounts.internal.AuthenticationParams;
import com.zoho.accounts.internal.Authenticator;

public class CSPersistenceAPIImpl  {
    private static final Logger LOGGER = Logger.getLogger(CSPersistenceAPIImpl.class.getName());
    /**
     * Maps an OAuth client id to its compiled domain pattern; isClientAuthAllowedForServiceDomain
     * fills it on first use. A null value means not loaded, and clearCache resets it to null so
     * the next check loads the client table again.
     */
    private static volatile Map<String, Pattern> oAuthClientCache = null;
    
    /**
     * Placeholder tokens that suggestUserName replaces in each format: the first name, the last
     * name and one random number from 0 to 999, with the names already stripped of spaces and
     * lower-cased.
     */
    private static final String SUGGEST_FN = "$FN$";
    private static final String SUGGEST_LN = "$LN$";
    private static final String SUGGEST_RANDOM_NUMBER = "$RDM_NO$";

    /**
     * Twenty formats, tried in this order. The first eight use names only; the remaining twelve
     * add the random number directly, after a dot or after an underscore. suggestUserName keeps
     * the generated names in this order, so when the list is cut to noOfSuggestions the earlier
     * formats are offered first.
     */
    private static final List<String> USERNAME_SUGGESTION_FORMATS = Arrays.asList(SUGGEST_FN, SUGGEST_LN, SUGGEST_FN + SUGGEST_LN, SUGGEST_LN + SUGGEST_FN, SUGGEST_FN + "." + SUGGEST_LN, SUGGEST_LN + "." + SUGGEST_FN, SUGGEST_FN + "_" + SUGGEST_LN, SUGGEST_LN + "_" + SUGGEST_FN,
                                                                                 SUGGEST_FN + SUGGEST_RANDOM_NUMBER, SUGGEST_LN+SUGGEST_RANDOM_NUMBER, SUGGEST_FN + "." + SUGGEST_RANDOM_NUMBER, SUGGEST_LN + "." + SUGGEST_RANDOM_NUMBER, SUGGEST_FN + "_" + SUGGEST_RANDOM_NUMBER, SUGGEST_LN + "_" + SUGGEST_RANDOM_NUMBER,
                                                                                 SUGGEST_FN + SUGGEST_LN +SUGGEST_RANDOM_NUMBER, SUGGEST_LN + SUGGEST_FN+SUGGEST_RANDOM_NUMBER, SUGGEST_FN + SUGGEST_LN + "." + SUGGEST_RANDOM_NUMBER, SUGGEST_LN + SUGGEST_FN + "." + SUGGEST_RANDOM_NUMBER, SUGGEST_FN + SUGGEST_LN + "_" + SUGGEST_RANDOM_NUMBER, SUGGEST_LN + SUGGEST_FN + "_" + SUGGEST_RANDOM_NUMBER);

    /**
     * Maps a scope id to its ISCScope for every internal and non-internal scope of every app.
     * initISCScopeCache builds it together with iscServiceScopeToScopeCache; it is null before the
     * first load and after clearISCCache.
     */
    public static volatile Map<Integer, ISCScope> iscScopeIDToScopeCache = null;
    /**
     * The outer key is the app id, or -1 for the common service app, then "_" and the scope's
     * internal flag, for example "42_1". The inner map goes from scope name to ISCScope.
     * getISCScope(int, String, int) builds the same key from its arguments, so both sides must
     * keep this format.
     */
    public static volatile Map<String, Map<String, ISCScope>> iscServiceScopeToScopeCache = null;
    /**
     * Maps a lower-cased alias name to its app name. initServiceNameForAliasName builds it lazily,
     * and clearCache sets it to null so the next lookup rebuilds it.
     */
    private static volatile Map<String,String> serviceNameVsAliasNameCache = null;
  
   
    /**
     * Posts a new configuration entry under the AaaServer app, then clears the cached
     * configuration so the next AccountsConfiguration read sees the new value. It returns true
     * whenever the POST does not throw; a REST failure reaches the caller as an exception.
     */
    public static boolean addSystemConfiguration(String name, String value) throws Exception
    {
        AppResourceProto.App.Configuration config = AppResourceProto.App.Configuration.newBuilder().setConfigName(name).setConfigValue(value).build();
        RestProtoUtil.POST(AppResource.getConfigurationURI("AaaServer"), config);
        AccountsConfiguration.clearConfiguration();
        return true;	
    }
	
	public static boolean updateSystemConfiguration(String name, String value) throws Exception
	{
        AppResource.ConfigurationURI confUri = AppResource.getConfigurationURI("AaaServer", name);
        // The PUT body holds only the new value, while the entry name travels in the URI, so the
        // other fields of the entry are not resent.
        RestProtoUtil.PUT(confUri, AppResourceProto.App.Configuration.newBuilder().setConfigValue(value).build());
        
        // Clearing after the write keeps AccountsConfiguration from serving the old value out of
        // its cache.
        AccountsConfiguration.clearConfiguration();
        return true;
	}
	
	public static boolean deleteSystemConfiguration(String name) throws Exception
	{
		// The configuration cache is cleared only when the DELETE reports success, but the method
		// returns true in both cases.
		boolean result = RestProtoUtil.DELETE(AppResource.getConfigurationURI("AaaServer", name));
		if(result)
		{
			AccountsConfiguration.clearConfiguration();
		}
		return true;	
	}

    /**
     * Looks up one secret key of the default account by label and wraps its map form, made by
     * ProtoToZliteUtil, in a one-element list.
     */
    public static List<Map> getSecretKey(String key) throws Exception
    {		
        List<Map> list=new ArrayList<>(1);	
        AccountsProto.Account.SecretKey secretKey=RestProtoUtil.GET(Accounts.getSecretKeyURI(ProtoUtil.getDefaultZAID(), key));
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
        AccountsProto.Account.SecretKey[] secretkeys=RestProtoUtil.GETS(Accounts.getSecretKeyURI(ProtoUtil.getDefaultZAID()));
        // When the default account has no secret keys the method returns null, not an empty list,
        // so callers must check for null.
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
    	// The URI is addressed by the old label while the body carries the new label, so a single
    	// PUT can rename the key and also change its validity period, algorithm and key length.
    	Accounts.SecretKeyURI secretkeyuri = Accounts.getSecretKeyURI(ProtoUtil.getDefaultZAID(),olabel);
    	
    	AccountsProto.Account.SecretKey skb=AccountsProto.Account.SecretKey.newBuilder()
    					.setKeyLabel(label)
    					.setValidityPeriod(vperiod)
    					.setKeyAlgorithm(algorithm)
    					.setKeyLength(klength)
    					.build();
		
		// The method returns true whenever the PUT does not throw.
		RestProtoUtil.PUT(secretkeyuri, skb);
		
		return true;
	}
	
	
	//Listener START########################################################################################
	public static SystemResourceProto.Listener getListener(String listenerId) throws IAMException {
        // A null id returns null without making a REST call.
        if(listenerId != null) {
            return RestProtoUtil.GET(SystemResource.getListenerURI(listenerId));
        }
        return null;
    }
	//Listener END ##########################################################################################



	
	// OPENID Start
	
	
	
	public static int addOpenId(long zuid, String openid, String email, int idpCode) throws Exception {
		// Resolves the account id from the user id and hands the insert to OpenIDUtil. The method
		// returns 1 as long as nothing throws, so the value does not depend on what was stored.
		String zaid = RestProtoUtil.getZAIDFromZUID(zuid);
		OpenIDUtil.addOpenId(zaid, String.valueOf(zuid), email, openid, idpCode);
        return 1;
	}
	
	public static boolean updateOpenId(String emailId, long ZUID, int idpCode, String openId) throws Exception
	{
		// Resolves the account id for the user and delegates to the overload that takes an account
		// id.
		String zaid = RestProtoUtil.getZAIDFromZUID(ZUID);
		return updateOpenId(zaid, emailId, ZUID, idpCode, openId);
	}
	
	public static boolean updateOpenId(String zaid, String emailId, long ZUID, int idpCode, String openId) throws Exception
	{
        // The OpenID value is turned into an auto permalink that serves as the resource key under
        // the default auth domain, so the same OpenID always addresses the same record. The record
        // is sent with POSTONPUT.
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
	    // The existing record is found by the permalink of the old OpenID, while the body carries
	    // the new OpenID, email, user and provider. This lets one PUT replace the identifier of a
	    // mapping that already exists.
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
		// Deletes every OpenID mapping of the user whose provider code equals fbconnect, using a
		// criteria DELETE on ZUID and IDP. The result is the DELETE's own return value.
		return Accounts.getOpenIdURI(zaid, AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME).getQueryString()
				.setCriteria(new Criteria(Accounts.RESOURCE.OPENID.ZUID, zuid).and(Accounts.RESOURCE.OPENID.IDP, fbconnect)).build().DELETE();
	}
	
	public static boolean  deleteOpenIdEmail(long zuid,String emailId) throws IAMException {
	    String zaid = RestProtoUtil.getZAIDFromZUID(zuid);
        // Removes only the mappings of this user that carry the given email, whatever their
        // provider. deleteUserEmail calls this before it deletes the email.
        return RestProtoUtil.DELETE(Accounts.getOpenIdURI(zaid, AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.OPENID.ZUID, zuid)
                .and(Accounts.RESOURCE.OPENID.EMAIL_ID, emailId)).build());

	}
	
	public static boolean deleteOpenIdZuid(long zuid) throws Exception
	{
		String zaid = RestProtoUtil.getZAIDFromZUID(zuid);
		// Removes all OpenID mappings of the user, whatever their provider or email.
		return Accounts.getOpenIdURI(zaid, AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.OPENID.ZUID, zuid)).build().DELETE();
	}
	
	public static AccountsProto.Account.AuthDomain.OpenId[] getOpenIdByZuid(long zuid) throws Exception
	{
		String zaid = RestProtoUtil.getZAIDFromZUID(zuid);
		// Returns every OpenID mapping of the user under the default auth domain, as whatever GETS
		// returns.
		return Accounts.getOpenIdURI(zaid, AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.OPENID.ZUID, zuid)).build().GETS();
	}
	
	// OPEN ID End
	

    public static boolean addPartner(String domain, long partnerZUID, String name, String emailId, boolean status) throws Exception
    {
        // The partner user id is stored as a string and the boolean status as an int through
        // booleanToInt, to match the proto field types.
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
		
		// The stored record is read and merged into a new builder, so fields not set below keep
		// their stored values in the PUT; the five given fields then overwrite the matching ones.
		SystemResourceProto.Partner partner = RestProtoUtil.GET(partneruri);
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
		// Returns the DELETE result directly, so false means nothing was removed.
		return RestProtoUtil.DELETE(partneruri);	
	}

   
    public static boolean addOrgInvitation(long ZOID, String emailAddress, int status) throws Exception
	{
		// Invitations are stored under the org's ZOID, and the status is stored as given.
		Accounts.InvitationURI invitationURI = Accounts.getInvitationURI(Long.valueOf(ZOID));
		AccountsProto.Account.Invitation invitation = AccountsProto.Account.Invitation.newBuilder().setEmailId(emailAddress).setInviteStatus(status).build();
		
		RestProtoUtil.POST(invitationURI, invitation);
		return true;
	}
   
    public static String getHIPPassword(String digest) throws Exception
    {
        // Captcha text is looked up under the system account only when the digest is valid. An
        // invalid digest, or no captcha for it, gives null.
        AccountsProto.Account.Captcha captcha = Util.isValid(digest)?Accounts.getCaptchaURI("system", digest).GET():null;
		return captcha!=null?captcha.getCaptchaText():null;
    }
    
    public static boolean addRegistrationAudit(Object regID,Object appIP,Object remoteIP,String useragent,String referrer,Object serviceID,Object starttime,Object currentZUID) throws Exception
	{
		// The Object parameters are cast to their proto types, so wrong types throw
		// ClassCastException: regID, appIP and remoteIP must be String, serviceID an Integer and
		// starttime a Long. currentZUID goes through String.valueOf, so a null becomes the text
		// "null".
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
		// Registration-audit rows are created here and later addressed by registration id together
		// with remote IP, so both must be set now for the update methods below to find the row.
		RestProtoUtil.POST(AuditResource.getRegistrationAuditTemplateURI(),ra);
		return true;
	}
    public static boolean addGAPPSRegistrationAudit(Object regID,Object zaid, Object zuid, Object emailId,Object serviceName,Object ipAddress,Object referrer,Object userIDP,Object userAgent,Object createdTime) throws Exception
	{
		// Records a finished registration in one call: both ZUID fields get the new user id, the
		// end time equals the created time, and the status is 0, the same status that
		// updateRegistrationAuditSuccess writes. The service name is turned into an app id with
		// Util.getServiceId.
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
        // Each registration-audit update in this group finds its row by registration id and remote
        // IP together.
        AuditResource.RegistrationAuditTemplateURI rauri = AuditResource.getRegistrationAuditTemplateURI()
                .getQueryString()
                .setCriteria(new Criteria(AuditResource.RESOURCE.REGISTRATIONAUDITTEMPLATE.REG_ID, regID).and(new Criteria(AuditResource.RESOURCE.REGISTRATIONAUDITTEMPLATE.REMOTE_IP, remoteIpAddr)))
                .build();
        AuditResourceProto.RegistrationAuditTemplate ra = RestProtoUtil.GET(rauri);
        // When no row matches, the method returns false and nothing is written.
        if(ra != null)
        {
            // The new count is the stored count plus one; for example, a stored 4 becomes 5. A
            // fresh builder holds only that field, so the PUT body carries nothing else.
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
		// The row is read first because the new error list is built from the errors it already
		// holds.
		AuditResourceProto.RegistrationAuditTemplate registrationAudit = rauri.GET();
		if(registrationAudit != null)
		{
			String nerrors = (String)errors;
			if(Util.isValid(registrationAudit.getErrors()))// append to the errors already recorded, cut to 249 characters when too long
			{
				// A comma goes in only when the stored list does not already end with one. For
				// example, stored "E1" and new "E2" give "E1,E2", and stored "E1," also gives
				// "E1,E2".
				nerrors = registrationAudit.getErrors() + (registrationAudit.getErrors().endsWith(",")?"":",") +errors;
				// A merged string longer than 250 characters is cut to its first 249, while one of
				// exactly 250 is kept. Only merged strings are trimmed; the first error recorded
				// for a row is stored as given.
				nerrors = nerrors != null && nerrors.length() > 250?nerrors.substring(0,249):nerrors ;
			}
            
            // Status 3 is written together with the email and the error list.
            AuditResourceProto.RegistrationAuditTemplate ra = AuditResourceProto.RegistrationAuditTemplate.newBuilder().setEmailId(emailid).setErrors(nerrors).setStatus(3).build();
            RestProtoUtil.PUT(rauri, ra);
            return true; 
		}
		
		return false;
	}
    
    /**
     * Overwrites the referrer of the matching row with no existence check, unlike the count and
     * error updates, and always returns true. referrer must be a String.
     */
    public static boolean updateRegistrationAuditReferrer(Object referrer,Object regID , Object remoteIpAddr) throws Exception
	{
		AuditResourceProto.RegistrationAuditTemplate ra = AuditResourceProto.RegistrationAuditTemplate.newBuilder().setReferrer((String)referrer).build();
		AuditResource.RegistrationAuditTemplateURI rauri = AuditResource.getRegistrationAuditTemplateURI()
				.getQueryString()
				.setCriteria(new Criteria(AuditResource.RESOURCE.REGISTRATIONAUDITTEMPLATE.REG_ID, regID).and(new Criteria(AuditResource.RESOURCE.REGISTRATIONAUDITTEMPLATE.REMOTE_IP, remoteIpAddr)))
				.build();
		RestProtoUtil.PUT(rauri, ra);
		return true;
	}
    
    /**
     * Writes the caller's status and resets ZUID-after-registration to "-1". status must be an
     * Integer or the cast throws.
     */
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
    /**
     * Same as the overload above, with the status fixed at 2.
     */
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
    
    /**
     * Status 0, the end time, the new user id and the email mark the registration as finished.
     * time must be a Long and emailid a String.
     */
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
    
    /**
     * Writes status 4 with the identity-provider name and resets ZUID-after-registration to "-1".
     * idp must be a String.
     */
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
		// The audit is skipped when either the user or the account is on the disabled list.
		// Because the account id is checked here before its null test below, a missing account is
		// also passed to the disabled-list check.
		if(!UserAuditTaskRunnableUpdater.isDisabledUserForAccountAccessAudit(zuidStr) && !UserAuditTaskRunnableUpdater.isDisabledUserForAccountAccessAudit(zaid))
		{
			if(zaid != null)
			{
				// The exclusion list is a comma-separated configuration value checked against the
				// service id in text form; for example, a list that names 17 causes service 17 to
				// be skipped with false.
				if(AccountsConfiguration.API_AUDIT_EXCLUDE_SERVICES.checkCommaSpearatedList(Integer.toString(serviceid), false))
				{
					LOGGER.log(Level.FINE, "Skipping API audit of {0}", new Object[] { ProtoUtil.getServiceName(serviceid) });
					return false;
				}
				// Only a posted record returns true; the skip paths above and below all return
				// false.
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
			return false;
		}
		if(LOGGER.isLoggable(Level.FINE)){
			LOGGER.log(Level.FINE, "AUDIT_INFOOOOO - IAMAPIACCESSAUDIT DISABLED. ZAID : {0} ZUID : {1}", new Object[]{ zaid, zuidStr });
		}
		return false;
	}


	public static boolean addUserAccessAudit(long zuid, String loginName, long currentTimeMillis, String operation, String ipAddress, String referrer, int serviceid, String userAgent, String ticket) throws Exception
	{
		String zuidStr = String.valueOf(zuid);
		String zaid = RestProtoUtil.getZAIDFromZUID(zuidStr);
		// When the user or account is on the disabled list, the method only logs at FINE and falls
		// through to return false.
		if(UserAuditTaskRunnableUpdater.isDisabledUserForAccountAccessAudit(zuidStr) || UserAuditTaskRunnableUpdater.isDisabledUserForAccountAccessAudit(zaid)) // No I18N
		{
			if(LOGGER.isLoggable(Level.FINE))
			{
				LOGGER.log(Level.FINE, "AUDIT_INFOOOOO - IAMUSERACCESSAUDIT DISABLED. ZAID : {0} ZUID : {1}", new Object[]{zaid, zuidStr}); // No I18N
			}
		}
		else
		{
			if(AccountsConfiguration.MYSQL_AUDIT_REDUCELOAD.toBooleanValue())
			{
				// When the reduce-load switch is on, view operations ("V") from the listed apps
				// are dropped but still reported as true, so the caller cannot tell a skipped view
				// from a stored one.
				if("V".equalsIgnoreCase(operation) && AccountsConfiguration.MYSQL_AUDIT_REDUCELOAD_APPS.checkCommaSpearatedList(Integer.toString(serviceid), false)) // No I18N
				{
					return true;
				}
			}
			// A user with no account id reaches the final return false without posting.
			if(zaid != null)
			{
				String auditOperation = ProtoConverterUtil.getAuditOperationType(operation);
				AuditResourceProto.AccountAuditTemplate.Builder aaB = AuditResourceProto.AccountAuditTemplate.newBuilder()
				.setZaid(zaid)
				.setZuid(zuidStr)
				.setAppId(serviceid)
				.setIpAddress(ipAddress)
				.setReferrer(referrer)
				.setOperationId(AccountsConstants.AuditOperation.getOperationId(auditOperation))
				.setUserAgent(userAgent)
				.setTokenDigest(ticket)
				.setCreatedTime(currentTimeMillis)	
				;
				RestProtoUtil.POST(AuditResource.getAccountAuditTemplateURI(), aaB.build());
				return true;
			}
		}
		return false;
	}
	
	public static void addMailClientPasswordVerifyAudit(long zuid, String emailID, long auditedTime, String ipAddress, String serviceName, String userAgent) {
		// Runs only when the configuration flag is "true", and the default is "false". A
		// ResourceException from the POST is logged and swallowed, so the caller never sees a
		// failure.
		if("true".equalsIgnoreCase(AccountsConfiguration.getConfiguration("enable.mail.client.server.success.audit","false"))) {
			try {
				AuditResourceProto.MailClientAuditTemplate.Builder mca = AuditResourceProto.MailClientAuditTemplate.newBuilder()
						.setZuid(zuid+"")
						.setEmailId(emailID)
						.setAppName(serviceName)
						.setIpAddress(ipAddress)
						.setUserAgent(userAgent)
						.setAuditedTime(auditedTime);
				AuditResource.getMailClientAuditTemplateURI().POST(mca.build());
			} catch (ResourceException e) {
				LOGGER.log(Level.WARNING, "Exception while auditing mail client password verify", e);
			}
		}
	}

	/**
	 * This method always throws, so nothing is stored through it.
	 */
	public static boolean addGAUserAudit( Object zuid, Object emailId, Object serviceName ,Object source,  Object medium, Object term, Object  content, Object campaign, Object segment, Object numVisits, Object ipAddress, Object audited_time ) throws Exception
	{
		throw new Exception( "Unsupported Operation." );
	}


	public static boolean addUserUpdateAudit(long zuid, String url, int status) throws Exception
	{
		String zuidStr = String.valueOf(zuid);
		String zaid = RestProtoUtil.getZAIDFromZUID(zuidStr);
		// Uses the same disabled-list checks as addUserAccessAudit; a skipped or account-less user
		// gives false.
		if(UserAuditTaskRunnableUpdater.isDisabledUserForAccountAccessAudit(zuidStr) || UserAuditTaskRunnableUpdater.isDisabledUserForAccountAccessAudit(zaid)) // No I18N
		{
			if(LOGGER.isLoggable(Level.FINE))
			{
				LOGGER.log(Level.FINE, "AUDIT_INFOOOOO - IAMUSERUPDATEAUDIT DISABLED. ZAID : {0} ZUID : {1}", new Object[]{zaid, zuidStr}); // No I18N
			}
		}
		else
		{
			if(zaid != null)
			{
				// Stores the control query string and the response status for the account and
				// user.
				AuditResourceProto.AccountUpdateAuditTemplate aua = AuditResourceProto.AccountUpdateAuditTemplate.newBuilder()
					.setZaid(zaid)
					.setZuid(zuidStr)
					.setControlQueryString(url)
					.setResponseStatus(status)
				.build();
				RestProtoUtil.POST(AuditResource.getAccountUpdateAuditTemplateURI(), aua);
				return true;
			}
		}
		return false;
	}

	/**
	 * Delegates with a null operation, so no operation filter is passed to
	 * ProtoUtil.getLoginHistory.
	 */
	public static List<Map> getAccessAudit(long zuid, int start, int limit) throws Exception
	{
		return getAccessAudit(zuid, null, start, limit);
	}
	
	public static List<Map> getAccessAudit(long zuid, String operation, int start, int limit) throws Exception
	{
		return ProtoUtil.getLoginHistory(zuid,operation, start, limit);
	}


	public static List<Map> getNewsLetter(String emailId) throws Exception
	{
		// Resolves the email to its account and user; an unknown email gives null.
		AgentResourceProto.ZAID.ZUID zuidObj = RestProtoUtil.getActualZUIDFromUserName(emailId);
		if(zuidObj == null)
		{
			return null;
		}
		else
		{
			String zuid = zuidObj.getZuid();
			// The criteria limits the lookup to the email only when it is the user's primary
			// address, so a secondary email also gives null.
			Accounts.UserEmailURI euuri = Accounts.getUserEmailURI(zuidObj.getZaid(), zuid, emailId).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USEREMAIL.IS_PRIMARY, 1)).build();
			AccountsProto.Account.User.UserEmail ue = RestProtoUtil.GET(euuri);
			if(ue != null)
			{
				// The single row carries only the user id under "zuid".
				ArrayList<Map> list = new ArrayList<>(1);
				Map map = new HashMap<>(1);
				map.put("zuid", zuid); // No I18N
				list.add(map);
				return list;
			}
		}
		return null;
	}

	public static void addNewsLetter(Object ZUID) throws Exception
	{
		// A null id does nothing; otherwise the subscription preference is set to 1 with
		// POSTonPUT.
		if(ZUID != null) 
		{
			String zuid = String.valueOf(ZUID);
			Accounts.PreferenceURI upuri = Accounts.getPreferenceURI(RestProtoUtil.getZAIDFromZUID(zuid), zuid);
			AccountsProto.Account.User.Preference.Builder pbuilder = AccountsProto.Account.User.Preference.newBuilder().setNewsLetterSubscription(1);
			RestProtoUtil.POSTonPUT(upuri, pbuilder.build());
		}
	}


	public static void updateNewsLetter(String emailId) throws Exception
	{
			// Whatever the email was, this writes subscription 0, turning the newsletter off for
			// the user behind it. An unknown email does nothing.
			AgentResourceProto.ZAID.ZUID zuidObj = RestProtoUtil.getActualZUIDFromUserName(emailId);
			if(zuidObj != null)
			{
				int newsletter = 0;
				Accounts.PreferenceURI upuri = Accounts.getPreferenceURI(zuidObj.getZaid(), zuidObj.getZuid());
				AccountsProto.Account.User.Preference.Builder pbuilder = AccountsProto.Account.User.Preference.newBuilder();
				pbuilder.setNewsLetterSubscription(newsletter);
				RestProtoUtil.POSTonPUT(upuri, pbuilder.build());
			}
	}


	public static List<Map> getAllPartners() throws Exception
	{
		SystemResourceProto.Partner[] partners = SystemResource.getPartnerURI().GETS();
		// With no partners the method returns null, not an empty list. Each row holds name, domain
		// and email, but not the status.
		if(partners != null && partners.length > 0)
		{
			ArrayList<Map> list = new ArrayList<>(partners.length);
			for(SystemResourceProto.Partner p : partners)
			{
				Map map = new HashMap<>(3);
				map.put("PARTNER_NAME",p.getPartnerName()); // No I18N
				map.put("PARTNER_DOMAIN",p.getPartnerDomain());  // No I18N
				map.put("PARTNER_EMAILID",p.getPartnerEmailid()); // No I18N
				list.add(map);
			}
			return list;
		}
		return null;
	}


	public static List<Map> getPartner(String partner_domain) throws Exception
	{
		// Unlike getAllPartners, each row here also carries PARTNER_STATUS.
		SystemResourceProto.Partner[] partners = SystemResource.getPartnerURI(partner_domain).GETS();
		ArrayList<Map> list = new ArrayList<>(partners.length);
		for(SystemResourceProto.Partner p : partners)
		{
			Map map = new HashMap<>(4);
			map.put("PARTNER_NAME",p.getPartnerName()); // No I18N
			map.put("PARTNER_DOMAIN",p.getPartnerDomain());  // No I18N
			map.put("PARTNER_EMAILID",p.getPartnerEmailid()); // No I18N
			map.put("PARTNER_STATUS",p.getPartnerStatus()); // No I18N
			list.add(map);
		}
		return list;
	}



	public static List<Map> getAllNewsLetter() throws Exception
	{
        // The SQL text comes from a named statement, and a missing statement gives null.
        String stmt = CSUtil.getStatement("select.newsletter.subscribed.users"); // No I18N
        if(stmt != null)
		{
			Map<String,Map> rowsByZuid = new HashMap<>();
			// The same statement runs against the main database space with the positional values
			// 0, true and true bound as given; rows are keyed by ZUID.
			ResultTableHandler rth = DBUtil.getResultTable(AccountsService.Space.IAMDB.getValue(), stmt, false, new Object[]{0,true,true});// NO I18N
			for(Object[] objects : rth.rows)
			{
				Map map = rth.convertToMap(objects);
				rowsByZuid.put((String)map.get("ZUID"), map);
			}
			// Closed accounts are added only where the main database has no entry for the ZUID
			rth = DBUtil.getResultTable(AccountsService.Space.CLOSEDACCOUNT.getValue(), stmt, false, new Object[]{0,true,true});// NO I18N
			// The closed-account space is read with the same statement and values, and its rows
			// are added only for user ids not already present, so a main-space row wins a clash.
			for(Object[] objects : rth.rows)
			{
				Map map = rth.convertToMap(objects);
				String zuid = (String)map.get("ZUID");
				if(!rowsByZuid.containsKey(zuid))
				{
					rowsByZuid.put(zuid, map);
				}
			}
			// The list follows HashMap value order, so no row order can be relied on.
			return new ArrayList<Map>(rowsByZuid.values());
		}
		return null;
	}


	public static long getUserTicketCount(long zuid) throws IAMException
	{
		long count;
		try {
			// -1 means the count is not known yet; the cache read below replaces it only when it
			// finds a valid value.
			count = -1L;
			if(BeanProxy.isCacheEnabled())
			{
				String key = getTicketCountKey(zuid);
				// The key is routed to its node in the ephemeral Redis pool; with no node, the
				// count is fetched from REST instead.
				RedisNode mNode = (RedisNode) JedisPoolUtil.getCorrectNode(JedisPoolUtil.Pools.EPHEMERAL_POOL, key);
				if(mNode!=null)
				{
					String val = mNode.get(key);
					if (IAMUtil.isValid(val))
					{
						count = IAMUtil.getLong(val);
					}
				}
			}
			if(count == -1L)
			{
				// When the cache misses, the count of all-domain tokens for the user is fetched
				// from REST and then written back.
				count = RestProtoUtil.COUNT(Accounts.getUserAllDomainsTokenURI(RestProtoUtil.getZAIDFromZUID(zuid), zuid));
				if(BeanProxy.isCacheEnabled())
				{
					String key = getTicketCountKey(zuid);
					RedisNode mNode = (RedisNode) JedisPoolUtil.getCorrectNode(JedisPoolUtil.Pools.EPHEMERAL_POOL, key);
					if(mNode!=null)
					{
						// The value is stored with no expiry from this method, so it stays until
						// it is overwritten or cleared elsewhere.
						mNode.set(key, String.valueOf(count));
					}
				}
			}

		} catch (Exception ex) {
			LOGGER.log(Level.WARNING, "Exception occurred while get user ticket count " + zuid,ex);
			// Any failure, in the cache or in REST, gives 0 instead of an exception.
			return 0L;
		}
		// If the count is still -1 here, 0 is returned.
		if(count == -1L)
		{
			return 0L;
		}
    	return count;
	}

	/**
	 * The key is the user id followed by "_tcnt"; for example, 123 gives "123_tcnt". The read and
	 * the write above both use this method, so they always agree.
	 */
	public static String getTicketCountKey(long zuid)
	{
		return zuid+"_tcnt"; // No I18N
	}

	/**
	 * For each email, checks that the user exists, that the service exists and that each role
	 * exists, and then writes a user-role record. Any failure throws, and roles already written
	 * for earlier emails or roles stay in place.
	 */
	public static boolean createServiceAccount(String[] emailId,String servicename, String[] roles, long expiryTime) throws IAMException {
		for (String emails : emailId) {
			UserEmail email = Util.USERAPI.getEmail(emails);
			if (email == null) {
				throw new IAMException(IAMException.IAMErrorCode.U102);
			} else {
				long zuid = email.getZUID();
				AppResourceProto.App app = RestProtoUtil.GET(AppResource.getAppURI(servicename));
				if (app == null) {
					throw new IAMException(IAMException.IAMErrorCode.S101);
				} else {
					// With null roles nothing is written for the email, but the user and service
					// checks still run.
					if (roles != null) {
						for (String role : roles) {
							Object roleDetails = RestProtoUtil.GET(AppResource.getAppSystemRoleURI(servicename, role));
							if (roleDetails == null) {
								throw new IAMException("Exception : Add Role in Service");
							}
							AppResourceProto.App.AppSystemRole.UserSystemRoles.Builder usb = AppResourceProto.App.AppSystemRole.UserSystemRoles.newBuilder().setZuid(String.valueOf(zuid));
							// An expiry of 0 or less grants the role with no expiry time.
							if (expiryTime > 0) {
								usb.setExpiryTime(expiryTime);
							}
							RestProtoUtil.POSTonPUT(AppResource.getUserSystemRolesURI(servicename, role, zuid), usb.build());
						}
						// The role cache is cleared once per email after its roles are written, so
						// later role checks see the new grants.
						ProtoUtil.clearRolesCache();
					}
				}
			}
		}
		return true;
	}

	/**
	 * Defaults to a plain, not pre-hashed, password.
	 */
	public static boolean resetPassword(long ZUID, String newPassword) throws IAMException
	{
		return resetPassword(ZUID,newPassword, null);
	}

	/**
	 * Defaults to a password that is not one-time.
	 */
	public static boolean resetPassword(long ZUID, String newPassword,String hashAlgorithm) throws IAMException
	{
		return resetPassword(ZUID,newPassword,hashAlgorithm,false);
	}

	public static boolean resetPassword(long ZUID, String newPassword,String hashAlgorithm,boolean isOTP) throws IAMException
	{
		User user = Util.USERAPI.getUser(ZUID);
		if(user==null)
		{
			throw new IAMException(IAMException.IAMErrorCode.U101);
		}
		// A non-blank algorithm marks the password as already hashed; the name is then sent as the
		// password-hash-function attribute on the URI.
		boolean isHashedPassword = hashAlgorithm != null && !hashAlgorithm.trim().equals("");
		AccountsProto.Account.User.Password p = AccountsProto.Account.User.Password.newBuilder().setPassword(newPassword).setIsOneTimePassword(isOTP).build();
		Accounts.PasswordURI passwordURI = Accounts.getPasswordURI( RestProtoUtil.getZAID(user), ZUID);
		if(isHashedPassword)
		{
			passwordURI.addAttribute("password-hash-function", hashAlgorithm);
		}
		RestProtoUtil.POSTonPUT(passwordURI,p);
		// A user who signs in through an external identity provider (IDP not 0) is switched to
		// provider 0 once a password is set.
		if (user.getIDP() != 0) 
		{
			Util.USERAPI.changeIdentityProvider(ZUID,0);
		}
		// Session cleanup runs only when a current user is known. Resetting one's own password
		// keeps the current ticket and closes the others; resetting someone else's closes all of
		// theirs. Failures here are logged and do not undo the reset.
		try {
			User currentUser = IAMUtil.getCurrentUser();
			if (currentUser != null) {
				if (currentUser.getZUID() == ZUID) {
					Util.USERAPI.closeOtherSessions(ZUID, IAMUtil.getCurrentTicket());
				} else {
					Util.USERAPI.closeAllSessions(ZUID);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING,"Exception occurred while close old sessions for the ZUID "+ZUID,e);
		}
		return true;
	}

	public static ArrayList<Service> getAllServicesByListingOrder() throws IAMException
	{
	  return Util.SERVICEAPI.getAllServicesByOrder();
	}
	
	public static boolean uploadProfilePhoto(PhotoUtil.PhotoRequestInfo info,byte[] pngarr, int photoViewPermission, boolean jcrop, boolean isCurrentPhoto) throws IAMException
	{
		PhotoUtil.Type ptype = info.getType();
		// A permission of -1 asks for a default. Group, account, app-account and service-org
		// photos get 4, and user photos get 1 for org users and 0 otherwise.
		if (photoViewPermission == -1 && (ptype == PhotoUtil.Type.GROUP || ptype == PhotoUtil.Type.ACCOUNT || ptype == PhotoUtil.Type.APPACCOUNT || ptype == PhotoUtil.Type.SERVICEORG)) {
			photoViewPermission = 4;
		} else if(ptype == PhotoUtil.Type.SAMLORG) {
			photoViewPermission = 1;
		} else if(photoViewPermission == -1) {
			User user = Util.USERAPI.getUser(Long.parseLong(info.getZid()));
			if (user.isOrgUser()) {
				photoViewPermission = 1;
			} else {
				photoViewPermission = 0;
			}
		}
		try
		{
			// The int is turned into the enum name through convertViewPermission. A value that
			// maps to no Permission name ends in IllegalArgumentException, which the catch below
			// rethrows as Z101.
			PhotoUtil.Permission per = PhotoUtil.Permission.valueOf(ProtoConverterUtil.convertViewPermission(photoViewPermission,true));
			return uploadProfilePhoto(info,pngarr,per,jcrop,isCurrentPhoto);
		}
		catch(IAMException ex)
		{
			throw ex;
		}
		catch(Exception ex)
		{
			LOGGER.log(Level.SEVERE, "Error while uploading profilephoto", ex);
			throw new IAMException(IAMException.IAMErrorCode.Z101,ex);
		}
	}
	public static boolean uploadProfilePhoto(PhotoUtil.PhotoRequestInfo info,byte[] pngarr, PhotoUtil.Permission per, boolean jcrop, boolean iscurrentPhoto) throws IAMException
	{	
		try
		{
		    // The upload runs first; the cache is cleared only after it succeeds, so a failed
		    // upload leaves the cached photo in place.
		    SavePhoto.upload(info, per, pngarr, iscurrentPhoto);
			if(BeanProxy.isCacheEnabled())
			{
				MemCacheInternalUtil.deletePhoto(info.getZid());
				// Favicon uploads for service orgs also drop the cached favicon key and the
				// last-modified key, so readers do not keep serving the old icon.
				if(info.getType() == PhotoUtil.Type.SERVICEORG && info.getSize() == PhotoUtil.Size.FAVICON)
    			{
					MemCacheInternalUtil.clear(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgFavIconKey(info.getOrgType(),IAMUtil.getLong(info.getZid())));
					MemCacheInternalUtil.clear(MemCacheConstants.PHOTO, MemCacheConstants.getFavKeyForLastModifiedTime(info.getZid()));
    			}
    			 // The same applies to app-account favicons, using their own cache key.
    			 if(info.getType() == PhotoUtil.Type.APPACCOUNT && info.getSize() == PhotoUtil.Size.FAVICON)
    			{
    				MemCacheInternalUtil.clear(MemCacheConstants.APPACCOUNT, MemCacheConstants.getAppAccountFavIconKey(IAMUtil.getLong(info.getZid())));
    				MemCacheInternalUtil.clear(MemCacheConstants.PHOTO, MemCacheConstants.getFavKeyForLastModifiedTime(info.getZid()));
    			}
			}
			return true;
		}
		catch(Exception ex)
		{
			LOGGER.log(Level.SEVERE, "Error while uploading profilephoto", ex);
			throw new IAMException(IAMException.IAMErrorCode.Z101,ex);
		}
	}
	public static boolean uploadTempPhoto(PhotoUtil.PhotoRequestInfo info,byte[] pngarr)
	{
		// Service-org photos need an org type. -1 means none was given, and this case throws
		// instead of returning false.
		if(info.getType() == PhotoUtil.Type.SERVICEORG && info.getOrgType() == -1)
		{
			throw new IllegalArgumentException("ServiceOrgType is must to upload ServiceOrg logo");
		}
		InputStream normalphoto;
		InputStream tempPhoto;
		boolean isUpdated = false;
		try
		{
			// Two temporary files are stored: a NORMAL-size resize and the raw bytes.
			normalphoto = PhotoConverterUtil.resize(pngarr, PhotoUtil.Size.NORMAL, true);
			tempPhoto = new ByteArrayInputStream(pngarr);
			// Existing temp files for the id are removed first, so a failed store below does not
			// leave an older pair mixed with new data.
			deleteTempPhotos(info);
			PhotoUtil.Type type = info.getType();
			String id =info.getZid();
			boolean updatedTemp = tempPhoto!=null?AccountsSetup.getInstance().addTempDFile(PhotoUtil.Size.TEMP.getFileName(type, id),tempPhoto):false;
			boolean updatedTempNormal = normalphoto!=null?AccountsSetup.getInstance().addTempDFile( PhotoUtil.Size.TEMPNORMAL.getFileName(type, id),normalphoto):false;
			// True only when both stores report success; any exception is logged and gives false.
			if(updatedTempNormal && updatedTemp)
			{
				isUpdated = updatedTemp;
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Error while uploading temp photo", e);
		}
		return isUpdated;
	}
	public static void deleteTempPhotos(PhotoUtil.PhotoRequestInfo info)
	{
		boolean isTempExist,isTempNormalExist;
        String zid=info.getZid();
		try
		{
			PhotoUtil.Type type = info.getType();
			// Each temp file is deleted only when the check finds it.
			isTempNormalExist  = AccountsSetup.getInstance().isDFileExist(PhotoUtil.Size.TEMPNORMAL.getFileName(type, zid));
			isTempExist = AccountsSetup.getInstance().isDFileExist(PhotoUtil.Size.TEMP.getFileName(type, zid));
			if(isTempNormalExist)
			{
				AccountsSetup.getInstance().deleteTempDFile(PhotoUtil.Size.TEMPNORMAL.getFileName(type, zid));

			}
			if(isTempExist)
			{
				AccountsSetup.getInstance().deleteTempDFile(PhotoUtil.Size.TEMP.getFileName(type, zid));
			}
			// The cached temp entries are cleared on both the success and the failure path, so a
			// failed file check still drops the cached copies.
			deletedTempPhotosFromCache(zid);
		}
		catch(Exception e)
		{
			deletedTempPhotosFromCache(zid);
			LOGGER.log(Level.FINE, "Temp photo not available", e);
		}
		
	}



    /**
     * Clears the cached TEMP and TEMPNORMAL photo entries and the last-modified key in one call;
     * does nothing when caching is off.
     */
    private static void deletedTempPhotosFromCache(String id) {
        if (BeanProxy.isCacheEnabled()) {
            List<MemCacheKey> keys = new ArrayList<>(3);
            keys.add(MemCacheConstants.getPhotoKey(id, PhotoUtil.Size.TEMP.fileSizeType));
            keys.add(MemCacheConstants.getPhotoKey(id, PhotoUtil.Size.TEMPNORMAL.fileSizeType));
            keys.add(MemCacheConstants.getPhotoKeyForLastModifiedTime(id));
            MemCacheInternalUtil.clear(MemCacheConstants.PHOTO, keys);
        }
    }

    public static byte[] getPhoto(PhotoUtil.PhotoRequestInfo photoReqInfo, PhotoUtil.Size size) throws IAMException {
        try {
            // A null size means the size in the request is used.
            if (size == null) {
                size = photoReqInfo.getSize();
            }
            // A new request object is built so that the caller's object keeps its own size.
            PhotoUtil.PhotoRequestInfo info = new PhotoUtil.PhotoRequestInfo(photoReqInfo.getOrgType(), photoReqInfo.getZid(), photoReqInfo.getType(), size);
            return DownloadPhoto.download(info);
        }catch(Exception ex){
            LOGGER.log(Level.SEVERE,null,ex);
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

    public static Long getPhotoTimestamp(PhotoUtil.PhotoRequestInfo photoReqInfo) throws IAMException{
        try {
            PhotoUtil.PhotoInfo photoInfo = PhotoUtil.getPhotoInfo(photoReqInfo);
            // Returns the modified time, or the created time when the modified time is 0, or -1
            // when there is no photo info; a failed lookup also gives -1.
            return (photoInfo == null ? -1L : (photoInfo.modifiedTime == 0L ? photoInfo.createdTime : photoInfo.modifiedTime));
        }catch(Exception ex){
            LOGGER.log(Level.SEVERE,null,ex);
            return -1L;
        }
    }


    /**
     * The method is synchronized and checks for null again inside, so callers that arrive together
     * at first use build the maps only once.
     */
    public static synchronized void initISCScopeCache() throws IAMException {
        if (iscScopeIDToScopeCache == null && iscServiceScopeToScopeCache == null) {
            // Scopes with INTERNAL 0 and with INTERNAL 1 are loaded in one request, so the same
            // maps serve both internal and external lookups.
            Criteria authCriteria = new Criteria(AppResource.RESOURCE.SCOPE.INTERNAL, 0);
            Criteria iscCriteira = new Criteria(AppResource.RESOURCE.SCOPE.INTERNAL, 1);
            AppResourceProto.App[] apps = RestProtoUtil.getAllMessages(AppResource.getAppURI().addSubResource(AppResource.RESOURCE.SCOPE.table(), authCriteria.or(iscCriteira)));
            // When no apps come back, both fields stay null and the next caller tries the load
            // again.
            if (apps != null && apps.length > 0) {
                // Both maps are filled before they are published, so the unlocked readers never
                // see them half filled, and a failed load leaves them null.
                Map<Integer, ISCScope> idToScope = new HashMap<>();
                Map<String, Map<String, ISCScope>> serviceScopeToScope = new HashMap<>();
                for (AppResourceProto.App app : apps) {
                    if (app.getScopeCount() > 0) {
                        List<AppResourceProto.App.Scope> scopeList = app.getScopeList();
                        for (AppResourceProto.App.Scope scope : scopeList) {
                            ISCScope iscScope = ProtoToZliteUtil.toISCScope(app.getAppId(), scope);
                            // Scope ids arrive as strings and are parsed to int. A non-numeric id
                            // throws NumberFormatException before anything is published, so the
                            // fields stay null.
                            idToScope.put(Integer.parseInt(scope.getScopeId()), iscScope);
                            // Scopes of the common service are keyed under -1 instead of their app id
                            String key = (app.getAppName().equalsIgnoreCase("ZohoCommonService") ? -1 : app.getAppId()) + "_" + scope.getInternal();
                            // For example, app id 7 with internal 1 gives the key "7_1". The inner
                            // map for a key is created the first time that key is seen.
                            Map<String, ISCScope> serviceScopeCache = serviceScopeToScope.get(key);
                            if (serviceScopeCache == null) {
                                serviceScopeCache = new HashMap<>();
                                serviceScopeToScope.put(key, serviceScopeCache);
                            }
                            // A scope name that repeats under the same key replaces the earlier
                            // entry.
                            serviceScopeCache.put(scope.getScope(), iscScope);
                        }
                    }
                }
                // The by-service map is published before the by-id map. getIDToISCScopeCache tests
                // only the by-id field, so once that field is non-null, both are set.
                iscServiceScopeToScopeCache = serviceScopeToScope;
                iscScopeIDToScopeCache = idToScope;
            }
        }
    }


    public static List<ISCScope> getISCTicketScopes(String iscTicket) throws IAMException {
        // Only a valid 32-character ticket is looked up; any other value gives null.
        if (Util.isValid(iscTicket) && iscTicket.length() == 32) {
            AgentResourceProto.ZAID.ZUID.ISCTicket.ISCTicketScope[] its = RestProtoUtil.GETS(AgentResource.getISCTicketScopeURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@", iscTicket));
            if (its != null && its.length > 0) {
                List<ISCScope> iscScopes = new ArrayList<>(its.length);
                for (AgentResourceProto.ZAID.ZUID.ISCTicket.ISCTicketScope it : its) {
                    // Each scope id of the ticket is resolved through the by-id cache. Ids missing
                    // from the cache are skipped, so the list can be shorter than the ticket's
                    // scope rows, or even empty.
                    ISCScope iscScope = getIDToISCScopeCache().get(it.getScopeId());
                    if (iscScope != null)
                        iscScopes.add(iscScope);
                }
                return iscScopes;
            }
        }
        return null;
    }

    /**
     * Builds an EnterpriseDomain from every domain-vs-auth-secret row; with no rows the result is
     * null.
     */
    public static List<EnterpriseDomain> getEnterpriseDomains() throws IAMException {
        AgentResourceProto.ZAID.AccountName.DomainVsAuthSecret[] dvass = RestProtoUtil.GETS(AgentResource.getDomainVsAuthSecretURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@"));
        if (dvass != null && dvass.length > 0) {
            List<EnterpriseDomain> enterpriseDomains = new ArrayList<>(dvass.length);
            for (AgentResourceProto.ZAID.AccountName.DomainVsAuthSecret dvas : dvass) {
                enterpriseDomains.add(ProtoToZliteUtil.toEnterpriseDomain(dvas.getZaid(), dvas.getAccountName(), dvas.getAuthSecret()));
            }
            return enterpriseDomains;
        }
        return null;
    }

    public static boolean renewRole(AccountsProto.Account.Digest digest) {
        try {
            String args = digest.getArgsData();
            JSONObject json = new JSONObject(args);
            String roleName = json.optString("roleName");
            String appName = json.optString("appName");
            String zuid = digest.getZid();
            // The role is extended from now by the configured number of days, 90 by default; for
            // example, 90 days adds 7,776,000,000 ms.
            long expiryTime = System.currentTimeMillis() + TimeUnit.DAYS.toMillis((Integer) AccountsConfiguration.getConfigurationTyped("role.privilege.expiry.default.days", 90));

            // Role and app names come from the digest's JSON args through optString, so a missing
            // key gives an empty name rather than an exception.
            RestProtoUtil.PUT(AppResource.getUserSystemRolesURI(appName, roleName, zuid), AppResourceProto.App.AppSystemRole.UserSystemRoles.newBuilder().setExpiryTime(expiryTime).build());
            // The digest is deleted only after the role update succeeds, so it works once. If the
            // PUT throws, the digest stays, and the failure is logged and gives false.
            Accounts.getDigestURI("system", digest.getDigest()).DELETE();
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "@@@Exception during renew role for the Digest : " + digest, e);
        }
        return false;

    }

    public static EnterpriseDomain getEnterpriseDomain(String apiKeyOrDomainName, boolean isApi) throws IAMException {
        AgentResourceProto.ZAID.AccountName.DomainVsAuthSecret dvas = null;

        // With isApi true the lookup goes by API key as the third path part; otherwise it goes by
        // domain name as the second.
        if (isApi) {
            dvas = RestProtoUtil.GET(AgentResource.getDomainVsAuthSecretURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@", apiKeyOrDomainName));
        } else {
            dvas = RestProtoUtil.GET(AgentResource.getDomainVsAuthSecretURI("_@DOUBLE_SLASH@", apiKeyOrDomainName));
        }

        if (dvas == null) {
            return null;
        }
        return ProtoToZliteUtil.toEnterpriseDomain(dvas.getZaid(), dvas.getAccountName(), dvas.getAuthSecret());
    }

    public static boolean addEnterpriseDomain(String domainName, long ownerZUID, int edType, String serviceName, String[] fromIP, String[] toIP) throws IAMException {

        User user = Util.USERAPI.getUser(ownerZUID);
        // Creation needs an unknown domain and a known owner; otherwise the method returns false
        // and writes nothing.
        if (EnterpriseUtil.getEnterpriseDomain(domainName) == null && user != null) {
            AccountsProto.Account.AuthDomain.Builder atB = AccountsProto.Account.AuthDomain.newBuilder().setDomainName(domainName).setAllowedAuthTypes(128);

            // fromIP and toIP are read as parallel arrays. An entry whose from value is not an IP
            // is skipped, and a from value with no to value becomes a single-address range.
            for (int i = 0; i < fromIP.length; i++) {
                String fromIPAddress = fromIP[i];
                String toIPAddress = toIP[i];

                if (IAMUtil.isIP(fromIPAddress)) {
                    if (!Util.isValid(toIPAddress)) {
                        toIPAddress = fromIPAddress;
                    } else {
                        // An entry whose to value is present but is not an IP is skipped, not
                        // rejected.
                        if (!IAMUtil.isIP(toIPAddress)) {
                            continue;
                        }
                    }

                    long fromIpRangeInLong = IPUtil.IP_LONG(fromIPAddress);
                    long toIpRangeInLong = Util.isValid(toIPAddress) ? IPUtil.IP_LONG(toIPAddress) : -1;

                    if (toIpRangeInLong != -1 && fromIpRangeInLong > toIpRangeInLong) {
                        throw new IAMException(IAMException.IAMErrorCode.IP102, "Invalid start range IP");
                    }
                    atB.addAuthorizedIp(AccountsProto.Account.AuthDomain.AuthorizedIp.newBuilder().setFromIp(fromIPAddress).setToIp(toIPAddress).build());
                }
            }

            AccountsProto.Account.AuthDomain.AuthSecret at = AccountsProto.Account.AuthDomain.AuthSecret.newBuilder().setAuthSecret("").setIsInternal(edType).setServiceName(serviceName).build();

            AccountsProto.Account.Domain domain = AccountsProto.Account.Domain.newBuilder().setDomain(domainName).setIsVerified(true).setIsPrimary(1).build();

            // The account is created with type "ED", with the domain as a verified primary domain,
            // and with the owner's account as parent.
            AccountsProto.Account account = AccountsProto.Account.newBuilder().addDomain(domain).setAccountName(domainName).setAccountType("ED").setParentZaid(RestProtoUtil.getZAID(user)).setCreatedBy(String.valueOf(ownerZUID)).setIsEnabled(true).build();

            URI uri = RestProtoUtil.POST(Accounts.getAccountURI(), account);

            // The new account id is the resource instance of the URI returned by the POST; the
            // auth domain below is posted under it.
            String zaid = uri.getResourceInstance();

            RestProtoUtil.POST(Accounts.getAuthDomainURI(zaid), atB.addAuthSecret(at).build());

            // The enterprise cache is cleared last, so cached lookups see the new domain.
            EnterpriseUtil.clearEnterpriseCache();
            return true;
        }
        return false;
    }


    public static boolean updateEnterpriseDomain(String apiKey, String domainName, long ownerZUID, int edType, int status, String[] fromIPAddress, String[] toIPAddress) throws IAMException {

        try {

            EnterpriseDomain etrDomain = EnterpriseUtil.getEnterpriseDomainByApikey(apiKey);
            // An unknown API key or an invalid owner gives false before any write.
            if (etrDomain == null || !Util.USERAPI.isValidZUID(ownerZUID)) {
                return false;
            }

            String oldDomainName = etrDomain.getDomainName();

            // Finds the account-name record of the old domain that holds this API key. Its account
            // id is the target of every write that follows.
            AgentResourceProto.ZAID.AccountName an = RestProtoUtil.GET(AgentResource.getAccountNameURI("_@DOUBLE_SLASH@", oldDomainName).addSubResource(AgentResource.RESOURCE.DOMAINVSAUTHSECRET.table(), new Criteria(AgentResource.RESOURCE.DOMAINVSAUTHSECRET.AUTH_SECRET, apiKey)));
            if (an == null || an.getDomainVsAuthSecretCount() <= 0) {
                return false;
            }

            String zaid = an.getZaid();
            // The owner and the enabled flag are written first, whether or not the domain is
            // renamed.
            RestProtoUtil.PUT(Accounts.getAccountURI(zaid), AccountsProto.Account.newBuilder().setCreatedBy(String.valueOf(ownerZUID)).setIsEnabled(ProtoConverterUtil.toBoolean(status)).build());

            // On a rename, the domain, then the account-name record (deleted and posted again with
            // the new name but the same auth-secret data), then the auth domain name are changed,
            // in that order.
            if (!oldDomainName.equals(domainName)) {
                RestProtoUtil.PUT(Accounts.getDomainURI(zaid, oldDomainName), AccountsProto.Account.Domain.newBuilder().setDomain(domainName).build());

                RestProtoUtil.DELETE(AgentResource.getAccountNameURI(zaid, oldDomainName));
                AgentResourceProto.ZAID.AccountName.DomainVsAuthSecret dvas = AgentResourceProto.ZAID.AccountName.DomainVsAuthSecret.newBuilder().mergeFrom(an.getDomainVsAuthSecret(0)).setZaid(zaid).setAccountName(domainName).build();
                AgentResourceProto.ZAID.AccountName newAccountName = AgentResourceProto.ZAID.AccountName.newBuilder().setAccountName(domainName).setZaid(zaid).addDomainVsAuthSecret(dvas).build();

                RestProtoUtil.POST(AgentResource.getAccountNameURI(zaid), newAccountName);

                RestProtoUtil.PUT(Accounts.getAuthDomainURI(zaid, oldDomainName), AccountsProto.Account.AuthDomain.newBuilder().setDomainName(domainName).build());
            }

            // The auth secret is addressed under the new domain name, so this must run after the
            // rename block above.
            RestProtoUtil.PUT(Accounts.getAuthSecretURI(zaid, domainName, apiKey), AccountsProto.Account.AuthDomain.AuthSecret.newBuilder().setIsInternal(edType).build());

            List<AccountsProto.Account.AuthDomain.AuthorizedIp> aips = new ArrayList<>(fromIPAddress.length);

            // Entries use the same parallel-array rules as addEnterpriseDomain: a non-IP from
            // value or a non-IP to value skips the entry, and a blank to value makes a
            // single-address range.
            for (int i = 0; i < fromIPAddress.length; i++) {
                String fromIP = fromIPAddress[i];
                String toIP = toIPAddress[i];

                if (IAMUtil.isIP(fromIP)) {
                    if (!Util.isValid(toIP)) {
                        toIP = fromIP;
                    } else {
                        if (!IAMUtil.isIP(toIP)) {
                            continue;
                        }
                    }

                    long fromIpRangeInLong = IPUtil.IP_LONG(fromIP);
                    long toIpRangeInLong = Util.isValid(toIPAddress) ? IPUtil.IP_LONG(toIP) : -1;

                    if (toIpRangeInLong != -1 && fromIpRangeInLong > toIpRangeInLong) {
                        throw new IAMException(IAMException.IAMErrorCode.IP102, "Invalid start range IP");
                    }

                    aips.add(AccountsProto.Account.AuthDomain.AuthorizedIp.newBuilder().setFromIp(fromIP).setToIp(toIP).build());
                }
            }

            // Authorized IPs are replaced, not merged: every current entry is deleted before the
            // new set is posted, once the whole new set has been checked.
            RestProtoUtil.DELETE(Accounts.getAuthorizedIpURI(zaid, domainName));
            RestProtoUtil.POST(Accounts.getAuthorizedIpURI(zaid, domainName), aips.toArray(new AccountsProto.Account.AuthDomain.AuthorizedIp[0]));

            EnterpriseUtil.clearEnterpriseCache();
            return true;
        } catch (Exception ex) {
            LOGGER.log(Level.FINE, null, ex);
            // Every failure, including the IP102 range error, is logged and rethrown as Z101
            // wrapping the cause.
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

    public static boolean deleteEnterpriseDomain(String domainName) throws IAMException {

        EnterpriseDomain etrDomain = EnterpriseUtil.getEnterpriseDomain(domainName);
        boolean deleted = false;

        // An unknown domain returns false with no writes.
        if (etrDomain != null) {

            try {
                String zaid = RestProtoUtil.getZAIDFromAccountName(domainName);

                if (zaid != null) {
                    RestProtoUtil.PUT(Accounts.getAccountURI(zaid), AccountsProto.Account.newBuilder().setIsEnabled(false).build());
                    // The account is disabled before its domain is deleted. deleted reflects only
                    // the domain DELETE.
                    deleted = RestProtoUtil.DELETE(Accounts.getDomainURI(zaid, domainName));
                }
            } catch (Exception ex) {
                LOGGER.log(Level.FINE, null, ex);
                throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
            }

            // Both cache keys, by domain and by API key, are dropped, so neither lookup path
            // serves the deleted domain.
            if (deleted) {
                if (BeanProxy.isCacheEnabled()) {
                    List<MemCacheKey> keys = new ArrayList<>(2);
                    keys.add(MemCacheConstants.getEnterpriseDomainKey(domainName));
                    keys.add(MemCacheConstants.getEnterpriseApiKey(etrDomain.getApiKey()));
                    MemCacheInternalUtil.clear(MemCacheConstants.ENTERPRISE, keys);
                }
                EnterpriseUtil.clearEnterpriseCache();
            }
        }
        return deleted;
    }


    /**
     * Moves a user into a new personal account. The full user with its sub-resources is read,
     * deleted with the migration-mode header, and posted as the only user of a new account named
     * after the user's first name.
     */
    public static void migrateUser(long ZUID) throws IAMException {
        String zuid = String.valueOf(ZUID);
        String zaid = RestProtoUtil.getZAIDFromZUID(zuid);
        if (Util.isValid(zaid)) {
            AccountsProto.Account.User usr = ProtoToZliteUtil.toUserWithAllSubResources(Accounts.getUserURI(zaid, zuid));
            if (usr != null) {
                // If the DELETE reports false, nothing is posted and the method returns normally.
                if (RestProtoUtil.DELETE(Accounts.getUserURI(zaid, zuid).addHeader(AccountsConstants.Header.USER_MIGRATION_MODE.getValue(), "true"))) {
                    // The same migration-mode header is sent on the POST as on the DELETE.
                    AccountsProto.Account.Builder aB = AccountsProto.Account.newBuilder().setAccountName(usr.getFirstName()).setIsEnabled(true).addUser(usr).setAccountType(AccountsConstants.AccountType.PERSONAL.toString());
                    RestProtoUtil.POST(Accounts.getAccountURI().addHeader(AccountsConstants.Header.USER_MIGRATION_MODE.getValue(), "true"), aB.build());
                }
            } else {
                throw new IAMException(IAMException.IAMErrorCode.Z101, "User is not in iamdb space");
            }
        } else {
            throw new IAMException(IAMException.IAMErrorCode.Z101, "zuid is not in system space");
        }
    }

    public static Map getSystemConfiguration() {
        Map<String, AppResourceProto.App.Configuration> configurationMap = AccountsConfiguration.getAllConfigurations();
        if (configurationMap != null) {
            Map map = new HashMap(configurationMap.size());
            for (Map.Entry<String, AppResourceProto.App.Configuration> e : configurationMap.entrySet()) {
                // Each value passes through checkConfigValue; a null configuration map gives null.
                map.put(e.getKey(), AccountsConfiguration.checkConfigValue(e.getValue()));
            }
            return map;
        }
        return null;
    }

    /**
     * Sets every lazily built map of this class back to null, including the OAuth client patterns
     * and the alias names, and clears related caches elsewhere. Each map is rebuilt on its next
     * read.
     */
    public static void clearCache() {
        oAuthClientCache = null;
        ProtoUtil.clearCache();
        com.zoho.accounts.internal.util.Util.clearConfigurations();
        serviceNameVsAliasNameCache = null;
        MailUtil.clearTemplateCache();
        clearISCCache();
        ProtoUtil.clearRolesCache();
    }

    /**
     * Both ISC maps are nulled together; the next getISCScope or getIDToISCScopeCache call loads
     * them again.
     */
    public static void clearISCCache() {
        iscScopeIDToScopeCache = null;
        iscServiceScopeToScopeCache = null;
    }

    /**
     * These ISC ticket helpers pass null as the first argument and forward the rest unchanged to
     * ProtoUtil.
     */
    public static String generateISCTicket(long zuid, String scope, boolean internal, String ipAddress) throws IAMException {
        return ProtoUtil.generateISCTicket(null, zuid, scope, internal, ipAddress);
    }

    public static String generateISCTicket(long zuid, String[] iscScopes, String description, boolean internal, String ipAddress, String useragent, String referer) throws IAMException {
        return ProtoUtil.generateISCTicket(null, zuid, iscScopes, description, internal, ipAddress, useragent, referer);
    }

    public static String getISCTicket(long zuid, int scopeID, boolean internal) throws IAMException {
        return ProtoUtil.getISCTicket(null, zuid, scopeID, internal);
    }



    /**
     * An invalid scope name is ignored without error.
     */
    public static void createISCScope(int serviceId, String scope, String description, int parentScopeID, int internal) throws IAMException {
        if (Util.isValid(scope)) {
            ISCScope isc = getISCScope(serviceId, scope, internal);
            // A name already in the cache for this service and internal flag throws "SCOPE
            // EXISTS". The new scope is not added to the cache here, so getISCScope keeps
            // returning null for it until clearISCCache runs.
            if (isc == null) {
                String serviceName = ProtoUtil.getServiceName(serviceId);
                RestProtoUtil.POST(AppResource.getScopeURI(serviceName), AppResourceProto.App.Scope.newBuilder().setScope(scope).setDescription(description).setParentScopeId(parentScopeID + "").setInternal(internal).build());
            } else {
                throw new IAMException(IAMException.IAMErrorCode.Z101, "SCOPE EXISTS:" + scope);
            }
        }
    }

    public static void updateISCScope(int serviceId, String currentScope, String newScope, String description, int parentScopeID, int internal) throws IAMException{
        if(Util.isValid(currentScope) && Util.isValid(newScope))
        {
            ISCScope isc = getISCScope(serviceId, currentScope, internal);
            if(isc == null)
            {
                throw new IAMException(IAMException.IAMErrorCode.Z101,"SCOPE DOES NOT EXIST:"+currentScope);
            }
            String serviceName=ProtoUtil.getServiceName(serviceId);
            // The scope is found by its current name in the cache and updated by its numeric id.
            // The cache is not refreshed here.
            RestProtoUtil.PUT(AppResource.getScopeURI(serviceName, Integer.valueOf(isc.scopeID)),
                    AppResourceProto.App.Scope.newBuilder()
                    .setDescription(description)
                    .setScope(newScope)
                    .setParentScopeId(parentScopeID+"")
                    .setInternal(internal)
                    .build());
        }
    }

    public static String createScope(int serviceId, String scope, String description, int type, int isExposed, int allowedOperationType) throws IAMException{
        if(Util.isValid(scope))
        {
            AppResourceProto.App app = AppConfiguration.getInstance(Util.SERVICEAPI.getService(serviceId).getServiceName()).getApp();
            boolean isApiKey = AccountsInternalConst.ScopeType.APIKEY.getScopeAsInt() == type;
            // Checks the app's configured scopes for a name clash. When type is the API-key scope
            // type, the check is made among API-key scopes.
            OAuthScope scp = OAuthScope.getOAuthScope(app, scope, isApiKey);
            if(scp != null)
            {
                throw new IAMException(IAMException.IAMErrorCode.Z101,"SCOPE EXISTS:"+scope);
            }
            String serviceName = app.getAppName();
            URI uri = RestProtoUtil.POST(AppResource.getScopeURI(serviceName),
                    AppResourceProto.App.Scope.newBuilder()
                    .setScope(scope)
                    .setDescription(description)
                    .setInternal(type)
                    .setExposed(isExposed)
                    .setOperationType(allowedOperationType)
                    .build());
            // Returns the new scope id from the POST's URI, or null when no URI comes back or the
            // name is invalid.
            return uri != null ? uri.getResourceInstance() : null;
        }
        return null;
    }

    public static String updateScope(int serviceId, String oldScopeId, String newScope, String description, int type, int isExposed, int allowedOperation) throws IAMException{
        if(Util.isValid(oldScopeId) && Util.isValid(newScope))
        {
            AppResourceProto.App app = AppConfiguration.getInstance(Util.SERVICEAPI.getService(serviceId).getServiceName()).getApp();
            // The scope is looked up by id alone, not by service; an unknown id throws "SCOPE DOES
            // NOT EXIST".
            OAuthScope scp = OAuthScope.getOAuthScope(oldScopeId);
            if(scp == null)
            {
                throw new IAMException(IAMException.IAMErrorCode.Z101,"SCOPE DOES NOT EXIST:"+oldScopeId);
            }
            String serviceName = app.getAppName();
            // The scope is addressed by its group id under the service's app name, and that group
            // id is returned.
            RestProtoUtil.PUT(AppResource.getScopeURI(serviceName, scp.getGroupID()),
                    AppResourceProto.App.Scope.newBuilder()
                    .setDescription(description)
                    .setScope(newScope)
                    .setInternal(type)
                    .setExposed(isExposed)
                    .setOperationType(allowedOperation)
                    .build());
            return scp.getGroupID();
        }
        return null;
    }

    /**
     * Returns normally only when the id is valid, the service name is not null and the DELETE
     * succeeds. Every other case throws Z101 with "SCOPE DOES NOT EXIST", even a null service
     * name.
     */
    public static void deletScope(String serviceName, String scopeId) throws IAMException{
        if(Util.isValid(scopeId) && serviceName != null && RestProtoUtil.DELETE(AppResource.getScopeURI(serviceName, scopeId)))
        {
            return;
        }
        throw new IAMException(IAMException.IAMErrorCode.Z101,"SCOPE DOES NOT EXIST:"+scopeId);
    }
       
    /**
     * Tries the non-internal scope first and falls back to the internal one, so when both exist
     * the non-internal scope wins.
     */
    public static ISCScope getISCScope(int serviceId,String scope) throws IAMException{
        if( Util.isValid(scope))
        {
            ISCScope isc = getISCScope(serviceId, scope, false);
            if(isc == null)
            {
                isc = getISCScope(serviceId, scope, true);
            }
            return isc;
        }
        return null;
    }
    
    /**
     * Deletes by scope name under the service. An unknown service or a failed DELETE throws, and
     * an invalid name does nothing.
     */
    public static void deleteISCScope(int serviceId,String scope) throws IAMException{
        if(Util.isValid(scope))
        {
            String serviceName=ProtoUtil.getServiceName(serviceId);
            if(serviceName==null || !RestProtoUtil.DELETE(AppResource.getScopeURI(serviceName)
                .getQueryString().setCriteria(
                        new Criteria(AppResource.RESOURCE.SCOPE.SCOPE,scope))
                .build()))
            {
                throw new IAMException(IAMException.IAMErrorCode.Z101,"SCOPE DOES NOT EXIST:"+scope);
            }
        }
    }

     public static List<Service> getUserServices(long ZUID)
     {
        try {
            List<UserAccount> userAccounts =Util.USERAPI.getUsedAccounts(ZUID);
            if(userAccounts != null && !userAccounts.isEmpty())
            {
                List<Service> serviceList = new ArrayList<Service>(userAccounts.size());
                for (UserAccount ua : userAccounts) {
                    if(ua != null)
                    {
                        Service service = Util.SERVICEAPI.getService(ua.getServiceId());
                        if(service != null)
                        {
                            serviceList.add(service);
                        }
                    }
                }
                // Returns null, not an empty list, when no used account maps to a known service;
                // any error is logged and also gives null.
                return serviceList.size() > 0 ? serviceList : null;
            }
        } catch (Exception ex) {
            LOGGER.log(Level.FINE, null, ex);
        }
        return null;
    }
     
     public static OrgUPAuthToken addOrgUPAuthToken(long ZUID,Org org, int validityDays) throws IAMException{
        long time=System.currentTimeMillis();
        // The encrypted key joins user id, org id, org contact, screen name and time with no
        // separator, and the time also serves as the encryption key.
        String key=ZUID+""+org.getZOID()+""+org.getOrgContact()+""+org.getScreenName()+""+time;
        String authToken= IAMUtil.encrypt(key, String.valueOf(time));
        long validUpto=-1;
        if(validityDays!=-1)
        {
            // Validity days become an absolute end time; -1 means no end. For example, 7 days adds
            // 7 * 86,400,000 = 604,800,000 ms, and the long literals keep the product from
            // overflowing int.
            validUpto=time +validityDays*24L*60L*60L*1000L;
        }
        String zuidStr=String.valueOf(ZUID);
        AgentResourceProto.ZAID.ZUID.OrgUPAuthToken oat=AgentResourceProto.ZAID.ZUID.OrgUPAuthToken.newBuilder()
                .setAuthToken(authToken)
                .setZuid(zuidStr)
                .setValidityUpto(Long.parseLong(String.valueOf(validUpto)))
                .build();
        // The token returned by the POST replaces the locally built value, and the full record is
        // then read back by that token.
        authToken=RestProtoUtil.POST(AgentResource.getOrgUPAuthTokenURI(String.valueOf(org.getZOID()),zuidStr),oat).getResourceInstance();
        return getOrgUPAuthToken(org.getZOID(), ZUID, authToken);
    }
     
    /**
     * Checks the password against the user's account and user id through ProtoUtil.
     */
    public static boolean verifyPassword(User user,String password)
    {
        return ProtoUtil.verifyPassword(user.getZaid(), user.getZUID(), password);
    }
    
    public static boolean isClientAuthAllowedForServiceDomain(String serviceName,String serviceDomain){
        try {
            // The client table is loaded once, by the first call whose load succeeds, and this class
            // never reloads it, so later client changes are not seen here. The map is filled
            // before it is published, so other threads never see it half loaded.
            if(oAuthClientCache == null){
                Map<String, Pattern> clientCache = new HashMap<String, Pattern>();
                // Only clients of the system app group with client type 1 are loaded. Each
                // client's domain string is compiled as a regular expression, so an invalid
                // pattern throws, is logged, and leaves the cache null for the next call.
                OAuthResourceProto.OAuthAppGroup.OAuthClient clients[] = OAuthResource.getOAuthClientURI(OAuth2Util.OAuthAppGroup.SYSTEM.getOAuthAppGroupID()).getQueryString().setCriteria( new Criteria(OAuthResource.RESOURCE.OAUTHCLIENT.CLIENT_TYPE,Integer.valueOf(1))).build().GETS();
                if(clients != null){
                    for (OAuthResourceProto.OAuthAppGroup.OAuthClient client : clients) {
                        clientCache.put(client.getClientId(), Pattern.compile(client.getClientDomain()));
                    }
                }
                oAuthClientCache = clientCache;
            }
            // An invalid domain is rejected only after the load, so even that call fills the
            // cache.
            if(!Util.isValid(serviceDomain)){
                return false;
            }
            // The service name is used as a client id. matches() requires the whole domain to
            // match; for example, the pattern "a.*" accepts "abc" but not "xabc".
            Pattern domainPattern = oAuthClientCache.get(serviceName);
            if(domainPattern != null && domainPattern.matcher(serviceDomain).matches()){
                return true;
            }
            // Falls back to the pattern of the client registered under the common service name
            // when the service's own pattern is missing or does not match.
            domainPattern = oAuthClientCache.get("ZohoCommonService");
            if(domainPattern != null && domainPattern.matcher(serviceDomain).matches()){
                return true;
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Unable to retrive OAuthClient:: {0}", ex.getMessage());
        }
        return false;
    }
    
    public static List<String> suggestUserName(String firstName,String lastName, boolean withDomain,int noOfSuggestions) throws IAMException{
        if(firstName != null)
        {
            // Spaces are removed and the name is lower-cased; for example, "Mary Ann" becomes
            // "maryann".
            firstName = firstName.replace(" ", "").toLowerCase(); 
        }
        if(lastName != null)
        {
            lastName = lastName.replace(" ", "").toLowerCase(); 
        }
        // Either name may be null, but a non-null name must pass the username check, or U103 is
        // thrown.
        if((firstName == null || IAMUtil.isValidUserName(firstName,false)) && (lastName == null || IAMUtil.isValidUserName(lastName,false)))
        {
            List<String> suggestionList = new ArrayList<String>(USERNAME_SUGGESTION_FORMATS.size());
            List<String> randomFormats = new ArrayList<String>();
            SecureRandom random = new SecureRandom();
            // One random number from 0 to 999 is shared by every format in the first pass.
            String randomNumber = String.valueOf(random.nextInt(1000));
            for (String  format: USERNAME_SUGGESTION_FORMATS) {
                boolean hasFN = format.contains("$FN$");
                boolean hasLN = format.contains("$LN$");
                // Formats that need a missing name are skipped. With only a first name, 4 of the
                // 20 formats remain: the name alone, or the name with the number added directly,
                // after a dot or after an underscore.
                if((hasFN && firstName ==  null) || (hasLN && lastName ==  null))
                {
                    continue;
                }
                String suggestedUserName = format;
                if(hasFN)
                {
                    suggestedUserName = suggestedUserName.replace("$FN$", firstName);
                }
                if(hasLN)
                {
                    suggestedUserName = suggestedUserName.replace("$LN$", lastName);
                }
                if(format.contains("$RDM_NO$"))
                {
                    suggestedUserName = suggestedUserName.replace("$RDM_NO$", randomNumber);
                    // Every random format is remembered for the retry pass, even when its first
                    // result fails the username check.
                    randomFormats.add(format);
                }
                // Only names that pass the full username check are offered.
                if(IAMUtil.isValidUserName(suggestedUserName))
                {
                    suggestionList.add(suggestedUserName);
                }
            }
            try {
                List<String> availableUserNames = getAvailableUserNames(suggestionList);
                // A null result means every candidate is already taken.
                if(availableUserNames == null){
                    // Every suggestion is taken; retry the random formats with fresh numbers
                    availableUserNames = new ArrayList<String>(randomFormats.size());
                    for (String  format: randomFormats) {
                        boolean hasFN = format.contains("$FN$");
                        boolean hasLN = format.contains("$LN$");
                        if((hasFN && firstName ==  null) || (hasLN && lastName ==  null))
                        {
                            continue;
                        }
                        String suggestedUserName = format;
                        if(hasFN)
                        {
                            suggestedUserName = suggestedUserName.replace("$FN$", firstName);
                        }
                        if(hasLN)
                        {
                            suggestedUserName = suggestedUserName.replace("$LN$", lastName);
                        }
                        // The retry draws a fresh number for each format, and duplicates are
                        // dropped before the availability query.
                        suggestedUserName = suggestedUserName.replace("$RDM_NO$",String.valueOf(random.nextInt(1000)));
                        if(!availableUserNames.contains(suggestedUserName))
                        {	
                            availableUserNames.add(suggestedUserName);
                        }
                    }
                    // If the retry also finds nothing free, availableUserNames becomes null and
                    // the method returns null.
                    availableUserNames = getAvailableUserNames(availableUserNames);
                }
                // The suffix is "@" plus the configured main domain.
                if(withDomain && availableUserNames != null)
                {
                    List<String> userNames = new ArrayList<String>(availableUserNames.size());
                    String domain = "@"+AccountsConfiguration.MAIN_DOMAIN.getValue();
                    for (String s : availableUserNames) {
                        userNames.add(s+domain);
                    }
                    availableUserNames = userNames;
                }
                // -1 means no limit; otherwise the list is cut to its first noOfSuggestions
                // entries, in format order.
                if(noOfSuggestions != -1 && availableUserNames != null && availableUserNames.size() > noOfSuggestions)
                {
                    availableUserNames = availableUserNames.subList(0, noOfSuggestions);
                }
                return availableUserNames;
            } catch (ResourceException e) {
                // A REST failure is logged and the method returns null.
                LOGGER.log(Level.WARNING, null, e);
            }
        }
        else
        {
            throw new IAMException(IAMException.IAMErrorCode.U103);
        }
        return null;
    }
    
    /**
     * All candidates are checked in one query with an IN criteria, and the names that already
     * exist are removed.
     */
    private static List<String> getAvailableUserNames(List<String> suggestionList) throws ResourceException
    {
        List<String> availableUserNames = new ArrayList<String>(suggestionList);
        AgentResourceProto.ZAID.ZUID.UserName userNames[] = AgentResource.getUserNameURI( "_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@")
                .getQueryString()
                .setCriteria( new Criteria(AgentResource.RESOURCE.USERNAME.USER_NAME,Criteria.Comparator.IN,suggestionList)).build()
                .GETS();
        if(userNames != null)
        {
            for (AgentResourceProto.ZAID.ZUID.UserName ue : userNames) {
                // Stored names are lower-cased before removal to match the lower-cased candidates.
                availableUserNames.remove(ue.getUserName().toLowerCase());
            }
        }
        // Returns null when nothing is free; suggestUserName treats null as its signal to retry.
        return availableUserNames.isEmpty() ? null : availableUserNames;
    }
    
    /**
     * Entry point for client sign-up and sign-in. A null client id, a missing account or an
     * account whose type is not "client" is answered with a JSON error.
     */
    public static void ssoHandleClientUser(String clientZaid, HttpServletRequest request, HttpServletResponse response,String acpsecret,EnterpriseDomain etrDomain) {
        
        //Client signin/signup
        if (clientZaid == null) {
             sendError("Invalid client id",response);
             return;
        }
        try {
            AuthHeader ah = new AuthHeader();
            ah.setAcpSecret(acpsecret);
            AccountsProto.Account clientAccount = Accounts.getAccountURI(clientZaid).setAuthHeader(ah).GET();
            // The account is read with the given ACP secret in the auth header.
            if (clientAccount == null || !clientAccount.getAccountType().equalsIgnoreCase("client")) {
                 sendError("Invalid client account",response);
                 return;
            }
            String operation = request.getParameter("operation");
            String emailId = request.getParameter("email");
            String firstName = request.getParameter("full_name");
            
            // operation selects the handler, and null is passed as the password. Any other
            // operation gets "Invalid operation".
            if("signup".equals(operation)){
                handleClientAccountSignup(request, response, emailId, firstName, null, clientAccount,acpsecret,etrDomain);
                return;
            }
            if("signin".equals(operation)) {
                handleAccountSignIn(request, response, emailId, null, clientAccount,acpsecret, etrDomain.getServiceName(),etrDomain.getDomainName(), true, false);
                return;
            }
            sendError("Invalid operation",response);
        }catch (ResourceException e) {
            // A REST failure while reading the client account is only logged, and no response body
            // is written.
            LOGGER.log(Level.INFO, null, e);
        }
    }
    
    public static void ssopHandleClientUser(String clientZaid, HttpServletRequest request, HttpServletResponse response,String acpsecret,EnterpriseDomain etrDomain) {
        
        //Client signin/signup
        if (clientZaid == null) {
             sendError("Invalid client id",response);
             return;
        }
        try {
            AuthHeader ah = new AuthHeader();
            ah.setAcpSecret(acpsecret);
            AccountsProto.Account clientAccount = Accounts.getAccountURI(clientZaid).setAuthHeader(ah).GET();
            if (clientAccount == null || !clientAccount.getAccountType().equalsIgnoreCase("client")) {
                 sendError("Invalid client account",response);
                 return;
            }
            String operation = request.getParameter("operation");
            String emailId = request.getParameter("email");
            
            // forgotpassword is handled before the password check, because that handler does not
            // use a password.
            if("forgotpassword".equals(operation)){
                handleClientAccountForgotPassword(response, emailId, clientAccount,acpsecret);
                return;
            }
            String firstName = request.getParameter("full_name");
            String password = request.getParameter("password");
            // signup, signin and changepassword all need a non-blank password parameter; a blank
            // one gets "Invalid Input".
            if(!Util.isValid(password)){
                sendError("Invalid Input",response);
                return;
            }
            if("signup".equals(operation)){
                handleClientAccountSignup(request, response, emailId, firstName,password, clientAccount,acpsecret,etrDomain);
                return;
            }
            if("signin".equals(operation)) {
                handleAccountSignIn(request, response, emailId, password, clientAccount,acpsecret, etrDomain.getServiceName(),etrDomain.getDomainName(), true, false);
                return;
            }
            if ("changepassword".equals(operation)) {
                String digest = request.getParameter("DIGEST");
                handleClientAccountChangePassword(request, response, digest, password, clientAccount, etrDomain);
                return;
            }
            sendError("Invalid operation",response);
        }catch (ResourceException e) {
            LOGGER.log(Level.INFO, null, e);
        }
    }
    
    private static void handleClientAccountSignup(HttpServletRequest request, HttpServletResponse response, String emailId, String firstName, String password, AccountsProto.Account clientAccount,String acpsecret, EnterpriseDomain etrDomain) {   
        try {

            // Looks the email up across the client account's users; the result decides whether the
            // address is already taken.
            AccountsProto.Account.User.UserEmail userEmail = Accounts.getUserEmailURI(clientAccount.getZaid(),"_@DOUBLE_SLASH@",emailId).GET();
            if (!IAMUtil.isValidEmailId(emailId)) {
                sendError("Invalid EmailId",response);
                return;
            }
            if (userEmail != null) {
                sendError("Client EmailAddress already exists", response);
                return;
            }
            // The user's email is created already verified.
            AccountsProto.Account.User.UserEmail.Builder email = AccountsProto.Account.User.UserEmail.newBuilder().setIsVerified(true).setEmailId(emailId);
            List<AccountsProto.Account.User.UserEmail> ue =new ArrayList<>();
            ue.add(email.build());
            AccountsProto.Account.AuthDomain.PasswordPolicy pp = Accounts.getPasswordPolicyURI(clientAccount.getZaid(),AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME).GET();
            // The password is checked against the client account's default-domain policy; with a
            // null password nothing is checked.
            checkPasswordPolicy(pp, ue, null, password);
            AuthHeader ah = new AuthHeader();
            ah.setAcpSecret(acpsecret);
            AccountsProto.Account.User.Builder clientUserBuilder = AccountsProto.Account.User.newBuilder()
                    .setFirstName(firstName)
                    .addUserEmail(email);
            // The user gets a password only when one was given.
            if(Util.isValid(password)) {
                AccountsProto.Account.User.Password.Builder passwdBuilder = AccountsProto.Account.User.Password.newBuilder()
                        .setPassword(password)
                        .setIsOneTimePassword(false);
                clientUserBuilder.setPassword(passwdBuilder);
            }
            Accounts.UserURI clientUser = Accounts.getUserURI(clientAccount.getZaid()).setAuthHeader(ah).POST(clientUserBuilder.build());
            // The new user id comes from the URI returned by the POST, and getTicket then writes
            // the success response.
            getTicket(request, response, clientAccount.getZaid(), clientUser.getResourceInstance(), ah, etrDomain.getServiceName(),etrDomain.getDomainName(), true, false);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, null, e);
            sendError(e,response);
        }
    }
    
    /**
     * Nothing is checked when password or policy is null. Otherwise the password must not appear
     * inside any email or screen name, with case ignored, and then the length, special, numeric
     * and mixed-case rules run in that order; the first failure throws its PP code.
     */
    public static void checkPasswordPolicy(AccountsProto.Account.AuthDomain.PasswordPolicy pp, List<AccountsProto.Account.User.UserEmail> emails, AccountsProto.Account.User.ScreenName []scNames, String password) throws Exception{
        if(password != null) {
            if(pp!=null) {
                if(emails != null) { 
                    for (AccountsProto.Account.User.UserEmail userEmail : emails) {
                        // The containment test ignores case; for example, the password "Smith"
                        // inside the email id "j.smith" fails with PP104.
                        if (userEmail != null && userEmail.getEmailId().toLowerCase().contains(password.toLowerCase())) {
                            throw new IAMException(IAMException.IAMErrorCode.PP104);
                        }
                    }
                }
                if(scNames!=null) {
                    for (AccountsProto.Account.User.ScreenName sname : scNames) {
                        if (sname != null && sname.getScreenName().toLowerCase().contains(password.toLowerCase())) {
                            throw new IAMException(IAMException.IAMErrorCode.PP104);
                        }
                    }
                }

                // MinLength validation
                if (pp.getMinLen() > password.length()) {
                    // Shorter than the minimum fails with PP101.
                    throw new IAMException(IAMException.IAMErrorCode.PP101);
                }
  				
                // MaxLength validation
                if (pp.getMaxLen() < password.length()) {
                    // Longer than the maximum fails with PP106.
                    throw new IAMException(IAMException.IAMErrorCode.PP106);
                }
  				
                //MinSpecialChars validation
                if (pp.getMinSpecialChars() > 0) {
                    // Removes the alphanumerics, leaving only the special characters
                    int numberOfSpecialChars=password.replaceAll("\\p{Alnum}","").length();		    	
                    // \p{Alnum} covers only ASCII letters and digits, so a letter such as é counts
                    // as special. For example, "Ab1!x#" has 2 special characters, so a minimum of
                    // 3 fails with PP107.
                    if (numberOfSpecialChars < pp.getMinSpecialChars()) {
                        throw new IAMException(IAMException.IAMErrorCode.PP107);
                    }
                }

                //MinNumericChars validation
                if (pp.getMinNumericChars() > 0) {
                    // Removes everything other than the numerics
                    int numberOfNumericChars = password.replaceAll("[^0-9]","").length();
                    // For example, "abc12" has 2 digits, so a minimum of 3 fails with PP108.
                    if (numberOfNumericChars < pp.getMinNumericChars()) {
                        throw new IAMException(IAMException.IAMErrorCode.PP108);
                    }
                }

                //MixedCase validation
                if (pp.getMixedCase() != 0) {
                    // Only ASCII A-Z and a-z count here: "ab12" fails with PP109 and "aB12"
                    // passes. Any nonzero mixed-case value turns this rule on.
                    boolean containsMixedCase = false;
                    String upperCaseLetters = password.replaceAll("[^A-Z]", "");
                    String lowerCaseLetters = password.replaceAll("[^a-z]", "");
                    containsMixedCase = upperCaseLetters.length() > 0 && lowerCaseLetters.length() > 0;
                    if (!containsMixedCase) {
                        throw new IAMException(IAMException.IAMErrorCode.PP109);
                    }
                }
            }
        }
    }

    private static void handleClientAccountForgotPassword(HttpServletResponse response, String emailId, AccountsProto.Account clientAccount, String acpsecret)
    {
        try
        {
            if(!IAMUtil.isValidEmailId(emailId))
            {
                sendError("Invalid EmailId", response);
                return;
            }
            
            AccountsProto.Account.User.UserEmail userEmail = Accounts.getUserEmailURI(clientAccount.getZaid(), "_@DOUBLE_SLASH@", emailId)
                                          .GET();
            if(userEmail == null)
            {
                sendError("Client EmailAddress already does not exists", response);
                return;
            }
            
            JSONObject json = new JSONObject();
            // The JSON args hold the user id and the generation time as text.
            json.put(AccountsConstants.DigestParams.ZUID.dbValue(), userEmail.getParent().getZuid());
            String currentTime = System.currentTimeMillis()+"";
            json.put("Generated_Time", currentTime);
            String argsData = json.toString();
            // Expiry is now plus the configured number of hours; for example, 24 hours adds
            // 86,400,000 ms.
            long digestExpiry = System.currentTimeMillis() + (Util.getPasswordDigestExpiryHours()*60*60*1000);
            
            Accounts.DigestURI digestUri = Accounts.getDigestURI("system")
														.POST(AccountsProto.Account.Digest.newBuilder()
																	.setZid(userEmail.getParent().getZuid())
																	.setServiceUrl("")
																	.setExpiryTime(digestExpiry)
																	.setDigestType(AccountsConstants.DigestType.RESET_PASSWORD.dbValue())
																	.setArgsData(argsData)
																	.build());
			String digest = digestUri.getResourceInstance(); 
            // The returned resource instance is decrypted with a named key before it is placed in
            // the response.
            digest = CryptoUtil.decrypt("iamsecret", digest);

            Map m = new HashMap();
            m.put("result", "success");
            m.put("digest", digest);
            // Responds with result "success" and the digest.
            sendResult(m, response);
        }
        catch(Exception e)
        {
            LOGGER.log(Level.WARNING, null, e);
            sendError(e, response);
        }
    }
    
    private static void handleClientAccountChangePassword(HttpServletRequest request, HttpServletResponse response, String digest, String password, AccountsProto.Account clientAccount, EnterpriseDomain etrDomain)
    {
        try
        {
            if(!Util.isValid(digest))
            {
                sendError("Invalid URL. Please try again later", response);
                return;
            }
            if(!Util.isValid(password))
            {
                sendError("Invalid Password", response);
                return;
            }
            AccountsProto.Account.User user = null;
            // Only a digest of the reset-password type is accepted.
            AccountsProto.Account.Digest accDigest = com.zoho.accounts.internal.util.Util.getDigest(digest, new Criteria(Accounts.RESOURCE.DIGEST.DIGEST_TYPE, AccountsConstants.DigestType.RESET_PASSWORD.dbValue()));
			if(accDigest != null)
			{
				try 
        		{ 
        			if(!Util.isValid(accDigest.getZid()))
    				{
    					sendError("Invalid URL. Please try again later", response);
    					LOGGER.log(Level.WARNING, "Invalid Enteries found in ssop.zp ");
    					return;
    				}
        			// An expiry time at or before now rejects the digest.
        			if(accDigest.getExpiryTime() <= System.currentTimeMillis())
    				{
    					sendError("Invalid URL. Please try again later", response);
    					return;
    				}
    				// The user is read from this client account together with its security
    				// answers.
    				long zuid = Long.parseLong(accDigest.getZid());
    				user = Accounts.getUserURI(clientAccount.getZaid(), zuid)
    									   .addSubResource(Accounts.RESOURCE.SECURITYQA.table())
    									   .GET();
				}
        		catch(Exception ex)
        		{
        			LOGGER.log(Level.INFO, null, ex);
        			sendError(ex, response);
        			return;
        		}
			}
            
            // Only an active user (status 1) may change the password
            if(user == null || (user.getUserStatus() != 1))
            {
                // A missing digest, an unknown user or a user whose status is not 1 all get "No
                // such user".
                sendError("No such user", response);
                return;
            }

            // The length is checked against the user's default minimum and maximum, not against a
            // password policy; the error text names both limits.
            if(!(password.length() >= Util.getUserPasswordDefaultMinLength(user.getZuid()+"") && password.length() <= Util.getUserPasswordDefaultMaxLength(user.getZuid()+"")))
            {
                sendError("Password length should be " + Util.getUserPasswordDefaultMinLength(user.getZuid()+"") + " to " + Util.getUserPasswordDefaultMaxLength(user.getZuid()+"") + " characters", response);
                return;
            }
            String answer = request.getParameter("answer");
            List<AccountsProto.Account.User.SecurityQA> userSecurityQA = user.getSecurityQAList();
          
            // Only the first security answer is checked, and the comparison is case-sensitive; a
            // user with no answers skips the check.
            if(user.getSecurityQACount()>0 && userSecurityQA.get(0).getAnswer() != null && (!userSecurityQA.get(0).getAnswer().equals(answer)))
            {
                sendError("Invalid Answer", response);
                return;
            }
            
            AccountsProto.Account.User.Password p = AccountsProto.Account.User.Password.newBuilder()
            									.setPassword(password)
            									.setIsOneTimePassword(false)
            									.build();
            // The new password is set directly under the client account with a PUT, and a success
            // JSON is sent.
            Accounts.getPasswordURI(clientAccount.getZaid(), user.getZuid())
						.PUT(p);
            sendSuccessResponse(response);
        }
        catch(Exception e)
        {
            LOGGER.log(Level.WARNING, null, e);
            sendError(e, response);
        }
    }
    
    public static void handleAccountSignIn(HttpServletRequest request, HttpServletResponse response, String emailId, String password, AccountsProto.Account clientAccount, String acpsecret, String serviceName, String domain, boolean client, boolean fromCentralDesktop)
    {
        try
        {
            AuthHeader ah = new AuthHeader();
            // The ACP secret goes in the auth header only when one is given.
            if(acpsecret != null)
        	{
        		ah.setAcpSecret(acpsecret);
        	}
        	
        	AccountsProto.Account.User.UserEmail userEmail = Accounts.getUserEmailURI(clientAccount.getZaid(), "_@DOUBLE_SLASH@", emailId)
        								  .setAuthHeader(ah)
        								  .GET();
            if(userEmail == null)
            {
                sendError("No such user", response);
                return;
            }
            if(Util.isValid(password))
            {
				boolean validPasswd = false;  
				
				int totalDays = -1;
                // The password's expiry days come from the first policy in auth-domain order, and
                // -1 when there is no policy.
                ArrayList<AccountsProto.Account.AuthDomain.PasswordPolicy> pps = getAllPasswordPoliciesInOrder(IAMUtil.getLong(clientAccount.getZaid()), IAMUtil.getLong(RestProtoUtil.getZUIDFromEmail(userEmail.getEmailId())));
                if(pps != null && pps.size() != 0)
                {
                	AccountsProto.Account.AuthDomain.PasswordPolicy pol = pps.get(0);
                	totalDays = pol.getPassExpiry();
                }
            	// AuthUtil verifies the password together with that expiry value.
            	validPasswd = AuthUtil.verifyPassword(clientAccount.getZaid(), userEmail.getParent().getZuid(), password, totalDays);
      
	            if(!validPasswd)
	            {
	                // The message "INVALID_CREDENTIALS" becomes the cause in the JSON error
	                // through sendError.
	                throw new RuntimeException("INVALID_CREDENTIALS");
	            }
            }
			// getTicket issues the ticket and writes the success JSON.
			getTicket(request, response, clientAccount.getZaid(), userEmail.getParent().getZuid(), ah, serviceName, domain, client, fromCentralDesktop);
        }
        catch(Exception e)
        {
            LOGGER.log(Level.WARNING, null, e);
            sendError(e, response);
        }
    }

    /**
     * Posts a reusable (not one-time) tfaticket token carrying the request's IP address and user
     * agent and the configured TFA ticket validity; details are attached when given. Returns the
     * token from the POST.
     */
    public static String generateTFATicket(HttpServletRequest request, User user, String details) throws IAMException
    {
        String userAgent = request.getHeader("User-Agent");
        String ipAddress = request.getRemoteAddr();
        
        AccountsProto.Account.User.AuthToken.Builder authTokenB = AccountsProto.Account.User.AuthToken.newBuilder()
															.setIpAddress(ipAddress)
															.setUserAgent(userAgent)
															.setTokenType(AccountsConstants.TokenType.tfaticket.name())
															.setValidityPeriod(TFAServlet.getTFATicketValidity())
															.setIsOneTimeToken(false);
        if(details != null)
    	{
        	authTokenB.setAuthTokenDetails(AccountsProto.Account.User.AuthToken.AuthTokenDetails.newBuilder().setDetails(details).build());
    	}
        return RestProtoUtil.POST(Accounts.getAuthTokenURI(RestProtoUtil.getZAID(user), user.getZUID()), authTokenB.build()).getResourceInstance();
    }

    /**
     * Defaults the mobile mode to the recovery-number mode.
     */
    public static boolean updateUserMobile(User user, String countryCode, String mobile, int verifyType, AccountsInternalConst.MobileSMSUseCase mobileSMSUsecase) throws IAMException
    {
        return updateUserMobile(user, countryCode, mobile, verifyType, AccountsInternalConst.UserMobileMode.RECOVERY_NUMBER.getValue(), mobileSMSUsecase);
    }

    /**
     * Defaults to no verify type and no mode (-1 each), no SMS use case and no country code.
     */
    public static boolean updateUserVerification(HttpServletRequest request, User user, String emailOrMobile, boolean primary) throws IAMException, ResourceException, JSONException
    {
        return updateUserVerification(request, user, emailOrMobile, -1, -1, null, null, primary);
    }

    public static boolean updateUserVerification(HttpServletRequest request, User user, String emailOrMobile, int verifyType, int userMobileMode, AccountsInternalConst.MobileSMSUseCase mobileSMSUsecase, String countryCode, boolean primary) throws IAMException, ResourceException, JSONException
    {
        // Adds an unverified email or mobile and starts its verification; a value that is neither
        // gives false.
        if(IAMUtil.isValidEmailId(emailOrMobile))
        {
            UserEmail ue = Util.USERAPI.getEmail(emailOrMobile);
            // An email already registered to anyone throws U106.
            if(ue == null)
            {
                AccountsProto.Account.User.UserEmail uemail = AccountsProto.Account.User.UserEmail.newBuilder()
                									.setEmailId(emailOrMobile)
                									.setIsPrimary(primary)
                									.setIsVerified(false)
                									.build();
             
                Accounts.UserEmailURI euri = Accounts.getUserEmailURI(user.getZaid(), user.getZUID());
                // The POST is sent with these two attributes set, and the new code id is then read
                // from the same URI object's GET.VCID attribute.
                euri.addAttribute("SEND.VERIFICATION.CODE", "true");
                euri.addAttribute("send.mail", "true");
                RestProtoUtil.POST(euri, uemail);
                
                String vcid = (String) euri.getAttribute("GET.VCID");
                
                // With a temp token in the thread, the code id goes into its JSON details under
                // "vcid"; otherwise it goes into the token-pair details under the email itself.
                // verifyUserVerification reads it back from the same places.
                AccountsProto.Account.User.AuthToken at = Util.getTempAuthTokenFromThreadLocal();
                if(at != null)
                {
                    String details = at.getAuthTokenDetails().getDetails();
                    JSONObject jsonObj = new JSONObject(details);
                    jsonObj.put("vcid", vcid);
                    updateTempTokenDetails(user, at.getToken(), jsonObj.toString());
                }
                else
                {
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put(emailOrMobile, vcid);
                    AccountsProto.Account.User.UserAllDomainsToken.UserTokenPairDetails tokenPairDetails = getUserTokenPairDetails(user);
                    // The token-pair details are replaced with a JSON holding only this entry, not
                    // merged; a record with no details text gets a new one instead.
                    if(tokenPairDetails != null && tokenPairDetails.hasDetails())
                    {
                        updateUserTokenPairDetails(user, jsonObj.toString());
                    }
                    else
                    {
                        generateUserTokenPairDetails(user, jsonObj.toString());
                    }
                }
                Util.clearCurrentUserCache(user);
                return true;
            }
            else
            {
                throw new IAMException(IAMException.IAMErrorCode.U106);
            }
        }
        else if(Util.isValidPhone(emailOrMobile))
        {
            // verifyType 2 selects a voice call; any other value selects an SMS.
            SMS.SMSType smsType = verifyType == 2 ? SMS.SMSType.verification_call : SMS.SMSType.verification_sms;
            UserPhone userPhone = getUserPhone(user.getZUID(), emailOrMobile);
            // A number is processed when it is new, when it is being made primary, or when it is a
            // non-primary TFA number; otherwise the else branch throws.
            if(userPhone == null || (userPhone != null && (primary || ((AccountsInternalConst.UserMobileMode.TFA_NUMBER.getValue() == userPhone.getMode()) && !userPhone.isPrimary()))))
            {
                Accounts.UserMobileURI muri = Accounts.getUserMobileURI(user.getZaid(), user.getZUID(), emailOrMobile);
                String vcid = null;
                // For an existing number the record is reset to unverified, and a new code is
                // generated and stored with SMS.addVerificationCode, which supplies its id.
                if(userPhone != null)
                {
                    RestProtoUtil.PUT(muri,
					AccountsProto.Account.User.UserMobile.newBuilder()
								.setIsPrimary(primary)
								.setIsVerified(false)
								.setMode(userMobileMode)
								.build());
                    String verCode = MailUtil.Generator.VerificationCode.generate();
                    vcid = SMS.addVerificationCode(user.getZaid(), String.valueOf(user.getZUID()), emailOrMobile, verCode);
                }
                else
                {
                    muri.addAttribute("SEND.VERIFICATION.CODE", "true");
					SystemResourceProto.MobileCount mc = SystemResource.getMobileCountURI(UserPhone.formatToIAMMobile(SMSUtil.getISDCode(countryCode)+"", emailOrMobile)).GET();
                    // A non-primary addition is refused with U129 once the number is mapped as
                    // many times as the configured limit; for example, limit 3 and count 3 fails.
                    if(!primary && mc != null && mc.getCount() >= IAMUtil.getInt((String) AccountsConfiguration.MOBILE_MAP_COUNT_LIMIT.getValue()))
                    {
                        throw new IAMException(IAMException.IAMErrorCode.U129);
                    }                        
					RestProtoUtil.POST(muri,
					AccountsProto.Account.User.UserMobile.newBuilder()
                                .setCountryCode(countryCode)
                                .setMobile(emailOrMobile)
                                .setVerifyType(smsType.getIntegerValue())
                                .setMode(userMobileMode)
                                .setIsPrimary(primary)
                                .setIsVerified(false)
								.build());
                    vcid = (String)muri.getAttribute("GET.VCID");
					userPhone = ProtoToZliteUtil.toUserPhoneNumber(muri.GET());
                }
                
				// A primary number also gets a mobile screen name with status 0.
				if(primary)
				{
					RestProtoUtil.POSTonPUT(Accounts.getMobileScreenNameURI(user.getZaid(), user.getZUID(), userPhone.getIAMFormatMobile()),
							AccountsProto.Account.User.MobileScreenName.newBuilder()
										.setMobileScreenName(userPhone.getIAMFormatMobile())
										.setUserMobileStatus(0)
										.build());
				}
                
                AccountsProto.Account.User.AuthToken at = Util.getTempAuthTokenFromThreadLocal();
                if(at != null)
                {
                    String details = at.getAuthTokenDetails().getDetails();
                    JSONObject jsonObj = new JSONObject(details);
                    jsonObj.put("vcid", vcid);
                    updateTempTokenDetails(user, at.getToken(), jsonObj.toString());
                }
                else
                {
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put(emailOrMobile, vcid);
                    AccountsProto.Account.User.UserAllDomainsToken.UserTokenPairDetails tokenPairDetails = getUserTokenPairDetails(user);
                    // Here any existing details record is replaced, while the email branch
                    // replaces it only when it has details text.
                    if(tokenPairDetails == null)
                    {
                        generateUserTokenPairDetails(user, jsonObj.toString());
                    }
                    else
                    {
                        updateUserTokenPairDetails(user, jsonObj.toString());
                    }
                }
                // The code is read back by its id and sent by SMS or call for the chosen use case.
                AccountsProto.Account.User.UserVerificationCode uv = Util.getValidUserVerificationCode(user.getZaid(),  user.getZUID()+"", vcid);
                String verCode = uv.getVerificationCode();
                SMS.sendUserPhoneVerification(user.getZaid(), String.valueOf(user.getZUID()), emailOrMobile, verCode, smsType.getIntegerValue(), countryCode, user.getLanguage(), null, null, mobileSMSUsecase);
                Util.clearCurrentUserCache(user);
                return true;
            }
            else
            {
                // A primary TFA number gets TFA106; every other refusal gets U118.
                if(userPhone != null && (AccountsInternalConst.UserMobileMode.TFA_NUMBER.getValue() == userPhone.getMode()) && userPhone.isPrimary())
                {
                    throw new IAMException(IAMException.IAMErrorCode.TFA106);
                }
                throw new IAMException(IAMException.IAMErrorCode.U118);
            }
        }
        else
        {
            return false;
        }
    }

    /**
     * Throws when the value cannot be added. An existing email gives U106, and an existing
     * non-email login gives U118 only for primary additions.
     */
    public static void isEmailOrMobileExists(User user, String emailOrMobile, boolean primary) throws IAMException
    {
        if(Util.USERAPI.isEmailExist(emailOrMobile))
        {
            if(IAMUtil.isValidEmailId(emailOrMobile))
            {
                throw new IAMException(IAMException.IAMErrorCode.U106);
            }
            else if(primary)
            {
                throw new IAMException(IAMException.IAMErrorCode.U118);
            }
        }
        else if(Util.isValidPhone(emailOrMobile) && (!primary && getUserPhone(user.getZUID(), emailOrMobile) != null))
        {
            // For a non-primary number already on this user, a non-primary TFA number is allowed,
            // a primary TFA number gives TFA106, and any other number gives U118.
            UserPhone up = getUserPhone(user.getZUID(), emailOrMobile);
            if(up.getMode() == AccountsInternalConst.UserMobileMode.TFA_NUMBER.getValue())
            {
                if(up.isPrimary())
                {
                    throw new IAMException(IAMException.IAMErrorCode.TFA106);
                }
                return;
            }
            throw new IAMException(IAMException.IAMErrorCode.U118);
        }
    	else if(GeoDCHandler.getUserLocation(emailOrMobile) != null)
        {
            // Finally, any value known to the geo lookup gives Z112.
            throw new IAMException(IAMException.IAMErrorCode.Z112);
        }
    }

    public static boolean verifyUserVerification(User user, String emailOrMobile, String verCode, HttpServletRequest request) throws JSONException, ResourceException, IAMException 
    {
        boolean isUnauth = false;
        String vcid = null;
        AccountsProto.Account.User.AuthToken at = Util.getTempAuthTokenFromThreadLocal();
        AccountsProto.Account.User.UserAllDomainsToken.UserTokenPairDetails tokenPairDetails = null;
        if(at != null)
        {
            String details = at.getAuthTokenDetails().getDetails();
            JSONObject json = new JSONObject(details);
            // The temp-token path uses getString, which throws JSONException when "vcid" is
            // absent.
            vcid = json.getString("vcid");
            isUnauth = true;
        }
        else
        {
            tokenPairDetails = getUserTokenPairDetails(user);
            if(tokenPairDetails != null && tokenPairDetails.hasDetails())
            {
                String details = tokenPairDetails.getDetails();
                JSONObject json = new JSONObject(details);
                // The signed-in path uses optString, so a missing entry gives an empty id and the
                // method returns false.
                vcid = json.optString(emailOrMobile);
            }
        }
        
        if(Util.isValid(vcid))
        {
            AccountsProto.Account.User.UserVerificationCode vcode = Util.getValidUserVerificationCode(user.getZaid(),  user.getZUID()+"", vcid);
            // The entered code must match exactly, and verCode must not be null.
            if(vcode != null && verCode.equals(vcode.getVerificationCode()))
            {            	
                // Values that look like phone numbers, in either format, go through the mobile
                // branch; everything else is treated as an email.
                if(Util.isValidPhone(emailOrMobile) || IAMUtil.isValidIAMMobileFormat(emailOrMobile))
                {
					Accounts.UserMobileURI muri = Accounts.getUserMobileURI(user.getZaid(), user.getZUID(), new UserPhone(emailOrMobile).getPhoneNumber());
					UserPhone up = ProtoToZliteUtil.toUserPhoneNumber(muri.GET());
                    Accounts.MobileScreenNameURI msnCuri = Accounts.getMobileScreenNameURI(user.getZaid(), user.getZUID(), up.getIAMFormatMobile());
					// With no mobile screen name and no "ms" request attribute, only the number is
					// marked verified. Otherwise the PUT skips the count and a screen name with
					// status 1 is written as well.
					if(msnCuri.GET() == null && !"true".equals(request.getAttribute("ms")))
                    {
						RestProtoUtil.PUT(muri,
						AccountsProto.Account.User.UserMobile.newBuilder()
										.setIsVerified(true)
										.setVerificationCode("0")
										.build());
                    }
                    else
                    {
						RestProtoUtil.PUT(muri.addAttribute("skip_count", "true"),
						AccountsProto.Account.User.UserMobile.newBuilder()
										.setIsVerified(true)
										.setVerificationCode("0")
										.build());
						RestProtoUtil.POSTonPUT(msnCuri, 
						AccountsProto.Account.User.MobileScreenName.newBuilder()
											.setMobileScreenName(up.getIAMFormatMobile())
											.setUserMobileStatus(1)
											.build());
                    }
                    TicketManager.clearCurrentUserCache();
                }
                else
                {
					RestProtoUtil.PUT(Accounts.getUserEmailURI(user.getZaid(), user.getZUID(), emailOrMobile),
					AccountsProto.Account.User.UserEmail.newBuilder()
									.setIsVerified(true)
									.build());
					TicketManager.clearCurrentUserCache();
                }
				
				// The code record is deleted so the same code cannot be used twice.
				Accounts.getUserVerificationCodeURI(user.getZaid(), user.getZUID(), vcid)
						.DELETE();
                // The temp-token path keeps its token; only the signed-in path drops the
                // token-pair details.
                if(!isUnauth)
                {
                	if(tokenPairDetails != null)
					{
						Accounts.getUserTokenPairDetailsURI(user.getZaid(), user.getZUID(), tokenPairDetails.getParent().getToken())
								.DELETE();
					}					
                }
                return true;
            }
        }
        return false;
    }


    public static boolean updateUserMobile(User user, String countryCode, String mobile, int verifyType, int userMobileMode, AccountsInternalConst.MobileSMSUseCase mobileSMSUsecase) throws IAMException{
        try {
            SMS.SMSType smsType = verifyType == 2 ? SMS.SMSType.verification_call : SMS.SMSType.verification_sms;
            UserPhone userPhone = getUserPhone(user.getZUID(), mobile);
            AccountsProto.Account.User.UserMobile.Builder mob = AccountsProto.Account.User.UserMobile.newBuilder().setCountryCode(countryCode).setMobile(mobile).setVerifyType(smsType.getIntegerValue()).setMode(userMobileMode);
            Accounts.UserMobileURI muri =  Accounts.getUserMobileURI(RestProtoUtil.getZAID(user), user.getZUID(),mobile);
            // A new number is posted unverified and non-primary, and no message is sent from this
            // method.
            if(userPhone == null){

                // The mapping-count limit is not applied for signup and unconfirmed-block updates.
                if(mobileSMSUsecase != AccountsInternalConst.MobileSMSUseCase.signup_update && mobileSMSUsecase != AccountsInternalConst.MobileSMSUseCase.blockunconfirmed_update){
                    SystemResourceProto.MobileCount mc = SystemResource.getMobileCountURI(UserPhone.formatToIAMMobile(SMSUtil.getISDCode(countryCode)+"", mobile)).GET();
                    if(mc != null && mc.getCount() >= IAMUtil.getInt((String) AccountsConfiguration.MOBILE_MAP_COUNT_LIMIT.getValue())){
                        throw new IAMException(IAMException.IAMErrorCode.U129);
                    }
                }
                RestProtoUtil.POST(muri, mob.setIsPrimary(false).setIsVerified(false).build());
            }
            else {
                String verCode = null;
                // The pending code is reused when the record changed within the temp-token window.
                // The modified time is used, or the created time when the modified time is 0.
                if (userPhone.getModifiedTime() != 0) {
                    // The window is TMP_TOKEN_VALIDTY minutes; for example, 15 gives 900,000 ms.
                    if (System.currentTimeMillis() - userPhone.getModifiedTime() <= AccountsConfiguration.TMP_TOKEN_VALIDTY.toIntValue() * 60 * 1000) {
                        AccountsProto.Account.User.UserMobile usermobile = muri.GET();
                        verCode = usermobile != null ? usermobile.getVerificationCode() : null;
                    }
                } else if (userPhone.getCreatedTime() != 0) {
                    if (System.currentTimeMillis() - userPhone.getCreatedTime() <= AccountsConfiguration.TMP_TOKEN_VALIDTY.toIntValue() * 60 * 1000) {
                        AccountsProto.Account.User.UserMobile usermobile = muri.GET();
                        verCode = usermobile != null ? usermobile.getVerificationCode() : null;
                    }
                }
                // "0" is the value this class writes after verification, so it means no code is
                // pending and a new code is generated.
                verCode = Util.isValid(verCode) && !"0".equals(verCode) ? verCode : MailUtil.Generator.VerificationCode.generate();
                RestProtoUtil.PUT(muri, mob.setVerificationCode(verCode).build());
                SMS.sendUserPhoneVerification(RestProtoUtil.getZAID(user), String.valueOf(user.getZUID()), mobile, verCode, smsType.getIntegerValue(), countryCode, user.getLanguage(), null, null, mobileSMSUsecase);
            }
            return true;
        }
        catch (ResourceException ex) { com.zoho.accounts.internal.util.Util.throwIAMException(ex); }
        return false;
    }

    public static boolean sendVerificationCode(HttpServletRequest request, User user, AccountsProto.Account.User.UserMobile um) throws Exception{
        if (um != null) {
            String mobileNo = um.getMobile();
            String countryCode = um.getCountryCode();
            String oldVcid = null;
            String vcid = null;
            AccountsProto.Account.User.UserAllDomainsToken.UserTokenPairDetails tokenPairDetail = getUserTokenPairDetails(user);
            if (tokenPairDetail != null && tokenPairDetail.hasDetails()) {
                String details = tokenPairDetail.getDetails();
                JSONObject json = new JSONObject(details);
                oldVcid = json.optString(mobileNo);
            }
            AccountsProto.Account.User.UserVerificationCode vcode = null;
            // The pending code id is stored under the mobile number in the token-pair details.
            if (Util.isValid(oldVcid)) {
                vcode = Util.getValidUserVerificationCode(user.getZaid(),  user.getZUID()+"",oldVcid);
            }
            String verCode;
            // A missing or expired code is replaced by a new one with a new id; a valid one is
            // sent again.
            if (vcode == null) {
                verCode = MailUtil.Generator.VerificationCode.generate();
                vcid = SMS.addVerificationCode(user.getZaid(), String.valueOf(user.getZUID()), mobileNo, verCode);
            }
            else {
                verCode = vcode.getVerificationCode();
                vcid = oldVcid;
            }
            SMS.sendUserPhoneVerification( user.getZaid() , String.valueOf(user.getZUID()), mobileNo, verCode, SMS.SMSType.sms.getIntegerValue(),countryCode,user.getLanguage(), null, null, AccountsInternalConst.MobileSMSUseCase.recovery);
            // The details are written only when the id changed, replaced with a JSON holding only
            // this number's id.
            if (!vcid.equals(oldVcid)) {
                JSONObject jsonObj = new JSONObject();
                jsonObj.put(mobileNo, vcid);
                if (tokenPairDetail != null) {
                    updateUserTokenPairDetails(user, jsonObj.toString());
                }
                else {
                    generateUserTokenPairDetails(user, jsonObj.toString());
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Checks the code without marking the number verified, then records the time in the TFA
     * recovery last-updated property. A failure to write the property is logged, and the method
     * still returns true.
     */
    public static boolean verifyUserMobileForTFA(User user, String code, String mobile) throws IAMException{
        if(verifyUserMobile(user, code, mobile, false)) {
            try {
                Accounts.getPropertiesURI(user.getZaid(), user.getZUID(), Util.appendIAMPropertyPrefix("TFA_RECOVERY_LAST_UPDATED_TIME")).POSTONPUT(AccountsProto.Account.User.Properties.newBuilder().setPropValue(System.currentTimeMillis()+"").build());
            }
            catch (ResourceException ex) {
                LOGGER.log(Level.SEVERE, "Error while updating TFA Recovery last modified property for ZUID ::"+user.getZUID(), ex);
            }
            return true;
        }
        return false;
    }

    /**
     * Only an existing, verified number becomes the primary TFA number, and TFA is then turned on
     * with the SMS preference.
     */
    public static boolean setAsTFANumber(User user, String mobileNo) throws IAMException, ResourceException{
        AccountsProto.Account.User.UserMobile um = RestProtoUtil.GET( Accounts.getUserMobileURI(RestProtoUtil.getZAID(user), user.getZUID(), mobileNo));
        if(um == null || !um.getIsVerified()) return false;
        changePrimaryUserMobile(user, mobileNo);
        changeTFAPreference(user.getZUID(), 1, AccountsConstants.TFAPrefOption.ENABLE_TFA_SMS);
        return true;
    }

    public static boolean verifyUserMobile(User user, String code, String mobile) throws IAMException{
        return verifyUserMobile(user, code, mobile, true);
    }

    public static boolean verifyUserMobile(User user, String code, String mobile, boolean makeVerified) throws IAMException{
        AccountsProto.Account.User.UserMobile um = RestProtoUtil.GET( Accounts.getUserMobileURI(RestProtoUtil.getZAID(user), user.getZUID(), mobile));
        // A stored code of "0" never matches, so a number with no pending code cannot be verified
        // with "0".
        if(um != null && !um.getVerificationCode().equals("0") && um.getVerificationCode().equals(code)) {
            boolean primary = um.getIsPrimary();
            // Counts the user's other verified numbers; when there are none, this number is made
            // primary.
            if(RestProtoUtil.COUNT(Accounts.getUserMobileURI(RestProtoUtil.getZAID(user), user.getZUID()).getQueryString()
                    .setCriteria(new Criteria(Accounts.RESOURCE.USERMOBILE.IS_VERIFIED, true)
                            .and(new Criteria(Accounts.RESOURCE.USERMOBILE.MOBILE, Criteria.Comparator.NOT_EQUALS, um.getMobile())))
                    .build()) == 0){
                primary = true;//this is the first verified number so make it primary
            }
            // Even with makeVerified false, the code is cleared to "0", so the same code cannot be
            // used twice.
            RestProtoUtil.PUT( Accounts.getUserMobileURI(RestProtoUtil.getZAID(user), user.getZUID(), mobile), AccountsProto.Account.User.UserMobile.newBuilder().setIsPrimary(primary).setIsVerified(makeVerified).setVerificationCode("0").build());

            return true;
        }
        return false;
    }

    public static boolean changePrimaryMobile(User user, String mobile) throws IAMException, ResourceException{

        AccountsProto.Account.User.UserMobile um = RestProtoUtil.GET( Accounts.getUserMobileURI(RestProtoUtil.getZAID(user), user.getZUID(), mobile));
        if(um == null || ! um.getIsVerified()) return false;
        // Marks the given verified number primary in TFA mode and clears the primary flag of every
        // other verified primary number.
        List<UserPhone> userPhoneNumbers = ProtoToZliteUtil.toUserPhoneNumbers(PhoneUtil.getUserVerifiedNumbers(user));
        if(userPhoneNumbers!=null) {
            for (UserPhone userPhone : userPhoneNumbers) {
                if(userPhone.getPhoneNumber().equals(mobile)){
                    RestProtoUtil.PUT(Accounts.getUserMobileURI(RestProtoUtil.getZAID(user), user.getZUID(), userPhone.getPhoneNumber()), AccountsProto.Account.User.UserMobile.newBuilder().setIsPrimary(true).setMode(AccountsInternalConst.UserMobileMode.TFA_NUMBER.getValue()).build());
                }
                else if (!userPhone.getPhoneNumber().equals(mobile) && userPhone.isPrimary()) {
                    RestProtoUtil.PUT(Accounts.getUserMobileURI(RestProtoUtil.getZAID(user), user.getZUID(), userPhone.getPhoneNumber()), AccountsProto.Account.User.UserMobile.newBuilder().setIsPrimary(false).build());
                }
            }
        }
        return true;
    }

    public static void changeTFAPrimaryMobile(User user, String mobile, String countryCode) throws IAMException, ResourceException{
        if(Util.isValid(mobile) && Util.isValid(countryCode)) {
            AccountsProto.Account.User.UserMobile tfaNumber = PhoneUtil.getUserTFANumber(user);
            // Returns early when the number already is the TFA number; blank inputs do nothing.
            if (Util.isValid(tfaNumber) && mobile.equals(tfaNumber.getMobile())) return;
            AccountsProto.Account.User.UserMobile.Builder mob = AccountsProto.Account.User.UserMobile.newBuilder().setCountryCode(countryCode).setMobile(mobile).setVerifyType(SMS.SMSType.verification_sms.getIntegerValue()).setMode(AccountsInternalConst.UserMobileMode.TFA_NUMBER.getValue()).setIsPrimary(true).setIsVerified(true).setVerificationCode("0");

            // The new number is posted already verified as the primary TFA number with code "0",
            // before the old TFA number is demoted.
            Accounts.getUserMobileURI(user.getZaid(), user.getZUID(), mobile).POST(mob.build());
            if (Util.isValid(tfaNumber)) {
                RestProtoUtil.PUT(Accounts.getUserMobileURI(user.getZaid(), user.getZUID(), tfaNumber.getMobile()), AccountsProto.Account.User.UserMobile.newBuilder().setIsPrimary(false).build());
            }
        }
    }

    public static boolean deleteUserMobile(User user, String mobile) throws IAMException{
        return RestProtoUtil.DELETE(Accounts.getUserMobileURI(RestProtoUtil.getZAID(user), user.getZUID(), mobile));
    }

    public static boolean resendUserMobileVerification(User user, String phoneNo, AccountsInternalConst.MobileSMSUseCase usecase) throws IAMException{
        try {
            AccountsProto.Account.User.UserMobile um = RestProtoUtil.GET( Accounts.getUserMobileURI(RestProtoUtil.getZAID(user), user.getZUID(), phoneNo));
            if (um == null) return false;
            // A stored code of "0" means nothing is pending, so a new code is generated; otherwise
            // the pending code is resent.
            String verifyCode = um.getVerificationCode().equals("0") ? MailUtil.Generator.VerificationCode.generate() : um.getVerificationCode();
            AccountsProto.Account.User.UserMobile newUm = AccountsProto.Account.User.UserMobile.newBuilder().setVerificationCode(verifyCode).build();
            RestProtoUtil.PUT(Accounts.getUserMobileURI(RestProtoUtil.getZAID(user), user.getZUID(), phoneNo), newUm);

            // A number set up for calls switches the use case to the call-resend one.
            if(um.getVerifyType() == SMS.SMSType.verification_call.getIntegerValue()){
                usecase = AccountsInternalConst.MobileSMSUseCase.tfa_setup_resend_call;
            }
            SMS.sendUserPhoneVerification(RestProtoUtil.getZAID(user), um.getParent().getZuid(), phoneNo, verifyCode, um.getVerifyType(), um.getCountryCode(), user.getLanguage(), null, null, usecase);
            return true;
        }
        catch (ResourceException ex) { com.zoho.accounts.internal.util.Util.throwIAMException(ex); }
        return false;
    }

    public static boolean changePrimaryUserMobile(User user, String mobile) throws IAMException, ResourceException{
        AccountsProto.Account.User.UserMobile primary = PhoneUtil.getUserTFANumber(user);//tfa number is primary
        if(primary != null && primary.getIsPrimary() && primary.getMobile().equals(mobile)) return true;
        // The old TFA number loses primary and stays in TFA mode when TFA is on, or moves to
        // recovery mode when it is off.
        if(primary != null) {
            AccountsProto.Account.User.UserMobile.Builder usermobileBuilder = AccountsProto.Account.User.UserMobile.newBuilder().setIsPrimary(false);
            if (Util.isTFAEnabled(user)) {
                usermobileBuilder.setMode(AccountsInternalConst.UserMobileMode.TFA_NUMBER.getValue()).setIsPrimary(false);
            } else {
                usermobileBuilder.setMode(AccountsInternalConst.UserMobileMode.RECOVERY_NUMBER.getValue());
            }
            RestProtoUtil.PUT(Accounts.getUserMobileURI(RestProtoUtil.getZAID(user), user.getZUID(), primary.getMobile()), usermobileBuilder.build());
        }
        // The target then becomes the primary TFA number. The method returns early when it already
        // is.
        RestProtoUtil.PUT( Accounts.getUserMobileURI(RestProtoUtil.getZAID(user), user.getZUID(), mobile), AccountsProto.Account.User.UserMobile.newBuilder().setIsPrimary(true).setMode(AccountsInternalConst.UserMobileMode.TFA_NUMBER.getValue()).build());// make this mobile tfa
        return true;
    }

    public static String sendTFACode(long zuid, String mobileNo, String oldVcid, int prefOption, AccountsInternalConst.MobileSMSUseCase usecase) throws IAMException{
        try {
            User user = Util.USERAPI.getUser(zuid);
            if(!Util.isTFAEnabled(user)){
                throw new IAMException(IAMException.IAMErrorCode.TFA100);
            }
            // TFA must be on (TFA100 otherwise). A prefOption equal to the verification-SMS type
            // sends an SMS, any other value places a call, and the helper's result is returned.
            return prefOption ==  SMS.SMSType.verification_sms.getIntegerValue() ? SMS.sendVerificationCodeSMS(String.valueOf(zuid), mobileNo, oldVcid, usecase) : SMS.sendVerificationCodeCALL(String.valueOf(zuid), mobileNo, oldVcid, usecase);
        }
        catch (ResourceException ex) { com.zoho.accounts.internal.util.Util.throwIAMException(ex); }
        return null;
    }

    /**
     * Delegates to SMS.validateCode with the user id, the code and the code id.
     */
    public static boolean validateVerificationCode(long zuid, String code, String vcid) throws IAMException {
        try {
            final String zuidStr = String.valueOf(zuid);
            return SMS.validateCode(zuidStr, code, vcid);
        }
        catch (ResourceException ex) { com.zoho.accounts.internal.util.Util.throwIAMException(ex); }
        return false;
    }

    public static boolean deleteVerificationCode(User user, String vcid) throws IAMException {
        return RestProtoUtil.DELETE(Accounts.getUserVerificationCodeURI(RestProtoUtil.getZAID(user), user.getZUID(), vcid));
    }

    public static boolean validateTFATicket(User user, String ticket) throws IAMException{
        return validateTFATicket(user, ticket, false, null);
    }

    public static boolean validateTFATicket(User user, String ticket, boolean setCookie, HttpServletResponse response) throws IAMException{
        if(ticket != null){
            AccountsProto.Account.User.AuthToken at = RestProtoUtil.GET(Accounts.getAuthTokenURI(RestProtoUtil.getZAID(user), user.getZUID(), ticket).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.AUTHTOKEN.TOKEN_TYPE, AccountsConstants.TokenType.tfaticket).and(new Criteria(Accounts.RESOURCE.AUTHTOKEN.IS_ONE_TIME_TOKEN, false))).build());
            if(at != null) {
                // A ticket is valid while its age is within its own validity period in seconds, or
                // the default TFA ticket validity when it has none. For example, validity 600 and
                // age 500 s is valid.
                boolean isValid = (System.currentTimeMillis() - at.getCreatedTime())  <= ((at.hasValidityPeriod() ? at.getValidityPeriod() : TFAServlet.getTFATicketValidity())*1000L); // If the currentTime exceed  tfaTicketValidity it will return false
                if(isValid) {
                    if (setCookie) {
                        // The cookie's max age is the remaining seconds; in the example above, 600
                        // - 500 = 100.
                        IAMUtil.addCookie(response, Util.getTFACookieName(user.getZUID()), ticket, null, (int) ((at.hasValidityPeriod() ? at.getValidityPeriod() : TFAServlet.getTFATicketValidity()) - ((System.currentTimeMillis() - at.getCreatedTime()) / 1000L)), true, true, true);
                    }
                    return true;
                }
                else{
                    LOGGER.log(Level.FINE, "@@@@@TFA ticket gets invalidated. tokenid :: {0}, isValidTicket :: {1}",new Object[]{at.getTokenId(),isValid});
                    // An expired ticket is deleted, and the method returns false.
                    RestProtoUtil.DELETE(Accounts.getAuthTokenURI(at.getParent().getZaid(), at.getParent().getZuid(), at.getToken()));
                }
            }
        }
        return false;
    }

    /**
     * Returns null for an unknown account or when there are no devices, never an empty array.
     */
    public static AccountsProto.Account.User.UserDevice[] getUserDevices(long zuid) throws IAMException {
        final String zuidstr = String.valueOf(zuid);
        String zaid = RestProtoUtil.getZAIDFromZUID(zuidstr);
        if(zaid != null){
            AccountsProto.Account.User.UserDevice[] uds = RestProtoUtil.GETS(Accounts.getUserDeviceURI(zaid, zuid));
            return uds != null && uds.length > 0 ? uds : null;
        }
        return null;
    }

    public static UserPhone getUserPhone(long zuid, String phoneNo) throws IAMException {
        final String zuidstr = String.valueOf(zuid);
        String zaid = RestProtoUtil.getZAIDFromZUID(zuidstr);
        if(zaid != null) {
            return ProtoToZliteUtil.toUserPhoneNumber(RestProtoUtil.GET(Accounts.getUserMobileURI(zaid, zuid, phoneNo)));
        }
        return null;
    }

    /**
     * Lists the reusable tfaticket tokens as sessions; an unknown account gives null.
     */
    public static List<UserSession> getUserTFASession(final long zuid) throws IAMException{
        final String zuidStr = String.valueOf(zuid);
        String zaid = RestProtoUtil.getZAIDFromZUID(zuidStr);
        if(zaid != null) {
            return ProtoToZliteUtil.toUserSessions(RestProtoUtil.GETS(Accounts.getAuthTokenURI(zaid, zuid).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.AUTHTOKEN.TOKEN_TYPE, AccountsConstants.TokenType.tfaticket.name()).and(Accounts.RESOURCE.AUTHTOKEN.IS_ONE_TIME_TOKEN, false)).build()));
        }
        return null;
    }

    /**
     * Deletes all reusable tfaticket tokens; an unknown account gives false.
     */
    public static boolean closeAllTFASessions(final long zuid) throws IAMException{
        final String zuidStr = String.valueOf(zuid);
        String zaid = RestProtoUtil.getZAIDFromZUID(zuidStr);
        if(zaid != null) {
            return RestProtoUtil.DELETE(Accounts.getAuthTokenURI(zaid, zuidStr).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.AUTHTOKEN.TOKEN_TYPE, AccountsConstants.TokenType.tfaticket.name()).and(Accounts.RESOURCE.AUTHTOKEN.IS_ONE_TIME_TOKEN, false)).build());
        }
        return false;
    }

    
    /**
     * Deletes one token of the user by value; an unknown account gives false.
     */
    public static boolean closeTFASession(String ticket, long zuid) throws IAMException
    {
        boolean result = false;

        String zuidstr = String.valueOf(zuid);
        String zaid = RestProtoUtil.getZAIDFromZUID(zuidstr);

        if (zaid != null)
        {
            result = RestProtoUtil.DELETE(Accounts.getAuthTokenURI(zaid, zuidstr, ticket));
        }

        return result;
    }
    
    public static boolean generateRecoveryCodes(long zuid) throws IAMException
    {
        String zuidstr = String.valueOf(zuid);
        String zaid = RestProtoUtil.getZAIDFromZUID(zuidstr);
        boolean result = false;

        if(zaid != null)
        {
            // When the org policy blocks backup codes, the method returns false and writes
            // nothing.
            if ("true".equals(Util.getHighPriorityAuthPolicy(zuidstr, "BLOCK_BACKUP_RECOVERY_CODES")))
            {
                LOGGER.log(Level.WARNING, "Recovery codes not allowed in Org Policy");
                return false;
            }
            
            int limit = Util.getRecoveryCodeLimit();
            // Existing codes are deleted first, so the user ends with only the new set.
            RestProtoUtil.DELETE(Accounts.getRecoveryCodeURI(zaid, zuid));
            AccountsProto.Account.User.RecoveryCode[] recoveryCodes = new AccountsProto.Account.User.RecoveryCode[limit];
            
            for(int i=0;i<limit;i++)
            {
                // limit empty records are posted, so the records carry no code value set here.
                recoveryCodes[i] = AccountsProto.Account.User.RecoveryCode.newBuilder().build();
            }

            RestProtoUtil.POST(Accounts.getRecoveryCodeURI(zaid, zuid), recoveryCodes);
            
            try
            {
                // The last-updated time is set, and the preference and backup-info properties are
                // removed; failures here are logged only.
                Accounts.getPropertiesURI(zaid, zuid, Util.appendIAMPropertyPrefix("TFA_RECOVERY_LAST_UPDATED_TIME")).POSTONPUT(AccountsProto.Account.User.Properties.newBuilder().setPropValue((System.currentTimeMillis())+"").build());
                Accounts.getPropertiesURI(zaid, zuid, Util.appendIAMPropertyPrefix("TFA_RECOVERY_PREFERENCE")).DELETE();
                Accounts.getPropertiesURI(zaid, zuid, Util.appendIAMPropertyPrefix("TFA_BKPCODES_INFO")).DELETE();
            }
            catch (ResourceException e)
            {
                LOGGER.log(Level.SEVERE, "Error while updating TFA Recovery last modified property for ZUID ::"+zuid, e);
            }
            result = true;
        }

        return result;
    }
    
    public static void deleteTFARecoveryCodes(long zuid) throws IAMException
    {
        String zuidstr = String.valueOf(zuid);
        String zaid = RestProtoUtil.getZAIDFromZUID(zuidstr);

        if(zaid != null)
        {
            RestProtoUtil.DELETE(Accounts.getRecoveryCodeURI(zaid, zuid));
        }
    }
    
    public static Map getRecoveryCodes(long zuid) throws IAMException
    {
        String zuidstr = String.valueOf(zuid);
        String zaid = RestProtoUtil.getZAIDFromZUID(zuidstr);
        
        // When the org policy blocks backup codes, the method returns null.
        if ("true".equals(Util.getHighPriorityAuthPolicy(zuidstr, "BLOCK_BACKUP_RECOVERY_CODES")))
        {
            LOGGER.log(Level.WARNING, "Recovery codes not allowed in Org Policy");
            return null;
        }

        if(zaid != null)
        {
            int limit = Util.getRecoveryCodeLimit();
            // Fetches at most the configured limit of codes, starting at offset 0.
            AccountsProto.Account.User.RecoveryCode[] recCodes = RestProtoUtil.GETS(Accounts.getRecoveryCodeURI(zaid, zuid).getQueryString().setLimit(0,limit).build());

            if(recCodes != null)
            {
                Map codes = new HashMap(2);
                StringBuilder sb = new StringBuilder();
                long createdTime = -1;
                for (AccountsProto.Account.User.RecoveryCode recCode : recCodes)
                {
                    if(recCode.getRecoveryCode() != null)
                    {
                        try
                        {
                            String code = CryptoUtil.decrypt("recovery_secret", recCode.getRecoveryCode());
                            sb.append(code).append(":");
                            
                            //the created time of the last decrypted code is used as the created time of the whole set
                            createdTime = recCode.getCreatedTime();
                        }
                        catch(Exception ex)
                        {
                            LOGGER.log(Level.SEVERE, "Exception while decrypting recovery code :: {0}", new Object[]{ex.getMessage()});
                        }
                    }
                }
                String codesList = sb.toString();
                
                if (Util.isValid(codesList))
                {
                    // Codes are joined with ":"; for example, A1, B2 and C3 give "A1:B2:C3". Codes
                    // that fail to decrypt are left out, and if none decrypt the method returns
                    // null.
                    if (codesList.endsWith(":")) 
                    {
                        codesList = codesList.substring(0, codesList.length() - 1);
                    }
                    codes.put("RECOVERY_CODES" , codesList);
                    codes.put("CREATED_TIME", createdTime);
                    return codes;
                }
            }
        }

        return null;
    }
    
    public static boolean verifyRecoveryCode(String verCode, long zuid) throws IAMException
    {
        boolean result = false;
        String zuidstr = String.valueOf(zuid);
        String zaid = RestProtoUtil.getZAIDFromZUID(zuidstr);

        if(zaid != null)
        {
            result= verifyRecoveryCode(verCode,zaid,zuidstr);
        }

        return result;
    }

    public static boolean verifyRecoveryCode(String verCode,String zaid,String zuid) throws IAMException
    {
        boolean result = false;

        if(zaid != null && zuid != null)
        {
            // The policy block is checked again here, so this overload is covered when it is
            // called directly.
            if ("true".equals(Util.getHighPriorityAuthPolicy(zuid, "BLOCK_BACKUP_RECOVERY_CODES")))
            {
                LOGGER.log(Level.WARNING, "Recovery codes not allowed in Org Policy");
                return false;
            }
            
            AccountsProto.Account.User.RecoveryCode[] recCodes = RestProtoUtil.GETS(Accounts.getRecoveryCodeURI(zaid, zuid));
            if(recCodes != null)
            {
                for (AccountsProto.Account.User.RecoveryCode recCode : recCodes)
                {
                    if(recCode.getRecoveryCode() != null)
                    {
                        try
                        {
                            String code = CryptoUtil.decrypt("recovery_secret", recCode.getRecoveryCode());
                            if(code.equals(verCode))
                            {
                                // The first matching code is deleted so it works only once, and
                                // the loop stops there.
                                RestProtoUtil.DELETE(Accounts.getRecoveryCodeURI(zaid, zuid, recCode.getRecoveryCode()));
                                result = true;
                                break;
                            }
                        }
                        catch(Exception ex)
                        {
                            LOGGER.log(Level.SEVERE, "Exception while decrypting recovery code :: {0}", new Object[]{ex.getMessage()});
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Stores the details text on the TFA ticket with POSTonPUT; a null ticket gives false.
     */
    public static boolean updateTFADetails(User user,String tfaTicket,String tfaDetails) throws IAMException
    {
        boolean result =false;
        if (tfaTicket == null)
        {
            return result;
        }
        AccountsProto.Account.User.AuthToken.AuthTokenDetails atDetails
                = AccountsProto.Account.User.AuthToken.AuthTokenDetails.newBuilder().setDetails(tfaDetails).build();
        RestProtoUtil.POSTonPUT(Accounts.getAuthTokenDetailsURI(RestProtoUtil.getZAID(user), user.getZUID(), tfaTicket), atDetails);
        result=true;

        return result;
    }
    
    public static boolean verifyAppPassword(User user, String password) throws IAMException
    {
        return Util.AUTHAPI.verifyAppPasswordInternal(user.getZaid(),user.getZUID(),password);
    }
    
    public static String generateAppPassword( User user, String keyLabel,String ipaddress ) throws IAMException
    {
        try
        {
            String password = null;
            AccountsProto.Account.User.AppPassword p = null;
            if( user == null )
            {
                return password;
            }
            // Refuses when the user already holds the configured limit of app passwords (TFA103)
            // or one with the same label (TFA101).
            if( Accounts.getAppPasswordURI( RestProtoUtil.getZAID(user),user.getZUID() ).COUNT() >= Util.getAppPasswordsLimit() )
            {
                throw new IAMException( IAMException.IAMErrorCode.TFA103 );
            }
            p = RestProtoUtil.GET(Accounts.getAppPasswordURI( RestProtoUtil.getZAID(user),user.getZUID() ).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.APPPASSWORD.KEY_LABEL, keyLabel)).build());
            if( p != null )
            {
                throw new IAMException( IAMException.IAMErrorCode.TFA101 );
            }
            password = MailUtil.Generator.AppPassword.generate();
            p = AccountsProto.Account.User.AppPassword.newBuilder().setPassword( password).setKeyLabel( keyLabel ).setIpAddress( ipaddress ).build();
            RestProtoUtil.POST(Accounts.getAppPasswordURI( RestProtoUtil.getZAID(user),user.getZUID() ), p);
            
            return password;
        }
        catch (ResourceException e)
        {
            // The ResourceException is cast through Object to test for IAMException; one is
            // rethrown as is, and other REST failures are logged and give null.
            if ( (Object) e instanceof IAMException )
            {
                throw (IAMException) (Object) e;
            }
            LOGGER.log( Level.WARNING, "Exception in generateAppPassword:: ",e);
        }

        return null;
    }
    
    public static List<Map> getAppPasswords(long zuid) throws IAMException
    {
        String zuidstr = String.valueOf(zuid);
        String zaid = RestProtoUtil.getZAIDFromZUID(zuidstr);
        
        AccountsProto.Account.User.AppPassword[] passwords = RestProtoUtil.GETS(Accounts.getAppPasswordURI(zaid, zuid));
        if( passwords != null)
        {
            List<Map> labels = new ArrayList();
            for(AccountsProto.Account.User.AppPassword val : passwords)
            {
                Map map = new HashMap(4);
                if( Util.isValid(val.getKeyLabel()) )
                {
                    map.put( "label", val.getKeyLabel() );
                    map.put( "passwordid", val.getPasswordId() );
                    
                    // The generating IP is shown as "******" when it is private. Rows with a blank
                    // label are skipped.
                    if(IAMUtil.isPrivateIP(val.getIpAddress()))
                    {
                    	map.put("generated_ip","******");
                    }
                    else
                    {
                    	map.put("generated_ip",val.getIpAddress());
                    }
                    map.put("generated_time",val.getCreatedTime());
                    labels.add( map );
                }
            }
            return labels;
        }
        return null;
    }
    
    public static boolean deleteAppPassword( User user, String pwdId ) throws IAMException
    {
        if( user == null || !Util.isValid(pwdId) )
        {
            return false;
        }
        
        return RestProtoUtil.DELETE(Accounts.getAppPasswordURI( RestProtoUtil.getZAID(user),user.getZUID(), pwdId ));
    }
    
    public static boolean deleteAppPasswords( User user ) throws IAMException
    {
        if( user == null )
        {
            return false;
        }
        
        return RestProtoUtil.DELETE(Accounts.getAppPasswordURI( RestProtoUtil.getZAID(user),user.getZUID() ));
    } 
    
    public static String generateSecretKey( HttpServletRequest req, User user ) throws Exception
    {
        String token = null;
        
        String key = MailUtil.Generator.SecretKey.generate();
        // The generated key is encrypted before it is stored, and it is stored unverified and not
        // primary.
        String encryptedKey = CryptoUtil.encrypt("recovery_secret",key);
        
        token = generateSecretKey(req, user , encryptedKey , false , false);
        return token;
    }
    
    public static String generateSecretKey( HttpServletRequest req, User user, String encryptedKey, boolean isVerified, boolean isPrimary ) throws Exception
    {
        String result = null;
        
        if( user == null )
        {
            return result;
        }
        
        String hMacAlgo = (String)AccountsConfiguration.TFA_TOTP_HMACALGO.getValue();
        int timePeriod = AccountsConfiguration.TFA_TOTP_TIME_PERIOD.toIntValue();
        int codeSize = AccountsConfiguration.TFA_TOTP_CODE_SIZE.toIntValue();
        
        // The label is the configured issuer label, a colon and the user's primary email; the
        // otpauth issuer is later taken as the part before the first colon.
        String label = AccountsConfiguration.TFA_GAUTH_SECRETKEY_LABEL.getValue() + ":" + user.getPrimaryEmail();

        // The type is the localized text for "smart phone", so it depends on the request's locale.
        String smartPhone = Util.getI18NMsg(req, "IAM.TFA.SMART_PHONE");
        
        AccountsProto.Account.User.UserSecretKey usk = AccountsProto.Account.User.UserSecretKey.newBuilder()
                .setKeyLabel(label).setSecretKey(encryptedKey).setType(smartPhone).setTimePeriod(timePeriod)
                .setHmacAlgorithm(hMacAlgo).setCodeSize(codeSize).setIsVerified(isVerified).setIsPrimary(isPrimary).build();
        String token = RestProtoUtil.POST(Accounts.getUserSecretKeyURI(RestProtoUtil.getZAID(user), user.getZUID()), usk).getResourceInstance();
        
        JSONObject jsobj = new JSONObject();
        // The result is JSON holding the plain key and the token id from the POST.
        String key = CryptoUtil.decrypt("recovery_secret",encryptedKey );
        jsobj.put("secretkey", key);
        jsobj.put("token", token);
        result = jsobj.toString();
        return result;
    }
    
    /**
     * True only when a primary, verified key exists; a null user or a REST failure gives false.
     */
    public static boolean hasVerifiedSecretKey(User user){
    	try{
    		if( user == null )
            {
                return false;
            }
    		AccountsProto.Account.User.UserSecretKey usk = Accounts.getUserSecretKeyURI( user.getZaid(), user.getZUID() )
					.getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USERSECRETKEY.IS_PRIMARY, true).and
							(new Criteria( Accounts.RESOURCE.USERSECRETKEY.IS_VERIFIED, true ))).build().GET();
    		if( usk == null )
            {
                return false;
            }
    	} catch (ResourceException ex){
    		LOGGER.log( Level.WARNING, "Exception in hasValidSecretKey:: ",ex);
    		return false;
    	}
    	return true;
    }
    
    public static boolean deleteUserSecretKey( User user ) throws IAMException
    {
    	return RestProtoUtil.DELETE(Accounts.getUserSecretKeyURI( RestProtoUtil.getZAID(user),user.getZUID() ));
    }

    public static boolean changeTFAPreference(long ZUID, int user_tfa_status, int tfa_pref_option) throws IAMException {

        String zaid = RestProtoUtil.getZAIDFromZUID(String.valueOf(ZUID));
        
        if(zaid == null){
            return false;
        }

        AccountsProto.Account.User.Preference.Builder userpref =
                AccountsProto.Account.User.Preference.newBuilder().setUserTfaStatus(user_tfa_status);
        
        // if tfa_pref_option == -1 then don't update preference
        if(tfa_pref_option != -1){
            userpref.setTfaPrefOption(tfa_pref_option);
        }

        // Writes the TFA status and, unless the option is -1, the preference option; an unknown
        // account gives false.
        RestProtoUtil.POSTonPUT(Accounts.getPreferenceURI(zaid, ZUID), userpref.build());

        return true;
    }
    
    public static String getUserSecretKeyType( User user ) throws IAMException
    {
        // Returns the type of the key the GET finds, or null.
        AccountsProto.Account.User.UserSecretKey p = RestProtoUtil.GET(Accounts.getUserSecretKeyURI( RestProtoUtil.getZAID(user),user.getZUID() ));
        if( p != null )
        {
            return p.getType();
        }
            return null;
    }
    
    public static void generateQRBarCode(HttpServletRequest request,HttpServletResponse response, User user) throws IAMException
    {
        try
        {
            String temptkt = IAMUtil.getCookie(request, "GAUTH_TICKET");

            String encryptedCookie = null;
                try
                {
                    // The GAUTH_TICKET cookie holds the encrypted token id of the key being set
                    // up.
                    encryptedCookie = temptkt != null ? CryptoUtil.decrypt("iamsecret", temptkt) : null;
                }
                catch (Exception ex)
                {
                    LOGGER.log(Level.WARNING, "Exception while descrypting cookie :: ", ex);
                    // A cookie that fails to decrypt is removed by both calls and nothing is
                    // written to the body.
                    IAMUtil.removeCookie(request, response, "GAUTH_TICKET");
                    IAMUtil.removeCookie(response, "GAUTH_TICKET");
                    return;
                }

                if (encryptedCookie != null && user != null)
                {
                    AccountsProto.Account.User.UserSecretKey usk = RestProtoUtil.GET(Accounts.getUserSecretKeyURI(RestProtoUtil.getZAID(user), user.getZUID(), encryptedCookie));
                    if (usk != null)
                    {
                        String uriFormat = "otpauth://totp/%s?secret=%s&period=%s&digits=%s&algorithm=%s&issuer=%s";
                        String encrypetedKey = usk.getSecretKey();
                        String secretKey = CryptoUtil.decrypt("recovery_secret", encrypetedKey);
                        // Builds an otpauth TOTP URI from the label, secret, period, digits and
                        // algorithm. The issuer is the label up to its first colon; for example,
                        // the label "Issuer:user" gives "Issuer".
                        String frmStr = String.format(uriFormat, usk.getKeyLabel(), secretKey, usk.getTimePeriod(), usk.getCodeSize(), usk.getHmacAlgorithm(), usk.getKeyLabel().split(":")[0]);
                        
                        CSPersistenceAPIImpl.generateQrForCode(response, frmStr);
                        return;
                    }
                }
                // With no cookie, no user or no matching key, the body is the plain text "error".
                response.getWriter().print("error");
        }
        catch(Exception ex)
        {
            if (ex instanceof IAMException)
            {
                throw (IAMException)ex;
            }
            LOGGER.log(Level.WARNING, "Exception in generating barcode :: " , ex);
                throw new IAMException(IAMException.IAMErrorCode.Z101);
        }
    }
        
    public static String generateTOTPQR( User user, String secretKey ) throws Exception 
    {
        
        String uriFormat = "otpauth://totp/%s?secret=%s&period=%s&digits=%s&algorithm=%s&issuer=%s";
        String hMacAlgo = (String)AccountsConfiguration.TFA_TOTP_HMACALGO.getValue();
        int timePeriod = AccountsConfiguration.TFA_TOTP_TIME_PERIOD.toIntValue();
        int codeSize = AccountsConfiguration.TFA_TOTP_CODE_SIZE.toIntValue();
        
        String label = AccountsConfiguration.TFA_GAUTH_SECRETKEY_LABEL.getValue() + ":" + user.getPrimaryEmail();
		// Uses the same URI layout as generateQRBarCode, but built from configuration and the
		// given plain secret.
		String code = String.format(uriFormat, label , secretKey, timePeriod, codeSize, hMacAlgo, label.split(":")[0]);
        
        // Rendered at 100 x 100 and returned as Base64 PNG text rather than written to a response.
        int h=100, w=100;
        Writer qrcode = new QRCodeWriter();
        BitMatrix matrix = qrcode.encode(code, BarcodeFormat.QR_CODE, w, h);
        BufferedImage bufferedImage = MatrixToImageWriter.toBufferedImage(matrix);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ImageIO.write(bufferedImage, "png", baos);
        baos.flush();
        byte[] imageInByteArray = baos.toByteArray();
        baos.close();
        return DatatypeConverter.printBase64Binary(imageInByteArray);
    }
    
    public static void generateQrForCode(HttpServletResponse response, String code) throws IAMException
    {
        try
        {
            int h = 200, w = 200;
            Writer qrcode = new QRCodeWriter();
            BitMatrix matrix = qrcode.encode(code, BarcodeFormat.QR_CODE, w, h);
            BufferedImage bufferedImage = MatrixToImageWriter.toBufferedImage(matrix);
            // Writes a 200 x 200 PNG straight to the response output stream; any failure becomes
            // Z101.
            ImageIO.write(bufferedImage, "PNG", response.getOutputStream());
        }
        catch(Exception ex)
        {
                if (ex instanceof IAMException)
                {
                    throw (IAMException)ex;
            }
            LOGGER.log(Level.WARNING, "Exception in generating barcode :: " , ex);
                throw new IAMException(IAMException.IAMErrorCode.Z101);
            }
    }
    
    /**
     * Same encoding as generateQrForCode, returned as an image.
     */
    public static BufferedImage getQrForCode(String code) throws IAMException
    {
        try
        {
            int h = 200, w = 200;
            Writer qrcode = new QRCodeWriter();
            BitMatrix matrix = qrcode.encode(code, BarcodeFormat.QR_CODE, w, h);
            return MatrixToImageWriter.toBufferedImage(matrix);
        }
        catch (Exception ex)
        {
            if (ex instanceof IAMException)
            {
                throw (IAMException) ex;
            }
            LOGGER.log(Level.WARNING, "Exception in generating barcode :: ", ex);
            throw new IAMException(IAMException.IAMErrorCode.Z101);
        }
    }



    public static boolean verifyTOTPSetup(HttpServletRequest request, User user, String code) throws IAMException {
        try {
            AccountsProto.Account.User.UserSecretKey usk = null;
            String strusk = IAMUtil.getCookie(request, "GAUTH_TICKET");
            strusk = strusk != null? CryptoUtil.decrypt("iamsecret", strusk): null;

            if (strusk != null && user != null) {
                usk = RestProtoUtil.GET(Accounts.getUserSecretKeyURI(RestProtoUtil.getZAID(user), user.getZUID(), strusk));
            }

            // Marks the key named by the cookie verified when the code validates; which key is
            // primary is not changed.
            if (usk != null && ProtoUtil.validateTOTPCode(usk, code)) {

                RestProtoUtil.PUT(Accounts.getUserSecretKeyURI(RestProtoUtil.getZAID(user), user.getZUID(), usk.getTokenId()), AccountsProto.Account.User.UserSecretKey.newBuilder().setIsVerified(true).build());
                return true;
            } else {
                    return false;
            }
        } catch (Exception ex) {
            if (ex instanceof IAMException) {
                throw (IAMException) ex;
            }
            LOGGER.log(Level.WARNING, "Exception in totp code validating Setup:: ", ex);
            throw new IAMException(IAMException.IAMErrorCode.Z101);
        }
    }

    public static boolean verifyTOTPCode(HttpServletRequest request, User user, String code, String strusk) throws IAMException {
        try {
            AccountsProto.Account.User.UserSecretKey usk = null;
            strusk = strusk != null? CryptoUtil.decrypt("iamsecret", strusk): null;

            if (strusk != null && user != null) {
                usk = RestProtoUtil.GET(Accounts.getUserSecretKeyURI(RestProtoUtil.getZAID(user), user.getZUID(), strusk));
            }

            if (usk != null && ProtoUtil.validateTOTPCode(usk, code)) {
                // The key passed in is marked verified first.
                RestProtoUtil.PUT(Accounts.getUserSecretKeyURI(RestProtoUtil.getZAID(user), user.getZUID(), usk.getTokenId()), AccountsProto.Account.User.UserSecretKey.newBuilder().setIsVerified(true).build());
                // Every other key of the user is then deleted, so the user ends with this one key.
                RestProtoUtil.DELETE(Accounts.getUserSecretKeyURI(RestProtoUtil.getZAID(user), user.getZUID()).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USERSECRETKEY.TOKEN_ID, Criteria.Comparator.NOT_EQUALS, strusk)).build());
                // Finally this key is made primary.
                RestProtoUtil.PUT(Accounts.getUserSecretKeyURI(RestProtoUtil.getZAID(user), user.getZUID(), usk.getTokenId()), AccountsProto.Account.User.UserSecretKey.newBuilder().setIsPrimary(true).build());
                return true;
            } else {
                    return false;
            }
        } catch (Exception ex) {
            if (ex instanceof IAMException) {
                throw (IAMException) ex;
            }
            LOGGER.log(Level.WARNING, "Exception in totp code validating Setup:: ", ex);
            throw new IAMException(IAMException.IAMErrorCode.Z101);
        }
    }

    public static boolean verifyTOTP(User user, String code) throws IAMException {
        try {
            // Checks the code against the user's primary key.
            AccountsProto.Account.User.UserSecretKey usk = RestProtoUtil.GET(Accounts.getUserSecretKeyURI(RestProtoUtil.getZAID(user), user.getZUID()).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USERSECRETKEY.IS_PRIMARY, true)).build());
            return verifyTOTP(usk, code);
        } catch (Exception ex) {
            if (ex instanceof IAMException) {
                throw (IAMException) ex;
            }
            LOGGER.log(Level.WARNING, "Exception in totp code validating :: ", ex);
            throw new IAMException(IAMException.IAMErrorCode.Z101);
        }
    }

    /**
     * A null key gives false.
     */
    public static boolean verifyTOTP(AccountsProto.Account.User.UserSecretKey usk, String code) throws IAMException {
        try {

            if (usk != null && ProtoUtil.validateTOTPCode(usk, code)) {
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            if (ex instanceof IAMException) {
                throw (IAMException) ex;
            }
            LOGGER.log(Level.WARNING, "Exception in totp code validating :: ", ex);
            throw new IAMException(IAMException.IAMErrorCode.Z101);
        }
    }

    /**
     * Reports whether the key named by the cookie is verified; any failure gives false.
     */
    public static boolean isSecketKeyVerified(HttpServletRequest request, User user) throws IAMException {
        try {
            AccountsProto.Account.User.UserSecretKey usk = null;
            String strusk = IAMUtil.getCookie(request, "GAUTH_TICKET");
            strusk = strusk != null ? CryptoUtil.decrypt("iamsecret", strusk) : null;
            if(strusk!=null && user!=null){
                usk = RestProtoUtil.GET(Accounts.getUserSecretKeyURI(RestProtoUtil.getZAID(user), user.getZUID(), strusk));
            }
            if (usk == null) {
                return false;
            }
            return usk.getIsVerified();

        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while checking secret key for TFA :: ", ex);
            return false;
        }

    }

    public static Long getZIDForUniqueToken(String uniqueToken) {
        try {
            AgentResourceProto.ZAID.ZUID.OrgUPAuthToken at = RestProtoUtil.GET(AgentResource.getOrgUPAuthTokenURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@", uniqueToken));
            if (at == null) {
                return null;
            } else {
                // The token is deleted once it is found, so it answers only once; an unknown token
                // or an error gives null.
                RestProtoUtil.DELETE(AgentResource.getOrgUPAuthTokenURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@", uniqueToken));
                return Long.parseLong(at.getZuid());
            }
        } catch (IAMException ex) {
            Logger.getLogger(CSPersistenceAPIImpl.class.getName()).log(Level.SEVERE, null, ex);
        }

       return null;
    }

    /**
     * Loads the cache lazily; the result is null when the load found no apps.
     */
    public static Map<Integer, ISCScope> getIDToISCScopeCache() throws IAMException {
        if (iscScopeIDToScopeCache == null) {
            initISCScopeCache();
        }
        return iscScopeIDToScopeCache;
    }

    public static ISCScope getISCScope(int serviceID, String iscScopeName, boolean internal) throws IAMException {
        return getISCScope(serviceID, iscScopeName, ProtoConverterUtil.booleanToInt(internal));
    }

    public static ISCScope getISCScope(int serviceID, String iscScopeName, int internal) throws IAMException {

        if (iscServiceScopeToScopeCache == null) {
            initISCScopeCache();
        }

        // Looks up with the key serviceID, "_" and internal; for example, 7 and 1 give "7_1".
        // Common-service scopes are found only with serviceID -1.
        Map<String, ISCScope> serviceScopeCache = iscServiceScopeToScopeCache.get(serviceID + "_" + internal);
        if (serviceScopeCache != null) {
            return serviceScopeCache.get(iscScopeName);
        }
        return null;
    }

    public static void sendSuccessResponse(HttpServletResponse response) {
        Map<String, String> m = new HashMap<>();
        m.put("result", "success");
        sendResult(m, response);
    }

    /**
     * A null throwable gives the cause "unknown".
     */
    public static void sendError(Throwable t, HttpServletResponse response) {
        LOGGER.log(Level.WARNING, null, t);
        String cause = t == null ? "unknown" : t.getMessage();
        sendError(cause, response);
    }

    public static void sendError(String cause, HttpServletResponse response) {
        Map<String, String> m = new HashMap<>();
        m.put("result", "failure");
        m.put("cause", cause);
        sendResult(m, response);
    }

    /**
     * Writes the map as one JSON line, for example {"result":"failure","cause":"..."}; write
     * errors are logged only.
     */
    public static void sendResult(Map m, HttpServletResponse response) {
        try {
            response.getWriter().println(new JSONObject(m).toString());
            response.setContentType("application/json");
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, null, e);
        }
    }

    public static void updateInvokerCredential(Ticket ticket, IAMUtil.TokenType tokenType) {
        IAMUtil.setCurrentTokenType(tokenType);
        IAMUtil.setCurrentUser(ticket);
        IAMUtil.setCurrentTicket(ticket.getTicket());
        try {
            // The current user must be set first, because the org lookup reads it back; a failed
            // org lookup is logged only.
            IAMUtil.setCurrentOrg(Util.ORGAPI.getOrg(IAMUtil.getCurrentUser().getZOID()));
        } catch (IAMException e) {
            LOGGER.log(Level.WARNING, "Exception while setting current org", e);
        }
    }

    public static ISCScope getISCScope(int scopeId) throws IAMException {
            if (iscScopeIDToScopeCache == null) {
                initISCScopeCache();
            }
            // -1, or a cache that is still unloaded, gives null.
            if (scopeId != -1 && iscScopeIDToScopeCache != null) {
                return getIDToISCScopeCache().get(scopeId);
            } 
        return null;
    }

    public static Integer getISCScopeID(String scope, int serviceId, boolean internal) throws IAMException {
        if (Util.isValid(scope)) {
            ISCScope scopeObj = getISCScope(serviceId, scope, internal);
            // Returns the id only when the found scope's internal flag equals the one asked for.
            if (scopeObj != null && scopeObj.internal == internal) {
                return scopeObj.scopeID;
            }
        }
        return null;
    }

    public static void setPrimaryAndDeleteOldSecretKey(HttpServletRequest request, HttpServletResponse response, User user) {
        try {
            String strusk = IAMUtil.getCookie(request, "GAUTH_TICKET");
            strusk = strusk != null? CryptoUtil.decrypt("iamsecret", strusk): null;

            if (strusk != null) {
                AccountsProto.Account.User.UserSecretKey userSecretKey = RestProtoUtil.GET(Accounts.getUserSecretKeyURI(RestProtoUtil.getZAID(user), user.getZUID(), strusk));
                // Deletes every key except the one named by the cookie, makes that key primary and
                // removes the cookie; errors are logged.
                RestProtoUtil.DELETE(Accounts.getUserSecretKeyURI(RestProtoUtil.getZAID(user), user.getZUID()).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USERSECRETKEY.TOKEN_ID, Criteria.Comparator.NOT_EQUALS, strusk)).build());
                RestProtoUtil.PUT(Accounts.getUserSecretKeyURI(RestProtoUtil.getZAID(user), user.getZUID(), userSecretKey.getTokenId()), AccountsProto.Account.User.UserSecretKey.newBuilder().setIsPrimary(true).build());
                IAMUtil.removeCookie(request, response, "GAUTH_TICKET");
                IAMUtil.removeCookie(response, "GAUTH_TICKET");
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, null, ex);
        }
    }

    /**
     * Deletes the mapping that matches user, provider and email; errors give false.
     */
    public static boolean deleteOpenIDMapping(String emailID, int idp, User user) {
        try {
            return Accounts.getOpenIdURI(user.getZaid(), AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.OPENID.ZUID, user.getZUID()).and(Accounts.RESOURCE.OPENID.IDP, idp).and(Accounts.RESOURCE.OPENID.EMAIL_ID, emailID)).build().DELETE();

            }
        catch (Exception ex) {
            LOGGER.log(Level.WARNING, null, ex);
            return false;
        }
    }

    public static void addZohoEmailID(User user, String username) throws IAMException {
        try {
            com.zoho.accounts.AccountsProto.Account.User protoUser = Accounts.getUserURI(user.getZaid(), user.getZUID()).addSubResource(Accounts.RESOURCE.SCREENNAME.table()).GET();
            if(protoUser==null){
                throw new IAMException(IAMException.IAMErrorCode.U101);
            }
            List<AccountsProto.Account.User.ScreenName> screenNameList = protoUser.getScreenNameList();
            boolean hasLoginName = false;
            // Throws U105 when a screen name already carries the email-id flag.
            for (AccountsProto.Account.User.ScreenName screenName : screenNameList) {
                if (screenName.getIsZohoEmailId()) {
                    throw new IAMException(IAMException.IAMErrorCode.U105);
                } else if (screenName.getIsLoginName()) {
                    hasLoginName = true;
                }
            }
            // The new name becomes the login name only when the user has none.
            AccountsProto.Account.User.ScreenName sn = AccountsProto.Account.User.ScreenName.newBuilder().setIsZohoEmailId(true).setIsLoginName(!hasLoginName).setScreenName(username).build();
            com.zoho.accounts.Accounts.ScreenNameURI uri = Accounts.getScreenNameURI(user.getZaid(), user.getZUID()).POST(sn);
           
            // A POST that returns no instance throws Z101.
            if(uri.getResourceInstance()==null){
                throw new IAMException(IAMException.IAMErrorCode.Z101);
            }

        } catch (ResourceException re) {
            throw new IAMException(IAMException.IAMErrorCode.Z101,re);
        }

    }

    public static void updateTFAAudit(HttpServletRequest request, HttpServletResponse response, User user, String servicename, int operation, String status, String error, boolean secureOnly) {
        try {
            String audit_id = getTFAAuditId(request);

            // The audit id comes from the encrypted tfa_ac cookie, or is a new unique id stored in
            // that cookie with max age -1, so later steps of the same flow share it.
            if (audit_id == null) {
                audit_id = String.valueOf(UniqueIDGenerator.getNextLongID());
                IAMUtil.addCookie(response, "tfa_ac", CryptoUtil.encrypt("iamsecret", audit_id), null, -1, secureOnly, true);
            }

            TFAAuditUpdater.enqueue(request,user, audit_id, operation, servicename, status, error);

            // Failures with an error are also pushed to the failure audit.
            if( error != null )
            {
                AuditSubscriber.pushFailureAudit(error, request, user, AuditSubscriber.AuditEvents.TFAFailure, null);
            }

        } catch (Exception ex) {

            LOGGER.log(Level.SEVERE, "Exception while adding initialize in tfa audit ::", ex);
        }
    }

    public static void updateMFAAudit(HttpServletRequest request, User user, int operation, String status, String error,
            String deviceName, String deviceToken, String tempTicket, String location) {
        try {
            // A temp ticket of "0" always gets a new id.
            String audit_id = "0".equals(tempTicket) ? String.valueOf(UniqueIDGenerator.getNextLongID()) : null;
            // Otherwise the id is cached per temp ticket for 5 minutes (300,000 ms), so the steps
            // of one flow share it.
            if (audit_id == null && BeanProxy.isCacheEnabled()) {
                audit_id = MemCacheUtil.get(MemCacheConstants.OPTIONAL_POOL, MemCacheConstants.getMfaAuditId(tempTicket));
                if (audit_id == null || MemCacheUtil.isNullValue(audit_id)) {
                    audit_id = String.valueOf(UniqueIDGenerator.getNextLongID());
                    // Without the cache, every call gets a new id.
                    MemCacheInternalUtil.putString(MemCacheConstants.OPTIONAL_POOL, MemCacheConstants.getMfaAuditId(tempTicket), audit_id, 5 * 60 * 1000);
                }
            }
            if (audit_id == null) {
                audit_id = String.valueOf(UniqueIDGenerator.getNextLongID());
            }
            MFAAuditUpdater.enqueueMFA(request,user, audit_id, operation, deviceName, deviceToken, location, status, error);

        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while adding initialize in MFA audit ::", ex);
        }
    }

    private static String getTFAAuditId(HttpServletRequest request) throws Exception {
        String auditId = IAMUtil.getCookie(request, "tfa_ac");
        if (auditId != null) {
            return CryptoUtil.decrypt("iamsecret", auditId);
        }
        return null;
    }
    
      public static boolean changeUserEmailStatus(String emailId, int status) throws IAMException
    {
        UserEmail ue = Util.USERAPI.getEmail(emailId);
        if( ue == null )
           return false;


        // Statuses 1 and 3 notify services only when the email was not already primary.
        boolean notify = false;
        if( status == 1 || status == 3 )
            notify = ! ue.isPrimary();

        // Maps the status code to the email and login name flags to update
        Boolean isLoginName = null;
        Boolean isPrimary = null;
        Boolean isVerified = null;
        // For example, status 2 writes primary false and verified true; 0 sets the login-name
        // flag, and 5 or 99 clears it. Other values write nothing but still clear caches and
        // return true.
        switch( status )
        {
         case 0:
             isLoginName = true;
         break;

         case 1:
             isPrimary = true;
             isVerified = true;
         break;

         case 2:
             isPrimary = false;
             isVerified = true;
         break;

         case 3:
             isPrimary = true;
             isVerified = false;
         break; 
         
         case 4:
             isPrimary = false;
             isVerified = false;
         break;

         case 5: 
         case 99: 
             isLoginName = false;
         break;

         default:
             break;         
        }
        String zaid = RestProtoUtil.getZAIDFromZUID(String.valueOf(ue.getZUID()));
         if(isPrimary!=null && isVerified!=null){
             AccountsProto.Account.User.UserEmail email = AccountsProto.Account.User.UserEmail.newBuilder().setIsPrimary(isPrimary).setIsVerified(isVerified).build();
             RestProtoUtil.PUT(Accounts.getUserEmailURI(zaid, ue.getZUID(), emailId), email);
        }
        if(isLoginName!=null){
            AccountsProto.Account.User.ScreenName screenName = AccountsProto.Account.User.ScreenName.newBuilder().setIsLoginName(isLoginName).build();
            RestProtoUtil.PUT(Accounts.getScreenNameURI(zaid, ue.getZUID(), emailId), screenName);

        }
        if( notify )
            notifyEmailChange(emailId);

        try
        {
            // A language-change notice with an empty value and a ticket-clear message follow every
            // call; failures are logged at FINE only.
            AccountsSetup.getInstance().notifyLanguageChange(ue.getZUID()+"", "");
            RedisMessageInterface.notifyUserTicketClear(String.valueOf(ue.getZUID()));            
        }
        catch(Exception ex)
        {
            LOGGER.log( Level.FINE, null, ex );
        }        return true;
    }
        
    public static boolean deleteUserEmail(long ZUID, String emailId) throws IAMException    {
        User u = Util.USERAPI.getUser(ZUID);
        if(u!=null && u.getEmail(emailId)!=null){
            // OpenID mappings on the email are removed before the email itself.
            deleteOpenIdEmail(ZUID, emailId);
            com.zoho.accounts.Accounts.UserEmailURI emailuri = Accounts.getUserEmailURI(u.getZaid(), ZUID, emailId);
            return RestProtoUtil.DELETE(emailuri);            
        }
        return false;
    }

      public static void notifyEmailChange(String emailId) throws IAMException
    {
        User user = Util.USERAPI.getUser(emailId);
        if( user != null )
        {
            String loginName = user.getLoginName();
            // Queues an UPDATE with the login name unchanged and the email, both URL-encoded.
            StringBuilder invokeURL = new StringBuilder("&userdb=UPDATE&LOGIN_NAME=").append(Util.encode(loginName)).append("&NEW_LOGIN_NAME=")
                    .append(Util.encode(loginName)).append("&EMAIL_ID=").append(Util.encode(emailId));
            
             
            UserUpdateDispatcher.enQ(user.getZUID(), invokeURL.toString(), null, null); 
        }

    }
    public static boolean isAPIAllowedForCurrentUserRole(User apiUser, boolean checkSelfRole, boolean isParentAdminAllowed) throws IAMException{
        User currentUser=IAMUtil.getCurrentUser();
        return isAPIAllowedForCurrentUserRole(currentUser, apiUser, checkSelfRole, isParentAdminAllowed);
    }

    public static boolean isAPIAllowedForCurrentUserRole(User currentUser, User apiUser, boolean checkSelfRole, boolean isParentAdminAllowed) throws IAMException{
        return isAPIAllowedForCurrentUserRole(currentUser, apiUser, checkSelfRole, isParentAdminAllowed, null);
    }
	public static boolean isAPIAllowedForCurrentUserRole(User currentUser, User apiUser, boolean accessBySelfAllowed, boolean accessByParentAdminAllowed, String[] iamRoles) throws IAMException {
		if(apiUser == null) {
			throw new IAMException(IAMErrorCode.U101);
		}
		// Outside client-portal servers, or for users who are not portal users, the checks below
		// apply; portal users on those servers are always allowed.
		if(!(ClientPortalUtil.isClientServer() || ClientPortalUtil.isSharedClientServer()) || !apiUser.isClientPortalUser()) {
			boolean isAllowed = false;
			if(currentUser != null) {
				// The same org's super admin is allowed, and its admin too unless the target is
				// the org contact.
				if(apiUser.isOrgUser()) {
					if(currentUser.getZOID() == apiUser.getZOID()) {
						if(currentUser.isOrgSuperAdmin()) {
							isAllowed = true;
						}
						else if(currentUser.isOrgAdmin()) {
							Org apiUserOrg = Util.ORGAPI.getOrg(apiUser.getZOID());
							if(apiUser.getZUID() != apiUserOrg.getOrgContact()) {
								isAllowed = true;
							}
						}
					}
					// When parent access is allowed, the partner super admin of the parent org is
					// allowed, and its partner admin too unless the target is the parent's
					// contact.
					if(!isAllowed && accessByParentAdminAllowed) {
						Org apiUserOrg = Util.ORGAPI.getOrg(apiUser.getZOID());
						// The parent check compares the org's parent account id with the current
						// user's org id.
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
				// For group users, membership in the group's service org allows access.
				if(!isAllowed && apiUser.isGroup()) {
					AccountsConstants.ServiceOrgType sot = AccountsInternalConst.OrgTypeDetails.getServiceOrgTypeByZAID(apiUser.getZaid());
					isAllowed = (sot != null && Util.serviceOrgAPI.isMember(sot.getType(), apiUser.getZUID(), currentUser.getZUID()));
				}
				// The user is allowed on their own record only when self access is allowed.
				if(!isAllowed && accessBySelfAllowed) {
					isAllowed = (currentUser.getZUID() == apiUser.getZUID());
				}
				if(!isAllowed) 
				{
					// Last, membership in the given IAM roles decides; two roles are used by
					// default.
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
	
	/**
	 * Org-level check: the org admin of that org, or the partner admin of its parent, is allowed;
	 * otherwise the given IAM roles decide, with one role by default.
	 */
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
		// An org id of -1 denies without any lookups.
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
		// The current service name, or AaaServer when none is set, is compared lower-cased against
		// the lower-cased list.
		return !"all".equals(servicesStr) && !servicesStr.contains(currentService.toLowerCase());
	}
	
	public static boolean addMemberInAppAccount(String zaid, String zaaid, long zuid, int role, boolean isUserAPIDisabledMode, String memberDefaultZaridKey, boolean isDrilldown,int zidtype) throws IAMException
	{
		if(zaid != null) 
		{
			AppAccount aa = RestProtoUtil.GET(Accounts.getAppAccountURI(zaid, zaaid));
			if(aa == null) {
				return false;
			}
			User user = Util.USERAPI.getUser(zuid);
			if(user == null) {
				throw new IAMException(IAMErrorCode.U101);
			}
			long orgId = Long.parseLong(zaid);
			// Non-org users are first assigned to the org, and only in drilldown mode; users of
			// another org get SORG114.
			if(!user.isOrgUser()) {
				if(!isDrilldown) {
					throw new IAMException(IAMErrorCode.SORG113);
				}
				// In API-disabled mode, role 2 maps to org role 1 and other roles pass through;
				// otherwise the org role is 0.
				Util.USERAPI.assignUserToOrg(zuid, orgId, isUserAPIDisabledMode ? (role==2 ? 1 : role) : 0, false,true);
			}
			else if(user.getZOID() != orgId) {
				throw new IAMException(IAMErrorCode.SORG114);
			}

			String zarid = null;
			String roleName = memberDefaultZaridKey;
			// Without a default key, role 2, role 1 and any other role map to "SuperAdmin",
			// "Admin" and "User".
			if(roleName == null)
			{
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
				throw new IAMException(IAMErrorCode.Z101,"Exception at getting ZARID for "+aa.getAppName());
			}
			if(zarid == null) {
				LOGGER.log(Level.SEVERE, "@@@@SOIDTOORGMIGRATION:: Member ZARID not exists for this service :: {0}, Role : {1}", new Object[]{aa.getAppName(),roleName});
				throw new IAMException(IAMErrorCode.Z101,"Member ZARID not exists for "+aa.getAppName()+", Role : "+roleName);
			}
			AppAccountService.AccountMember appAccountMember =  AppAccountService.AccountMember.newBuilder()
			.setZid(String.valueOf(zuid)).setZidType("user").setZarid(zarid).build();
			// Drilldown upserts the member with the ignore.rac attribute; otherwise a plain POST
			// is used.
			if(isDrilldown)
			{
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
			String canCheckHostedEmailAPI = (String) ThreadLocalObjects.getThreadLocal("checkmailbox_" + zuid);
			String emailExistUrl = AccountsConfiguration.getConfigurationValue("apiurl.hostedemail.availability.check");
			// The check is off, there is no URL, or the user is unknown: false, with nothing
			// cached.
			if (!"true".equals(AccountsConfiguration.getConfiguration("enable.hostedemail.availability.check", "false")) || emailExistUrl == null || user == null) 
			{
				return isHostedMail;
			}
			// A result cached earlier in this thread wins.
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
			// Only a verified domain owned by the user's own org goes on to the remote check.
			OrgDomain orgDomain = user.isOrgUser() ? Util.ORGAPI.getOrgDomain(orgDomainStr) : null;
			boolean isVerifiedDomain = orgDomain != null && orgDomain.isVerified() && orgDomain.getZOID() == user.getZOID();
			if(!isVerifiedDomain) //if not org or not verified domain or belongs to diff org leave as not hosted
			{
				return false;
			}
			String ticket = IAMUtil.getCurrentTicket();
			// Without a current ticket, the domain-level check decides.
			if(ticket == null)
			{
				return Util.isDomainHostedWithMail(orgDomainStr);
			}
			String params = "email=" + Util.encode(emailID) + "&mode=isemailexist&ticket=" + Util.encode(ticket);
			int timeout = 5000;
			String apiRespStr = CSUtil.connectAndPost(emailExistUrl, timeout, params, IAMUtil.getRemoteUserIPAddress(IAMUtil.getCurrentRequest()), false);
			// No response from the API is taken to mean hosted.
			if(apiRespStr == null) 
			{
				return true;
			}
			JSONArray jsonArr = Util.isValid(apiRespStr) ? new JSONArray(apiRespStr) : null;
			// The response is a JSON array whose second element carries "st"; for example,
			// [{...},{"st":"true"}] gives true.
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
				LOGGER.log(Level.WARNING, "", e);
				isHostedMail = true; //If the domain check fails as well, assume it is hosted
			}
		}
		// Only a completed API call or the exception path reach this point; the earlier returns do
		// not cache their results.
		ThreadLocalObjects.addToThreadLocal(emailHostedKey, isHostedMail ? "TRUE" : "FALSE");
		return isHostedMail;
	}
	
	/**
	 * Authenticates the password (U110 on failure) and checks the org (O101) before issuing the
	 * token.
	 */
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
		// Deletes the org tokens of every user of the org.
		OrgUPAuthTokenURI oURI = AgentResource.getOrgUPAuthTokenURI(String.valueOf(ZOID), "_@DOUBLE_SLASH@");
		return RestProtoUtil.DELETE(oURI);
	}
	
	public static OrgUPAuthToken getOrgUPAuthToken(String authToken) throws IAMException 
	{
		if(authToken != null) {
			com.zoho.accounts.AgentResourceProto.ZAID.ZUID.OrgUPAuthToken o = RestProtoUtil.GET(AgentResource.getOrgUPAuthTokenURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@",authToken));
			return ProtoToZliteUtil.toOrgUPAuthToken(o);
		}
		return null;
	}
	
	public static OrgUPAuthToken getOrgUPAuthToken(long ZOID, long zuid, String authToken) throws IAMException
	{
		if(authToken != null) {
			String orgId = String.valueOf(ZOID);
			String userId = String.valueOf(zuid);
			com.zoho.accounts.AgentResourceProto.ZAID.ZUID.OrgUPAuthToken o = RestProtoUtil.GET(AgentResource.getOrgUPAuthTokenURI(orgId, userId, authToken));
			return ProtoToZliteUtil.toOrgUPAuthToken(o);
		}
		return null;
	}
	
	/**
	 * Returns -1 for a null user or when the user has no authorized-IP record.
	 */
	public static long getUserIPID(User user) throws IAMException{
		if(user != null) {
			UserAuthorizedIp uaip = RestProtoUtil.GET(Accounts.getUserAuthorizedIpURI(user.getZaid(),Long.valueOf(user.getZUID())));
			return uaip == null ? -1 : uaip.getIpid();
		}
		return -1;
	}

	// Tells each of the user's other services that the user is being deleted
	public static void deleteUserPrecloseNotification(long zuid)
	{
		// Off unless the configuration is "true".
		if(!"true".equals(AccountsConfiguration.getConfiguration("iam.deleteuser.notify.service", "false")))
		{
			return;
		}
		String ticket = IAMUtil.getCurrentTicket();
		Collection<Service> serviceList = getUserServices(zuid);
		// Each used service gets a signed control URL carrying DELETE, this user and the current
		// ticket.
		String invokeURL = "&userdb=DELETE&closedusernotify=true&ZUID=" + zuid + "&ticket=" + ticket;
		String iamservice = Util.getIAMServiceName();
		if(serviceList == null)
		{
			LOGGER.log(Level.WARNING, "@@@IAM_INFO_REMOTE_SERVICE_NOTIFICATION Skipped - No used services found for the user ZUID {0}", Long.valueOf(zuid));
			return;
		}
		for(Service service : serviceList)
		{
			// The IAM service itself is skipped, and results are only logged.
			if(service != null && !iamservice.equals(service.getServiceName()))
			{
				try
				{
					String url = service.getWebUrl() + "/internal/iamcontrolurl?iamcontrol=true&iscsignature=" + SecurityUtil.sign("iam") + invokeURL;
					Properties props = Util.getResponseAsProperties(url);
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
	
	/**
	 * Uses the first policy in auth-domain order; a null policy falls through to the default
	 * length rule.
	 */
	public static boolean isPasswordPolicyMatches(String zuid, String password) throws IAMException {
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
		PasswordPolicy passwordPolicy = RestProtoUtil.GET(Accounts.getPasswordPolicyURI(ZOID, AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME));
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
				// With a null policy, the default lengths are enforced only when the flag is on;
				// otherwise any non-blank password passes.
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
			
			// Here only a mixed-case value of 1 turns the rule on, while checkPasswordPolicy
			// accepts any nonzero value.
			if(passwordPolicy.getMixedCase() == 1) {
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
			// The policy is stored on the current request before rethrowing, so the caller can
			// show its rules.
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
			// Reads the comma-separated domain list cached for the ticket; a missing list gives
			// null.
			String domainStr = MemCacheUtil.get(MemCacheConstants.TICKET,MemCacheConstants.getIAMTicketBDTDomainsKey(iamTicket));
			if(domainStr == null || MemCacheUtil.isNullValue(domainStr))
			{
				return null;
			}
			String domains[] = domainStr.split(",");
			for (String domain : domains) {
				if (!"".equals(domain)) {
					JSONObject json = new JSONObject();
					json.put("DOMAIN", domain).put("DOMAIN_SCHEME", true);
					jsonArr.put(json);
					// Each domain also brings its configured "_sstl7" extras; for example, a
					// cached "a,b" with "a_sstl7" set to "c" gives three entries.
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

	/**
	 * The minimum gap between stored usage updates of one ISC ticket: 30 minutes, or 1,800,000 ms.
	 */
	private static int authISCUsageAuditIntervalTimeInMS = 1800000;






    public static void updateISCUserTicketUsageTime(String iscTicket, String serviceName, String iscScope, boolean internal, String accessedIP, long accessedTime, String userAgent) {
        // Records ISC ticket use at most once per interval, unless the disable flag is "true".
        if("true".equals(AccountsConfiguration.getConfiguration("disable.iscusage.timeupdate", "false"))) {
        	return;
        }
        boolean isFineLevelLoggerEnabled = LOGGER.isLoggable(Level.FINE);
        // Only the last characters of the ticket are written to the log
        String maskedIscTicket = iscTicket != null && iscTicket.length() > 5 ? "***" + iscTicket.substring(iscTicket.length() - 5) : "***";
        try {
            String sqlQuery = CSUtil.getStatement("iscticket.usagetime.insert.update");
            if(!Util.isValid(sqlQuery)) {
                LOGGER.log(Level.WARNING, "ISCTicketUsage: Could not find SQL query to update iscTicket usage time");
                return;
            }
            long tokenPreviuosAccessedTime = -1;
            // The previous access time comes from the cache when it is on, and from the database
            // otherwise.
            if(BeanProxy.isCacheEnabled()) {
                String tokenPreviuosAccessedTimeStr = MemCacheUtil.get(MemCacheConstants.TICKET, MemCacheConstants.getISCTicketLastAccessedTimeKey(iscTicket));
                if(tokenPreviuosAccessedTimeStr != null) {
                    tokenPreviuosAccessedTime = MemCacheUtil.isNullValue(tokenPreviuosAccessedTimeStr) ? -1 : Util.getLong(tokenPreviuosAccessedTimeStr);

                    if(isFineLevelLoggerEnabled) {
                        LOGGER.log(Level.FINE, "ISCTicketUsage: token last accessed time is present in memcache." + " iscTicket is {0}, serviceName is {1}, iscScope is {2}, isInternal is {3}, lastAccessTime is {4}, currentAccessingTime is {5}", new Object[] { maskedIscTicket,serviceName,iscScope,internal, new Date(tokenPreviuosAccessedTime), new Date(accessedTime) });
                    }
                } else if(isFineLevelLoggerEnabled) {
                    LOGGER.log(Level.FINE, "ISCTicketUsage: token last accessed time is not present in memcache." + " iscTicket is {0}, serviceName is {1}, iscScope is {2}, isInternal is {3}", new Object[] { maskedIscTicket, serviceName, iscScope, internal});
                }
            } else {
                AccountsInternalProto.ISCUserTicketUsage iscTktUsage = AccountsInternal.getISCUserTicketUsageURI(iscTicket).GET();
                if(iscTktUsage != null) {
                    tokenPreviuosAccessedTime = iscTktUsage.getTokenAccessedTime() > 0 ? iscTktUsage.getTokenAccessedTime() : -1;
                    if(isFineLevelLoggerEnabled) {
                        LOGGER.log(Level.FINE, "ISCTicketUsage: token last accessed time is present in DB." + " iscTicket is {0}, serviceName is {1}, iscScope is {2}, isInternal is {3}, lastAccessTime is {4}, currentAccessingTime is {5}", new Object[] { maskedIscTicket, serviceName, iscScope, internal, new Date(tokenPreviuosAccessedTime), new Date(accessedTime) });
                    }
                } else if(isFineLevelLoggerEnabled) {
                    LOGGER.log(Level.FINE, "ISCTicketUsage: token last accessed time is not present in DB." + " iscTicket is {0}, serviceName is {1}, iscScope is {2}, isInternal is {3}", new Object[] { maskedIscTicket, serviceName, iscScope, internal });
                }
            }
            // Without a previous time (-1) the difference is the access time plus 1, so the update
            // proceeds. A previous time 20 minutes earlier gives 1,200,000, below the interval, so
            // the update is skipped.
            if(accessedTime - tokenPreviuosAccessedTime < authISCUsageAuditIntervalTimeInMS) {
                if(isFineLevelLoggerEnabled) {
                    LOGGER.log(Level.FINE, "ISCTicketUsage: Not updated. Trying to update last accessed time before the time interval. ISCTicket is {0}, previousAccessedTime is {1}, currentAccessingTime is {2}", new Object[] { maskedIscTicket, new Date(tokenPreviuosAccessedTime), new Date(accessedTime) });
                }
                return;
            }

            int scopeID = ProtoUtil.getScopeID(iscScope, serviceName, internal, -1l);

            AgentResourceProto.ZAID.ZUID.ISCTicket iscObj = RestProtoUtil.GET(AgentResource.getISCTicketURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@", iscTicket));
            long iscTicketCreatedTime = iscObj != null ? iscObj.getCreatedTime() : -1;

            // Runs the configured upsert statement with ticket, scope id, ticket creation time,
            // access time, IP and user agent.
            DBUtil.getDataSourceBean(AccountsService.Space.IAMSUB.getDefaultValue()).executeUpdate(sqlQuery, new Object[]{iscTicket,scopeID,iscTicketCreatedTime,accessedTime,accessedIP,userAgent});
            
            if(isFineLevelLoggerEnabled) {
                LOGGER.log(Level.FINE, "ISCTicketUsage: UPDATED. iscTicket is {0}, serviceName is {1}, iscScope is {2}, isInternal is {3}, lastAccessTime is {4}, currentAccessingTime is {5}", new Object[] { maskedIscTicket, serviceName, iscScope, internal, new Date(tokenPreviuosAccessedTime), new Date(accessedTime) });
            }
            
            // The cache gets the new time, and the usage info is dropped so
            // getISCTicketUsageDetails rebuilds it.
            if(BeanProxy.isCacheEnabled()) {
                MemCacheInternalUtil.putString(MemCacheConstants.TICKET, MemCacheConstants.getISCTicketLastAccessedTimeKey(iscTicket), String.valueOf(accessedTime));
                MemCacheInternalUtil.clear(MemCacheConstants.TICKET, MemCacheConstants.getISCTicketUsageInfokey(iscTicket));
            }
        } catch (Exception e) {
            String iscTicketToPrintInLog = Util.isValid(iscTicket) ? "***" + iscTicket.substring(iscTicket.length()-5) : null;
            LOGGER.log(Level.WARNING, "Exception occurred while updating ISCTicketUsage stats. iscTicket is {0}, serviceName is {1}, iscScope is {2}, isInternal is {3}", new Object[] { iscTicketToPrintInLog, serviceName, iscScope, internal});
            LOGGER.log(Level.WARNING, null, e);
        }
    }

    /**
     * This overload always returns true.
     */
    public static boolean isServiceSupportedInCentralOrg(long zoid, long zuid, int type) {
        return true;
    }

    public static boolean isServiceSupportedInCentralOrg(long zoid, long zuid, String serviceName) {
        try {
            AccountsProto.Account.AccountConfiguration accountType = Accounts.getAccountConfigurationURI(zoid, "zo.account.type").GET();

            // Only accounts whose account-type configuration equals the value checked here are
            // limited to the bundled service list. All others, and REST failures, give true.
            if(accountType == null || !accountType.getConfigValue().equalsIgnoreCase("CRM_PLUS")) {
                return true;
            }
            return AccountsConfiguration.BUNDLE_CRMPLUS_SERVICES.checkCommaSpearatedList(serviceName.toLowerCase(), false);
        } catch (ResourceException e) {
            LOGGER.log(Level.WARNING, e.getMessage() + " ===> ZUID: " + zuid + ", serviceName : "+ serviceName, e);
        }
        return true;
    }

    public static boolean isServiceAdmin(int type, long zaaid, String appName, long zuid) throws IAMException {
        AccountsProto.Account.AppAccount.AppAccountService.AccountMember member = Util.appAccountAPI.getAccountMember(type, zaaid, zuid, appName);
        if(member != null) {
            String zarid = member.getZarid();
            String saZarid = ProtoUtil.getZarid(appName, "SuperAdmin", false);
            String adminZarid = ProtoUtil.getZarid(appName, "Admin", false);

            // True when the member's role id equals the app's SuperAdmin or Admin role id.
            return (zarid.equals(saZarid) || zarid.equals(adminZarid));
        }
        return false;
    }
    /**
     * Lower-cases the alias for lookup; a blank alias, or apps that could not be loaded, give
     * null.
     */
    public static String getServiceNameForAliasName(String aliasName) throws IAMException {
        if(!Util.isValid(aliasName)) {
            return null;
        }
        if(serviceNameVsAliasNameCache == null) {
            initServiceNameForAliasName();
        }
        return (serviceNameVsAliasNameCache != null) ? serviceNameVsAliasNameCache.get(aliasName.toLowerCase()) : null;
    }
    private static synchronized void initServiceNameForAliasName() throws IAMException {
        if(serviceNameVsAliasNameCache == null) {
            AppResourceProto.App[] apps = RestProtoUtil.getAllMessages(AppResource.getAppURI());
            // When no apps come back, the field stays null and the next call tries again.
            if(apps == null) {
                return;
            }
            // Filled before it is published, so the unlocked reader never sees a half-filled map.
            Map<String, String> aliasCache = new HashMap<String, String>();
            for (AppResourceProto.App app : apps) {
                if(app != null && Util.isValid(app.getAliasName())) {
                    // Aliases are stored in lower case, so the lookup in getServiceNameForAliasName
                    // ignores case. Apps with no alias are left out.
                    aliasCache.put(app.getAliasName().toLowerCase(),app.getAppName());
                }
            }
            serviceNameVsAliasNameCache = aliasCache;
        }
    }


    /**
     * A null user maps to the system account and user placeholders.
     */
    public static String generateTempToken(HttpServletRequest request, User user, String details, boolean isTmpTicket, long validity, String tokenType) throws IAMException {
        return generateTempToken(request, (user == null ? "system" : RestProtoUtil.getZAID(user)), (user == null ? "system_zuid" : String.valueOf(user.getZUID())), details, isTmpTicket, validity, tokenType);
    }

    public static String generateDomainSpecificTempToken(HttpServletRequest request, User user, String details, boolean isTmpTicket, long validity, String tokenType, String serviceurl) throws IAMException {
        String userAgent = request.getHeader("User-Agent");
        String ipAddress = request.getRemoteAddr();
        return generateDomainSpecificTempToken((user == null ? "system" : RestProtoUtil.getZAID(user)), (user == null ? "system_zuid" : String.valueOf(user.getZUID())), details, isTmpTicket, validity, tokenType, userAgent, ipAddress, serviceurl);
    }
    public static String generateTempToken(HttpServletRequest request, String zaid, String zuid, String details, boolean isTmpTicket, long validity, String tokenType) throws IAMException {
        String userAgent = request.getHeader("User-Agent");
        String ipAddress = request.getRemoteAddr();
        return generateTempToken(zaid, zuid, details, isTmpTicket, validity, tokenType, userAgent, ipAddress);
    }

    /**
     * Posts an auth token with the given validity, in seconds, since this class multiplies it by
     * 1000 when checking, and with the one-time flag; returns the token.
     */
    public static String generateTempToken(String zaid, String zuid, String details, boolean isTmpTicket, long validity,
            String tokenType, String userAgent, String ipAddress) throws IAMException {
        AccountsProto.Account.User.AuthToken.Builder authTokenB = AccountsProto.Account.User.AuthToken.newBuilder()
                .setIpAddress(ipAddress)
                .setUserAgent(userAgent)
                .setTokenType(tokenType)
                .setValidityPeriod(validity)
                .setIsOneTimeToken(isTmpTicket);
        if (details != null) {
            authTokenB.setAuthTokenDetails(AccountsProto.Account.User.AuthToken.AuthTokenDetails.newBuilder().setDetails(details).build());
        }
        return RestProtoUtil.POST(Accounts.getAuthTokenURI(zaid, zuid), authTokenB.build()).getResourceInstance();
    }

    public static String generateTempTokenForCORS(HttpServletRequest request, String zaid, String zuid) throws IAMException {
    	if (BeanProxy.isCacheEnabled()) {
    		// With the cache on, the token is the account id, the user id and a SHA-512 ticket
    		// joined by dots. It is stored for 30 s (30,000 ms) under the cors_ott key, and any
    		// error gives null.
    		String token = zaid+"."+zuid+".";
			try {
				token = token + com.zoho.accounts.internal.util.Util.generateSHA512Ticket(zaid, zuid);
				MemCacheInternalUtil.putString(MemCacheConstants.OPTIONAL_POOL, MemCacheConstants.getTempTokenKey(token,AccountsConstants.TokenType.cors_ott.dbValue()), zuid, 30 * 1000l);
				return token;
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Exception during generating CORS ott", e);
			}
    		return null;
    	} else {
    		String userAgent = request.getHeader("User-Agent");
    		String ipAddress = request.getRemoteAddr();
    		// Without the cache, a stored one-time token of type cors_ott is created instead; its
    		// validity is in seconds, so it lives 30 s like the cached one.
    		return generateTempToken(zaid, zuid, "CORS-ONE_TIME_TOKEN", true, 30, AccountsConstants.TokenType.cors_ott.dbValue(), userAgent, ipAddress);
    	}
	}

    public static String generateDomainSpecificTempToken(String zaid, String zuid, String details, boolean isTmpTicket, long validity,
            String tokenType, String userAgent, String ipAddress, String serviceurl) throws IAMException {
        AccountsProto.Account.User.AuthToken.Builder authTokenB = AccountsProto.Account.User.AuthToken.newBuilder()
                .setIpAddress(ipAddress)
                .setUserAgent(userAgent)
                .setTokenType(tokenType)
                .setValidityPeriod(validity)
                .setIsOneTimeToken(isTmpTicket)
                .setServiceDomain(IAMUtil.getDomain(serviceurl));
        if (details != null) {
            authTokenB.setAuthTokenDetails(AccountsProto.Account.User.AuthToken.AuthTokenDetails.newBuilder().setDetails(details).build());
        }
        return RestProtoUtil.POST(Accounts.getAuthTokenURI(zaid, zuid), authTokenB.build()).getResourceInstance();
    }

    public static AccountsProto.Account.User.AuthToken validateTempToken(String tempToken, String tokenType) throws IAMException {
        if (tempToken != null) {
            AccountsProto.Account.User.AuthToken at = RestProtoUtil.GET(RestProtoUtil.getAuthTokenURI(tempToken).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.AUTHTOKEN.TOKEN_TYPE, AccountsConstants.TokenType.valueOf(tokenType)).and(new Criteria(Accounts.RESOURCE.AUTHTOKEN.IS_ONE_TIME_TOKEN, true))).addSubResource(Accounts.RESOURCE.AUTHTOKENDETAILS.table()).build());
            if (at != null) {
                // A token is valid while its age is within its validity in seconds, or the default
                // temp-token validity. For example, validity 300 and age 301 s gives 301,000 >
                // 300,000, so the token is invalid.
                boolean isValid = ((System.currentTimeMillis() - at.getCreatedTime()) <= ((at.hasValidityPeriod() ? at.getValidityPeriod() : Util.getTempTokenValidity()) * 1000L));
                if (isValid) {
                    return at;
                }
                LOGGER.log(Level.FINE, "@@@@@Temp token gets invalidated or doesn''t have authtoken details. tokenid :: {0}, IsDetailsExists :: {1}, isValidTicket :: {2}", new Object[] { at.getTokenId(), at.hasAuthTokenDetails(), isValid });
                // An expired token is deleted. tokenType must name a TokenType constant, or
                // valueOf throws.
                RestProtoUtil.DELETE(Accounts.getAuthTokenURI(at.getParent().getZaid(), at.getParent().getZuid(), at.getToken()));
            }
        }
        return null;
    }

    public static AccountsProto.Account.User.UserAllDomainsToken.UserTokenPairDetails getUserTokenPairDetails(User user) throws ResourceException {
        String ticket = IAMUtil.getCurrentTicket();
        String rawADT=null;
                // Goes from the current ticket to its all-domains token, then to that token's
                // details record.
                AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken userADT = Accounts.getTokenPairAuthTokenURI(user.getZaid(),user.getZUID(), "_@DOUBLE_SLASH@", ticket).GET();
                rawADT = userADT.getParent().getToken();
                return Accounts.getUserTokenPairDetailsURI(user.getZaid(), user.getZUID(),rawADT).GET();
    }

    /**
     * Creates or replaces the details with POSTONPUT; nothing happens without a current ticket.
     */
    public static void generateUserTokenPairDetails(User user, String details) throws ResourceException, JSONException {
    	String ticket = IAMUtil.getCurrentTicket();
        if(Util.isValid(ticket)){
            AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken userADT = Accounts.getTokenPairAuthTokenURI(user.getZaid(),user.getZUID(), "_@DOUBLE_SLASH@", ticket).GET();
            String rawADT = userADT.getParent().getToken();
            AccountsProto.Account.User.UserAllDomainsToken.UserTokenPairDetails.Builder tokenPairDetails =AccountsProto.Account.User.UserAllDomainsToken.UserTokenPairDetails.newBuilder().setDetails(details);
            Accounts.getUserTokenPairDetailsURI(user.getZaid(),user.getZUID(),rawADT).POSTONPUT(tokenPairDetails.build());
        }

    }

    /**
     * Replaces the details with a PUT; nothing happens without a current ticket.
     */
    public static void updateUserTokenPairDetails(User user, String details) throws ResourceException, JSONException {
    	String ticket = IAMUtil.getCurrentTicket();
        if(Util.isValid(ticket)){
            AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken userADT = Accounts.getTokenPairAuthTokenURI(user.getZaid(),user.getZUID(), "_@DOUBLE_SLASH@", ticket).GET();
            String rawADT = userADT.getParent().getToken();
            AccountsProto.Account.User.UserAllDomainsToken.UserTokenPairDetails.Builder tokenPairDetails =AccountsProto.Account.User.UserAllDomainsToken.UserTokenPairDetails.newBuilder().setDetails(details);
            Accounts.getUserTokenPairDetailsURI(user.getZaid(),user.getZUID(),rawADT).PUT(tokenPairDetails.build());
        }

    }


    /**
     * Uses the same expiry rule as validateTempToken, but finds the token by its id within the
     * user.
     */
    public static AccountsProto.Account.User.AuthToken getAuthTokenForTokenId(String tokenId, String tokenType, User user) throws IAMException {
        if (tokenId != null) {
            AccountsProto.Account.User.AuthToken at = RestProtoUtil.GET(Accounts.getAuthTokenURI(user.getZaid(), user.getZUID()).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.AUTHTOKEN.TOKEN_ID, tokenId).and(new Criteria(Accounts.RESOURCE.AUTHTOKEN.TOKEN_TYPE, AccountsConstants.TokenType.valueOf(tokenType))).and(new Criteria(Accounts.RESOURCE.AUTHTOKEN.IS_ONE_TIME_TOKEN, true))).addSubResource(Accounts.RESOURCE.AUTHTOKENDETAILS.table()).build());
            if (at != null) {
                boolean isValidTicket = ((System.currentTimeMillis() - at.getCreatedTime()) <= ((at.hasValidityPeriod() ? at.getValidityPeriod() : Util.getTempTokenValidity()) * 1000L));
                if (isValidTicket) {
                    return at;
                }
                LOGGER.log(Level.FINE, "@@@@@Temp token gets invalidated or doesn''t have authtoken details. tokenid :: {0}, IsDetailsExists :: {1}, isValidTicket :: {2}", new Object[] { at.getTokenId(), at.hasAuthTokenDetails(), isValidTicket });
                RestProtoUtil.DELETE(Accounts.getAuthTokenURI(at.getParent().getZaid(), at.getParent().getZuid(), at.getToken()));
            }
        }
        return null;
    }
    
	
	public static AccountsProto.Account.User.AuthToken getAuthTokenHavingTokenType(String tokenType, User user) throws IAMException {
		if (tokenType != null) {
			// Takes one one-time token of the type, ordered by created time with the ascending
			// flag false, and applies the same expiry rule.
			AccountsProto.Account.User.AuthToken at = RestProtoUtil.GET(Accounts.getAuthTokenURI(user.getZaid(), user.getZUID()).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.AUTHTOKEN.TOKEN_TYPE, AccountsConstants.TokenType.valueOf(tokenType)).and(new Criteria(Accounts.RESOURCE.AUTHTOKEN.IS_ONE_TIME_TOKEN, true))).setOrderBy(Accounts.RESOURCE.AUTHTOKEN.CREATED_TIME.column(), false).addSubResource(Accounts.RESOURCE.AUTHTOKENDETAILS.table()).build());
			if(at != null)
			{
			    boolean isValid = (System.currentTimeMillis() - at.getCreatedTime()) <= (at.hasValidityPeriod() ? at.getValidityPeriod():Util.getTempTokenValidity()) * 1000L;
                if(isValid)
                {
                    return at;
                }
                LOGGER.log(Level.FINE,"@@@@@Temp token gets invalidated or doesn''t have authtoken details. tokentype :: {0}, IsDetailsExists :: {1}, isValidTicket :: {2}",new Object[] {at.getTokenType(),at.hasAuthTokenDetails(),isValid});
                RestProtoUtil.DELETE(Accounts.getAuthTokenURI(at.getParent().getZaid(), at.getParent().getZuid(), at.getToken()));
			}
		}
		return null;
	}
	
	/**
	 * Same lookup as getAuthTokenForTokenId, but returns only the token string.
	 */
	public static String getTempTokenForTokenId(String tokenId, String tokenType, User user) throws IAMException {	
		if (tokenId != null) {
			AccountsProto.Account.User.AuthToken at = RestProtoUtil.GET(Accounts.getAuthTokenURI(user.getZaid(), user.getZUID()).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.AUTHTOKEN.TOKEN_ID, tokenId).and(new Criteria(Accounts.RESOURCE.AUTHTOKEN.TOKEN_TYPE, AccountsConstants.TokenType.valueOf(tokenType))).and(new Criteria(Accounts.RESOURCE.AUTHTOKEN.IS_ONE_TIME_TOKEN, true))).build());
			if(at != null)
			{
			    boolean isValid = (System.currentTimeMillis() - at.getCreatedTime()) <= (at.hasValidityPeriod() ? at.getValidityPeriod():Util.getTempTokenValidity()) * 1000L;
                if(isValid)
                {
                    return at.getToken();
                }
                LOGGER.log(Level.FINE,"@@@@@Temp token gets invalidated or doesn''t have authtoken details. tokenid :: {0}, IsDetailsExists :: {1}, isValidTicket :: {2}",new Object[] {at.getTokenId(),at.hasAuthTokenDetails(),isValid});
                RestProtoUtil.DELETE(Accounts.getAuthTokenURI(at.getParent().getZaid(), at.getParent().getZuid(), at.getToken()));
			}
		}
		return null;
	}
	
	/**
	 * Looks up by token value and returns its id; -1 when it is missing or expired.
	 */
	public static long getTokenIdForTempToken(String tempToken, User user) throws IAMException {	
		if (tempToken != null) {
			AccountsProto.Account.User.AuthToken at = RestProtoUtil.GET(Accounts.getAuthTokenURI(user.getZaid(), user.getZUID(), tempToken));
			if(at != null)
			{
			    boolean isValid = (System.currentTimeMillis() - at.getCreatedTime()) <= (at.hasValidityPeriod() ? at.getValidityPeriod():Util.getTempTokenValidity()) * 1000L;
                if(isValid)
                {
                    return at.getTokenId();
                }
                LOGGER.log(Level.FINE,"@@@@@Temp token gets invalidated or doesn''t have tokenID details. tempToken :: {0}, IsDetailsExists :: {1}, isValidTicket :: {2}",new Object[] {at.getAuthTokenDetails().getDetails(),at.hasAuthTokenDetails(),isValid});
                RestProtoUtil.DELETE(Accounts.getAuthTokenURI(at.getParent().getZaid(), at.getParent().getZuid(), at.getToken()));
			}
		}
		return -1;
	}
	
	public static Map<String, Object> getISCTicketUsageDetails( String iscTicket ) 
    {
        try
        {
        	Map<String, Object> usageMap = new HashMap<>();
        	String usageInfo = null;
        	String DELIM = "_ISC_USAGE_";
        	// only the tail of the ticket is written to the log
        	String ticketForLog = iscTicket != null && iscTicket.length() > 5 ? "***" + iscTicket.substring( iscTicket.length() - 5) : "***" ;
        	// The cache holds "time_ISC_USAGE_ip_ISC_USAGE_agent"; for example,
        	// "1000_ISC_USAGE_ip_ISC_USAGE_agent" splits into three fields.
        	if( BeanProxy.isCacheEnabled() ) 
            {
            	usageInfo = MemCacheUtil.get( MemCacheConstants.TICKET, MemCacheConstants.getISCTicketUsageInfokey( iscTicket ));
                LOGGER.log(Level.FINE, "ISCTicket usage fetched from cache. ISCTicket is {0}, usageInfo is {1}", new Object[]{ticketForLog, usageInfo});
                
                if( usageInfo != null )
            	{
            		if( MemCacheUtil.isNullValue( usageInfo ))
            		{
            			return null;
            		}
            		
            		// Missing trailing fields become null.
            		String usageDetails[] = usageInfo.split( DELIM );
            		usageMap.put( "LAST_ACCESSED_TIME", Util.getLong( usageDetails[ 0 ] ));
            		usageMap.put( "LAST_ACCESSED_IP", usageDetails.length > 1 ? usageDetails[ 1 ] : null );
            		usageMap.put( "LAST_ACCESSED_USERAGENT", usageDetails.length > 2 ? usageDetails[ 2 ] : null );
            		return usageMap;
            	}
            }
        	
        	AccountsInternalProto.ISCUserTicketUsage iscUsage = Util.isValid( iscTicket ) ? AccountsInternal.getISCUserTicketUsageURI( iscTicket ).GET() : null;
        	
            if( BeanProxy.isCacheEnabled() ) 
            {
            	// When no row exists, a "null" marker is cached, so later calls skip the database.
            	usageInfo = iscUsage != null ? iscUsage.getTokenAccessedTime() + DELIM + iscUsage.getTokenAccessedIp() + DELIM + iscUsage.getUserAgent() : "null";
                LOGGER.log(Level.FINE, "ISCTicket usage fetched from DB. ISCTicket is {0}, usageInfo is {1}", new Object[]{ticketForLog, usageInfo});
                MemCacheInternalUtil.putString( MemCacheConstants.TICKET, MemCacheConstants.getISCTicketUsageInfokey( iscTicket ), usageInfo );
            }
            if(iscUsage == null){
                return null;
            }
            
			usageMap.put("LAST_ACCESSED_USERAGENT", iscUsage.getUserAgent());
			usageMap.put("LAST_ACCESSED_TIME", iscUsage.getTokenAccessedTime());
			usageMap.put("LAST_ACCESSED_IP", iscUsage.getTokenAccessedIp());
			return usageMap;
        }
        catch( Exception ex )
        {
        	String maskedTicket = iscTicket != null && iscTicket.length() > 5 ? "***" + iscTicket.substring( iscTicket.length() - 5) : "***" ;
            LOGGER.log(Level.WARNING, "Exception while getting usage details of the token " + maskedTicket, ex );
        }
        return null;
    }
	
	/**
	 * Upserts details on the token; a null user addresses the system placeholders.
	 */
	public static boolean updateTempTokenDetails(User user, String token, String details) throws IAMException
	{
	    if(token != null)
	    {
	        AccountsProto.Account.User.AuthToken.AuthTokenDetails atDetails = AccountsProto.Account.User.AuthToken.AuthTokenDetails.newBuilder().setDetails(details).build();

	        RestProtoUtil.POSTonPUT(Accounts.getAuthTokenDetailsURI(user == null ? "system" : RestProtoUtil.getZAID(user) , user == null ? "system_zuid" : user.getZUID(), token), atDetails);
	        return true;
	    }
	    return false;
	}
	
	/**
	 * Deletes by token value; null does nothing.
	 */
	public static void deleteTempToken(String token) throws IAMException
	{
	    if(token != null)
	    {
	        RestProtoUtil.DELETE(RestProtoUtil.getAuthTokenURI(token));
	    }
	}
	
	public static boolean changePassword(long ZUID, String oldPassword, String newPassword, boolean removeWebSessions) throws IAMException
	{
        User user = null;
        // The old password is verified before any change, and a failure throws U110.
        if (!Util.isValid(oldPassword) || null == (user = Util.USERAPI.getUser(ZUID)) || !ProtoUtil.verifyPassword(user.getZaid(), user.getZUID(), oldPassword))
        {
            throw new IAMException(IAMException.IAMErrorCode.U110);   //Invalid current password!
        }
        if (!Util.isValid(newPassword))
        {
            throw new IAMException(IAMException.IAMErrorCode.U110);   //New password can't be empty!
        }
        // The new password is trimmed; for example, "  pw  " becomes "pw".
        newPassword = newPassword.trim();
        try
        {
            // The auth header carries the old password with the PUT.
            Accounts.PasswordURI passuri = Accounts.getPasswordURI(user.getZaid(), ZUID).setAuthHeader(new AuthHeader().setZuid(String.valueOf(ZUID)).setPassword(oldPassword));
            AccountsProto.Account.User.Password password = AccountsProto.Account.User.Password.newBuilder().setPassword(newPassword).setIsOneTimePassword(false).build();
            RestProtoUtil.PUT(passuri, password);
            
            try
            {
            	User currentUser = IAMUtil.getCurrentUser();
            	// When asked, sessions are closed as in resetPassword and tfaauth tokens are
            	// deleted; failures are logged only.
            	if(removeWebSessions && currentUser != null) 
            	{
	            	if(currentUser.getZUID() == ZUID)
	            	{
	            		Util.USERAPI.closeOtherSessions(ZUID,IAMUtil.getCurrentTicket());
	            	}
	            	else
	                {
	                    Util.USERAPI.closeAllSessions(ZUID);
	                }
	            	RestProtoUtil.DELETE(Accounts.getAuthTokenURI(user.getZaid(), user.getZUID()).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.AUTHTOKEN.TOKEN_TYPE, AccountsConstants.TokenType.tfaauth.name())).build());
            	}
            }
            catch( Exception e )
            {
                LOGGER.log( Level.WARNING, "Exception occurred while close old sessions for the ZUID " + ZUID, e );
            }
            return true;
        }
        catch( IAMException ex ){
            // API109 from the PUT gives false; other errors are rethrown.
            if( IAMException.IAMErrorCode.API109 == ex.getErrorCodeObj() )
            {
                return false;
            }
            throw ex;
        }
	}

    /**
     * Returns the verified numbers only; an empty list, not null, when there are none.
     */
    public static ArrayList<String> getverifiedMobileNumbers(long zuid , String zaid) throws IAMException
    {
    	AccountsProto.Account.User.UserMobile[] userMobiles = RestProtoUtil.GETS(Accounts.getUserMobileURI(zaid, zuid));

        ArrayList<String> verifiedMobiles = new ArrayList<String>();
        if(userMobiles != null){
            for(AccountsProto.Account.User.UserMobile mobile : userMobiles){
                if (mobile.getIsVerified()) {
                    verifiedMobiles.add(mobile.getMobile());
                }
            }
        }
        return verifiedMobiles;
    }
    
    public static void getTicket(HttpServletRequest request, HttpServletResponse response, String zaid, String zuid, AuthHeader ah, String serviceName, String domain, boolean client, boolean fromCentralDesktop) throws Exception{

        String ticket = null;
        // The token pair is used when no service is named, for client flows, or when the service's
        // enable.tokenpair setting is "true" (the default).
        boolean isTokenPairEnabled = Util.isValid(serviceName) ?  (client ? true :  "true".equalsIgnoreCase(AppConfiguration.getConfiguration(serviceName, "enable.tokenpair", "true"))) : true;
        
        if (isTokenPairEnabled) {
          AuthenticationParams params = new AuthenticationParams(request);  
          TokenPairManager.TokenPairAuthHeader tokenPairAuthHeader = Authenticator.generateAccountsTokenPair(request,  zaid, zuid, null, params, -1);
          if(tokenPairAuthHeader != null){
              String digestAdt = com.zoho.accounts.internal.util.Util.getDigestADTFromTokenPair(tokenPairAuthHeader);
              ticket = Authenticator.checkAndGenerateTokenPairAuthToken(zaid, zuid, digestAdt, AccountsInternalConst.TokenPairAuthoTokenType.TEMPORARY, domain);
          }
        } else if (client) {
            String remoteIPAddress = IAMUtil.getRemoteUserIPAddress(request);
            Accounts.AuthTokenURI aUri = Accounts.getAuthTokenURI(zaid, zuid).setAuthHeader(ah).POST(AccountsProto.Account.User.AuthToken.newBuilder().setIpAddress(remoteIPAddress).setServiceDomain(domain).build());
            ticket = aUri.getResourceInstance();
        }
        else {
            // Outside token-pair and client flows, a user ticket with the minimum validity is
            // issued.
            ticket = ProtoUtil.generateUserTicket(IAMUtil.getLong(zuid), request.getRemoteAddr(), AccountsConfiguration.MINIMUM_TICKET_VALIDITY_DAYS.daysToSeconds());
        }
        Service service = Util.SERVICEAPI.getService(serviceName);
        Map resultMap = new HashMap();
        String redirectURL = request.getParameter("redirecturl");
        if(service != null && redirectURL != null){
            String redirectDomain = IAMUtil.getDomain(redirectURL);
            // An empty redirect domain, meaning a relative URL, counts as the same domain.
            if(domain.equalsIgnoreCase(redirectDomain) || "".equals(redirectDomain)) {
                if(fromCentralDesktop)
                {
                    redirectURL = ( IAMProxy.getIAMServerURL()+"/internal/centraldesktop.zp?TICKET=" + ticket + "&redirecturl=" + redirectURL + "&OPERATION=authenticate&apikey="+ request.getParameter("apikey")  + "&load_ifr=true"); 
                }
                else
                {
                    redirectURL = com.zoho.accounts.internal.util.Util.getOAuthorizeUrl(serviceName, redirectURL, isTokenPairEnabled, client);
                    // Client flows pass the ticket as "zacode"; other flows pass it as "ticket".
                    String tktParamName = client ? "zacode" : "ticket";
                    redirectURL = IAMUtil.appendParam(redirectURL, tktParamName, ticket);
                }
                resultMap.put("redirect_url", redirectURL);
            }
        }
        resultMap.put("result", "success");
        resultMap.put("ticket", ticket);
        resultMap.put("zuid", zuid);
        sendResult(resultMap, response);
    }
    
    /**
     * ORs one criteria per auth domain name; an empty list gives null.
     */
    public static Criteria getUserAuthDomainCriteria(List<AccountsProto.Account.AuthDomain> domains) throws IAMException{
        Criteria criteria = null;
        for(AccountsProto.Account.AuthDomain ad : domains){
            Criteria c = new Criteria(Accounts.RESOURCE.AUTHDOMAIN.DOMAIN_NAME, ad.getDomainName());
            criteria = criteria == null ? c : criteria.or(c);
        }
        return criteria;
    }
    
    public static ArrayList<AccountsProto.Account.AuthDomain.PasswordPolicy> getAllPasswordPoliciesInOrder(long zoid, long zuid) throws IAMException{
        List<AccountsProto.Account.AuthDomain> domains = Util.authDomainAPI.getUserAuthDomains(zuid);
        if(domains == null || domains.size() == 0){
            return null;
        }
        
        Criteria criteria = getUserAuthDomainCriteria(domains);
        // Fetches the password policies of all of the user's auth domains; no domains or no
        // policies give null.
        Accounts.PasswordPolicyURI uri = Accounts.getPasswordPolicyURI(zoid, "_@DOUBLE_SLASH@").getQueryString().setCriteria(criteria).build();
        AccountsProto.Account.AuthDomain.PasswordPolicy[] pps = RestProtoUtil.getAllMessages(uri);
        if(pps == null || pps.length == 0){
            return null;
        }
        HashMap<String, AccountsProto.Account.AuthDomain.PasswordPolicy> map = new HashMap<String, AccountsProto.Account.AuthDomain.PasswordPolicy>(pps.length);
        for(AccountsProto.Account.AuthDomain.PasswordPolicy pp : pps){
            // One policy per domain name; a later row for the same name replaces an earlier one.
            map.put(pp.getParent().getDomainName(), pp);
        }
        
        // The result is ordered by the org's auth domain order.
        return IAMUtil.getDataInAuthDomainNamesOrder(zoid, map);
    }
    
    /**
     * Same as getAllPasswordPoliciesInOrder, for SAML settings.
     */
    public static ArrayList<AccountsProto.Account.AuthDomain.Saml> getAllUserSAMLInOrder(long zoid, long zuid) throws IAMException{
        List<AccountsProto.Account.AuthDomain> domains = Util.authDomainAPI.getUserAuthDomains(zuid);
        if(domains == null || domains.size() == 0){
            return null;
        }
        
        Criteria criteria = getUserAuthDomainCriteria(domains);
        Accounts.SamlURI uri = Accounts.getSamlURI(zoid, "_@DOUBLE_SLASH@").getQueryString().setCriteria(criteria).build();
        AccountsProto.Account.AuthDomain.Saml[] ads = RestProtoUtil.getAllMessages(uri);
        if(ads == null || ads.length == 0){
            return null;
        }
        HashMap<String, AccountsProto.Account.AuthDomain.Saml> map = new HashMap<String, AccountsProto.Account.AuthDomain.Saml>(ads.length);
        for(AccountsProto.Account.AuthDomain.Saml saml : ads){
            map.put(saml.getParent().getDomainName(), saml);
        }
        
        return IAMUtil.getDataInAuthDomainNamesOrder(zoid, map);
    }
}
