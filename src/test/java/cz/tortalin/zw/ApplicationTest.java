/*
 * Starts the whole application under the test profile and checks the canteen settings loaded from
 * the demo data. This includes a GDPR text that has content but no script tag.
 */
package cz.tortalin.zw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.tortalin.zw.icant.db.CanteenSetting;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.ActiveProfiles;

@SpringBootTest
@ActiveProfiles("test")
@DirtiesContext
class ApplicationTest {

    @Autowired
    private CanteenSetting globalSetting;

    @Test
    void startsAndLoadsTheCanteenSettings() {
        // rtr_setting of the demo data
        assertTrue(globalSetting.isUseRelations());
        assertFalse(globalSetting.getGdprInfo().contains("<script"));
        assertTrue(globalSetting.getGdprInfo().length() > 0);
        // the servery counts
        assertTrue(globalSetting.isMultipleServeries());
        // hasMultipleServeries must give the same answer as the flag it mirrors.
        assertEquals(globalSetting.isMultipleServeries(), globalSetting.hasMultipleServeries());
    }
}
