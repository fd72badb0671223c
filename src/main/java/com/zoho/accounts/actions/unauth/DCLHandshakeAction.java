/*
 * Routes a Google sign-in to the deployment (data center) that owns the user, and hands the
 * sign-in over between deployments. handleDCGOAuthCallback checks the returned state, gets an ID
 * token, and then serves the user locally, shows a choose-dc page, or redirects to another
 * deployment. On a hand-off, the sending side caches the token and state in an ephemeral Redis
 * hash keyed by the lowercased secret plus "_gdcdigest", and stores a single-use digest record.
 * The receiving side's handleCrossDCGoAuth posts that digest back to validateCrossDCGoAuth on the
 * sender, which returns the cached hash and deletes it. Per-flow values live in one
 * ConcurrentHashMap kept in the session under STATE_MAP, read and written through the static state
 * helpers.
 */
package com.zoho.accounts.actions.unauth;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.SystemResource;
import com.zoho.accounts.SystemResourceProto;
import com.zoho.accounts.actions.ZohoActionSupport;
import com.zoho.accounts.dcl.DCLUtil;
import com.zoho.accounts.handler.GeoDCHandler;
import com.zoho.accounts.internal.GoogleOAuthUtil;
import com.zoho.accounts.internal.fs.FSConsumerUtil;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.cluster.RedisNode;
import com.zoho.resource.redis.JedisPoolUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class DCLHandshakeAction extends ZohoActionSupport
{
    private static final long serialVersionUID = 1L;
    
    /**
     * In exchangeDCLCookie the '$' is replaced by the location code and the '#' by its base
     * domain. The script calls window._sc only when the page defines it, and otherwise does
     * nothing.
     */
    private static final String  EXCHANGE_SCRIPT = "(function(){if(window._sc){window._sc('$','#');}})()";
    /**
     * Session attribute under which every state helper and cleanupState find the same per-flow
     * map.
     */
    private static final String  STATE_MAP       = "smap";
    private static final Logger LOGGER           = Logger.getLogger(DCLHandshakeAction.class.getName());
    
    /**
     * Prints the script only when the dcl_pfx cookie equals the parent location, ignoring case,
     * and resolves to a DCLocation. In every other case the response body is left empty. For
     * example, cookie "x" with parent location "X" prints the script with x's location and base
     * domain.
     */
    public void exchangeDCLCookie() throws Exception
    {
        String dcl_pfx_cookie = IAMUtil.getCookie(request, "dcl_pfx");

        // return only in supported DC
        if(dcl_pfx_cookie != null && DCLUtil.getParentLocation().getLocation().equalsIgnoreCase(dcl_pfx_cookie))
        {
            SystemResourceProto.DCLocation location = DCLUtil.getDCLocation(IAMUtil.getCookie(request, "dcl_pfx"));
            if(location != null)
            {
                response.setContentType("text/javascript");
                response.getOutputStream().print(EXCHANGE_SCRIPT.replace("$", location.getLocation()).replace("#", location.getBasedomain()));
            }
        }
    }
    
    public void handleDCGOAuthCallback() throws Exception
    {
        String redirectURL = Util.getIAMURL()+"/accounts/goauthresponse.dc";
        try
        {
            // When the request yields no valid state parameters, the copy kept earlier in the
            // state map under "stateParamJson" is used. If neither exists, the flow ends on the
            // error page.
            JSONObject stateParamJson = GoogleOAuthUtil.getParamAsMap(request);
            if(!Util.isValid(stateParamJson))
            {
                stateParamJson = getFromState("stateParamJson") != null ? new JSONObject(getFromState("stateParamJson")) : null;
            }
            
            if(stateParamJson != null)
            {
                String secretfromCook = stateParamJson.getString("secret");
                String statefromParam = request.getParameter("state");
                
                // The secret inside the decoded state must equal the raw state parameter exactly.
                // On mismatch, the session secret and the state map are cleared, and OA100 is
                // thrown, which the catch block below turns into the error page.
                if(!Util.isValid(secretfromCook) || !Util.isValid(statefromParam) || !(secretfromCook.equals(statefromParam)))
                {
                    request.getSession().removeAttribute("secret");
                    cleanupState(request);
                    throw new IAMException(IAMException.IAMErrorCode.OA100);
                }
                
                // An idToken already in the state map skips the Google token exchange. jobj then
                // stays null, so the profile fetch further down is skipped, and the name and
                // picture come from the token claims instead.
                JSONObject idToken = Util.isValid(getFromState("idToken"))?new JSONObject(getFromState("idToken")):null;
                String tokenString = getFromState("idToken");
                
                String invokeUri = getFromState("invokeUri");
                
                JSONObject jobj = null;
                if(idToken == null)
                {
                    // The authorization code is exchanged with the same redirect URL built above,
                    // as the OAuth code exchange requires. A response containing "error" ends on
                    // the error page; the raw response is logged only when show.gapps.error is on.
                    tokenString = GoogleOAuthUtil.getTokenFromGoogle(stateParamJson.optString("ZSService"), request.getParameter("code"), redirectURL);
                    jobj = new JSONObject(tokenString);
                    if(jobj.has("error"))
                    {
                        if((boolean)AccountsConfiguration.getConfigurationTyped("show.gapps.error",false))
                        {
                            LOGGER.log(Level.WARNING, "Error obtained from google :: "+tokenString);
                        }
                        showErrorPage();
                        return;
                    }
                    idToken = GoogleOAuthUtil.getJsonFromJWT(jobj.getString("id_token"));
                }
                // A missing email makes getString throw a JSONException, which the IAMException
                // catch block does not handle. "hd" becomes "" when absent. For example, sub "123"
                // gives the openid "Google-123".
                String email = idToken.getString("email");
                String domain = idToken.optString("hd");
                String openid = "Google-"+idToken.optString("sub");
                
                // These values are stored before routing, so the local forward, the choose-dc page
                // and the remote redirect can all read them from the state map.
                setInState("hd-domain", domain);
                setInState("token", tokenString);
                setInState("state", stateParamJson.toString());
                setInState("email", email);
                setInState("servicename", stateParamJson.optString("servicename"));
                setInState("serviceurl", stateParamJson.optString("serviceurl"));
                setInState("hide_signup",stateParamJson.optString("hide_signup"));
                
                // Routing: a user found locally is handed over locally. A user unknown everywhere
                // is cached, then offered the choose page in safe mode, and otherwise served
                // locally. A user known at another deployment is cached and redirected there.
                if(isUserNotPresentLocally(email, openid))
                {
                    String secret = stateParamJson.optString("secret");
                    // For example, secret "AbC" gives the key "abc_gdcdigest".
                    // validateCrossDCGoAuth and handOverToLocalDeployment derive the same key from
                    // the lowercased secret.
                    String key = secret.toLowerCase()+"_gdcdigest";
                    RedisNode cacheNode = (RedisNode) JedisPoolUtil.getCorrectNode(JedisPoolUtil.Pools.EPHEMERAL_POOL, key);
                    
                    HashMap<String,String> multiMap = new HashMap<>();
                    multiMap.put("state", stateParamJson.toString());
                    multiMap.put("gtoken", tokenString);
                    // Absent cookies are stored as the literal text "null", so every value in the
                    // hash is non-null.
                    multiMap.put("scope-cookie", getFromState("scope-cookie", "null"));
                    multiMap.put("mobile-cookie", getFromState("mobile-cookie", "null"));
                    
                    String queryParams = getFromState("queryParams");
                    if(Util.isValid(queryParams))
                    {
                        multiMap.put("queryParams", queryParams);
                    }
                    if(Util.isValid(invokeUri))
                    {
                        multiMap.put("invokeUri", invokeUri);
                    }
                    
                    if(isUserNotPresentRemotely(email, openid))
                    {
                        // The hash is written before the safe-mode branch, so both the choose page
                        // path and the local path can later recover state by the secret.
                        cacheNode.hmset(key, multiMap);
                
                        // For a hosted domain in safe mode, the user picks a deployment on
                        // choose-dc.jsp. The name and image put in state here are for that page.
                        if(GeoDCHandler.isInSafeMode(domain))
                        {
                            if(jobj != null && jobj.has("access_token") && jobj.has("token_type"))
                            {
                                // The profile is fetched only when this request did the token
                                // exchange and the response carries both access_token and
                                // token_type.
                                JSONObject profileInfo = GoogleOAuthUtil.getUserDetails(jobj.getString("access_token"), jobj.getString("token_type"));
                                
                                if(profileInfo != null)
                                {
                                    setInState("name", profileInfo.optString("displayName"));
                                    JSONObject imageInfo = profileInfo.optJSONObject("image");
                                    
                                    if(imageInfo != null && !imageInfo.optBoolean("isDefault",true))
                                    {
                                        // A non-default image uses its URL with "0" appended. A
                                        // default or missing image falls back to the bundled
                                        // user_1.gif.
                                        setInState("image-url", imageInfo.getString("url")+"0");
                                    }
                                    else
                                    {
                                        setInState("image-url", request.getContextPath()+"/static/user_1.gif");
                                    }
                                }
                            }
                            else
                            {
                                setInState("name", idToken.optString("name"));
                                setInState("image-url", idToken.optString("picture"));
                            }
                            if(Util.isValid(invokeUri))
                            {
                                LOGGER.log(Level.FINE, "saved state, queryParams :: "+queryParams+", invokeUri :: "+invokeUri);
                            }
                            request.getRequestDispatcher("/accounts/jsp/unauth/choose-dc.jsp").forward(request, response);
                        }
                        else
                        {
                            handOverToLocalDeployment(request, response);
                        }
                    }
                    else 
                    {
                        // Email lookup comes first, then openid. A redirect happens only when the
                        // found deployment differs from this one, ignoring case; not found or same
                        // location stays local.
                        SystemResourceProto.DCLocation deployment = GeoDCHandler.getUserLocation(email);
                        deployment = deployment == null?GeoDCHandler.getUserLocationFromOpenID(openid):deployment;
                        if(deployment != null && !deployment.getLocation().equalsIgnoreCase(DCLUtil.getLocation()))
                        {
                            cacheNode.hmset(key, multiMap);
                            if(Util.isValid(invokeUri))
                            {
                                LOGGER.log(Level.FINE, "saved state, queryParams :: "+queryParams+", invokeUri :: "+invokeUri);
                            }
                            redirectToRemoteDeployment(request, response, deployment.getLocation());
                        }
                        else
                        {
                            handOverToLocalDeployment(request, response);
                        }
                    }
                }
                else
                {
                   // The user already exists in this deployment, so nothing is cached in Redis.
                   handOverToLocalDeployment(request, response);
                }
            }
            else
            {
                cleanupState(request);
                showErrorPage();
            }
        }
        catch(IAMException e)
        {
            // Only IAMException, including the OA100 thrown above, becomes the error page; any
            // other exception propagates.
            LOGGER.log(Level.WARNING, "Exception while decrypting state :: ",e);
            showErrorPage();
        }
    }
    
    /**
     * Runs on the receiving deployment after redirectToRemoteDeployment. "location" names the
     * sending deployment. The digest is posted to the sender's validategodigest.dc with this
     * deployment's location and a signature over the digest, bounded by getDLServerTimeout.
     * Missing parameters, an unknown location, a null reply or a false status all end on
     * showErrorPage.
     */
    public void handleCrossDCGoAuth() throws Exception
    {
        String digest = request.getParameter("digest");
        String location = request.getParameter("location");
        if(location != null && digest != null)
        {
            SystemResourceProto.DCLocation dcLoc = DCLUtil.getDCLocation(location);
            if(dcLoc != null)
            {
                String status = CSUtil.connectAndPost(dcLoc.getServerUrl().concat("/accounts/validategodigest.dc"), GeoDCHandler.getDLServerTimeout(), "location="
                                + DCLUtil.getLocation() + "&digest=" + digest + "&signature="
                                + com.zoho.accounts.internal.util.Util.getDCSignature(digest), null, false);
                
                if(status != null)
                {
                    JSONObject dcToken = new JSONObject(status);
                    if(dcToken.optBoolean("status"))
                    {
                        LOGGER.log(Level.FINE, "Data Map "+dcToken.keySet()+" invoke Uri "+dcToken.optString("invokeUri"));
                        String token = dcToken.getString("gtoken");
                        String state = dcToken.getString("state");
                        String secret = dcToken.getString("secret");
                        String invokeUri = dcToken.optString("invokeUri");
                        String queryString = dcToken.optString("queryParams");
                        
                        // Only used as the secure flag of the iam_app cookie below.
                        boolean isSecure = IAMUtil.isSecure(-1L,request.getParameter("serviceurl"));
                        
                        setInState("state", state);
                        setInState("token", token);
                        setInState("invokeUri", invokeUri);
                        setInState("queryParams", queryString);
                        
                        // handOverToLocalDeployment reads this secret to rebuild "state" from
                        // Redis when the state map lacks it.
                        request.getSession().setAttribute("secret", secret);
                        
                        if(IAMUtil.isValid(dcToken.optString("scope-cookie")))
                        {
                            setInState("scope-cookie", dcToken.getString("scope-cookie"));
                        }
                        if(IAMUtil.isValid(dcToken.optString("mobile-cookie")))
                        {
                            // Any valid mobile-cookie value marks this browser with an iam_app
                            // cookie set to "true".
                            IAMUtil.addCookie(response, "iam_app", "true", null, -1, isSecure, true);
                        }    

                        // With no invokeUri, the flow continues internally at /goauthresponse.
                        // Otherwise the browser goes to invokeUri with the saved query appended,
                        // e.g. "/a" and "x=1" give "/a?x=1". The return below keeps showErrorPage
                        // from running afterwards.
                        if(!Util.isValid(invokeUri))
                        {
                            request.getRequestDispatcher("/goauthresponse").forward(request, response);
                        }
                        else
                        {
                            LOGGER.log(Level.FINE, "Redirecting back to native google");
                            response.sendRedirect(invokeUri+"?"+queryString);
                        }
                        return;
                    }
                }
            }
        }
        showErrorPage();
    }
    
    /**
     * A server-to-server endpoint answering handleCrossDCGoAuth with a JSON status. When location
     * or digest is missing, it writes "{}", which the caller reads as status false.
     */
    public void validateCrossDCGoAuth() throws Exception
    {
        String location = request.getParameter("location");
        String digest = request.getParameter("digest");
        String signature = request.getParameter("signature");

        JSONObject resp = new JSONObject();
        try
        {
            if( location != null && digest != null) 
            {
                SystemResourceProto.DCLocation dcLoc = DCLUtil.getDCLocation(location);
                
                // The signature must validate against the calling location. The digest lookup is
                // then narrowed by a criteria to records for that same location.
                if((dcLoc != null) && com.zoho.accounts.internal.util.Util.validateDCSignature(digest, dcLoc, signature))
                {
                    SystemResource.DCDigestURI digestURI = SystemResource.getDCDigestURI(location, digest);
                    digestURI.getQueryString().setCriteria(
                            new Criteria(SystemResource.RESOURCE.DCDIGEST.LOCATION, Criteria.Comparator.EQUALS, dcLoc
                                    .getLocation()));
                    
                    SystemResourceProto.DCLocation.DCDigest digestObj = digestURI.GET();
                    
                    // The digest is single-use: it must exist, must not yet be validated, and
                    // validUpto must lie past the current standard timestamp. It is marked
                    // validated before the cache is read, so a repeated call gets "invalid
                    // digest".
                    if(digestObj != null && !digestObj.getIsValidated()
                                    && (digestObj.getValidUpto() > com.zoho.accounts.internal.util.Util.getDCStandardTimeStamp()))
                    {
                        digestURI.PUT(SystemResourceProto.DCLocation.DCDigest.newBuilder().setIsValidated(true).build());
                        // The record's email id holds the lowercased secret written by
                        // redirectToRemoteDeployment, so this key matches the one written in the
                        // callback. Entries missing from the hash are left out of the JSON,
                        // because org.json's put with a null value removes the key.
                        String secret = digestObj.getEmailId();
                        String key = secret.toLowerCase()+"_gdcdigest";
                        RedisNode cacheNode = (RedisNode) JedisPoolUtil.getCorrectNode(JedisPoolUtil.Pools.EPHEMERAL_POOL, key);
                        Map<String,String> map = cacheNode.hgetall(key);
                        resp.put("gtoken", map.get("gtoken"));
                        resp.put("state", map.get("state"));
                        resp.put("secret", secret);
                        resp.put("invokeUri", map.get("invokeUri"));
                        resp.put("queryParams", map.get("queryParams"));
                        resp.put("mobile-cookie", map.get("mobile-cookie"));
                        resp.put("scope-cookie", map.get("scope-cookie"));
                        resp.put("status", true);
                        // The hash is deleted after reading, so the token can be handed over only
                        // once.
                        cacheNode.del(key);
                    }
                    else
                    {
                        resp.put("status", false);
                        resp.put("error","invalid digest");
                    }
                }
                else
                {
                    resp.put("status", false);
                    resp.put("error", "invalid location");
                }
            }
        }
        catch(Exception e)
        {
            // Any failure, including store or cache errors, is wrapped as a ServletException, so
            // no JSON body is written.
            throw new ServletException(e);
        }
        
        LOGGER.log(Level.FINE, "response sent : status " + resp.optBoolean("status") + " " + resp.optString("error"));
        response.getWriter().print(resp.toString());
    }
    
    /**
     * If the state map has no "state", it is rebuilt from the Redis hash using the session secret.
     * The method then forwards to /goauthresponse, or redirects to invokeUri with the saved
     * queryParams. The state helpers use IAMUtil.getCurrentRequest, so this must run on the thread
     * that handles the request.
     */
    public static void handOverToLocalDeployment(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        String invokeUri = getFromState("invokeUri");
        
        if(getFromState("state") == null)
        {
            String secret = (String) request.getSession().getAttribute("secret");
            if(secret != null)
            {
                String key = secret.toLowerCase()+"_gdcdigest";
                RedisNode cacheNode = (RedisNode) JedisPoolUtil.getCorrectNode(JedisPoolUtil.Pools.EPHEMERAL_POOL, key);
                String state = cacheNode.hget(key, "state");
                setInState("state", state);
            }
        }
        
        if(!Util.isValid(invokeUri))
        {
            request.getRequestDispatcher("/goauthresponse").forward(request, response);
        }
        else
        {
            response.sendRedirect(invokeUri+"?"+getFromState("queryParams"));
        }
    }
    
    /**
     * The deployment is named by the request's "choose" parameter.
     */
    public static void redirectToRemoteDeployment(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        String deployment = request.getParameter("choose");
        redirectToRemoteDeployment(request, response, deployment);
    }

    /**
     * The digest is a SHA-512 hex over the secret, the target location, a random UUID and the
     * current millis, so each call yields a new value. It is stored at the target location as
     * unvalidated, with validUpto set to the standard timestamp plus iam.dlserver.digest.validity
     * (default 600000). An unknown deployment falls back to local hand-off.
     */
    public static void redirectToRemoteDeployment(HttpServletRequest request, HttpServletResponse response, String deployment) throws Exception
    {
        SystemResourceProto.DCLocation location = DCLUtil.getDCLocation(deployment);
        if(location != null)
        {
            JSONObject stateParamJson = new JSONObject(getFromState("state"));
            String secret = stateParamJson.getString("secret");
            String digest = IAMUtil.sha512Hex(secret, location.getLocation(),
                            UUID.randomUUID().toString(), System.currentTimeMillis()+"");

            SystemResource.DCDigestURI dcDigestURI = SystemResource.getDCDigestURI(location.getLocation());
            SystemResourceProto.DCLocation.DCDigest.Builder digObject = SystemResourceProto.DCLocation.DCDigest.newBuilder()
                    .setDigest(digest).setEmailId(secret.toLowerCase()).setLocation(location.getLocation()).setIsValidated(false)
                    .setValidUpto(com.zoho.accounts.internal.util.Util.getDCStandardTimeStamp()+(int)AccountsConfiguration.getConfigurationTyped("iam.dlserver.digest.validity", 600000));
            dcDigestURI.POST(digObject.build());
            
            // If the response is already committed, no redirect is sent, although the digest
            // record has already been posted.
            if(!response.isCommitted())
            {
                String serviceUrl = getFromState("serviceurl");
                String serviceName = getFromState("servicename","AaaServer");

                // Uses the serviceurl from state, or else the web URL of servicename (default
                // "AaaServer"). Either is then rewritten for the target location.
                String redirectUrl = Util.isValid(serviceUrl)?serviceUrl:Util.SERVICEAPI.getService(serviceName).getWebUrl();
                redirectUrl = DCLUtil.transformUrl(redirectUrl, serviceName, location, true);
                
                // State is cleared before leaving, since the target deployment continues from the
                // Redis hash through the digest, not from this session.
                cleanupState(request);
                DCLUtil.setDCLCookies(response, location);
                response.sendRedirect(location.getServerUrl().concat("/accounts/goauthcallback.dc?digest=").concat(digest)
                                .concat("&location=").concat(DCLUtil.getLocation()).concat("&serviceurl=")
                                .concat(redirectUrl).concat("&state=").concat(Util.encode(request.getParameter("state"))));
            }
        }
        else
        {
            handOverToLocalDeployment(request, response);
        }
    }

    /**
     * Drops the whole state map. Failures, for example on an invalidated session, are logged and
     * not rethrown.
     */
    public static void cleanupState(HttpServletRequest request)
    {
        try
        {
            request.getSession().removeAttribute(STATE_MAP);
        }
        catch(Exception e)
        {
            LOGGER.log(Level.WARNING, "error in clearing state", e);
        }
    }

    /**
     * Does nothing when there is no current request or the value is null; the ConcurrentHashMap
     * would reject null values anyway. The map is created lazily and re-checked under the session
     * lock, so concurrent requests in one session share a single map.
     */
    public static void setInState(String key, String value)
    {
        HttpServletRequest request = IAMUtil.getCurrentRequest();
        if(request != null && value != null)
        {
            @SuppressWarnings("unchecked")
            Map<String, String> stateMap = (Map<String, String>)request.getSession().getAttribute(STATE_MAP);

            if(stateMap == null)
            {
                synchronized(request.getSession())
                {
                    stateMap = (Map<String, String>)request.getSession().getAttribute(STATE_MAP);
                    if(stateMap == null)
                    {
                        stateMap = new ConcurrentHashMap<String, String>();
                        request.getSession().setAttribute(STATE_MAP, stateMap);
                    }
                }
            }
            stateMap.put(key, value);
        }
    }

    /**
     * Does nothing when there is no current request or no map yet.
     */
    public static void removeFromState(String key)
    {
        HttpServletRequest request = IAMUtil.getCurrentRequest();
        if(request != null)
        {
            @SuppressWarnings("unchecked")
            Map<String, String> stateMap = (Map<String, String>)request.getSession().getAttribute(STATE_MAP);
            if(stateMap != null)
            {
                stateMap.remove(key);
            }
        }
    }

    public static String getFromState(String key)
    {
        return getFromState(key, null);
    }

    /**
     * Creates the map on first read, the same way setInState does. It returns defaultValue when
     * the stored value fails Util.isValid, e.g. an absent servicename yields "AaaServer".
     */
    public static String getFromState(String key, String defaultValue)
    {
        HttpServletRequest request = IAMUtil.getCurrentRequest();
        @SuppressWarnings("unchecked")
        Map<String, String> stateMap = (Map<String, String>)request.getSession().getAttribute(STATE_MAP);
        if(stateMap == null)
        {
            synchronized(request.getSession())
            {
                stateMap = (Map<String, String>)request.getSession().getAttribute(STATE_MAP);
                if(stateMap == null)
                {
                    stateMap = new ConcurrentHashMap<String, String>();
                    request.getSession().setAttribute(STATE_MAP, stateMap);
                }
            }
        }
        return Util.isValid(stateMap.get(key)) ? stateMap.get(key) : defaultValue;
    }
    
    /**
     * True only when neither the email nor the openid exists in this deployment's user store.
     */
    public static boolean isUserNotPresentLocally(String email, String openid) throws IAMException
    {
        return !IAMProxy.getInstance().getUserAPI().isEmailExist(email) && !IAMProxy.getInstance().getUserAPI().isOpenIDExists(openid, true);
    }
    
    /**
     * True only when GeoDCHandler maps neither the email nor the openid to any deployment.
     */
    public static boolean isUserNotPresentRemotely(String email , String openid) throws IAMException
    {
        return (GeoDCHandler.getUserLocation(email) == null && GeoDCHandler.getUserLocationFromOpenID(openid) == null);
    }
    
    /**
     * Clears state, sets an unauthorized-request message for the Google Apps provider, and
     * forwards to openiderror.jsp. Callers return right after it, since the response is then used.
     */
    private void showErrorPage() throws ServletException, IOException 
    {
        cleanupState(IAMUtil.getCurrentRequest());
        request.setAttribute("ERROR_MESSAGE", FSConsumerUtil.getErrorMessage(FSConsumerUtil.UNAUTHORIZED_REQUEST, request, AccountsConstants.IdentityProvider.GAPPS.getDomain() ));
        request.getServletContext().getRequestDispatcher("/ui/unauth/openiderror.jsp").forward(request, response);
    }
}
