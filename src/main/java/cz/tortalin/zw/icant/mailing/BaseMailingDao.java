/*
 * Reads and updates the canteen database for the mailing jobs through the JdbcTemplate from
 * JdbcDaoSupport. It picks diners to email by preference (history report, low credit, missing
 * orders next week), lists pending rows of ic_sendmail_request with their content, marks those
 * rows sent or failed, and inserts send requests and password-reset tokens. Each select keeps only
 * diners whose StravnikEmail matches one address pattern and whose platnostOd to platnostdo range
 * covers today, with a null or zero platnostdo counted as open-ended; the next-week queries
 * compare against next Monday instead. Pending requests have result 0, no dateSent and a
 * dateRequestSend in the past, and the mark methods take them out of that set.
 */
package cz.tortalin.zw.icant.mailing;

import cz.tortalin.zw.icant.db.CanteenSetting;
import cz.tortalin.zw.icant.db.TablesDao;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

/**
 * getJdbcTemplate comes from JdbcDaoSupport, so a DataSource or JdbcTemplate must be set on this
 * bean before any method runs.
 */
public class BaseMailingDao extends JdbcDaoSupport implements MailingDao {

	/**
	 * Its isUseDonation flag is passed as the second argument to the GetKonto database function in
	 * the credit queries.
	 */
	@Autowired
	private CanteenSetting globalSetting;
	@Autowired
	private TablesDao tablesDao;


	@Override
	public List<PrivateMailMessage> getMailContentForTemplateMailSend(MailingTemplate template) {
		// Returns one row per pending request of the template whose content row exists, since
		// ic_sendmail_content is inner-joined; requests inserted without content_id are read
		// through getUsersForTemplateMailSend instead.
		String sql = "select request_id, StravnikEmail, subject, content from ic_sendmail_request "
				+ "JOIN ic_sendmail_content ON ic_sendmail_request.content_id = ic_sendmail_content.content_id "
				+ "JOIN tstravnici ON ic_sendmail_request.stravnik_id = tstravnici.stravnik_Id "
				+ "WHERE "+
				"StravnikEmail REGEXP '^[a-zA-Z0-9][+a-zA-Z0-9._\\-]*@[a-zA-Z0-9][a-zA-Z0-9._\\-]*[a-zA-Z0-9]*\\\\.[a-zA-Z]{2,63}$' "+
				"AND tstravnici.platnostOd <= CURDATE() AND ((tstravnici.platnostdo >= CURDATE()) OR (tstravnici.platnostdo IS NULL) OR (tstravnici.platnostdo = '0000-00-00')) "
				+ "AND dateSent is NULL AND result = 0 AND template_id = ? AND dateRequestSend < NOW() "
				+ "GROUP BY request_id, tstravnici.stravnik_id, StravnikEmail, content, subject, content";
		List<Map<String, Object>> results = this.getJdbcTemplate().queryForList(sql, new Object[]{template.getTemplateId()});
		List<PrivateMailMessage> messages = new ArrayList<PrivateMailMessage>();
		if (!results.isEmpty()) {
			for (Map<String, Object> result : results) {
				// The content text goes into the body map under the key messageData, and
				// request_id becomes the message id so the sender can later call markMailAsSent
				// with it.
				Map<String, Object> mailBody = new HashMap<String, Object>();
				mailBody.put("messageData", result.get("content"));
				String subject = (String)result.get("subject");
				String receiver = (String)result.get("StravnikEmail");
				PrivateMailMessage privateMailMessage = new PrivateMailMessage(subject, mailBody, receiver);
				privateMailMessage.setTemplate(template.getTemplateName());
				privateMailMessage.setMessageId((Integer) result.get("request_id"));
				messages.add(privateMailMessage);
			}
		}
		return messages;
	}

	@Override
	public String getUserMailById(Integer userId) {
		// Looks the diner up by stravnici_id, not stravnik_id, and only returns an address that
		// passes the shared email and validity filter.
		String sql = "select StravnikEmail \n"
				+ "from tstravnicistat \n"
				+ "JOIN tstravnici ON tstravnicistat.stravnik_id = tstravnici.stravnik_id WHERE "+
				"StravnikEmail REGEXP '^[a-zA-Z0-9][+a-zA-Z0-9._\\-]*@[a-zA-Z0-9][a-zA-Z0-9._\\-]*[a-zA-Z0-9]*\\\\.[a-zA-Z]{2,63}$' "+
				"AND tstravnici.platnostOd <= CURDATE() AND ((tstravnici.platnostdo >= CURDATE()) OR (tstravnici.platnostdo IS NULL) OR (tstravnici.platnostdo = '0000-00-00')) "
				+ "AND tstravnici.stravnici_id = ? GROUP BY tstravnicistat.stravnik_id, StravnikEmail";
		// queryForObject throws when no row matches, for example an invalid address or an expired
		// diner, and also when more than one row comes back.
		return this.getJdbcTemplate().queryForObject(sql, String.class, new Object[]{userId});
	}

	@Override
	public List<Integer> getUsersForHistoryReport() {
		// Concatenating MailingTemplate.HISTORY_REPORT calls its toString, so the preference key
		// compared is the template name historyReport; only diners with that preference set to the
		// text true are returned.
		String sql = "select tstravnici.stravnici_id \n"
				+ "from tstravnicistat \n"
				+ "JOIN tstravnici ON tstravnicistat.stravnik_id = tstravnici.stravnik_id "
				+ "LEFT JOIN ic_userpreferences ON tstravnicistat.stravnik_id = ic_userpreferences.stravnik_id WHERE "+
				"StravnikEmail REGEXP '^[a-zA-Z0-9][+a-zA-Z0-9._\\-]*@[a-zA-Z0-9][a-zA-Z0-9._\\-]*[a-zA-Z0-9]*\\\\.[a-zA-Z]{2,63}$' "+
				"AND tstravnici.platnostOd <= CURDATE() AND ((tstravnici.platnostdo >= CURDATE()) OR (tstravnici.platnostdo IS NULL) OR (tstravnici.platnostdo = '0000-00-00')) "
				+ "AND settingKey='"+MailingTemplate.HISTORY_REPORT+"' AND settingValue='true' GROUP BY tstravnicistat.stravnik_id";
		return this.getJdbcTemplate().queryForList(sql, Integer.class);
	}

	@Override
	public List<String> getUsersKreditLessThanAmount() {
		// When tablesDao reports the blocked status for the arguments 0 and 0, no emails are
		// chosen and lastKredit is left untouched.
		if (getTablesDao().isStatusBlocked(0, 0)) {
			return new ArrayList<String>();
		}
		//first reset lastKredit for all users whose kredit is not less than the send amount
		String sqlUpdate = "update tstravnicistat JOIN tstravnici ON tstravnicistat.stravnik_id = tstravnici.stravnik_id LEFT JOIN ic_userpreferences ON tstravnicistat.stravnik_id = ic_userpreferences.stravnik_id SET lastKredit = null WHERE "
				+ "StravnikEmail REGEXP '^[a-zA-Z0-9][+a-zA-Z0-9._\\-]*@[a-zA-Z0-9][a-zA-Z0-9._\\-]*[a-zA-Z0-9]*\\\\.[a-zA-Z]{2,63}$' "
				+ "AND tstravnici.platnostOd <= CURDATE() AND ((tstravnici.platnostdo >= CURDATE()) OR (tstravnici.platnostdo IS NULL) OR (tstravnici.platnostdo = '0000-00-00')) "
				+ "AND settingKey='"+MailingTemplate.KREDIT_SEND+"' AND settingValue='true' AND tstravnicistat.kreditSend <= GetKonto(tstravnicistat.stravnik_id, ?)";
		// This reset must come first: a diner whose value from GetKonto has risen back to at least
		// kreditSend gets lastKredit cleared, so a later drop is reported again.
		this.getJdbcTemplate().update(sqlUpdate, new Object[]{globalSetting.isUseDonation()});

		// Selects diners still below the threshold who have not been marked yet; those stamped by
		// an earlier run keep a non-null lastKredit and are skipped.
		String sql = "select StravnikEmail \n"
				+ "from tstravnicistat \n"
				+ "JOIN tstravnici ON tstravnicistat.stravnik_id = tstravnici.stravnik_id LEFT JOIN ic_userpreferences ON tstravnicistat.stravnik_id = ic_userpreferences.stravnik_id WHERE "
				  + "StravnikEmail REGEXP '^[a-zA-Z0-9][+a-zA-Z0-9._-]*@[a-zA-Z0-9][a-zA-Z0-9._\\-]*[a-zA-Z0-9]*\\\\.[a-zA-Z]{2,63}$' "
				+ "AND tstravnici.platnostOd <= CURDATE() AND ((tstravnici.platnostdo >= CURDATE()) OR (tstravnici.platnostdo IS NULL) OR (tstravnici.platnostdo = '0000-00-00')) "
				+ "AND settingKey='"+MailingTemplate.KREDIT_SEND+"' AND settingValue='true' AND tstravnicistat.kreditSend > GetKonto(tstravnicistat.stravnik_id, ?) "
				+ "AND tstravnicistat.lastKredit IS NULL GROUP BY tstravnicistat.stravnik_id, StravnikEmail";
		List<String> result = this.getJdbcTemplate().queryForList(sql, String.class, new Object[]{globalSetting.isUseDonation()});

		// Runs after the select so the select still sees null, then stamps lastKredit with the
		// current time on the diners below the threshold, which keeps them out of the next run's
		// select.
		sqlUpdate = "update tstravnicistat JOIN tstravnici ON tstravnicistat.stravnik_id = tstravnici.stravnik_id LEFT JOIN ic_userpreferences ON tstravnicistat.stravnik_id = ic_userpreferences.stravnik_id SET lastKredit = NOW() WHERE "+
				"StravnikEmail REGEXP '^[a-zA-Z0-9][+a-zA-Z0-9._\\-]*@[a-zA-Z0-9][a-zA-Z0-9._\\-]*[a-zA-Z0-9]*\\\\.[a-zA-Z]{2,63}$' "
				+ "AND tstravnici.platnostOd <= CURDATE() AND ((tstravnici.platnostdo >= CURDATE()) OR (tstravnici.platnostdo IS NULL) OR (tstravnici.platnostdo = '0000-00-00')) "
				+ "AND settingKey='"+MailingTemplate.KREDIT_SEND+"' AND settingValue='true' AND tstravnicistat.kreditSend > GetKonto(tstravnicistat.stravnik_id, ?)"
				+ "AND (tstravnicistat.lastKredit IS NULL OR tstravnicistat.lastKredit < DATE_ADD(tstravnicistat.lastKredit, INTERVAL 1 MONTH))";
		this.getJdbcTemplate().update(sqlUpdate, new Object[]{globalSetting.isUseDonation()});
		return result;
	}

	@Override
	public List<Integer> getUsersForPasswordSend() {
		// Password mails are queued as ic_sendmail_request rows with the template id 4 from
		// MailingTemplate.
		return getUsersForTemplateMailSend(MailingTemplate.PASSWORD_SEND.getTemplateId());
	}

	@Override
	public List<Integer> getUsersForPasswordRecoverySend() {
		return getUsersForTemplateMailSend(MailingTemplate.PASSWORD_RECOVERY_SEND.getTemplateId());
	}

	@Override
	public List<Integer> getUsersForTemplateMailSend(Integer templateId) {
		// Returns stravnici_id values of diners with at least one pending request for the
		// template; GROUP BY on stravnik_id yields one id per diner even with several pending
		// requests.
		String sql = "select tstravnici.stravnici_id \n"
				+ "from tstravnicistat \n"
				+ "JOIN tstravnici ON tstravnicistat.stravnik_id = tstravnici.stravnik_id "
				+ "LEFT JOIN ic_sendmail_request ON tstravnicistat.stravnik_id = ic_sendmail_request.stravnik_id WHERE "+
				"StravnikEmail REGEXP '^[a-zA-Z0-9][+a-zA-Z0-9._\\-]*@[a-zA-Z0-9][a-zA-Z0-9._\\-]*[a-zA-Z0-9]*\\\\.[a-zA-Z]{2,63}$' "+
				"AND tstravnici.platnostOd <= CURDATE() AND ((tstravnici.platnostdo >= CURDATE()) OR (tstravnici.platnostdo IS NULL) OR (tstravnici.platnostdo = '0000-00-00')) "
				+ "AND dateSent is NULL AND result = 0 AND template_id = ? AND dateRequestSend < NOW() GROUP BY tstravnicistat.stravnik_id";
		return this.getJdbcTemplate().queryForList(sql, Integer.class, new Object[]{templateId});
	}

	@Override
	public boolean markMailAsSentSuccess(int stravnikId, int templateId) {
		// Only rows still at result 0 change, so a second call for the same diner and template
		// returns false; one call may close several pending requests at once.
		return getJdbcTemplate().update("UPDATE ic_sendmail_request SET result = 1, dateSent = NOW() WHERE stravnik_id = ? AND template_id = ? AND result = 0",
				new Object[]{stravnikId, templateId}) > 0;
	}

	@Override
	public boolean markMailAsSentFailed(int stravnikId, int templateId) {
		// Same as the success case but stores -1 as the result, which still keeps the row out of
		// every pending query.
		return getJdbcTemplate().update("UPDATE ic_sendmail_request SET result = -1, dateSent = NOW() WHERE stravnik_id = ? AND template_id = ? AND result = 0",
				new Object[]{stravnikId, templateId}) > 0;
	}

	@Override
	public boolean markMailAsSent(long requestId, int result) {
		// Parameters are bound in SQL order, result first and requestId second; result 0 would
		// leave the row pending, so callers pass 1 or -1.
		return getJdbcTemplate().update("UPDATE ic_sendmail_request SET result = ?, dateSent = NOW() WHERE request_id = ? AND result = 0",
				new Object[]{result, requestId}) > 0;
	}

	@Override
	public boolean markMailAsSentSuccess(long requestId) {
		return markMailAsSent(requestId, 1);
	}

	@Override
	public void requestPasswordRecoveryForUser(int stravnik_id, String token, Date expires) {
		// The token row records creation time from the database clock and the expiry computed by
		// the caller in Java.
		this.getJdbcTemplate().update("INSERT INTO ic_passwordreset_request (stravnik_id, dateCreated, validUntil, token)"
				+ " values (?, NOW(), ?, ?)", new Object[]{stravnik_id, expires, token});
	}

	@Override
	public boolean generateRecoverPasswordToken(int userId) {
		//valid for 24h
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.HOUR, 24);
		// A random UUID string serves as the token; the method returns true whenever the insert
		// did not throw.
		String token = UUID.randomUUID().toString();
		requestPasswordRecoveryForUser(userId, token, cal.getTime());
		return true;
	}

	@Override
	public boolean generateNewPasswordToken(int userId) {
		//valid for 1 week
		Calendar cal = Calendar.getInstance();
		// Adds one calendar week to now, for example a call made at noon on Tuesday expires at
		// noon on the next Tuesday.
		cal.add(Calendar.WEEK_OF_YEAR, 1);
		String token = UUID.randomUUID().toString();
		requestPasswordRecoveryForUser(userId, token, cal.getTime());
		return true;
	}

	@Override
	public void insertMailRequestForTemplate(Integer userId, Integer templateId, Integer contentId) {
		// dateRequestSend is set to the insert time, and the pending queries require
		// dateRequestSend < NOW(), so the request is picked up by a later run.
		this.getJdbcTemplate().update("INSERT INTO ic_sendmail_request (stravnik_id, template_id, content_id, dateCreated, dateRequestSend) values (?, ?, ?, NOW(), NOW())", new Object[]{userId, templateId, contentId});
	}

	@Override
	public void insertMailRequestForTemplate(Integer userId, Integer templateId) {
		// Leaves content_id unset, for template mails whose text does not come from
		// ic_sendmail_content.
		this.getJdbcTemplate().update("INSERT INTO ic_sendmail_request (stravnik_id, template_id, dateCreated, dateRequestSend) values (?, ?, NOW(), NOW())", new Object[]{userId, templateId});
	}

	@Override
	public List<String> getUsersNoOrdersForNextWeek() {
		// Example: on a Wednesday, adding a week gives next Wednesday and setting MONDAY moves to
		// the Monday of that week under the default locale's week rules, then the time is set to
		// 00:00:00; milliseconds are not reset.
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.WEEK_OF_MONTH, 1);
		calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE,0);
		calendar.set(Calendar.SECOND,0);

		Date date = calendar.getTime();
		// end is the Monday one week after date, so the meal range is date inclusive to end
		// exclusive.
		calendar.add(Calendar.WEEK_OF_MONTH, 1);
		Date end = calendar.getTime();
		// Returns diners with the preference on who have at least one day next week with an
		// approved, shown meal priced for their category and covered by a valid template, not
		// listed for them in tzasji, and no valid order (platne >= 0) on that day.
		String sql = "select StravnikEmail\n" +
				"from tstravnicistat \n" +
				"JOIN tstravnici ON tstravnicistat.stravnik_id = tstravnici.stravnik_id \n" +
				"LEFT JOIN ic_userpreferences ON tstravnicistat.stravnik_id = ic_userpreferences.stravnik_id WHERE "+
				"StravnikEmail REGEXP '^[a-zA-Z0-9][+a-zA-Z0-9._\\-]*@[a-zA-Z0-9][a-zA-Z0-9._\\-]*[a-zA-Z0-9]*\\\\.[a-zA-Z]{2,63}$' "+
				"AND tstravnici.platnostOd <= ? AND ((tstravnici.platnostdo >= ?) OR (tstravnici.platnostdo IS NULL) OR (tstravnici.platnostdo = '0000-00-00'))\n" +
				"AND settingKey='"+MailingTemplate.NO_ORDERS+"' AND settingValue='true' AND EXISTS (\n" +
				"  SELECT jidlo.id from jidlo \n" +
				"  JOIN tchody ON jidlo.cid=tchody.chod_id \n" +
				"  JOIN rtr_sablony ON jidlo.cid = rtr_sablony.variant \n" +
				"  JOIN tcenik ON jidlo.cid = tcenik.chod_id\n" +
				"  where jidlo.schvaleno = 1 AND tchody.zobrazitchod = 1 AND jidlo.datum >= DATE(?) AND jidlo.datum < DATE(?) \n" +
				"  AND tcenik.kategorie_id = tstravnici.kategorie_id AND (tcenik.platnostcenyod <= ?)\n" +
				"                                                    AND ((tcenik.platnostcenydo >= ?) OR (tcenik.platnostcenydo IS NULL))\n" +
				"  AND rtr_sablony.platiOd <= ? AND rtr_sablony.platiDo >= ? AND ((rtr_sablony.id_kategorie = 0) or (rtr_sablony.id_kategorie is null) or (rtr_sablony.id_kategorie = tstravnici.kategorie_id))\n" +
				"  AND NOT EXISTS (SELECT 1 FROM tzasji WHERE tzasji.stravnik_id = tstravnicistat.stravnik_id AND tzasji.chod_id = jidlo.cid)\n" +
				"  AND NOT EXISTS (SELECT objednavka_id FROM tobjednavky where stravnik_id = tstravnicistat.stravnik_id AND tobjednavky.datum = jidlo.datum and platne >= 0)\n" +
				")\n" +
				"GROUP BY tstravnicistat.stravnik_id, StravnikEmail";
		// Placeholders in SQL order: diner validity against date twice, meal range date and end,
		// price validity date twice, template validity date twice.
		return this.getJdbcTemplate().queryForList(sql, String.class, new Object[]{date, date,
				date, end, date, date, date, date});
	}

	@Override
	public List<String> getUsersNoAnyOrdersForNextWeek() {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.WEEK_OF_MONTH, 1);
		calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE,0);
		calendar.set(Calendar.SECOND,0);

		Date date = calendar.getTime();
		calendar.add(Calendar.WEEK_OF_MONTH, 1);
		Date end = calendar.getTime();
		// Unlike the previous query, this returns diners with the preference on who have no valid
		// order at all among qualifying meals in the next week.
		String sql = "SELECT StravnikEmail FROM tstravnicistat "
				+ "JOIN tstravnici ON tstravnicistat.stravnik_id = tstravnici.stravnik_id "
				+ "LEFT JOIN ic_userpreferences ON tstravnicistat.stravnik_id = ic_userpreferences.stravnik_id WHERE "
				+ "StravnikEmail REGEXP '^[a-zA-Z0-9][+a-zA-Z0-9._\\-]*@[a-zA-Z0-9][a-zA-Z0-9._\\-]*[a-zA-Z0-9]*\\\\.[a-zA-Z]{2,63}$' "
				+ "AND tstravnici.platnostOd <= ? AND ((tstravnici.platnostdo >= ?) OR (tstravnici.platnostdo IS NULL) OR (tstravnici.platnostdo = '0000-00-00')) "
				+ "AND settingKey='"+MailingTemplate.NO_ANY_ORDER+"' AND settingValue='true' AND NOT EXISTS ("
				+ "  SELECT objednavka_id FROM tobjednavky  "
				+ " JOIN jidlo ON jidlo.datum = tobjednavky.datum AND jidlo.cid = tobjednavky.chod_id  "
				+ " JOIN tchody ON tobjednavky.chod_id=tchody.chod_id  "
				+ " JOIN rtr_sablony ON jidlo.cid = rtr_sablony.variant  "
				+ " JOIN tcenik ON jidlo.cid = tcenik.chod_id  "
				+ " where jidlo.schvaleno = 1 AND tchody.zobrazitchod = 1 AND platne >= 0 AND tobjednavky.datum >= DATE(?) AND tobjednavky.datum < DATE(?)  "
				+ " AND tobjednavky.stravnik_id = tstravnicistat.stravnik_id  "
				+ " AND tcenik.kategorie_id = tstravnici.kategorie_id AND (tcenik.platnostcenyod <= ?) AND ((tcenik.platnostcenydo >= ?) OR (tcenik.platnostcenydo IS NULL))  "
				+ " AND rtr_sablony.platiOd <= ? AND rtr_sablony.platiDo >= ? AND ((rtr_sablony.id_kategorie = 0) or (rtr_sablony.id_kategorie is null) or (rtr_sablony.id_kategorie = tstravnici.kategorie_id))  "
				+ " AND NOT EXISTS (SELECT 1 FROM tzasji WHERE tzasji.stravnik_id = tstravnicistat.stravnik_id AND tzasji.chod_id = tobjednavky.chod_id)"
				+ ")"
				+ "GROUP BY tstravnicistat.stravnik_id, StravnikEmail";

		// Here the second placeholder binds platnostdo to end, so the diner record must stay valid
		// through the whole week; the rest follow the same order as the previous query.
		return this.getJdbcTemplate().queryForList(sql, String.class, new Object[]{date, end,
				date, end, date, date, date, date});
	}

	private List<String> getUsersWithEmail() {
		String sql = "select StravnikJmeno, StravnikPrijmeni, StravnikEmail from\n" +
				" tstravnicistat JOIN tstravnici ON tstravnicistat.stravnik_id =\n" +
				" tstravnici.stravnik_id WHERE StravnikEmail REGEXP '^[a-zA-Z0-9][+a-zA-Z0-9._\\-]*@[a-zA-Z0-9][a-zA-Z0-9._\\-]*[a-zA-Z0-9]*\\\\.[a-zA-Z]{2,63}$' AND\n" +
				" tstravnici.platnostOd <= CURDATE() AND ((tstravnici.platnostdo >=\n" +
				" CURDATE()) OR (tstravnici.platnostdo IS NULL) OR\n" +
				" (tstravnici.platnostdo = '0000-00-00'))";
		return this.getJdbcTemplate().queryForList(sql, String.class);
	}

	/**
	 * The getter and setter let tablesDao be set directly as well as by autowiring;
	 * getUsersKreditLessThanAmount reads it through the getter.
	 */
	public TablesDao getTablesDao() {
		return tablesDao;
	}

	public void setTablesDao(TablesDao tablesDao) {
		this.tablesDao = tablesDao;
	}

}
