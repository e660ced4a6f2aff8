/*
 * Declares the canteen operations a controller can call: credit and monthly spending figures,
 * period sums and balances, the order limit for a meal and servery, and order changes such as
 * making, deleting, raising, lowering, multiple orders, burza actions and servery changes. Every
 * method takes the CanteenUser it acts on instead of the service holding one.
 */
package cz.tortalin.zw.icant.db;

import cz.tortalin.zw.icant.auth.CanteenUser;

import java.util.Date;

import org.springframework.transaction.annotation.Transactional;

public interface CanteenService {

    public double actualizeMesicniSpotreba(CanteenUser user);

    public double getMonthBalance(CanteenUser user, Date ds, Date de);

    public double actualizeZustatekKreditu(CanteenUser user);

    @Transactional
    public boolean deleteOrder(CanteenUser user, Date date, int mealId);

    @Transactional
    public boolean getBurza(CanteenUser user, Date date, int mealId, int serveryId);

    public boolean hasUserTypeOrdered(CanteenUser user, Date date, int mealId, boolean both);

    public Integer getUserTypeOrdered(CanteenUser user, Date date, int mealId, boolean both);

    @Transactional
    public boolean makeAllDayOrder(CanteenUser user, Date date, int mealId);

    @Transactional
    public boolean makeOrder(CanteenUser user, Date date, int mealId, int serveryId, boolean both);

    @Transactional
    public boolean minusBurza(CanteenUser user, Date date, int mealId);

    @Transactional
    public boolean minusOrder(CanteenUser user, Date date, int mealId);

    @Transactional
    public boolean plusBurza(CanteenUser user, Date date, int mealId, int serveryId);

    @Transactional
    public boolean multipleOrder(CanteenUser user, Date date, int mealId, int count);

    @Transactional
    public boolean plusOrder(CanteenUser user, Date date, int mealId);

    @Transactional
    public boolean changeServery(CanteenUser user, int mealId, int serveryId);

    @Transactional
    double getOrdersSum(CanteenUser user, Date ds, Date de);

    double getZustatekObdobi(CanteenUser user, String kod);

    double getOthersSum(CanteenUser user, String kod);

    public CanteenLimit getLimit(CanteenUser user, Date date, int mealId, int serveryId);

}
