/*
 * Unit tests for CanteenItemList, which checks whether dependent meals may be ordered against the
 * main meals they relate to. The helpers build a list of main meals 1 and 2 and dependent meal 10
 * with given amounts, and attach relations only to meal 10. Each case then checks the answer for
 * each relation strategy from 1 to 4. Mixed strategies in one list fail with an exception.
 */
package cz.tortalin.zw.icant.db;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.time.LocalDate;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;

class CanteenItemListTest {

    /** Main meals 1 and 2 with their amounts, dependent meal 10 with its amount and relations. */
    static CanteenItemList list(int main1, int main2, int dep, Relation... relations) {
        // Each item is added at the index of the loop, so the list keeps the order 1, 2, 10, and
        // getItem(i) returns the item just added.
        CanteenItemList list = new CanteenItemList();
        int[] ids = {1, 2, 10}, amounts = {main1, main2, dep};
        for (int i = 0; i < 3; i++) {
            list.addItem(i, ids[i], LocalDate.now().toString());
            list.getItem(i).setAmount(amounts[i]);
            list.getItem(i).setDependentRelations(i == 2 ? List.of(relations) : List.of());
        }
        return list;
    }

    static Relation rel(int main, int ordered, int strategy) {
        // Every relation points from a main meal to dependent meal 10, with the given number of
        // orders and strategy.
        return new Relation(main, 10, false, 1, ordered, strategy);
    }

    @Test
    void addItemParsesTheDateOrThrows() {
        CanteenItemList list = new CanteenItemList();
        list.addItem(0, 5, "2030-01-02");
        list.addItem(0, 6, "2030-01-03");
        // Adding at index 0 again puts meal 6 in front and moves meal 5 to index 1.
        assertThat(list.getItem(0).getMealId()).isEqualTo(6);
        assertThat(list.getItem(1).getFormattedDate()).isEqualTo("2030-01-02");
        // A date that is not in ISO form throws, and no item is added, so the size stays 2.
        assertThatThrownBy(() -> list.addItem(0, 7, "3.1.2030")).isInstanceOf(RuntimeException.class);
        assertThat(list.getCanteenItems()).hasSize(2);
    }

    @Test
    void isLastMainRelatedMealPerStrategy() {
        // one main meal ordered twice, one dependent: SIMPLE needs the meal's own amount to match
        assertThat(list(2, 0, 1, rel(1, 2, 1)).isLastMainRelatedMeal(1)).isTrue();
        // With strategy 1, main meal 1 ordered 3 times does not match the 2 orders in the
        // relation, so the check gives false.
        assertThat(list(3, 0, 1, rel(1, 2, 1)).isLastMainRelatedMeal(1)).isFalse();
        for (int strategy : new int[] {2, 3}) {
            // Strategies 2 and 3 count dependents against main orders instead. One dependent order
            // against the relation's 2 main orders still passes.
            assertThat(list(3, 0, 1, rel(1, 2, strategy)).isLastMainRelatedMeal(1)).isTrue();
            // dependents cover all main orders
            assertThat(list(1, 1, 2, rel(1, 1, strategy), rel(2, 1, strategy)).isLastMainRelatedMeal(1)).isTrue();
            // two main meals, more main orders than dependents
            assertThat(list(2, 1, 1, rel(1, 2, strategy), rel(2, 1, strategy)).isLastMainRelatedMeal(1)).isFalse();
        }
        // Strategy 4 answers false even where strategy 1 answers true.
        assertThat(list(2, 0, 1, rel(1, 2, 4)).isLastMainRelatedMeal(1)).isFalse();
        // Meal 2 has an amount of 0 and no relation, so the check gives false.
        assertThat(list(2, 0, 1, rel(1, 2, 2)).isLastMainRelatedMeal(2)).isFalse(); // no dependents
    }

    /** isAllowedOrderDependentMeal, isAllowedMoreDependentMeal, isAllowedLessRelatedMeal */
    static List<Boolean> allowed(CanteenItemList l) {
        return List.of(l.isAllowedOrderDependentMeal(10), l.isAllowedMoreDependentMeal(10), l.isAllowedLessRelatedMeal(1));
    }

    @Test
    void allowedDependentOrdersPerStrategy() {
        for (int strategy = 1; strategy <= 4; strategy++) {
            // Strategies 2 and 3 compare counts. Two dependent orders against 2 main orders are
            // then refused, while strategies 1 and 4 allow them.
            boolean counts = strategy == 2 || strategy == 3;
            assertThat(allowed(list(2, 0, 1, rel(1, 2, strategy)))).containsOnly(true);
            assertThat(allowed(list(2, 0, 2, rel(1, 2, strategy)))).as("%d", strategy).containsOnly(!counts);
        }
        // Without any relations, every check allows the order.
        assertThat(allowed(list(0, 0, 5))).containsOnly(true); // no relations
        // Asking about a meal that is not in the list throws NoSuchElementException.
        assertThatThrownBy(() -> list(0, 0, 5).isAllowedOrderDependentMeal(99)).isInstanceOf(NoSuchElementException.class);
    }

    @Test
    void mixedStrategiesThrow() {
        // The two relations use strategies 1 and 2, so both checks throw with a message that names
        // the strategy.
        CanteenItemList mixed = list(1, 1, 1, rel(1, 1, 1), rel(2, 1, 2));
        assertThatThrownBy(() -> mixed.isLastMainRelatedMeal(1)).isInstanceOf(RuntimeException.class)
                .hasMessageContaining("strategi");
        assertThatThrownBy(() -> mixed.isAllowedLessRelatedMeal(2)).isInstanceOf(RuntimeException.class)
                .hasMessageContaining("strategi");
    }
}
