/*
 * Runs password recovery end to end in the Spring context, with a mocked FacesContext and a
 * GreenMail SMTP server on the configured mail port. The test inserts a member of its own and
 * requests recovery by login name. It then runs the scheduled mail task, reads the token from
 * ic_passwordreset_request and checks the mailed link. After that it sets a new password through
 * the same listener and action calls that the reset page makes. It also checks the result codes in
 * ic_sendmail_request: 1 for a sent mail and -1 for a request closed without a valid token.
 */
package cz.tortalin.zw.icant.auth.register;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import cz.tortalin.zw.icant.mailing.ApplicationMailer;
import cz.tortalin.zw.icant.mailing.MailingDao;
import cz.tortalin.zw.icant.mailing.MailingTemplate;

import java.util.Collections;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.ActiveProfiles;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * The recovery of a password as the pages passwordRecovery.jsp and passwordReset.jsp run it: the
 * request by login name, the mail of the scheduled task, the new password with the mailed token.
 */
@SpringBootTest
@ActiveProfiles("test")
@DirtiesContext
class PasswordRecoveryTest {

    /** Opens FacesContext's protected setter, as the Faces servlet sets the context of a request. */
    abstract static class Faces extends FacesContext {
        /**
         * FacesContext.setCurrentInstance is protected and static, so only a subclass can call it.
         * Here it installs the mock as the current thread's context.
         */
        static void set(FacesContext context) {
            setCurrentInstance(context);
        }
    }

    /**
     * These ids are for rows this test inserts. They must not collide with the seeded demo
     * members.
     */
    private static final int STRAVNIK_ID = 74;
    private static final int STRAVNICI_ID = 174;

    @Autowired
    private PasswordRecoveryService recovery;

    @Autowired
    private ApplicationMailer mailer;

    @Autowired
    private MailingDao mailingDao;

    @Autowired
    private PasswordEncoder passwordEncoder;

    @Autowired
    private JdbcTemplate jdbc;

    /**
     * GreenMail listens on the same port that the application's mail sender uses, so the mails the
     * application sends end up in its inbox.
     */
    @Value("${spring.mail.port}")
    private int mailPort;

    @Value("${app.externalUrl}")
    private String url;

    private FacesContext faces;

    @BeforeEach
    void setUp() {
        // The service reports errors through FacesContext, so every test needs a current context,
        // and the mock records addMessage for verification.
        faces = mock(FacesContext.class);
        Faces.set(faces);
    }

    @AfterEach
    void tearDown() {
        // The current instance is kept per thread, so it is cleared to keep the mock from leaking
        // into a later test on the same thread.
        Faces.set(null);
    }

    @Test
    void requestMailsTheLinkAndTheTokenSetsTheNewPassword() throws Exception {
        // a member of its own, so that the passwords of the demo members stay as they are
        jdbc.update("INSERT INTO tstravnicistat (Stravnik_Id, StravnikLoginName, StravnikPassword, locale) VALUES (?, 'obnova', 'x', 'cs')", STRAVNIK_ID);
        // The member's record starts today and carries the email address that the recovery mail
        // must go to.
        jdbc.update("INSERT INTO tstravnici (stravnici_id, Stravnik_Id, platnostOd, Kategorie_ID, StravnikEmail) VALUES (?, ?, CURDATE(), 1, 'obnova@example.com')",
                STRAVNICI_ID, STRAVNIK_ID);
        // The server is started before the request and stopped in the finally block, so the port
        // is freed even when an assertion fails.
        GreenMail greenMail = new GreenMail(new ServerSetup(mailPort, null, "smtp"));
        greenMail.start();
        try {
            recovery.setUsername("obnova");
            assertEquals("Na vaši e-mailovou adresu jsme odeslali e-mail s žádostí o obnovení hesla.", recovery.recoverPasswordAction());
            // a request is due once NOW() has passed the second it was stored in
            Thread.sleep(1100);
            // The task is called directly instead of waiting for its schedule.
            mailer.passwordRecoverySendTask();

            // A result of 0 marks a token that has not been used up. The link in the mail must
            // carry exactly this token.
            String token = jdbc.queryForObject("SELECT token FROM ic_passwordreset_request WHERE stravnik_id = ? AND result = 0", String.class, STRAVNIK_ID);
            MimeMessage[] mails = greenMail.getReceivedMessagesForDomain("obnova@example.com");
            assertEquals(1, mails.length);
            assertTrue(((String) mails[0].getContent()).contains(url + "/faces/passwordReset.jsp?token=" + token));
            // The mail request has been closed as sent.
            assertEquals(1, requestResult());

            // a short or mismatched password changes nothing and leaves the token usable
            assertEquals("Nové heslo je příliš krátké.", reset(token, "kratke", "kratke"));
            assertEquals("Nové heslo a jeho potvrzení se neshodují.", reset(token, "noveheslo1", "noveheslo2"));
            // The password inserted above is still the plain "x", so neither rejected attempt has
            // written anything.
            assertEquals("x", storedPassword());

            assertEquals("Heslo bylo změněno.", reset(token, "noveheslo1", "noveheslo1"));
            // The new password is stored as a BCrypt hash, which the "$2a$" prefix marks.
            assertTrue(storedPassword().startsWith("$2a$"));
            assertTrue(passwordEncoder.matches("noveheslo1", storedPassword()));

            // the token has ended
            assertTrue(reset(token, "noveheslo2", "noveheslo2").startsWith("Vaše heslo nebylo možné změnit"));
            assertTrue(passwordEncoder.matches("noveheslo1", storedPassword()));

            // a request whose member holds no valid token is closed as failed, not mailed
            mailingDao.insertMailRequestForTemplate(STRAVNIK_ID, MailingTemplate.PASSWORD_RECOVERY_SEND.getTemplateId());
            Thread.sleep(1100);
            mailer.passwordRecoverySendTask();
            assertEquals(-1, requestResult());
            // The closed request sent no mail, so the inbox still holds only the first one.
            assertEquals(1, greenMail.getReceivedMessagesForDomain("obnova@example.com").length);
        } finally {
            greenMail.stop();
        }
    }

    @Test
    void unknownLoginGetsItsMessage() {
        recovery.setUsername("nikdo");
        assertTrue(recovery.recoverPasswordAction().startsWith("Pro vaše uživatelské jméno neevidujeme žádný platný e-mail"));
        // The error goes to the component passwordSetting:errorMessage on the page.
        verify(faces).addMessage(eq("passwordSetting:errorMessage"), any(FacesMessage.class));
    }

    /**
     * Mimics the reset page: the button carries the token in its "recoveryToken" attribute.
     * attrListener must run before the save action so that the service has the token to check.
     */
    private String reset(String token, String password, String confirmation) {
        UIComponent button = mock(UIComponent.class);
        when(button.getAttributes()).thenReturn(Collections.singletonMap("recoveryToken", token));
        recovery.setNewPassword(password);
        recovery.setNewPasswordConfirmation(confirmation);
        recovery.attrListener(new ActionEvent(button));
        return recovery.passwordSaveSettingAction();
    }

    private String storedPassword() {
        return jdbc.queryForObject("SELECT StravnikPassword FROM tstravnicistat WHERE Stravnik_Id = ?", String.class, STRAVNIK_ID);
    }

    /**
     * Reads the result of the newest recovery mail request for this member, which is the one from
     * the latest task run.
     */
    private int requestResult() {
        return jdbc.queryForObject("SELECT result FROM ic_sendmail_request WHERE stravnik_id = ? AND template_id = ? ORDER BY request_id DESC LIMIT 1",
                Integer.class, STRAVNIK_ID, MailingTemplate.PASSWORD_RECOVERY_SEND.getTemplateId());
    }
}
