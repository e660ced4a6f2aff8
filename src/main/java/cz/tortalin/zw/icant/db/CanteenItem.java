/*
 * Models one meal on one date as the state behind its order button: the command sent on click, its
 * color, a numeric reason code, the button text and flags that show or hide extra controls. The
 * preset methods each overwrite a group of these fields at once, so whichever preset runs last
 * decides what is shown. Fields it does not touch, such as the command set by init, keep their
 * earlier values. The relation checks read dependentRelations, which must be set first. Setting an
 * order limit also rebuilds the burza limit from it.
 */
package cz.tortalin.zw.icant.db;

import cz.tortalin.zw.icant.auth.CanteenUser;
import cz.zware.universalrouter.utility.DateFunction;

import java.io.Serializable;
import java.sql.Time;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import universalrouter.comm.OrderLimit;

public class CanteenItem implements Serializable {

    /**
     * The string values are what getBtCommand returns. init picks MAKE or MAKE_ALL_DAY, the
     * ordered preset picks DELETE, the forbidden preset picks NONE and the reorder preset picks
     * REORDER.
     */
    public static enum ItemCommands {
        NONE ("none"),
        MAKE ("make"),
        DELETE ("delete"),
        REORDER ("reorder"),
        MAKE_ALL_DAY ("makeallday");

        private String value;
        private ItemCommands(String name){
            value = name;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * The string values are stored in btColor, which stays UNKNOWN until a preset method runs.
     */
    public static enum ItemColor {

        UNKNOWN ("unknown"),
        ENABLED ("enabled"),
        DISABLED ("disabled"),
        ORDERED ("ordered");

        private String value;

        ItemColor (String value){
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * The codes are stored as a plain int in btReason and read through the private value field,
     * which the enclosing class can reach. The ids are not contiguous: 4 and 6 have no constant
     * here.
     */
    public static enum ItemReason {
        NONE (0),
        NOT_ENOUGH_MONEY (1),
        COUNT_LIMIT_EXCEEDED (2),
        ORDERED (3),
        FORBIDDEN (5),
        REORDER (7);

        private Integer value;

        private ItemReason (Integer reasonId) {
            this.value = reasonId;
        }
    }

    /**
     * Set to true only by the ordered preset and to false only by the not-ordered preset. The
     * forbidden and reorder presets leave it unchanged.
     */
    private boolean ordered = false;
    /**
     * Stays -1 until setItemId is called.
     */
    private int itemId = -1;
    /**
     * The meal id and date are fixed at construction, and every relation check compares against
     * this meal id.
     */
    private final Integer mealId;
    private final Date date;
    private Integer amount = 0;
    private Integer amountIssued = 0;
    private CanteenLimit orderLimit;
    private CanteenLimit reorderLimit;
    /**
     * Derived in setOrderLimit from the order limit's burza time, and replaced each time a
     * non-null order limit is set.
     */
    private OrderLimit burzaLimit;
    private String btCommand = "";
    private String btText = "";
    private String btColor = ItemColor.UNKNOWN.getValue();
    private boolean printMore = false;
    private boolean printMorePlus = true; // False = deaktivuje tlačítko plus
    private boolean printBurza = false;
    private boolean printChangeServery = false;
    private boolean printButton = false;
    /**
     * Starts at 0, which equals the NONE reason code.
     */
    private int btReason;
    private String warningText = "";
    /**
     * Keys are servery ids converted to strings and values are servery names. Adding the same id
     * again replaces the name.
     */
    private Map<String, String> allowedServeries = new HashMap<>();
    /**
     * Stays null until setDependentRelations is called, so any relation check made before that
     * throws NullPointerException.
     */
    private List<Relation> dependentRelations;  //TODO možná lepší List<CanteenItem>
    private Double price;
    private Integer totalOrderedAmount;
    private Integer typeOrderedAmount;
    private Integer userRating;

    public CanteenItem(Integer mealId, Date date) {
        this.mealId = mealId;
        this.date = date;
    }

    /**
     * Sets only the button command. A user with either special flag gets the all-day command and
     * everyone else gets the normal one. The not-ordered preset does not reset btCommand, so this
     * value survives it.
     */
    public void init(CanteenUser user) {
                if (user.isSpecCelyDen() || user.isSpecJenDvaDruhy()) {
                    this.setBtCommand(CanteenItem.ItemCommands.MAKE_ALL_DAY.getValue());
                } else {
                    this.setBtCommand(CanteenItem.ItemCommands.MAKE.getValue());
                }
    }

    public List<Relation> getDependentRelations() {
        return dependentRelations;
    }
    public void setDependentRelations(List<Relation> dependentRelations) {
        this.dependentRelations = dependentRelations;
    }

    /**
     * Builds a temporary OrderLimit with zero counts and this servery's order and cancel times,
     * then checks the passed date, not the item's own date, against it. The servery is added only
     * while its ordering deadline has not passed.
     */
    public void addAllowedServery(Date date, Time makeOrderTo, Time cancelTo, Long serveryId, String serveryName, boolean weekends) {
        OrderLimit limit = new OrderLimit(0, 0, makeOrderTo, cancelTo, false, false);
        boolean limitOk = !limit.isLimitTimeOrderExceeded(date, weekends);
        if (limitOk) {
            allowedServeries.put(serveryId.toString(), serveryName);
        }
    }

    /**
     * Chooses absolute or relative formatting from the order limit's flag, and only the relative
     * form uses the weekends argument. The order limit must already be set.
     */
    public String getLastTimeOrderAbsoluteAsString(boolean weekends){
        if (orderLimit.isAbsoluteLimitObjednat()) {
            return DateFunction.getLastTimeOrderAbsoluteAsString(orderLimit.getDaysObjednat(), orderLimit.getObjednatDoDisplay(), date);
        } else {
            return DateFunction.getLastTimeOrderAsString(orderLimit.getDaysObjednat(), orderLimit.getObjednatDoDisplay(), date, weekends);
        }

    }

    /**
     * Same choice as for the order deadline, but uses the cancel days and time. The absolute
     * branch reuses the same absolute formatter.
     */
    public String getLastTimeCancelAbsoluteAsString(boolean weekends){
        if (orderLimit.isAbsoluteLimitZrusit()) {
            return DateFunction.getLastTimeOrderAbsoluteAsString(orderLimit.getDaysZrusit(), orderLimit.getZrusitDoDisplay(), date);
        } else {
            return DateFunction.getLastTimeOrderAsString(orderLimit.getDaysZrusit(), orderLimit.getZrusitDoDisplay(), date, weekends);
        }
    }

    /**
     * Adds up the ordered counts of every relation whose dependent meal is this item's meal. For
     * example, matching relations with counts 2 and 1 give 3, and no matching relations give 0.
     */
    public Integer sumAllRelationMainMeals (){
        return dependentRelations.stream()
                .filter(relation -> ((relation.getDependentMeal() == mealId)))
                .map(r -> r.getOrderedRelationCount())
                .collect(Collectors.summingInt(Integer::intValue));
    }

    /**
     * True when at least one relation names this item's meal as its dependent meal.
     */
    public boolean isDependentMeal () {
        return dependentRelations.stream()
                .filter(relation -> (relation.getDependentMeal() == mealId)).count() > 0;
    }

    /**
     * The parameter hides the field, so this tests whether some relation has the given meal as its
     * main meal. It does not look at this item's meal.
     */
    public boolean isDependentWithMain (Integer mealId) {
        return dependentRelations.stream()
                .filter(relation -> ((relation.getMainMeal() == mealId))).findAny().isPresent();
    }



    /**
     * True for every reason except FORBIDDEN (5) and ORDERED (3), so NONE (0) and REORDER (7) both
     * count.
     */
    public boolean isSomeReason (){
        return ((btReason != ItemReason.FORBIDDEN.value) &&
                (btReason != ItemReason.ORDERED.value));
    }

    /**
     * Takes the item's calendar day, applies the hour, minute and second of vydejDo, and compares
     * the result with the current time. For example, an item dated today with vydejDo at 14:00:00
     * returns true at 14:30.
     */
    public boolean isVydejTimeExceeded (){
        Calendar limitCal =  Calendar.getInstance();
        limitCal.setTime(this.orderLimit.getVydejDo());
        Calendar vydejCal = Calendar.getInstance();
        vydejCal.setTime(this.date);
        vydejCal.set(Calendar.HOUR_OF_DAY, limitCal.get(Calendar.HOUR_OF_DAY));
        vydejCal.set(Calendar.MINUTE, limitCal.get(Calendar.MINUTE));
        vydejCal.set(Calendar.SECOND, limitCal.get(Calendar.SECOND));
        return vydejCal.before(Calendar.getInstance());
    }

    /**
     * The strategy comes from the first relation in the list. SIMPLE and BASIC forbid the meal
     * when no related main meal is ordered. TYPE forbids it when the main total is at most
     * typeOrderedAmount, so a sum of 2 against 2 is forbidden and 3 against 2 is allowed. COMPLEX
     * never forbids. isDependentMeal being true guarantees a non-empty list, so the get() call
     * succeeds.
     */
    public boolean isDependentMealForbidden () {
        if(isDependentMeal()){
            CanteenItemList.RelationStrategy relationStrategy = dependentRelations.stream()
                    .map(Relation::getStrategy).distinct().findFirst().get();

            switch (relationStrategy){
                case SIMPLE:
                case BASIC:
                    return (isDependentMeal() &&
                            (sumAllRelationMainMeals() == 0));
                case TYPE:
                    return (isDependentMeal() &&
                            (sumAllRelationMainMeals() <= getTypeOrderedAmount()));
                case COMPLEX:
                default: return false;
            }
        }
        return false;
    }

    /**
     * Resets the display to an orderable state. It leaves btCommand and btText unchanged, so the
     * command chosen by init stays in place.
     */
    public void setDefaultNotOrderedSetup(){
        this.setBtColor(ItemColor.ENABLED.getValue());
        this.setBtReason(ItemReason.NONE.value);
        this.setPrintButton(false);
        this.setPrintMore(false);
        this.setPrintBurza(false);
        this.setPrintChangeServery(false);
        this.setWarningText("");
        this.setOrdered(false);
    }

    /**
     * Switches the button to deleting the order and shows the more and change-servery controls.
     */
    public void setDefaultOrderedSetup() {
        this.setBtColor(ItemColor.ORDERED.getValue());
        this.setBtReason(ItemReason.ORDERED.value);
        this.setPrintButton(false);
        this.setPrintMore(true);
        this.setPrintBurza(false);
        this.setPrintChangeServery(true);
        this.setWarningText("");
        this.setBtCommand(ItemCommands.DELETE.getValue());
        this.setOrdered(true);
    }

    /**
     * Unlike the other presets, this one keeps the current warning text and ordered flag, and it
     * is the only preset that turns printButton on.
     */
    public void setForbiddenSetup(){
        this.setBtColor(ItemColor.DISABLED.getValue());
        this.setBtReason(ItemReason.FORBIDDEN.value);
        this.setBtCommand(ItemCommands.NONE.getValue());
        this.setPrintButton(true);
        this.setPrintMore(false);
        this.setPrintBurza(false);
        this.setPrintChangeServery(false);
    }

    /**
     * Keeps the current printChangeServery and ordered values, because only the button, more and
     * burza flags are cleared.
     */
    public void setReorderSetup(){
        this.setBtColor(ItemColor.ENABLED.getValue());
        this.setBtReason(ItemReason.REORDER.value);
        this.setBtCommand(ItemCommands.REORDER.getValue());
        this.disablePrintMarketMore();
        this.setWarningText("");
    }

    /**
     * Leaves printChangeServery and printMorePlus as they are.
     */
    public void disablePrintMarketMore(){
        this.setPrintButton(false);
        this.setPrintMore(false);
        this.setPrintBurza(false);
    }

    public String getBtCommand() {
        return btCommand;
    }

    public void setBtCommand(String btCommand) {
        this.btCommand = btCommand;
    }


    public CanteenLimit getOrderLimit() {
        return orderLimit;
    }

    /**
     * When the limit is non-null, burzaLimit is rebuilt with burzaDo as both its order time and
     * cancel time, so getBurzaDo must not be null. Passing null keeps the previous burzaLimit.
     */
    public void setOrderLimit(CanteenLimit orderLimit) {
        this.orderLimit = orderLimit;

        if (orderLimit != null){
           setBurzaLimit(new OrderLimit(0, 0, new Time(orderLimit.getBurzaDo().getTime()), new Time(orderLimit.getBurzaDo().getTime()), false , false));
        }
    }

    public CanteenLimit getReorderLimit() {
        return reorderLimit;
    }

    public void setReorderLimit(CanteenLimit reorderLimit) {
       this.reorderLimit = reorderLimit;
    }

    public OrderLimit getBurzaLimit() {
        return burzaLimit;
    }

    public void setBurzaLimit(OrderLimit burzaLimit) {
        this.burzaLimit = burzaLimit;
    }

    public String getBtText() {
        return btText;
    }

    public void setBtText(String btText) {
        this.btText = btText;
    }

    public boolean isPrintMore() {
        return printMore;
    }

    public void setPrintMore(boolean printMore) {
        this.printMore = printMore;
    }

    public boolean isPrintBurza() {
        return printBurza;
    }

    public void setPrintBurza(boolean printBurza) {
        this.printBurza = printBurza;
    }

    public boolean isPrintButton() {
        return printButton;
    }

    public void setPrintButton(boolean printButton) {
        this.printButton = printButton;
    }

    public String getBtColor() {
        return btColor;
    }

    public void setBtColor(String btColor) {
        this.btColor = btColor;
    }

    public int getBtReason() {
        return btReason;
    }

    public void setBtReason(int btReason) {
        this.btReason = btReason;
    }

    public String getWarningText() {
        return warningText;
    }

    public void setWarningText(String warningText) {
        this.warningText = warningText;
    }

    public boolean isOrdered() {
        return ordered;
    }

    public void setOrdered(boolean ordered) {
        this.ordered = ordered;
    }

    public boolean isPrintChangeServery() {
        return printChangeServery;
    }

    public void setPrintChangeServery(boolean printChangeServery) {
        this.printChangeServery = printChangeServery;
    }

    public Map<String, String> getAllowedServeries() {
        return allowedServeries;
    }

    public void setAllowedServeries(Map<String, String> allowedServeries) {
        this.allowedServeries = allowedServeries;
    }

    public Date getDate() {
        return date;
    }

    public String getFormattedDate(){
        return UserControllerImpl.FORMATTER.get().format(this.date);
    }

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public Double getPrice() {
        return price;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public Integer getAmount() {
        return amount;
    }

    public void setAmount(Integer amount) {
        this.amount = amount;
    }

    public Integer getAmountIssued() {
        return amountIssued;
    }

    public void setAmountIssued(Integer amountIssued) {
        this.amountIssued = amountIssued;
    }

    public Integer getTotalOrderedAmount() {
        return totalOrderedAmount;
    }

    public void setTotalOrderedAmount(Integer totalOrderedAmount) {
        this.totalOrderedAmount = totalOrderedAmount;
    }

    /**
     * Unboxes mealId, so an item constructed with a null meal id throws here.
     */
    public int getMealId() {
        return mealId;
    }

    public boolean isPrintMorePlus() {
        return printMorePlus;
    }

    public void setPrintMorePlus(boolean printMorePlus) {
        this.printMorePlus = printMorePlus;
    }

    /**
     * Stays null until set. The TYPE branch of isDependentMealForbidden unboxes it, so it must be
     * set before that check runs.
     */
    public Integer getTypeOrderedAmount() {
        return typeOrderedAmount;
    }

    public void setTypeOrderedAmount(Integer typeOrderedAmount) {
        this.typeOrderedAmount = typeOrderedAmount;
    }
}
