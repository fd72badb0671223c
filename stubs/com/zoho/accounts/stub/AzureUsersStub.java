// Stand-in for the gadgets Azure users API on this machine, served by the web app at
// /stub/gadgets/azure/users (web.xml); the setting gadgets.azure.api.url points here.
//   GET ?filter=userPrincipalName eq '<email>' or mail eq '<email>' (and zservice, from_iam_servicename,
//       ticket): {"value": [the directory user of that address]}, whose id is the object id the Azure
//       sign-in stand-in (OAuth2ProviderStub) gives the same address, and whose names are the address's
//       local part; a filter without an address gives {"value": []}.
package com.zoho.accounts.stub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class AzureUsersStub extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final Pattern FILTER = Pattern.compile("userPrincipalName eq '([^'@]+@[^']+)'");

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Matcher m = FILTER.matcher(req.getParameter("filter") == null ? "" : req.getParameter("filter"));
        JSONArray users = new JSONArray();
        if (m.find()) {
            String email = m.group(1).trim().toLowerCase();
            String name = Html.nameOf(null, email);
            users.put(new JSONObject().put("id", UUID.nameUUIDFromBytes(("AZURE:" + email).getBytes(StandardCharsets.UTF_8)).toString())
                    .put("userPrincipalName", email).put("mail", email).put("givenName", name).put("displayName", name));
        }
        resp.setContentType("application/json");
        resp.getWriter().print(new JSONObject().put("value", users));
    }
}
