<%@ page contentType="text/html; charset=UTF-8" %><!DOCTYPE html>
<%-- The pages the server forwards to (web.xml maps each path here): the page's path and the data it is given. --%>
<html><head><title><%= esc(request.getServletPath()) %></title></head>
<body>
<h1><%= esc(request.getServletPath()) %></h1>
<%@ include file="/WEB-INF/jsp/attributes.jspf" %>
</body></html>
