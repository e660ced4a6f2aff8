/*
 * Declares the data operations for crediting money to a user and for reading a user's buffet and
 * cafeteria balances, next to a group of integer index constants. The crediting and lookup methods
 * take payment method and type identifiers as plain Integer values.
 */
package cz.tortalin.zw.icant.db;

import cz.tortalin.zw.icant.auth.CanteenUser;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDate;
import java.util.Date;

public interface PaymentDao {
    /**
     * Fields declared in an interface are implicitly final, so these values cannot be reassigned.
     * Two of them share the value 14 under different names.
     */
    public static Integer PAYMENT_METHOD_SYSTEM_INDEX = 20;
    public static Integer PAYMENT_TYPE_CAFETERIE_OVERDRAFT_INDEX = 14;
    public static Integer PAYMENT_TYPE_MEAL_INDEX = 1;

    //Comgate
    public static Integer COMGATE_ZPUSOB_PLATBY_INDEX = 18;
    public static Integer COMGATE_ZPUSOB_PLATBY_STRAVNE = 1;

    public static Integer ZPUSOB_PLATBY_BUFET_PRODEJ_INDEX = 13;
    public static Integer ZPUSOB_PLATBY_BUFET_STORNO_INDEX = 14;
    public static Integer SODEXO_ZPUSOB_PLATBY_DOCHAZKA_INDEX = 16;
    public static Integer SODEXO_ZPUSOB_PLATBY_SODEXO_INDEX = 17;

    /**
     * The three overloads differ only by the optional note and request id, and each reports its
     * outcome as a boolean.
     */
    public boolean addMoneyToUser(Integer userId, BigDecimal amount, Integer paymentMethodId, Integer paymentTypeId);

    public boolean addMoneyToUser(Integer userId, BigDecimal amount, Integer paymentMethodId, Integer paymentTypeId, String note);

    public boolean addMoneyToUser(Integer userId, BigDecimal amount, Integer paymentMethodId, Integer paymentTypeId, String note, BigInteger requestId);

    public Integer getPaymentMethodId(Integer paymentMethodIndex);

    public Integer getPaymentTypeId(Integer paymentTypeIndex);

    /**
     * Month and year are passed as separate Integers rather than as one date.
     */
    public boolean hasUserMoneyTypeInMonth(Integer month, Integer year, Integer userId, Integer paymentMethodId, Integer paymentTypeId);

    /**
     * Returns a primitive double, whereas the two cafeteria balances return a boxed Double that
     * can also carry null.
     */
    public double getBuffetBalance(CanteenUser user, Date from, Date to);

    public Double getCafeteriaOverdraftBalance(CanteenUser user);

    public Double getCafeteriaBlockingBalance(CanteenUser user, Integer monthMinimalBalance, LocalDate beginningDate);
}
