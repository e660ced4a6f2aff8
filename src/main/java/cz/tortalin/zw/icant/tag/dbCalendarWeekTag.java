/*
 * Renders one week, from Monday in locale terms, as a two-row HTML table with arrow links to the
 * previous and next week, colouring each day by approved jidlo rows and the user's tobjednavky
 * rows. doEndTag reads a week offset from the request and moves a calendar from now by that many
 * weeks to its Monday. It then prints seven day cells, running one or two SQL queries per day on
 * one connection that the finally block closes. The arrow and day links reload #mainContext from
 * week.jsp, passing the offset and, for days, the chosen date back as request parameters.
 */
package cz.tortalin.zw.icant.tag;

import cz.tortalin.zw.icant.functions.SecurityFunction;
import cz.tortalin.zw.icant.util.ScopeUtils;
import cz.zware.universalrouter.utility.DateFunction;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;

import javax.faces.context.FacesContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;
import javax.sql.DataSource;

import org.apache.commons.lang.StringEscapeUtils;

public class dbCalendarWeekTag extends TagSupport {

	int action = 0;
    private String column;

    public int doStartTag() throws JspTagException {
    	return Tag.EVAL_BODY_INCLUDE;
    }

    @Override
    public int doEndTag() throws JspTagException {

        Connection con = null;
        DataSource ds = null;
        JspWriter out;
        PreparedStatement pstm = null;
        ResultSet rs = null;
        // yyyy-MM-dd is used for link parameters and for matching the day parameter, while dd. MM.
        // yyyy is the text shown in each cell.
        java.text.SimpleDateFormat dateFormatter = new java.text.SimpleDateFormat(
                "yyyy-MM-dd");
        java.text.SimpleDateFormat czechFormatter = new java.text.SimpleDateFormat(
                "dd. MM. yyyy");

        try {
            ds = (DataSource) ScopeUtils.getScopedObject("dataSource");

            con = ds.getConnection();

            out = pageContext.getOut();
            HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
            SecurityFunction sf=(SecurityFunction) ScopeUtils.getScopedObject("securityFunction");
            // Requires an active JSF FacesContext, since getCurrentInstance returns null outside a
            // Faces request. The context path prefixes the arrow image URLs.
            String path = FacesContext.getCurrentInstance().getExternalContext().getRequestContextPath();

            String sweek = StringEscapeUtils.escapeHtml(req.getParameter("week"));
            String sday = StringEscapeUtils.escapeHtml(req.getParameter("day"));
            Calendar c = Calendar.getInstance(sf.getUser().getLocale());
            Calendar cal = Calendar.getInstance(sf.getUser().getLocale());
            int week = 0;
            
            // The offset counts weeks from the current one. A missing, empty, literal "null" or
            // non-numeric value gives 0, and negative numbers move into the past.
            if (sweek != null && sweek.length() > 0 && !sweek.equals("null")) {
                try {
                    week = Integer.parseInt(sweek);
                } catch (NumberFormatException ex) {
                    week = 0;
                }
            } else {
                week = 0;
            }

            String params = ("&amp;terminal=" + req.getSession().getAttribute("terminal") + "&amp;printer=" + req.getSession().getAttribute("printer") + "&amp;keyboard=" + req.getSession().getAttribute("keyboard"));
            // Example: with Monday as first day, today a Wednesday and week = -1, the calendar
            // goes back seven days to the previous Wednesday, then to the Monday of that week.
            cal.add(Calendar.DATE, week * 7);
            // Setting DAY_OF_WEEK moves within the week as defined by the locale's first day of
            // week.
            cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            
            org.apache.commons.collections.BidiMap daysOfWeek = new org.apache.commons.collections.bidimap.DualHashBidiMap();
            // Long weekday names in the user's locale, mapped to Calendar constants so getKey
            // returns the name for a constant.
            daysOfWeek.putAll(cal.getDisplayNames(Calendar.DAY_OF_WEEK, Calendar.LONG, sf.getUser().getLocale()));
            
            out.print("<table class=\"KalTable\" width=\"100%\">");
            out.print("<tr>");
           
            // Both arrow cells span the two rows and link to week - 1 and week + 1, so paging is
            // relative to the offset already in the request; week 2 links to 1 and 3.
            out.print("<td align=\"center\" width=\"1%\" nowrap rowspan=\"2\"><a href=\"#\" onclick=\"$('#mainContext').load('week.jsp?week="+(week-1)+params+" #mainContext>*')\"><img src=\"" + path + "/img/l-arrow.png\" alt=\"<<\" title=\"Posunout na předchozí týden\" border=\"0\"/></a></td>");
            out.print("<td align=\"center\" width=\"13%\" nowrap class=\"KalZahlavi\">"+daysOfWeek.getKey(Calendar.MONDAY)+"</td>");
            out.print("<td align=\"center\" width=\"13%\" nowrap class=\"KalZahlavi\">"+daysOfWeek.getKey(Calendar.TUESDAY)+"</td>");
            out.print("<td align=\"center\" width=\"13%\" nowrap class=\"KalZahlavi\">"+daysOfWeek.getKey(Calendar.WEDNESDAY)+"</td>");
            out.print("<td align=\"center\" width=\"13%\" nowrap class=\"KalZahlavi\">"+daysOfWeek.getKey(Calendar.THURSDAY)+"</td>");
            out.print("<td align=\"center\" width=\"12%\" nowrap class=\"KalZahlavi\">"+daysOfWeek.getKey(Calendar.FRIDAY)+"</td>");
            out.print("<td align=\"center\" width=\"12%\" nowrap class=\"KalZahlavi\">"+daysOfWeek.getKey(Calendar.SATURDAY)+"</td>");
            out.print("<td align=\"center\" width=\"12%\" nowrap class=\"KalZahlavi\">"+daysOfWeek.getKey(Calendar.SUNDAY)+"</td>");
            out.print("<td align=\"center\" width=\"1%\" nowrap rowspan=\"2\"><a href=\"#\" onclick=\"$('#mainContext').load('week.jsp?week="+(week+1)+params+" #mainContext>*')\"><img src=\"" + path + "/img/r-arrow.png\" alt=\">>\"  title=\"Posunout na následující týden\" border=\"0\"/></a></td>");
            
            out.print("</tr>");
            
            String documentLocation = "";
            
            out.print("<tr>");
            for (int i = 0; i<7; i++) {
                String todayColor = "KalDatum";
                // Calendar.MONTH is zero-based, hence the + 1 for DateFunction. A day for which
                // isDate is false gets no cell, but the date still advances at the end of the
                // loop.
                if (DateFunction.isDate(cal.get(Calendar.MONTH) + 1,
                                        cal.get(Calendar.DAY_OF_MONTH),
                                        cal.get(Calendar.YEAR))) {
                    // One statement per printed day counts approved jidlo rows for the user's
                    // getVydejna() value. It and its result set are closed before the next day
                    // prepares a new one, and the finally block covers an exception mid-loop.
                    String sql = "SELECT COUNT(*) as pocetJidel FROM jidlo WHERE schvaleno = 1 AND id_misto = ? AND datum = ?";
                    pstm=con.prepareStatement(sql);
                    pstm.setInt(1, sf.getUser().getVydejna());
                    pstm.setString(2, DateFunction.toDate(cal.get(Calendar.MONTH) + 1,cal.get(Calendar.DAY_OF_MONTH),cal.get(Calendar.YEAR)));
                    rs = pstm.executeQuery();

                    // The click handler is set before the count is known and cleared when the
                    // count is zero, so only days with approved rows reload week.jsp with this
                    // week and that day.
                    documentLocation = "onClick=\"$('#mainContext').load('week.jsp?week=" + week + params + "&amp;day=" + dateFormatter.format(cal.getTime()) + " #mainContext>*','');\"";
                    if (rs.next()) {
                        if (rs.getInt("pocetJidel") > 0) {
                            sql = "SELECT count(*) as pocetObjednavek FROM tobjednavky WHERE datum=? AND kusu > 0 AND tobjednavky.Platne >= 0 AND Stravnik_Id = ?";
                            PreparedStatement pstm1 = con.prepareStatement(sql);
                            try {
                                pstm1.setString(1, DateFunction.toDate(cal.get(Calendar.MONTH) + 1,cal.get(Calendar.DAY_OF_MONTH),cal.get(Calendar.YEAR)));
                                pstm1.setInt(2, sf.getUser().getId());
                                ResultSet rs1 = pstm1.executeQuery();
                                // Kal6 marks days where the user has tobjednavky rows with kusu >
                                // 0 and Platne >= 0, and Kal1 marks approved days without them.
                                // Days with no approved rows stay KalDatum.
                                if (rs1.next() && rs1.getInt("pocetObjednavek") > 0) {
                                    todayColor = "Kal6";
                                } else {
                                    todayColor = "Kal1";
                                }
                            } finally {
                                if (pstm1 != null) {
                                    try {
                                        pstm1.close();
                                    } catch (java.sql.SQLException ex) {
                                    }
                                }
                            }
                        } else {
                            documentLocation = "";
                        }
                    }
                        
                    if (cal.get(Calendar.DAY_OF_MONTH) == c.get(Calendar.DAY_OF_MONTH)
                        && c.get(Calendar.MONTH) ==
                        cal.get(Calendar.MONTH)
                        && c.get(Calendar.YEAR) ==
                        cal.get(Calendar.YEAR)) {
                	    // Unlike the month calendar, classes are appended here. Today gets Kal5
                	    // only when no day parameter was sent, so it is selected by default, e.g.
                	    // "Kal6 KalDnes Kal5".
                	    todayColor += " KalDnes";
                	    if (sday==null)
                	    	todayColor += " Kal5";
                    }
                    // A day is past if its year is earlier, or, in the same year, its month is
                    // earlier or it is an earlier day of the same month; only this class is
                    // prepended.
                    if (cal.get(Calendar.YEAR) < c.get(Calendar.YEAR) || cal.get(Calendar.YEAR) == c.get(Calendar.YEAR) && (cal.get(Calendar.DAY_OF_MONTH) < c.get(Calendar.DAY_OF_MONTH) && c.get(Calendar.MONTH)== cal.get(Calendar.MONTH) ||c.get(Calendar.MONTH) > cal.get(Calendar.MONTH))) {
                        todayColor = "KalPassed " + todayColor;
                    }
                    // The selected day is matched by comparing its yyyy-MM-dd text with the day
                    // parameter; HTML escaping leaves such digit-and-hyphen strings unchanged.
                    if (dateFormatter.format(cal.getTime()).equals(sday)){
                    	todayColor += " Kal5";
                    }

                    rs.close();
                    pstm.close();

                    out.print("<td  style=\"height:50px\" class=\"" + todayColor + "\" align=\"center\" valign=\"middle\" " + documentLocation + ">" + StringEscapeUtils.escapeHtml(czechFormatter.format(cal.getTime()))+"</td>");
                }
                // Advances one day for every loop pass, whether or not a cell was printed, so the
                // seven passes always cover exactly one week.
                cal.add(Calendar.DATE, 1);
            }
            out.print("</tr>");
            out.print("</table>");

        } catch (IOException ex) {
            throw new JspTagException("Error: neni mozne zapsat kalendar do JSP");
        } catch(SQLException e){
            throw new JspTagException("Error: neni mozne pracovat s databazi"+e);
        } finally {
                if (rs!=null) try {rs.close();} catch(SQLException ex){}
                if (pstm!=null) try {pstm.close();} catch(SQLException ex){}
                if (con!=null) try {con.close();} catch(SQLException ex){}
            }
        
        return Tag.EVAL_PAGE;
    }

	public String getColumn() {
		return column;
	}

	public void setColumn(String column) {
		this.column = column;
	}
}
