<%-- Setup: posts the fields to the MwpSetup servlet; a field given as ? shows its suggestion --%>
<%@ page contentType="text/html" %>
<html>
<head><title>Setup</title></head>
<body>
<% if ("POST".equals(request.getMethod())) { %>
<jsp:include page="/MwpSetup"/>
<% } %>
<form method="post" action="MwpSetup.jsp">
Computer name: <input name="computer" value="${empty computer ? param.computer : computer}"><br>
Application path: <input name="appPath" value="${empty appPath ? param.appPath : appPath}"><br>
Record-only path: <input name="mwpPath" value="${empty mwpPath ? param.mwpPath : mwpPath}"><br>
Enter ? in a field for a suggestion.
<input type="submit" value="Submit">
</form>
</body>
</html>
