/*
 * JDBC data access for canteen payments: it inserts payment rows into tplatby and sums or counts
 * them per diner by payment method (ZpusobPlatby) and payment type (DruhPlatby). It gets its
 * JdbcTemplate from JdbcDaoSupport, so a DataSource or template must be set before any call.
 * Methods share no state beyond that template, and each query is self-contained. The index
 * constants used as query parameters are referenced unqualified here and are resolved from
 * PaymentDao or the superclass.
 */
package cz.tortalin.zw.icant.db;

import cz.tortalin.zw.icant.auth.CanteenUser;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.Date;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

public class BasePaymentDao extends JdbcDaoSupport implements PaymentDao {
    /**
     * Shortest overload: delegates with both the note and the request id set to null.
     */
    @Override
    public boolean addMoneyToUser(Integer stravnik, final BigDecimal amount, final Integer zpusobPlatby, final Integer druhPlatby) {
        return addMoneyToUser(stravnik, amount, zpusobPlatby, druhPlatby, null, null);
    }

    /**
     * Delegates with a note but a null request id.
     */
    @Override
    public boolean addMoneyToUser(Integer stravnik, final BigDecimal amount, final Integer zpusobPlatby, final Integer druhPlatby, final String note) {
        return addMoneyToUser(stravnik, amount, zpusobPlatby, druhPlatby, note, null);
    }

    @Override
    public boolean addMoneyToUser(Integer stravnik, final BigDecimal amount, final Integer zpusobPlatby, final Integer druhPlatby, final String note, final BigInteger requestId) {
        // Both date columns get the database server's current date through CURDATE(), not a value
        // from the caller.
        String sql = "INSERT INTO tplatby (Stravnik_Id, Castka, DatumPlatby, DatPl, ZpusobPlatby_Id, DruhPlatby_Id, Poznamka, cafeteria_request_id) values (?, ?, CURDATE(), CURDATE(), ?, ?, ?, ?)";
        // update returns the number of affected rows, so true means exactly one payment row was
        // inserted.
        return getJdbcTemplate().update(sql,
                stravnik,
                amount,
                zpusobPlatby,
                druhPlatby,
                note,
                requestId) == 1;
    }

    @Override
    public Integer getPaymentMethodId(Integer paymentMethodIndex) {
        // MAX picks the highest id when several methods share the index; when none match, MAX
        // yields NULL and the method returns null.
        return getJdbcTemplate().queryForObject("select max(ZpusobPlatby_Id) from tzpusobplatby where ZpusobPlabtyHotovost = ?", Integer.class, paymentMethodIndex);
    }

    @Override
    public Integer getPaymentTypeId(Integer paymentTypeIndex) {
        // Same rule as the method lookup: highest matching id, or null when no type has that
        // index.
        return getJdbcTemplate().queryForObject("select max(DruhPlatby_Id) from tdruhplatby where DruhPlatbyTyp = ?", Integer.class, paymentTypeIndex);
    }

    @Override
    public boolean hasUserMoneyTypeInMonth(Integer month, Integer year, Integer stravnik, Integer zpusobPlatby, Integer druhPlatby) {
        // the payments are looked up in the month following the given one
        YearMonth yearMonth = YearMonth.of(year, month).plusMonths(1);
        // Example: month 12 shifts to January of the next year, so the range is that January's 1st
        // to 31st, inclusive through BETWEEN.
        LocalDate firstOfMonth = yearMonth.atDay(1);
        LocalDate lastOfMonth = yearMonth.atEndOfMonth();
        // The row count is read as a Boolean, so a zero count gives false.
        return getJdbcTemplate().queryForObject("SELECT COUNT(*) FROM tplatby WHERE stravnik_id = ? AND ZpusobPlatby_Id = ? AND DruhPlatby_Id = ? AND datumplatby BETWEEN ? AND ?",
                Boolean.class, stravnik, zpusobPlatby, druhPlatby, firstOfMonth, lastOfMonth);
    }

    @Override
    public double getBuffetBalance(CanteenUser user, Date beginning, Date end) {
        // The range runs from the first day of beginning's month to the last day of end's month;
        // the summed amounts are negated. Only methods whose index is the sale or storno index are
        // counted.
        String sql = "select ifnull(-sum(castka), 0) as bufet_prodej from tplatby as tp" +
                " join tzpusobplatby as tzp on tp.zpusobplatby_id = tzp.zpusobplatby_id" +
                " where tp.datumplatby between date_add(last_day(date_sub(?, interval 1 month)), interval 1 day) and last_day(?)" +
                " and tzp.zpusobplabtyhotovost in (?, ?)" +
                " and tp.stravnik_id = ?" +
                " group by tp.stravnik_id";
        try {
            // Grouping by one diner gives at most one row, so a diner with no matching payments
            // yields no row at all rather than a NULL.
            return getJdbcTemplate().queryForObject(sql, BigDecimal.class, beginning, end, ZPUSOB_PLATBY_BUFET_PRODEJ_INDEX, ZPUSOB_PLATBY_BUFET_STORNO_INDEX, user.getId())
                    .doubleValue();
        } catch (EmptyResultDataAccessException ex) {
            // The empty result from queryForObject is the no-payments case.
            return 0;
        }
    }

    @Override
    public Double getCafeteriaOverdraftBalance(CanteenUser user) {
        String sql = "select ifnull(sum(castka), 0) as cafeteriaover from tplatby as tp" +
                " join tzpusobplatby as tzp on tp.zpusobplatby_id = tzp.zpusobplatby_id" +
                " join tdruhplatby as tdp on tp.DruhPlatby_Id = tdp.DruhPlatby_Id" +
                " where tzp.zpusobplabtyhotovost = ?" +
                " and tdp.DruhPlatbyTyp = ?" +
                " and tp.stravnik_id = ?" +
                " group by tp.stravnik_id";
        try {
            // The sum runs over all of the diner's history with no date limit: system-method
            // payments of the cafeteria overdraft type.
            return getJdbcTemplate().queryForObject(sql, BigDecimal.class, PAYMENT_METHOD_SYSTEM_INDEX, PAYMENT_TYPE_CAFETERIE_OVERDRAFT_INDEX, user.getId())
                    .doubleValue();
        } catch (EmptyResultDataAccessException ex) {
            // No matching payments means no grouped row, reported as zero.
            return 0d;
        }
    }

    @Override
    public Double getCafeteriaBlockingBalance(CanteenUser user, Integer monthMinimalBalance, LocalDate cafeteriaLimitBeginningDate) {
        // monthMinimalBalance is counted once for every month since the beginning date whose qualifying payments exceed it
        String sql = "SELECT SUM(block) from (SELECT (ifnull(sum(tp.castka),0) > ?) * ? as block" +
                " FROM (SELECT MONTH(datumplatby) as mesic, YEAR(datumplatby) as rok FROM tplatby where datumplatby > ? GROUP BY MONTH(datumplatby), YEAR(datumplatby)) as tpl" +
                " LEFT JOIN (select castka, datumplatby from tplatby as tpl2" +
                " join tzpusobplatby as tzp on tpl2.zpusobplatby_id = tzp.zpusobplatby_id" +
                " join tdruhplatby as tdp on tpl2.DruhPlatby_Id = tdp.DruhPlatby_Id" +
                " where tzp.zpusobplabtyhotovost = ?" +
                " and tdp.DruhPlatbyTyp = ?" +
                " and stravnik_id = ?" +
                " and castka >= ?) as tp on tpl.mesic = MONTH(tp.datumplatby) and tpl.rok = YEAR(tp.datumplatby)" +
                " GROUP BY mesic, rok) as blokace";
        try {
            // Parameters follow placeholder order: threshold, multiplier, start date, method,
            // type, diner, per-payment minimum. The month list comes from any payment in tplatby
            // after the start date, not only this diner's. Only this diner's payments of at least
            // the minimum are joined in. Example with minimum 100: a month with 100 alone sums to
            // 100, not above 100, giving 0, while 100 plus 120 gives 220 and adds 100.
            BigDecimal block = getJdbcTemplate().queryForObject(sql, BigDecimal.class,
                    monthMinimalBalance,
                    monthMinimalBalance,
                    cafeteriaLimitBeginningDate,
                    SODEXO_ZPUSOB_PLATBY_DOCHAZKA_INDEX,
                    PAYMENT_TYPE_MEAL_INDEX,
                    user.getId(),
                    monthMinimalBalance);
            // With no payment after the beginning date the sum is NULL.
            return block == null ? 0d : block.doubleValue();
        } catch (EmptyResultDataAccessException ex) {
            return 0d;
        }
    }
}
