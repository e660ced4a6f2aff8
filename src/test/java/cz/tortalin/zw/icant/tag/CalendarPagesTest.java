/*
 * Renders the month and week calendars as the demo member and checks, cell by cell, which CSS
 * classes and click handlers each day gets. Two regexes cut the day cells out of the HTML in page
 * order. monthCell maps a date to its index by counting days from the grid's first Monday, and has
 * tests for one class name within the cell's class list. today and nextMonday come from the test
 * JVM's clock, so the expected dates move with the run date. One test changes the shared
 * CanteenSetting bean and restores it afterwards.
 */
package cz.tortalin.zw.icant.tag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.tortalin.zw.icant.db.CanteenSetting;

import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.ActiveProfiles;

/**
 * The month calendar on main.jsp and the week calendar on week.jsp, signed in as novak, against
 * the demo data: approved menu on every weekday of this month and of next week; novak's orders
 * on the first weekday of the month and next Monday to Wednesday, a cancelled one next Thursday.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
@DirtiesContext
class CalendarPagesTest {

    /**
     * The groups are the classes after the fixed KalTable KalRadius prefix, the optional onClick
     * attribute with its leading space (null when absent), and the day number. The lazy [^>]*?
     * lets other attributes come before onClick.
     */
    private static final Pattern MONTH_CELL = Pattern.compile("<td class=\"KalTable KalRadius ([^\"]*)\"[^>]*?( onClick=\"[^\"]*\")?>(\\d+)</td>");
    /**
     * The double space after td and the inline height must match the page's markup exactly. The
     * third group is the shown date text.
     */
    private static final Pattern WEEK_CELL = Pattern.compile("<td  style=\"height:50px\" class=\"([^\"]*)\"[^>]*?( onClick=\"[^\"]*\")?>([^<]*)</td>");

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private CanteenSetting globalSetting;

    private final LocalDate today = LocalDate.now();
    /**
     * next() is strictly after today, so when today is a Monday, nextMonday is seven days later.
     */
    private final LocalDate nextMonday = today.with(TemporalAdjusters.next(DayOfWeek.MONDAY));

    private String page(String url) {
        ResponseEntity<String> response = rest.withBasicAuth("novak", "novak123").getForEntity(url, String.class);
        assertEquals(HttpStatus.OK, response.getStatusCode(), url);
        return response.getBody();
    }

    /** The day cells in page order: each is {classes, onClick or null, text}. */
    private static List<String[]> cells(Pattern pattern, String html) {
        List<String[]> cells = new ArrayList<>();
        Matcher m = pattern.matcher(html);
        while (m.find()) {
            cells.add(new String[] {m.group(1), m.group(2), m.group(3)});
        }
        return cells;
    }

    /** The month grid starts on the Monday of the week that holds the 1st. */
    private static String[] monthCell(List<String[]> cells, LocalDate day) {
        // For a month whose 1st is a Wednesday, the grid starts two days earlier, so the 1st is
        // index 2 and the 15th is index 16. The assertion on the shown number catches a grid that
        // starts anywhere else.
        LocalDate start = day.withDayOfMonth(1).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        String[] cell = cells.get((int) ChronoUnit.DAYS.between(start, day));
        assertEquals(String.valueOf(day.getDayOfMonth()), cell[2]);
        return cell;
    }

    private static boolean has(String[] cell, String cssClass) {
        // Padding both sides with spaces matches whole class names only, so Kal5 is not found
        // inside Kal56.
        return (" " + cell[0] + " ").contains(" " + cssClass + " ");
    }

    @Test
    void monthPageMarksMenuOrdersTodayAndLinks() {
        // Not signed in: the sign-in form instead of the calendar.
        assertFalse(rest.getForObject("/faces/main.jsp", String.class).contains("KalTable"));

        List<String[]> now = cells(MONTH_CELL, page("/faces/main.jsp"));
        // The test expects seven rows of seven days. The 1st sits at index 6 at most and the last
        // day at index 36 at most, so cell 48 always falls after the month.
        assertEquals(49, now.size());
        assertTrue(has(monthCell(now, today), "KalDnes"));
        // Steps past Saturday and Sunday (day values 6 and 7), so a month that starts on a
        // Saturday gives the 3rd.
        LocalDate firstWeekday = today.withDayOfMonth(1);
        while (firstWeekday.getDayOfWeek().getValue() > 5) {
            firstWeekday = firstWeekday.plusDays(1);
        }
        assertTrue(has(monthCell(now, firstWeekday), "Kal6"));

        // Next Monday has orders, next Thursday only a cancelled one, next Saturday no menu.
        String day = nextMonday.toString();
        String html = page("/faces/main.jsp?day=" + day);
        List<String[]> month = cells(MONTH_CELL, html);
        String[] monday = monthCell(month, nextMonday);
        assertTrue(has(monday, "Kal6") && has(monday, "Kal5"), monday[0]);
        // The handler loads main.jsp into #mainContext with the clicked day first. The &amp; shows
        // that more parameters follow, escaped inside the attribute.
        assertTrue(monday[1].contains("$('#mainContext').load('main.jsp?day=" + day + "&amp;"), monday[1]);
        String[] thursday = monthCell(month, nextMonday.plusDays(3));
        assertTrue(has(thursday, "Kal1") && !has(thursday, "Kal6") && thursday[1] != null, thursday[0]);
        String[] saturday = monthCell(month, nextMonday.plusDays(5));
        assertTrue(has(saturday, "KalDatum") && saturday[1] == null, saturday[0]);
        assertFalse(has(monthCell(month, nextMonday.withDayOfMonth(1)), "KalOtherMonth"));
        String[] last = month.get(48);
        assertTrue(has(last, "KalOtherMonth") && !has(last, "KalDnes"), last[0]);

        // The arrows move by a month and work from /faces/.
        assertTrue(html.contains("<a href=\"main.jsp?day=" + nextMonday.minusMonths(1) + "&amp;"));
        String next = nextMonday.plusMonths(1).toString();
        assertTrue(html.contains("<a href=\"main.jsp?day=" + next + "&amp;"));
        // Passing terminal, printer and keyboard as the text null must not stop the page from
        // rendering the next month.
        String followed = page("/faces/main.jsp?day=" + next + "&terminal=null&printer=null&keyboard=null");
        Date nextDate = Date.from(nextMonday.plusMonths(1).atStartOfDay(ZoneId.systemDefault()).toInstant());
        // The month name is formatted with a Czech locale in the JVM's default zone. plusMonths
        // clamps the day, so 31 January becomes the last day of February.
        assertTrue(followed.contains(">" + new SimpleDateFormat("MMMM", new Locale("cs", "CZ")).format(nextDate) + "</td>"));
        assertTrue(has(monthCell(cells(MONTH_CELL, followed), nextMonday.plusMonths(1)), "Kal5"));
        // Days of a later month, in the next year too, are not past; those of last year are.
        assertFalse(has(monthCell(cells(MONTH_CELL, page("/faces/main.jsp?day=" + today.plusMonths(1))), today.plusMonths(1)), "KalPassed"));
        assertTrue(has(monthCell(cells(MONTH_CELL, page("/faces/main.jsp?day=" + today.minusYears(1).plusMonths(1))), today.minusYears(1).plusMonths(1)), "KalPassed"));

        // What the page loads: jQuery, the arrow font.
        assertEquals(HttpStatus.OK, rest.withBasicAuth("novak", "novak123").getForEntity(
                "/webjars/jquery/3.6.0/jquery.min.js", String.class).getStatusCode());
        // The webjar paths carry fixed versions, so these requests fail if the jQuery or Font
        // Awesome dependency version changes.
        assertTrue(page("/webjars/font-awesome/4.7.0/css/font-awesome.min.css").contains(".fa-angle-double-left"));
    }

    @Test
    void monthPageHidesWeekendsWhenSetSo() {
        // CanteenSetting is a shared bean, so the flag is saved first and restored in finally.
        // Otherwise later tests in the same context would see weekends hidden.
        boolean showWeekends = globalSetting.isShowWeekends();
        try {
            globalSetting.setShowWeekends(false);
            String html = page("/faces/main.jsp?day=" + nextMonday);
            // 35 cells is seven rows of five weekdays.
            assertEquals(35, cells(MONTH_CELL, html).size());
            assertTrue(html.contains("colspan=\"3\""));
            assertFalse(html.contains(">so</td>") || html.contains(">ne</td>"));
        } finally {
            globalSetting.setShowWeekends(showWeekends);
        }
    }

    @Test
    void weekPageShowsTheWeekOffsetAndLinks() {
        DateTimeFormatter shown = DateTimeFormatter.ofPattern("dd. MM. yyyy");

        List<String[]> current = cells(WEEK_CELL, page("/faces/week.jsp"));
        assertEquals(7, current.size());
        // Week cells run Monday to Sunday, so getValue() - 1 gives today's index: Monday 1 becomes
        // 0 and Sunday 7 becomes 6.
        String[] todayCell = current.get(today.getDayOfWeek().getValue() - 1);
        assertEquals(today.format(shown), todayCell[2]);
        assertTrue(has(todayCell, "KalDnes") && has(todayCell, "Kal5"), todayCell[0]);

        String day = nextMonday.plusDays(1).toString();
        // week counts weeks from the current one. week=1 shows the week starting nextMonday, and
        // week=2 with no day starts at nextMonday plus 7.
        String html = page("/faces/week.jsp?week=1&day=" + day);
        List<String[]> next = cells(WEEK_CELL, html);
        for (int i = 0; i < 7; i++) {
            assertEquals(nextMonday.plusDays(i).format(shown), next.get(i)[2]);
        }
        // Kal5 follows the day parameter. It moves from Monday to Tuesday when day names Tuesday,
        // and sits on today when no day is given.
        assertTrue(has(next.get(0), "Kal6") && !has(next.get(0), "Kal5"), next.get(0)[0]);
        assertTrue(has(next.get(1), "Kal6") && has(next.get(1), "Kal5"), next.get(1)[0]);
        // The handler keeps both week and day, and the " #mainContext" suffix makes jQuery's load
        // insert only that element of the fetched page.
        assertTrue(next.get(1)[1].contains("week.jsp?week=1&amp;") && next.get(1)[1].contains("&amp;day=" + day + " #mainContext"));
        assertTrue(has(next.get(3), "Kal1") && next.get(3)[1] != null, next.get(3)[0]);
        assertTrue(has(next.get(5), "KalDatum") && next.get(5)[1] == null, next.get(5)[0]);

        // The arrows load week 0 and week 2 and show their images.
        assertTrue(html.contains("load('week.jsp?week=0&amp;") && html.contains("load('week.jsp?week=2&amp;"));
        assertTrue(html.contains("<img src=\"/img/l-arrow.png\"") && html.contains("<img src=\"/img/r-arrow.png\""));
        // The arrow images are served from /img with a PNG content type.
        ResponseEntity<byte[]> image = rest.withBasicAuth("novak", "novak123").getForEntity("/img/r-arrow.png", byte[].class);
        assertEquals("image/png", image.getHeaders().getContentType().toString());
        assertEquals(nextMonday.plusDays(7).format(shown), cells(WEEK_CELL, page("/faces/week.jsp?week=2")).get(0)[2]);
    }
}
