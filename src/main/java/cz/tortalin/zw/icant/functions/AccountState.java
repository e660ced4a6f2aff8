/*
 * Holds the two balances the payment system returns for a member's account.
 * IpsService.getAccountState fills it from the JSON reply, and the JSON property names must match
 * these fields.
 */
package cz.tortalin.zw.icant.functions;

import java.math.BigDecimal;

/**
 * Balance of the member's account in the payment system.
 */
public class AccountState {

    /**
     * Both fields stay null until the reply sets them. BigDecimal keeps the amounts free of binary
     * rounding.
     */
    private BigDecimal zustatekAktualni;
    private BigDecimal zustatekDisponibilni;

    public BigDecimal getZustatekAktualni() {
        return zustatekAktualni;
    }

    public void setZustatekAktualni(BigDecimal zustatekAktualni) {
        this.zustatekAktualni = zustatekAktualni;
    }

    public BigDecimal getZustatekDisponibilni() {
        return zustatekDisponibilni;
    }

    public void setZustatekDisponibilni(BigDecimal zustatekDisponibilni) {
        this.zustatekDisponibilni = zustatekDisponibilni;
    }
}
