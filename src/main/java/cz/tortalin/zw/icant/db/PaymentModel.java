/*
 * Session-scoped form bean holding the amount the member enters, 0 until it is set.
 */
package cz.tortalin.zw.icant.db;

/**
 * The payment form: the amount the member enters.
 */
public class PaymentModel {

    private double amount;

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }
}
