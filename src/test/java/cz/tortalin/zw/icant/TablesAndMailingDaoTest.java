/*
 * Tests TablesDao code tables and the serving block status, then MailingDao: template mail
 * requests, recipient lists for the notification mails, closing requests, low-credit warnings and
 * password tokens. Mail recipients must have a valid validity row and a well-formed email, and
 * each notification list also depends on a member preference in ic_userpreferences. Requests are
 * inserted with a future send time, so due() moves them into the past before they are queried.
 * Inserted rows stay in the shared database, so rows other tests would see are deleted, and
 * results are filtered by this test's own data.
 */
package cz.tortalin.zw.icant;

import static cz.tortalin.zw.icant.mailing.MailingTemplate.*;
import static org.junit.jupiter.api.Assertions.*;

import cz.tortalin.zw.icant.auth.CanteenUser;
import cz.tortalin.zw.icant.db.PaymentDao;
import cz.tortalin.zw.icant.db.TablesDao;
import cz.tortalin.zw.icant.mailing.MailingDao;
import cz.tortalin.zw.icant.mailing.PrivateMailMessage;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;

class TablesAndMailingDaoTest extends DbTest {

    @Autowired
    private TablesDao tablesDao;
    @Autowired
    private MailingDao mailingDao;
    @Autowired
    private PaymentDao paymentDao;

    @Test
    void readsAuditTypesAllergensAndBlockedStatus() {
        CanteenUser user = new CanteenUser(1, 0);
        // The English locale selects the translated audit texts.
        user.setLocale(Locale.ENGLISH);
        List<Map<String, Object>> types = tablesDao.getAuditTypes(user);
        assertEquals(3, types.size());
        // Map.of equality needs Integer values, so the DAO must return the type number as an
        // Integer.
        assertTrue(types.contains(Map.of("auditType", 2, "auditTxt", "Settings change")));

        List<Map<String, Object>> alergens = tablesDao.getAlergens("en");
        // Allergens come in id order. The name is translated, but the description of id 2 stays in
        // Czech.
        assertEquals(List.of(1, 2, 3, 4, 5, 6), alergens.stream().map(a -> a.get("id")).collect(Collectors.toList()));
        assertEquals("Wheat", alergens.get(0).get("nazev"));
        assertEquals("Obiloviny obsahující lepek - žito", alergens.get(1).get("popis"));

        // Five status rows. 71 is active with no end in category 0; 72 ended a minute ago; 73 has
        // status 0; 74 is active for category 5 only; 75 starts in an hour.
        jdbc.update("INSERT INTO rtr_status (status, vydejna_id, kategorie_id, TimeFrom, TimeTo) VALUES "
                + "(1, 71, 0, NOW() - INTERVAL 1 HOUR, NULL), (1, 72, 0, NOW() - INTERVAL 1 HOUR, NOW() - INTERVAL 1 MINUTE), "
                + "(0, 73, 0, NOW() - INTERVAL 1 HOUR, NULL), (1, 74, 5, NOW() - INTERVAL 1 HOUR, NOW() + INTERVAL 1 HOUR), (1, 75, 0, NOW() + INTERVAL 1 HOUR, NULL)");
        // Category 0 blocks any category, so serving point 71 is blocked for category 9.
        assertTrue(tablesDao.isStatusBlocked(71, 9));
        assertTrue(tablesDao.isStatusBlocked(74, 5));
        assertFalse(tablesDao.isStatusBlocked(74, 6) || tablesDao.isStatusBlocked(72, 5) || tablesDao.isStatusBlocked(73, 5) || tablesDao.isStatusBlocked(75, 5));
        // Removed because warnsOfLowCreditOncePerDrop also reads rtr_status.
        jdbc.update("DELETE FROM rtr_status WHERE vydejna_id BETWEEN 71 AND 75");
    }

    /** Moves the member's mail requests into the past, where the queries pick them up. */
    private void due(int id) {
        jdbc.update("UPDATE ic_sendmail_request SET dateRequestSend = NOW() - INTERVAL 1 MINUTE WHERE stravnik_id = ?", id);
    }

    @Test
    void findsTemplateMailsAndTheirRecipients() {
        int[] m = member("md_mail", "md_mail@example.com", null);
        // One member whose validity ended yesterday, and one whose email has no top-level domain.
        int[] expired = member("md_mail_expired", "md_mail_expired@example.com", LocalDate.now().minusDays(1));
        int[] invalid = member("md_mail_invalid", "md_mail_invalid@example", null);
        jdbc.update("INSERT INTO ic_sendmail_content (subject, content) VALUES ('Demo subject', 'md_mail content')");
        int content = jdbc.queryForObject("SELECT max(content_id) FROM ic_sendmail_content", Integer.class);
        // Each member gets a general mail request with the content and a password-send request,
        // both made due at once.
        for (int[] member : List.of(m, expired, invalid)) {
            mailingDao.insertMailRequestForTemplate(member[0], GENERAL_MAIL.getTemplateId(), content);
            mailingDao.insertMailRequestForTemplate(member[0], PASSWORD_SEND.getTemplateId());
            due(member[0]);
        }
        // Filtered by the content text, because the database may hold other due general mails.
        List<PrivateMailMessage> mails = mailingDao.getMailContentForTemplateMailSend(GENERAL_MAIL).stream()
                .filter(p -> p.getBody().get("messageData").equals("md_mail content")).collect(Collectors.toList());
        assertEquals(1, mails.size());
        assertEquals(List.of("md_mail@example.com", "Demo subject", "generalMail"),
                List.of(mails.get(0).getReceiver(), mails.get(0).getSubject(), mails.get(0).getTemplate()));
        List<Integer> recipients = mailingDao.getUsersForPasswordSend();
        assertTrue(recipients.contains(m[1]));
        // The member with an ended validity and the one with a malformed email are both left out.
        assertFalse(recipients.contains(expired[1]) || recipients.contains(invalid[1]));
        assertTrue(mailingDao.getUsersForTemplateMailSend(6).contains(m[1]));
        assertFalse(mailingDao.getUsersForPasswordRecoverySend().contains(m[1]));

        // the message id is the request, closed once
        assertTrue(mailingDao.markMailAsSentSuccess(mails.get(0).getMessageId()));
        assertFalse(mailingDao.markMailAsSent(mails.get(0).getMessageId(), -1));
        assertFalse(mailingDao.getUsersForTemplateMailSend(6).contains(m[1]));
        // The two-argument forms find the member's open request by template. Marking it failed
        // stores -1; once closed, the success call finds nothing.
        assertTrue(mailingDao.markMailAsSentFailed(m[0], 4));
        assertFalse(mailingDao.markMailAsSentSuccess(m[0], 4));
        // Results in request order: the general mail 1, the password mail -1.
        assertEquals(List.of(1, -1), jdbc.queryForList("SELECT result FROM ic_sendmail_request WHERE stravnik_id = ? ORDER BY request_id", Integer.class, m[0]));

        assertEquals("md_mail@example.com", mailingDao.getUserMailById(m[1]));
        // A member with an ended validity has no email to return, so the lookup throws rather than
        // returning null.
        assertThrows(EmptyResultDataAccessException.class, () -> mailingDao.getUserMailById(expired[1]));
        jdbc.update("INSERT INTO ic_userpreferences (stravnik_id, settingKey, settingValue) VALUES (?, 'historyReport', 'true'), (?, 'historyReport', 'true')",
                m[0], expired[0]);
        // The historyReport preference counts only for members whose validity is still running.
        assertTrue(mailingDao.getUsersForHistoryReport().contains(m[1]));
        assertFalse(mailingDao.getUsersForHistoryReport().contains(expired[1]));

        mailingDao.generateRecoverPasswordToken(m[0]);
        mailingDao.generateNewPasswordToken(m[0]);
        // The recovery token is valid for 24 hours and the new-password token for 168 hours (a
        // week). Ordering by validUntil gives 24 first.
        assertEquals(List.of(24, 168), jdbc.queryForList("SELECT ROUND(TIMESTAMPDIFF(MINUTE, dateCreated, validUntil) / 60) FROM ic_passwordreset_request "
                + "WHERE stravnik_id = ? ORDER BY validUntil", Integer.class, m[0]));
    }

    @Test
    void warnsOfLowCreditOncePerDrop() {
        int id = member("md_credit", "md_credit@example.com", null)[0];
        // Warning threshold 100 with the noEnoughCredit preference on, and a balance of 50 after
        // the payment below.
        jdbc.update("UPDATE tstravnicistat SET kreditSend = 100 WHERE Stravnik_Id = ?", id);
        jdbc.update("INSERT INTO ic_userpreferences (stravnik_id, settingKey, settingValue) VALUES (?, 'noEnoughCredit', 'true')", id);
        paymentDao.addMoneyToUser(id, new BigDecimal("50"), 1, 1);

        // A status 1 row for serving point 0 and category 0 blocks everyone, so no warning is
        // returned. The finally block removes the row even if the assertion fails.
        jdbc.update("INSERT INTO rtr_status (status, vydejna_id, kategorie_id, TimeFrom) VALUES (1, 0, 0, NOW() - INTERVAL 1 HOUR)");
        try {
            assertTrue(mailingDao.getUsersKreditLessThanAmount().isEmpty());
        } finally {
            jdbc.update("DELETE FROM rtr_status WHERE status = 1 AND vydejna_id = 0 AND kategorie_id = 0");
        }
        assertTrue(mailingDao.getUsersKreditLessThanAmount().contains("md_credit@example.com"));
        // The warning is sent once: the second query no longer returns the member while the credit
        // stays below the threshold.
        assertFalse(mailingDao.getUsersKreditLessThanAmount().contains("md_credit@example.com"));
        paymentDao.addMoneyToUser(id, new BigDecimal("100"), 1, 1);
        // After topping up to 150 the credit is above the threshold, so there is no warning.
        assertFalse(mailingDao.getUsersKreditLessThanAmount().contains("md_credit@example.com"));
        paymentDao.addMoneyToUser(id, new BigDecimal("-120"), 1, 1);
        // Dropping to 30 goes below the threshold again, so the member is warned once more.
        assertTrue(mailingDao.getUsersKreditLessThanAmount().contains("md_credit@example.com"));
    }

    @Test
    void findsMembersWithoutOrdersNextWeek() {
        int id = member("md_orders", "md_orders@example.com", null)[0];
        int off = member("md_orders_off", "md_orders_off@example.com", null)[0];
        // The first member turns both mailings on. The second has noOrdersMailing set to false.
        jdbc.update("INSERT INTO ic_userpreferences (stravnik_id, settingKey, settingValue) VALUES (?, 'noOrdersMailing', 'true'), "
                + "(?, 'noAnyOrdersMailing', 'true'), (?, 'noOrdersMailing', 'false')", id, id, off);
        // the Monday of "next week" as the queries count it, with an approved lunch
        Calendar calendar = Calendar.getInstance();
        // Calendar counts weeks from the locale's first day, so this is the Monday of next week as
        // the queries' week is counted.
        calendar.add(Calendar.WEEK_OF_MONTH, 1);
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        LocalDate monday = calendar.getTime().toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        // Inserts an approved lunch only if there is none for that day yet, since seed data or an
        // earlier run may already have one.
        jdbc.update("INSERT INTO jidlo (cid, datum, schvaleno, id_misto) SELECT 1, ?, 1, 2 FROM DUAL"
                + " WHERE NOT EXISTS (SELECT 1 FROM jidlo WHERE cid = 1 AND datum = ? AND schvaleno = 1)", monday, monday);

        List<String> noOrders = mailingDao.getUsersNoOrdersForNextWeek();
        List<String> noAnyOrder = mailingDao.getUsersNoAnyOrdersForNextWeek();
        assertTrue(noOrders.contains("md_orders@example.com") && noAnyOrder.contains("md_orders@example.com"));
        assertFalse(noOrders.contains("md_orders_off@example.com"));
        // An order with Platne -1 does not count, so the member is still without orders.
        jdbc.update("INSERT INTO tobjednavky (Stravnik_Id, chod_id, datum, kusu, Platne, cena, vydejna_id) VALUES (?, 1, ?, 1, -1, 45, 1)", id, monday);
        assertTrue(mailingDao.getUsersNoAnyOrdersForNextWeek().contains("md_orders@example.com"));
        // Once the order has Platne 1, the member drops out of the list.
        jdbc.update("UPDATE tobjednavky SET Platne = 1 WHERE Stravnik_Id = ?", id);
        assertFalse(mailingDao.getUsersNoAnyOrdersForNextWeek().contains("md_orders@example.com"));
    }
}
