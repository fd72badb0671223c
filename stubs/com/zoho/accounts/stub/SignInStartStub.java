// Stand-in for the sign-in page (not part of this code) that starts a Google sign-in whose
// callback is /accounts/goauthresponse.dc (DCLHandshakeAction.handleDCGOAuthCallback), served by the
// web app at /stub/signin/google (web.xml): it keeps a new secret and the service parameters
// (servicename, serviceurl, hide_signup) in the session and sends the browser to the provider's
// authorize URL (setting google.oauth2.authorize.url) with the secret as the state.
package com.zoho.accounts.stub;

import java.io.IOException;
import java.security.SecureRandom;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import com.adventnet.iam.internal.Util;
import com.zoho.accounts.internal.util.AccountsInternalConst;

public class SignInStartStub extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final SecureRandom RANDOM = new SecureRandom();

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        HttpSession session = req.getSession();
        String secret = Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
        session.setAttribute("secret", secret);
        for (String name : new String[] {"servicename", "serviceurl", "hide_signup"}) {
            if (req.getParameter(name) != null) {
                session.setAttribute(name, req.getParameter(name));
            }
        }
        AccountsInternalConst.OAuth2ProviderConstants google = AccountsInternalConst.OAuth2ProviderConstants.GOOGLE;
        resp.sendRedirect(google.getProviderUrl() + "?response_type=code&client_id=" + Html.enc(google.getClientID(null, req.getParameter("servicename")))
                + "&scope=" + google.getScopes() + "&redirect_uri=" + Html.enc(Util.getIAMURL() + "/accounts/goauthresponse.dc") + "&state=" + secret);
    }
}
