/*
 * Base class for the database tests. It gives them one Spring Boot context under the test profile,
 * a JdbcTemplate and a BaseUserDao, and member() to insert a member. Class-level @DirtiesContext
 * closes the context after each test class. Nothing here rolls inserts back, so every test uses
 * login names of its own.
 */
package cz.tortalin.zw.icant;

import cz.tortalin.zw.icant.db.BaseUserDao;

import java.time.LocalDate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.ActiveProfiles;

/** The Spring configuration of ApplicationTest (one shared context), and members of the tests' own. */
@SpringBootTest
@ActiveProfiles("test")
@DirtiesContext
abstract class DbTest {

    @Autowired
    protected JdbcTemplate jdbc;

    @Autowired
    protected BaseUserDao userDao;

    /** A member valid from a year ago until the given day (null: no end): Stravnik_Id and stravnici_id. */
    protected int[] member(String login, String email, LocalDate until) {
        // Inserts the account, then reads its generated Stravnik_Id back by login. A login used
        // twice makes queryForObject fail on more than one row. The stored password is the login
        // plus "-pass", in plain text.
        jdbc.update("INSERT INTO tstravnicistat (StravnikLoginName, StravnikPassword, defaultVydejna, StravnikJmeno, StravnikPrijmeni)"
                + " VALUES (?, ?, 1, 'Test', ?)", login, login + "-pass", login);
        int id = jdbc.queryForObject("SELECT Stravnik_Id FROM tstravnicistat WHERE StravnikLoginName = ?", Integer.class, login);
        // The validity row starts a year before the database's current date. A null until is
        // stored as NULL, meaning no end. The category is always 1, and the email may be null.
        jdbc.update("INSERT INTO tstravnici (Stravnik_Id, platnostOd, platnostDo, evCis, StravnikCis, Kategorie_ID, StravnikEmail)"
                + " VALUES (?, CURDATE() - INTERVAL 1 YEAR, ?, ?, ?, 1, ?)", id, until, "E-" + login, "OS-" + login, email);
        // Returns {Stravnik_Id, stravnici_id}. The second lookup expects exactly one validity row
        // for the account.
        return new int[] {id, jdbc.queryForObject("SELECT stravnici_id FROM tstravnici WHERE Stravnik_Id = ?", Integer.class, id)};
    }
}
