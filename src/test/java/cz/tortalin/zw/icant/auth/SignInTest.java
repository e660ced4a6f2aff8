/*
 * Integration tests of HTTP Basic sign-in against the test-profile database through MockMvc. The
 * tests sign in as seeded members and check the JSON of the user, credit and settings endpoints.
 * They read the rtr_statistics table and the GetKonto database function directly, to compare the
 * credit and to count the audit rows that each successful request leaves.
 */
package cz.tortalin.zw.icant.auth;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;

/**
 * DirtiesContext throws the application context away after this class, so no state built here
 * reaches the other test classes.
 */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
@DirtiesContext
class SignInTest {

    @Autowired
    private MockMvc mvc;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void validMemberSignsInWithTheRealCreditAndTheLoginAudited() throws Exception {
        // Type 7 rows for member 1 are counted before the requests, so the check at the end
        // compares a difference and does not depend on earlier logins.
        int logins = jdbcTemplate.queryForObject("SELECT COUNT(*) FROM rtr_statistics WHERE stravnik_id = 1 AND type = 7", Integer.class);
        mvc.perform(get("/secured/user/active").with(httpBasic("novak", "novak123")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.id").value(1))
                .andExpect(jsonPath("$.login").value("novak"))
                .andExpect(jsonPath("$.password").doesNotExist());
        // The expected credit comes from the same database function, so the test needs no fixed
        // amount.
        double credit = jdbcTemplate.queryForObject("SELECT GetKonto(1, 0)", Double.class);
        mvc.perform(get("/secured/user/credit").with(httpBasic("novak", "novak123")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.credit").value(credit));
        // Both authenticated requests above add one audit row each, hence two more than before.
        assertEquals(logins + 2, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM rtr_statistics WHERE stravnik_id = 1 AND type = 7", Integer.class));
    }

    @Test
    void expiredLockedUnknownAndWrongPasswordDoNotGetIn() throws Exception {
        // Three seeded members with their correct passwords and one known member with a wrong
        // password must all get 401.
        for (String[] login : new String[][] {{"dvorak", "dvorak123"}, {"cerna", "cerna123"}, {"horak", "horak123"}, {"novak", "wrong"}}) {
            mvc.perform(get("/secured/user/active").with(httpBasic(login[0], login[1]))).andExpect(status().isUnauthorized());
        }
    }

    @Test
    void authenticatedAnswersAndSettingsNeedASignedInUser() throws Exception {
        // Although the path is under /public, the check still answers 401 to a caller who has not
        // signed in.
        mvc.perform(get("/public/user/authenticated")).andExpect(status().isUnauthorized());
        mvc.perform(get("/public/user/authenticated").with(httpBasic("novak", "novak123"))).andExpect(status().isOk());
        mvc.perform(get("/secured/canteen/setting")).andExpect(status().isUnauthorized());
        // The settings JSON must expose its flags but not the JdbcTemplate the settings object
        // holds.
        mvc.perform(get("/secured/canteen/setting").with(httpBasic("novak", "novak123")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.useRelations").value(true))
                .andExpect(jsonPath("$.jdbcTemplate").doesNotExist());
    }
}
