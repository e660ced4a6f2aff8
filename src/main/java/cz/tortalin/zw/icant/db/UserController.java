/*
 * Contract for a canteen user's session actions: ordering and cancelling meals, burza trades,
 * ratings and notes, settings saves, allergen lists, credit and spending sums, meal prices and
 * limits. Many parameters are Object so page expressions can pass raw values straight in.
 * SimpleIpsController relies on getUser for the current user, on getLastOrderDate to end the
 * cafeteria period, and on actualizeZustatekKreditu both to refresh the stored credit and to read
 * it.
 */
package cz.tortalin.zw.icant.db;

import cz.tortalin.zw.icant.auth.CanteenUser;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface UserController {
    public static final int BY_ID_CHOD = 1;
    public static final int BY_ID_OBJEDNAVKA = 2;
    public static final int ORDERED_PRICE = 3;
    public static final int BY_ID_TYPE = 4;


    /**
     * SimpleIpsController treats null as "no order yet" and uses the current time instead.
     */
    public Date getLastOrderDate();

    public double actualizeMesicniSpotreba(CanteenUser user);

    /**
     * putCreditToSodexo calls this before reading user.getZustatekKreditu and again after a
     * transfer, while clearAccountAction uses the returned value as the amount to give back.
     */
    public double actualizeZustatekKreditu(CanteenUser user);

    boolean deleteOrder(Object jidlo, Object chod);

    public boolean getBurza(Object objDatum, Object dny, Object jidlo, Object chod);

    /**
     * Every action in SimpleIpsController calls methods on the result without a null check.
     */
    public CanteenUser getUser();

    public String getVydejnaName(Object vydejna);

    double getZustatekKreditu(Date datum);

    double getZustatekKreditu(int balanceType, Date fromDate, Date toDate);

    boolean hasUnconfirmedOrder(Object datum, long personType);

    public boolean saveRating(Object rating, Object orderId);

    public boolean saveNote(Object note, Object orderId);
    public String sanitizeHtml(String html);

    public boolean hasUserTypeOrdered(String order, int personType, boolean order2);

    public Integer getUserTypeOrdered(String order, int personType, boolean order2);

    public boolean makeAllDayOrder(Object dny, Object id);

    public boolean makeOrder(Object datum, Object chod);

    public boolean makeOrder(Object datum, Object chod, int porce);

    public boolean makeOrder(Object datum, Object chod, int porce, boolean call_ics_function);

    public boolean minusBurza(Object dny, Object orderId);

    public boolean plusMultiOrder(Object dny, Object chod, Object orderId);

    public boolean minusOrder(Object datum, Object chod);

    String passwordSaveSettingAction();

    boolean plusBurza(Object datum, Object chod);

    public boolean multiBurza(Object dny, Object orderId, Object id);

    public boolean changeServery(Object chod, Object newServery);

    public boolean plusOrder(Object datum, Object chod);


    public String userSaveSettingAction();


    public String saveNotificationsAction();


    public String saveUserInfoAction();


    String saveAlergensAction();

    boolean isStatusBlocked();

    List<Alergen> getAllergens();

    List<Map<String, Object>> getAlergensFromUnstructured(String menu);

    public String saveLocaleAction(String locale);


    List<Alergen> getAllergensFirstColumn();

    List<Alergen> getAllergensSecondColumn();


    /**
     * Paired with isOperationHashEquals, which takes the order id as a String, so the two must
     * turn the id into text in the same way for a match.
     */
    String getOperationHash(int orderId, String date, String mealId);

    boolean isOperationHashEquals(String operationHash, String orderId, String date, String mealId);

    double getOrdersSum(Date from, Date to);

    double getOthersSum(String date);

    double getPaymentsSum(Date from, Date to, String type, String reverse);

    double getZustatekObdobi(String zuctovani);

    Double getMealPrice(String mealId, int date);

    double getMealSumPrice(String mealId, int date);

    double getMealSumPriceByOrder(String mealId, int date);

    CanteenLimit getLimitByChod(String mealId, int date);

    CanteenLimit getLimitByObjednavka(String mealId, int date);
}
