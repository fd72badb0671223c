/*
 * Runs third-party sign-in through external OAuth 1 and OAuth 2 identity providers. It builds
 * authorization URLs that carry an encrypted state, checks the state and error parameters on the
 * callback, and exchanges codes or verifiers for tokens. Provider profiles become user-detail maps
 * keyed by the OAUTH_* constants. Those maps drive the account lookup by open id or email, then
 * linking, creation, migration into an org or a handoff to another data-center location, and
 * finally the choice of the next page. A per-request record of sign-in details (the token_details
 * attribute, the thread-local temp token, or the handshake state "fsjson") is shared between
 * steps, and getState writes into it the random secret that the callback checks compare later.
 */
package com.zoho.accounts.internal.fs;

import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.MemCacheInternalUtil;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.servlet.SignIn;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.zoho.BeanProxy;
import com.adventnet.zoho.SendMail;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.accounts.SystemResource;
import com.zoho.accounts.SystemResourceProto;
import com.zoho.accounts.actions.unauth.DCLHandshakeAction;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.dcl.DCLUtil;
import com.zoho.accounts.handler.GeoDCHandler;
import com.zoho.accounts.internal.OpenIDUtil;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.accounts.mail.MailUtil;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import com.zoho.resource.cluster.RedisNode;
import com.zoho.resource.redis.JedisPoolUtil;
import com.zoho.resource.util.ThreadLocalObjects;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Every method is static, and the only mutable static state is the lazily created map of consumer
 * implementations used by getFSConsumerImpl.
 */
public class FSConsumerUtil {

	public static final Logger LOGGER = Logger.getLogger(FSConsumerUtil.class.getName());

	/**
	 * getState writes the key names "secret", "provider" and "zservice" as literals. These
	 * constants must stay equal to those literals, or readers such as getOAuth2UserDetails and
	 * redirectToRemoteDeployment will not find the values.
	 */
	public static final String SECRET_JSON_PARAM = "secret";

	public static final String OPERATION_JSON_PARAM = "operation";

	public static final String PROVIDER_JSON_PARAM = "provider";
	
	public static final String ZSERVICE_JSON_PARAM = "zservice";

	/*==========================================================================================
	 * oAuth Consumer Constants starts
	 * ==========================================================================================*/
	
	public static final String OAUTH_USER_ID = "uid";

	/**
	 * This and the neighbouring OAUTH_* keys name entries of the user-detail maps read in this
	 * class. On a WECHAT sign-in whose uid is unknown, handleFederatedSigninUserDetails looks up
	 * this entry as an existing open id and re-keys that record to the uid.
	 */
	public static final String OAUTH_OPEN_ID = "oid";

	public static final String OAUTH_FIRST_NAME = "first_name";

	public static final String OAUTH_LAST_NAME = "last_name";

	public static final String OAUTH_EMAIL_ID = "email";

	public static final String OAUTH_PIC_URL = "picture_url";
	
	public static final String OAUTH_NAME = "name";
	
	public static final String OAUTH_USERNAME = "username";
		
	public static final String OAUTH_COMPANY_NAME = "company";
		
	public static final String OAUTH_SKILLS = "skills";
	
	public static final String OAUTH_HEADLINES = "headlines";
	
	public static final String OAUTH_LANGUAGE = "language";
	
	public static final String OAUTH_PROVIDER = "provider";
		
	public static final String OPENID_SUFFIX = "openidsuffix";

	public static final String OAUTH_USER_VERIFIED = "verified";
	
	/**
	 * When this entry is present and isCacheNeeded allows the service, its value is stored in the
	 * optional memcache pool. The key is built from the zuid, the email (empty for Twitter) and
	 * the IdP value.
	 */
	public static final String OAUTH_OFFLINE_CREDENTIALS = "offline_credentials";

	public static final String THIRD_INDUSTRY_USER_NAME_AFTER = "_ic";	

	public static final String OAUTH_GENDER = "gender";
	
	public static final String OAUTH_COUNTRY = "country";
	
	/**
	 * A non-empty tenant id sends an unknown open id into the first branch of
	 * handleFederatedSigninUserDetails. The Azure gadget redirection also passes it to
	 * getAzureFSBackToURL.
	 */
	public static final String OAUTH_TENANT_ID = "tid";
	
	/**
	 * Operation names for the OAuth 1 helpers. The provider constants resolve the HTTP method and
	 * request URL for each one. The Yahoo parameter builder adds the callback only for REQ_TOKEN
	 * and the verifier only for ACCESS_TOKEN.
	 */
	public static final String REQ_TOKEN = "req_token";

	public static final String ACCESS_TOKEN = "access_token";

	public static final String FETCH_DATA = "fetch_data";

	public static final String OAUTH_AUTHORIZE_HEADER = "Authorization";
	
	/**
	 * Same name as the key under which getState stores its random secret in the sign-in details.
	 * It is also the cookie that verifyState removes when the state cannot be read.
	 */
	public static final String SECRET_SESSIONATTR_PARAM = "zaccounts.secret";
	
	/**
	 * Cookie name, and token-details key, for the OAuth 1 token secret encrypted with
	 * ENCRYPTIONKEY. The Yahoo access-token step expires the cookie after reading it.
	 */
	public static final String OAUTH_SECRET_PARAM = "oauth_sec";
	
	public static final String OAUTH_IMPL_CLASS_PARAM = "oauth_impl_class";

	/**
	 * Joins a provider username and the provider entry for the username-check lookup. For example,
	 * username "user1" with provider value "7" becomes "user1_OAUTH_7".
	 */
	public static final String OAUTH_CONFILCT_USERNAME_SEPERATOR = "_OAUTH_";	

	/**
	 * Key for CryptoUtil encryption of the state parameter and of stored OAuth 1 token secrets.
	 * Changing it means values encrypted before the change no longer decrypt here, including
	 * states already sent to providers.
	 */
	public static final String ENCRYPTIONKEY = "ZGOAUTHTSE";
	
	/*==========================================================================================
	 * oAuth Consumer Constants ends
	 * ==========================================================================================*/
  
    private static volatile Map<String , Object> oAuthConsumerImplObjects = null;
	
    /*==========================================================================================
	 * Error Codes starts
	 * ==========================================================================================*/
    public static final int INVALID_EMAIL_ADDRESS = 1;
    
    /**
     * Codes 1 to 12 select a message in getErrorMessage and a title in getErrorTitle.
     * INTERNAL_ERROR (5) has no case of its own and takes the defaults.
     */
    public static final int UNAUTHORIZED_REQUEST = 2;
    
    public static final int INVALID_OPENID = 3;
    
    public static final int UNSUPPORTED_DOMAIN = 4;
    
    public static final int INTERNAL_ERROR = 5;
    
    public static final int INVALID_INVITATION = 6;
    
    public static final int ACCESS_DENIED = 7;
    
    public static final int EMAIL_CONFLICT = 8;
    
    public static final int DISABLE_THIRDPARTY_SIGNIN = 9;
    
    public static final int UNVERIFIED_OPENID_USER = 10;
    
    public static final int BLOCKED_EMAIL_DOMAIN = 11;
    
    public static final int ACCOUNT_LOCKED = 12;

	/**
	 * Builds the OAuth 2 authorization URL from the provider's base URL, client id and scopes
	 * (chosen by ZSService and servicename), the callback and a fresh state. fsDetails is changed
	 * in place: getState adds the secret, and a domain parameter retags the details as GAPPS. The
	 * details should therefore be stored only after this call if the callback is to compare the
	 * secret.
	 */
	public static String getProviderRedirectUrl(HttpServletRequest request, HttpServletResponse response, AccountsInternalConst.OAuth2ProviderConstants idpProvider, String oauthResponseUrl, JSONObject fsDetails) {
		String oauthProviderUrl = idpProvider.getProviderUrl();
		String zService = request.getParameter("ZSService");
		// WECHAT receives its client identifier as appid; every other provider gets client_id. For
		// example, base URL U and client X give U?response_type=code&client_id=X.
		oauthProviderUrl += "?response_type=code" + (idpProvider.name().equals(AccountsInternalConst.OAuth2ProviderConstants.WECHAT.name())?"&appid=":"&client_id=") + idpProvider.getClientID(zService,fsDetails.optString("servicename"));
		oauthProviderUrl += "&scope=" + idpProvider.getScopes(fsDetails.optString("servicename"));
		oauthProviderUrl += "&redirect_uri=" + Util.encode(oauthResponseUrl);
		// The state is appended exactly as getState returns it, without Util.encode, unlike
		// getOAuth2ReditrectUrl.
		oauthProviderUrl += "&state=" + getState(request, fsDetails);
		String prompt = request.getParameter("hideprompt");
		// The account chooser prompt is requested unless hideprompt=true is passed.
		if(!IAMUtil.isValid(prompt) || !"true".equals(prompt) ) {
			oauthProviderUrl += "&prompt=select_account";
		}
		// A domain parameter adds the hd hint and rewrites the provider and IdP entries in
		// fsDetails. A JSON failure there is only logged, and the URL still carries hd.
		String domain = request.getParameter("domain");
		if (domain != null) {
			oauthProviderUrl += "&hd=" + domain;
			try {
				fsDetails.put("provider", "GAPPS");
				fsDetails.put("zoho.idp", "googleapps.idp.example");
			}
			catch (JSONException e) {
				LOGGER.log(Level.SEVERE, "Exception while parsing JSON for the FS Provider d: " + idpProvider.name(), e);
			}
		}	
		return oauthProviderUrl;
	}

	
	/**
	 * Returns the encrypted state, or null when building the JSON or encrypting fails. The secret
	 * is a SecureRandom long in decimal, for example "-815". It goes into fsDetails under
	 * zaccounts.secret and into the state under secret, and the callback checks pass only when the
	 * two copies are equal.
	 */
	public static String getState(HttpServletRequest request, JSONObject fsDetails) {
		String random = new SecureRandom().nextLong()+"";

		try {
			fsDetails.put("zaccounts.secret", random);
			JSONObject json = new JSONObject();
			// A provider request parameter wins over the one in fsDetails. zservice is included
			// only when ZSService is present, and getOAuth2UserDetails reads it back to pick the
			// client credentials.
			String zService = request.getParameter("ZSService");
			String provider = request.getParameter("provider");
			if(!Util.isValid(provider)) {
				provider = fsDetails.optString("provider");
			}
			json.put("servicename", fsDetails.optString("servicename"));
			json.put("secret", random);
			json.put("provider", provider);
			if(Util.isValid(zService)) {
				json.put("zservice", zService);
			}
			// The ciphertext travels through the provider and returns as the state parameter,
			// which getJsonFromState decrypts with the same key.
			return CryptoUtil.encrypt(ENCRYPTIONKEY, json.toString());
		}
		catch (JSONException e) {
			LOGGER.log(Level.SEVERE, "Exception while generating state in oauth2 :: ", e);
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while generating state in oauth2 :: ", e);
		}

		return null;
	}

	/**
	 * Returns null when state is absent or fails Util.isValid, or when decryption or JSON
	 * conversion throws. verifyState treats that null as OA100.
	 */
	public static JSONObject getJsonFromState(HttpServletRequest request) {
		String state = request.getParameter("state");
		if (Util.isValid(state)) {
			try {
				String decryptString = CryptoUtil.decrypt(ENCRYPTIONKEY,  state);
				return Util.convertToJson(decryptString);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while decrypting state :: ", e);
			}

		}
		return null;
	}

	/**
	 * Compares the secret in the decrypted state with zaccounts.secret in the thread-local
	 * temp-token data. Returns true only on an exact, non-empty match and throws OA104 otherwise.
	 * A null state clears the zaccounts.secret cookie and throws OA100. Temp-token data that lacks
	 * the key makes getString throw JSONException instead.
	 */
	public static boolean verifyState(HttpServletResponse response,JSONObject json) throws IAMException, JSONException{
		if(json != null){
		   JSONObject fsJson = Util.getTempAuthTokenDataFromThreadLocal();
		   String stateFromCookie = null;
		   if( fsJson!= null){
			stateFromCookie = fsJson.getString("zaccounts.secret");
			}
			String state = json.optString("secret");
			if (Util.isValid(stateFromCookie) && Util.isValid(state) && stateFromCookie.equals(state)) 
			{				
				return true;
				
			}
			else {
				throw new IAMException(IAMException.IAMErrorCode.OA104);
			}
		}		
		else 
		{
			IAMUtil.removeCookie(response, "zaccounts.secret");
			throw new IAMException(IAMException.IAMErrorCode.OA100);
		}
	}

	/**
	 * Throws OA103 with a summary of provider, error, error_reason and error_description when the
	 * callback carries an error parameter, and returns normally otherwise. No state is checked
	 * here, and json must be non-null whenever error is present.
	 */
	public static void checkOAuth2Error(HttpServletRequest request, JSONObject json) throws IAMException{
		String error = request.getParameter("error");
		if (Util.isValid(error)) 
		{
			String provider = json.optString("provider");
			error = "Provider :: " + provider + "; Error :: " + error + "; Error Reason :: " + request.getParameter("error_reason")
			+ "; Error Description :: " + request.getParameter("error_description");
			LOGGER.log(java.util.logging.Level.SEVERE, "Oauth Access Denied Error = " + error);
			throw new IAMException(IAMException.IAMErrorCode.OA103, error);
		}
	}

	/**
	 * Returns the OAuth2 redirect URI used for the given provider.
	 */
	public static String getOAuth2CallBackUrl(String provider, HttpServletRequest request ){
		// Only a String attribute equal to "true" matches. A Boolean.TRUE attribute does not,
		// because String.equals also compares types.
		if(request.getAttribute("google.commonfs.response.redirect") != null && "true".equals(request.getAttribute("google.commonfs.response.redirect"))){
			return Util.getIAMURL()+"/goauthresponse";
		}
		else {
			// Per-provider override; for example, provider "Google" reads
			// google.oauth2.callbackurl. Token endpoints generally require redirect_uri to equal
			// the one sent on authorization, so both requests must resolve it the same way.
			String redirecturl = AccountsConfiguration.getConfiguration(provider.toLowerCase() + ".oauth2.callbackurl",null);
			if(Util.isValid(redirecturl)){
				return redirecturl;
			}
		}
		return Util.getIAMURL() + request.getContextPath() + "/accounts/oauthcallback";
	}

	/**
	 * Exchanges the authorization code for the provider's token response; impl performs the HTTP
	 * call. The provider and the optional zservice come from the decrypted state, so the client id
	 * and secret match those used to build the authorize URL. Returns null when code or provider
	 * is missing. An unknown provider name makes valueOf throw IllegalArgumentException.
	 */
	public static String getOAuth2UserDetails(HttpServletRequest request, HttpServletResponse response,JSONObject json, FSConsumerInterface impl) throws IAMException {
		String code = request.getParameter("code");
		String providerName = json.optString("provider");
		if(Util.isValid(code) && Util.isValid(providerName)) {
			String oauthResponseUrl =getOAuth2CallBackUrl(providerName,request);
			AccountsInternalConst.OAuth2ProviderConstants idpProvider = AccountsInternalConst.OAuth2ProviderConstants.valueOf(providerName.toUpperCase());
			String accessTokenUrl = idpProvider.getAccessTokenUrl();
			String requestParams = "";
			requestParams += "code=" + Util.encode(code);
			requestParams += "&client_id=" + Util.encode(idpProvider.getClientID(json.optString(ZSERVICE_JSON_PARAM),json.optString("servicename")));
			requestParams += "&client_secret=" + Util.encode(idpProvider.getClientSecret(json.optString(ZSERVICE_JSON_PARAM),json.optString("servicename")));
			requestParams += "&redirect_uri=" + Util.encode(oauthResponseUrl);
			requestParams += "&grant_type=authorization_code";
			// connection.timeout defaults to "3000". A non-numeric value makes parseInt throw
			// NumberFormatException, here and in the other token calls that read the same key.
			int connectionTimeOut= Integer.parseInt(AccountsConfiguration.getConfiguration( "connection.timeout" ,"3000" ));
			return impl.getResponseFromProvider(accessTokenUrl, requestParams, connectionTimeOut, request,response);
		}
		return null;
	}

	/**
	 * Fetches an OAuth 1 request token and returns the raw response, or null for a null provider.
	 * Yahoo sends its signed, encoded parameters as the POST body with no query string. Other
	 * providers put the signed prebase in the query string and post an empty body.
	 */
	public static String getRequestToken(HttpServletRequest request, AccountsInternalConst.OAuth1ProviderConstants provider, String servicename) {
		if (provider != null) {
			Map<String, String> headerMap = new HashMap<String, String>(1);
			String params="";			
			String queryString = "";
			if (AccountsInternalConst.OAuth1ProviderConstants.YAHOO.name().equalsIgnoreCase(provider.name())) {
				params += getYahooParams(request, provider, FSConsumerUtil.REQ_TOKEN, null, null, null);
			} else {

				String prebase = buildPrebase(request, provider,servicename);
				String signature = getSignature(prebase, provider, FSConsumerUtil.REQ_TOKEN, "",servicename);
				// The signature covers exactly this prebase, so nothing but oauth_signature may be
				// added to the query after signing.
				queryString = "?" + prebase + "&oauth_signature=" + Util.encode(signature);
			}

			int connectionTimeOut= Integer.parseInt(AccountsConfiguration.getConfiguration( "connection.timeout" ,"3000" ));
			return CSUtil.connectAndPost(provider.getRequestTokenUrl() + queryString, connectionTimeOut, params,null, headerMap, true);
		}
		return null;
	}

	/**
	 * Concatenates the epoch milliseconds and a Random long; for example, millis 1234 and long -56
	 * give "1234-56". Two calls in the same millisecond therefore still differ unless the random
	 * values repeat.
	 */
	public static String getNonce(){
		return System.currentTimeMillis() + String.valueOf(new Random().nextLong());
	}

	/**
	 * Any non-null OAuth 1 provider goes down the Yahoo path; null gives null.
	 */
	public static Map<String,String> getOAuthUserDetails(HttpServletRequest request, HttpServletResponse response, AccountsInternalConst.OAuth1ProviderConstants provider ) throws IAMException
	{
		if (provider != null ) {
			return getOauthYahooUserDetails(request, response, provider);
		}
		return null;
	}

	/**
	 * Gets a Yahoo access token, signs a profile request with it, fetches the XML profile and maps
	 * it. The guid from the token reply fills {guid} in the data URL, and getYahooSignature fills
	 * it in the signed URL. The access-token step's IAMException propagates, but failures inside
	 * the try, including OA102 from checking the profile reply, are logged and become null.
	 */
	private static Map<String,String> getOauthYahooUserDetails(HttpServletRequest request, HttpServletResponse response,AccountsInternalConst.OAuth1ProviderConstants provider) throws IAMException {
		if(provider != null) {
			Map<String, String> accessTokenMap = getOAuthYahooAccessToken(request, response, provider);
			if(accessTokenMap != null) {
				try {
					String params = getYahooParams(request, provider, FSConsumerUtil.FETCH_DATA, accessTokenMap.get("guid"), accessTokenMap.get("oauth_token"), accessTokenMap.get("oauth_token_secret"));
					String dataUrl = provider.getDataUrl();
					dataUrl = dataUrl.replace("{guid}", accessTokenMap.get("guid"));
					dataUrl += "?" + params;
					int connectionTimeOut= Integer.parseInt(AccountsConfiguration.getConfiguration( "connection.timeout" ,"3000" ));
					String responseDoc = CSUtil.connectAndGet(dataUrl, connectionTimeOut, true);
					checkOAuthError(provider, responseDoc);
					return getOAuthYahooDataMap(responseDoc);
				}
				catch (Exception ex) {
					LOGGER.log(Level.SEVERE, "Exception while fetching data for Yahoo :: ", ex);
				}
			}
		}
		return null;
	}

	/**
	 * Stores response_api in the sign-in temp token. With updateData, the token named by the
	 * _iamtt cookie is overwritten in place. Otherwise a new token is generated and its digest set
	 * as the _iamtt cookie for the temp-token validity. Failures are only logged, so callers
	 * cannot tell whether the data was stored.
	 */
	public static void setDataInDigest(String response_api, HttpServletRequest request, HttpServletResponse response, boolean updateData) {
		String digest = IAMUtil.getCookie(request, "_iamtt");
		try {
			if(updateData) {
				updateFSData(digest, response_api);
			}
			else {
				digest = setFSData(response_api, request);
				IAMUtil.addCookie(response, "_iamtt", digest, Util.getTempTokenValidity(), true);
			}
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error while setting data in digest", e);
		}
	}

	/**
	 * getReturnUrl calls this only after authentication succeeds, so a failed attempt keeps its
	 * stored details.
	 */
	public static void clearDataFromDigest(HttpServletRequest request, HttpServletResponse response) {
		Util.clearTempToken(request, response, AccountsConstants.TokenType.fs);
	}

	public static boolean checkOAuthError(AccountsInternalConst.OAuth1ProviderConstants provider, String responseString) throws IAMException {
		return checkOAuthError(provider.name(), responseString);
	}

	/**
	 * Any response containing "Failed" or "oauth_problem" is logged and raises OA102. Whenever the
	 * method returns, the result is false. responseString must be non-null.
	 */
	public static boolean checkOAuthError(String providerName, String responseString) throws IAMException {
		if (responseString.contains("Failed") || responseString.contains("oauth_problem")) {
			LOGGER.log(Level.SEVERE, "Problem while connecting in OAuth for the provider :: " + providerName + "; Error :: " + responseString);
			throw new IAMException(IAMException.IAMErrorCode.OA102);
		}
		return false;
	}

	/**
	 * Builds the Yahoo OAuth 1 parameter string in a fixed order: callback (request token only),
	 * consumer key, nonce, token when given, then verifier (access token only). The HMAC covers
	 * only those parameters. Signature method, signature, timestamp and version are appended
	 * afterwards, and the whole joined string, separators included, passes through Util.encode
	 * once. Returns null for a null provider.
	 */
	@SuppressWarnings("deprecation")
	private static String getYahooParams(HttpServletRequest request, AccountsInternalConst.OAuth1ProviderConstants provider, String operation, String guid, String oauthToken, String oAuthTokenSecret) {
		if( provider != null ) {
			String params="";
			if (REQ_TOKEN.equalsIgnoreCase(operation)) {
				String oauthResponseUrl = getOAuthServiceUrl(request);
				params += "oauth_callback=" + oauthResponseUrl;
				params += "&";
			}
			params += "oauth_consumer_key=" + Util.encode(provider.getConsumerKey());
			params += "&oauth_nonce=" + getNonce();
			if (Util.isValid(oauthToken)) {
				params += "&oauth_token=" + oauthToken;
			}
			if (ACCESS_TOKEN.equalsIgnoreCase(operation)) {
				String oauthVerfier = request.getParameter("oauth_verifier");
				if (Util.isValid(oauthVerfier)) {
					params += "&oauth_verifier=" + oauthVerfier;
				}
			}
			// Signing happens here, before the remaining parameters are added, so moving these
			// lines changes what the signature covers.
			String signature = getYahooSignature(provider, params, operation, oAuthTokenSecret, guid);
			params += "&oauth_signature_method=" + provider.getSignMethod();
			params += "&oauth_signature=" + signature;
			String timeStamp = String.valueOf(System.currentTimeMillis()/1000);
			params += "&oauth_timestamp=" + timeStamp;
			params += "&oauth_version=1.0";
			params = Util.encode(params);
			return params;
		}
		return null;
	}

	/**
	 * Builds the OAuth 1 base string METHOD&enc(url)&enc(params) and signs it with HMAC-SHA1 under
	 * consumerSecret&tokenSecret, returning Base64. With no token secret the key ends in "&"; for
	 * example, secret "cs" gives key "cs&". For fetch_data the {guid} placeholder is replaced
	 * first, so the signed URL matches the fetched one. Errors are logged and give null.
	 */
	private static String getYahooSignature(AccountsInternalConst.OAuth1ProviderConstants provider, String params, String operation, String oAuthTokenSecret, String guid) {
		if (provider != null) {
			try {
				String baseString = provider.getMethod(operation);
				String requrl = provider.getRequestUrl(operation);
				if (FETCH_DATA.equals(operation) && Util.isValid(guid)) {
					requrl = requrl.replace("{guid}", guid);
				}
				baseString += "&" + Util.encode(requrl);
				baseString += "&" + Util.encode(params);
				String signingKey = provider.getConsumerSecret();
				signingKey += "&" + (Util.isValid(oAuthTokenSecret) ? oAuthTokenSecret : "");
				// Both the key and the base string use the platform default charset through
				// getBytes().
				SecretKeySpec key = new SecretKeySpec(signingKey.getBytes(),"HmacSHA1");
				Mac mac = Mac.getInstance(key.getAlgorithm());
				mac.init(key);
				byte[] signature = mac.doFinal(baseString.getBytes());
				return new String(org.apache.commons.codec.binary.Base64.encodeBase64(signature));
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, "Exception while generating yahoo signature ::", ex);
			}
		}
		return null;
	}

	/**
	 * Reads the encrypted token secret from the oauth_sec cookie, decrypts it, and expires the
	 * cookie (empty value, age -1) so it is used once. It signs an access-token request with the
	 * callback's oauth_token and oauth_verifier, then maps the form-encoded reply to oauth_token,
	 * oauth_token_secret and guid. An error reply throws OA102, an empty reply gives null, and an
	 * empty map is logged but still returned.
	 */
	private static Map<String, String> getOAuthYahooAccessToken(HttpServletRequest request, HttpServletResponse response, AccountsInternalConst.OAuth1ProviderConstants provider) throws IAMException {
		if(provider != null) {
			String oauthTokenSecret = IAMUtil.getCookie(request, OAUTH_SECRET_PARAM);
			if(Util.isValid(oauthTokenSecret)) {
				try {
					oauthTokenSecret = CryptoUtil.decrypt(ENCRYPTIONKEY, oauthTokenSecret);
				}
				catch (Exception ex) {
					LOGGER.log(Level.SEVERE,"exception while decrypting secret token :: ", ex);
				}
				IAMUtil.addCookie(response, OAUTH_SECRET_PARAM, "", -1, false);
			}
			String oauthToken = request.getParameter("oauth_token");
			String params = getYahooParams(request, provider, ACCESS_TOKEN, null, oauthToken, oauthTokenSecret);

			int connectionTimeOut= Integer.parseInt(AccountsConfiguration.getConfiguration( "connection.timeout" ,"3000" ));
			String accessTokenString = CSUtil.connectAndPost(provider.getAccessTokenUrl(),connectionTimeOut, params, null, true);
			checkOAuthError(provider,accessTokenString);
			if(Util.isValid(accessTokenString)) {
				Map<String, String> map = new HashMap<String, String>(2);
				// Splits a reply such as "a=1&b=2" into pairs. Keys match without regard to case,
				// and unrecognised keys are ignored.
				String[] responseParams = accessTokenString.split("&");
				for (String param : responseParams) {
					String[] eachParamArray = param.split("=");
					if ("oauth_token".equalsIgnoreCase(eachParamArray[0])) {
						map.put("oauth_token",eachParamArray[1]);
					}
					else if ("oauth_token_secret".equalsIgnoreCase(eachParamArray[0])) {
						map.put("oauth_token_secret",eachParamArray[1]);
					}
					else if ("xoauth_yahoo_guid".equalsIgnoreCase(eachParamArray[0])) {
						map.put("guid",eachParamArray[1]);
					}
				}
				if(map.size() == 0) {
					LOGGER.log(Level.SEVERE,"Error while getting access token for Yahoo :: " + accessTokenString);
				}
				return map;
			}
		}
		return null;
	}

	/**
	 * Parses the profile XML with SecurityUtil's builder and reads the first profile element.
	 * Non-empty guid, imageUrl, givenName, familyName and lang become uid, picture_url,
	 * first_name, last_name and language. An image URL containing yimg.com is dropped. Returns
	 * null when there is no profile element; otherwise the map always carries provider YAHOO.
	 */
	private static Map<String, String> getOAuthYahooDataMap(String responseDoc) throws ParserConfigurationException, SAXException, IOException {

		InputStream responseStream = new ByteArrayInputStream(responseDoc.getBytes(AccountsConstants.CharacterEncoding.UTF_8.getValue()));
		DocumentBuilder documentBuilder = SecurityUtil.getDocumentBuilder();
		Document document = documentBuilder.parse(responseStream);
		document.getDocumentElement().normalize();
		Node personAttr = document.getElementsByTagName("profile").item(0);
		if (personAttr != null) {
			Map<String, String> dataMap = new HashMap<String, String>();
			dataMap.put(OAUTH_PROVIDER, AccountsInternalConst.OAuth1ProviderConstants.YAHOO.name());
			Element person = (Element) personAttr;
			Node yahoo_uid = person.getElementsByTagName("guid").item(0);
			if (yahoo_uid != null && Util.isValid(yahoo_uid.getTextContent())) {
				dataMap.put(OAUTH_USER_ID, yahoo_uid.getTextContent());
			}
			Node picture_url = person.getElementsByTagName("imageUrl").item(0);
			if (picture_url != null && Util.isValid(picture_url.getTextContent()) && !picture_url.getTextContent().contains("yimg.com")) {
				dataMap.put(OAUTH_PIC_URL, picture_url.getTextContent());
			}
			Node firstName = person.getElementsByTagName("givenName").item(0);
			if (firstName != null && Util.isValid(firstName.getTextContent())) {
				dataMap.put(FSConsumerUtil.OAUTH_FIRST_NAME, firstName.getTextContent());
			}
			Node lastName = person.getElementsByTagName("familyName").item(0);
			if (lastName != null && Util.isValid(lastName.getTextContent())) {
				dataMap.put(FSConsumerUtil.OAUTH_LAST_NAME, lastName.getTextContent());
			}

			Node language = person.getElementsByTagName("lang").item(0);
			if( language!= null && Util.isValid(language.getTextContent()) ) {
				dataMap.put(FSConsumerUtil.OAUTH_LANGUAGE, language.getTextContent());
			}				

			// Only email entries whose primary child parses as true contribute. If several are
			// primary, the last one processed replaces the earlier ones in the map.
			NodeList emailsList = person.getElementsByTagName("emails");
			if (emailsList != null && emailsList.getLength() > 0) {
				Node nNode;
				for (int iterator = 0; iterator < emailsList.getLength(); iterator++) {
					Element emailEntry = (Element) emailsList.item(iterator);
					if (emailEntry.getNodeType() == Node.ELEMENT_NODE) {
						nNode = emailEntry.getElementsByTagName("primary").item(0);
						boolean isPrimary = false;
						if (nNode != null) {
							isPrimary = Boolean.parseBoolean(nNode.getTextContent());
						}
						if (isPrimary) {
							Element email = (Element) emailEntry.getElementsByTagName("handle").item(0);
							if (email != null && Util.isValid(email.getTextContent())) {
								dataMap.put(OAUTH_EMAIL_ID, email.getTextContent());
							}
						}
					}
				}
			}
			return dataMap;
		}
		return null;
	}

	/**
	 * Builds the OAuth 1 parameter string used both as signature input and as the query string.
	 * Keys appear in alphabetical order, as OAuth 1 signature bases require sorted parameters, so
	 * any new key must be inserted in order. getOAuth1AccessToken appends oauth_verifier last,
	 * which still sorts after oauth_token. oauth_version is not included.
	 */
	public static String buildPrebase(HttpServletRequest request, String consumerKey, String signMethod) {
		String prebase = "oauth_callback=" + Util.encode(getOAuthServiceUrl(request));
		prebase += "&oauth_consumer_key=" + Util.encode(consumerKey);
		prebase += "&oauth_nonce=" + Util.encode(getNonce());
		prebase += "&oauth_signature_method=" + Util.encode(signMethod);
		prebase += "&oauth_timestamp=" + Util.encode(String.valueOf(System.currentTimeMillis() / 1000));
		// A token stored as a request attribute takes priority over the oauth_token callback
		// parameter; getOAuth1AccessToken stores the access token there.
		if (Util.isValid(request.getAttribute("oauth_token"))) {
			prebase += "&oauth_token=" + Util.encode((String) request.getAttribute("oauth_token"));
		}
		else if (Util.isValid(request.getParameter("oauth_token"))) {
			prebase += "&oauth_token=" + Util.encode(request.getParameter("oauth_token"));
		}
		return prebase;
	}

	/**
	 * The servicename from the thread-local temp token, or null when absent, picks the consumer
	 * key.
	 */
	public static String buildPrebase(HttpServletRequest request, AccountsInternalConst.OAuth1ProviderConstants provider) {
		String serviceName = null;
		JSONObject jobj = Util.getTempAuthTokenDataFromThreadLocal();
		if(jobj != null && jobj.has("servicename")) {
			serviceName = jobj.optString("servicename");
		}
		return buildPrebase(request,provider,serviceName);
	}
	
	/**
	 * Same order and rules as the consumerKey overload, but the consumer key is chosen per service
	 * name. Returns null for a null provider.
	 */
	public static String buildPrebase(HttpServletRequest request, AccountsInternalConst.OAuth1ProviderConstants provider,String serviceName) {
		if (provider != null ) {
			String prebase = "oauth_callback=" + Util.encode(getOAuthServiceUrl(request));
			prebase += "&oauth_consumer_key=" + Util.encode(provider.getConsumerKey(serviceName));
			prebase += "&oauth_nonce=" + Util.encode(getNonce());
			prebase += "&oauth_signature_method=" + Util.encode(provider.getSignMethod());
			prebase += "&oauth_timestamp=" + Util.encode(String.valueOf(System.currentTimeMillis() / 1000));
			if (Util.isValid(request.getAttribute("oauth_token"))) {
				prebase += "&oauth_token=" + Util.encode((String) request.getAttribute("oauth_token"));
			}
			else if (Util.isValid(request.getParameter("oauth_token"))) {
				prebase += "&oauth_token=" + Util.encode(request.getParameter("oauth_token"));
			}
			return prebase;
		}
		return null;
	}

	/**
	 * Looks up servicename from the thread-local temp token (null if absent) and delegates. The
	 * service name selects the consumer secret, which should pair with the consumer key that
	 * buildPrebase chose for the same service.
	 */
	public static String getSignature(String prebase, AccountsInternalConst.OAuth1ProviderConstants provider, String operation, String accessTokenSecret) {
		if( provider!= null) {
			String serviceName = null;
			JSONObject jobj = Util.getTempAuthTokenDataFromThreadLocal();
			if(jobj != null) {
				serviceName = jobj.optString("servicename",null);
			}
			return getSignature(prebase, provider, operation, accessTokenSecret, serviceName);
		}
		return null;
	}
	
	/**
	 * Resolves the method and request URL for the operation and the consumer secret for the
	 * service, then signs.
	 */
	public static String getSignature(String prebase, AccountsInternalConst.OAuth1ProviderConstants provider, String operation, String accessTokenSecret,String serviceName) {
		if (provider != null ) {
			return getSignature(prebase,provider.getMethod(operation),provider.getRequestUrl(operation),provider.getConsumerSecret(serviceName),accessTokenSecret);
		}
		return null;
	}

	/**
	 * Shared HMAC-SHA1 signer: base = method & enc(requestURL) & enc(prebase), and key =
	 * consumerSecret & accessTokenSecret; the result is Base64. For example, method POST, URL U
	 * and prebase P give "POST&" + enc(U) + "&" + enc(P). String concatenation turns a null
	 * accessTokenSecret into the text null, so pass "" when there is no token secret. Failures
	 * return null.
	 */
	public static String getSignature(String prebase, String method, String requestURL,String consumerSecret,String accessTokenSecret) {
		try {
			String base = method + "&" + Util.encode(requestURL) + "&" + Util.encode(prebase);
			Mac mac = Mac.getInstance("HmacSHA1");
			byte[] keybytes = (consumerSecret + "&" + accessTokenSecret).getBytes();
			SecretKey key = new SecretKeySpec(keybytes, "HmacSHA1");
			mac.init(key);
			return new String((new Base64()).encode(mac.doFinal(base.toString().getBytes())));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error while generating signature :: ", e);
		}
		return null;
	}

	/**
	 * Exchanges an OAuth 1 request token and verifier for an access token, posting with all signed
	 * parameters in the query string and no body. The result is only available through the request
	 * attributes oauth_token and oauth_token_secret. Because buildPrebase prefers that attribute,
	 * later signing in the same request uses the access token. Missing values are logged, not
	 * thrown.
	 */
	public static void getOAuth1AccessToken(HttpServletRequest request, AccountsInternalConst.OAuth1ProviderConstants provider) {
		JSONObject fsJson = null;
		if(IAMUtil.isValid(request.getAttribute("token_details"))){
			fsJson = (JSONObject)request.getAttribute("token_details");
		}
		String oauthTokenSecret = null;
		try {
			if (fsJson != null) {
				oauthTokenSecret = fsJson.optString(FSConsumerUtil.OAUTH_SECRET_PARAM);
				// If decryption throws, oauthTokenSecret keeps the value read from fsJson and
				// signing still proceeds with it.
				oauthTokenSecret = CryptoUtil.decrypt(FSConsumerUtil.ENCRYPTIONKEY, oauthTokenSecret);				
			}
		} catch (Exception e) {			
			LOGGER.log(Level.SEVERE, "Unable to retreive oauthTokenSecret");
		}
		// oauth_verifier is appended after the sorted prebase, which keeps the sorted order, and
		// it is part of what gets signed. It is added without Util.encode.
		String prebase = buildPrebase(request, provider) + "&oauth_verifier=" +  request.getParameter("oauth_verifier");
		String signature = getSignature(prebase, provider, "access_token", oauthTokenSecret);

		int connectionTimeOut= Integer.parseInt(AccountsConfiguration.getConfiguration( "connection.timeout" ,"3000" ));
		String accessTokenString = CSUtil.connectAndPost(provider.getAccessTokenUrl() + "?" + prebase + "&oauth_signature=" + Util.encode(signature), connectionTimeOut, null,null,null, true); 
		String oauth_token = "", oauth_token_secret = "";
		if (Util.isValid(accessTokenString)) {
			String[] responseParams = accessTokenString.split("&");
			for (String param : responseParams) {
				String[] eachParamArray = param.split("=");
				if ("oauth_token".equalsIgnoreCase(eachParamArray[0])) {
					oauth_token =  eachParamArray[1];
					request.setAttribute("oauth_token", eachParamArray[1]);
				}
				else if ("oauth_token_secret".equalsIgnoreCase(eachParamArray[0])) {
					oauth_token_secret =  eachParamArray[1];
					request.setAttribute("oauth_token_secret", eachParamArray[1]);
				}
			}
		}
		if(!Util.isValid(oauth_token) || !Util.isValid(oauth_token_secret) ){
			LOGGER.log(Level.SEVERE,"Error while getting access token for {0} :: {1}",new String[]{provider.toString(),accessTokenString});
		}
	}

	public static String getOAuthServiceUrl(HttpServletRequest request) {
		String uri = "/accounts/oauthcallback";
		// The TWITTER_reauth request attribute switches the callback to the Twitter relogin path.
		if(request.getAttribute("TWITTER_reauth") != null && Boolean.valueOf(String.valueOf(request.getAttribute("TWITTER_reauth")))){
			uri ="/twitter/relogin/oauthcallback";
		}
		return Util.getIAMURL() + request.getContextPath() + uri;
	}

	/**
	 * Instantiates the implementation class by name through its no-argument constructor and stores
	 * it under that name, replacing any entry already there. The map must already exist, which
	 * getFSConsumerImpl ensures first. Reflection or cast failures propagate to that caller.
	 */
	private static synchronized FSConsumerInterface setConumerObj(AccountsInternalConst.OAuthProvider oauthImpl) throws Exception {
		FSConsumerInterface consumerObj = (FSConsumerInterface) Class.forName(oauthImpl.getImplementationClass()).newInstance();
		oAuthConsumerImplObjects.put(oauthImpl.getImplementationClass(), consumerObj);
		return consumerObj;
	}

	/**
	 * Returns the cached consumer for the provider's implementation class. The map is created on
	 * first use with double-checked locking on the volatile field, and each instance is created on
	 * its first request. Providers sharing an implementation class share one instance, so any
	 * state it keeps is shared across requests. Returns null for a null provider or when loading
	 * fails.
	 */
	public static FSConsumerInterface getFSConsumerImpl(AccountsInternalConst.OAuthProvider oauthImpl) {
		try {
			if(oauthImpl == null) {
				return null;
			}
			if(oAuthConsumerImplObjects == null ) {
				synchronized (FSConsumerUtil.class) {
					if(oAuthConsumerImplObjects == null) {
						oAuthConsumerImplObjects =  new ConcurrentHashMap<String, Object>();
					}
				}
			}
			FSConsumerInterface consumerObj = (FSConsumerInterface) oAuthConsumerImplObjects.get(oauthImpl.getImplementationClass());
			if(consumerObj == null) {
				consumerObj = setConumerObj(oauthImpl);
			}
			return consumerObj;
		}
		catch (Exception e) {
			// oauthImpl is non-null here because the null case returned earlier.
			LOGGER.log(Level.SEVERE, "Federated Signin Exception while resolving Consumer class {0}", oauthImpl.name());
			return null;
		}
	}

	/**
	 * Resolves the local user for a provider's user-detail map, or returns null; null details also
	 * give null. An unknown open id with a tenant id goes to updateOpenIdDetails. A known open id
	 * for the same IdP yields its user after a permission check and an email update, plus a
	 * migration into zaid with userRole when the orgs differ. With the username check enabled, an
	 * unknown open id may still match an account by conflict username, which is then linked.
	 */
	public static AccountsProto.Account.User handleFederatedSigninUserDetails(HttpServletResponse response, Map<String, String> userDetails, FSConsumerInterface impl, ServletContext context, String zaid, int userRole) throws ResourceException, ServletException, Exception {
		if(userDetails == null){
			return null;
		}
		String inputEmail = userDetails.get(FSConsumerUtil.OAUTH_EMAIL_ID);
		String openId = userDetails.get(FSConsumerUtil.OAUTH_USER_ID);
		AgentResourceProto.ZAID.ZUID.SystemOpenId existingOpenId = OpenIDUtil.getOpenId(openId);
		String tenantId = userDetails.get(FSConsumerUtil.OAUTH_TENANT_ID);
		AccountsConstants.IdentityProvider idProviderConstants = impl.getIdentityProvider();		
		AccountsProto.Account.User protouser = null;
		// Any IdP with a non-empty tid and an unknown open id ends here. The middle name is passed
		// as null.
		if (existingOpenId == null  && IAMUtil.isValid(tenantId)) {
			protouser = OpenIDUtil.updateOpenIdDetails(inputEmail, openId, tenantId,userDetails.get(FSConsumerUtil.OAUTH_FIRST_NAME), null, userDetails.get(FSConsumerUtil.OAUTH_LAST_NAME), idProviderConstants.dbValue());
			return protouser;
		}
		else {
			//Update the userid present for the WECHAT's openid
			if(existingOpenId == null && AccountsConstants.IdentityProvider.WECHAT == idProviderConstants) {
				// OAUTH_OPEN_ID is looked up as an existing open id. If found, its record is
				// rewritten to the uid with the placeholder email, and the lookup by uid is
				// repeated so the known-user branch below can run.
				AgentResourceProto.ZAID.ZUID.SystemOpenId update = OpenIDUtil.getOpenId(userDetails.get(FSConsumerUtil.OAUTH_OPEN_ID));
				if(update != null) {
					CSPersistenceAPIImpl.updateOpenId(update.getOpenId(), userDetails.get(FSConsumerUtil.OAUTH_USER_ID), new StringBuilder().append( userDetails.get(FSConsumerUtil.OAUTH_USER_ID) ).append( '@' ).append( idProviderConstants.name() ).append( FSConsumerUtil.OPENID_SUFFIX ).append( ".com" ).toString(), update.getParent().getZaid(), update.getZuid(), idProviderConstants.dbValue());
					existingOpenId = OpenIDUtil.getOpenId(userDetails.get(FSConsumerUtil.OAUTH_USER_ID));
				}
			}
			// A known open id registered under a different IdP matches neither this branch nor the
			// username branch, and the method returns null.
			if (existingOpenId != null && existingOpenId.getIdp() == idProviderConstants.dbValue()) {
				// U141 is raised when the account is not allowed ENABLED_THIRDPARTY_SIGNIN, and it
				// carries the account's org id.
				if(existingOpenId != null && !Util.AUTHAPI.isUserAllowed(IAMUtil.getLong(existingOpenId.getZuid()), "ENABLED_THIRDPARTY_SIGNIN")) {
					throw new IAMException(IAMException.IAMErrorCode.U141, existingOpenId.getParent().getZaid());
				}
				if(Util.isValid(inputEmail)) {
					protouser = OpenIDUtil.updateOpenIDEmail(existingOpenId.getParent().getZaid(),existingOpenId.getZuid(),inputEmail,existingOpenId.getEmailId(),userDetails.get(FSConsumerUtil.OAUTH_USER_ID), idProviderConstants.dbValue());
				}
				else {
					protouser = OpenIDUtil.getUserWithSubResource(existingOpenId.getParent().getZaid(), existingOpenId.getZuid());
				}
				// Migration runs only when a target zaid is given and differs from the user's
				// current org. Its IAMException is rethrown as Z101 with the original message.
				if (protouser!= null && zaid != null && !protouser.getParent().getZaid().equals(zaid)) {
					try {
						protouser = OpenIDUtil.migrateUserToOrg(zaid, protouser.getZuid(), userRole);
					}
					catch (IAMException e) {
						throw new IAMException(IAMException.IAMErrorCode.Z101, e.getMessage());
					}
				}
				return protouser;
			}
			else if(existingOpenId == null && AccountsConfiguration.ENABLE_USERNAME_CHECK_IN_BAIHUI_FS.toBooleanValue() ) {
				String username = userDetails.get(FSConsumerUtil.OAUTH_USERNAME);
				if(Util.isValid(username)) {
					// For example, username "user1" with provider "7" looks up "user1_OAUTH_7".
					// The same provider entry is passed through IAMUtil.getInt as the IdP value
					// for the new open id.
					username = username.concat(FSConsumerUtil.OAUTH_CONFILCT_USERNAME_SEPERATOR).concat(userDetails.get(FSConsumerUtil.OAUTH_PROVIDER));
					User user = Util.USERAPI.getUser(username);
					if(user != null) {
						String email = new StringBuilder().append( userDetails.get(FSConsumerUtil.OAUTH_USER_ID) ).append( '@' ).append( idProviderConstants.name() ).append( FSConsumerUtil.OPENID_SUFFIX ).append( ".com" ).toString();
						OpenIDUtil.addOpenId(user.getZaid(), String.valueOf(user.getZUID()), email, userDetails.get(FSConsumerUtil.OAUTH_USER_ID), IAMUtil.getInt(userDetails.get(FSConsumerUtil.OAUTH_PROVIDER)));
						protouser = OpenIDUtil.getUserWithSubResource(user.getZaid(), String.valueOf(user.getZUID()));
						return protouser;
					}
				}
			}

		}	
		return null;
	}

	/**
	 * Reads the comma-separated configuration list built from the IdP name. Returns true when the
	 * list contains all or the lower-cased service name. Entries are neither trimmed nor
	 * lower-cased, so "crm,desk" matches service "CRM", but "crm, desk" does not match "desk".
	 * servicename must be non-null.
	 */
	private static boolean isCacheNeeded(AccountsConstants.IdentityProvider idp,String servicename){
		List<String> valueList = Arrays.asList(AccountsConfiguration.getConfiguration( idp.name().toLowerCase() + ".offline.credetial.needed.services","").split(","));
		return valueList.contains("all") || valueList.contains(servicename.toLowerCase());
	}

	/**
	 * Chooses the next page after a provider has returned user details. Token details come from
	 * the token_details attribute, else the handshake state fsjson, else the fs_native_token
	 * thread-local. A known open id for this IdP signs in through getReturnURL, and so does an
	 * email whose open-id record for this IdP can be re-keyed. Otherwise, outside
	 * re-authentication, the result is the verify page, the account-creation path, a remote
	 * redirect, or the create-or-associate page.
	 */
	public static String getReturnUrl(HttpServletRequest request, HttpServletResponse response, JSONObject responseJson, Map<String, String> userDetails,  FSConsumerInterface impl, ServletContext context, AccountsProto.Account.User user, boolean fromDiffDep, boolean reAuth) throws ResourceException, ServletException, Exception{

		String pic = userDetails.get(FSConsumerUtil.OAUTH_PIC_URL);
		JSONObject tokenDetails = null;
		if(IAMUtil.isValid(request.getAttribute("token_details"))){
			tokenDetails = (JSONObject)request.getAttribute("token_details");
		}
	
		if(tokenDetails == null)
		{
			if (DCLHandshakeAction.getFromState("fsjson") != null) {
				tokenDetails = new JSONObject(DCLHandshakeAction.getFromState("fsjson"));
			} else if (ThreadLocalObjects.getThreadLocal("fs_native_token") != null) {
				tokenDetails = (JSONObject) ThreadLocalObjects.getThreadLocal("fs_native_token");
			}
		}

		String servicename = tokenDetails.optString("servicename", "");
		String serviceurl = tokenDetails.optString("serviceurl");
		String inputEmail = userDetails.get(FSConsumerUtil.OAUTH_EMAIL_ID);
		AgentResourceProto.ZAID.ZUID.SystemOpenId existingOpenId = OpenIDUtil.getOpenId(userDetails.get(FSConsumerUtil.OAUTH_USER_ID));
		AccountsConstants.IdentityProvider idProviderConstants = impl.getIdentityProvider();

		// Twitter may return no email, so an email request attribute set earlier is used instead.
		if(!Util.isValid(inputEmail) && AccountsInternalConst.OAuth1ProviderConstants.TWITTER.name().equals(userDetails.get(FSConsumerUtil.OAUTH_PROVIDER))) {
			inputEmail	=  request.getAttribute("email") != null ? (String)request.getAttribute("email") : null;
		}
		
		// These attributes feed the pages returned further down, including the JSPs chosen at the
		// end.
		request.setAttribute("inputEmail", inputEmail);
		request.setAttribute("servicename",servicename);
		request.setAttribute("serviceurl", serviceurl);
		String load_ifr = tokenDetails.optString("load_ifr");
		if(Util.isValid(load_ifr)){
			request.setAttribute("load_ifr", load_ifr);
		}
		
		// The SAML check needs a user: the one passed in when present, otherwise a lookup by
		// email. With neither, getSAMLAuthDomainForUser receives null.
		User usr =null;
		if(user != null) {
			usr = Util.USERAPI.getUser(IAMUtil.getLong(user.getZuid()));
		} else if(Util.isValid(inputEmail)) {
			usr = Util.USERAPI.getUser(inputEmail);
		}
		AccountsProto.Account.AuthDomain.Saml saml = Util.getSAMLAuthDomainForUser(usr);
		 // A SAML-enabled auth domain blocks federated sign-in unless its
		 // ALLOW_FEDERATED_SIGNIN_FOR_SAML_USERS policy value is "true", in any case.
		 if(saml != null && saml.getIsSamlEnabled()){
			 AccountsProto.Account.AuthDomain.AuthDomainPolicy authDomainPolicy = RestProtoUtil.GET(Accounts.getAuthDomainPolicyURI(usr.getZaid(), saml.getParent().getDomainName(),"ALLOW_FEDERATED_SIGNIN_FOR_SAML_USERS")); 
			 if( authDomainPolicy == null || !"true".equalsIgnoreCase(authDomainPolicy.getPolicyValue())){
			 	LOGGER.log(Level.WARNING,"Exception occured while Saml user comming via Federated Sign-in" +inputEmail);
			 	request.setAttribute("ERROR_MESSAGE", Util.getI18NMsg(request, "IAM.SAML.USER.COMING.VIA.FEDERATED.SIGNIN"));
			 	return "/ui/unauth/samlerror.jsp";
			 }
		 }
		
		
		
		if(!BeanProxy.isCacheEnabled()){
			LOGGER.log(Level.WARNING,"@@@Federated memcache is disabled. Failed to load data into redis cache. InputEmail ::"+inputEmail);
		}
		else {
			// Offline credentials are cached only for an already resolved user, and only when the
			// email is valid or the IdP is Twitter, which keys by an empty email. The service must
			// also pass isCacheNeeded.
			if(user != null && (Util.isValid(inputEmail) || idProviderConstants.dbValue() == AccountsConstants.IdentityProvider.TWITTER.dbValue()) && isCacheNeeded(idProviderConstants, servicename)){
				if(userDetails.get(FSConsumerUtil.OAUTH_OFFLINE_CREDENTIALS) != null){
					LOGGER.log(Level.FINE,"@@@@Federated Inside cache condition block. InputEmail ::"+inputEmail);
					MemCacheInternalUtil.putString(MemCacheConstants.OPTIONAL_POOL, MemCacheConstants.getFederatedSigninTokenKey(user.getZuid(),(idProviderConstants.dbValue() == AccountsConstants.IdentityProvider.TWITTER.dbValue() ? "" : inputEmail),idProviderConstants.dbValue()),userDetails.get(FSConsumerUtil.OAUTH_OFFLINE_CREDENTIALS));
				}
				else {
					LOGGER.log(Level.WARNING,"@@@Federated Failed to load into redis cache. Offline Credentials are missing. InputEmail ::"+inputEmail);
				}
			}
		}
		// For a known open id of this IdP, a present user signs in. Without a user, the fs temp
		// token is cleared and the flow restarts at /signin.
		if(existingOpenId != null && existingOpenId.getIdp() == idProviderConstants.dbValue()){
			if(user != null) {
				return getReturnURL(request, response, user, servicename, serviceurl, context, idProviderConstants, userDetails.get(OAUTH_TENANT_ID), reAuth);
				}
			else 
			{
				LOGGER.log(Level.SEVERE,"Federated Signin Exception : User Object is null for the FS User {0}" ,responseJson);
				FSConsumerUtil.clearDataFromDigest(request, response);
				return "/signin";
			}
		}
		else {
			// If the email's user has an open-id record for this IdP with this email, a new record
			// with the provider uid is added and the old one deleted before signing in. The next
			// sign-in then matches by open id.
			AgentResourceProto.ZAID.ZUID.Email emailObject = OpenIDUtil.getEmail(inputEmail);
			if(emailObject != null) {
				AccountsProto.Account.AuthDomain.OpenId sysopenID = Accounts.getOpenIdURI(emailObject.getParent().getZaid(), AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.OPENID.ZUID,emailObject.getZuid()).and(new Criteria(Accounts.RESOURCE.OPENID.IDP,Integer.valueOf(idProviderConstants.dbValue()))).and(new Criteria(Accounts.RESOURCE.OPENID.EMAIL_ID,inputEmail))).build().GET();
				if(sysopenID != null) {
					OpenIDUtil.addOpenId(emailObject.getParent().getZaid(), sysopenID.getZuid(), inputEmail, userDetails.get(FSConsumerUtil.OAUTH_USER_ID), sysopenID.getIdp());
					Accounts.getOpenIdURI(emailObject.getParent().getZaid(), AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME, sysopenID.getOpenId()).DELETE();
					AccountsProto.Account.User userObj = OpenIDUtil.getUserWithSubResource(emailObject.getParent().getZaid(), emailObject.getZuid());
					return getReturnURL(request, response, userObj, servicename, serviceurl, context, idProviderConstants, userDetails.get(OAUTH_TENANT_ID), reAuth);
				}
			}
			// Re-authentication that reaches this point has no account to resolve and returns
			// null.
			if(!reAuth){
				// The default image is shown when the provider gave no picture.
				request.setAttribute("default_profile_image", !Util.isValid(pic));
				request.setAttribute("picture_url", pic);
				request.setAttribute(FSConsumerUtil.OAUTH_NAME, userDetails.get(FSConsumerUtil.OAUTH_NAME));
				request.setAttribute("provider", idProviderConstants.name());
				request.setAttribute("isEmailNeeded", inputEmail == null);
				if(emailObject != null) {
					// U141 carries the org id when the email's account is not allowed
					// ENABLED_THIRDPARTY_SIGNIN.
					if(!Util.AUTHAPI.isUserAllowed(emailObject.getEmailId(), "ENABLED_THIRDPARTY_SIGNIN")) {
						throw new IAMException(IAMException.IAMErrorCode.U141, emailObject.getParent().getZaid() );
					}
					user = OpenIDUtil.getUserWithSubResource(emailObject.getParent().getZaid(), emailObject.getZuid());
					
					request.setAttribute("emailId", inputEmail);
					request.setAttribute("isZohoIDP", true);
					// A code is mailed when the user's IdP is another provider or the user has no
					// password, and the IdP flag attribute set above is switched to false.
					if(user.getIdp() != AccountsConstants.IdentityProvider.ZOHO.dbValue() || !user.hasPassword()) {
						sendConfirmationMail(request, response, userDetails.get(FSConsumerUtil.OAUTH_NAME), inputEmail, responseJson);
						request.setAttribute("isZohoIDP", false);
					}
					request.setAttribute("default_profile_image", !Util.isValid(pic));
					request.setAttribute("associateAccount", true);
					// With fromDiffDep, the details, now holding the verification code, are also
					// written to a newly generated temp token and _iamtt cookie.
					if(fromDiffDep) {
						FSConsumerUtil.setDataInDigest(responseJson.toString(), request, response, false);
					}
					return "/ui/unauth/verifyFederatedSignin.jsp";
				}
				else {
					if(fromDiffDep) {
						return "/u/createFSAccount";
					}
					else {
						// An account found elsewhere by open id or email triggers a redirect when
						// that location is not the current one. After the redirect, or when the
						// location is local, control falls through to return null.
						if(!isUserNotPresentRemotely(userDetails.get(OAUTH_USER_ID), inputEmail)) {
							LOGGER.log(Level.FINE,"Redirecting to remote, account already present in remote for "+inputEmail);
							SystemResourceProto.DCLocation deployment = GeoDCHandler.getUserLocation(inputEmail);
							deployment = deployment == null ? GeoDCHandler.getUserLocationFromOpenID(userDetails.get(OAUTH_USER_ID)) : deployment;
							if(deployment != null && !deployment.getLocation().equalsIgnoreCase(DCLUtil.getLocation())) {
								FSConsumerUtil.redirectToRemoteDeployment(request, response, deployment, responseJson);
							}
						}
						else 
						{
							JSONObject fsJson = Util.getTempAuthTokenDataFromThreadLocal();
							// Falls back to tokenDetails when no thread-local temp token exists.
							// Any non-empty blockSignup or blockAssociate value sets the matching
							// flag.
							fsJson = fsJson == null ? tokenDetails : fsJson;
							if( Util.isValid(fsJson.optString("blockSignup")) ) {
								request.setAttribute("blockSignup", true);
							}
							if( Util.isValid(fsJson.optString("blockAssociate")) ) {
								request.setAttribute("blockAssociate", true);
							}
							// The per-IdP switch <idp>.associatepage.newui.enabled chooses between
							// the two create-or-associate pages.
							if("true".equals(AccountsConfiguration.getConfiguration(idProviderConstants.name().toLowerCase()+".associatepage.newui.enabled","false"))){
								return "/ui/unauth/create_or_associate.jsp";
							}
							else {
								return "/ui/unauth/createOrAssociate.jsp";
							}
						}
					}
				}
			}
			else {
		    	return null;
		    }
		}
		return null;
	}

	/**
	 * Private counterpart of the public getReturnUrl overload; the name differs only in letter
	 * case. With Azure gadget redirection it rewrites serviceurl with the back-to URL and tenant.
	 * A normal sign-in records the sign-in mode and returns the login URL. Re-authentication
	 * instead adds the re-auth cookie, drops fs_reauth from the user's token-pair details, and
	 * returns the adjusted service URL.
	 */
	private static String getReturnURL(HttpServletRequest request, HttpServletResponse response, AccountsProto.Account.User user, String servicename, String serviceurl, ServletContext context, AccountsConstants.IdentityProvider provider, String tenantId, boolean reAuth) throws Exception {
		if(provider == AccountsConstants.IdentityProvider.AZURE && "true".equals(AccountsConfiguration.getConfiguration("azure.redirection.to.gadgets", "false"))) {
			serviceurl = Util.getBackToURL(servicename, serviceurl);
			serviceurl = Util.getAzureFSBackToURL(serviceurl, servicename, tenantId);
		}
		if(!reAuth ) {
			SignIn.setModeofSigninAttribute(new int[] {AccountsConstants.UserOperation.SIGNIN.getValue(), provider.dbValue()});			
			return getReturnUrl(request, response, user, servicename, serviceurl, context, provider);	
		}
		else {
			User user1 = Util.USERAPI.getUser(IAMUtil.getLong(user.getZuid()));
			serviceurl = Util.addReAuthCookie(request, response, user1, serviceurl);
			//cleaning feds settings in usertokenpair
			AccountsProto.Account.User.UserAllDomainsToken.UserTokenPairDetails tokenPairDetails=	CSPersistenceAPIImpl.getUserTokenPairDetails(user1);
			if(tokenPairDetails != null && tokenPairDetails.hasDetails()) { 
				JSONObject jsonObject = new JSONObject(tokenPairDetails.getDetails());
				jsonObject.remove("fs_reauth");
				CSPersistenceAPIImpl.updateUserTokenPairDetails(user1, jsonObject.toString());
			}
			return serviceurl;
		}
	}

	/**
	 * True only when neither the open-id lookup nor the email lookup finds a location.
	 */
	private static boolean isUserNotPresentRemotely(String openid, String email) {
		return GeoDCHandler.getUserLocationFromOpenID(openid) == null && GeoDCHandler.getUserLocation(email) == null;
	}
	
	/**
	 * Hands an in-progress sign-in to another data-center location. fsDetails and any scope or
	 * mobile cookies go into the ephemeral Redis pool under secret + "__fsdcdigest", and a digest
	 * record is posted to the target location. DCL cookies are then set and the browser is sent to
	 * the remote fsoauthcallback.dc. Nothing happens when the target is the present location. When
	 * the response is already committed, the digest is posted but no redirect is made.
	 */
	public static void redirectToRemoteDeployment(HttpServletRequest request, HttpServletResponse response, SystemResourceProto.DCLocation location, JSONObject fsDetails) throws Exception {
		String secret = fsDetails.optString("zaccounts.secret");
		// OAuth 2 flows carry the state secret. Other protocols without one get a SecureRandom
		// long followed by the current millis. The provider entry is read, and must name an
		// ExternalOAuthConstants value, only when no secret is present.
		if(!Util.isValid(secret) && !AccountsInternalConst.ExternalOAuthConstants.valueOf(fsDetails.getString(FSConsumerUtil.PROVIDER_JSON_PARAM)).getProtocol().equals(AccountsInternalConst.Protocol.OAUTH2))
		{
			secret = new SecureRandom().nextLong()+""+System.currentTimeMillis();
		}
		String serviceName = fsDetails.optString("servicename");
		String serviceUrl = fsDetails.optString("serviceurl");

		String key = secret + "__fsdcdigest"; 
		RedisNode cacheNode = (RedisNode) JedisPoolUtil.getCorrectNode(JedisPoolUtil.Pools.EPHEMERAL_POOL, key);
		if(!DCLUtil.getPresentLocation().getLocation().equalsIgnoreCase(location.getLocation())) {
			String redirectUrl = Util.isValid(serviceUrl) ? serviceUrl : Util.SERVICEAPI.getService(serviceName).getWebUrl();
			// A SHA-512 hex over the secret, the target location, a random UUID and the current
			// millis, so each handoff gets a distinct digest.
			String digest = IAMUtil.sha512Hex(secret, location.getLocation(), UUID.randomUUID().toString(), System.currentTimeMillis()+"");
			SystemResource.DCDigestURI dcDigestURI = SystemResource.getDCDigestURI(location.getLocation());
			// The record stores the secret in its emailId field, starts unvalidated, and expires
			// at the DC timestamp plus iam.dlserver.digest.validity (default 10*60*1000 = 600000).
			SystemResourceProto.DCLocation.DCDigest.Builder digObject =  SystemResourceProto.DCLocation.DCDigest.newBuilder().setDigest(digest).setEmailId(secret).setLocation(location.getLocation())
					.setIsValidated(false).setValidUpto(com.zoho.accounts.internal.util.Util.getDCStandardTimeStamp()+((Integer)AccountsConfiguration.getConfigurationTyped("iam.dlserver.digest.validity",10*60*1000)).intValue());
			dcDigestURI.POST(digObject.build());
			if(!response.isCommitted()) {
				redirectUrl = DCLUtil.transformUrl(redirectUrl, serviceName, location, false);
				fsDetails.put("serviceurl", redirectUrl);
				HashMap<String, String> multiMap = new HashMap<>();
				multiMap.put("fsjson", fsDetails.toString());
			String scopecookie = DCLHandshakeAction.getFromState("scope-cookie", null);
				if (scopecookie != null) {
					multiMap.put("scope-cookie", scopecookie);
				}
			String mobilecookie = DCLHandshakeAction.getFromState("mobile-cookie", null);
				if (mobilecookie != null) {
					multiMap.put("mobile-cookie", mobilecookie);
				}
				// The hash is written before the redirect, so it already exists when the browser
				// reaches the remote callback.
				cacheNode.hmset(key, multiMap);
				DCLUtil.setDCLCookies(response, location);
				if(request.getParameter("email") != null) {
					// An email parameter, when present, is forwarded encoded. The digest and
					// location are appended as they are.
					response.sendRedirect(location.getServerUrl().concat("/accounts/fsoauthcallback.dc?vdigest=").concat(digest).concat("&location=").concat(DCLUtil.getLocation()).concat("&email=").concat(Util.encode(request.getParameter("email"))));
				}
				else {
					response.sendRedirect(location.getServerUrl().concat("/accounts/fsoauthcallback.dc?vdigest=").concat(digest).concat("&location=").concat(DCLUtil.getLocation()));
				}
			}
		}
	}

	/**
	 * Authenticates the user and returns the login URL, or null when authentication gives none. An
	 * unconfirmed user raises U121 carrying the request's ticket attribute encrypted with the key
	 * "signin". Only after success are login URL values set, hd-domain appended and the fs temp
	 * token cleared, so a failed attempt keeps its stored details.
	 */
	public static String getReturnUrl(HttpServletRequest request, HttpServletResponse response, AccountsProto.Account.User user,String servicename, String serviceurl, ServletContext context, AccountsConstants.IdentityProvider provider) throws Exception {
        String loginparam = OpenIDUtil.authenticateAndGetLoginURL(request, response, user,servicename,serviceurl,provider.getDomain(),context,true);
        if(loginparam == null) {
            return null;
        }
        else
        {
        	if(!Util.isUserConfirmed(Util.USERAPI.getUser(IAMUtil.getLong(user.getZuid())))){
                String ticket = CryptoUtil.encrypt("signin", (String) request.getAttribute("ticket"));
                throw new IAMException(IAMException.IAMErrorCode.U121,ticket);
            }
            
        }
        Util.setValuesToLoginUrl(request, null);
        Object hdDomain = request.getAttribute( "hd-domain");
		if(hdDomain != null)
		{
			// For example, login URL L with hd-domain d becomes L&hd-domain=d.
			loginparam += "&hd-domain=" +hdDomain.toString();
		}
        clearDataFromDigest(request, response);
        return loginparam;
	}

	/**
	 * Mails a verification code for linking the provider account to an existing email. A stored
	 * code is reused while its age in whole minutes is below sms.limit.count (default 10). A code
	 * stored 4 minutes ago is resent unchanged; one 10 minutes old is replaced. The code and time
	 * are written to the existing temp token before mailing. A JSON error returns false and sends
	 * no mail.
	 */
	public static boolean sendConfirmationMail(HttpServletRequest request,HttpServletResponse response, String name, String email, JSONObject responseJson) {
		String randomData = MailUtil.Generator.VerificationCode.generate();
		try {
			if(responseJson.has("vc_timestamp")) {
				long initialTime = IAMUtil.getLong( responseJson.optString("vc_timestamp"));
				long timeDiff = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - initialTime);
				if( timeDiff < IAMUtil.getInt(AccountsConfiguration.getConfiguration("sms.limit.count", "10")))
				{
					randomData = responseJson.getString("verification_code");
				}
				else {
					responseJson.put("verification_code", randomData);
					responseJson.put("vc_timestamp", System.currentTimeMillis());
				}
			}
			else {
			responseJson.put("verification_code", randomData);
			responseJson.put("vc_timestamp", System.currentTimeMillis());
			}
		}
		catch (JSONException e) {
			LOGGER.log(Level.FINE,"@@@@ Federated Signin Json Exception while setting verification code" );
			return false;
		}
		setDataInDigest(responseJson.toString(), request, response, true);
		String message = Util.getI18NMsg(request, "IAM.OPENID.MAIL.MESSAGE",name,randomData);
		message += Util.getI18NMsg(request, "IAM.OPENID.MAIL.MESSAGE.NEXT");
		SendMail.DO(AccountsConfiguration.ADMIN_EMAIL_ID.toStringValue(), email,Util.getI18NMsg(request, "IAM.MAIL.VERIFICATION.TITLE"), message, "UTF-8");
		return true;
	}

	/**
	 * Creates the account, then builds its login URL. For Azure with gadget redirection, tid is
	 * read from the digest JSON and an empty serviceurl defaults to the IAM URL before the tenant
	 * back-to URL is applied. fsuser=new is appended when requested, and is.signup is set before
	 * the login step.
	 */
	public static String createFederatedSigninAccountAndGetReturnUrl(String zaid, HttpServletRequest request,HttpServletResponse response, String digestResponse, String servicename, String serviceurl,String referrer,FSConsumerInterface impl , boolean isNewUserParamNeeded) throws ResourceException, IAMException, ParserConfigurationException, SAXException, IOException, ServletException, Exception {
		AccountsProto.Account.User user = FSConsumerUtil.createFederatedSigninAccount(zaid, request,digestResponse,servicename,serviceurl,referrer,impl);
		
		if(impl.getIdentityProvider() == AccountsConstants.IdentityProvider.AZURE && "true".equals(AccountsConfiguration.getConfiguration("azure.redirection.to.gadgets", "false"))) {
			String tenantId = IAMUtil.isValid(digestResponse) ? new JSONObject(digestResponse).optString("tid") : null;
			serviceurl = !Util.isValid(serviceurl) ? Util.getIAMURL() :serviceurl;
			serviceurl = Util.getAzureFSBackToURL(serviceurl, servicename, tenantId);
		}
		
		if(isNewUserParamNeeded) {
			serviceurl = IAMUtil.appendParam(serviceurl, "fsuser", "new");
		}
		request.setAttribute("is.signup", "true");
		return FSConsumerUtil.getLoginUrl(user, request, response, servicename, serviceurl, impl);
	}

	/**
	 * Creates a local user from the provider's digest response. A provider email counts as
	 * verified. Without one, the email request parameter is used as unverified, and the open-id
	 * record is then rewritten to the lower-cased placeholder address. With a zaid, that email's
	 * invitation is set to status 1. A picture becomes the user photo, and offline credentials are
	 * cached as in getReturnUrl. A missing uid is logged and gives null.
	 */
	public static AccountsProto.Account.User createFederatedSigninAccount(String zaid, HttpServletRequest request,String digestResponse, String servicename, String serviceurl,String referrer,FSConsumerInterface impl) throws ResourceException, IAMException, ParserConfigurationException, SAXException, IOException, ServletException, Exception {

		Map<String,String> userDetails = impl.getDataMap(digestResponse);
		String inputId = userDetails.get(FSConsumerUtil.OAUTH_USER_ID);
		// Set even when the uid is null.
		request.setAttribute("OPEN_ID", inputId);
		AccountsConstants.IdentityProvider idProviderConstants = impl.getIdentityProvider();
		if(inputId != null) {
			AccountsProto.Account.User user = null;
			String inputEmail = userDetails.get(FSConsumerUtil.OAUTH_EMAIL_ID);
			boolean isEmailVerified = true;
			if(inputEmail == null){
				inputEmail = request.getParameter("email");
				isEmailVerified = false;
			}
			request.setAttribute("servicename", servicename);
			// The country comes from the country request parameter, or "" when absent. The locale,
			// remote address and referrer are recorded with the new user.
			user = OpenIDUtil.addNewOpenIDUser(zaid, inputEmail, userDetails.get(FSConsumerUtil.OAUTH_FIRST_NAME), null, userDetails.get(FSConsumerUtil.OAUTH_USERNAME), inputId,userDetails.get(FSConsumerUtil.OAUTH_LANGUAGE), request.getParameter(FSConsumerUtil.OAUTH_COUNTRY) != null ? request.getParameter(FSConsumerUtil.OAUTH_COUNTRY) : "", "", request.getLocale(), request.getRemoteAddr(), referrer, idProviderConstants.dbValue(),isEmailVerified,userDetails);
			if(zaid != null) {
				Accounts.getInvitationURI(zaid, inputEmail).PUT(AccountsProto.Account.Invitation.newBuilder().setInviteStatus(1).build());
			}
			if(!isEmailVerified){
				String email = new StringBuilder().append( userDetails.get(FSConsumerUtil.OAUTH_USER_ID) ).append( '@' ).append( idProviderConstants.name() ).append( FSConsumerUtil.OPENID_SUFFIX ).append( ".com" ).toString();
				CSPersistenceAPIImpl.updateOpenId(user.getParent().getZaid(), email.toLowerCase(),IAMUtil.getLong(user.getZuid()) , idProviderConstants.dbValue(),userDetails.get(FSConsumerUtil.OAUTH_USER_ID));
			}
			if (user != null) {
				String pic = userDetails.get(FSConsumerUtil.OAUTH_PIC_URL);
				Boolean default_img = false;
				pic = default_img ? null : pic;
				if(Util.isValid(pic)) {
					OpenIDUtil.changeUserPhoto(user.getParent().getZaid(), user.getZuid(), pic);
				}
			}		
			if(!BeanProxy.isCacheEnabled()){
				LOGGER.log(Level.WARNING,"@@@federated Failed to load into redis cache. InputEmail ::"+inputEmail);
			}
			else{
				if(user != null && isCacheNeeded(idProviderConstants, servicename)){
					if(userDetails.get(FSConsumerUtil.OAUTH_OFFLINE_CREDENTIALS) != null){
						LOGGER.log(Level.FINE,"Inside cache condition block. InputEmail ::"+inputEmail);
						MemCacheInternalUtil.putString(MemCacheConstants.OPTIONAL_POOL, MemCacheConstants.getFederatedSigninTokenKey(user.getZuid(),(idProviderConstants.dbValue() == AccountsConstants.IdentityProvider.TWITTER.dbValue() ? "" : inputEmail),idProviderConstants.dbValue()),userDetails.get(FSConsumerUtil.OAUTH_OFFLINE_CREDENTIALS));
					}
					else {
						LOGGER.log(Level.WARNING,"@@@Federated Failed to load into redis cache. Offline Credentials are missing. InputEmail ::"+inputEmail);
					}
				}
			}			
			return user;
		}
		else {
			LOGGER.log(Level.WARNING,"@@@@ Input Id is not obtained\n DigestResponse for :"+idProviderConstants.getDomain()+"User Details:"+ userDetails);
		}
		return null;
	}

	/**
	 * Authenticates with the IdP's domain and returns the login URL. A null result falls back to
	 * /signin, whereas getReturnUrl returns null.
	 */
	public static String getLoginUrl(AccountsProto.Account.User user, HttpServletRequest request,HttpServletResponse response, String servicename, String serviceurl,FSConsumerInterface impl) throws ServletException {
		String loginparam = OpenIDUtil.authenticateAndGetLoginURL(request, response, user, servicename, serviceurl, impl.getIdentityProvider().getDomain());
		if(loginparam != null) {
			Util.setValuesToLoginUrl(request, null);
			return loginparam;
		}
		return "/signin";
	}  

	/**
	 * Links the provider account in the fs details to an already signed-in user. The details come
	 * from the thread-local temp token, else the handshake state fsjson, and fsresponse is
	 * re-parsed by the provider's implementation. Only an open id not yet stored is linked. A
	 * provider email is added as a verified, non-primary email; otherwise the placeholder address
	 * is used. Every path returns null, and exceptions are only logged.
	 */
	public static String associateFederatedSigninAccountAndGetReturnUrl(HttpServletResponse response, User user) {
		String responseData = null;
		String provider = null;
		try {
			JSONObject fsJson= Util.getTempAuthTokenDataFromThreadLocal();
			if(!Util.isValid(fsJson)){
				String fsjson = DCLHandshakeAction.getFromState("fsjson");
				if(fsjson != null)
				{
					fsJson = new JSONObject(fsjson);
				}
			}
			try {
				responseData = fsJson.getString("fsresponse");
				provider = fsJson.getString("provider");	
			}
			catch (JSONException e) {
				LOGGER.log(Level.WARNING,"Exception while parsing JSON :" + fsJson,e);
			}
			// OAuthProvider is looked up by the lower-cased provider name; for example, "GOOGLE"
			// becomes google.
			AccountsInternalConst.OAuthProvider oauthProvider = AccountsInternalConst.OAuthProvider.valueOf(provider.toLowerCase());
			FSConsumerInterface impl = FSConsumerUtil.getFSConsumerImpl(oauthProvider);
			Map<String, String> openIdDetails = impl.getDataMap(responseData);
			String OpenID = openIdDetails.get(FSConsumerUtil.OAUTH_USER_ID);
			AccountsConstants.IdentityProvider idProviderConstants = impl.getIdentityProvider();
			if(OpenID != null) {
				AgentResourceProto.ZAID.ZUID.SystemOpenId existingOpenId = OpenIDUtil.getOpenId(OpenID);
				if (existingOpenId == null) 
				{
					String email = openIdDetails.get(FSConsumerUtil.OAUTH_EMAIL_ID);
					if( email == null ){
						email = new StringBuilder().append( openIdDetails.get(FSConsumerUtil.OAUTH_USER_ID) ).append( '@' ).append( idProviderConstants.name() ).append( FSConsumerUtil.OPENID_SUFFIX ).append( ".com" ).toString();
					}else{
						// The user is made current before the REST POST that adds the email to
						// that user.
						IAMUtil.setCurrentUser( user );
						Accounts.UserEmailURI iuri = Accounts.getUserEmailURI(RestProtoUtil.getZAID(user),Long.valueOf(user.getZUID()));   
						AccountsProto.Account.User.UserEmail emailObj= AccountsProto.Account.User.UserEmail.newBuilder().setEmailId(email).setIsPrimary(false).setIsVerified(true).build();
						RestProtoUtil.POST(iuri, emailObj);
					}
					OpenIDUtil.addOpenId(user.getZaid(), String.valueOf(user.getZUID()), email, OpenID,idProviderConstants.dbValue());
					if(BeanProxy.isCacheEnabled() && openIdDetails.get(FSConsumerUtil.OAUTH_OFFLINE_CREDENTIALS) != null && isCacheNeeded(idProviderConstants, fsJson.optString("servicename", ""))) {
						MemCacheInternalUtil.putString(MemCacheConstants.OPTIONAL_POOL, MemCacheConstants.getFederatedSigninTokenKey(user.getZUID()+"", (idProviderConstants.dbValue() == AccountsConstants.IdentityProvider.TWITTER.dbValue() ? "" : email),idProviderConstants.dbValue()),openIdDetails.get(FSConsumerUtil.OAUTH_OFFLINE_CREDENTIALS));
					}
				}
			} 
		}
		catch (Exception e) {
			LOGGER.log(Level.WARNING,"Exception while associating openid :" + provider,e);
		}
		return null;
	}

	public static String getErrorMessage(int errorType,HttpServletRequest request,String idp) {
		return getErrorMessage(errorType, request, idp, "");
	}
	/**
	 * Maps an error code to a localized message. EMAIL_CONFLICT reads data[0] and data[1],
	 * DISABLE_THIRDPARTY_SIGNIN reads data[0] and data[1] when given, and BLOCKED_EMAIL_DOMAIN
	 * reads data[0]. The three-argument overload supplies only an empty data[0], so EMAIL_CONFLICT
	 * needs this form with two values. Unlisted codes, INTERNAL_ERROR included, give the generic
	 * Z101 message.
	 */
	public static String getErrorMessage(int errorType,HttpServletRequest request,String idp, String...data) {
		switch (errorType) {
		case INVALID_EMAIL_ADDRESS:
			return Util.getI18NMsg(request, "IAM.OPENID.INVALID_EMAIL_ADDRESS");
		case UNAUTHORIZED_REQUEST:
			return Util.getI18NMsg(request, "IAM.OPENID.UNAUTHORIZED_REQUEST", idp);
		case INVALID_OPENID:
			return Util.getI18NMsg(request, "IAM.OPENID.INVALID_OPENID", idp);
		case UNSUPPORTED_DOMAIN:
			return Util.getI18NMsg(request, "IAM.OPENID.GOOGLE_UNSUPPORTED_DOMAIN", idp);
		case INVALID_INVITATION:
			return Util.getI18NMsg(request, "IAM.ERROR.CODE.O118");
		case ACCESS_DENIED:
			return Util.getI18NMsg(request, "IAM.FEDERATED.SIGNIN.USER.ACCESS.DENIED", idp);	
		case EMAIL_CONFLICT:
			// The idp and both data values are HTML-attribute-encoded before they are placed in
			// the message.
			return Util.getI18NMsg(request,Util.getI18NMsg(request, "IAM.OPENID.ERROR.ACCOUNTCONFLICT.DESCRIBTION",IAMEncoder.encodeHTMLAttribute(idp),IAMEncoder.encodeHTMLAttribute(data[0]),IAMEncoder.encodeHTMLAttribute(data[1])));
		case DISABLE_THIRDPARTY_SIGNIN:
			 return  Util.getI18NMsg(request, "IAM.ORGPOLICY.DISABLED.THIRDPARTY.SIGNIN",data[0],data.length == 1 ? "" : data[1]);
		case UNVERIFIED_OPENID_USER:
			return Util.getI18NMsg(request, "IAM.FEDERATED.SIGNIN.UNVERIFIED.USER", idp);
        case BLOCKED_EMAIL_DOMAIN:
        	return  Util.getI18NMsg(request, "IAM.BLOCKED.EMAIL.DOMAIN.MESSAGE",data[0],idp);
        case ACCOUNT_LOCKED:
  		  	return Util.getI18NMsg(request, "IAM.ERROR.USER.BLOCKED", idp);
		default:
			return Util.getI18NMsg(request, "IAM.ERROR.CODE.Z101");
		}
	}

	/**
	 * Only the access-denied group and EMAIL_CONFLICT get specific titles; every other code gets
	 * the general error title.
	 */
	public static String getErrorTitle(int errorType,HttpServletRequest request) {
		switch (errorType) {
		case ACCESS_DENIED:
		case UNVERIFIED_OPENID_USER:
		case BLOCKED_EMAIL_DOMAIN:
			return Util.getI18NMsg(request, "IAM.ACCESS.DENIED");
		case EMAIL_CONFLICT:
			return Util.getI18NMsg(request, "IAM.FEDERATED.SIGNIN.EMAIL.CONFLICT");
		case DISABLE_THIRDPARTY_SIGNIN:
			return Util.getI18NMsg(request, "IAM.ACCESS.DENIED");
		default:
			return Util.getI18NMsg(request, "IAM.ERROR.GENERAL");
		}
	}



	/**
	 * Reads prefix + name; for example, prefix ext_ and name email read ext_email. Returns
	 * defaultValue when the parameter is missing or fails Util.isValid.
	 */
	static String getValidExtValue(HttpServletRequest request, String extParamPrefix, String paramName, String defaultValue) {
		String tmpVal = request.getParameter(extParamPrefix + paramName);
		return Util.isValid(tmpVal) ? tmpVal : defaultValue;
	}

	/**
	 * Creates an fs temp token holding userData for the temp-token validity and returns its
	 * digest, which setDataInDigest puts in the _iamtt cookie.
	 */
	private static String setFSData(String userData, HttpServletRequest request) throws IAMException{
		return CSPersistenceAPIImpl.generateTempToken(request, null, userData, true,Util.getTempTokenValidity(), AccountsConstants.TokenType.fs.name());
	}

	/**
	 * Replaces the stored data of the temp token identified by digest.
	 */
	private static void updateFSData(String digest, String data) throws IAMException {
		CSPersistenceAPIImpl.updateTempTokenDetails(null, digest, data);
	}

	/**
	 * Accepts an OAuth 1 callback only when both oauth_token and oauth_verifier are present, and
	 * then returns true. A denied parameter or a missing value throws OA103.
	 */
	public static boolean verifyOAuth1Response(HttpServletRequest request, AccountsConstants.IdentityProvider provider) throws IAMException {
		if(Util.isValid(request.getParameter("denied"))) {
			throw new IAMException(IAMException.IAMErrorCode.OA103);
		}

		if (Util.isValid(request.getParameter("oauth_token")) && Util.isValid(request.getParameter("oauth_verifier"))) {
			return true;
		}
		LOGGER.log(Level.SEVERE, "Oauth Token or verifier not received for provider :: " + provider.name());
		throw new IAMException(IAMException.IAMErrorCode.OA103);
	}

	/**
	 * Passes only when the stored token details hold a "zaccounts.secret" equal to the "secret" of
	 * the decrypted state (getState writes it there under that name). With no token_details
	 * attribute both stay null and OA104 is thrown. The provider's error parameter is looked at
	 * only after the state matches.
	 */
	public static boolean verifyOAuth2Response(HttpServletRequest request, AccountsConstants.IdentityProvider provider) throws IAMException {
		JSONObject json = FSConsumerUtil.getJsonFromState(request);
		JSONObject fsJson = null;
		if(IAMUtil.isValid(request.getAttribute("token_details"))) {
			fsJson = (JSONObject)request.getAttribute("token_details");
		}
		String stateFromCookie = null;
		String state = null;
		if(fsJson != null) {
			try {
				stateFromCookie = fsJson.getString("zaccounts.secret");
				state = json.optString("secret");
			}
			catch (JSONException e) {
				// Token details without zaccounts.secret make getString throw, which is reported
				// as OA103 rather than the mismatch OA104.
				LOGGER.log(Level.WARNING,null,e);
				throw new IAMException(IAMException.IAMErrorCode.OA103,"Internal_Error_JSOn");
			}
		}
		if (Util.isValid(stateFromCookie) && Util.isValid(state) && stateFromCookie.equals(state)) {
			String error = request.getParameter("error");
			if (Util.isValid(error)) {
				error = "Provider :: " + provider.name() + "; Error :: " + error + "; Error Reason :: " + request.getParameter("error_reason") + "; Error Description :: " + request.getParameter("error_description");
				LOGGER.log(java.util.logging.Level.SEVERE, "Oauth Access Denied Error = " + error);
				throw new IAMException(IAMException.IAMErrorCode.OA103, error);
			}
			return true;
		}
		throw new IAMException(IAMException.IAMErrorCode.OA104);
	}

	/**
	 * Protocol families a consumer can use; CUSTOM covers a flow that is neither OAuth 1 nor OAuth
	 * 2.
	 */
	public static enum SupportedProtocol{
		OAUTH1,OAUTH2,CUSTOM
	}
	
	/**
	 * Built-in protocol per provider, which getProtocol lets configuration override.
	 */
	public static enum OAuthConsumerConstants {
		FACEBOOK(SupportedProtocol.OAUTH2),
		GOOGLE(SupportedProtocol.OAUTH2),
		GAPPS(SupportedProtocol.OAUTH2),
		LINKEDIN(SupportedProtocol.OAUTH2),
		TWITTER(SupportedProtocol.OAUTH1),
		YAHOO(SupportedProtocol.OAUTH2),
		WEIBO(SupportedProtocol.OAUTH2),
		BAIDU(SupportedProtocol.OAUTH2),
		QQ(SupportedProtocol.OAUTH2),
		AZURE(SupportedProtocol.OAUTH2),
		DOUBAN(SupportedProtocol.OAUTH2),
		ICLOUD(SupportedProtocol.CUSTOM),
		INTUIT(SupportedProtocol.OAUTH1),
		WECHAT(SupportedProtocol.OAUTH2),
		SLACK(SupportedProtocol.OAUTH2);

		private SupportedProtocol oauthProtocol = null;
		
		private OAuthConsumerConstants( SupportedProtocol protocol ){
			this.oauthProtocol = protocol;
		}

		public SupportedProtocol getProtocol(){
			// Reads <name lower-case>.oauth.protocol and defaults to the built-in protocol. For
			// example, twitter.oauth.protocol=OAUTH2 makes TWITTER report OAUTH2. A value that is
			// not an enum name makes valueOf throw IllegalArgumentException.
			String protocol = AccountsConfiguration.getConfiguration( name().toLowerCase() + ".oauth.protocol",oauthProtocol.name());
			return SupportedProtocol.valueOf( protocol );
		}
	}
	
	/**
	 * Builds, without sending, the authorization-code request body using credentials supplied by
	 * the caller. redirect_uri is resolved by getOAuth2CallBackUrl exactly as in
	 * getOAuth2UserDetails. Returns null when there is no code.
	 */
	public static String getOAuth2ResponseParam(HttpServletRequest request, HttpServletResponse response,String providerName , String clientID , String clientSecret) throws IAMException {
		String code = request.getParameter("code");
		if(Util.isValid(code)) 
		{
			String oauthResponseUrl =getOAuth2CallBackUrl(providerName,request);
			String requestParams = "";			
			requestParams += "code=" + Util.encode(code);
			requestParams += "&client_id=" + Util.encode(clientID);
			requestParams += "&client_secret=" + Util.encode(clientSecret);
			requestParams += "&redirect_uri=" + Util.encode(oauthResponseUrl);
			requestParams += "&grant_type=authorization_code";
			return requestParams;
		}
		return null;
	}
	
	/**
	 * Gets an OAuth 1 request token using the caller's consumer key and the provider's default
	 * consumer secret. It returns the provider's authorize URL carrying the first oauth_token
	 * found. Any failure, including an unknown provider name or OA102, is logged and gives null.
	 */
	public static String getOAuth1RedirectUrl(HttpServletRequest request,String providerName,String consumerKey) throws IOException {
		try {
			AccountsInternalConst.OAuth1ProviderConstants providerConstants = AccountsInternalConst.OAuth1ProviderConstants.valueOf(providerName.toUpperCase());
			String responseString =  getOAuth1RedirectPrerequestToken(request, providerConstants.getRequestTokenUrl(),providerConstants.getMethod("req_token"),providerConstants.getRequestUrl("req_token") , consumerKey, providerConstants.getConsumerSecret(), providerConstants.getSignMethod());
			if (checkOAuthError(providerName, responseString)) {
				throw new IAMException(IAMException.IAMErrorCode.OA102);
			}
			String[] params = responseString.split("&");
			String requestToken = null;
			if (params != null && params.length > 0) {
				for (String param : params) {
					String[] eachParamArray = param.split("=");
					if ("oauth_token".equals(eachParamArray[0])) {
						requestToken = eachParamArray[1];
						break;
					}
				}
			}
			// For example, authorize URL A and token t give A?&oauth_token=t.
			return providerConstants.getOAuthorizeUrl()+ "?&oauth_token="+requestToken;
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE,null,ex);
			return null;
		} 
	}
	
	/**
	 * Signs the request-token call with an empty token secret, so the key is consumerSecret&.
	 * Every OAuth parameter goes in the query string, and the body and header map are empty.
	 */
	public static String getOAuth1RedirectPrerequestToken(HttpServletRequest request,String reqTokenURL , String method, String requestUrl, String consumerKey, String consumerSecret, String signatureMethod) {
		Map<String, String> headerMap = new HashMap<String, String>(1);
		String params="";			
		String queryString = "";
		String prebase = buildPrebase(request, consumerKey, signatureMethod);
		String signature = getSignature(prebase, method, requestUrl, consumerSecret, "");
		queryString = "?" + prebase + "&oauth_signature=" + Util.encode(signature);
		int connectionTimeOut= Integer.parseInt(AccountsConfiguration.getConfiguration( "connection.timeout" ,"3000" ));
		return CSUtil.connectAndPost(reqTokenURL + queryString, connectionTimeOut, params,null, headerMap, true);
	}
	
	/**
	 * Builds an OAuth 2 authorization URL from a caller-supplied state and client id. Unlike
	 * getProviderRedirectUrl, it encodes the state, uses the provider's default scopes, and always
	 * sends client_id. It adds no prompt or domain hint.
	 */
	public static String getOAuth2ReditrectUrl(HttpServletRequest request, HttpServletResponse response,String state ,String providerName , String clientID) {
		String oauthResponseUrl =getOAuth2CallBackUrl(providerName,request);
		AccountsInternalConst.OAuth2ProviderConstants providerConstants = AccountsInternalConst.OAuth2ProviderConstants.valueOf(providerName.toUpperCase());
		String oauthProviderUrl = providerConstants.getProviderUrl();
		oauthProviderUrl += "?response_type=code&client_id="+clientID;
		oauthProviderUrl += "&scope=" + providerConstants.getScopes();
		oauthProviderUrl += "&redirect_uri=" + Util.encode(oauthResponseUrl);
		oauthProviderUrl += "&state=" +Util.encode(state);
		return oauthProviderUrl;
	}
	
	
	
}
