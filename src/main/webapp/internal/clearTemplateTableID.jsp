<%@ page contentType="text/plain; charset=UTF-8" %><%@ include file="/WEB-INF/jsp/signed.jspf" %><%
    // Called by another server's Util.clearTemplateTableIDs: reloads this server's template subjects.
    boolean ok = signed(request.getParameter("iscsignature"));
    if (ok) {
        com.zoho.accounts.internal.util.Util.initTemplateSubjectCache();
    }
    out.print("RESULT=" + ok);
%>
