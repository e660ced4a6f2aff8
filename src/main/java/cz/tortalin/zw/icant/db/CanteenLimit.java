/*
 * Extends OrderLimit with vydejDo and burzaDo, reads the inherited limit fields directly, and
 * exposes them to views, formatting the order and cancel times as HH:mm.
 */
package cz.tortalin.zw.icant.db;

import java.sql.Time;
import java.text.SimpleDateFormat;

import universalrouter.comm.OrderLimit;

/**
 * Order and cancel limits of a meal, with the end of serving and of the exchange (burza).
 */
public class CanteenLimit extends OrderLimit {

    private final Time vydejDo;
    private final Time burzaDo;

    public CanteenLimit(int daysObjednat, int daysZrusit, Time objednatDo, Time zrusitDo, boolean absoluteLimitObjednat,
            boolean absoluteLimitZrusit, Time vydejDo, Time burzaDo) {
        super(daysObjednat, daysZrusit, objednatDo, zrusitDo, absoluteLimitObjednat, absoluteLimitZrusit);
        this.vydejDo = vydejDo;
        this.burzaDo = burzaDo;
    }

    public int getDaysObjednat() {
        return daysObjednat;
    }

    public int getDaysZrusit() {
        return daysZrusit;
    }

    public boolean isAbsoluteLimitObjednat() {
        return absoluteLimitObjednat;
    }

    public boolean isAbsoluteLimitZrusit() {
        return absoluteLimitZrusit;
    }

    /**
     * The order time as HH:mm.
     */
    public String getObjednatDoDisplay() {
        // Creates a new SimpleDateFormat on each call because that class is not thread-safe. For
        // example, a Time of 13:30:00 shows as 13:30. The formatter uses the JVM default time
        // zone.
        return new SimpleDateFormat("HH:mm").format(objednatDo);
    }

    public String getZrusitDoDisplay() {
        return new SimpleDateFormat("HH:mm").format(zrusitDo);
    }

    public Time getVydejDo() {
        return vydejDo;
    }

    public Time getBurzaDo() {
        return burzaDo;
    }
}
