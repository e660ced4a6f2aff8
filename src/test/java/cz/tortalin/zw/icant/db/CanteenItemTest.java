/*
 * Unit tests for CanteenItem. They cover the button setups that fill its display state, the
 * dependent-meal rules for each relation strategy, the order and cancel deadlines formatted as
 * text, the serving and burza limits, and the serveries it allows. The helpers build dates at
 * local midnight and CanteenLimit objects with order time 10:30 and cancel time 08:15, and turn an
 * item's state into one string so that each setup can be compared in a single assertion.
 */
package cz.tortalin.zw.icant.db;

import static org.assertj.core.api.Assertions.assertThat;

import cz.tortalin.zw.icant.auth.CanteenUser;

import java.sql.Time;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class CanteenItemTest {

    static Date day(LocalDate d) {
        return Date.from(d.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    static Date day(int offset) {
        return day(LocalDate.now().plusDays(offset));
    }

    /**
     * The flags absO and absZ choose absolute counting of the order and cancel days. vydejDo and
     * burzaDo are times of day.
     */
    static CanteenLimit limit(int daysO, int daysZ, boolean absO, boolean absZ, String vydejDo, String burzaDo) {
        return new CanteenLimit(daysO, daysZ, Time.valueOf("10:30:00"), Time.valueOf("08:15:00"), absO, absZ,
                Time.valueOf(vydejDo), Time.valueOf(burzaDo));
    }

    /** color/command/reason/Ordered Button More burzaX changeServery/warning/isSomeReason */
    static String state(CanteenItem i) {
        // The letters O, B, M, X and S stand for ordered, print button, print more, print burza
        // and print change-servery. An empty letter group or an empty warning means those are
        // unset.
        return i.getBtColor() + "/" + i.getBtCommand() + "/" + i.getBtReason() + "/" + (i.isOrdered() ? "O" : "")
                + (i.isPrintButton() ? "B" : "") + (i.isPrintMore() ? "M" : "") + (i.isPrintBurza() ? "X" : "")
                + (i.isPrintChangeServery() ? "S" : "") + "/" + i.getWarningText() + "/" + i.isSomeReason();
    }

    @Test
    void setupsInitAndReasons() {
        CanteenItem item = new CanteenItem(1, day(0));
        for (int rule : new int[] {8, 91, 1, 0}) {
            CanteenUser user = new CanteenUser(1, 0);
            user.setSpecialniPravidlo(rule);
            item.init(user);
            // init sets the command again on each call. Rules above 1 give "makeallday" and rules
            // 0 and 1 give "make".
            assertThat(item.getBtCommand()).isEqualTo(rule > 1 ? "makeallday" : "make");
        }
        assertThat(item.isSomeReason()).isTrue(); // NONE (0) counts
        item.setDefaultOrderedSetup();
        // The ordered setup sets reason 3, which isSomeReason does not count.
        assertThat(state(item)).isEqualTo("ordered/delete/3/OMS//false");
        item.setWarningText("warn");
        item.setForbiddenSetup(); // warningText and ordered stay
        // The forbidden setup clears More and ChangeServery and adds the button, with reason 5.
        assertThat(state(item)).isEqualTo("disabled/none/5/OB/warn/false");
        item.setDefaultOrderedSetup();
        item.setPrintBurza(true);
        item.setReorderSetup(); // printChangeServery and ordered stay
        // The reorder setup clears the burza flag that was set just before it. Reason 7 counts as
        // a reason.
        assertThat(state(item)).isEqualTo("enabled/reorder/7/OS//true");
        item.setPrintBurza(true);
        item.setWarningText("warn");
        item.setDefaultNotOrderedSetup(); // btCommand stays
        // The not-ordered setup clears ordered, every print flag except the command, and the
        // warning. Reason 0 counts as a reason.
        assertThat(state(item)).isEqualTo("enabled/reorder/0///true");
    }

    static CanteenItem dependent(Integer typeAmount, Relation... relations) {
        CanteenItem item = new CanteenItem(10, day(0));
        item.setDependentRelations(List.of(relations));
        item.setTypeOrderedAmount(typeAmount);
        return item;
    }

    static Relation rel(int main, int dep, int ordered, int strategy) {
        return new Relation(main, dep, false, 1, ordered, strategy);
    }

    @Test
    void dependentMealRulesPerStrategy() {
        CanteenItem item = dependent(null, rel(1, 10, 2, 2), rel(2, 10, 1, 2), rel(3, 11, 5, 2));
        // Only relations whose dependent is meal 10 are summed: 2 + 1 = 3. The relation to meal 11
        // is skipped.
        assertThat(item.sumAllRelationMainMeals()).isEqualTo(3);
        assertThat(item.isDependentMeal() && item.isDependentWithMain(2)).isTrue();
        assertThat(item.isDependentWithMain(10)).isFalse(); // the argument is the main meal
        assertThat(item.isDependentMealForbidden()).isFalse();
        assertThat(dependent(null, rel(1, 11, 0, 1)).isDependentMealForbidden()).isFalse(); // not dependent

        for (int s = 1; s <= 4; s++) {
            // With no dependent ordered and a relation count of 0, every strategy except 4 forbids
            // the meal.
            assertThat(dependent(0, rel(1, 10, 0, s)).isDependentMealForbidden()).as("%d", s).isEqualTo(s != 4);
            // When the amount equals the relation count (2 and 2), only strategy 3 forbids the
            // meal. An amount of 1 is below the count and is never forbidden.
            assertThat(dependent(2, rel(1, 10, 2, s)).isDependentMealForbidden()).as("%d", s).isEqualTo(s == 3);
            assertThat(dependent(1, rel(1, 10, 2, s)).isDependentMealForbidden()).isFalse();
        }
    }

    @Test
    void orderAndCancelDeadlinesAsText() {
        // Starting from tomorrow, this is always a Monday after today, so the deadlines below fall
        // across a weekend.
        LocalDate monday = LocalDate.now().plusDays(1).with(TemporalAdjusters.nextOrSame(DayOfWeek.MONDAY));
        DateTimeFormatter f = DateTimeFormatter.ofPattern("d. M. yyyy ");
        CanteenItem item = new CanteenItem(1, day(monday));
        // relative: working days unless weekends; absolute: calendar days, weekends ignored
        item.setOrderLimit(limit(1, 2, false, true, "14:00:00", "09:00:00"));
        // One relative working day before Monday skips the weekend and lands on Friday, 3 days
        // back. With weekends counted it lands on Sunday.
        assertThat(item.getLastTimeOrderAbsoluteAsString(false)).isEqualTo(f.format(monday.minusDays(3)) + "10:30");
        assertThat(item.getLastTimeOrderAbsoluteAsString(true)).isEqualTo(f.format(monday.minusDays(1)) + "10:30");
        // Two absolute days are counted in calendar days, so the cancel deadline falls on
        // Saturday, 2 days back.
        assertThat(item.getLastTimeCancelAbsoluteAsString(false)).isEqualTo(f.format(monday.minusDays(2)) + "08:15");
        item.setOrderLimit(limit(1, 2, true, false, "14:00:00", "09:00:00"));
        assertThat(item.getLastTimeOrderAbsoluteAsString(false)).isEqualTo(f.format(monday.minusDays(1)) + "10:30");
        // Two relative working days before Monday give Thursday, 4 days back.
        assertThat(item.getLastTimeCancelAbsoluteAsString(false)).isEqualTo(f.format(monday.minusDays(4)) + "08:15");
    }

    @Test
    void servingTimeBurzaLimitAndDate() {
        CanteenItem yesterday = new CanteenItem(1, day(-1)), today = new CanteenItem(1, day(0));
        CanteenItem tomorrow = new CanteenItem(1, day(1));
        yesterday.setOrderLimit(limit(0, 0, false, false, "23:59:59", "00:00:00"));
        tomorrow.setOrderLimit(yesterday.getOrderLimit());
        // A serving day before today is past its end time even at 23:59:59, while a serving day
        // after today is not.
        assertThat(yesterday.isVydejTimeExceeded()).isTrue();
        assertThat(tomorrow.isVydejTimeExceeded()).isFalse();
        // the burza limit takes burzaDo with no days: today until 23:59:59, although 5 days ahead at 10:30
        today.setOrderLimit(limit(5, 5, false, false, "00:00:00", "23:59:59"));
        var burza = today.getBurzaLimit();
        // The burza limit is created once from the first order limit and kept. Nulling the order
        // limit afterwards still returns the same object.
        assertThat(burza.isLimitTimeOrderExceeded(day(0), false)).isFalse();
        today.setOrderLimit(null);
        assertThat(today.getBurzaLimit()).isSameAs(burza);
        assertThat(today.getFormattedDate()).isEqualTo(LocalDate.now().toString());
    }

    @Test
    void allowedServeriesOnlyBeforeTheirDeadline() {
        CanteenItem item = new CanteenItem(1, day(0));
        // A servery whose date and time lie in the past is left out. Later entries with the same
        // id replace the name.
        item.addAllowedServery(day(-1), Time.valueOf("23:59:59"), Time.valueOf("23:59:59"), 1L, "past", true);
        item.addAllowedServery(day(1), Time.valueOf("00:00:00"), Time.valueOf("00:00:00"), 2L, "future", false);
        item.addAllowedServery(day(2), Time.valueOf("10:00:00"), Time.valueOf("10:00:00"), 2L, "renamed", false);
        // The keys are the servery ids as strings, so the two entries with id 2 leave a single key
        // "2" that holds the last name.
        assertThat(item.getAllowedServeries()).containsOnlyKeys("2").containsEntry("2", "renamed");
    }
}
