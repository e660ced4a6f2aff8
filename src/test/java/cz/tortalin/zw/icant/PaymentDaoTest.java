/*
 * Tests PaymentDao: how payment method and type indexes map to code-table ids, adding payments,
 * finding a payment in a month, and the buffet, overdraft and blocking balances. Helpers turn the
 * index constants into ids before each insert, so the tests follow whatever the code tables hold.
 * All payments are dated today, except one inserted directly into the previous month. Amounts are
 * compared with compareTo, so scale from the database does not matter.
 */
package cz.tortalin.zw.icant;

import static cz.tortalin.zw.icant.db.PaymentDao.*;
import static org.junit.jupiter.api.Assertions.*;

import cz.tortalin.zw.icant.auth.CanteenUser;
import cz.tortalin.zw.icant.db.PaymentDao;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class PaymentDaoTest extends DbTest {

    @Autowired
    private PaymentDao paymentDao;

    /**
     * Unboxes the DAO's Integer, so an unknown index would fail here. The null case is therefore
     * checked on the DAO directly.
     */
    private int method(int index) {
        return paymentDao.getPaymentMethodId(index);
    }

    private int type(int index) {
        return paymentDao.getPaymentTypeId(index);
    }

    /**
     * Also asserts that the DAO reported the insert as successful.
     */
    private void pay(int id, String amount, int methodIndex, int typeIndex) {
        assertTrue(paymentDao.addMoneyToUser(id, new BigDecimal(amount), method(methodIndex), type(typeIndex)));
    }

    @Test
    void addsPaymentsWithMethodAndTypeIds() {
        int id = member("pd_add", null, null)[0];
        // the code tables map the indexes to other ids
        assertEquals(8, method(PAYMENT_METHOD_SYSTEM_INDEX));
        assertEquals(2, type(PAYMENT_TYPE_CAFETERIE_OVERDRAFT_INDEX));
        assertEquals(1, type(PAYMENT_TYPE_MEAL_INDEX));
        assertNull(paymentDao.getPaymentMethodId(99));

        pay(id, "100.00", PAYMENT_METHOD_SYSTEM_INDEX, PAYMENT_TYPE_MEAL_INDEX);
        // These overloads take method and type ids directly, not indexes, and add a description.
        // The longer one also stores a cafeteria request id (77), which the query below uses to
        // find the row.
        assertTrue(paymentDao.addMoneyToUser(id, new BigDecimal("-30.50"), 6, 1, "Převod do Cafeterie", BigInteger.valueOf(77)));
        assertTrue(paymentDao.addMoneyToUser(id, new BigDecimal("5"), 1, 1, "Vklad"));
        Map<String, Object> row = jdbc.queryForMap("SELECT * FROM tplatby WHERE Stravnik_Id = ? AND cafeteria_request_id = 77", id);
        assertEquals(0, new BigDecimal("-30.50").compareTo((BigDecimal) row.get("Castka")));
        assertEquals(LocalDate.now(), ((java.sql.Date) row.get("DatumPlatby")).toLocalDate());
        // The balance is 100 - 30.50 + 5 = 74.50, as computed by the database function GetKonto.
        assertEquals(0, new BigDecimal("74.50").compareTo(jdbc.queryForObject("SELECT GetKonto(?, 0)", BigDecimal.class, id)));
    }

    @Test
    void findsAPaymentInTheMonthAfterTheGivenOne() {
        int id = member("pd_month", null, null)[0];
        // The payment is dated today. So it counts when the given month is the previous one, and
        // not when it is the current month.
        pay(id, "200", SODEXO_ZPUSOB_PLATBY_DOCHAZKA_INDEX, PAYMENT_TYPE_MEAL_INDEX);
        YearMonth before = YearMonth.now().minusMonths(1);
        YearMonth now = YearMonth.now();
        assertTrue(paymentDao.hasUserMoneyTypeInMonth(before.getMonthValue(), before.getYear(), id, 5, 1));
        assertFalse(paymentDao.hasUserMoneyTypeInMonth(now.getMonthValue(), now.getYear(), id, 5, 1));
        // Changing either of the last two values (5, 1) loses the match, so they must equal the
        // method and type ids this payment got.
        assertFalse(paymentDao.hasUserMoneyTypeInMonth(before.getMonthValue(), before.getYear(), id, 5, 2));
        assertFalse(paymentDao.hasUserMoneyTypeInMonth(before.getMonthValue(), before.getYear(), id, 1, 1));
    }

    @Test
    void sumsBuffetOverdraftAndBlockingBalances() {
        int[] m = member("pd_balances", null, null);
        CanteenUser user = userDao.getUserByUsersId(m[1], false);
        Date today = new Date();
        // A member without payments has zero for both balances.
        assertEquals(0, paymentDao.getBuffetBalance(user, today, today));
        assertEquals(0, paymentDao.getCafeteriaOverdraftBalance(user));

        // buffet: sales and cancellations of this month, shown as what was spent
        pay(m[0], "-50", ZPUSOB_PLATBY_BUFET_PRODEJ_INDEX, PAYMENT_TYPE_MEAL_INDEX);
        pay(m[0], "20", ZPUSOB_PLATBY_BUFET_STORNO_INDEX, PAYMENT_TYPE_MEAL_INDEX);
        pay(m[0], "400", 1, PAYMENT_TYPE_MEAL_INDEX);
        jdbc.update("INSERT INTO tplatby (Stravnik_Id, Castka, DatumPlatby, ZpusobPlatby_Id, DruhPlatby_Id) VALUES (?, -7, ?, 3, 1)",
                m[0], LocalDate.now().withDayOfMonth(1).minusDays(1));
        // The sale of -50 and the cancellation of 20 give -30, shown as 30 spent. The 400 paid by
        // method 1 and the -7 dated the last day of last month are not counted.
        assertEquals(30, paymentDao.getBuffetBalance(user, today, today));

        // overdraft: system payments of the overdraft type only
        pay(m[0], "70", PAYMENT_METHOD_SYSTEM_INDEX, PAYMENT_TYPE_CAFETERIE_OVERDRAFT_INDEX);
        pay(m[0], "80", PAYMENT_METHOD_SYSTEM_INDEX, PAYMENT_TYPE_MEAL_INDEX);
        // Only the 70 counts: the 80 is a system payment, but of the meal type.
        assertEquals(70, paymentDao.getCafeteriaOverdraftBalance(user));

        // blocking: the minimum for each month whose attendance payments of at least the minimum exceed it
        LocalDate beginning = LocalDate.now().withDayOfMonth(1).minusDays(1);
        pay(m[0], "500", SODEXO_ZPUSOB_PLATBY_DOCHAZKA_INDEX, PAYMENT_TYPE_MEAL_INDEX);
        pay(m[0], "300", SODEXO_ZPUSOB_PLATBY_DOCHAZKA_INDEX, PAYMENT_TYPE_MEAL_INDEX);
        // Only payments of at least 500 count, so 500 counts and 300 does not. Their total of 500
        // does not exceed the minimum, so the balance is 0.
        assertEquals(0, paymentDao.getCafeteriaBlockingBalance(user, 500, beginning));
        pay(m[0], "600", SODEXO_ZPUSOB_PLATBY_DOCHAZKA_INDEX, PAYMENT_TYPE_MEAL_INDEX);
        // With 600 added, the counted total is 1100, above 500, so the month gives the minimum of
        // 500.
        assertEquals(500, paymentDao.getCafeteriaBlockingBalance(user, 500, beginning));
        // no payment after the beginning date at all
        assertEquals(0, paymentDao.getCafeteriaBlockingBalance(user, 500, LocalDate.now().plusDays(1)));
    }
}
