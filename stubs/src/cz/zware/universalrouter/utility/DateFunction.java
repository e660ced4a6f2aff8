/*
 * Stand-in for the date helpers of the maker's library "universalrouter", which no registry
 * serves. Only the functions the canteen classes call.
 */
package cz.zware.universalrouter.utility;

import java.text.SimpleDateFormat;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.Date;

public final class DateFunction {

    private DateFunction() {
    }

    /**
     * The deadline days calendar days before the date, at the given time, as "d. M. yyyy HH:mm".
     */
    public static String getLastTimeOrderAbsoluteAsString(int days, String time, Date date) {
        Calendar deadline = Calendar.getInstance();
        deadline.setTime(date);
        deadline.add(Calendar.DATE, -days);
        return new SimpleDateFormat("d. M. yyyy").format(deadline.getTime()) + " " + time;
    }

    /**
     * The same deadline, counting only working days unless weekends.
     */
    public static String getLastTimeOrderAsString(int days, String time, Date date, boolean weekends) {
        Calendar deadline = Calendar.getInstance();
        deadline.setTime(date);
        while (days > 0) {
            deadline.add(Calendar.DATE, -1);
            int dayOfWeek = deadline.get(Calendar.DAY_OF_WEEK);
            if (weekends || (dayOfWeek != Calendar.SATURDAY && dayOfWeek != Calendar.SUNDAY)) {
                days--;
            }
        }
        return new SimpleDateFormat("d. M. yyyy").format(deadline.getTime()) + " " + time;
    }

    public static boolean isDate(int month, int day, int year) {
        try {
            LocalDate.of(year, month, day);
            return true;
        } catch (DateTimeException ex) {
            return false;
        }
    }

    /**
     * The date as yyyy-MM-dd.
     */
    public static String toDate(int month, int day, int year) {
        return LocalDate.of(year, month, day).toString();
    }
}
