/*
 * Tests PasswordService against the database: changing a password with the current one or through
 * the verified path, form validation, joining family accounts, and the task that turns plain
 * stored passwords into BCrypt hashes. Each test creates its own member through DbTest.member and
 * sets the stored password directly. Assertions then compare the service's returned message with
 * Czech texts from the MessageSource and read the stored hash back over JDBC. globalSetting is a
 * shared bean, so a test that changes it restores it in a finally block.
 */
package cz.tortalin.zw.icant;

import static org.junit.jupiter.api.Assertions.*;

import cz.tortalin.zw.icant.auth.CanteenUser;
import cz.tortalin.zw.icant.auth.register.PasswordService;
import cz.tortalin.zw.icant.db.CanteenSetting;

import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.security.crypto.password.PasswordEncoder;

class PasswordServiceTest extends DbTest {

    @Autowired
    private PasswordService passwordService;
    @Autowired
    private PasswordEncoder passwordEncoder;
    @Autowired
    private MessageSource localizationSource;
    @Autowired
    private CanteenSetting globalSetting;

    /**
     * Replaces the generated plain password with the given value, which can be a hash or plain
     * text.
     */
    private int[] member(String login, String password) {
        int[] m = member(login, null, null);
        jdbc.update("UPDATE tstravnicistat SET StravnikPassword = ? WHERE Stravnik_Id = ?", password, m[0]);
        return m;
    }

    /**
     * Loads a fresh user for every form, so fields set for one attempt never carry into the next.
     */
    private CanteenUser form(int stravniciId, String current, String password, String second) {
        CanteenUser user = userDao.getUserByUsersId(stravniciId, true);
        user.setPasswordcurrent(current);
        user.setPassword(password);
        user.setPasswordsecond(second);
        return user;
    }

    /**
     * Expected texts come from the cs messages. The assertions hold only if the service answers in
     * the same locale.
     */
    private String text(String key) {
        return localizationSource.getMessage(key, null, new Locale("cs"));
    }

    private String stored(int id) {
        return jdbc.queryForObject("SELECT StravnikPassword FROM tstravnicistat WHERE Stravnik_Id = ?", String.class, id);
    }

    @Test
    void changesThePasswordWithTheCurrentOne() {
        int[] m = member("pw_change", passwordEncoder.encode("old-secret"));
        // Counts this member's rtr_statistics rows of type 2. That count is 0 after failed
        // attempts and 1 after one successful change.
        String audit = "SELECT count(*) FROM rtr_statistics WHERE stravnik_id = ? AND type = 2";

        // Each attempt is wrong in exactly one way. The first has the wrong current password. The
        // second has a repeat that differs only in case. The third has the 7-character "short12",
        // which is too short.
        assertEquals(text("errorMustBeSamePassword"), passwordService.passwordSaveSetting(form(m[1], "wrong", "new-secret", "new-secret")));
        assertEquals(text("errorMustBeBothSamePasswords"), passwordService.passwordSaveSetting(form(m[1], "old-secret", "new-secret", "new-secreT")));
        assertEquals(text("errorMinLenghtPassword"), passwordService.passwordSaveSetting(form(m[1], "old-secret", "short12", "short12")));
        assertEquals(0, jdbc.queryForObject(audit, Integer.class, m[0]));

        assertEquals(text("successPasswordChange"), passwordService.passwordSaveSetting(form(m[1], "old-secret", "new-secret", "new-secret")));
        assertTrue(passwordEncoder.matches("new-secret", stored(m[0])));
        // A successful change also sets zmenenyUdaje to 1 on the account.
        assertEquals(1, jdbc.queryForObject("SELECT zmenenyUdaje FROM tstravnicistat WHERE Stravnik_Id = ?", Integer.class, m[0]));
        assertEquals(1, jdbc.queryForObject(audit, Integer.class, m[0]));

        // verified callers (password recovery) skip the current password
        passwordService.passwordSaveSetting(form(m[1], "wrong", "third-secret", "third-secret"), true);
        assertTrue(passwordEncoder.matches("third-secret", stored(m[0])));

        CanteenUser missing = form(m[1], "x", "new-secret", "new-secret");
        // A user id with no account makes the save report errorPasswordChangeFailed.
        missing.setId(999999);
        assertEquals(text("errorPasswordChangeFailed"), passwordService.passwordSaveSetting(missing));
    }

    @Test
    void validatesThePasswordForm() {
        int[] m = member("pw_valid", passwordEncoder.encode("old-secret"));
        // Passing true skips the current-password check but not the match or length checks, which
        // still fail with false below.
        assertTrue(passwordService.validatePassword(form(m[1], "old-secret", "new-secret", "new-secret"), false));
        assertTrue(passwordService.validatePassword(form(m[1], "wrong", "new-secret", "new-secret"), true));
        assertFalse(passwordService.validatePassword(form(m[1], "wrong", "new-secret", "new-secret"), false));
        assertFalse(passwordService.validatePassword(form(m[1], "old-secret", "new-secret", "other-secret"), false));
        assertFalse(passwordService.validatePassword(form(m[1], "old-secret", "short12", "short12"), false));
    }

    @Test
    void joinsFamilyAccounts() {
        int a = member("pw_join_a", null, null)[0];
        int b = member("pw_join_b", null, null)[0];
        passwordService.joinAccounts(a, b);
        // The pair is stored in the order given: a as stravnik1_id, b as stravnik2_id.
        assertEquals(1, jdbc.queryForObject("SELECT count(*) FROM ic_family_accounts WHERE stravnik1_id = ? AND stravnik2_id = ?", Integer.class, a, b));
    }

    @Test
    void convertsPlainStoredPasswordsToBCrypt() {
        int plain = member("pw_plain", "plain-secret")[0];
        String hash = passwordEncoder.encode("kept-secret");
        int bcrypt = member("pw_bcrypt", hash)[0];
        // With the task setting off, the plain password is left unchanged. The finally block turns
        // the setting back on because the bean is shared with the rest of the context.
        globalSetting.setCheckPasswordTask(false);
        try {
            passwordService.checkPasswordEncoding();
            assertEquals("plain-secret", stored(plain));
        } finally {
            globalSetting.setCheckPasswordTask(true);
        }
        // svoboda's demo password is stored plain (the application also runs this task every minute)
        jdbc.update("UPDATE tstravnicistat SET StravnikPassword = 'svoboda123' WHERE Stravnik_Id = 2");
        // With the setting on, plain passwords of account 2 and of the new member become hashes.
        // The stored hash is left byte for byte as it was, so already encoded values are not
        // hashed again.
        passwordService.checkPasswordEncoding();
        assertTrue(passwordEncoder.matches("svoboda123", stored(2)));
        assertTrue(passwordEncoder.matches("plain-secret", stored(plain)));
        assertEquals(hash, stored(bcrypt));
    }
}
