/*
 * Stand-in for the order deadline class of the maker's library "universalrouter", which no
 * registry serves. It holds the limits the canteen classes build and answers the one question they
 * ask: is the order deadline for a date already past.
 */
package universalrouter.comm;

import java.sql.Time;
import java.util.Calendar;
import java.util.Date;

public class OrderLimit {

    protected final int daysObjednat;
    protected final int daysZrusit;
    protected final Time objednatDo;
    protected final Time zrusitDo;
    protected final boolean absoluteLimitObjednat;
    protected final boolean absoluteLimitZrusit;

    public OrderLimit(int daysObjednat, int daysZrusit, Time objednatDo, Time zrusitDo, boolean absoluteLimitObjednat, boolean absoluteLimitZrusit) {
        this.daysObjednat = daysObjednat;
        this.daysZrusit = daysZrusit;
        this.objednatDo = objednatDo;
        this.zrusitDo = zrusitDo;
        this.absoluteLimitObjednat = absoluteLimitObjednat;
        this.absoluteLimitZrusit = absoluteLimitZrusit;
    }

    /**
     * The deadline is daysObjednat days before the date (weekend days not counted unless weekends)
     * at the time objednatDo; true once now is past it.
     */
    public boolean isLimitTimeOrderExceeded(Date date, boolean weekends) {
        Calendar deadline = Calendar.getInstance();
        deadline.setTime(date);
        for (int days = daysObjednat; days > 0; ) {
            deadline.add(Calendar.DATE, -1);
            int dayOfWeek = deadline.get(Calendar.DAY_OF_WEEK);
            if (weekends || (dayOfWeek != Calendar.SATURDAY && dayOfWeek != Calendar.SUNDAY)) {
                days--;
            }
        }
        Calendar time = Calendar.getInstance();
        time.setTime(objednatDo);
        deadline.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
        deadline.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
        deadline.set(Calendar.SECOND, time.get(Calendar.SECOND));
        return Calendar.getInstance().after(deadline);
    }
}
