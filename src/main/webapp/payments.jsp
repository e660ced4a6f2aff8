<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="f" uri="http://java.sun.com/jsf/core" %>
<%@ taglib prefix="h" uri="http://java.sun.com/jsf/html" %>
<f:view>
<html>
<head><title>Platby</title></head>
<body>
<div id="mainContext">
<h:outputText value="#{userController.user.firstName} #{userController.user.lastName}"/>
<h:messages id="messages"/>
<p>Kredit: <h:outputText id="credit" value="#{userController.user.zustatekKreditu}"/> Kč,
    zůstatek Cafeterie: <h:outputText id="cafeteria" value="#{ipsController.cafeteriaActualBalance}"/> Kč</p>
<h:form id="pay">
    <h:outputLabel for="amount" value="Částka (Kč)"/>
    <h:inputText id="amount" value="#{paymentModel.amount}"/>
    <h:commandButton id="comgate" value="Zaplatit kartou" actionListener="#{ipsController.payWithComgate}"/>
    <h:commandButton id="sodexo" value="Převést do Cafeterie" actionListener="#{ipsController.putCreditToSodexo}"/>
    <h:commandButton id="transfer" value="Převést z platebního systému" actionListener="#{ipsController.transferMoneyAction}"/>
    <h:commandButton id="clear" value="Vrátit kredit do platebního systému" actionListener="#{ipsController.clearAccountAction}"/>
    <h:commandButton id="state" value="Stav účtu v platebním systému" actionListener="#{ipsController.getAccountInfoAction}"/>
</h:form>
<h:form id="inkaso">
    <h:selectBooleanCheckbox id="enabled" value="#{userController.user.inkaso}"/>
    <h:outputLabel for="enabled" value="Inkaso"/>
    <h:outputLabel for="min" value="od"/>
    <h:inputText id="min" value="#{userController.user.inkasoMin}"/>
    <h:outputLabel for="max" value="do"/>
    <h:inputText id="max" value="#{userController.user.inkasoMax}"/>
    <h:commandButton id="save" value="Uložit inkaso" actionListener="#{ipsController.saveInkasoAction}"/>
</h:form>
<h:panelGroup rendered="#{ipsController.qrEnabled}">
    <p>QR platba (<h:outputText value="#{ipsController.qrDefaultPayment}"/> Kč):</p>
    <h:graphicImage id="qr" value="/#{ipsController.generateQRCode()}" alt="QR platba"/>
</h:panelGroup>
</div>
</body>
</html>
</f:view>
