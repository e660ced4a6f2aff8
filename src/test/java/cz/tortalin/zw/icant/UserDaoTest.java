/*
 * Tests BaseUserDao (through DbTest.userDao) and CanteenUserDetailsContextMapper on seed members
 * and members created per test. It covers loading users, sign-in roles, message visibility and
 * confirmation, saving preferences and settings, and password-reset tokens. Seed members are found
 * by fixed ids and numbers such as 101, E1001 and OS1002. The seed member with id 103 has a
 * validity that ended a month ago. Rows a test adds to a table other tests count, such as a
 * message for all members, are deleted at its end.
 */
package cz.tortalin.zw.icant;

import static org.junit.jupiter.api.Assertions.*;

import cz.tortalin.zw.icant.auth.CanteenUser;
import cz.tortalin.zw.icant.auth.CanteenUserDetails;
import cz.tortalin.zw.icant.auth.CanteenUserDetailsContextMapper;
import cz.tortalin.zw.icant.db.Alergen;
import cz.tortalin.zw.icant.db.Message;
import cz.tortalin.zw.icant.mailing.MailingDao;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

class UserDaoTest extends DbTest {

    @Autowired
    private MailingDao mailingDao;

    @Autowired
    private CanteenUserDetailsContextMapper mapper;

    @Test
    void loadsUsersByIdEvidenceAndPersonalNumber() {
        // Loaded by account id 1 and stravnici_id 101. The password comes back masked, while the
        // validity-row lookup further down returns the stored value.
        CanteenUser novak = userDao.getUserById(1, 101);
        assertEquals("novak", novak.getLogin());
        assertEquals("***hidden***", novak.getPassword());
        assertEquals("19-123456789/0800", novak.getCisloUctu());
        assertTrue(novak.isInkaso());

        assertEquals(1, userDao.getUserByEvc("E1001").getId());
        assertEquals(2, userDao.getUserByOsc("OS1002").getId());
        // the expired member is no longer found by his numbers, only by his validity row
        assertThrows(UsernameNotFoundException.class, () -> userDao.getUserByEvc("E1003"));
        assertThrows(UsernameNotFoundException.class, () -> userDao.getUserByOsc("OS1003"));
        CanteenUser dvorak = userDao.getUserByUsersId(103, false);
        assertEquals(LocalDate.now().minusMonths(1), dvorak.getValidUntil());
        assertFalse(dvorak.getPassword().contains("hidden"));
        // An unknown stravnici_id throws UsernameNotFoundException instead of returning null.
        assertThrows(UsernameNotFoundException.class, () -> userDao.getUserById(1, 999999));
    }

    @Test
    void signInGivesOnlyTheRoleOfTheValidRow() {
        // The ended account is then renamed to the same login and given ROLE_ADMIN. The mapper
        // must pick the valid row, so only ROLE_USER is granted. A null context is enough here.
        int[] ended = member("ud_roles_old", null, LocalDate.now().minusDays(1));
        int[] valid = member("ud_roles", null, null);
        jdbc.update("UPDATE tstravnicistat SET StravnikLoginName = 'ud_roles', role = 'ROLE_ADMIN' WHERE Stravnik_Id = ?", ended[0]);
        CanteenUserDetails details = (CanteenUserDetails) mapper.mapUserFromContext(null, "ud_roles", List.of());
        assertEquals(valid[0], details.getUser().getId());
        assertEquals(List.of("ROLE_USER"), details.getAuthorities().stream().map(GrantedAuthority::getAuthority).collect(Collectors.toList()));
    }

    /**
     * Inserts a message of type 1 with the given confirmation value; a null till is stored as
     * NULL. The new id is taken as the highest message_id.
     */
    private int message(Integer stravnikId, int requires, LocalDateTime from, LocalDateTime till) {
        jdbc.update("INSERT INTO ic_messages (stravnik_id, messageType, message, showFrom, showTill, requiresConfirmation) VALUES (?, 1, ?, ?, ?, ?)",
                stravnikId, "msg", Timestamp.valueOf(from), till == null ? null : Timestamp.valueOf(till), requires);
        return jdbc.queryForObject("SELECT max(message_id) FROM ic_messages", Integer.class);
    }

    private static List<Integer> ids(List<Message> messages) {
        return messages.stream().map(Message::getId).collect(Collectors.toList());
    }

    @Test
    void readsCountsAndConfirmsMessages() {
        int[] m = member("ud_messages", "ud_messages@example.com", null);
        int[] other = member("ud_messages_other", null, null);
        LocalDateTime now = LocalDateTime.now();
        // Shown relative to now. plain (1 day ago), confirm (2 days ago, ends tomorrow) and
        // blocking (1 hour ago) are active. future, expired and the other member's message are
        // not.
        int plain = message(m[0], 0, now.minusDays(1), null);
        int confirm = message(m[0], 1, now.minusDays(2), now.plusDays(1));
        int blocking = message(m[0], 2, now.minusHours(1), null);
        int future = message(m[0], 0, now.plusDays(1), null);
        int expired = message(m[0], 0, now.minusDays(3), now.minusDays(1));
        int foreign = message(other[0], 2, now.minusDays(1), null);
        CanteenUser user = userDao.getUserByUsersId(m[1], true);

        List<Integer> active = ids(userDao.getActiveMessages(user));
        assertTrue(active.containsAll(List.of(plain, confirm, blocking)));
        assertFalse(active.contains(future) || active.contains(expired) || active.contains(foreign));
        // The range is the last 30 hours. plain (24 hours ago) and blocking (1 hour ago) start
        // inside it; confirm started 48 hours ago and is left out.
        List<Integer> range = ids(userDao.getActiveMessages(user, Timestamp.valueOf(now.minusHours(30)), new Date()));
        assertTrue(range.containsAll(List.of(plain, blocking)));
        assertFalse(range.contains(confirm));
        // Ids from plain upward exclude earlier seed messages, and the other member's message is
        // not shown, so blocking is the only one left.
        assertEquals(List.of(blocking), ids(userDao.getBlockingMessages(user)).stream().filter(i -> i >= plain).collect(Collectors.toList()));

        // unread: plain messages since the last login and every unconfirmed message to confirm
        user.setLastLoginTime(Timestamp.valueOf(now.minusHours(36)));
        int unread = userDao.getUnreadedMessagesCount(user);
        userDao.confirmMessage(user, blocking);
        assertEquals(unread - 1, userDao.getUnreadedMessagesCount(user));
        // Confirming sets the confirmation time returned with the message.
        assertNotNull(userDao.getActiveMessages(user).stream().filter(x -> x.getId() == blocking).findFirst().get().getConfirmed());
        user.setLastLoginTime(Timestamp.valueOf(now.minusHours(12)));
        assertEquals(unread - 2, userDao.getUnreadedMessagesCount(user));

        // a message to all that another member has confirmed is still unconfirmed for this one
        int common = message(null, 2, now.minusHours(1), null);
        userDao.confirmMessage(userDao.getUserByUsersId(other[1], true), common);
        assertNull(userDao.getBlockingMessages(user).stream().filter(x -> x.getId() == common).findFirst().get().getConfirmed());
        jdbc.update("DELETE FROM ic_messages WHERE message_id = ?", common);
    }

    private String preference(int id, String key) {
        // Uses queryForObject, so a second row for the same key fails the test. The saves must
        // therefore update instead of adding a row.
        return jdbc.queryForObject("SELECT settingValue FROM ic_userpreferences WHERE stravnik_id = ? AND settingKey = ?", String.class, id, key);
    }

    @Test
    void savesPreferencesAllergensNotificationsPhoneAndLocale() {
        int[] m = member("ud_settings", "ud_settings@example.com", null);
        CanteenUser user = userDao.getUserByUsersId(m[1], true);
        userDao.saveOrUpdatePreference(user, "homeView", "week");
        userDao.saveOrUpdatePreference(user, "homeView", "month");
        assertEquals("month", preference(m[0], "homeView"));

        Map<Alergen, Boolean> alergens = user.getAlergens();
        // Saving twice replaces the whole set: after the second save only allergen 4 remains. The
        // save also stores the showAlergen preference.
        alergens.replaceAll((a, selected) -> a.getId() == 1 || a.getId() == 4);
        userDao.saveAlergens(user);
        alergens.replaceAll((a, selected) -> a.getId() == 4);
        userDao.saveAlergens(user);
        assertEquals(List.of(4), jdbc.queryForList("SELECT alergeny_id FROM talergstr WHERE stravnik_id = ?", Integer.class, m[0]));
        assertEquals("2", preference(m[0], "showAlergen"));

        user.setEmail("ud_changed@example.com");
        user.setKreditSend(new BigDecimal("150.00"));
        // The notification keys map to the noEnoughCredit and historyReport preferences checked
        // below.
        user.getNotifications().put(CanteenUser.Notification.KREDIT_SEND.getKey(), true);
        user.getNotifications().put(CanteenUser.Notification.HISTORY_REPORT.getKey(), false);
        userDao.saveNotifications(user);
        user.setMobil("+420777000111");
        userDao.saveUserInfo(user);
        userDao.saveLocale(user, "en");

        CanteenUser saved = userDao.getUserByUsersId(m[1], true);
        assertTrue(saved.hasUserAlergen(4));
        assertFalse(saved.hasUserAlergen(1));
        assertEquals("ud_changed@example.com", saved.getEmail());
        // compareTo, because the stored 150.00 can come back with another scale.
        assertEquals(0, new BigDecimal("150").compareTo(saved.getKreditSend()));
        assertEquals("true", preference(m[0], "noEnoughCredit"));
        assertEquals("false", preference(m[0], "historyReport"));
        assertEquals("+420777000111", saved.getMobil());
        assertEquals("en", saved.getLocale().getLanguage());
    }

    @Test
    void findsResetTokensAndCafeteriaMembers() {
        int[] m = member("ud_tokens", "ud_tokens@example.com", null);
        int[] expired = member("ud_tokens_expired", "ud_tokens_expired@example.com", LocalDate.now().minusDays(1));
        // The Stravnik_Id of a member with an email and a running validity; null for the member
        // whose validity has ended.
        assertEquals(m[0], userDao.getUserIdWithEmailByUserName("ud_tokens"));
        assertNull(userDao.getUserIdWithEmailByUserName("ud_tokens_expired"));

        // Without a token the DAO returns the text "UserInvalid" instead of null.
        assertEquals("UserInvalid", userDao.getPasswordResetToken(m[0]));
        mailingDao.generateRecoverPasswordToken(m[0]);
        String token = userDao.getPasswordResetToken(m[0]);
        // The token is 36 characters long, the length of a UUID string, and resolves to the
        // member's stravnici_id.
        assertEquals(36, token.length());
        assertEquals(m[1], userDao.getUserByToken(token));
        mailingDao.generateRecoverPasswordToken(expired[0]);
        // The ended member's token resolves to nothing.
        assertNull(userDao.getUserByToken(userDao.getPasswordResetToken(expired[0])));
        // Afterwards the member has no token, and the old one no longer resolves.
        userDao.invalidateTokens(userDao.getUserByUsersId(m[1], false));
        assertEquals("UserInvalid", userDao.getPasswordResetToken(m[0]));
        assertNull(userDao.getUserByToken(token));

        // Seed data: OS1002 is a cafeteria member and OS1001 is not.
        assertTrue(userDao.isUserInCafeteria("OS1002"));
        assertFalse(userDao.isUserInCafeteria("OS1001"));
    }
}
