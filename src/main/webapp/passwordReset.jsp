<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="f" uri="http://java.sun.com/jsf/core" %>
<%@ taglib prefix="h" uri="http://java.sun.com/jsf/html" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<f:view>
<html>
<head><title>Nové heslo</title></head>
<body>
<h:form id="passwordSetting">
<%-- The token of the mailed link goes back with the form, so #{param.token} holds it on the postback too. --%>
<input type="hidden" name="token" value="${fn:escapeXml(param.token)}"/>
<h:outputLabel for="newPassword" value="Nové heslo"/>
<h:inputSecret id="newPassword" value="#{passwordRecoveryService.newPassword}"/>
<h:outputLabel for="newPasswordConfirmation" value="Nové heslo znovu"/>
<h:inputSecret id="newPasswordConfirmation" value="#{passwordRecoveryService.newPasswordConfirmation}"/>
<h:commandButton id="save" value="Uložit heslo" actionListener="#{passwordRecoveryService.attrListener}"
        action="#{passwordRecoveryService.passwordSaveSettingAction}">
    <f:attribute name="recoveryToken" value="#{param.token}"/>
</h:commandButton>
<p><h:message id="errorMessage" for="errorMessage"/></p>
</h:form>
</body>
</html>
</f:view>
