/*
 * Turns a user authenticated against LDAP into CanteenUserDetails by looking the login name up in
 * the canteen database. The query joins tstravnicistat with tstravnici on a configurable column,
 * and each matching row loads its CanteenUser through UserDao and takes validity and lock flags
 * from its own columns. The first row valid at the current moment is returned at once; otherwise
 * the last row's details are returned, and no rows or a data-access error end in
 * UsernameNotFoundException.
 */
package cz.tortalin.zw.icant.auth;

import cz.tortalin.zw.icant.db.UserDao;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.RandomStringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.jdbc.support.rowset.SqlRowSet;
import org.springframework.ldap.core.DirContextAdapter;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.ldap.userdetails.UserDetailsContextMapper;

public class CanteenUserDetailsContextMapper extends JdbcDaoSupport implements UserDetailsContextMapper {

    @Autowired
    private UserDao userDao;

    /**
     * Column name placed into the WHERE clause; null or empty is replaced by StravnikLoginName on
     * first use and kept, so the warning is logged once.
     */
    private String ldapColumn;

    public CanteenUserDetailsContextMapper() {
    }

    /**
     * Mapuje uzivatele v LDAP na uzivatele v jidelne
     * @param dco contextova data z LDAP
     * @param username jmeno uzivatele
     * @param clctn seznam roli
     * @return vrací instanci {@link CanteenUserDetails}
     */
    @Override
    public UserDetails mapUserFromContext(DirContextOperations dco, String username, Collection<? extends GrantedAuthority> clctn) {

        try {
            if (ldapColumn == null || ldapColumn.length() == 0) {
                logger.warn("Nezadán sloupec pro LDAP propojení, používám StravnikLoginName");
                ldapColumn = "StravnikLoginName";
            }

            // Only the username is a bound parameter; the column name is part of the SQL text.
            SqlRowSet list = getJdbcTemplate()
                    .queryForRowSet("SELECT *, tstravnicistat.StravnikLoginName, tstravnicistat.StravnikPassword, "
                            + "tstravnici.stravnik_id, tstravnici.stravnici_id, tstravnici.platnostOd, "
                            + "tstravnici.PlatnostDo, tstravnicistat.accountLocked FROM tstravnicistat LEFT JOIN tstravnici "
                            + "ON tstravnicistat.stravnik_Id=tstravnici.stravnik_Id "
                            + "WHERE " + ldapColumn + "= ?", new Object[]{username});

            if (list != null) {
                // Taken once so every row is judged against the same instant.
                Date now = Calendar.getInstance().getTime();

                CanteenUserDetails canteenUser = null;
                while (list.next()) {
                    CanteenUser user = userDao.getUserById(list.getInt("stravnik_id"), list.getInt("stravnici_id"));
                    // Each row gets its own authorities, so the returned user carries only its own role.
                    List<GrantedAuthority> authorities = new ArrayList<>();
                    authorities.add(new SimpleGrantedAuthority(user.getRole()));
                    // A null platnostOd makes the row fail the validity check below.
                    Date validFrom = list.getDate("platnostOd");
                    Date validUntil = list.getDate("platnostDo");
                    // The end date is moved to 23:59:59 of the same day, so a user whose
                    // platnostDo is today stays valid until the end of the day.
                    if (validUntil != null) {
                        Calendar untilCalendar = Calendar.getInstance();
                        untilCalendar.setTime(validUntil);
                        untilCalendar.set(Calendar.HOUR_OF_DAY, 23);
                        untilCalendar.set(Calendar.MINUTE, 59);
                        untilCalendar.set(Calendar.SECOND, 59);
                        validUntil = untilCalendar.getTime();
                    }

                    boolean nonLockedUser = false;
                    // Any nonzero accountLocked marks the account locked; a SQL NULL reads as 0
                    // through getInt and counts as unlocked.
                    if (list.getInt("accountLocked") == 0) {
                        nonLockedUser = true;
                    }

                    boolean validUser = false;
                    String password = list.getString("StravnikPassword");
                    // A missing password is replaced by a random 17-character alphanumeric string,
                    // so the details never carry a null password.
                    if (password == null) password = RandomStringUtils.randomAlphanumeric(17);

                    // Valid means started on or before now and with no end or an end not yet
                    // passed; the first valid row is returned and later rows are not read.
                    if (validFrom != null && validFrom.compareTo(now) <= 0 && (validUntil == null || validUntil.compareTo(now) >= 0)) {
                        validUser = true;
                        canteenUser = new CanteenUserDetails(username, password, true, validUser, true, nonLockedUser, authorities);
                        canteenUser.setUser(user);
                        return canteenUser;
                    }
                    // An invalid row still yields details with validUser false; each later row
                    // overwrites them, so after the loop the last row's details remain.
                    canteenUser = new CanteenUserDetails(username, password, true, validUser, true, nonLockedUser, authorities);
                    canteenUser.setUser(user);
                }


                if (canteenUser != null) return canteenUser;
            }

        } catch (DataAccessException e) {
            logger.error(e);
            // Data-access failures are logged and rethrown as UsernameNotFoundException with the
            // cause attached.
            throw new UsernameNotFoundException("Vyskytla se chyba při hledání uživatele: " + username, e);
        }

        throw new UsernameNotFoundException("Nebyl nalezen uživatel se jménem: " + username);
    }

    @Override
    public void mapUserToContext(UserDetails ud, DirContextAdapter dca) {
        // Writing user details back to LDAP always throws UnsupportedOperationException.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String getLdapColumn() {
        return ldapColumn;
    }

    public void setLdapColumn(String ldapColumn) {
        this.ldapColumn = ldapColumn;
    }

}
