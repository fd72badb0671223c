package com.zoho.iam2.rest;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Service;
import com.adventnet.iam.User;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.internal.MemCacheInternalUtil;
import com.adventnet.iam.internal.UserAuditTaskRunnableUpdater;
import com.adventnet.iam.internal.Util;
import com.adventnet.zoho.BeanProxy;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.accounts.AppResource;
import com.zoho.accounts.AppResourceProto;
import com.zoho.accounts.AuditResource;
import com.zoho.accounts.AuditResourceProto;
import com.zoho.accounts.PhotoUtil;
import com.zoho.accounts.SystemResource;
import com.zoho.accounts.SystemResourceProto;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.internal.AccountsService;
import com.zoho.accounts.internal.AccountsSetup;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.data.DBUtil;
import com.zoho.photo.servlet.PhotoConverterUtil;
import com.zoho.photo.servlet.SavePhoto;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import com.zoho.resource.cluster.RedisNode;
import com.zoho.resource.internal.ResultTableHandler;
import com.zoho.resource.redis.JedisPoolUtil;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CSPersistenceAPIImpl
{
	private static final Logger LOGGER = Logger.getLogger(CSPersistenceAPIImpl.class.getName());


	/**
	 * Returns true when the audit is posted or dropped under reduce-load. Returns false when the
	 * user or account is disabled for auditing, or no ZAID resolves.
	 */
	public static boolean addUserAccessAudit(long zuid, String loginName, long currentTimeMillis, String operation, String ipAddress, String referrer, int serviceid, String userAgent, String ticket) throws Exception
	{
		String zuidStr = String.valueOf(zuid);
		String zaid = RestProtoUtil.getZAIDFromZUID(zuidStr);
		// Auditing is skipped if either the user or its account is on the disabled list.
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
				// Under reduce-load, "V" operations for listed apps are dropped without a write
				// but still report true, as if audited.
				if("V".equalsIgnoreCase(operation) && AccountsConfiguration.MYSQL_AUDIT_REDUCELOAD_APPS.checkCommaSpearatedList(Integer.toString(serviceid), false)) // No I18N
				{
					return true;
				}
			}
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

	public static boolean addGAUserAudit( Object zuid, Object emailId, Object serviceName ,Object source,  Object medium, Object term, Object  content, Object campaign, Object segment, Object numVisits, Object ipAddress, Object audited_time ) throws Exception
	{
		throw new Exception( "Unsupported Operation." );
	}


	/**
	 * Same disabled and ZAID rules as the access audit, but with no reduce-load shortcut.
	 */
	public static boolean addUserUpdateAudit(long zuid, String url, int status) throws Exception
	{
		String zuidStr = String.valueOf(zuid);
		String zaid = RestProtoUtil.getZAIDFromZUID(zuidStr);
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

	public static List<Map> getAccessAudit(long zuid, int start, int limit) throws Exception
	{
		return getAccessAudit(zuid, null, start, limit);
	}
	
	public static List<Map> getAccessAudit(long zuid, String operation, int start, int limit) throws Exception
	{
		return ProtoUtil.getLoginHistory(zuid,operation, start, limit);
	}


	/**
	 * Returns a one-entry list holding only the ZUID, and only when the address is the user's
	 * primary email. Otherwise it returns null.
	 */
	public static List<Map> getNewsLetter(String emailId) throws Exception
	{
		AgentResourceProto.ZAID.ZUID zuidObj = RestProtoUtil.getActualZUIDFromUserName(emailId);
		if(zuidObj == null)
		{
			return null;
		}
		else
		{
			String zuid = zuidObj.getZuid();
			Accounts.UserEmailURI euuri = Accounts.getUserEmailURI(zuidObj.getZaid(), zuid, emailId).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USEREMAIL.IS_PRIMARY, 1)).build();
			AccountsProto.Account.User.UserEmail ue = (AccountsProto.Account.User.UserEmail) RestProtoUtil.GET(euuri);
			if(ue != null)
			{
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
		if(ZUID != null) 
		{
			String zuid = String.valueOf(ZUID);
			Accounts.PreferenceURI upuri = Accounts.getPreferenceURI(RestProtoUtil.getZAIDFromZUID(zuid), zuid);
			// 1 subscribes the user. updateNewsLetter writes 0 to unsubscribe.
			AccountsProto.Account.User.Preference.Builder pbuilder = AccountsProto.Account.User.Preference.newBuilder().setNewsLetterSubscription(1);
			RestProtoUtil.POSTonPUT(upuri, pbuilder.build());
		}
	}


	public static void updateNewsLetter(String emailId) throws Exception
	{
			AgentResourceProto.ZAID.ZUID zuidObj = RestProtoUtil.getActualZUIDFromUserName(emailId);
			// Unknown addresses are ignored without error.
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
		// Returns null, not an empty list, when there are no partners.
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



	/**
	 * Returns null when the statement is not configured. Entries are keyed by ZUID, so a later row
	 * with the same ZUID replaces an earlier one. The result has no defined order.
	 */
	public static List<Map> getAllNewsLetter() throws Exception
	{
        String stmt = CSUtil.getStatement("select.newsletter.subscribed.users"); // No I18N
        if(stmt != null)
		{
			Map<String,Map> list = new HashMap<>();
			ResultTableHandler rth = DBUtil.getResultTable(AccountsService.Space.IAMDB.getValue(), stmt, false, new Object[]{0,true,true});// NO I18N
			for(Object[] objects : rth.rows)
			{
				Map map = rth.convertToMap(objects);
				list.put((String)map.get("ZUID"), map);
			}
			// Closed accounts are added only where the main database has no entry for the ZUID
			rth = DBUtil.getResultTable(AccountsService.Space.CLOSEDACCOUNT.getValue(), stmt, false, new Object[]{0,true,true});// NO I18N
			for(Object[] objects : rth.rows)
			{
				Map map = rth.convertToMap(objects);
				String zuid = (String)map.get("ZUID");
				if(!list.containsKey(zuid))
				{
					list.put(zuid, map);
				}
			}
			return new ArrayList<Map>(list.values());
		}
		return null;
	}


	public static long getUserTicketCount(long zuid) throws IAMException
	{
		long count;
		try {
			count = -1L;
			if(BeanProxy.isCacheEnabled())
			{
				String key = getTicketCountKey(zuid);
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
			// -1 means "no usable cached value". A missing Redis node, an absent key or an invalid
			// value all leave it at -1, which triggers the count call below. Any value that parses
			// is trusted as is.
			if(count == -1L)
			{
				count = RestProtoUtil.COUNT(Accounts.getUserAllDomainsTokenURI(RestProtoUtil.getZAIDFromZUID(zuid), zuid));
				if(BeanProxy.isCacheEnabled())
				{
					String key = getTicketCountKey(zuid);
					RedisNode mNode = (RedisNode) JedisPoolUtil.getCorrectNode(JedisPoolUtil.Pools.EPHEMERAL_POOL, key);
					if(mNode!=null)
					{
						// The fresh count is stored so later calls are served from the ephemeral
						// pool. The key comes from getTicketCountKey, as on read.
						mNode.set(key, String.valueOf(count));
					}
				}
			}

		} catch (Exception ex) {
			LOGGER.log(Level.WARNING, "Exception occurred while get user ticket count " + zuid,ex);
			return 0L;
		}
		// Any failure above also returns 0, so callers cannot tell "no tickets" apart from "lookup
		// failed".
		if(count == -1L)
		{
			return 0L;
		}
    	return count;
	}

	public static String getTicketCountKey(long zuid)
	{
		// For example, zuid 12345 gives the key "12345_tcnt".
		return zuid+"_tcnt"; // No I18N
	}

	/**
	 * Stops at the first unknown email, app or role. Roles already written for earlier emails or
	 * roles stay in place. With null roles, this only checks that the emails and the app exist.
	 */
	public static boolean createServiceAccount(String[] emailId,String servicename, String[] roles, long expiryTime) throws IAMException {
		for (String emails : emailId) {
			UserEmail email = Util.USERAPI.getEmail(emails);
			if (email == null) {
				throw new IAMException(IAMException.IAMErrorCode.U102);
			} else {
				long zuid = email.getZUID();
				AppResourceProto.App app = (AppResourceProto.App) RestProtoUtil.GET(AppResource.getAppURI(servicename));
				if (app == null) {
					throw new IAMException(IAMException.IAMErrorCode.S101);
				} else {
					if (roles != null) {
						for (String role : roles) {
							Object roleDetails = RestProtoUtil.GET(AppResource.getAppSystemRoleURI(servicename, role));
							if (roleDetails == null) {
								throw new IAMException("Exception : Add Role in Service");
							}
							AppResourceProto.App.AppSystemRole.UserSystemRoles.Builder usb = AppResourceProto.App.AppSystemRole.UserSystemRoles.newBuilder().setZuid(String.valueOf(zuid));
							// An expiryTime of 0 or less leaves the role without an expiry.
							if (expiryTime > 0) {
								usb.setExpiryTime(expiryTime);
							}
							RestProtoUtil.POSTonPUT(AppResource.getUserSystemRolesURI(servicename, role, zuid), usb.build());
						}
						// The roles cache is cleared once per email, after all its roles are
						// written.
						ProtoUtil.clearRolesCache();
					}
				}
			}
		}
		return true;
	}

	public static boolean resetPassword(long ZUID, String newPassword) throws IAMException
	{
		return resetPassword(ZUID,newPassword, null);
	}

	public static boolean resetPassword(long ZUID, String newPassword,String hashAlgorithm) throws IAMException
	{
		return resetPassword(ZUID,newPassword,hashAlgorithm,false);
	}

	/**
	 * A null, empty or whitespace-only hashAlgorithm means newPassword is sent as plain text.
	 */
	public static boolean resetPassword(long ZUID, String newPassword,String hashAlgorithm,boolean isOTP) throws IAMException
	{
		User user = Util.USERAPI.getUser(ZUID);
		if(user==null)
		{
			throw new IAMException(IAMException.IAMErrorCode.U101);
		}
		boolean isHashedPassword = hashAlgorithm != null && !hashAlgorithm.trim().equals("");
		AccountsProto.Account.User.Password p = AccountsProto.Account.User.Password.newBuilder().setPassword(newPassword).setIsOneTimePassword(isOTP).build();
		Accounts.PasswordURI passwordURI = Accounts.getPasswordURI( RestProtoUtil.getZAID(user), ZUID);
		if(isHashedPassword)
		{
			passwordURI.addAttribute("password-hash-function", hashAlgorithm);
		}
		RestProtoUtil.POSTonPUT(passwordURI,p);
		// After the password is set, the user is moved to identity provider 0.
		if (user.getIDP() != 0) 
		{
			Util.USERAPI.changeIdentityProvider(ZUID,0);
		}
		// If the caller is the same user, the current ticket is kept and other sessions are
		// closed. Any other caller closes all sessions. With no current user, no session is
		// closed. Failures here are only logged, and the password change stands.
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
	
	/**
	 * When -1 is passed, the permission gets a default: 4 for group, account, app account and
	 * service org photos, and 1 for org users or 0 for others. SAMLORG always uses 1, even when a
	 * value is given. Any other passed value is used as given.
	 */
	public static boolean uploadProfilePhoto(PhotoUtil.PhotoRequestInfo info,byte[] pngarr, int photoViewPermission, boolean jcrop, boolean isCurrentPhoto) throws IAMException
	{
		PhotoUtil.Type ptype = info.getType();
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
			PhotoUtil.Permission per = PhotoUtil.Permission.valueOf(ProtoConverterUtil.convertViewPermission(photoViewPermission,true));
			return uploadProfilePhoto(info,pngarr,per,jcrop,isCurrentPhoto);
		}
		catch(IAMException ex)
		{
			// IAMException passes through unchanged. Any other failure is wrapped as Z101.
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
		    SavePhoto.upload(info, per, pngarr, iscurrentPhoto);
			// Caches are cleared only after the upload succeeded. Favicons of service orgs and app
			// accounts also have their own favicon and last-modified keys.
			if(BeanProxy.isCacheEnabled())
			{
				MemCacheInternalUtil.deletePhoto(info.getZid());
				if(info.getType() == PhotoUtil.Type.SERVICEORG && info.getSize() == PhotoUtil.Size.FAVICON)
    			{
					MemCacheInternalUtil.clear(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgFavIconKey(info.getOrgType(),IAMUtil.getLong(info.getZid())));
					MemCacheInternalUtil.clear(MemCacheConstants.PHOTO, MemCacheConstants.getFavKeyForLastModifiedTime(info.getZid()));
    			}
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
	/**
	 * Stores the raw bytes as TEMP and a NORMAL-size resize as TEMPNORMAL. Returns true only when
	 * both files are stored. Other failures are logged and give false.
	 */
	public static boolean uploadTempPhoto(PhotoUtil.PhotoRequestInfo info,byte[] pngarr)
	{
		// This check is outside the try, so the exception reaches the caller.
		if(info.getType() == PhotoUtil.Type.SERVICEORG && info.getOrgType() == -1)
		{
			throw new IllegalArgumentException("ServiceOrgType is must to upload ServiceOrg logo");
		}
		InputStream normalphoto;
		InputStream tempPhoto;
		boolean isUpdated = false;
		try
		{
			normalphoto = PhotoConverterUtil.resize(pngarr, PhotoUtil.Size.NORMAL, true);
			tempPhoto = new ByteArrayInputStream(pngarr);
			// Existing temp files are removed before the new pair is written.
			deleteTempPhotos(info);
			PhotoUtil.Type type = info.getType();
			String id =info.getZid();
			boolean updatedTemp = tempPhoto!=null?AccountsSetup.getInstance().addTempDFile(PhotoUtil.Size.TEMP.getFileName(type, id),tempPhoto):false;
			boolean updatedTempNormal = normalphoto!=null?AccountsSetup.getInstance().addTempDFile( PhotoUtil.Size.TEMPNORMAL.getFileName(type, id),normalphoto):false;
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
	/**
	 * All errors are logged at FINE and never rethrown. Cache cleanup runs on both the success and
	 * the failure path.
	 */
	public static void deleteTempPhotos(PhotoUtil.PhotoRequestInfo info)
	{
		boolean isTempExist,isTempNormalExist;
        String zid=info.getZid();
		try
		{
			PhotoUtil.Type type = info.getType();
			isTempNormalExist  = AccountsSetup.getInstance().isDFileExist(PhotoUtil.Size.TEMPNORMAL.getFileName(type, zid));
			isTempExist = AccountsSetup.getInstance().isDFileExist(PhotoUtil.Size.TEMP.getFileName(type, zid));
			if(isTempNormalExist)
			{
				AccountsSetup.getInstance().deleteTempDFile(PhotoUtil.Size.TEMPNORMAL.getFileName(type, zid));

			}
			else if(isTempExist)
			{
				AccountsSetup.getInstance().deleteTempDFile(PhotoUtil.Size.TEMP.getFileName(type, zid));
			}
			deletedTempPhotosFromCache(zid);
		}
		catch(Exception e)
		{
			deletedTempPhotosFromCache(zid);
			LOGGER.log(Level.FINE, "Temp photo not available", e);
		}
		
	}
}
