/*
 * Drives the registration REST API through MockMvc with the real encoding and security filters and
 * catches mail in an in-process GreenMail SMTP server. The tests cover the public canteen
 * endpoints, CSP report logging, the full flow from an issued uuid through verification and check
 * to the saved application, sending again after an hour, a signed-in save, and the refusals. The
 * mail server is static and started only once, and the mailboxes are emptied before every test.
 * Database rows written by one test stay for the others, so each test works with its own e-mail
 * address.
 */
package cz.tortalin.zw.app;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.util.Base64;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;
import javax.servlet.Filter;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * Jobs 1 and 2: the registration API with the mails it sends (caught by GreenMail on the port of
 * spring.mail.port) and the public canteen info, against the demo data.
 */
@SpringBootTest
@ActiveProfiles("test")
@DirtiesContext
@ExtendWith(OutputCaptureExtension.class)
class RegistrationServiceTest {

    /**
     * The field is static so that one server outlives the separate instances JUnit creates for
     * each test.
     */
    private static GreenMail greenMail;

    @Autowired
    private WebApplicationContext context;

    private MockMvc mvc;

    @Autowired
    private JdbcTemplate jdbc;

    @Value("${spring.mail.port}")
    private int mailPort;

    @BeforeEach
    void setUp() throws Exception {
        // built here rather than by @AutoConfigureMockMvc, so that the context (and its embedded
        // directory on its fixed port) is the one ApplicationTest starts
        mvc = MockMvcBuilders.webAppContextSetup(context).addFilters(context.getBean("characterEncodingFilter", Filter.class),
                context.getBean("springSecurityFilterChain", Filter.class)).build();
        // The server starts on the first test because its port comes from an injected instance
        // field, which a static @BeforeAll method could not read.
        if (greenMail == null) {
            greenMail = new GreenMail(new ServerSetup(mailPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
            greenMail.start();
        }
        // Emptying the mailboxes lets each test count received mail from zero.
        greenMail.purgeEmailFromAllMailboxes();
    }

    @AfterAll
    static void stopMail() {
        // The field is cleared so that a later test class in the same JVM starts a fresh server.
        greenMail.stop();
        greenMail = null;
    }

    @Test
    void publicCanteenInfo() throws Exception {
        // No credentials are sent, yet every endpoint here must answer 200.
        mvc.perform(get("/canteen/info")).andExpect(status().isOk())
                .andExpect(jsonPath("$.name").value("Školní jídelna Demo"))
                .andExpect(jsonPath("$.postCode").value("110 00"))
                .andExpect(jsonPath("$.bankAccount").value("2400123455/2010"));
        mvc.perform(get("/canteen/serveries")).andExpect(status().isOk())
                .andExpect(jsonPath("$.length()").value(2))
                .andExpect(jsonPath("$[0].vydejnaTxt").value("Hlavní jídelna"));
        // The GDPR and diet texts keep simple tags such as b and i but must carry no script tag.
        mvc.perform(get("/gdprInfo")).andExpect(status().isOk())
                .andExpect(content().string(containsString("<b>evidenci stravování</b>")))
                .andExpect(content().string(not(containsString("<script"))));
        mvc.perform(get("/dietInfo")).andExpect(status().isOk())
                .andExpect(content().string(containsString("<i>předem</i>")))
                .andExpect(content().string(not(containsString("<script"))));
        // Exactly one period, id 1, is active in the demo data. registrationFromUuidToAcceptance
        // relies on this when it saves with period 1.
        mvc.perform(get("/registration/period/active")).andExpect(status().isOk())
                .andExpect(jsonPath("$.length()").value(1))
                .andExpect(jsonPath("$[0].regper_id").value(1));
    }

    @Test
    void cspReportIsLogged(CapturedOutput output) throws Exception {
        mvc.perform(post("/csp-report").contentType("application/csp-report")
                .content("{\"csp-report\":{\"document-uri\":\"http://h8.test/page\"}}"))
                .andExpect(status().isOk());
        // The report must reach standard output verbatim, which OutputCaptureExtension captures
        // into output.
        assertTrue(output.getOut().contains("\"document-uri\":\"http://h8.test/page\""));
    }

    @Test
    void registrationFromUuidToAcceptance() throws Exception {
        mvc.perform(get("/registration/status")).andExpect(status().isOk());
        // The flow uses the id that the server issues as its token.
        String body = mvc.perform(get("/registration/uuid")).andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString();
        String token = (String) new ObjectMapper().readValue(body, Map.class).get("id");
        String email = "h8.flow@example.com";

        send(token, email).andExpect(status().isOk());
        MimeMessage verification = onlyMail(email);
        // The pattern takes the path and query after any http or https host, so the test does not
        // depend on app.externalUrl.
        Matcher link = Pattern.compile("https?://[^/\\s]+(/registration/verify\\S+)").matcher((String) verification.getContent());
        assertTrue(link.find());
        assertEquals("/registration/verify?token=" + token + "&email=" + email, link.group(1));

        // Before the link is opened, check answers 412 Precondition Failed.
        mvc.perform(get("/registration/check").param("token", token).param("email", email))
                .andExpect(status().isPreconditionFailed());
        // Opening the link answers 303 See Other and redirects to the verified page with status
        // success and the address.
        mvc.perform(get(link.group(1))).andExpect(status().isSeeOther())
                .andExpect(header().string("Location", containsString("/registration/verified?status=success&email=" + email)));
        // the check wants email_verified before NOW(), so not the same second
        jdbc.update("UPDATE ic_registration_data SET email_verified = email_verified - INTERVAL 1 SECOND WHERE email = ?", email);
        mvc.perform(get("/registration/check").param("token", token).param("email", email)).andExpect(status().isOk());

        // Period 2 is not active, so the save is refused with 400 and no acceptance mail is sent;
        // the count of one received mail confirms this.
        mvc.perform(save(token, email, 2)).andExpect(status().isBadRequest());
        assertEquals(1, greenMail.getReceivedMessages().length);
        mvc.perform(save(token, email, 1)).andExpect(status().isOk());
        // The acceptance mail is the second one received, after the verification mail.
        MimeMessage acceptance = greenMail.getReceivedMessages()[1];
        assertEquals("Přijetí přihlášky", acceptance.getSubject());
        assertEquals("Vaše přihláška pro strávníka Jan Horák na výdejnu Hlavní jídelna a období Přihlášky - aktuální období"
                + " s identifikátorem '" + token + "' byla přijata ke zpracování jídelnou.", acceptance.getContent());
        // The saved row keeps period 1 and the submitted personal data as a JSON string.
        Map<String, Object> row = jdbc.queryForMap("SELECT * FROM ic_registration_data WHERE email = ?", email);
        assertEquals(1, row.get("regper_id"));
        assertNull(row.get("stravnik_id")); // not signed in: the given stravnikId is dropped
        assertTrue(((String) row.get("data")).contains("\"lastName\":\"Horák\""));
    }

    @Test
    void aNewRequestAfterAnHourGivesAWorkingLink() throws Exception {
        String email = "h8.again@example.com";
        send("00000000-0000-4000-8000-0000000002a8", email).andExpect(status().isOk());
        // The first request's send time is moved two hours back. A second request with a new token
        // for the same address is then accepted, and verifying with the new token redirects with
        // success.
        jdbc.update("UPDATE ic_registration_data SET email_sent = NOW() - INTERVAL 2 HOUR WHERE email = ?", email);
        String token = "00000000-0000-4000-8000-0000000003a8";
        send(token, email).andExpect(status().isOk());
        mvc.perform(get("/registration/verify").param("token", token).param("email", email))
                .andExpect(header().string("Location", containsString("/registration/verified?status=success")));
    }

    @Test
    void signedInMemberKeepsOwnStravnikId() throws Exception {
        String token = "00000000-0000-4000-8000-0000000000a8";
        String email = "h8.novak@example.com";
        send(token, email).andExpect(status().isOk());
        mvc.perform(get("/registration/verify").param("token", token).param("email", email)).andExpect(status().isSeeOther());
        // With Basic credentials of a demo member, the saved row keeps stravnik_id 1, whereas the
        // anonymous save leaves it null.
        mvc.perform(save(token, email, 1).header("Authorization", "Basic " + Base64.getEncoder().encodeToString("novak:novak123".getBytes()))).andExpect(status().isOk());
        assertEquals(1, jdbc.queryForObject("SELECT stravnik_id FROM ic_registration_data WHERE email = ?", Integer.class, email));
    }

    @Test
    void refusals() throws Exception {
        String token = "00000000-0000-4000-8000-0000000001a8";
        // An invalid address, a token that is not a UUID and a body without a token each give 400,
        // and none of them sends any mail.
        send(token, "not-an-email").andExpect(status().isBadRequest());
        send("not-a-uuid", "h8.bad@example.com").andExpect(status().isBadRequest());
        mvc.perform(post("/registration/send").contentType(MediaType.APPLICATION_JSON).content("{\"email\":\"h8.bad@example.com\"}"))
                .andExpect(status().isBadRequest());
        assertEquals(0, greenMail.getReceivedMessages().length);
        // A well-formed token with no matching request redirects with status fail instead of
        // returning an error code.
        mvc.perform(get("/registration/verify").param("token", token).param("email", "h8.bad@example.com"))
                .andExpect(status().isSeeOther())
                .andExpect(header().string("Location", containsString("/registration/verified?status=fail")));
        mvc.perform(get("/registration/verify").param("token", "x").param("email", "h8.bad@example.com"))
                .andExpect(status().isBadRequest());

        String email = "h8.unverified@example.com";
        // A request that was sent but never verified cannot be saved (400), and check still
        // answers 412.
        send(token, email).andExpect(status().isOk());
        mvc.perform(save(token, email, 1)).andExpect(status().isBadRequest());
        mvc.perform(get("/registration/check").param("token", token).param("email", email))
                .andExpect(status().isPreconditionFailed());
    }

    /**
     * The JSON is built by concatenation, so the values go in unescaped. The tests pass only plain
     * strings.
     */
    private ResultActions send(String token, String email) throws Exception {
        return mvc.perform(post("/registration/send").contentType(MediaType.APPLICATION_JSON)
                .content("{\"token\":\"" + token + "\",\"email\":\"" + email + "\"}"));
    }

    /**
     * Posts a full application with uuid, servery, period, contacts and personal data including
     * stravnikId 1. Only the period id differs between calls.
     */
    private MockHttpServletRequestBuilder save(String token, String email, int regPeriodId) {
        return post("/registration/save").contentType(MediaType.APPLICATION_JSON).content(
                "{\"registration\":{\"reg_uuid\":\"" + token + "\",\"regServeryName\":\"Hlavní jídelna\",\"regPeriodId\":" + regPeriodId
                + ",\"regPeriodName\":\"Přihlášky - aktuální období\"},\"contacts\":{\"email\":\"" + email + "\"},"
                + "\"personalInfo\":{\"firstName\":\"Jan\",\"lastName\":\"Horák\",\"stravnikId\":1}}");
    }

    /**
     * Waits up to five seconds for at least one mail, then requires exactly one, addressed to the
     * given address.
     */
    private MimeMessage onlyMail(String email) throws Exception {
        assertTrue(greenMail.waitForIncomingEmail(5000, 1));
        MimeMessage[] mails = greenMail.getReceivedMessages();
        assertEquals(1, mails.length);
        assertEquals(email, mails[0].getAllRecipients()[0].toString());
        return mails[0];
    }
}
