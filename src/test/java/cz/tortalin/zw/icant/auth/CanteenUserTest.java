/*
 * Unit tests for the plain logic of CanteenUser, with no database or Spring context. A shared
 * factory builds a user from a preference map and two allergens. Each test then sets one field at
 * a time and checks the derived value: the allergen CSS class for each display mode, the cached
 * allergen mode and the notification flags read from preferences, the email and phone checks, the
 * locale that is set once, the operation time check, and the one-mess-per-meal rule.
 */
package cz.tortalin.zw.icant.auth;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cz.tortalin.zw.icant.db.Alergen;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CanteenUserTest {

    /**
     * The preferences are copied into a HashMap because Map.of is immutable and a test later puts
     * a new value into the user's map. Allergen 7 is mapped true and 8 false, so only 7 counts as
     * the user's allergen.
     */
    static CanteenUser user(Map<String, Object> preferences) {
        CanteenUser user = new CanteenUser(1, 42L);
        user.setPreferences(new HashMap<>(preferences));
        user.setAlergens(Map.of(new Alergen(7, 1, "a"), true, new Alergen(8, 2, "b"), false));
        return user;
    }

    @Test
    void alergenClassesPerModeAndHighlight() {
        CanteenUser user = user(Map.of());
        // Row mode-1 holds the class for the user's allergen "a" and then for the other allergen
        // "b"; for example mode 3 gives "important" for "a" and "textGrey" for "b".
        String[][] expected = { // mode: highlighted, not highlighted
            {"none", "none"}, {"textGrey", "textGrey"}, {"important", "textGrey"},
            {"textGrey", "none"}, {"important", "none"}, {"textGrey", "textGrey"}};
        for (int mode = 1; mode <= 6; mode++) {
            user.setShowAlergens(mode);
            assertThat(user.getAlergenClass(1, "a")).as("mode %d", mode).isEqualTo(expected[mode - 1][0]);
            assertThat(user.getAlergenClass(1, "b")).as("mode %d", mode).isEqualTo(expected[mode - 1][1]);
        }
        assertThat(user.hasUserAlergen(7)).isTrue();
        assertThat(user.hasUserAlergen(8) || user.hasUserAlergen(9)).isFalse(); // mapped false, absent
    }

    @Test
    void showAlergensAndNotificationsFromPreferences() {
        CanteenUser user = user(Map.of("showAlergen", "5"));
        assertThat(user.getShowAlergens()).isEqualTo(5);
        user.getPreferences().put("showAlergen", "1");
        // The mode is parsed from the preferences on the first call and kept, so a later change to
        // the map has no effect.
        assertThat(user.getShowAlergens()).isEqualTo(5); // cached
        // A missing "showAlergen" preference gives mode 2, while a value that is not a number
        // fails in Integer parsing.
        assertThat(user(Map.of()).getShowAlergens()).isEqualTo(2);
        assertThatThrownBy(() -> user(Map.of("showAlergen", "x")).getShowAlergens())
                .isInstanceOf(NumberFormatException.class);

        // Only the three notification keys are read: the string "TRUE" counts as true regardless
        // of case, a Boolean is taken as it is, "yes" becomes false, and the unknown key "other"
        // is ignored.
        CanteenUser notified = user(Map.of("noOrdersMailing", "TRUE", "noEnoughCredit", Boolean.TRUE,
                "historyReport", "yes", "other", "true"));
        notified.getNotifications().put("noAnyOrdersMailing", true);
        notified.loadNotifications();
        assertThat(notified.getNotifications()).containsOnly(Map.entry("noOrdersMailing", true),
                Map.entry("noEnoughCredit", true), Map.entry("historyReport", false),
                Map.entry("noAnyOrdersMailing", true)); // missing key keeps the earlier entry
    }

    @Test
    void emailAndPhoneChecksAndInternationalPhone() {
        CanteenUser user = user(Map.of());
        // A fresh user has no email and no phone, and both checks reject that.
        assertThat(user.isValidEmail() || user.isValidPhone()).isFalse(); // null
        user.setEmail("jan.novak+obed@jidelna.example.cz");
        user.setMobil("777 123 456");
        assertThat(user.isValidEmail() && user.isValidPhone()).isTrue();
        // A national number loses its spaces and gets the +420 prefix.
        assertThat(user.getInternationalPhone()).isEqualTo("+420777123456");
        user.setEmail("jan.novak@");
        // An address with nothing after the @ and a number of only eight digits are both rejected.
        user.setMobil("77712345");
        assertThat(user.isValidEmail() || user.isValidPhone()).isFalse();
        // A number that already starts with + keeps its own prefix and only loses the spaces.
        user.setMobil("+421 900 123 456");
        assertThat(user.getInternationalPhone()).isEqualTo("+421900123456");
    }

    @Test
    void localeOperationTimeAndOneMessRules() {
        CanteenUser user = user(Map.of());
        user.setLocale(Locale.US);
        // The first call turns US into English with country CZ, and later calls leave the stored
        // locale alone.
        assertThat(user.getLocale()).isEqualTo(new Locale("en", "CZ"));
        user.setLocale(Locale.GERMANY); // fixed by the first call
        assertThat(user.getLocale()).isEqualTo(new Locale("en", "CZ"));

        user.setLastOperationTime(100);
        // With 100 stored, the same time "100" is accepted at 200 but not at 300, while a
        // different time "300" is accepted at 400.
        assertThat(user.isLastOperationalTimeValid("100", 200)).isTrue();
        assertThat(user.isLastOperationalTimeValid("100", 300)).isFalse();
        assertThat(user.isLastOperationalTimeValid("300", 400)).isTrue();
        assertThatThrownBy(() -> user.isLastOperationalTimeValid("x", 1)).isInstanceOf(NumberFormatException.class);

        for (int rule : new int[] {0, 1, 2, 7, 8, 9, 91}) {
            user.setSpecialniPravidlo(rule);
            // Of these rules, only 9 and 91 restrict the user to one mess per meal.
            assertThat(user.isOnlyOneMessPerMeal()).as("rule %d", rule).isEqualTo(rule == 9 || rule == 91);
        }
    }
}
