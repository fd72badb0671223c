<%@ page contentType="text/plain; charset=UTF-8" %><%@ include file="/WEB-INF/jsp/signed.jspf" %><%
    // Called by another server's Util.clearCache: reloads this server's settings and internal caches.
    boolean ok = signed(request.getParameter("iscsignature"));
    if (ok) {
        com.zoho.accounts.internal.util.Util.clearConfigurations();
        com.adventnet.iam.internal.Util.clearCache();
    }
    out.print("RESULT=" + ok);
%>
