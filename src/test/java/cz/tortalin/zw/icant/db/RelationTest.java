/*
 * Checks that Relation turns its last constructor argument into the RelationStrategy constant with
 * that value, for every constant. Codes that match no constant are rejected.
 */
package cz.tortalin.zw.icant.db;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;

class RelationTest {

    @Test
    void strategyFromCodeAndUnknownCodeFails() {
        for (CanteenItemList.RelationStrategy s : CanteenItemList.RelationStrategy.values()) {
            assertThat(new Relation(1, 2, true, 1, 0, s.getValue()).getStrategy()).isSameAs(s);
        }
        // Codes 0 and 5 match no constant, so the constructor throws NoSuchElementException
        // instead of keeping a null strategy.
        assertThatThrownBy(() -> new Relation(1, 2, true, 1, 0, 0)).isInstanceOf(NoSuchElementException.class);
        assertThatThrownBy(() -> new Relation(1, 2, true, 1, 0, 5)).isInstanceOf(NoSuchElementException.class);
    }
}
