// Stand-in for the OAuth2 sign-in providers (Google, Azure and the like) on this machine, served by
// the web app under /stub/oauth2/<provider>/... (web.xml); the provider URL settings
// (<p>.oauth2.authorize.url, <p>.oauth2.token.url, google.profile.url) point here.
//   GET  authorize: a login form (email, name); POST authorize: a one-time code for that email, sent
//        back to redirect_uri with the state (or error=access_denied when the user denies).
//   POST token: the code, with the client id and redirect_uri of the authorize step and the client
//        secret of the provider's settings, is exchanged for an access token and an id_token (a JWT,
//        HS256 under the client secret) whose claims carry the email given to the form.
//   GET  photo: the user's picture (a small PNG).
//   GET  profile: with "Authorization: <type> <access token>", the user's profile JSON
//        (displayName, image {url, isDefault}), as Google's profile call answers it.
package com.zoho.accounts.stub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

import com.zoho.accounts.internal.util.AccountsInternalConst;

public class OAuth2ProviderStub extends HttpServlet {

    private static final long serialVersionUID = 1L;

    /** Codes and access tokens given out: code or token -> grant (email, name, client_id, redirect_uri, provider). */
    private static final Map<String, JSONObject> CODES = new ConcurrentHashMap<>();
    private static final Map<String, JSONObject> TOKENS = new ConcurrentHashMap<>();

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String[] path = req.getPathInfo() == null ? new String[0] : req.getPathInfo().substring(1).split("/");
        String provider = path.length == 2 ? path[0].toUpperCase() : "";
        String op = path.length == 2 ? path[1] : "";
        if ("authorize".equals(op) && "GET".equals(req.getMethod())) {
            Html.form(resp, "Sign in with " + provider, req, new String[] {"response_type", "client_id", "scope", "redirect_uri", "state", "hd"});
        } else if ("authorize".equals(op)) {
            authorize(req, resp, provider);
        } else if ("token".equals(op) && "POST".equals(req.getMethod())) {
            token(req, resp, provider);
        } else if ("profile".equals(op)) {
            profile(req, resp);
        } else if ("photo".equals(op)) {
            Html.photo(resp, provider);
        } else {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    private void authorize(HttpServletRequest req, HttpServletResponse resp, String provider) throws IOException {
        String redirect = req.getParameter("redirect_uri");
        String email = req.getParameter("email");
        // Any client_id and redirect_uri are accepted, with no registration check and
        // response_type ignored, unlike Google and Azure, which refuse an unregistered redirect
        // URI or an unsupported response_type.
        if (redirect == null || req.getParameter("client_id") == null) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "client_id and redirect_uri are needed");
            return;
        }
        String state = "&state=" + Html.enc(req.getParameter("state"));
        String sep = redirect.contains("?") ? "&" : "?";
        if (req.getParameter("deny") != null || email == null || !email.contains("@")) {
            resp.sendRedirect(redirect + sep + "error=access_denied&error_description=" + Html.enc("The user denied access") + state);
            return;
        }
        // A code here stays valid until it is exchanged, however long that takes, while Google and
        // Azure authorization codes expire after a short time.
        String code = UUID.randomUUID().toString();
        CODES.put(code, new JSONObject().put("email", email.trim().toLowerCase()).put("name", Html.nameOf(req.getParameter("name"), email))
                .put("client_id", req.getParameter("client_id")).put("redirect_uri", redirect).put("provider", provider));
        resp.sendRedirect(redirect + sep + "code=" + code + state);
    }

    private void token(HttpServletRequest req, HttpServletResponse resp, String provider) throws IOException {
        JSONObject grant = req.getParameter("code") == null ? null : CODES.remove(req.getParameter("code"));
        String secret = secretOf(provider);
        resp.setContentType("application/json");
        // Only the authorization_code grant is taken, so the refresh_token handed out below can
        // never be redeemed, unlike Google and Azure, which also accept grant_type=refresh_token.
        if (grant == null || !"authorization_code".equals(req.getParameter("grant_type")) || !grant.getString("provider").equals(provider)
                || !grant.getString("client_id").equals(req.getParameter("client_id")) || !grant.getString("redirect_uri").equals(req.getParameter("redirect_uri"))
                || secret == null || secret.isEmpty() || !secret.equals(req.getParameter("client_secret"))) {
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            resp.getWriter().print(new JSONObject().put("error", "invalid_grant").put("error_description", "Unknown code or client"));
            return;
        }
        String email = grant.getString("email");
        String name = grant.getString("name");
        String domain = email.substring(email.indexOf('@') + 1);
        JSONObject claims = new JSONObject().put("iss", req.getRequestURL().toString()).put("aud", grant.getString("client_id"))
                .put("sub", UUID.nameUUIDFromBytes((provider + ":" + email).getBytes(StandardCharsets.UTF_8)).toString())
                .put("email", email).put("email_verified", true).put("name", name).put("given_name", name.split(" ")[0])
                .put("picture", req.getRequestURL().toString().replace("/token", "/photo"))
                .put("iat", System.currentTimeMillis() / 1000).put("exp", System.currentTimeMillis() / 1000 + 3600);
        if (name.contains(" ")) {
            claims.put("family_name", name.substring(name.indexOf(' ') + 1));
        }
        if (!"gmail.com".equals(domain)) {
            claims.put("hd", domain);
        }
        if ("AZURE".equals(provider)) {
            claims.put("oid", claims.getString("sub")).put("tid", UUID.nameUUIDFromBytes(domain.getBytes(StandardCharsets.UTF_8)).toString())
                    .put("preferred_username", email);
        }
        // Access tokens stay usable for the life of the process whatever expires_in says, while
        // the real providers' tokens stop working once they expire.
        String accessToken = UUID.randomUUID().toString();
        TOKENS.put(accessToken, grant);
        resp.getWriter().print(new JSONObject().put("access_token", accessToken).put("token_type", "Bearer").put("expires_in", 3600)
                .put("refresh_token", UUID.randomUUID().toString()).put("id_token", jwt(claims, secret)));
    }

    private void profile(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String auth = req.getHeader("Authorization");
        JSONObject grant = auth == null || auth.indexOf(' ') < 0 ? null : TOKENS.get(auth.substring(auth.indexOf(' ') + 1).trim());
        if (grant == null) {
            resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        resp.setContentType("application/json");
        String picture = req.getRequestURL().toString().replace("/profile", "/photo");
        resp.getWriter().print(new JSONObject().put("displayName", grant.getString("name")).put("emails", new org.json.JSONArray().put(new JSONObject().put("value", grant.getString("email"))))
                .put("image", new JSONObject().put("url", picture + "?sz=").put("isDefault", false)));
    }

    /** The client secret the provider holds for this server: the server's own setting of it. */
    private static String secretOf(String provider) {
        try {
            return AccountsInternalConst.OAuth2ProviderConstants.valueOf(provider).getClientSecret(null, null);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The id_token is signed HS256 with the client secret, whereas Google and Azure sign id tokens
     * RS256 with their own published keys.
     */
    private static String jwt(JSONObject claims, String secret) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String body = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return body + "." + b64.encodeToString(mac.doFinal(body.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
