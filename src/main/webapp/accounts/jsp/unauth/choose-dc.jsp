<%@ page contentType="text/html; charset=UTF-8" %><%
    // the user, found in no data centre, picks one; the choice comes back here as "choose"
    if (request.getParameter("choose") != null) {
        try {
            com.zoho.accounts.actions.unauth.DCLHandshakeAction.redirectToRemoteDeployment(request, response);
        } catch (Exception e) {
            throw new ServletException(e);
        }
        return;
    }
%><!DOCTYPE html>
<html><head><title>Choose a data centre</title></head>
<body>
<h1>Choose a data centre</h1>
<%@ include file="/WEB-INF/jsp/attributes.jspf" %>
<form method="post" action="<%= request.getContextPath() %>/accounts/jsp/unauth/choose-dc.jsp">
  <input type="hidden" name="state" value="<%= esc(request.getParameter("state")) %>">
  <label>Data centre <input name="choose"></label>
  <button type="submit">Continue</button>
</form>
</body></html>
