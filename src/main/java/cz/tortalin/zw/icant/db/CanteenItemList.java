/*
 * Keeps the canteen items of one date in insertion order and decides, per relation strategy,
 * whether main and dependent meals may be ordered, increased or reduced. A check on a main meal
 * first collects the items that depend on it. It then merges their relations into one per main
 * meal, sums the ordered counts and amounts, and applies the rule for the strategy. Relations are
 * loaded through the injected DAO using the current scoped user and this list's date.
 */
package cz.tortalin.zw.icant.db;

import cz.tortalin.zw.icant.auth.CanteenUser;
import cz.tortalin.zw.icant.util.ScopeUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;

public class CanteenItemList {

    /**
     * Filled in by Spring field injection. loadRelations needs it, so an instance not created by
     * Spring cannot load relations.
     */
    @Autowired
    private CanteenDao canteenDao;

    /**
     * Ids 1 to 4. Checks here and in CanteenItem switch on the strategy taken from
     * Relation.getStrategy, and COMPLEX always falls through to the default branch.
     */
    public enum RelationStrategy {
        SIMPLE(1),
        BASIC(2),
        TYPE(3),
        COMPLEX(4);

        private Integer value;

        private RelationStrategy(Integer strategyId) {
            this.value = strategyId;
        }

        public Integer getValue() {
            return value;
        }
    }

    /**
     * Only the reference is final: items are added through addItem or the returned list. Index
     * access on this linked list walks the nodes.
     */
    private final List<CanteenItem> canteenItems;
    private Date date;

    public CanteenItemList() {
        super();
        canteenItems = new LinkedList<>();
    }

    public List<CanteenItem> getCanteenItems() {
        return canteenItems;
    }

    /**
     * Each call reparses and overwrites the list date, so the last added date applies to later
     * items and to loadRelations. A string not in yyyy-MM-dd form becomes an unchecked exception
     * without the parse cause. The index must lie between 0 and the current size.
     */
    public void addItem(int index, Integer mealId, String date) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        try {
            setDate(formatter.parse(date));
        } catch (ParseException e) {
            throw new RuntimeException("Není možné zpracovat datum");
        }
        getCanteenItems().add(index, new CanteenItem(mealId, this.date));
    }

    /**
     * The returned predicate keeps its own concurrent key set: the first element with a given key
     * passes and later ones fail. For keys a, b, a it yields true, true, false. Reusing one
     * predicate across streams keeps the keys already seen.
     */
    public static <T> Predicate<T> distinctByKey(
            Function<? super T, ?> keyExtractor) {

        Set<Object> seen = ConcurrentHashMap.newKeySet();
        return t -> seen.add(keyExtractor.apply(t));
    }

    /**
     * True when the ordered dependent amount already reaches the main total, or when only one
     * related main meal has orders and some dependent is ordered. For BASIC, counts 2 and 0 with a
     * dependent amount of 1 give 2-1>0, but one main meal has orders, so the result is true.
     * SIMPLE also requires the main total to equal this meal's amount, and COMPLEX gives false.
     */
    public boolean isLastMainRelatedMeal(Integer mealId) { //TODO pro jiné typy strategií
        List<CanteenItem> dependentItemsForMeal = getDependentItemsForMeal(mealId);
        if (!dependentItemsForMeal.isEmpty()) {
            //TODO ošetřit když ED nevrací data například příloha, která je teplý oběd
            Collection<Relation> allDistinctRelations = getAllDistinctRelations(dependentItemsForMeal);
            // A set of dependent items whose relations mix strategies is rejected outright rather
            // than judged by any single rule.
            if (allDistinctRelations.stream().map(Relation::getStrategy).distinct().count() > 1){
                throw new RuntimeException("Chyba při zpracování relací, není možné používat více strategií najednou");
            }
            // Every collected item has a relation with this main meal, so the merged collection is
            // not empty and get() succeeds.
            RelationStrategy relationStrategy = allDistinctRelations.stream()
                    .map(Relation::getStrategy).distinct().findFirst().get();
            Integer totalMainAmount = getTotalMainAmount(allDistinctRelations);
            Integer countMainMeals = countMainMealsWithRelation(allDistinctRelations);
            Integer totalDepAmount = getTotalDepAmount(dependentItemsForMeal);
            Integer totalAmount = getTotalAmount(dependentItemsForMeal);
            Integer mealAmount = getMealAmount(mealId);
            boolean result = false;

            switch (relationStrategy) {
                case SIMPLE:
                    result = ((totalMainAmount - totalDepAmount <= 0) ||
                            ((countMainMeals == 1) && (totalDepAmount > 0))) &&
                            (totalMainAmount == mealAmount); //TODO zda lze vybrat více jídel jednoho varu - asi né

                    break;
                case BASIC:
                case TYPE:
                    result = (totalMainAmount - totalDepAmount <= 0 || countMainMeals == 1 && totalDepAmount > 0);
                    break;
                case COMPLEX:
                default:
                    result = false;
                    break;
            }
            if(result){
                return result;
            }
        }
        return false;
    }

    /**
     * Throws NoSuchElementException when no item has this meal id. For BASIC and TYPE, ordering is
     * allowed while the related main count exceeds the item's amount, so 2 against 1 is allowed
     * and 2 against 2 is not. An item with no relations is always allowed.
     */
    public boolean isAllowedOrderDependentMeal(Integer mealId) {
        CanteenItem canteenItem = canteenItems.stream()
                .filter(ci -> (ci.getMealId() == mealId)).findFirst().get();
        if (!canteenItem.getDependentRelations().isEmpty()) {
            RelationStrategy relationStrategy = canteenItem.getDependentRelations().stream()
                    .map(Relation::getStrategy).distinct().findFirst().get();
            switch (relationStrategy) {
                case BASIC:
                case TYPE:
                    return canteenItem.sumAllRelationMainMeals() >
                            canteenItem.getAmount();
                case SIMPLE:
                case COMPLEX:
                default:
                    return true;
            }
        }
        return true;
    }

    /**
     * Applies the same rule as isAllowedOrderDependentMeal when raising the amount of an existing
     * dependent order.
     */
    public boolean isAllowedMoreDependentMeal(Integer mealId) {
        CanteenItem canteenItem = canteenItems.stream()
                .filter(ci -> (ci.getMealId() == mealId)).findFirst().get();
        if (!canteenItem.getDependentRelations().isEmpty()) {
            RelationStrategy relationStrategy = canteenItem.getDependentRelations().stream()
                    .map(Relation::getStrategy).distinct().findFirst().get();
            switch (relationStrategy) {
                case BASIC:
                case TYPE:
                    return canteenItem.sumAllRelationMainMeals() >
                            canteenItem.getAmount();
                case SIMPLE:
                case COMPLEX:
                default:
                    return true;
            }
        }
        return true;
    }

    /**
     * For BASIC and TYPE, lowering is allowed only while the main total stays above the dependent
     * total. A main total of 3 against 2 allows it, and 2 against 2 does not.
     */
    public boolean isAllowedLessRelatedMeal(Integer mealId) {
        List<CanteenItem> dependentItemsForMeal = getDependentItemsForMeal(mealId);
        if (!dependentItemsForMeal.isEmpty()) {
            //TODO ošetřit když ED nevrací data například příloha, která je teplý oběd
            Collection<Relation> allDistinctRelations = getAllDistinctRelations(dependentItemsForMeal);
            if (allDistinctRelations.stream().map(Relation::getStrategy).distinct().count() > 1){
                throw new RuntimeException("Chyba při zpracování relací, není možné používat více strategií najednou");
            }
            RelationStrategy relationStrategy = allDistinctRelations.stream()
                    .map(Relation::getStrategy).distinct().findFirst().get();
            switch (relationStrategy) {
                case BASIC:
                case TYPE:
                    Integer totalMainAmount = getTotalMainAmount(allDistinctRelations);
                    Integer totalDepAmount = getTotalDepAmount(dependentItemsForMeal);

                    return (totalMainAmount > totalDepAmount);
                case SIMPLE:
                case COMPLEX:
                default:
                    return true;
            }
        }
        return true;
    }

    /**
     * Throws NoSuchElementException when no item has the meal id.
     */
    private int getMealAmount(Integer mealId) {
        return canteenItems.stream().filter(ci -> (ci.getMealId() == mealId))
                .map(CanteenItem::getAmount).findFirst().get();
    }

    /**
     * Only dependent items with a positive amount contribute their related main counts.
     */
    private static Integer getTotalAmount(List<CanteenItem> dependentItemsForMeal) {
        return dependentItemsForMeal.stream()
                .filter(di -> di.getAmount() > 0) //TODO upravit při zpracování změny počtu jídel
                .map(CanteenItem::sumAllRelationMainMeals)
                .collect(Collectors.summingInt(Integer::intValue));
    }

    private static Integer getTotalDepAmount(List<CanteenItem> dependentItemsForMeal) {
        return dependentItemsForMeal.stream()
                .map(CanteenItem::getAmount)
                .collect(Collectors.summingInt(Integer::intValue));
    }

    /**
     * Counts the merged relations, one per main meal, whose ordered count is above zero.
     */
    private static int countMainMealsWithRelation(Collection<Relation> allDistinctRelations) {
        return (int) allDistinctRelations.stream()
                .filter(r -> r.getOrderedRelationCount() > 0).count();
    }

    private static Integer getTotalMainAmount(Collection<Relation> allDistinctRelations) {
        return allDistinctRelations.stream().map(Relation::getOrderedRelationCount)
                .collect(Collectors.summingInt(Integer::intValue));
    }

    /**
     * Keys relations by main meal and keeps the first one on a duplicate key. Two dependent items
     * both related to one main meal with count 2 therefore add 2 to the total, not 4.
     */
    @NotNull
    private static Collection<Relation> getAllDistinctRelations(List<CanteenItem> dependentItemsForMeal) {
        return dependentItemsForMeal.stream()
                .flatMap(p -> p.getDependentRelations().stream())
                .collect(Collectors.toMap(Relation::getMainMeal, p -> p, (p, q) -> p))
                .values();
    }

    /**
     * Selects the items that have at least one relation with the given main meal.
     */
    @NotNull
    private List<CanteenItem> getDependentItemsForMeal(Integer mealId) {
        return canteenItems.stream()
                .filter(i -> (i.isDependentWithMain(mealId)))
                .collect(Collectors.toList());
    }

    /**
     * Reads the user from the current scope and uses the list date, so setDate or addItem must
     * have run first.
     */
    public List<Relation> loadRelations(Integer mealId){
        return canteenDao.getMealRelations(mealId,
                getUser().getVydejna(),
                getDate(),
                getUser().getId(),
                getUser().getKategorie(), BaseCanteenDao.RelationType.DEPENDENT);
    }

    /**
     * Looked up anew on each call rather than cached.
     */
    public CanteenUser getUser(){
        return ScopeUtils.getUser();
    }

    public CanteenItem getItem(int index) {
        return getCanteenItems().get(index);
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
