<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="f" uri="http://java.sun.com/jsf/core" %>
<%@ taglib prefix="h" uri="http://java.sun.com/jsf/html" %>
<%@ taglib prefix="kal" uri="http://tortalin.cz/icanteen/calendar" %>
<f:view>
<html>
<head><title>Jídelna</title>
<link rel="stylesheet" href="<%= request.getContextPath() %>/webjars/font-awesome/4.7.0/css/font-awesome.min.css"/>
<link rel="stylesheet" href="<%= request.getContextPath() %>/css/calendar.css"/>
<script src="<%= request.getContextPath() %>/webjars/jquery/3.6.0/jquery.min.js"></script>
</head>
<body>
<a href="week.jsp">Týden</a>
<div id="mainContext">
<div><h:outputText value="#{securityFunction.user.firstName} #{securityFunction.user.lastName}"/></div>
<kal:month/>
</div>
</body>
</html>
</f:view>
