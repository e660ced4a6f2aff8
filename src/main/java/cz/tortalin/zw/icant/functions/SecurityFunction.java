/*
 * Gives the pages the signed-in member, taken from the security context, and the first calendar
 * date, counted from today by a canteen setting.
 */
package cz.tortalin.zw.icant.functions;

import cz.tortalin.zw.icant.auth.CanteenUser;
import cz.tortalin.zw.icant.db.CanteenSetting;
import cz.tortalin.zw.icant.util.ScopeUtils;

import java.time.LocalDate;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * The signed-in member and the day the calendars open on, for the pages.
 */
public class SecurityFunction {

    @Autowired
    private CanteenSetting globalSetting;

    public CanteenUser getUser() {
        return ScopeUtils.getUser();
    }

    /**
     * Today shifted by the setting initialDayIncrement, as yyyy-MM-dd.
     */
    public String getInitialDateIncrement() {
        // With the setting at 2, the result is the day after tomorrow in ISO form. Which day
        // counts as today depends on the server's default time zone.
        return LocalDate.now().plusDays(globalSetting.getInitialDateIncrement()).toString();
    }
}
