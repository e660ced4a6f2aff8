<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="f" uri="http://java.sun.com/jsf/core" %>
<%@ taglib prefix="h" uri="http://java.sun.com/jsf/html" %>
<f:view>
<html>
<head><title>Obnovení hesla</title></head>
<body>
<h:form id="passwordSetting">
<h:outputLabel for="username" value="Přihlašovací jméno"/>
<h:inputText id="username" value="#{passwordRecoveryService.username}"/>
<h:commandButton id="recover" value="Obnovit heslo" action="#{passwordRecoveryService.recoverPasswordAction}"/>
<p><h:message id="errorMessage" for="errorMessage"/></p>
</h:form>
</body>
</html>
</f:view>
