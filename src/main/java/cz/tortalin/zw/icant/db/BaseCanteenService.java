/*
 * Computes a member's credit and spending in the database: spending with SQL over tobjednavky,
 * credit with the GetKonto database function. The credit result is stored back on the CanteenUser
 * as well as returned.
 */
package cz.tortalin.zw.icant.db;

import cz.tortalin.zw.icant.auth.CanteenUser;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

/**
 * Credit and spending of a member, computed in the database.
 */
public class BaseCanteenService extends JdbcDaoSupport implements CanteenService {

    /**
     * Supplies isUseDonation, which GetKonto receives as its second argument.
     */
    @Autowired
    private CanteenSetting globalSetting;

    @Override
    public double actualizeMesicniSpotreba(CanteenUser user) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * The prices of the user's valid orders between the two dates, both included.
     */
    @Override
    public double getMonthBalance(CanteenUser user, Date ds, Date de) {
        // Sums kusu * cena over the user's orders with Platne >= 0 whose datum lies between the
        // two bounds, each reduced to a day by DATE(?). For example, 2 kusu at cena 45 plus 1 at
        // 60 gives 150. With no matching orders, IFNULL returns 0 instead of null.
        return getJdbcTemplate().queryForObject("SELECT IFNULL(SUM(kusu * cena), 0) FROM tobjednavky WHERE Stravnik_Id = ? AND Platne >= 0 AND datum BETWEEN DATE(?) AND DATE(?)",
                Double.class, user.getId(), ds, de);
    }

    /**
     * Sets the user's credit from GetKonto and returns it.
     */
    @Override
    public double actualizeZustatekKreditu(CanteenUser user) {
        // GetKonto computes the credit from the user id and the donation flag. The same value is
        // written to the user through setZustatekKreditu, so later readers of that object see it
        // without another query.
        double kredit = getJdbcTemplate().queryForObject("SELECT GetKonto(?, ?)", Double.class, user.getId(), globalSetting.isUseDonation());
        user.setZustatekKreditu(kredit);
        return kredit;
    }

    @Override
    public boolean deleteOrder(CanteenUser user, Date date, int mealId) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean getBurza(CanteenUser user, Date date, int mealId, int serveryId) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean hasUserTypeOrdered(CanteenUser user, Date date, int mealId, boolean both) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Integer getUserTypeOrdered(CanteenUser user, Date date, int mealId, boolean both) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean makeAllDayOrder(CanteenUser user, Date date, int mealId) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean makeOrder(CanteenUser user, Date date, int mealId, int serveryId, boolean both) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean minusBurza(CanteenUser user, Date date, int mealId) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean minusOrder(CanteenUser user, Date date, int mealId) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean plusBurza(CanteenUser user, Date date, int mealId, int serveryId) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean multipleOrder(CanteenUser user, Date date, int mealId, int count) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean plusOrder(CanteenUser user, Date date, int mealId) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean changeServery(CanteenUser user, int mealId, int serveryId) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public double getOrdersSum(CanteenUser user, Date ds, Date de) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public double getZustatekObdobi(CanteenUser user, String kod) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public double getOthersSum(CanteenUser user, String kod) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public CanteenLimit getLimit(CanteenUser user, Date date, int mealId, int serveryId) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
