<%-- Licence key check: posts keycode to the KeyCheck servlet and shows its verdict --%>
<%@ page contentType="text/html" %>
<html>
<head><title>Licence key</title></head>
<body>
<% if ("POST".equals(request.getMethod())) { %>
<jsp:include page="/KeyCheck"/>
<p>Valid key: <span id="validkey">${validkey}</span></p>
<% } %>
<form method="post" action="KeyCheck.jsp">
Key code: <input name="keycode">
<input type="submit" value="Check">
</form>
</body>
</html>
