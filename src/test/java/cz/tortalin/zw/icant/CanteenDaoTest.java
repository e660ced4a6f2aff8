/*
 * Checks how CanteenItemList loads the relations of a dependent meal for the signed-in member:
 * which main meals it hangs on, how many of them the member ordered that day, and which strategy
 * applies. A member is signed in by putting a CanteenUserDetails into the SecurityContextHolder
 * before relations is called, and signOut clears the holder after every test so no member carries
 * into the next one. Relation rows are filtered by the member's serving point (vydejna) and
 * category, so changing those on the signed-in user changes the result.
 */
package cz.tortalin.zw.icant;

import static org.junit.jupiter.api.Assertions.*;

import cz.tortalin.zw.icant.auth.CanteenUser;
import cz.tortalin.zw.icant.auth.CanteenUserDetails;
import cz.tortalin.zw.icant.db.CanteenItemList;
import cz.tortalin.zw.icant.db.Relation;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

class CanteenDaoTest extends DbTest {

    /**
     * Looked up through an ObjectProvider, so every relations call asks the context for the list
     * again instead of reusing one instance.
     */
    @Autowired
    private ObjectProvider<CanteenItemList> canteenItemList;

    /**
     * Uses a placeholder username and no authorities, then attaches the real CanteenUser loaded by
     * stravnici_id. The returned user is the same object the security context holds, so setVydejna
     * or setKategorie on it changes what the next relations call sees.
     */
    private CanteenUser signIn(int stravniciId) {
        CanteenUserDetails details = new CanteenUserDetails("user", "", true, true, true, true, List.of());
        details.setUser(userDao.getUserByUsersId(stravniciId, true));
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(details, null, List.of()));
        return details.getUser();
    }

    @AfterEach
    void signOut() {
        SecurityContextHolder.clearContext();
    }

    private List<Relation> relations(int mealId, LocalDate date) {
        CanteenItemList list = canteenItemList.getObject();
        // Adds the meal as item 0 with the date in ISO form (yyyy-MM-dd), and loads the relations
        // for that same meal id.
        list.addItem(0, mealId, date.toString());
        List<Relation> relations = list.loadRelations(mealId);
        // Sorting by main meal id keeps the assertions independent of query order. The list
        // loadRelations returns must therefore be mutable.
        relations.sort(Comparator.comparing(Relation::getMainMeal));
        return relations;
    }

    @Test
    void loadsTheRelationsOfADependentMeal() {
        signIn(101);
        // novak ordered lunch 1 and the soup next Monday, lunch 2 on Wednesday
        LocalDate monday = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.MONDAY));
        List<Relation> soup = relations(3, monday);
        assertEquals(2, soup.size());
        assertEquals(List.of(1, 2), List.of(soup.get(0).getMainMeal(), soup.get(1).getMainMeal()));
        // On that Monday lunch 1 was ordered once and lunch 2 not at all, so the counts are 1 and
        // 0.
        assertEquals(List.of(1, 0), List.of(soup.get(0).getOrderedRelationCount(), soup.get(1).getOrderedRelationCount()));
        assertEquals(CanteenItemList.RelationStrategy.BASIC, soup.get(0).getStrategy());
        // cancelled orders are not counted
        List<Relation> thursday = relations(3, monday.plusDays(3));
        assertEquals(List.of(0, 0), List.of(thursday.get(0).getOrderedRelationCount(), thursday.get(1).getOrderedRelationCount()));
        // A main meal has no relations of its own, so the list is empty.
        assertTrue(relations(1, monday).isEmpty());
    }

    @Test
    void loadsOnlyTheRelationsOfTheUsersServeryAndCategory() {
        // The new member has default serving point 1 and category 1 (from DbTest.member).
        int[] m = member("cd_relations", null, null);
        // Two relations for meal 99: from 91 for serving point 2 in category 0, and from 92 for
        // serving point 0 in category 2. Strategy 3 is what the assertions below see as TYPE.
        jdbc.update("INSERT INTO ic_meal_relation (main_meal_id, dependent_meal_id, auto, max_count, strategy, vydejna_id, kategorie_id) VALUES "
                + "(91, 99, 1, 2, 3, 2, 0), (92, 99, 0, 1, 3, 0, 2)");
        LocalDate day = LocalDate.now().plusDays(20);
        // Two pieces of meal 91 for serving point 2, twenty days ahead.
        jdbc.update("INSERT INTO tobjednavky (Stravnik_Id, chod_id, datum, kusu, Platne, cena, vydejna_id) VALUES (?, 91, ?, 2, 0, 45, 2)", m[0], day);
        CanteenUser user = signIn(m[1]);
        // With serving point 1 and category 1 neither row matches. After setVydejna(2) the row
        // from 91 matches, so a 0 in category acts as any category. The row from 92 still fails on
        // category 1.
        assertTrue(relations(99, day).isEmpty());
        user.setVydejna(2);
        List<Relation> relations = relations(99, day);
        assertEquals(1, relations.size());
        // The count is the kusu of the order, 2.
        assertEquals(2, relations.get(0).getOrderedRelationCount());
        assertEquals(CanteenItemList.RelationStrategy.TYPE, relations.get(0).getStrategy());
        user.setKategorie(2);
        // With category 2 the row from 92 matches too, its serving point 0 acting as any.
        assertEquals(2, relations(99, day).size());
    }
}
