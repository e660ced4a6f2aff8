/*
 * Renders a month calendar as an HTML table of day cells for the current user, colouring each day
 * by whether approved jidlo rows exist for the user's getVydejna() value and whether the user has
 * tobjednavky rows on it. All the work happens in doEndTag. It resolves the shown date from the
 * request, the session or a default, and rolls back to the start of the week containing the 1st.
 * It then walks a 7 by 7 grid of days, issuing one or two SQL queries per day over a single
 * connection. Because doStartTag includes the tag body and the table is only written at the end
 * tag, the body appears before the calendar.
 */
package cz.tortalin.zw.icant.tag;

import cz.tortalin.zw.icant.db.CanteenSetting;
import cz.tortalin.zw.icant.functions.SecurityFunction;
import cz.tortalin.zw.icant.util.ScopeUtils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;
import javax.sql.DataSource;

import org.apache.commons.lang.StringEscapeUtils;

public class dbCalendarMonthTag extends TagSupport {

	int action = 0;
    /**
     * Used as the width of every header and day cell and as the height of day cells, inserted
     * verbatim into HTML attributes.
     */
    String boxSize="48";

    @Override
    public int doStartTag() throws JspTagException {
    	pageContext.getOut();
    	return Tag.EVAL_BODY_INCLUDE;
    }


    @Override
    public int doEndTag() throws JspTagException {
    	DataSource ds = null;
    	Connection con = null;
        JspWriter out;
        PreparedStatement pstm = null;
        ResultSet rs = null;

        try {
            // The data source, security function and global setting are looked up by name through
            // ScopeUtils; the one connection opened here serves every query of the render and is
            // closed only in the finally block.
            ds = (DataSource) ScopeUtils.getScopedObject("dataSource");
            con = ds.getConnection();

            out = pageContext.getOut();
            HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
            SecurityFunction sf=(SecurityFunction) ScopeUtils.getScopedObject("securityFunction");
            CanteenSetting gs = (CanteenSetting) ScopeUtils.getScopedObject("globalSetting");

            java.text.SimpleDateFormat monthFormatter = new java.text.SimpleDateFormat(
                    "MMMM",sf.getUser().getLocale());
            java.text.SimpleDateFormat dateFormatter = new java.text.SimpleDateFormat(
                    "yyyy-MM-dd");


            Calendar current = Calendar.getInstance(sf.getUser().getLocale()); 
            Calendar  calendarRoll = Calendar.getInstance(sf.getUser().getLocale());

            org.apache.commons.collections.BidiMap daysOfWeek = new org.apache.commons.collections.bidimap.DualHashBidiMap();
            
            // Fills a two-way map from short weekday name to Calendar day constant in the user's
            // locale, so the header can look names up by constant.
            daysOfWeek.putAll(current.getDisplayNames(Calendar.DAY_OF_WEEK, Calendar.SHORT, sf.getUser().getLocale()));
            
            String documentLocation = "";

            out.print("<table cellpadding=\"2\" cellspacing=\"2\" class=\"KalTable\">");

            // The month title spans the columns between the two arrow cells. With weekends, 1 + 5
            // + 1 = 7 columns match the seven weekday headers; without them, 1 + 3 + 1 = 5 match
            // Monday to Friday.
            int cols = (gs.isShowWeekends() ? 5 : 3);
            // The shown date comes from the day request parameter, then the day session attribute,
            // then getInitialDateIncrement. Only the parameter is HTML-escaped.
            String sday = StringEscapeUtils.escapeHtml(req.getParameter("day"));
            if (sday == null) {
                if (pageContext.getSession().getAttribute("day") == null) {
                    sday = sf.getInitialDateIncrement();
                } else {
                    sday = pageContext.getSession().getAttribute("day").toString();
                }
            }

            Calendar paramCalendar = Calendar.getInstance(sf.getUser().getLocale());
            try {
                // The value is expected as yyyy-MM-dd. If parsing fails, as for "abc", the
                // exception is ignored and paramCalendar keeps the current date, so the current
                // month is shown.
                paramCalendar.setTime(dateFormatter.parse(sday));
            } catch (java.text.ParseException p) {
            }
            // Moves calendarRoll to the 1st of the parsed month and year; its time of day stays
            // the current one.
            calendarRoll.set(Calendar.DATE, 1);
            calendarRoll.set(Calendar.MONTH, paramCalendar.get(Calendar.MONTH));
            calendarRoll.set(Calendar.YEAR, paramCalendar.get(Calendar.YEAR));
            // move back to the first day of the week containing the 1st of the month
            if (calendarRoll.get(Calendar.DAY_OF_WEEK)-calendarRoll.getFirstDayOfWeek()<0) {
                calendarRoll.add(Calendar.WEEK_OF_YEAR, -1);
            }
            // Adding to DAY_OF_WEEK shifts by whole days. With Monday as first day and the 1st on
            // a Sunday, the difference is 1 - 2 = -1, so the roll first goes back seven days and
            // then forward one, landing on the Monday six days before the 1st. With the 1st on a
            // Wednesday, 4 - 2 = 2 and this line alone goes back two days.
            calendarRoll.add(Calendar.DAY_OF_WEEK, -(calendarRoll.get(Calendar.DAY_OF_WEEK)-calendarRoll.getFirstDayOfWeek()));


            // The arrow links target one month before and after the shown date; Calendar.add
            // clamps the day when needed, so the 31st minus one month into a 30-day month gives
            // the 30th.
            Calendar previousMonth = (Calendar)paramCalendar.clone();
            previousMonth.add(Calendar.MONTH, -1);
            Calendar nextMonth = (Calendar)paramCalendar.clone();
            nextMonth.add(Calendar.MONTH, 1);
            // Appended to every generated link so the terminal, printer and keyboard session
            // attributes carry over; a missing attribute is concatenated as the text null.
            String params=("&amp;terminal="+req.getSession().getAttribute("terminal")+ "&amp;printer="+req.getSession().getAttribute("printer")+"&amp;keyboard="+req.getSession().getAttribute("keyboard"));


            out.print(
                    "<tr><td class=\"KalZahlavi\"><a href=\"main.jsp?day=" + dateFormatter.format(previousMonth.getTime())+params+"\"><i class=\"fa fa-angle-double-left\"></i></a></td>"+
                    "<td colspan=\"" + cols + "\" nowrap class=\"KalZahlavi \">" +
                    monthFormatter.format(paramCalendar.getTime())+"</td><td class=\"KalZahlavi\"><a href=\"main.jsp?day="+dateFormatter.format(nextMonth.getTime())+ params +"\"><i class=\"fa fa-angle-double-right\"></i></a></td></tr>");

            out.print("<tr>");
            // getDisplayNames maps name to Calendar constant, so getKey looks up the name for a
            // constant. The header order is fixed Monday to Friday, then Saturday and
            // Sunday.
            out.print("<td width=\"" + boxSize + "\" align=\"center\" nowrap class=\"KalZahlavi\">"+daysOfWeek.getKey(Calendar.MONDAY)+"</td>");
            out.print("<td width=\"" + boxSize + "\" align=\"center\" nowrap class=\"KalZahlavi\">"+daysOfWeek.getKey(Calendar.TUESDAY)+"</td>");
            out.print("<td width=\"" + boxSize + "\" align=\"center\" nowrap class=\"KalZahlavi\">"+daysOfWeek.getKey(Calendar.WEDNESDAY)+"</td>");
            out.print("<td width=\"" + boxSize + "\" align=\"center\" nowrap class=\"KalZahlavi\">"+daysOfWeek.getKey(Calendar.THURSDAY)+"</td>");
            out.print("<td width=\"" + boxSize + "\" align=\"center\" nowrap class=\"KalZahlavi\">"+daysOfWeek.getKey(Calendar.FRIDAY)+"</td>");
            if (gs.isShowWeekends()) {
	            out.print("<td width=\"" + boxSize + "\" align=\"center\" nowrap class=\"KalZahlavi\">"+daysOfWeek.getKey(Calendar.SATURDAY)+"</td>");
	            out.print("<td width=\"" + boxSize + "\" align=\"center\" nowrap class=\"KalZahlavi\">"+daysOfWeek.getKey(Calendar.SUNDAY)+"</td>");
            }
            out.print("</tr>");
            
            // Seven rows of seven days always cover 49 consecutive days from the week start, so
            // any month fits and trailing rows show the next month. For example, a 28-day month
            // starting on the first weekday fills four rows, and the last three rows hold only
            // KalOtherMonth days.
            for (int r=1;                  	 		
            	 r<8;
                 r++) {
                out.print("<tr>");

                for (int i=1;
                         i<8;
                         i++) {
                    String todayColor = "KalDatum";
                    String todayMessage="";
		    // Each day gets a fresh statement counting approved jidlo rows for this date. Together
		    // with its result set, it is closed at the end of the iteration before the next one is
		    // prepared.
		    String sql = "SELECT COUNT(*) as pocetJidel FROM jidlo WHERE schvaleno = 1 AND id_misto = ? AND datum = ?";
		    pstm=con.prepareStatement(sql);
		    pstm.setInt(1, sf.getUser().getVydejna());
		    pstm.setString(2, dateFormatter.format(calendarRoll.getTime()));
		    rs = pstm.executeQuery();
		    
		    if (rs.next()){
		    	if (rs.getInt("pocetJidel")>0){
                    // A day with at least one approved row becomes clickable, using jQuery load to
                    // reload the #mainContext element from main.jsp for that date.
                    documentLocation = "onClick=\"$('#mainContext').load('main.jsp?day=" + dateFormatter.format(calendarRoll.getTime()) + params + " #mainContext>*','');\"";
                    // Counts the user's tobjednavky rows for the date with kusu > 0 and Platne >=
                    // 0; Kal6 marks days with such rows and Kal1 days without. Closing pstm1 also
                    // closes rs1.
                    sql="SELECT count(*) as pocetObjednavek FROM tobjednavky WHERE datum=? AND kusu > 0 AND tobjednavky.Platne >= 0 AND Stravnik_Id = ?";
                    PreparedStatement pstm1=con.prepareStatement(sql);
                    try {
                        pstm1.setString(1, dateFormatter.format(calendarRoll.getTime()));
                        pstm1.setInt(2, sf.getUser().getId());
                        ResultSet rs1=pstm1.executeQuery();
                        if (rs1.next() && rs1.getInt("pocetObjednavek")>0){
                            todayColor="Kal6";
                            // The tooltip uses the singular word form for a count of exactly 1 and
                            // the plural form otherwise, so a count of 3 takes the plural.
                            todayMessage="Na tento den je schválený jídelníček a máte "+rs1.getInt("pocetObjednavek")+(rs1.getInt("pocetObjednavek")==1? " objednávku.":" objednávky.");
                        } else {
                            todayColor="Kal1";
                            todayMessage="Na tento den je schválený jídelníček, ale nemáte žádné objednávky.";
                        }
                    } finally {
                        if (pstm1!=null) try {pstm1.close();} catch (SQLException ex){}
                    }
                } else {
                    documentLocation = "";
                }
		    // These checks run only when the count query returned a row. Class names are
		    // prepended, so they end up in reverse order of the checks: today, when it is the
		    // selected date and has orders, becomes "KalDnes Kal5 Kal6", with no KalPassed because
		    // its day is not earlier.
		    if (calendarRoll.get(Calendar.DAY_OF_MONTH) == paramCalendar.get(Calendar.DAY_OF_MONTH) && calendarRoll.get(Calendar.MONTH)==paramCalendar.get(Calendar.MONTH)&&calendarRoll.get(Calendar.YEAR)==paramCalendar.get(Calendar.YEAR)) {
		    	todayColor = "Kal5 " + todayColor;
            }
            // && binds tighter than ||. A day is past if its year is below the current year, or,
            // in the current year, if it is earlier in the same month or its month is below the current month.
            if (calendarRoll.get(Calendar.YEAR) < current.get(Calendar.YEAR) || calendarRoll.get(Calendar.YEAR) == current.get(Calendar.YEAR) && (calendarRoll.get(Calendar.DAY_OF_MONTH)<current.get(Calendar.DAY_OF_MONTH)&& current.get(Calendar.MONTH) == calendarRoll.get(Calendar.MONTH) || current.get(Calendar.MONTH) > calendarRoll.get(Calendar.MONTH))) {
                todayColor = "KalPassed " + todayColor;
            }
            if (calendarRoll.get(Calendar.DAY_OF_MONTH) == current.get(Calendar.DAY_OF_MONTH) && current.get(Calendar.MONTH) == calendarRoll.get(Calendar.MONTH)&& current.get(Calendar.YEAR) == calendarRoll.get(Calendar.YEAR)) {
                todayColor = "KalDnes " + todayColor;
            }
            
            // Leading and trailing days from neighbouring months are compared against the shown
            // month, not the current one.
            if (paramCalendar.get(Calendar.MONTH) != calendarRoll.get(Calendar.MONTH)) {
                todayColor = "KalOtherMonth " + todayColor;
            }
				}
            rs.close();
            pstm.close();

            // Without weekends, Saturday and Sunday cells are skipped but the date still advances,
            // so a row then has five cells while still covering seven days. The queries above have
            // already run for those skipped days.
            if (gs.isShowWeekends() || (calendarRoll.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY && calendarRoll.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY)) {

                    out.print("<td class=\"KalTable KalRadius " + todayColor + "\" title=\"" + todayMessage + "\" width=\"" + boxSize + "\" align=\"center\" height=\"" + boxSize + "\" valign=\"middle\" " + documentLocation + ">" + calendarRoll.get(Calendar.DAY_OF_MONTH) + "</td>");
                }
                calendarRoll.add(Calendar.DAY_OF_WEEK, 1);

            }

            out.print("</tr>");
            }
            out.print("</table>");


        } catch (IOException ex) {
            // Both handlers wrap the failure in JspTagException; only the SQL one appends the
            // original exception text.
            throw new JspTagException("Error: neni mozne zapsat kalendar do JSP");
        } catch(SQLException e){
            throw new JspTagException("Error: neni mozne pracovat s databazi"+e);
        } finally {
                // Closes whatever an exception left open and the connection. Close
                // errors are swallowed so they cannot replace an exception already being thrown.
                if (rs!=null) try {rs.close();} catch(SQLException ex){}
                if (pstm!=null) try {pstm.close();} catch(SQLException ex){}
                if (con!=null) try {con.close();} catch(SQLException ex){}
            }
        return Tag.EVAL_PAGE;
    }
}
