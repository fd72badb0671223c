// Stand-in for the OAuth1 sign-in providers (Twitter, Yahoo) on this machine, served by the web app
// under /stub/oauth1/<provider>/... (web.xml); the provider URL settings (<p>.oauth1.requesttoken.url,
// <p>.oauth1.authorize.url, <p>.oauth1.accesstoken.url, <p>.oauth1.data.url) point here.
//   POST request_token: a request token and its secret.
//   GET  authorize?oauth_token=: a login form (email, name); POST authorize: a verifier, sent back to
//        the request's oauth_callback with the token (or denied=<token> when the user denies).
//   POST access_token: the request token and its verifier give an access token and its secret (for
//        Yahoo also xoauth_yahoo_guid).
//   GET  profile/<guid>: the user's Yahoo profile XML; GET verify_credentials: the Twitter user JSON;
//   GET  photo: the user's picture (a small PNG).
// Every call must carry the consumer key of the provider's settings and an HMAC-SHA1 signature under
// "<consumer secret>&<token secret>" of "<METHOD>&<enc URL>&<enc parameters>". Parameters come as
// usual (query or form, signed sorted by name), or, as Yahoo's client sends them, as one encoded
// block whose signed part is the parameters before oauth_signature_method, in their order.
// A bad key, token or signature is answered 401 with oauth_problem=....
package com.zoho.accounts.stub;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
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

public class OAuth1ProviderStub extends HttpServlet {

    private static final long serialVersionUID = 1L;

    /** Tokens given out: token -> its secret, kind (request, access), callback, verifier, user. */
    private static final Map<String, Map<String, String>> TOKENS = new ConcurrentHashMap<>();

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String[] path = req.getPathInfo() == null ? new String[0] : req.getPathInfo().substring(1).split("/");
        String provider = path.length >= 2 ? path[0].toUpperCase() : "";
        String op = path.length >= 2 ? path[1] : "";
        if ("authorize".equals(op)) {
            authorize(req, resp, provider);
            return;
        }
        if ("photo".equals(op)) {
            Html.photo(resp, provider);
            return;
        }
        String query = req.getQueryString() == null ? "" : req.getQueryString();
        String body = "POST".equals(req.getMethod()) ? new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8) : "";
        String raw = query.isEmpty() ? body : body.isEmpty() ? query : query + "&" + body;
        boolean block = raw.indexOf('=') < 0 && raw.contains("%3D");
        Map<String, String> params = parse(block ? URLDecoder.decode(raw, StandardCharsets.UTF_8) : raw, !block);
        Map<String, String> token = params.get("oauth_token") == null ? null : TOKENS.get(params.get("oauth_token"));
        String problem = check(req, provider, params, block ? signedBlock(URLDecoder.decode(raw, StandardCharsets.UTF_8)) : null, op, token);
        if (problem != null) {
            resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            resp.getWriter().print("oauth_problem=" + problem);
            return;
        }
        if ("request_token".equals(op)) {
            String id = UUID.randomUUID().toString().replace("-", "");
            TOKENS.put(id, new LinkedHashMap<>(Map.of("kind", "request", "secret", UUID.randomUUID().toString().replace("-", ""), "callback",
                    params.getOrDefault("oauth_callback", ""), "provider", provider)));
            resp.getWriter().print("oauth_token=" + id + "&oauth_token_secret=" + TOKENS.get(id).get("secret") + "&oauth_callback_confirmed=true");
        } else if ("access_token".equals(op)) {
            TOKENS.remove(params.get("oauth_token"));
            String id = UUID.randomUUID().toString().replace("-", "");
            Map<String, String> access = new LinkedHashMap<>(token);
            access.put("kind", "access");
            access.put("secret", UUID.randomUUID().toString().replace("-", ""));
            TOKENS.put(id, access);
            resp.getWriter().print("oauth_token=" + id + "&oauth_token_secret=" + access.get("secret") + "&user_id=" + access.get("uid") + "&screen_name="
                    + Html.enc(access.get("name")) + ("YAHOO".equals(provider) ? "&xoauth_yahoo_guid=" + access.get("guid") : ""));
        } else if ("profile".equals(op) && path.length == 3 && path[2].equals(token.get("guid"))) {
            resp.setContentType("application/xml; charset=UTF-8");
            String name = token.get("name");
            resp.getWriter().print("<?xml version=\"1.0\" encoding=\"UTF-8\"?><profile><guid>" + token.get("guid") + "</guid><givenName>" + Html.esc(name.split(" ")[0])
                    + "</givenName><familyName>" + Html.esc(name.contains(" ") ? name.substring(name.indexOf(' ') + 1) : "") + "</familyName><lang>en-US</lang><imageUrl>"
                    + Html.esc(req.getRequestURL().toString().replaceFirst("/profile/.*", "/photo")) + "</imageUrl><emails><handle>" + Html.esc(token.get("email"))
                    + "</handle><id>1</id><primary>true</primary><type>HOME</type></emails></profile>");
        } else if ("verify_credentials".equals(op)) {
            resp.setContentType("application/json");
            resp.getWriter().print(new JSONObject().put("id_str", token.get("uid")).put("screen_name", token.get("name").replace(" ", "")).put("name", token.get("name"))
                    .put("email", token.get("email")).put("profile_image_url_https", req.getRequestURL().toString().replace("/verify_credentials", "/photo")));
        } else {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    private void authorize(HttpServletRequest req, HttpServletResponse resp, String provider) throws IOException {
        Map<String, String> token = req.getParameter("oauth_token") == null ? null : TOKENS.get(req.getParameter("oauth_token"));
        if (token == null || !"request".equals(token.get("kind")) || !provider.equals(token.get("provider"))) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unknown request token");
        } else if ("GET".equals(req.getMethod())) {
            Html.form(resp, "Sign in with " + provider, req, new String[] {"oauth_token"});
        } else {
            String callback = token.get("callback");
            String sep = callback.contains("?") ? "&" : "?";
            String email = req.getParameter("email");
            if (req.getParameter("deny") != null || email == null || !email.contains("@")) {
                TOKENS.remove(req.getParameter("oauth_token"));
                resp.sendRedirect(callback + sep + "denied=" + req.getParameter("oauth_token"));
                return;
            }
            email = email.trim().toLowerCase();
            UUID id = UUID.nameUUIDFromBytes((provider + ":" + email).getBytes(StandardCharsets.UTF_8));
            token.put("email", email);
            token.put("name", Html.nameOf(req.getParameter("name"), email));
            token.put("uid", Long.toUnsignedString(id.getMostSignificantBits() >>> 1));
            token.put("guid", id.toString().replace("-", "").substring(0, 26).toUpperCase());
            token.put("verifier", UUID.randomUUID().toString().replace("-", ""));
            resp.sendRedirect(callback + sep + "oauth_token=" + req.getParameter("oauth_token") + "&oauth_verifier=" + token.get("verifier"));
        }
    }

    /** Why the call is refused (an oauth_problem), or null when its key, token and signature are right. */
    private static String check(HttpServletRequest req, String provider, Map<String, String> params, String signedBlock, String op, Map<String, String> token) {
        AccountsInternalConst.OAuth1ProviderConstants consumer;
        try {
            consumer = AccountsInternalConst.OAuth1ProviderConstants.valueOf(provider);
        } catch (IllegalArgumentException e) {
            return "consumer_key_unknown";
        }
        if (consumer.getConsumerKey().isEmpty() || !consumer.getConsumerKey().equals(params.get("oauth_consumer_key"))) {
            return "consumer_key_unknown";
        }
        String kind = "request_token".equals(op) ? null : "access_token".equals(op) ? "request" : "access";
        if (kind != null && (token == null || !kind.equals(token.get("kind")) || !provider.equals(token.get("provider")))) {
            return "token_rejected";
        }
        if ("access_token".equals(op) && (token.get("verifier") == null || !token.get("verifier").equals(params.get("oauth_verifier")))) {
            return "verifier_invalid";
        }
        String signed = signedBlock;
        if (signed == null) {
            List<String> pairs = new ArrayList<>();
            params.forEach((k, v) -> {
                if (!"oauth_signature".equals(k)) {
                    pairs.add(Html.enc(k) + "=" + Html.enc(v));
                }
            });
            pairs.sort(null);
            signed = String.join("&", pairs);
        }
        String base = req.getMethod() + "&" + Html.enc(req.getRequestURL().toString()) + "&" + Html.enc(signed);
        String key = consumer.getConsumerSecret() + "&" + (token == null ? "" : token.get("secret"));
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String expected = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
            return expected.equals(params.get("oauth_signature")) ? null : "signature_invalid";
        } catch (Exception e) {
            return "signature_method_rejected";
        }
    }

    /** The signed part of a Yahoo block: its parameters before oauth_signature_method. */
    private static String signedBlock(String decoded) {
        int end = decoded.indexOf("&oauth_signature_method=");
        return end < 0 ? decoded : decoded.substring(0, end);
    }

    /** name=value pairs in their order; decoded unless they come from an already decoded block. */
    private static Map<String, String> parse(String text, boolean decode) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String name = pair.substring(0, eq), value = pair.substring(eq + 1);
                params.put(decode ? URLDecoder.decode(name, StandardCharsets.UTF_8) : name, decode ? URLDecoder.decode(value, StandardCharsets.UTF_8) : value);
            }
        }
        return params;
    }
}
