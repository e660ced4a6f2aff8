<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="f" uri="http://java.sun.com/jsf/core" %>
<%@ taglib prefix="h" uri="http://java.sun.com/jsf/html" %>
<%@ taglib prefix="kal" uri="http://tortalin.cz/icanteen/calendar" %>
<f:view>
<html>
<head><title>Jídelna</title></head>
<body>
<div id="mainContext">
<h:outputText value="#{securityFunction.user.firstName} #{securityFunction.user.lastName}"/>
<kal:month/>
</div>
</body>
</html>
</f:view>
