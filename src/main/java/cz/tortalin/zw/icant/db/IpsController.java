/*
 * Declares JSF action handlers, each taking an ActionEvent, for payments, credit transfer, inkaso
 * saving and account actions, plus QR code generation, balance and limit queries, and accessors
 * for the IpsService, PaymentModel and UserController it works with.
 */
package cz.tortalin.zw.icant.db;

import cz.tortalin.zw.icant.functions.IpsService;

import javax.faces.event.ActionEvent;

public interface IpsController {

    void payWithComgate(ActionEvent event);

    String generateQRCode();

    void putCreditToSodexo(ActionEvent event);

    void clearAccountAction(ActionEvent event);

    void getAccountInfoAction(ActionEvent event);

    Double getCafeteriaActualBalance();

    IpsService getIpsService();

    PaymentModel getPaymentModel();

    UserController getUserController();

    void saveInkasoAction(ActionEvent event);

    void setIpsService(IpsService ipsService);

    void setPaymentModel(PaymentModel paymentModel);

    void setUserController(UserController userController);

    void transferMoneyAction(ActionEvent event);

    Integer getComgateMinimalLimit();
}
