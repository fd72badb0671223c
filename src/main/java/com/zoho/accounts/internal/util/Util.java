/*
 * Static helpers shared across the accounts server. They cover first-time installation (data
 * spaces, XML seed data, templates and DC data) and startup or reload of REST, cache and access
 * settings. They also keep lazily built caches of apps, service domains, template subjects, static
 * JS/CSS tags and operation names, and supply request, URL, time zone, user name, signature and
 * token-pair helpers. clearConfigurations reruns initAccountsConf and nulls the caches so they
 * reload on next use. Caches are plain static fields that are replaced whole, never edited in
 * place. Most failures are logged and turned into null, false or an empty result rather than
 * thrown.
 */
package com.zoho.accounts.internal.util;

import com.adventnet.collaboration.Collaboration;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.AuditAPI;
import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.IAMSpamStatus;
import com.adventnet.iam.internal.Invoker;
import com.adventnet.iam.internal.PhoneUtil;
import com.adventnet.iam.internal.UserAuditTaskRunnableUpdater;
import com.adventnet.iam.security.IPUtil;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.google.common.net.HostAndPort;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.accounts.AppConfiguration;
import com.zoho.accounts.AppResource;
import com.zoho.accounts.AppResourceProto;
import com.zoho.accounts.SystemResource;
import com.zoho.accounts.SystemResourceProto;
import com.zoho.accounts.TokenPairManager;
import com.zoho.accounts.actions.oauth2.OAuthMobileSSOUtil;
import com.zoho.accounts.actions.unauth.SignUp;
import com.zoho.accounts.dcl.DCLUtil;
import com.zoho.accounts.handler.ZIDGenerationHandler;
import com.zoho.accounts.internal.AccountsRoleAccessController;
import com.zoho.accounts.internal.AccountsService;
import com.zoho.accounts.internal.AccountsSetup;
import com.zoho.accounts.internal.AuditUtil;
import com.zoho.accounts.internal.DeploymentSpecificConfiguration;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.accounts.mail.MailUtil;
import com.zoho.accounts.mail.SendMail;
import com.zoho.data.AccountsDataObject;
import com.zoho.data.DBUtil;
import com.zoho.data.ResultTableProcessor;
import com.zoho.iam2.rest.ProtoUtil;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.iam2.rest.ServiceAPIRestProtoImpl;
import com.zoho.iam2.rest.ServiceOrgUtil;
import com.google.protobuf.ByteString;
import com.googlecode.protobuf.format.JsonFormat;
import com.google.protobuf.Message;
import com.zoho.resource.AccessController;
import com.zoho.resource.AuthHeader;
import com.zoho.resource.CaseInsensitiveKeyMap;
import com.zoho.resource.CodecUtil;
import com.zoho.resource.RESTProperties;
import com.zoho.resource.Representation;
import com.zoho.resource.ResourceException;
import com.zoho.resource.Transferer;
import com.zoho.resource.URI;
import com.zoho.resource.cluster.AbstractClusterTransferer;
import com.zoho.resource.cluster.RedisConstants;
import com.zoho.resource.internal.CacheStorageTransferer;
import com.zoho.resource.internal.ExtendedDBFunctionsHandler;
import com.zoho.resource.internal.LocalTransferer;
import com.zoho.resource.internal.StorageTransferer;
import com.zoho.resource.redis.JedisPoolUtil;
import com.zoho.resource.util.RESTConstants;
import com.zoho.resource.util.RESTUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.xml.bind.DatatypeConverter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.yaml.snakeyaml.Yaml;

public class Util {

	private static final Logger LOGGER = Logger.getLogger(Util.class.getName());
	
	/**
	 * Fallback host text that sendAlarm puts in the subject when the IAM URL can't be resolved;
	 * changed only through setIpAddress.
	 */
	private static String ipAddress = "localhost";
	/**
	 * This pattern and ENDS_WITH_PATTERN make isValidUserName require the first and last character
	 * to be a Unicode letter, combining mark or digit.
	 */
	public static final Pattern STARTS_WITH_PATTERN = Pattern.compile("^[\\p{L}\\p{M}\\p{N}](.)*");
	public static final Pattern ENDS_WITH_PATTERN = Pattern.compile("(.)*[\\p{L}\\p{M}\\p{N}]$");
	public static final Pattern USERNAME_VALID_CHARS = Pattern.compile("^[\\p{L}\\p{M}\\p{N}_.]+$");
	/**
	 * Matches any string holding two adjacent '.' or '_' characters, such as 'a._b' or 'a__b';
	 * isValidUserName rejects such names.
	 */
	public static final Pattern CONTINUE_DOTS_PATTERN = Pattern.compile("(.)*([._][._])+(.)*");
	public static final Pattern VALID_CHARS_PATTERN = Pattern.compile("^[A-Za-z0-9_.]+$");
	public static final Pattern ONLY_NUMBERS_PATTERN = Pattern.compile("^[0-9]+$");
	public static final Pattern SIMPLE_STRING_PATTERN = Pattern.compile("^([A-Za-z0-9_.:\\-]+)$");
	/**
	 * Built by initStaticJsCssMap. Keys are a template name plus _css, _cssurls, _js or _jsurls.
	 * Null until the first build succeeds, and every getter below handles that.
	 */
	private static Map<String,String> jscssMap = null;	
	
	/**
	 * $SRC_URL is replaced with the resolved URL of each listed script or stylesheet.
	 */
	private static final String JS_TEMPLATE = "<script type='text/javascript' src='$SRC_URL'></script>";
	private static final String CSS_TEMPLATE = "<link href='$SRC_URL' rel='stylesheet' type='text/css' />";
		
	public static final String COMPRESSED_FILES = "compressed";
	public static final String LOCAL_FILES= "local";
	public static final String MAIL_SUBJECT = "mail_subject";

	/**
	 * Lowercased domains of the default subdomains of all registered apps. Null means not loaded
	 * yet; clearConfigurations resets it to null.
	 */
	private static List<String> iamServiceDomains = null;
	
	/**
	 * A null input gives the four-letter text 'null' rather than null, which isValidString later
	 * rejects. An encoding failure is logged and gives null. Spaces become '+', as in form
	 * encoding.
	 */
	public static String encode(String input)
	{
		String outPut = null;
		try {
			outPut = input == null ? "null" : URLEncoder.encode(input,"UTF-8");
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, null, e);
		}

		return outPut;
	}

	/**
	 * Set only when install reaches its last step, or through setInstalled; a failure partway
	 * through leaves it false.
	 */
	private static boolean installed = false;

	/**
	 * With groupResourceSpaces true, SYSTEM is reserved and the other listed spaces are associated
	 * with it as names, CLIENT gets a space of its own, and the service-org spaces are grouped the
	 * same way. With false, every Space is reserved on its own cluster. Either way, the service
	 * org ZAIDs and the personal-group and closed-account names are then linked.
	 * clearConfigurations runs after the seed data load and reruns initAccountsConf, so settings
	 * are read again once that data is in place.
	 */
	public synchronized static void install(boolean groupResourceSpaces) throws Exception
	{
		LOGGER.info("@@@@@ Going to intall Accounts !!! @@@@@");
		long start = System.currentTimeMillis();
		Collaboration collab = (Collaboration) BeanUtil.lookup("CollaborationBean");
		if( groupResourceSpaces )
		{
			// SYSTEM is listed first, so createSpace reserves it before associating any of the
			// others with it.
			String[] resourceSpaces = new String[]{
				AccountsService.Space.SYSTEM.getDefaultValue(),
				AccountsService.Space.IAMDB.getDefaultValue(),
				AccountsService.Space.AUDIT.getDefaultValue(),
				AccountsService.Space.PERSONALGROUP.getDefaultValue(),
				AccountsService.Space.CLOSEDACCOUNT.getDefaultValue(),
				AccountsService.Space.IAMSUB.getDefaultValue(),
				AccountsService.Space.OAUTH_SPACE.getDefaultValue(),
				AccountsService.Space.OAUTH_DEVICE.getDefaultValue(),
				AccountsService.Space.OAUTH_INTERNAL.getDefaultValue(),
				AccountsService.Space.OAUTH_MOBILEAPP.getDefaultValue(),
				AccountsService.Space.OAUTH_ORG.getDefaultValue(),
				AccountsService.Space.OAUTHZID.getDefaultValue(),
			};
			createSpace(collab,groupResourceSpaces,AccountsService.Space.SYSTEM.getDefaultValue(),resourceSpaces);
			// CLIENT is kept out of the grouped list, so it always gets a data space of its own.
			collab.reserveDataSpace(AccountsService.Space.CLIENT.getDefaultValue());
						
			//Creating Service Org dataspace
			createServiceOrg(collab, groupResourceSpaces);
		}
		else
			createSpace(collab);
		
		//Associating Service Org ZAIDS to dataspace
		associateServiceOrg(collab);
		
		collab.associateDataSpaceName(AccountsService.Space.PERSONALGROUP.getDefaultValue(), AccountsConstants.PERSONAL_GROUP_SPACE);
		collab.associateDataSpaceName(AccountsService.Space.CLOSEDACCOUNT.getDefaultValue(), AccountsConstants.CLOSED_ACCOUNT);
		
		File confDir = new File(getServerHome()+"/conf/Accounts/data");
		Util.populateData(confDir);
		clearConfigurations();
		Util.populateTemplates();
		populateDCDatas();
		installed = true;
		LOGGER.log(Level.INFO, "@@@@@ Accounts installation completed !!! Completed in {0}ms. @@@@@",new Object[]{(System.currentTimeMillis()-start)});
	}
	
	/**
	 * Reserves each Space that doesn't exist yet on the database of its cluster. A failure is
	 * fatal only for spaces on the Default cluster. For other clusters it is logged and the loop
	 * goes on, so install can finish with those spaces missing.
	 */
	private static void createSpace(Collaboration collab) throws Exception
	{
		for(AccountsService.Space sp : AccountsService.Space.values())
		{
			try{
				if( !collab.dataSpaceExists(sp.getDefaultValue()) )
				{
					collab.reserveDataSpace(sp.getDefaultValue(), sp.getClusterName().getDBName());
				}
			}
			catch(Exception e)
			{
				LOGGER.log(Level.WARNING,"Exception for Dataspace ...." + sp.getDefaultValue(), e);
				if(sp.getClusterName() == AccountsService.DBClusters.Default) {
					throw e;
				}
			}
		}
	}
	
	/**
	 * A name equal to mainSpace, ignoring case, is reserved; every other name is associated with
	 * mainSpace. When groupResourceSpaces is false, every name is reserved separately. Example:
	 * mainSpace S with names [S, A] reserves S and associates A with S.
	 */
	private static void createSpace(Collaboration collab, boolean groupResourceSpaces, String mainSpace, String[] resourceSpaces) throws Exception
	{
		for(String resourceSpace : resourceSpaces)
		{
			if( groupResourceSpaces && !resourceSpace.equalsIgnoreCase(mainSpace) )
			{
				LOGGER.log(Level.INFO,"Associating Dataspace `{0}` with `{1}` ....",new Object[]{resourceSpace,mainSpace});
				collab.associateDataSpaceName(mainSpace,resourceSpace);
			}
			else
			{
				LOGGER.log(Level.INFO,"Creating Dataspace `{0}` ....",resourceSpace);
				collab.reserveDataSpace(resourceSpace);
			}
		}
	}
	
	//creates dataspace for service orgs
	public static void createServiceOrg(Collaboration collaboration,boolean groupResourceSpaces) throws Exception{
		
		// Collects every Space flagged as a service org and groups them all under SERVICEORG1
		// through createSpace, so SERVICEORG1 must be among the flagged spaces to get reserved.
		LOGGER.info("Going to reserve Service Org Dataspaces...");
		List<String> spaces = new ArrayList<String>();
		for(AccountsService.Space sp : AccountsService.Space.values()){
			if(sp.isServiceOrg()){
				spaces.add(sp.getDefaultValue());
			}
		}
		String[] resourceSpaces = spaces.toArray(new String[spaces.size()]);
		createSpace(collaboration,groupResourceSpaces,AccountsService.Space.SERVICEORG1.getDefaultValue(),resourceSpaces);
		LOGGER.info("Going to associate Service Org ZAIDs to Dataspace...");
	}
	
	//associates service org zaids to their respective data spaces
	public static void associateServiceOrg(Collaboration collaboration) throws Exception{

		// Only service org types whose details are not child orgs are linked, each ZAID to the
		// resource space of its type. A failure for one ZAID is logged, with the ZAID as the
		// message, and the loop continues.
		for(AccountsConstants.ServiceOrgType sot : AccountsConstants.ServiceOrgType.values()){
			AccountsInternalConst.OrgTypeDetails orgDetails = AccountsInternalConst.OrgTypeDetails.getOrgTypeDetailsbyServiceOrgType(sot);
			if(!orgDetails.isChildorg()){
				String zaid = orgDetails.getZaid();
				try{
				collaboration.associateDataSpaceName(ServiceOrgUtil.getResourceSpace(sot.getType()),zaid);
				}
				catch(Exception e){
					LOGGER.log(Level.WARNING,zaid,e);
				}
			}
		}
		LOGGER.info("Service Org ZAIDs / Dataspace installation completed.");
	}

	/**
	 * Drops configuration caches before initAccountsConf runs, so it reads fresh values. appMap
	 * and iamServiceDomains are nulled so that getApp and isIAMRegisteredDomain fetch again on
	 * next use.
	 */
	public static void clearConfigurations()
	{
		AuditUtil.setDisableResourcePattern(null);
		CSUtil.clearStatement();
		AccountsConfiguration.clearConfiguration();
		AppConfiguration.clearAllConfiguration();
		initAccountsConf();
		SignUp.refreshRegistrationIPS();
		appMap = null;
		iamServiceDomains = null;
		OAuth2Util.clearscopeCache();
		OAuthMobileSSOUtil.clearMobileAudienceCache();
		UserAuditTaskRunnableUpdater.clearDisabledAccountAuditZIDPatternCache();
		AccountsSetup.getInstance().clearCache();
		CSUtil.clearSoidTypeCache();
	}
	
	/**
	 * Walks root recursively. For each XML file it posts the resource types (with their
	 * operations), the configurations and the roles that belong to appName. ZID generation is
	 * suspended while one file is processed and always resumed in finally. A failing resource type
	 * or configuration row is logged with the row and skipped; any other failure abandons that
	 * file only.
	 */
	public static void populateApp(File root,String appName)
	{
		File[] files = root.listFiles();

		for (File f : files)
		{
			if (f.isDirectory())
			{
				populateApp(f,appName);
			}
			if (f.getName().endsWith(".xml"))
			{
				try
				{
					ZIDGenerationHandler.setSuspension(true);
					DataObject dObj = Xml2DoConverter.transform(f.toURI().toURL(), false);
					// Only rows whose app name column equals appName are taken from the file.
					Iterator<Row> resRows = dObj.getRows(AppResource.RESOURCE.RESOURCETYPE.sqlname(),new Criteria(Column.getColumn(AppResource.RESOURCE.APP.sqlname(),AppResource.RESOURCE.APP.APP_NAME.column()),appName,0,false));
					AppResource.ResourceTypeURI rturi = AppResource.getResourceTypeURI(appName);
					while(resRows.hasNext())
					{
						Row resRow = resRows.next();
						try
						{
							AppResourceProto.App.ResourceType.Builder rtB = AppResourceProto.App.ResourceType.newBuilder().mergeFrom(DBUtil.getMessage(AppResource.RESOURCE.RESOURCETYPE.table(),resRow,rturi,null));
							// The operation rows linked to this resource type row are added to the
							// builder, so each type is posted together with its operations in one
							// message.
							Iterator<Row> resOpRows = dObj.getRows(AppResource.RESOURCE.RESOURCEOPERATION.sqlname(),resRow);
							while(resOpRows.hasNext())
							{
								rtB.addResourceOperation(AppResourceProto.App.ResourceType.ResourceOperation.newBuilder().mergeFrom(DBUtil.getMessage(AppResource.RESOURCE.RESOURCEOPERATION.table(),resOpRows.next(),rturi,null)));
							}
							rturi.POST(rtB.build());
						}
						catch(Exception resEx)
						{
							LOGGER.log(Level.SEVERE,null,resEx);
							LOGGER.log(Level.SEVERE,"Exception row :: {0}",resRow);
						}
					}
					Iterator<Row> confRows = dObj.getRows(AppResource.RESOURCE.CONFIGURATION.sqlname(),new Criteria(Column.getColumn(AppResource.RESOURCE.APP.sqlname(),AppResource.RESOURCE.APP.APP_NAME.column()),appName,0,false));
					AppResource.ConfigurationURI confURI = AppResource.getConfigurationURI(appName);
					while(confRows.hasNext())
					{
						Row cnfRow = confRows.next();
						try
						{
							AppResourceProto.App.Configuration.Builder cnB = AppResourceProto.App.Configuration.newBuilder().mergeFrom(DBUtil.getMessage(AppResource.RESOURCE.CONFIGURATION.table(),cnfRow,confURI,null));
							confURI.POST(cnB.build());
						}
						catch(Exception resEx)
						{
							LOGGER.log(Level.SEVERE,null,resEx);
							LOGGER.log(Level.SEVERE,"Exception row :: {0}",cnfRow);
						}
					}
					Iterator<Row> appRoleRows = dObj.getRows(AppResource.RESOURCE.ROLE.sqlname(),new Criteria(Column.getColumn(AppResource.RESOURCE.APP.sqlname(),AppResource.RESOURCE.APP.APP_NAME.column()),appName,0,false));
					List<AppResourceProto.App.Role> roles = new ArrayList<AppResourceProto.App.Role>();
					while(appRoleRows.hasNext()){
						Row roleRow= appRoleRows.next();
						AppResourceProto.App.Role.Builder roleB = AppResourceProto.App.Role.newBuilder();
						roleB.setZarid((String)roleRow.get(AppResource.RESOURCE.ROLE.ZARID.column()))
							.setRoleName((String)roleRow.get(AppResource.RESOURCE.ROLE.ROLE_NAME.column()));
						roles.add(roleB.build());
					}
					// Roles are posted together in one call, and only when the file defines at
					// least one.
					if(roles.size() >0)
					{
						AppResourceProto.App.Role[] appRoles = roles.toArray(new AppResourceProto.App.Role[roles.size()]);
						AppResource.getRoleURI(appName).POST(appRoles);
					}
				}
				catch (Exception e)
				{
					LOGGER.log(Level.SEVERE,null,e);
				}
				finally
				{
					ZIDGenerationHandler.setSuspension(false);
				}
			}
		}
	}

	
	
	/**
	 * Loads every XML file under root into persistence, recursing into subdirectories, and passes
	 * the parent directory's name to DBUtil.addToPersistence. If root holds a file whose name ends
	 * in files.list, that list replaces the directory listing. Then only the named files are
	 * processed, in the listed order, and if there are several such files the last one seen wins.
	 * A failing file is logged and the rest still load.
	 */
	public static void populateData(File root) throws Exception {
		File[] files = root.listFiles();
		for(File f:files){
			if(f.getName().endsWith("files.list")){
				LOGGER.log(Level.INFO,"Ordered List of Files available : {0}",f.getName());
				List<File> orderedFiles = getOrderedFileList(f.getAbsolutePath(),f.getParentFile().getAbsolutePath());
				if(orderedFiles != null){
					files = orderedFiles.toArray(new File[0]);
				}
			}
		}
		for (File f : files) {
			if (f.isDirectory()) {
				populateData(f);
			}
			if (f.getName().endsWith(".xml")) {
				try
				{
					DataObject dObj = Xml2DoConverter.transform(f.toURI().toURL(), false);
					dObj = new AccountsDataObject(dObj);
					// Suspension starts after parsing, but the finally resumes ZID generation even
					// when parsing failed.
					ZIDGenerationHandler.setSuspension(true);
					// Order matters: the object is wrapped as an AccountsDataObject, extended DB
					// functions run before the insert, and post-action functions run after it.
					ExtendedDBFunctionsHandler.applyExtendedDBFunctions(Transferer.Method.POST, dObj);
					DBUtil.addToPersistence(f.getParentFile().getName(),dObj);
					ExtendedDBFunctionsHandler.applyExtendedDBPostActionFunctions(Transferer.Method.POST, dObj, null);
				}
				catch (Exception e) {
					LOGGER.log(Level.SEVERE,null,e);
				}
				finally
				{
					ZIDGenerationHandler.setSuspension(false);
				}
			}
		}
	}

	/**
	 * Reads UTF-8 lines, each a file name relative to path, until end of file or the first empty
	 * line; anything after a blank line is ignored. Example: lines a.xml, b.xml, blank, c.xml give
	 * [path/a.xml, path/b.xml]. It returns null when no names were read or reading failed, which
	 * makes populateData keep the directory listing.
	 */
	public static List<File> getOrderedFileList(String listFileName,String path){
		FileInputStream fis = null;
		BufferedReader reader = null;
		try
		{
			List<File> orderedFileList = new ArrayList<File>();
	        fis = new FileInputStream(listFileName);
	        reader = new BufferedReader(new InputStreamReader(fis,AccountsConstants.CharacterEncoding.UTF_8.getValue()));
	        String line = "";
			while ((line = reader.readLine()) != null && line.length() > 0)
			{
				orderedFileList.add(new File(path+"/"+line));
			}
			if(orderedFileList.size() > 0){
				return orderedFileList;
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,null,e);
		}
		finally {
			if (reader != null) {
				try {
 					reader.close();
 				}
				catch (Exception ie) 
				{
 					LOGGER.log(Level.FINE,null,ie);
 				}
 			}
 			if (fis != null) {
 				try {
 					fis.close();
 				}
				catch (Exception e) 
				{
					LOGGER.log(Level.FINE,null,e);
 				}
 			} 
		}
		return null;
	}
	
	/**
	 * Fetches all apps and swaps appMap in a single assignment. If the fetch fails or returns
	 * null, appMap keeps its previous value.
	 */
	private static void initApps()
	{
		try {
			AppResourceProto.App[] apps = RestProtoUtil.getAllMessages(AppResource.getAppURI());
			if(apps !=null)
			{
				CaseInsensitiveKeyMap<String,AppResourceProto.App> map = new CaseInsensitiveKeyMap<String,AppResourceProto.App>(apps.length);
				for(AppResourceProto.App app : apps)
				{
					map.put(app.getAppName(), app);
				}
				appMap = map;
			}
		}
		catch (Exception rex)
		{
			LOGGER.log(Level.SEVERE,rex.getMessage(),rex);
		}
	}
	
	/**
	 * Null means not loaded; getApp and getAllApps load it on demand, and clearConfigurations
	 * resets it.
	 */
	private static CaseInsensitiveKeyMap<String,AppResourceProto.App> appMap = null;
	private static final String SCREEN_EXTENSION = ".tpl";

	/**
	 * Not synchronized, so concurrent first callers may each run initApps; each builds a full map
	 * and assigns it in one step. If loading fails, appMap stays null, every call retries, and
	 * null is returned meanwhile.
	 */
	public static AppResourceProto.App getApp(String appName)
	{		
		if(appName == null)
		{
			return null;
		}		
		if(appMap == null)
		{
			initApps();
		}

		return appMap != null ? appMap.get(appName) : null;
	}
	
	/**
	 * Returns an empty list, never null, when the apps can't be loaded.
	 */
	public static Collection<AppResourceProto.App> getAllApps()
	{
		if(appMap == null)
		{
			initApps();
		}
		return appMap != null ? appMap.values() : Collections.<AppResourceProto.App>emptyList();
	}

	/**
	 * Collects the domain of each app's default subdomain, lowercased, skipping apps with none.
	 * With no apps or on failure, iamServiceDomains keeps its value, so a null list is fetched
	 * again at the next check.
	 */
	private static synchronized void initIAMServiceDoamins()
	{
		try 
		{
			AppResourceProto.App[] apps = RestProtoUtil.getAllMessages(AppResource.getAppURI());
			if(apps!=null && apps.length>0)
			{
				List<String> serviceDomains = new ArrayList<String>(apps.length);
				for(AppResourceProto.App app : apps)
				{
					String appDomain = (app!=null ? Util.getDomain(app.getDefaultSubDomain()) : null);
					if(isValid(appDomain))
					{
						serviceDomains.add(appDomain.toLowerCase());
					}
				}
				iamServiceDomains = serviceDomains;
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.WARNING,"Exception while initializing IAM service domain",e);
		}
	}
	
	/**
	 * Exact match against the registered domains after lowercasing. Null or empty input is false,
	 * and nothing is loaded in that case.
	 */
	public static boolean isIAMRegisteredDomain(String serviceDomain)
	{
		if(!isValid(serviceDomain))
		{
			return false;
		}
		if(iamServiceDomains==null)
		{
			initIAMServiceDoamins();
		}
		return iamServiceDomains!=null && iamServiceDomains.contains(serviceDomain.toLowerCase());
	}
	
	public static String getAppURL(String appName)
	{
		return AccountsUtil.getAppURL(getApp(appName),true);
	}
	
	/**
	 * An invalid app name falls back to AaaServer, the same name getIAMServiceName returns.
	 */
	public static String getAppURL(String appName,String redirectUrl)
	{
		if(!IAMUtil.isValid(appName))
		{
			appName = "AaaServer";
		}
		
		return getAppURL(getApp(appName),redirectUrl);
	}

	/**
	 * A redirect URL starting with http is returned unchanged. Any other non-empty redirect is
	 * resolved against the app's URL, and an empty one gives the app's own URL.
	 */
	public static String getAppURL(AppResourceProto.App app,String redirectUrl)
	{
		if(IAMUtil.isValid(redirectUrl))
		{
			return AccountsUtil.startsWithHttp(redirectUrl) ? redirectUrl : AccountsUtil.getAppURL(app, true, redirectUrl);
		}
		
		return AccountsUtil.getAppURL(app,true);
	}

	/**
	 * Subject lines by template name, from the mail_subject section of templates.yml; null until
	 * loaded.
	 */
	private static Map<String, String> templateSubjectCache = null;

	/**
	 * Synchronized with the null check inside, so only one thread reads the YAML file. A missing
	 * or unreadable file is logged and leaves the cache null, and getTemplateSubject then tries
	 * the load again on every call. A file without a mail_subject section also leaves the cache
	 * null.
	 */
	public synchronized static void initTemplateSubjectCache()
	{
		try {
			if (templateSubjectCache == null)
			{
				Yaml yaml = new Yaml();
				try (FileInputStream templatesStream = new FileInputStream(getServerHome() + "/conf/Accounts/templates.yml"))
				{
					Map<String, Map<String, String>> templateCache = (Map<String, Map<String, String>>) yaml.load(templatesStream);
					if(templateCache != null){
						templateSubjectCache = templateCache.get(MAIL_SUBJECT);
					}
				}
			}
		} catch (IOException e) {
			LOGGER.log(Level.WARNING,null,e);
		}
	}

	/**
	 * Returns null both when the template has no subject and when templates.yml couldn't be read.
	 */
	public static String getTemplateSubject(String tplName)
	{
		if (templateSubjectCache == null)
		{
			initTemplateSubjectCache();
		}

		if (templateSubjectCache != null)
		{
			return templateSubjectCache.get(tplName);
		}

		return null;
	}
	
	
	/**
	 * Syncs .tpl files into the reference account's templates under zaaid. Existing templates are
	 * indexed by lowercased name. A file with no match is posted, and a file newer than the stored
	 * modified time is put over the stored copy. Files with other extensions are logged and
	 * skipped. One try covers the whole loop, so the first failure stops all remaining files.
	 */
	public static void populateCustomTemplates(File[] files,String zaaid)
	{
		try{
			AccountsProto.Account.AppAccount.Template[] tplArray = Accounts.getTemplateURI("referenceaccount",zaaid).GETS();
			Map<String, AccountsProto.Account.AppAccount.Template> tplList = new HashMap<String, AccountsProto.Account.AppAccount.Template>();
			if (tplArray != null)
			{
				for (AccountsProto.Account.AppAccount.Template tpl : tplArray)
				{
					tplList.put(tpl.getTemplateName().toLowerCase(), tpl);
				}
			}
			for (File f : files)
			{
				String tplName = f.getName();
				if (tplName.endsWith(SCREEN_EXTENSION))
				{
					// The name is the file name without .tpl. Example: Welcome.tpl becomes
					// Welcome, and it matches a stored welcome because the lookup lowercases both
					// sides; the posted name keeps the file's case.
					tplName = tplName.substring(0, tplName.lastIndexOf(SCREEN_EXTENSION));

					AccountsProto.Account.AppAccount.Template tpl = tplList.get(tplName.toLowerCase());
					if (tpl == null)
					{
						String html = loadAsString(f.getPath());
						AccountsProto.Account.AppAccount.Template.Builder templateBuilder = AccountsProto.Account.AppAccount.Template.newBuilder().setTemplateHtml(html).setTemplateName(tplName);

						String templateSubject = getTemplateSubject(tplName);
						if (isValid(templateSubject)){
							templateBuilder.setSubject(templateSubject);
							// templates with a subject are mail templates
							templateBuilder.setTemplateType(1);
						}

						LOGGER.log(Level.INFO,"Creating a new template TemplateName : {0} FilePath : {1}",new Object[]{tplName,f.getPath()});
						Accounts.getTemplateURI("referenceaccount",zaaid).POST(templateBuilder.build());
					}
					else if (f.lastModified() > tpl.getModifiedTime())
					{
						// Reached only when the file's modified time is later than the stored one,
						// so an unchanged or older file leaves the template as it is.
						String html = loadAsString(f.getPath());
						AccountsProto.Account.AppAccount.Template.Builder template = AccountsProto.Account.AppAccount.Template.newBuilder().setTemplateHtml(html).setTemplateName(tplName);

						String templateSubject = getTemplateSubject(tplName);
						if (isValid(templateSubject))
						{
							template.setSubject(templateSubject);
							template.setTemplateType(1);
						}

						LOGGER.log(Level.INFO,"Updating the template TemplateName : {0} FilePath : {1}",new Object[]{tplName,f.getPath()});
						Accounts.getTemplateURI("referenceaccount",zaaid,tplName).PUT(template.build());
					}
				}
				else{
					LOGGER.log(Level.WARNING,"Invalid file extension : {0}",new Object[]{tplName});
				}
				
			}
		}
		catch (Exception e){
			LOGGER.log(Level.WARNING, "Error in updating template ::: ", e);
		}
	}

	/**
	 * Set by populateTemplates and read by updateTemplates.
	 */
	private static File screenDir = null;

	/**
	 * listFiles returns null when the directory is missing or not readable, and then the upload
	 * ends with a warning.
	 */
	public static void populateTemplates()
	{
		LOGGER.log(Level.INFO," ---  Template upload startred --- ");
		
		screenDir = new File(getServerHome() + "/conf/Accounts/data/system/screen");
		File[] files = screenDir.listFiles();

		if (files == null)
		{
			LOGGER.log(Level.WARNING,"Invalid Template Directory  : {0}",new Object[]{screenDir});
			return;
		}
		
		populateCustomTemplates(files,"referencezaaid");
		LOGGER.log(Level.INFO," ---  Template upload completed --- ");
	}
	
	/**
	 * populateTemplates must have run first, since the path is built from screenDir. Unlike
	 * populateCustomTemplates, it always uses referencezaaid, compares modified times only for
	 * existing templates, and sets no subject or template type.
	 */
	public static void updateTemplates(String templateName)
	{
		try
		{
			File file = new File(screenDir + "/" + templateName + SCREEN_EXTENSION);

			AccountsProto.Account.AppAccount.Template tpl = Accounts.getTemplateURI("referenceaccount","referencezaaid",templateName).GET();
			if (tpl == null)
			{
				String html = loadAsString(file.getPath());
				tpl = AccountsProto.Account.AppAccount.Template.newBuilder().setTemplateHtml(html).setTemplateName(templateName).build();
				LOGGER.log(Level.FINE,"Creating a new template TemplateName : {0} FilePath : {1}",new Object[]{templateName,file.getPath()});
				Accounts.getTemplateURI("referenceaccount","referencezaaid").POST(tpl);				
			}
			else
			{
				if (file.lastModified() > tpl.getModifiedTime())
				{
					LOGGER.log(Level.INFO,"Template updated...");
					String html = loadAsString(file.getPath());
					tpl = AccountsProto.Account.AppAccount.Template.newBuilder().setTemplateHtml(html).setTemplateName(templateName).build();
					LOGGER.log(Level.FINE,"Updating the template TemplateName : {0} FilePath : {1}",new Object[]{templateName,file.getPath()});
					Accounts.getTemplateURI("referenceaccount","referencezaaid",tpl.getTemplateName()).PUT(tpl);
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Error in updating template ::: ", e);
		}
	}
	
	/**
	 * When dc_data.json exists and its Result is success, each Secret_Key entry and each Listner
	 * entry is a JSON string. Each is merged into a proto and written with POSTONPUT, and a
	 * failing entry is logged and skipped. Whether or not the file exists, a certificate is then
	 * generated. Its first element is posted as the ZAC_SECRET_KEY key of the reference account,
	 * and its second is Base64-decoded and written to zac_communicationkey.der.
	 */
	private static void populateDCDatas()
	{
		try{
			File jsonFile = new File(getServerHome() + "/conf/Accounts/dc_data.json");
			if(jsonFile.exists())
			{
				JSONObject job = new JSONObject(loadAsString(getServerHome() + "/conf/Accounts/dc_data.json"));
				if(job.has("Result") && "success".equals(job.getString("Result")))
				{
					if(job.has("Secret_Key"))
					{
						try{
							JSONArray skjarr = job.getJSONArray("Secret_Key");
							for(int j=0;j<skjarr.length();j++)
							{
								try{
									AccountsProto.Account.SecretKey.Builder sk	=	AccountsProto.Account.SecretKey.newBuilder();
									JsonFormat.merge(skjarr.getString(j), sk);
									Accounts.getSecretKeyURI("system",sk.getKeyLabel()).POSTONPUT(sk.build());
								}
								catch(Exception e){
									LOGGER.log(Level.WARNING,null,e);
								}
							}
						}
						catch(Exception e){
							LOGGER.log(Level.WARNING,null,e);
						}
					}
					
					// The key is read as Listner, spelled exactly so; an entry named Listener in
					// the file would be ignored.
					if(job.has("Listner"))
					{
						try{
							JSONArray listenerArr = job.getJSONArray("Listner");
							for(int j=0;j<listenerArr.length();j++)
							{
								try{
									SystemResourceProto.Listener.Builder listener	=	SystemResourceProto.Listener.newBuilder();
									JsonFormat.merge(listenerArr.getString(j), listener);
									SystemResource.getListenerURI(listener.getName()).POSTONPUT(listener.build());
								}
								catch(Exception e){
									LOGGER.log(Level.WARNING,null,e);
								}
							}
						}
						catch(Exception e){
							LOGGER.log(Level.WARNING,null,e);
						}
					}
				}
			}
			else
			{
				LOGGER.log(Level.INFO,"Null DC data");
			}
			
				try{
					List<String> certKeys = com.adventnet.iam.internal.Util.generateCertificate();
					String pubkey = certKeys.get(0);
					String prikey = certKeys.get(1);
					AccountsProto.Account.SecretKey s = AccountsProto.Account.SecretKey.newBuilder()
									.setKeyLabel("ZAC_SECRET_KEY")
									.setValidityPeriod(-1)
									.setSecretKey(ByteString.copyFrom(pubkey.getBytes()))
									.setKeyLength(256)
									.setKeyAlgorithm("EXPORTED")
									.build();
					// A failure of this post skips the .der write too, because both are inside the
					// same try.
					RestProtoUtil.POST(Accounts.getSecretKeyURI("referenceaccount").addHeader("X-Migration-Mode","true")
						,s);
					
						try {
							String outPath = getServerHome() + "/conf/Accounts/zac_communicationkey.der";
							Files.write(Paths.get(outPath),DatatypeConverter.parseBase64Binary(prikey));
				        } 
				        catch (IOException e){
				            e.printStackTrace();
				        }
				}
				catch(Exception e){
					LOGGER.log(Level.WARNING,null,e);
				}
		}
		catch(Exception e){
			LOGGER.log(Level.WARNING,null,e);
		}
	}

	/**
	 * Reads the whole file into a buffer sized from the channel and decodes it as UTF-8. An open
	 * or read failure reaches the caller, while failures to close are only logged.
	 */
	public static String loadAsString(String filePath) throws Exception {
		FileChannel fc = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(filePath);
			fc = fis.getChannel();
			ByteBuffer bb = ByteBuffer.allocate((int) fc.size());
			fc.read(bb);
			return new String(bb.array(), AccountsConstants.CharacterEncoding.UTF_8.getValue());
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (Exception ioe) {
				LOGGER.log(Level.FINE, null, ioe);
			}
			try {
				if (fc != null) {
					fc.close();
				}
			} catch (Exception ioe) {
				LOGGER.log(Level.FINE, null, ioe);
			}
		}
	}

	/**
	 * Same read as loadAsString, returning the raw bytes without decoding.
	 */
	public static byte[] loadAsBytes(String filePath) throws Exception {
		FileChannel fc = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(filePath);
			fc = fis.getChannel();
			ByteBuffer bb = ByteBuffer.allocate((int) fc.size());
			fc.read(bb);
			return bb.array();
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (Exception ioe) {
				LOGGER.log(Level.FINE, null, ioe);
			}
			try {
				if (fc != null) {
					fc.close();
				}
			} catch (Exception ioe) {
				LOGGER.log(Level.FINE, null, ioe);
			}
		}
	}

  	/**
  	 * Integer 1 is true and any other Integer is false. A String '1' or 'true', in any case, is
  	 * true, and a Boolean is unboxed. Anything else goes through Boolean.parseBoolean of its text,
  	 * so Long 1 and 'yes' both give false. Only a null value returns defaultValue.
  	 */
  	public static boolean getBoolean(Object value,boolean defaultValue)
    {
    	if( value == null )
    	{
    		return defaultValue;
    	}
    	if( value instanceof Integer )
    	{
			int i = Integer.valueOf((Integer)value).intValue();
			return i == 1;
		}
		if( value instanceof String && (value.toString().equals("1") || value.toString().equalsIgnoreCase("true")) )
		{
			return true;
		}
		if( value instanceof Boolean )
		{
			return ((Boolean)value).booleanValue();
		}
		return Boolean.parseBoolean(value.toString());
    }
  	
  	/**
  	 * The same service name that getAppURL and getRedirectUri fall back to.
  	 */
  	public static String getIAMServiceName()
	{
		return "AaaServer";
	}
  	
	/**
	 * Returns the key unchanged; no lookup is done.
	 */
	public static String getLocalizedValueForI18nKey(String string)
	{
		return string;
	}
	
	/**
	 * True for any non-null, non-empty string, including one made only of spaces.
	 */
	public static boolean isValid(String valid)
	{
		if((valid == null) || valid.isEmpty())
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Like isValid, but it also rejects the literal text 'null', which encode produces for a null
	 * input.
	 */
	public static boolean isValidString(String valid)
	{
		if((valid == null) || valid.isEmpty() || "null".equals(valid))
		{
			return false;
		}
		return true;
	}
	
	private static char[] hexChars = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
	
	/**
	 * Upper-case hex, two characters per byte; the & 0xFF keeps negative bytes in 0..255 before
	 * the nibbles are taken. Example: bytes {10, -1} give '0AFF'. Null in, null out.
	 */
	public static String bytesToHexaDecimal(byte[] message)
	{
		if(message == null)
		{
			return null;
		}
		
		StringBuffer buffer = new StringBuffer();
		for(int i=0;i<message.length;i++)
		{
			int curByte = message[i] & 0xFF;
			buffer.append(hexChars[curByte >> 4]);
			buffer.append(hexChars[curByte & 0xF]);
		}
		return buffer.toString();
	}
	
	/**
	 * Each byte is cast straight to a char, one char per byte, with no charset decoding.
	 */
	public static String bytesToString(byte[] bytes)
    {
    	StringBuilder stringBuffer = new StringBuilder();
        for(byte c : bytes)
        {
        	stringBuffer.append ((char)c);
        }
        return stringBuffer.toString();
    }

	/**
	 * A null input gives an empty array. Otherwise it returns the String[] from split, which drops
	 * trailing empty entries, so 'a,b,' gives [a, b].
	 */
	public static Object[] getArray(String stringWithCommas)
	{
		if( stringWithCommas != null ) 
		{
			return stringWithCommas.split(",");
		}
		return new Object[]{};
	}
	
	/**
	 * Joins lines with no separator and stops at the first empty line, so lines a, b, blank, c
	 * give 'ab'. Returns null on an IOException. Closing the reader in finally also closes the
	 * given stream.
	 */
	public static String getAsString(InputStream is) 
	{
		StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;
        try
        {
        	reader = new BufferedReader(new InputStreamReader(is, AccountsConstants.CharacterEncoding.UTF_8.getValue()));
            String eachLine = reader.readLine();
            while ( eachLine != null && !"".equals(eachLine) )
            {
            	sb.append(eachLine);
            	eachLine = reader.readLine();
            }
        	return sb.toString();
        } 
        catch (IOException ex) 
        {
        	LOGGER.log(Level.WARNING,null,ex);
        } 
        finally 
        {
            if (reader != null)
            {
	            try 
	            {
	                reader.close();
	            }
	            catch (IOException ex)
	            {
	            	LOGGER.log(Level.FINE,null,ex);
	            }
            }
        }
        return null;
    }
	
	public static String getDomain(String completeURL)
	{
		return IAMUtil.getDomain(completeURL);
	}
	
	/**
	 * Sends nothing unless an alert recipient is configured. The subject gets ' ALARM @ ' plus the
	 * IAM URL, or the ipAddress field when that URL can't be resolved. Send failures are logged,
	 * never thrown.
	 */
	public static void sendAlarm(String subject,String info)
	{
		String alertPicker = (String) AccountsConfiguration.ALERT_PICKER.getValue();
		if((alertPicker != null) && !"".equals(alertPicker))
		{
			String url = null;
			try {
				url = com.adventnet.iam.internal.Util.getIAMURL();
			}
			catch(Exception e)
			{
				url = getIpAddress();
				LOGGER.log(Level.WARNING, "Exception on getIAMURL : {0}", e.getMessage());
			}
			try {
				SendMail.sendMAIL(((String) AccountsConfiguration.ADMIN_EMAIL_ID.getValue()), alertPicker, subject + " ALARM @ " + url, info);
			}
			catch(Exception e)
			{
				LOGGER.log(Level.WARNING, "Exception in sending mail : {0}", e.getMessage());
			}
		}
	}

	/**
	 * Falls back to the text 'localhost' when the local host can't be resolved.
	 */
	public static String getLocalHost()
	{
		String localhost = null;
		try {
			localhost = InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException ex) {
			LOGGER.log(Level.FINE,null,ex);
			localhost = "localhost";
		}
		return localhost;
	}
	
	public static String getDefaultLanguage()
	{
		return (String) AccountsConfiguration.DEFAULT_LANGUAGE.getValue();
	}
	
	/**
	 * Creates or replaces the system secret key labelled verify: algorithm AES, key length 128,
	 * validity period 30.
	 */
	public static void addIAM3Data() throws ResourceException
	{
		Accounts.getSecretKeyURI("system","verify").POSTONPUT(AccountsProto.Account.SecretKey.newBuilder().setKeyLabel("verify").setKeyAlgorithm("AES").setKeyLength(128).setValidityPeriod(30).build()); 
	}
	
	/**
	 * Drains a paged URI: next is called while hasNext is true and each page is appended, stopping
	 * early at a null page. Returns null, not an empty array, when nothing was fetched. The
	 * array's component type is the runtime class of the first element.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Message> T[] fetchAll(URI uri) throws ResourceException
	{
		List<T> list = new ArrayList<T>();
		while(uri.hasNext())
		{
			@SuppressWarnings("rawtypes")
			Message[] msg = uri.next();
			if(msg == null)
			{
				break;
			}
			Collections.addAll(list, (T[])msg);
		}
		return list.isEmpty() ? null : list.toArray((T[])Array.newInstance(list.get(0).getClass(), list.size()));
	}
	
	/**
	 * Read from the JVM system property app.readonly.mode, not from AccountsConfiguration; default
	 * false.
	 */
	public static boolean isReadOnlyMode()
	{
		return "true".equalsIgnoreCase(System.getProperty("app.readonly.mode","false"));
	}

	/**
	 * Copies settings into the shared RESTProperties instance named Accounts. Redis caching is
	 * turned on only when its status setting is true and initRedisPools set up at least two pools;
	 * otherwise it is switched off in both RESTProperties and AbstractClusterTransferer. An
	 * exception inside the cache block skips the rest of that block. The restproperty.* settings,
	 * switch spaces, thread-local storage and the access controller are still applied after it.
	 */
	public static void initAccountsRestConf()
	{
		// -1 leaves the ResultTableProcessor limit untouched, and any other value replaces it. A
		// non-numeric setting throws out of the method here, before any other setting is applied.
		long maxAllowedCells = Long.valueOf(AccountsConfiguration.getConfiguration("max.allowed.result.table.cells","-1"));
		if(maxAllowedCells != -1)
		{
			ResultTableProcessor.setMaxAllowedCells(maxAllowedCells);
		}
				
		boolean enabledGetHandler = "true".equalsIgnoreCase(AccountsConfiguration.getConfiguration("enable.get.handler","false"));
		boolean enabledURILog = "true".equalsIgnoreCase(AccountsConfiguration.getConfiguration("enable.uri.log","false"));
		long uriLogTimeThreshold = Long.parseLong(AccountsConfiguration.getConfiguration("urilog.time.threshold","5000"));
		RESTProperties rp = RESTProperties.getInstance("Accounts");
		rp.setEnableGetHandler(enabledGetHandler);
		rp.setEnableURILog(enabledURILog);
		rp.setURILogTimeThreshold(uriLogTimeThreshold);
		rp.setMaxRowsAllowed(Integer.parseInt(AccountsConfiguration.getConfiguration("rest.query.max.rows.allowed", "30000")));
		// Defaults taken from rp itself, here and below, mean an absent setting leaves that
		// property at its current value.
		rp.setThrowPostActionException("true".equalsIgnoreCase(AccountsConfiguration.getConfiguration("throw.post.action.exception", String.valueOf(rp.throwPostActionException()))));
		String resRegex = AccountsConfiguration.getConfiguration("readonly.resource.pattern", rp.getReadOnlyResourcePattern());
		rp.setReadOnlyResourcePattern(resRegex);
		boolean agentEnabled = "true".equalsIgnoreCase(AccountsConfiguration.getConfiguration("agent.transferer.enable",rp.isAgentEnabled()+""));
		rp.enableAgentTransferer(agentEnabled);
		rp.setAgentDisabledResources(AccountsConfiguration.getConfiguration("agent.disable.resource", rp.getAgentDisabledResources().toString()));

		String memCacheAudit = AccountsConfiguration.getConfigurationValue("enable.memcacheaudit");
		String compareWithDB = AccountsConfiguration.getConfigurationValue("memcache.comparewithdb");
		// These two flags change only when their setting is present; a null value keeps the flag
		// as it is.
		if( memCacheAudit != null )
		{
			rp.setMemcacheAudit("true".equals(memCacheAudit));
		}
		if( compareWithDB != null )
		{
			rp.setCompareWithDB("true".equals(compareWithDB));
		}
        rp.setMemcacheDisabledResources(AccountsConfiguration.getConfiguration("resource.disable.memcache",null));

        try
        {
        	rp.setTaratoolCacheEnabled("true".equals(AccountsConfiguration.getConfiguration(RedisConstants.RedisConstant.IAM3_TARANTOOL_STATUS.getName(), rp.getTarantoolCacheEnabledProperty() + "")));
        	int totalpools = initRedisPools(rp);
        	boolean isRedisCacheEnabled = "true".equals(AccountsConfiguration.getConfiguration(RedisConstants.RedisConstant.IAM3_REDIS_STATUS.getName(),rp.getRedisCacheEnabledProperty() + ""));
            // Example: a redis status of true with only one pool found still disables redis
            // caching.
            if(isRedisCacheEnabled && totalpools >= 2)
            {
                rp.setRedisKeyVersion(AccountsConfiguration.getConfiguration("iam3.redis.key.version", rp.getRedisKeyVersion()));
                rp.setIsRedisLocking("true".equals(AccountsConfiguration.getConfiguration("iam3.redis.locking", rp.isRedisLockOn() + "")));
                rp.setSleepTime(Integer.valueOf(AccountsConfiguration.getConfiguration("iam3.redis.sleeptime", rp.getSleepTime() + "")));
                rp.setExcludeResourcesArray(AccountsConfiguration.getConfiguration("redis.exclude.resources.comma",""));
                rp.setPopulateUncanonicalizedURI("true".equals(AccountsConfiguration.getConfiguration("rediscache.populate.uncanonicalized","false")));
                AbstractClusterTransferer.setExcludedResources(rp.getExcludeResourcesArray());
                String configuration = AccountsConfiguration.getConfiguration("redis.exclude.resourcespace","");
                ArrayList<String> excludeList = new ArrayList<String>();
                // An empty redis.exclude.resourcespace gives an empty exclude list; otherwise its
                // comma-separated entries are used untrimmed.
                if(configuration != null && !configuration.isEmpty()) {
                	excludeList = parseRedisConfig(configuration);
                }
                rp.setExcludeList(excludeList);
                AbstractClusterTransferer.setExcludedResourceSpaces(excludeList);
                rp.setCompareRedisWithDB("true".equals(AccountsConfiguration.getConfiguration("redis.comparision.enable", rp.isCompareRedisWithDBEnabled() + "")));
                rp.setRedisVsMemcacheComparisionEnabled("true".equals(AccountsConfiguration.getConfiguration("redis.memcache.performance.comparision.enable", rp.isRedisVsMemcacheComparisionEnabled() + "")));
                rp.setCompareDisabledFields(AccountsConfiguration.getConfiguration("redis.comparision.disabled.fields", rp.getCompareDisabledFields()));
                rp.setDelKeyLogLimit(Integer.valueOf(AccountsConfiguration.getConfiguration("redis.delkeylog.limit", ""+rp.getDelKeyLogLimit())));
                rp.setClusterStatus("true".equals(AccountsConfiguration.getConfiguration(RedisConstants.RedisConstant.IAM3_CLUSTER_STATUS.getName(), rp.isCacheClusterEnabled() + "")));
                rp.setWhiteListStatus(((Boolean)AccountsConfiguration.getConfigurationTyped("redis.count.whitelisting.status",false)).booleanValue());
                rp.setWhiteListResources((String)AccountsConfiguration.getConfigurationTyped("redis.count.whitelisted.resources", ""));
                // Cluster sync needs both the tarantool cache property and iam3.cluster.sync to be
                // true.
                rp.setClusterSyncStatus( rp.getTarantoolCacheEnabledProperty() && ((Boolean)AccountsConfiguration.getConfigurationTyped("iam3.cluster.sync", false)).booleanValue());                
                rp.setRedisCacheEnabled(true);
                AbstractClusterTransferer.setStatus(true);
            }			
            else
            	{
            	rp.setRedisCacheEnabled(false);
            	AbstractClusterTransferer.setStatus(false);
            	}
			rp.setDeployment(DeploymentSpecificConfiguration.getDeployment());
			
			boolean isPrimaryStorageEnabled = ((Boolean)AccountsConfiguration.getConfigurationTyped("primary.storage.enable",false)).booleanValue();			
			// With primary storage on, the local transferer is a CacheStorageTransferer; otherwise
			// it is a plain LocalTransferer.
			rp.setLocalTransferer(isPrimaryStorageEnabled ? (Transferer) CacheStorageTransferer.getNewInstance() : (Transferer) new LocalTransferer());
			if(isPrimaryStorageEnabled) {
				rp.setPrimaryStorageAllowedResources((String)AccountsConfiguration.getConfigurationTyped("primary.storage.resources", rp.getPrimaryStorageAllowedResources()));
				rp.setPrimaryStorageCustomIdentifiers((String)AccountsConfiguration.getConfigurationTyped("primary.storage.custom.identifier", "authtoken.token_id"));
				rp.setPrimaryStorageDeleteEnabled(((Boolean)AccountsConfiguration.getConfigurationTyped("primary.storage.delete.data",true)).booleanValue());
			}
			boolean isRedisEnabled = ((Boolean)AccountsConfiguration.getConfigurationTyped("redis.primary.storage.enable",false)).booleanValue();
			// Redis primary cache storage is set up only when both primary.storage.enable and
			// redis.primary.storage.enable are true.
			if(isPrimaryStorageEnabled && isRedisEnabled) {
				AccountsSetup.getInstance().setRedisPrimaryCacheStorage();
			}
			inititalizeRuntimeConfigMap(rp);   
        }
        catch(Exception e)
        {
			LOGGER.log(Level.WARNING,"Unable to initialize RedisCache",e);
        }
        
		Map<String,AppResourceProto.App.Configuration> allConfigurationMap = AccountsConfiguration.getAllConfigurations();
		if(allConfigurationMap != null)
		{
			List<AppResourceProto.App.Configuration> confList = new ArrayList<AppResourceProto.App.Configuration>(allConfigurationMap.values());
			for(AppResourceProto.App.Configuration conf : confList)
			{
				// The prefix is stripped to get the property name, so a setting
				// restproperty.max.size is applied as max.size.
				if(conf.getConfigName() != null && conf.getConfigName().startsWith("restproperty."))
				{
					String configName = conf.getConfigName().substring("restproperty.".length());
					rp.setResourceProperty(configName, AccountsConfiguration.checkConfigValue(conf));
				}
			}
		}
		
		initAccountsSpaces();
        StorageTransferer.enableRESTThreadLocalStorage(((Boolean)AccountsConfiguration.getConfigurationTyped("enable.rest.threadlocal",false)).booleanValue());
		
        // When API auth checks are enabled, the access controller class is loaded by name
        // (AccountsRoleAccessController by default) and created with its no-argument constructor.
        // A load failure is logged and leaves the previous controller in place. When checks are
        // disabled, the controller is cleared to null.
        if("true".equals(AccountsConfiguration.getConfiguration("enable.api.auth.check", "false")))
    	{
    		try 
    		{
    			AccessController.setAccessController( (AccessController)Class.forName(AccountsConfiguration.getConfiguration("access.controller.classname", AccountsRoleAccessController.class.getName())).newInstance());
    		}
    		catch(InstantiationException | IllegalAccessException | ClassNotFoundException e)
    		{
    			LOGGER.log(Level.SEVERE,"Exception while setting Access Controller", e);
    		}
    	}
        else
        {
        	AccessController.setAccessController(null);
        }
	}
	
	/**
	 * Entries are not trimmed and empty middle entries are kept: 'a, b,,c' gives ['a', ' b', '',
	 * 'c']. Null gives an empty list.
	 */
	public static ArrayList<String> parseRedisConfig(String commaSeparated) {
    	ArrayList<String> list = new ArrayList<String>();
    	if(commaSeparated != null) {
	        for(String entity : commaSeparated.split(",")) {
	            list.add(entity);
	        }
    	}
    	return list;
    }
	
	/**
	 * Collects every configuration whose key starts with runtime.config., keyed by the rest of the
	 * key (runtime.config.x becomes x). The whole map is handed to rp in one call.
	 */
	private static void inititalizeRuntimeConfigMap(RESTProperties rp) 
	{
		Map tmpMap = new HashMap();
		Map allConfig = AccountsConfiguration.getAllConfigurations();
		Set<String> keyset = allConfig.keySet();
		int trimLength = "runtime.config.".length();
		for(String id : keyset)
		{
			if(id.startsWith("runtime.config."))
			{
				tmpMap.put(id.substring(trimLength), AccountsConfiguration.getConfigurationValue(id));
			}
		}
		rp.checkAndSetRuntimeConfig(tmpMap);
	}

	/**
	 * Fetches all cache clusters together with their nodes and node ranges. For each known pool it
	 * uses the cluster named after the pool plus the cachepool_suffix deployment setting, falling
	 * back to the bare pool name. Example: pool P with suffix _s uses cluster P_s if present, else
	 * P, else none. Returns how many pools were set up, which initAccountsRestConf compares with
	 * 2.
	 */
	private static int initRedisPools(RESTProperties rp) throws Exception 
	{
		int total = 0;
		HashMap<String, AppResourceProto.CacheCluster> poolsMap = new HashMap<String, AppResourceProto.CacheCluster>();
		URI uri = AppResource.getCacheClusterURI().addSubResource(AppResource.RESOURCE.CLUSTERNODE.table()).addSubResource(AppResource.RESOURCE.NODERANGE.table()).addHeader(RESTConstants.HTTPHeader.IGNORE_MEMCACHE, "true").addHeader(RESTConstants.HTTPHeader.IGNORE_REDISCACHE, "true");
        AppResourceProto.CacheCluster[] cachePools = (AppResourceProto.CacheCluster[]) uri.GETS();
        // The runtime config map is refreshed by inititalizeRuntimeConfigMap later in
        // initAccountsRestConf, after this read.
        if (rp != null && "true".equalsIgnoreCase((String) rp.getRuntimeConfig("redis.instrument", "false")))
        {
            JedisPoolUtil.setInstrument(true);
        }
        if (cachePools != null)
        {
            for (AppResourceProto.CacheCluster cachePool : cachePools)
            {
                poolsMap.put(cachePool.getClusterName(), cachePool);
            }

            for (JedisPoolUtil.Pools pool : JedisPoolUtil.Pools.values()) {
                AppResourceProto.CacheCluster rcluster = poolsMap.get(pool.getPoolName() + DeploymentSpecificConfiguration.getConfiguration("cachepool_suffix", ""));
                rcluster = rcluster == null ? poolsMap.get(pool.getPoolName()) : rcluster;
                if (rcluster != null)
                {
                    JedisPoolUtil.initCluster(pool.getPoolName(), Representation.toJSONString(rcluster));
                    total++;
                }
            }
        }
        return total;
	}

	/**
	 * Applies REST settings first, then the cookie domain, bcrypt rounds, the feedback and
	 * contacts URL system properties, the static JS/CSS map, supported languages and DCL
	 * configuration. The audit API bean is looked up only when USE_ARM_SERVRE is false; otherwise
	 * IAMProxy.auditAPI is cleared.
	 */
	public static void initAccountsConf()
	{
		initAccountsRestConf();
		AuthHeader.initCookieDomain((String)AccountsConfiguration.IAM_COOKIE_NAME.getValue(),(String)AccountsConfiguration.COOKIE_DOMAIN.getValue());
		CodecUtil.setBCryptLogRounds(AccountsConfiguration.BCRYPT_LOG_ROUNDS.toIntValue());
		String feedbackServerDefaultUrl = AccountsConfiguration.getConfiguration("contacts.server.url", "http://localhost:8080");
        // feedback.server.url defaults to the contacts server URL, which itself defaults to port
        // 8080 on localhost. mycontacts.server.url always gets the contacts value.
        System.setProperty("feedback.server.url", AccountsConfiguration.getConfiguration( "feedback.server.url", feedbackServerDefaultUrl));
        System.setProperty("mycontacts.server.url", feedbackServerDefaultUrl);
        initStaticJsCssMap();
		AppConfiguration.clearAllConfiguration();
		// Supported languages are rebuilt on every initAccountsConf, so a changed
		// supported.languages setting takes effect on reload.
		I18NUtil.initSupportedLanguages();
		DCLUtil.reinitConfigurations();
		if(!AccountsConfiguration.USE_ARM_SERVRE.toBooleanValue())
    	{
    		IAMProxy.auditAPI = (AuditAPI) com.adventnet.zoho.BeanUtil.lookup("auditapi");
    	}
    	else
    	{
    		IAMProxy.auditAPI = null;
    	}
	}
	
	/**
	 * Called from initAccountsRestConf, so every reload remaps all spaces again.
	 */
	public static void initAccountsSpaces()
	{
		RESTProperties rp = RESTProperties.getInstance("Accounts");
		AccountsService.Space[] spaces = AccountsService.Space.values();
		for(AccountsService.Space space : spaces)
		{
			rp.setSwitchSpace(space.getDefaultValue(), space.getValue());
		}
	}
	
	public static String getIpAddress() {
		return ipAddress;
	}

	public static void setIpAddress(String aIpAddress) {
		ipAddress = aIpAddress;
	}

	/**
	 * Reflects install's completion or an explicit setInstalled; the value is a static field and
	 * is not kept across restarts.
	 */
	public static boolean isInstalled() {
		return installed;
	}

	public static void setInstalled(boolean aInstalled) {
		installed = aInstalled;
	}
	
	public static boolean isValidEmailId(String email)
	{
		return IAMUtil.isValidEmailId(email);
	}
	
	public static boolean isValidPhoneNumber(String phone)
	{		
		return IAMUtil.isValidPhoneNumber(phone);
	}

	/**
	 * Strips everything except digits and dots before validating, and upper-cases the country
	 * code; '(12) 34-56' is checked as '123456'. Without a country code the result is false.
	 */
	public static boolean isValidPhoneNumber(String phone, String countryCode)
	{
		if(isValid(countryCode))
		{
			phone = phone.replaceAll("[^\\d.]", "");
			return PhoneUtil.isValidNumber(phone, countryCode.toUpperCase());
		}
		return false;
	}

	/**
	 * Only a null or empty countryCode is replaced, with the code derived from the request's IP.
	 */
	public static String getValidCountryCode(HttpServletRequest request,String countryCode)
	{
		if(!isValid(countryCode))
		{
			countryCode = com.adventnet.iam.internal.Util.getCountryCodeFromRequestUsingIP(request);
		}
		
		return countryCode;
	}
	
	/**
	 * When phone-number signup is on, a valid phone number passes at once. With checkLength, null
	 * or empty fails, and the length must be from the minimum (6 when MIN_USERNAME_LENGTH is -1)
	 * up to 30. The name may use only letters, marks, digits, '_' and '.', and must start and end
	 * with a letter, mark or digit. It must not be all ASCII digits or contain two adjacent '.' or
	 * '_'. Example: john.doe passes; john..doe, _john and 1234567 fail.
	 */
	public static boolean isValidUserName(String username,boolean checkLength)
    {
		if(AccountsConfiguration.SIGNUP_PHONENUMBER_REQUIRED.toBooleanValue())
        {
            if(isValidPhoneNumber(username))
            {
                return true;
            }
        }
		if(checkLength)
		{
			if( !isValid(username))
			{
				return false;
			}
			int minLength = AccountsConfiguration.MIN_USERNAME_LENGTH.toIntValue();
			minLength = (minLength==-1) ? 6 : minLength;
			if(username.length() < minLength || username.length()>30)
			{
				return false;
			}
		}
		return USERNAME_VALID_CHARS.matcher(username).matches() && STARTS_WITH_PATTERN.matcher(username).matches() && ENDS_WITH_PATTERN.matcher(username).matches() && !ONLY_NUMBERS_PATTERN.matcher(username).matches() && !CONTINUE_DOTS_PATTERN.matcher(username).matches();
    }
    
    public static boolean isValidUserName(String username)
    {
    	return isValidUserName(username,true);
    }
	
	/**
	 * Requests whose URI contains /feeds are never treated as accounts context. Otherwise the URI
	 * from SecurityUtil must contain the lowercase text accounts, and with no current request the
	 * answer is false.
	 */
	public static boolean isIAM3Context()
    {
    	HttpServletRequest currentRequest = IAMUtil.getCurrentRequest();
    	if( currentRequest!=null && currentRequest.getRequestURI().contains("/feeds") )
    	{
    		return false;
    	}
        HttpServletRequest request = SecurityUtil.getCurrentRequest();
        if(request != null)
        {
            String currentURI = SecurityUtil.getRequestURI(request);
            if(currentURI.contains("Accounts".toLowerCase()))
            {
                return true;
            }
        }
        return false;
    }
	
	/**
	 * The timeout is in milliseconds and applies only to connecting; no read timeout is set. Any
	 * failure is logged at FINE and returns whatever Properties were read, possibly empty, never
	 * null.
	 */
	public static Properties getResponseAsProperties(String url,int timeout)
    {
		Properties props = new Properties();
		InputStream is = null;
		LOGGER.log(Level.FINE,"The url in sendRequest is {0}",url);
		try
    	{
    		URL u = new URL(url);
    		URLConnection uc = u.openConnection();
    		uc.setRequestProperty("Connection", "close");
    		uc.setConnectTimeout(timeout);
    		is = uc.getInputStream();
    		props.load(is);

    		LOGGER.log(Level.FINE,"Response : {0}",props);
    	}
    	catch(Exception e)
    	{
    		LOGGER.log(Level.FINE,null,e);
    	}
    	finally
    	{
    		RESTUtil.safeClose(is);
    	}
		LOGGER.log(Level.FINE,"The response received is {0}",props);
    	return props;
    }
	
	/**
	 * Each static URL getter combines its configured domain with the module and version through
	 * getStaticURLForDomain.
	 */
	public static String getJSStaticURL(String module)
    {
        return getStaticURLForDomain((String)AccountsConfiguration.JS_STATIC_DOMAIN.getValue(),module);
    }
	
	public static String getCSSStaticURL(String module)
    {
        return getStaticURLForDomain((String)AccountsConfiguration.CSS_STATIC_DOMAIN.getValue(),module);
    }

     public static String getIMGStaticURL(String module)
     {
         return getStaticURLForDomain((String)AccountsConfiguration.IMG_STATIC_DOMAIN.getValue(),module);
     }
	
	/**
	 * Builds a scheme-relative URL of the form //domain/module/version/accounts. getZSVersion
	 * always ends in /accounts, so the version segment is always appended.
	 */
	private static String getStaticURLForDomain(String domain,String module)
    {
        String version = getZSVersion();
        StringBuilder staticDomain = new StringBuilder();
        staticDomain.append("//"+domain+"/"+module);
        if(!version.isEmpty())
        {
            staticDomain.append("/"+version);
        }
        return staticDomain.toString();
    }
	
    /**
     * Appends /accounts to the internal version, so the result is never empty.
     */
    public static String getZSVersion()
    {
        String version = com.adventnet.iam.internal.Util.getVersion();
        return version+"/accounts";
    }
    
    public static boolean isMultiAccountDisabled()
    {
    	return AccountsConfiguration.DISABLE_MULTIACCOUNT.toBooleanValue();
    }
    
    /**
     * Needs SMART_TICKET_DELETE, plus IAM2 memcache when SMART_TICKET_DELETE_USE_IAM2_MC is on, or
     * the REST memcache when it is off.
     */
    public static boolean isSmartTicketCachingEnabled()
    {
    	return AccountsConfiguration.SMART_TICKET_DELETE.toBooleanValue() && ((AccountsConfiguration.SMART_TICKET_DELETE_USE_IAM2_MC.toBooleanValue() && AccountsConfiguration.IAM2_MEMCACHE.toBooleanValue()) || 
			   (!AccountsConfiguration.SMART_TICKET_DELETE_USE_IAM2_MC.toBooleanValue() && RESTProperties.getDefaultInstance().isMemcacheEnabled()));
    }
    
    /**
     * Reinitializes the security filter properties of the webapps named by reinit.webapps (default
     * ROOT), stamped with the current time. Nothing happens when no instance exists for that name.
     */
    public static void reinitSecurityFilterProperties() throws Exception
    {
    	String webapps = AccountsConfiguration.getConfiguration("reinit.webapps", "ROOT");
    	LOGGER.log(Level.INFO, "@@@ Reinitialize security filter props for webapps \"{0}\"", webapps);
    	SecurityFilterProperties secFilterProps = SecurityFilterProperties.getInstance(webapps);
    	if(secFilterProps != null)
    	{
    		long currentTime = System.currentTimeMillis();
    		LOGGER.log(Level.INFO, "@@@ Reinitializing security filter properties for webapps \"{0}\" , LastUpdatedTime - {1}, currentTime - {2}", new Object[] { webapps, secFilterProps.getLastUpdatedTime(), currentTime });
    		secFilterProps.reInit(currentTime);
    		LOGGER.info("@@@ Security filter properties reinited");
    	}
    }
    
    /**
     * Precedence is redirect_uri, then serviceurl, then the app URL of servicename, which defaults
     * to AaaServer. Parameters are returned as given, with no check here.
     */
    public static String getRedirectUri(HttpServletRequest request)
    {
        String redirectUri = request.getParameter("redirect_uri");
        String serviceName = isValid(request.getParameter("servicename")) ? request.getParameter("servicename") : "AaaServer"; 
        return (isValid(redirectUri)) ? redirectUri : (isValid(request.getParameter("serviceurl")) ? request.getParameter("serviceurl") : getAppURL(serviceName));
    }
    
    /**
     * The confirmation period is in days. Example: 7 days is 604800000 ms, so a timestamp
     * 604800001 ms old has expired and one exactly 604800000 ms old has not. The day count is
     * multiplied as an int before the final 1000L widens the product to long.
     */
    public static boolean isTimeExpired(String zaid, long timeInMillis)
	{
		int expiryDays = MailUtil.getConfirmationPeriod(zaid);
		long expiryTime = expiryDays * 24 * 60 * 60 * 1000L;
		if ((System.currentTimeMillis() - timeInMillis) <= expiryTime)
		{
			return false;
		}
		return true;
	}
    
    /**
     * Comma-separated relative paths such as /js/a.js,/js/b.js. Null when the map isn't built or
     * the template lists no js.
     */
    public static String getJSFiles(String templateName)
    {
    	if(jscssMap != null)
    	{
    		return jscssMap.get(templateName + "_jsurls");
    	}
    	return null;
    }

    public static String getCSSFiles(String templateName)
    {
    	if(jscssMap != null)
    	{
    		return jscssMap.get(templateName + "_cssurls");
    	}
    	return null;
    }
    /**
     * Returns the concatenated script tags, or an empty string rather than null when the map or
     * entry is missing.
     */
    public static String getJsContents(String templateName)
    {
    	if(jscssMap != null)
    	{
    		String jsCondent= jscssMap.get(templateName + "_js");
    		if(jsCondent!=null)
    		{
    			return jsCondent;
    		}
    	}
    	return "";
    }
    public static String getCssContents(String templateName)
    {
    	if(jscssMap != null)
    	{
    		String cssCondent= jscssMap.get(templateName + "_css");
    		if(cssCondent!=null)
    		{
    			return cssCondent;
    		}
    	}
    	return "";
    }
    /**
     * Reads the templates section of cssjsConfig.yml and builds tag strings and path lists for
     * each template. It uses the compressed or local file list, chosen by
     * USE_STATIC_COMPRESSEDFILES. Entries starting with //, http: or https: go into the tags
     * unchanged. Other entries get the static server URL (when USE_STATIC_SERVER is on) or
     * /accounts, plus /css/ or /js/. The new map replaces jscssMap only after the whole file is
     * processed, so any error keeps the previous map.
     */
    public static void initStaticJsCssMap() 
    {
		boolean isCompressed = AccountsConfiguration.USE_STATIC_COMPRESSEDFILES.toBooleanValue();
		boolean useStaticServer = AccountsConfiguration.USE_STATIC_SERVER.toBooleanValue();
		String cssFilePath = getServerHome() + "/conf/Accounts/static/cssjsConfig.yml";

		String cssserver_url = "/accounts";
		String jsserver_url = "/accounts";
		if (useStaticServer) 
		{
			cssserver_url = getCSSStaticURL("iam");
			jsserver_url = getJSStaticURL("iam");
		}
		FileInputStream cssFis = null;
		Map<String, String> staticMap = new HashMap<String, String>();
		Object key = null;
		String templateName = "";
		try 
		{
			cssFis = new FileInputStream(cssFilePath);
			Map<String, Object> cssjsConfigFileMap = (Map<String, Object>) new Yaml().load(cssFis);
			if (cssjsConfigFileMap != null) 
			{
				Map staticFilesMap = (Map) cssjsConfigFileMap.get("templates");
				for (Object temp_key : staticFilesMap.keySet()) {
					key = temp_key;
					templateName = (String) key;

					Map staicTemplateMap = (Map) staticFilesMap.get(templateName);
					if (staicTemplateMap != null) 
					{
						Map cssTemplateMap = (Map) staicTemplateMap.get("css");
						if (cssTemplateMap != null) 
						{
							StringBuffer cssSb = new StringBuffer();
							StringBuffer cssURLsSB = new StringBuffer();
							List<String> cssfileList;
							if (isCompressed) 
							{
								cssfileList = (List) cssTemplateMap.get("compressed");
							} 
							else 
							{
								cssfileList = (List) cssTemplateMap.get("local");
							}
							// Example: local list [a.css, b.css] without a static server gives
							// link tags for /accounts/css/a.css and /accounts/css/b.css, and a
							// _cssurls value of '/css/a.css,/css/b.css'. The URL list always uses
							// the /css/ form, even for absolute entries.
							for (String fileName : cssfileList) 
							{
								String url = fileName.matches("^(//|http:|https:).*") 
										? fileName : cssserver_url + "/css/" + fileName;
								String cssUrl = CSS_TEMPLATE.replace("$SRC_URL", url);
								cssSb.append(cssUrl);
								cssURLsSB.append("/css/" + fileName).append(',');
							}
							if (cssURLsSB.length() > 0) 
							{
								// Drops the comma added after the last name.
								cssURLsSB.deleteCharAt(cssURLsSB.length() - 1);
							}
							staticMap.put(templateName + "_css", cssSb.toString());
							staticMap.put(templateName + "_cssurls", cssURLsSB.toString());
						}

						Map jsTemplateMap = (Map) staicTemplateMap.get("js");
						if (jsTemplateMap != null) 
						{
							StringBuffer jsSb = new StringBuffer();
							StringBuffer jsURLsSB = new StringBuffer();
							List<String> jsfileList;
							if (isCompressed) 
							{
								jsfileList = (List) jsTemplateMap.get("compressed");
							} 
							else 
							{
								jsfileList = (List) jsTemplateMap.get("local");
							}
							for (String fileName : jsfileList) 
							{
								String url = fileName.matches("^(//|http:|https:).*") ? fileName : jsserver_url + "/js/" + fileName;
								String jsUrl = JS_TEMPLATE.replace("$SRC_URL", url);
								jsSb.append(jsUrl);
								jsURLsSB.append("/js/" + fileName).append(',');
							}
							if (jsURLsSB.length() > 0) 
							{
								jsURLsSB.deleteCharAt(jsURLsSB.length() - 1);
							}
							staticMap.put(templateName + "_js", jsSb.toString());
							staticMap.put(templateName + "_jsurls", jsURLsSB.toString());
						}
					}
				}
			}
			jscssMap = staticMap;
		} 
		catch (Exception ex) 
		{
			LOGGER.log(Level.WARNING,"Error while initialising Js Css yaml", ex);
		} 
		finally 
		{
			if (cssFis != null) 
			{
				try 
				{
					cssFis.close();
				}
				catch (IOException ex) 
				{
					LOGGER.log(Level.WARNING,null,ex);
				}
			}
		}

	}

	/**
	 * A null account name is replaced by 'account'. The hash includes the current time, so
	 * repeated calls with the same inputs give different values once the clock has moved.
	 */
	public static String generateACPSecret(String zaid, String accountName) throws Exception
	{
		if (accountName == null)
		{
			accountName = "account";
		}
		return CodecUtil.sha512Hex(new String[] {zaid, accountName, String.valueOf(System.currentTimeMillis())});
	}

    public static String getServerURL(HttpServletRequest request, boolean withScheme)
    {
    	return getServerURL(request, withScheme, true);
    }
    
    public static String getServerURL(HttpServletRequest request, boolean withScheme, boolean withContext)
	{
		StringBuilder sb = new StringBuilder();
		if( withScheme )
		{
			sb.append(request.getScheme()).append(':');
		}
		sb.append("//");
		// IPv6 host names are wrapped in brackets
		sb = request.getServerName().contains(":") ? sb.append("[").append(request.getServerName()).append("]") : sb.append(request.getServerName());
		int port = request.getServerPort();
		if (port != 80 && port != 443)
		{
			sb.append(':').append(port);
		}
		if(withContext)
		{
			sb.append(request.getContextPath());
		}
		return sb.toString();
	}

  	public static String computeUserName(String userName,String emailId)
  	{
    	return computeUserName(userName,emailId,null);
  	}
  	
  	/**
  	 * Returns userName unchanged when it is valid, or when there is neither an email nor a screen
  	 * name. Otherwise it tries up to 10 candidates. When username.randomid.disable is true (the
  	 * default), a candidate is UN + nanoTime + R + number + ID. Otherwise it is the screen name,
  	 * or the email's part before '@', plus the number, stripped to ASCII letters and digits.
  	 * Returns null if no candidate is free, and also on a ResourceException.
  	 */
  	public static String computeUserName(String userName,String emailId,String screenName)
	{
		try {
			int tries = 0;
			int maxTries = 10;
			if ((!isValid(userName)) && (isValid(emailId) || isValid(screenName)))
			{
				userName = null;
				SecureRandom random = new SecureRandom();
				int count = 0;
				List<String> userNameList = new ArrayList<String>();

				int randomMax = 100;
				while ((userName == null) && (tries < maxTries))
				{
					count++;
					String randomNumber = String.valueOf(random.nextInt(randomMax));
					String newUserName;
					if("true".equalsIgnoreCase(AccountsConfiguration.getConfiguration("username.randomid.disable","true")))
					{
						newUserName = "UN" + System.nanoTime() + "R" + randomNumber + "ID";
					}
					else
					{
						String firstPart = null;
						if (isValid(screenName))
						{
							firstPart = screenName;
						}
						else
						{
							firstPart = emailId.substring(0, emailId.indexOf('@'));
						}
						newUserName = firstPart + randomNumber;
						newUserName = newUserName.replaceAll("[^A-Za-z0-9]", "");
					}
					// every fifth try, check the collected candidates against existing user names
					if( count == 5 )
					{
						// Tries 5 and 10 query the database with every valid candidate collected
						// so far and take the first one not in use. The candidate generated on
						// those two tries is discarded. Example: tries 1 to 4 gather up to four
						// names, and try 5 checks them.
						count = 0;
						if(userNameList.size() > 0 )
						{
							AgentResourceProto.ZAID.ZUID.UserName[] names = AgentResource.getUserNameURI("_@DOUBLE_SLASH@","_@DOUBLE_SLASH@").getQueryString().setCriteria(new com.zoho.resource.Criteria(AgentResource.RESOURCE.USERNAME.USER_NAME,com.zoho.resource.Criteria.Comparator.IN,userNameList)).build().GETS();
							if( names != null )
							{
								for(AgentResourceProto.ZAID.ZUID.UserName name : names)
								{
									userNameList.remove(name.getUserName());
								}
							}
							if(userNameList.size() > 0)
							{
								userName = userNameList.get(0);
							}
						}
					}
					else if(IAMUtil.isValidUserName(newUserName))
					{
						userNameList.add(newUserName);
					}
					// Random bounds triple each try: 100, 300, 900, up to 1968300 on the tenth
					// try.
					randomMax = randomMax * 3;
					tries++;
				}
			}
		}
		catch (ResourceException e) {
			LOGGER.log(Level.INFO, null, e);
		}
		return userName;
	}
  	
  	/**
  	 * Lowercases the agent and checks whether it contains any '|'-separated entry of
  	 * mobile.useragent.list as a plain substring.
  	 */
  	public static boolean isMobileUserAgent(String userAgent)
  	{
  		String useragentList = AccountsConfiguration.getConfiguration("mobile.useragent.list", "blackberry|iphone|ipod|ipad|android|symbian|nokia|motorola|samsung|blazer|htc|sony|windows phone");
  	  	userAgent = userAgent.toLowerCase();
  	  	String[] devices = useragentList.split("\\|");
  	
  	  	for(String device : devices)
  	  	{
  	  		if (userAgent.contains(device))
  	  		{
  	  			return true;
  	  		}
  	  	}
  	  	return false;
  	}
  	
  	/**
  	 * True only when serviceName is in antispam.enabled.services and spamStatus equals one of the
  	 * comma-separated patterns. The patterns come from serviceName.antispam.pattern, or from
  	 * antispam.pattern when the service has none. Matching is exact and case-sensitive, and
  	 * entries aren't trimmed, so the list 'a, b' holds ' b' with a leading space.
  	 */
  	public static boolean isSpamForService(String serviceName, String spamStatus)
	{
		if(isValid(serviceName) && isValid(spamStatus))
		{
			String antispamCheckNeededServices = AccountsConfiguration.getConfiguration("antispam.enabled.services", null);
			if(antispamCheckNeededServices!= null)
			{
				String[] services = antispamCheckNeededServices.split(",");
				List<String> spamServicesList = new ArrayList<String>();
				spamServicesList.addAll(Arrays.asList(services));
				if(spamServicesList.contains(serviceName))
				{
					
					String spamPattern = AccountsConfiguration.getConfiguration(serviceName + ".antispam.pattern",null);
					if(spamPattern == null)
					{
						spamPattern = AccountsConfiguration.getConfiguration("antispam.pattern", null);
					}
					if(spamPattern != null)
					{
						String[] patterns = spamPattern.split(",");
						for(String pattern : patterns){
							if(spamStatus.equals(pattern)){
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}
  	
  	/**
  	 * Loads the user's stored spam check status and reports whether its blocked-service list
  	 * contains serviceName in lowercase. A failed lookup is logged and treated as not blocked.
  	 */
  	public static boolean isUserSpamForService(String serviceName,String zaid,String zuid)
	{
		if(isValid(serviceName) && isValid(zaid) && isValid(zuid))
		{
			AccountsProto.Account.User.UserSystemProperties userSystemProperties = null;
			try {
					userSystemProperties = Accounts.getUserSystemPropertiesURI(zaid,zuid).GET();
			} catch (ResourceException e) {
				LOGGER.log(Level.WARNING, "Exception while getting user old SPAM status", e);
			}
			if(userSystemProperties != null && isValid(userSystemProperties.getSpamCheckStatus()))
			{
				IAMSpamStatus spamStatus = new IAMSpamStatus(userSystemProperties.getSpamCheckStatus(),true);
				if(spamStatus != null)
				{
					List<String> blockedServices = spamStatus.getBlockedServicesAsList();
					if(blockedServices != null && blockedServices.contains(serviceName.toLowerCase()))
					{
						return true;
					}
				}
			}
		}
		return false;
	}	
  	public static boolean isBlockedEmailDomain(String email)
    {
    	return IAMUtil.isEmailHavingBlockedEmailDomain(email);
    }
  	/**
  	 * Allows ASCII letters, digits, whitespace, the punctuation _ - . $ @ ? , : ' / ! and any
  	 * character outside Basic Latin.
  	 */
  	private static final Pattern SAFE_STRING_PATTERN = Pattern.compile("[0-9a-zA-Z_\\-\\.\\$@\\?\\,\\:\\'\\/\\!\\P{InBasicLatin}\\s]+");

  	/**
  	 * A null value fails inside matcher, and the catch turns that into false.
  	 */
  	public static boolean isSafeString(String value)
	{
		try
		{
			return SAFE_STRING_PATTERN.matcher(value).matches();
		}
		catch(Exception e)
		{
			LOGGER.log(Level.WARNING, "Safe string check", e);
		}
		return false;
	}

    
  	
  	/**
  	 * Returns serviceurl unchanged unless a token pair or a client user is involved. Otherwise it
  	 * keeps only the scheme and host of serviceurl and adds contextPath if there is one. It then
  	 * adds /~oauthrize~ when the app sets custom.oauthorize.url, or /oauthorize when not. Finally
  	 * it appends the encoded, DC-transformed serviceurl as state.
  	 */
  	public static String getOAuthorizeUrl(String serviceName,String serviceurl, boolean isTokenPair,boolean isCientUser,String contextPath)
  	{
     	if(isOAuthorizeEnabled(isTokenPair, isCientUser))
     	{
     		// For a serviceurl not starting with http the base stays empty, so the result begins
     		// with the path.
     		String returnurl = "";
     		if(AccountsUtil.startsWithHttp(serviceurl))
     		{
     			int slashIdx = serviceurl.indexOf('/', 8);
     			returnurl = slashIdx != -1 ? serviceurl.substring(0, slashIdx) : serviceurl;
     		}
     		
     		if(isValid(contextPath))
         	{
         		returnurl=URI.trim_slash(returnurl)+contextPath;
         	}
     		
            if("true".equalsIgnoreCase(AppConfiguration.getConfiguration(serviceName, "custom.oauthorize.url", "false")))
            {
            	returnurl = URI.trim_slash(returnurl)+"/~oauthrize~";
            }
            else
            {
            	returnurl = URI.trim_slash(returnurl)+"/oauthorize";
            }

            String state = AccountsUtil.encode(DCLUtil.transformUrl(serviceurl, serviceName, DCLUtil.getPresentLocation(), false));            
            returnurl = IAMUtil.appendParam(returnurl, "state", state);
            
            return returnurl;
     	}
     	return serviceurl;
    }
  	
  	public static String getOAuthorizeUrl(String serviceName,String serviceurl, boolean isTokenPair,boolean isCientUser)
  	{
  		return getOAuthorizeUrl(serviceName, serviceurl, isTokenPair, isCientUser, null);
  	}
  	

  	/**
  	 * Same host extraction as getOAuthorizeUrl, then /reauth/authorize with the ticket and the
  	 * encoded serviceurl as parameters.
  	 */
  	public static String getReAuthAuthorizeUrl(String serviceurl, String ticket) {
  		String returnurl = "";
  		if(AccountsUtil.startsWithHttp(serviceurl))
  		{
  			int slashIdx = serviceurl.indexOf('/', 8);
  			returnurl = slashIdx != -1 ? serviceurl.substring(0, slashIdx) : serviceurl;
  		}
  		
  		returnurl = URI.trim_slash(returnurl)+"/reauth/authorize";
  		returnurl = IAMUtil.appendParam(returnurl, "ticket", ticket);
  		returnurl = IAMUtil.appendParam(returnurl, "serviceurl", AccountsUtil.encode(serviceurl));
		return returnurl;
	}


	/**
	 * True when either flag is set; getOAuthorizeUrl returns serviceurl unchanged otherwise.
	 */
	public static boolean isOAuthorizeEnabled(boolean isTokenPair,boolean isCientUser) 
	{
		return isTokenPair || isCientUser;
	}
	
	public static String getEncodedCharacter(String data) {
		return IAMEncoder.encodeHTML(data);
	}
	
	/**
	 * Uses IPInfo for the client's country and lists that country's zones sorted by raw offset. A
	 * missing IP entry or the '-' placeholder gives an empty list, and an exception gives null.
	 * Zones sharing a raw offset collapse into the last one listed, so two zones both at +1:00
	 * yield a single entry.
	 */
	public static ArrayList<TimeZone> getTimeZones(HttpServletRequest request)
  	{
  		try
  		{
  			IPInfo ip = IPInfo.getIPInfo(request);
  			ArrayList<TimeZone> timeZoneList = new ArrayList<TimeZone>();
  			if(ip != null && isValid(ip.getTimeZone()) && !"-".equals(ip.getTimeZone()))
  			{
  				String countryCode = ip.getCountryCode();
  				String tzId= com.adventnet.iam.internal.Util.countryToTimeZone(countryCode);
  				if(tzId!= null)
  				{
  					ArrayList<String> timeZoneIds = new ArrayList<String>(Arrays.asList(tzId.split(",")));
					
					if(timeZoneIds.size() > 0)
					{
						TreeMap<Integer,TimeZone> timeZoneMap = new TreeMap<Integer,TimeZone>();

						for(String s: timeZoneIds ){
							s = s.trim();
							timeZoneMap.put(TimeZone.getTimeZone(s).getRawOffset(),TimeZone.getTimeZone(s));
						}
						
						timeZoneList.addAll(timeZoneMap.values());
					}
  				}
  			}
						
			return timeZoneList;
		}
		catch(Exception e)
		{
			LOGGER.log(Level.WARNING, "Exception @ getting timeZone.", e);
			return null;
		}
  	}
	
	/**
	 * The fields are sign, whole hours, minutes, display name and ID. '+' is added for zero or
	 * positive offsets, while a negative hour count carries its own minus.
	 */
	private static final String TIMEZONE_FORMAT = "(GMT %s%d:%02d) %s (%s)";
	public static ArrayList<String> getTimeZonesAsString(HttpServletRequest request)
	{
		ArrayList<TimeZone> tz = getTimeZones(request);
		return getTimeZonesAsString(tz);
	}


	public static ArrayList<String> getTimeZoneIdsAsString(HttpServletRequest request) {
		ArrayList<TimeZone> tz = getTimeZones(request);
		return getTimeZoneIdsAsString(tz);
	}
	
	public static ArrayList<String> getTimeZoneIdsAsString(ArrayList<TimeZone> tzList) {
    	ArrayList<String> timeZoneString = new ArrayList<String>();				
		for(TimeZone tz : tzList)
		{	
			timeZoneString.add(tz.getID());
		}
		return timeZoneString;
	}
  	
	public static ArrayList<String> getTimeZonesAsString(ArrayList<TimeZone> tzList)
	{
		ArrayList<String> timeZoneString = new ArrayList<String>();				
    	for(TimeZone tz : tzList)
		{	
    		int offset = tz.getRawOffset();
			// Example: a raw offset of 19800000 ms gives hours 19800000/3600000 = 5 and minutes
			// 330 % 60 = 30, so '(GMT +5:30) ...'. An offset of -12600000 gives -3 and |-210 % 60|
			// = 30, so '(GMT -3:30) ...'.
			timeZoneString.add(String.format(TIMEZONE_FORMAT, (offset < 0) ? "" : "+", offset/3600000, Math.abs((offset/60000)%60), tz.getDisplayName(), tz.getID()));
		}
		return timeZoneString;
  	}
	
	/**
	 * TimeZone.getTimeZone returns GMT for an ID it doesn't know, so an unknown ID comes back
	 * unchanged, while 'GMT' itself is formatted like any other zone.
	 */
	public static String getFormattedTimeZone(String tzone)
  	{
		TimeZone tz = TimeZone.getTimeZone(tzone);
  		if(!"GMT".equals(tz.getID()) || "GMT".equalsIgnoreCase(tzone))
  		{
  			int offset = tz.getRawOffset();
  			return String.format(TIMEZONE_FORMAT, (offset < 0) ? "" : "+", offset/3600000, Math.abs((offset/60000)%60), tz.getDisplayName(), tz.getID());
  		}
  		else
  		{
  			return tzone;
  		}
  	}
	
	
	
	/**
	 * Inputs are concatenated with "", so a null ID is hashed as the text 'null'. The time and a
	 * random code make each ticket differ.
	 */
	public static String generateMD5Ticket(String zaid, String zuid) throws Exception
	{
		return CodecUtil.md5(new String[] { zaid + "", zuid + "", String.valueOf(System.currentTimeMillis()), MailUtil.Generator.RandomCode.generate() });
	}

	/**
	 * Built the same way as generateMD5Ticket, hashed with SHA-512 hex instead.
	 */
	public static String generateSHA512Ticket(String inp1, String inp2) throws Exception
	{	
		return CodecUtil.sha512Hex(new String[] { inp1 + "", inp2 + "", String.valueOf(System.currentTimeMillis()), MailUtil.Generator.RandomCode.generate() });
	}
	
	public static long getDCStandardTimeStamp()
	{
		Calendar calendar = Calendar.getInstance();
		TimeZone tz = TimeZone.getTimeZone(AccountsConfiguration.getConfiguration("iam.multidc.timezone","America/Los_Angeles"));
		calendar.setTimeZone(tz);
		return calendar.getTimeInMillis();
	}
	
	public static String generateDCCsrfCookie(String email){
		// Dividing by 100000 gives a 100-second bucket, so every cookie signed for an email within
		// the same bucket is identical.
		return generateDCCsrfCookie(email,(getDCStandardTimeStamp()/100000));
	}
	
	public static String generateDCCsrfCookie(String email,long timeStamp){
		return getDCSignature(IAMUtil.sha512Hex(email+"_"+timeStamp));
	}
	
	/**
	 * Accepts the digest if it verifies for any bucket from time - window to time + window. With
	 * the default window of 2 that is five buckets, about 500 seconds centred on now. Verification
	 * uses the public key of the named DC location.
	 */
	public static boolean validateDCCsrfCookie(String email,String dcdigest,String location){
		long time = getDCStandardTimeStamp()/100000;
		int window = (Integer)AccountsConfiguration.getConfigurationTyped("iam.multidc.window", 2);
		for(int i=-window;i<=window;i++){
			if(validateDCSignature(IAMUtil.sha512Hex(email+"_"+(time+i)),DCLUtil.getDCLocation(location),dcdigest)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Spaces in the signature are turned back into '+', since a Base64 value that went through
	 * form or URL decoding can arrive with '+' read as a space. Any failure, such as a bad key or
	 * bad Base64, is logged and returns false.
	 */
	public static boolean validateDCSignature(String digest,SystemResourceProto.DCLocation location, String signature){
		try{
			PublicKey key = DCLUtil.getPublicKey(location);
			Signature signObj = Signature.getInstance("SHA1withRSA");
			signObj.initVerify(key);
			signObj.update(digest.getBytes("ISO-8859-1"));
			return signObj.verify(IAMUtil.BASE64_DECODE(signature.replaceAll(" ", "+")));
		}
		catch(Exception e){
			LOGGER.log(Level.WARNING,"cant validate signed content",e);
			return false;
		}
	}

	/**
	 * Signs the ISO-8859-1 bytes with SHA1withRSA and this DC's private key and returns Base64
	 * text. Returns null on any failure.
	 */
	public static String getDCSignature(String plainText){
		try{
			PrivateKey priv = DCLUtil.getPrivateKey();		
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(priv);
			signature.update(plainText.getBytes("ISO-8859-1"));
			return IAMUtil.BASE64_ENCODE(signature.sign(),true);
		}
		catch(Exception e){
			LOGGER.log(Level.WARNING,"cant sign content",e);
			return null;
		}
	}
	
  	
  	public static boolean isDevelopmentMode()
    {
    	return "true".equalsIgnoreCase(AccountsConfiguration.getConfiguration("is.development.mode", "false"));
    }
  	
  	private static String serverHome = null;
    /**
     * Fills the server.home system property from AccountsSetup on the first call and caches the
     * value, so later changes to that property are not seen.
     */
    public static String getServerHome()
    {
        if(serverHome == null)
        {
            System.setProperty("server.home", AccountsSetup.getInstance().appResourcesSetProperty("server.home"));
            serverHome = System.getProperty("server.home");
        }
        return serverHome;
    }
    
  //returns a matching zarid assigned in the app for a particular org role,if not exists 'User' zarid is returned
  	public static String getAppAccountRoleForOrgRole(int userRole,String appName,String zarid) throws IAMException
  	{
  		
  		// When sync.allroles is anything other than true, the app's default role is returned
  		// whatever the org role is.
  		if(!isAppAccountRoleSyncNeeded(appName))
  		{
  			return getDefaultZarid(appName);
  		}
  		String newzarid = null;
  		// 1: admin, 2: super admin
  		if(1 == userRole)
  		{
  			newzarid = ProtoUtil.getZarid(appName,"Admin");
  		}
  		else if(2 == userRole)
  		{
  			newzarid = ProtoUtil.getZarid(appName,"SuperAdmin");
  		}
  		// An Admin or SuperAdmin role found for the org role upgrades a user who holds the app's
  		// User role, keeps any other existing role, and is assigned directly when zarid is null.
  		// Other role values, or no matching app role, fall through to the User role.
  		if(newzarid != null)
  		{
  			String userZarid = ProtoUtil.getZarid(appName,"User",true);
  			if(zarid != null && zarid.equals(userZarid))
  			{
  				return newzarid;
  			}
  			else if(zarid != null)
  			{
  				return zarid;
  			}
  			
  			return newzarid;
  		}
  		
  		return ProtoUtil.getZarid(appName,"User",true);
  	}
     /**
      * Same mapping without an existing role to keep: 1 gives Admin, 2 gives SuperAdmin, and
      * anything else gives User, with the same default-role shortcut when sync is off.
      */
     public static String getAppAccountRoleForOrgRole(int userRole,String appName) throws IAMException
  	{
  		
  		if(!isAppAccountRoleSyncNeeded(appName))
  		{
  			return getDefaultZarid(appName);
  		}
  		if(1 == userRole)
  		{
  			return ProtoUtil.getZarid(appName,"Admin");
  		}
  		else if(2 == userRole)
  		{
  			return ProtoUtil.getZarid(appName,"SuperAdmin");
  		}
  		
  		return ProtoUtil.getZarid(appName,"User",true);
  	}
  	
  //returns matching app zarid of another app for a particular zarid
  	public static String getAppAccountRoleForAnotherAppRole(String zarid,String zaridAppName,String appName) throws IAMException
  	{
  		if(!isAppAccountRoleSyncNeeded(appName))
  		{
  			return getDefaultZarid(appName);
  		}
  		// Translates by name: the role name of zarid in zaridAppName is looked up as a role of
  		// appName.
  		String roleName = ProtoUtil.getRoleName(zaridAppName,zarid);
  		return ProtoUtil.getZarid(appName,roleName);
  	}
  	
  	/**
  	 * Both sync settings are per app and default to true; any other value, in any case, turns that
  	 * sync off.
  	 */
  	public static boolean isAppAccountRoleSyncNeeded(String appName)
  	{
  		return "true".equalsIgnoreCase(AppConfiguration.getConfiguration(appName,"sync.allroles","true"));
  	}
  	
  	public static boolean isAppAccountRoleUpdateNeeded(String appName)
  	{
  		return "true".equalsIgnoreCase(AppConfiguration.getConfiguration(appName,"sync.update.roles","true"));
  	}
  	
  	/**
  	 * Uses the app's default.role setting, or 'user' when it is unset.
  	 */
  	private static String getDefaultZarid(String appName) throws IAMException
  	{
  		return ProtoUtil.getZarid(appName,AppConfiguration.getConfiguration(appName,"default.role","user"),true);
  	}	
  	
  	/**
  	 * True only for the exact enum names of ORG and PARTNER; the comparison is case-sensitive.
  	 */
  	public static boolean isOrgAccount(String accountType)
  	{
  		if(AccountsConstants.AccountType.ORG.name().equals(accountType) || AccountsConstants.AccountType.PARTNER.name().equals(accountType)) {
  			return true;
  		}
  		return false;
  	}
  	/**
  	 * Returns the first mobile entry that is both primary and verified; null when none qualifies
  	 * or the user has none.
  	 */
  	public static AccountsProto.Account.User.UserMobile getUserPrimaryMobileNo(String zaid,String zuid) throws ResourceException
  	{
  		AccountsProto.Account.User.UserMobile[] userMobileList = Accounts.getUserMobileURI(zaid, zuid).GETS();
  		if(userMobileList == null)
  		{
  			return null;
  		}
  		for(AccountsProto.Account.User.UserMobile um: userMobileList)
  		{
  			if(um.getIsPrimary() && um.getIsVerified()) {
  				return um;
  			}
  		}
  		return null;
  	}
  	
  	/**
  	 * Decrypts the ADT token and splits it on '-'. The first part is the zuid and the second is
  	 * returned as the digest, and the header's zuid and zaid are set as a side effect. Example:
  	 * decrypted '12-ab' sets zuid 12 and returns 'ab'. Fewer than two parts, or any failure, gives
  	 * null.
  	 */
  	public static String getDigestADTFromTokenPair(TokenPairManager.TokenPairAuthHeader tokenPairAuth)
  	{
  		if(tokenPairAuth != null) {
  			try {
  				String rawAdtToken = CryptoUtil.decrypt("iamsecret",tokenPairAuth.getAdtToken());
  	  			String[] ids = rawAdtToken.split("-");
  	  			if(ids.length <=1) {
  	  				return null;
  	  			}
  	  			String zuid = ids[0];
  	  			tokenPairAuth.setZuid(zuid);
  	  			String zaid = RestProtoUtil.getZAIDFromZUID(zuid);
  	  			tokenPairAuth.setZaid(zaid);
  	  			return ids[1];
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "@@@@TOKENPAIR: Exception while getting the digest adt token from token pair", e);
			}
  		}
  		return null;
  	}

  	/**
  	 * Hashes the raw ADT together with the BDT token; returns null on failure.
  	 */
  	public static String getDigestBDTFromTokenPair(String rawAdt,String bdtToken)
  	{
    	try{
	  		return CodecUtil.sha512Hex(new String[] { rawAdt, bdtToken });
    	}
    	catch(Exception e){
    		LOGGER.log(Level.WARNING,"@@@@TOKENPAIR: Exception while getting digest bdt from token pairr ", e);
    	}
    	return null;
  	}
  	
  	
  	/**
  	 * While the ticket model is on and the ticket isn't a token-pair cookie, the ticket is deleted
  	 * directly, and true is returned even if that delete failed. Otherwise the ticket is parsed as
  	 * a token-pair header and replaced by its ADT digest, and that ADT token is deleted. If no
  	 * header can be built, the ticket text is used as given.
  	 */
  	public static boolean deleteTokenPairDBTicket(User user,String ticket) throws ResourceException
  	{
  		if(!AccountsUtil.isIAMTicketModelDisabled() && !AccountsUtil.isTokenPairCookie(ticket))
  		{
      		try
      		{
          		com.adventnet.iam.internal.Util.deleteTicket(ticket);
      		}
      		catch(IAMException e)
      		{
      			LOGGER.log(Level.WARNING,null,e);
      		}
    		return true;
  		}
  		else
  		{
  			
  			TokenPairManager.TokenPairAuthHeader header = TokenPairManager.TokenPairAuthHeader.getInstance(ticket,null,false);
  			if(header != null)
  			{
  				ticket = getDigestADTFromTokenPair(header);
  			}
  			return deleteTokenPairADTToken(user,ticket);
  		}
  	}
  	
  	/**
  	 * Deletes the user's all-domains token for rawADT, with signout_type set to the RTO audit
  	 * value, and returns the DELETE result. The ZUID text must parse as a long.
  	 */
  	public static boolean deleteTokenPairADTToken(User user,String rawADT) throws ResourceException
  	{
  		Accounts.UserAllDomainsTokenURI adtURI = Accounts.getUserAllDomainsTokenURI(user.getZaid(),Long.valueOf(user.getZUID()),rawADT);
  		adtURI.addAttribute("signout_type",AccountsConstants.AuditOperation.RTO.dbValue());
  		return adtURI.DELETE();
  	}
	
	public static boolean isClient() {
		
		return false;
	}



	/**
	 * Fills the header's ZAID from its ZUID when getInstanceForAPIToken left it null.
	 */
	public static TokenPairManager.TokenPairAuthHeader getInstanceForAPITokenWithZAID(String apiToken, String domain, boolean isClientUser) throws IAMException
	{
		TokenPairManager.TokenPairAuthHeader header = TokenPairManager.TokenPairAuthHeader.getInstanceForAPIToken(apiToken, domain, isClientUser);
		if(header != null && header.getZaid() == null)
		{
			header.setZaid(RestProtoUtil.getZAIDFromZUID(header.getZuid()));
		}
		return header;
	}
	
	/**
	 * With a static server the result is //js-domain/iam/version/accounts. Otherwise it is the
	 * request's host, port and context without a scheme, plus /accounts.
	 */
	public static String getAccountsJsUrl(HttpServletRequest request)
	{
		boolean useStaticServer = AccountsConfiguration.USE_STATIC_SERVER.toBooleanValue();
		if (useStaticServer)
		{
			return getStaticURLForDomain(((String) AccountsConfiguration.JS_STATIC_DOMAIN.getValue()),"iam");
		}
		else
		{
			return getServerURL(request, false) + "/" + "Accounts".toLowerCase();
		}

	}
	
	/**
	 * Same choice as getAccountsJsUrl, using the CSS domain.
	 */
	public static String getAccountsCssUrl(HttpServletRequest request) 
	{
		boolean useStaticServer = AccountsConfiguration.USE_STATIC_SERVER.toBooleanValue();
		if (useStaticServer)
		{
			return getStaticURLForDomain(((String) AccountsConfiguration.CSS_STATIC_DOMAIN.getValue()),"iam");
		}
		else
		{
			return getServerURL(request, false) + "/" + "Accounts".toLowerCase();
		}
	}
	
	/**
	 * Same choice as getAccountsJsUrl, using the image domain.
	 */
	public static String getAccountsImageUrl(HttpServletRequest request)
	{
		boolean useStaticServer = AccountsConfiguration.USE_STATIC_SERVER.toBooleanValue();
		if (useStaticServer)
		{
			return getStaticURLForDomain(((String) AccountsConfiguration.IMG_STATIC_DOMAIN.getValue()),"iam");
		}
		else
		{
			return getServerURL(request, false) + "/" + "Accounts".toLowerCase();
		}
	}

	public static String getUserAgent(HttpServletRequest request,int strSize)
	{
		String userAgent = request.getHeader("User-Agent");
		return getUserAgent(userAgent, strSize);
	}

	/**
	 * Keeps only the first strSize characters: a 300-character agent with strSize 255 keeps 255.
	 * Null stays null.
	 */
	public static String getUserAgent(String userAgent,int strSize)
	{
		if(userAgent != null && userAgent.length() > strSize)
		{
			userAgent = userAgent.substring(0, strSize);
		}
		return userAgent;
	}
	/**
	 * Checks the domain against the comma-separated USER_BLOCKED_EMAIL_DOMAINS setting; empty
	 * input is never blocked.
	 */
	public static boolean isBlockedUserRegisteredEmailDomain(String domain)
  	{
    	if(isValid(domain))
    	{
    		return AccountsConfiguration.USER_BLOCKED_EMAIL_DOMAINS.checkCommaSpearatedList(domain,false);  		
    	}
    	return false;
  	}

	/**
	 * Joins with ',' and no spaces. A comma is written only once the builder is non-empty, so
	 * leading empty elements add nothing: ['', 'b'] gives 'b'. Null in, null out.
	 */
	public static String toCommaSperated(String[] strArr)
	{
		if(strArr == null)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for(String s : strArr)
		{
			if(sb.length()>0)
			{
				sb.append(",");
			}
			sb.append(s);
		}
		return sb.toString();
	}
	
	/**
	 * Calls internal/clearcache.jsp on each given server, or on localhost when none is given. Each
	 * call is signed with SecurityUtil.sign and carries csmode when one is set. Each entry is
	 * trimmed, loses a trailing slash and gets port 8080 when it has none. Responses are returned
	 * as text in input order, and an entry HostAndPort can't parse throws out of the method.
	 */
	public static List<String> clearCache(String[] ip, String csmode) throws Exception
	{
		if(ip == null || ip.length < 1)
		{
			ip = new String[1];
			ip[0] = "localhost";
		}
		
		List<String> res = new ArrayList<String>();
		for(String i : ip)
		{
			String actionurl =	"internal/clearcache.jsp?iscsignature="+ SecurityUtil.sign();
			if(csmode != null)
			{
				actionurl += ("&csmode=" + csmode);
			}
			i = i.trim();
			if (i.endsWith("/"))
			{
				i = i.substring(0, i.length() - 1);
			}
			HostAndPort hostPort = HostAndPort.fromString(i).withDefaultPort(8080);
			i = hostPort.toString() + "/";
			String resp = com.adventnet.iam.internal.Util.getResponseAsProperties("http://" + i + actionurl, 10).toString();
			LOGGER.log(Level.INFO,"Clear Cache AppServer IP ::{0} and Response ::{1}", new Object[] { i, resp });
			res.add(resp);
		}
		return res;
	}
	
	/**
	 * Same host handling as clearCache, calling internal/clearTemplateTableID.jsp without a csmode
	 * parameter.
	 */
	public static List<String> clearTemplateTableIDs(String[] ip) throws Exception
	{
		if(ip == null || ip.length < 1)
		{
			ip = new String[1];
			ip[0] = "localhost";
		}
		
		List<String> res = new ArrayList<String>();
		for(String i : ip)
		{
			String actionurl =	"internal/clearTemplateTableID.jsp?iscsignature="+ SecurityUtil.sign();
			i = i.trim();
			if (i.endsWith("/"))
			{
				i = i.substring(0, i.length() - 1);
			}
			HostAndPort hostPort = HostAndPort.fromString(i).withDefaultPort(8080);
			i = hostPort.toString()+"/";
			String resp = com.adventnet.iam.internal.Util.getResponseAsProperties("http://" + i+actionurl, 10, 10).toString();
			LOGGER.log(Level.INFO,"Clear template ids AppServer IP ::{0} and Response ::{1}", new Object[] { i, resp });
			res.add(resp);
		}
		return res;
	}
	
	/**
	 * True when splitting on '-' leaves more than one part. split drops trailing empty parts, so
	 * 'a-b' and '-a' count but 'a-' does not.
	 */
	public static boolean hasPrefixInDigest(String digest)
	{
		if(digest.split("-").length > 1)
		{
			return true;
		}
		return false;
	}
	
	public static AccountsProto.Account.Digest getDigest(String digest, com.zoho.resource.Criteria criteria) throws Exception {
		return getDigest("system", digest, criteria);
	}
	/**
	 * A digest with such a prefix is encrypted with the iamsecret key before the lookup; any other
	 * digest is used as the key directly. Criteria, when given, become the query string.
	 */
	public static AccountsProto.Account.Digest getDigest(String space, String digest, com.zoho.resource.Criteria criteria) throws Exception
	{
		if(hasPrefixInDigest(digest))
		{
			digest = CryptoUtil.encrypt("iamsecret",digest);
		}
		Accounts.DigestURI digestURI = Accounts.getDigestURI(space, digest);
		if(criteria != null) {
			digestURI = digestURI.getQueryString().setCriteria(criteria).build();
		}
		return digestURI.GET();
	}
	

	/**
	 * Users outside an org are always allowed. For org users, only authorized IPs whose domain has
	 * ENABLE_MAIL_CLIENT_IP_RESTRICTION set to true are kept. If none are kept the address is
	 * allowed; otherwise it must fall inside one of their ranges. Any exception, such as an
	 * address IP_LONG can't parse, denies access.
	 */
	public static boolean isIPAllowedForMailClient(User user,String ipaddress)
	{
		if(!user.isOrgUser())
		{
			return true;
		}
		try
		{
			List<AccountsProto.Account.AuthDomain.AuthorizedIp> authorizedIPs = IAMProxy.getInstance().getAuthDomainAPI().getAllAuthorizedIPsOfUser(user.getZOID(), IAMProxy.getInstance().getCurrentServiceName(), user.getZUID());
		
		if(authorizedIPs != null)
		{
			List<AccountsProto.Account.AuthDomain.AuthorizedIp> aips=new ArrayList<AccountsProto.Account.AuthDomain.AuthorizedIp>();
			List<String> authDomains=new ArrayList<String>();
			for(AccountsProto.Account.AuthDomain.AuthorizedIp authIp:authorizedIPs){
				if(!authDomains.contains(authIp.getParent().getDomainName())){
					AccountsProto.Account.AuthDomain.AuthDomainPolicy pol=Accounts.getAuthDomainPolicyURI(user.getZaid(), authIp.getParent().getDomainName(),"ENABLE_MAIL_CLIENT_IP_RESTRICTION").GET();
					if(pol!=null && "true".equalsIgnoreCase(pol.getPolicyValue()))
					{
						aips.add(authIp);
					}
				}
				else{
					authDomains.add(authIp.getParent().getDomainName());
				}
			}
			authorizedIPs=aips;
		}
		
		if(authorizedIPs == null || authorizedIPs.isEmpty())
		{
			return true;
		}
		// An empty address becomes -1, as does an empty range bound, before
		// IAMUtil.isIPWithinRange compares them.
		long ipInLong = isValid(ipaddress) ? IPUtil.IP_LONG(ipaddress) : -1;
		
		for(AccountsProto.Account.AuthDomain.AuthorizedIp aip : authorizedIPs)
		{
			long fromIP = isValid(aip.getFromIp()) ? IPUtil.IP_LONG(aip.getFromIp()): -1;
			long toIP = isValid(aip.getToIp()) ? IPUtil.IP_LONG(aip.getToIp()) : -1;
			
			if(IAMUtil.isIPWithinRange(ipInLong, fromIP, toIP))
			{
				return true;
			}
		}
		return false;
		}
		catch(Exception e){
			LOGGER.log(Level.WARNING,"Exception while converting ip to long",e);
			return false;
		}
	}
	
	/**
	 * App name to operation ID to operation name; null until reinitServiceOperationIdNameMap
	 * succeeds.
	 */
	private static HashMap<String,HashMap<Long,String>> serviceOperationIdNameMap = null;
	/**
	 * Builds the nested map from all apps' operations and swaps it in only when the fetch returned
	 * a result; a failure keeps the old map.
	 */
	public static void reinitServiceOperationIdNameMap() {
		try
		{
			HashMap<String,HashMap<Long,String>> tempServiceOperationIdNameMap = new HashMap<String,HashMap<Long,String>>();
			AppResourceProto.App.AppOperations[] operations = RestProtoUtil.getAllMessages(AppResource.getAppOperationsURI("_@DOUBLE_SLASH@"));
			
			if(operations != null) {
				for(AppResourceProto.App.AppOperations operation : operations ) {
					HashMap<Long,String> operationIdNameMap = tempServiceOperationIdNameMap.get(operation.getParent().getAppName());
					if(operationIdNameMap == null) {
						operationIdNameMap = new HashMap<Long, String>();
					}
					operationIdNameMap.put(operation.getOperationId(), operation.getOperationName());
					tempServiceOperationIdNameMap.put(operation.getParent().getAppName(), operationIdNameMap);
				}
				serviceOperationIdNameMap = tempServiceOperationIdNameMap;
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception while populating operation name", e);
		}
	}
	
	/**
	 * A map not yet built, or an unknown app, makes the lookup throw; this is logged and returns
	 * null. An unknown ID under a known app returns null without a log.
	 */
	public static String getOperationName(String app_name, long operationId) {
		try {
			return serviceOperationIdNameMap.get(app_name).get(operationId);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception while fetchin operation name for operationId "+operationId, e);
			return null;
		}
	}
	
	/**
	 * Refreshes operation names, the service allowed-method map, the service cache and EAR setup,
	 * in that order.
	 */
	public static void initialConfigurations() {
		Util.reinitServiceOperationIdNameMap();
		Invoker.reInitServiceAllowedMethodMap();
		ServiceAPIRestProtoImpl.reinitServiceCache();
        AccountsSetup.getInstance().initializeEAR();
	}


	public static String earencrypt(String keyLabel, String plainText,
			boolean isSearchable) throws Exception {
		return AccountsSetup.getInstance().encrypt(keyLabel, plainText, isSearchable);
	}
	
	public static String eardecrypt(String keyLabel, String encryptedText,
			boolean isSearchable) throws Exception {
		return AccountsSetup.getInstance().decrypt(keyLabel, encryptedText, isSearchable);
	}
	
	/**
	 * Always throws. An exception that is already an IAMException is rethrown as is; the check
	 * goes through Object because the declared types are unrelated. A Z102 resource error becomes
	 * an IAMException Z102 with the exception's text, and anything else becomes Z101 wrapping the
	 * original.
	 */
	public static void throwIAMException(ResourceException exception) throws IAMException {
		if(((Object) exception) instanceof IAMException) {
			throw (IAMException) (Object) exception;
		}
		else {
			if(exception.getErrorCodeObj() == ResourceException.ResourceErrorCode.Z102) {
				throw new IAMException(IAMException.IAMErrorCode.Z102, exception.toString());
			}
			throw new IAMException(IAMException.IAMErrorCode.Z101, exception);
			 
		}
	}
}
