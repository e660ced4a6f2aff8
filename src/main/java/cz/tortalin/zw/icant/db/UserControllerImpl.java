/*
 * Session-scoped bean, created in Application with the DataSource, that serves the signed-in
 * member's data to the views. It keeps no user of its own: each call fetches the user from
 * ScopeUtils. The credit refresh is delegated to the injected CanteenService, and the last order
 * date is queried directly.
 */
package cz.tortalin.zw.icant.db;

import cz.tortalin.zw.icant.auth.CanteenUser;
import cz.tortalin.zw.icant.util.ScopeUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

/**
 * The signed-in member's side of the canteen, kept for the session.
 */
public class UserControllerImpl extends JdbcDaoSupport implements UserController {

    /**
     * Because SimpleDateFormat is not thread-safe, ThreadLocal gives each thread its own
     * yyyy-MM-dd formatter. Being public and static, these formatters are shared by all sessions
     * and by other classes.
     */
    public static final ThreadLocal<SimpleDateFormat> FORMATTER = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd"));

    /**
     * The singleton CanteenService bean from Application, shared by every session's instance of
     * this controller.
     */
    @Autowired
    private CanteenService canteenService;

    @Override
    public CanteenUser getUser() {
        // Delegates to ScopeUtils on every call, so the result is whatever that returns for the
        // current request.
        return ScopeUtils.getUser();
    }

    /**
     * The date of the user's last valid order, null when there is none.
     */
    @Override
    public Date getLastOrderDate() {
        // MAX over no rows still returns one row holding NULL, which queryForObject maps to null,
        // so a user with no orders gets null rather than an exception. kusu > 0 leaves out rows
        // without portions. getUser() must not be null here.
        return getJdbcTemplate().queryForObject("SELECT MAX(datum) FROM tobjednavky WHERE Stravnik_Id = ? AND Platne >= 0 AND kusu > 0",
                Date.class, getUser().getId());
    }

    @Override
    public double actualizeZustatekKreditu(CanteenUser user) {
        // The user passed in, not necessarily getUser(), is the one whose credit gets set and
        // returned.
        return canteenService.actualizeZustatekKreditu(user);
    }

    @Override
    public double actualizeMesicniSpotreba(CanteenUser user) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean deleteOrder(Object jidlo, Object chod) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean getBurza(Object objDatum, Object dny, Object jidlo, Object chod) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getVydejnaName(Object vydejna) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public double getZustatekKreditu(Date datum) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public double getZustatekKreditu(int balanceType, Date fromDate, Date toDate) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean hasUnconfirmedOrder(Object datum, long personType) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean saveRating(Object rating, Object orderId) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean saveNote(Object note, Object orderId) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String sanitizeHtml(String html) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean hasUserTypeOrdered(String order, int personType, boolean order2) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Integer getUserTypeOrdered(String order, int personType, boolean order2) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean makeAllDayOrder(Object dny, Object id) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean makeOrder(Object datum, Object chod) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean makeOrder(Object datum, Object chod, int porce) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean makeOrder(Object datum, Object chod, int porce, boolean call_ics_function) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean minusBurza(Object dny, Object orderId) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean plusMultiOrder(Object dny, Object chod, Object orderId) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean minusOrder(Object datum, Object chod) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String passwordSaveSettingAction() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean plusBurza(Object datum, Object chod) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean multiBurza(Object dny, Object orderId, Object id) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean changeServery(Object chod, Object newServery) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean plusOrder(Object datum, Object chod) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String userSaveSettingAction() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String saveNotificationsAction() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String saveUserInfoAction() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String saveAlergensAction() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isStatusBlocked() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<Alergen> getAllergens() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<Map<String, Object>> getAlergensFromUnstructured(String menu) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String saveLocaleAction(String locale) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<Alergen> getAllergensFirstColumn() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<Alergen> getAllergensSecondColumn() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getOperationHash(int orderId, String date, String mealId) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isOperationHashEquals(String operationHash, String orderId, String date, String mealId) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public double getOrdersSum(Date from, Date to) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public double getOthersSum(String date) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public double getPaymentsSum(Date from, Date to, String type, String reverse) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public double getZustatekObdobi(String zuctovani) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Double getMealPrice(String mealId, int date) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public double getMealSumPrice(String mealId, int date) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public double getMealSumPriceByOrder(String mealId, int date) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public CanteenLimit getLimitByChod(String mealId, int date) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public CanteenLimit getLimitByObjednavka(String mealId, int date) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
