/*
 * Loads canteen users and their related data through Spring's JdbcTemplate, and writes back
 * profile fields, preferences, allergens, message confirmations and password-reset token state.
 * Lookups by evidence number or personal number first find a stravnici_Id among rows valid today,
 * then getUserByUsersId builds a CanteenUser from one joined row. With init set, initUser also
 * adds the last login, preferences, unread count and allergens, and masks the password fields. Two
 * ids are in play: stravnici_id picks a row in tstravnici, while Stravnik_Id, which is the user's
 * getId, keys statistics, preferences, messages, allergens and reset tokens. Message queries merge
 * messages sent to this user with messages whose stravnik_id is NULL, and join in the user's own
 * confirmations.
 */
package cz.tortalin.zw.icant.db;

import cz.tortalin.zw.icant.auth.CanteenUser;
import cz.tortalin.zw.icant.functions.ApplicationUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.jdbc.support.rowset.SqlRowSet;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * Uses the JdbcTemplate that JdbcDaoSupport holds, so a DataSource or template must be set on this
 * bean before any method runs.
 */
public class BaseUserDao extends JdbcDaoSupport implements UserDao {

    /**
     * Supplies the token that each loaded CanteenUser is built with.
     */
    @Autowired
    private ApplicationUtils applicationUtils;

    /**
     * Static logger for this class; the lookup methods near the top log through the separate
     * logger field inherited from Spring's DaoSupport.
     */
    private static final Log LOGGER = LogFactory.getLog(BaseUserDao.class);

    /**
     * The stravniciId argument alone selects the row, and the user comes back fully initialized;
     * userId only appears in the exception text when no row is found.
     */
    @Override
    public CanteenUser getUserById(int userId, int stravniciId) {
        try {
            // init is true here, so the result carries last login, preferences, unread count and
            // allergens, and its password fields are masked.
            return getUserByUsersId(stravniciId, true);
        } catch (UsernameNotFoundException ex) {
            logger.warn("Uživatel s id: " + stravniciId + " nebyl nalezen ");
            throw new UsernameNotFoundException("Nebyl nalezen uživatel s id: " + userId);
        }
    }

    @Override
    public CanteenUser getUserByEvc(String evcis) {
        try {         
            // Only rows valid today match: platnostOd on or before today, and platnostDo today or
            // later, the zero date or NULL. More than one match raises
            // IncorrectResultSizeDataAccessException, which the catch below does not handle.
            Integer stravniciId = getJdbcTemplate().queryForObject("SELECT stravnici_Id from tstravnici where evcis = ? "
                + "AND tstravnici.platnostOd <= CURDATE() AND (tstravnici.platnostDo >= CURDATE() OR "
                + "tstravnici.platnostDo = '0000-00-00' OR tstravnici.platnostDo IS null) ", Integer.class, evcis);
            // init is false, so the returned user keeps the stored password value and has no
            // preferences, allergens or login data.
            return getUserByUsersId(stravniciId, false);
        } catch (EmptyResultDataAccessException | UsernameNotFoundException ex) {
            logger.warn("Uživatel s evidenčním číslem: " + evcis + " nebyl nalezen ");

        }
        throw new UsernameNotFoundException("Nebyl nalezen uživatel s evidenčním číslem: " + evcis);
    }

    @Override
    public CanteenUser getUserByOsc(String osc) {
        try {
            // Same validity window as the evidence-number lookup, but matched on StravnikCis. The
            // user is again built without init.
            Integer stravniciId = getJdbcTemplate().queryForObject("SELECT stravnici_Id from tstravnici where StravnikCis = ? "
                    + "AND tstravnici.platnostOd <= CURDATE() AND (tstravnici.platnostDo >= CURDATE() OR tstravnici.platnostDo = '0000-00-00' OR tstravnici.platnostDo IS null)", Integer.class, osc);
            return getUserByUsersId(stravniciId, false);
        } catch (EmptyResultDataAccessException | UsernameNotFoundException ex) {
            logger.warn("Uživatel s osobním číslem: " + osc + " nebyl nalezen ");
        }
        throw new UsernameNotFoundException("Nebyl nalezen uživatel s osobním číslem: " + osc);
    }

    @Override
    public CanteenUser getUserByUsersId(int stravniciId, boolean init) {
        // tstravnicistat is the driving table, joined to the user row, the default serving point
        // and the category. The WHERE on tstravnici turns the first LEFT JOIN into an inner match
        // in effect.
        String sql = "SELECT *, tstravnici.ZpusobPlatbyMenu_Id, tstravnici.hromadny, tstravnici.evCis, tstravnici.limitKr, tkategorie.velikostPorce, tstravnici.Kategorie_ID, tstravnici.SimulaceKr, vydejnaTxt,  StravnikGSM, "
                + "`StravnikEMail`, DefVlastChodu_id, FixVyd, tstravnici.StravnikSpecSymbol, tstravnici.platnostOd, tstravnici.platnostDo, tkategorie.comgateMinimalLimit "
                + "FROM tstravnicistat LEFT JOIN tstravnici ON tstravnicistat.stravnik_Id=tstravnici.stravnik_Id "
                + "LEFT JOIN tvydejny ON tstravnicistat.defaultVydejna=tvydejny.vydejna_id "
                + "LEFT JOIN tkategorie ON tstravnici.Kategorie_ID = tkategorie.kategorie_id "
                + "WHERE tstravnici.stravnici_id=?";
        SqlRowSet list = getJdbcTemplate().queryForRowSet(sql, stravniciId);
        // Only the first row is read; any further rows from the joins are ignored.
        if (list != null && list.next()) {
            // A fresh token is generated on every load, so two loads of the same user carry
            // different tokens.
            CanteenUser canteenUser = new CanteenUser(list.getInt("Stravnik_Id"), applicationUtils.generateToken());
            canteenUser.setFirstName(list.getString("StravnikJmeno"));
            canteenUser.setLastName(list.getString("StravnikPrijmeni"));
            canteenUser.setVydejna(list.getInt("defaultVydejna"));
            canteenUser.setKategorie(list.getInt("Kategorie_ID"));            
            canteenUser.setKontrolovatKredit(list.getBoolean("SimulaceKr"));
            canteenUser.setLogin(list.getString("StravnikLoginName"));
            canteenUser.setPassword(list.getString("StravnikPassword"));
            canteenUser.setEmail(list.getString("StravnikEMail"));
            canteenUser.setMobil(list.getString("StravnikGSM"));
            canteenUser.setMaxKredit(list.getDouble("limitKr"));
            canteenUser.setHromadny(list.getBoolean("hromadny"));
            // Load time in epoch milliseconds.
            canteenUser.setTimeStamp(Calendar.getInstance().getTime().getTime());
            canteenUser.setVydejnaName(list.getString("VydejnaTxt"));
            canteenUser.setSaveVydejna(list.getBoolean("saveVydejna"));
            canteenUser.setVlastnostChodu(list.getInt("DefVlastChodu_id"));
            canteenUser.setFixVydejna(list.getBoolean("FixVyd"));
            canteenUser.setVelikostPorce(list.getInt("velikostPorce"));
            canteenUser.setSpecialniPravidlo(list.getInt("specialniPravidlo"));
            canteenUser.setEvidenceNumber(list.getString("evCis"));
            canteenUser.setPersonalNumber(list.getString("StravnikCis"));
            canteenUser.setVariableSymbol(list.getString("StravnikVarSymbol"));
            canteenUser.setSpecificSymbol(list.getString("StravnikSpecSymbol"));            
            canteenUser.setInkasoMin(list.getBigDecimal("inkMin"));
            canteenUser.setInkasoMax(list.getBigDecimal("inkMax"));
            // The inkaso flag is true only when the payment-method id equals 11.
            canteenUser.setInkaso(list.getInt("ZpusobPlatbyMenu_Id") == 11);
            // Builds prefix-number/bank, with the prefix and its dash left out when the prefix is
            // null or empty; for example prefix 19, number 123, bank 0800 gives 19-123/0800, and
            // an empty prefix gives 123/0800.
            canteenUser.setCisloUctu((StringUtils.isEmpty(list.getString("StravnikPredcisli")) ? "" : list.getString("StravnikPredcisli") + "-") + list.getString("StravnikCisloUctu") + "/" + list.getString("StravnikKodBanky"));           
            canteenUser.setBirthDate(list.getDate("DatumNarozeni"));
            canteenUser.setMesto(list.getString("StravnikMesto"));
            canteenUser.setUlice(list.getString("StravnikUliceCislo"));
            canteenUser.setPsc(list.getString("StravnikPsc"));
            // The locale column value is used as the language tag of the user's Locale.
            canteenUser.setLocale(new Locale(list.getString("locale")));
            canteenUser.setHomePage(list.getString("homePage"));            
            canteenUser.setKreditSend(list.getBigDecimal("kreditSend"));           
            canteenUser.setRole(list.getString("role"));           
            // Starts with an empty mutable map, which initUser fills and saveOrUpdatePreference
            // keeps in step in the database.
            canteenUser.setPreferences(new HashMap<>());
            // A NULL platnostOd makes requireNonNull throw NullPointerException, so every loaded
            // user must have a start date.
            canteenUser.setValidFrom(Objects.requireNonNull(list.getDate("platnostOd")).toLocalDate());
            // When platnostDo reads as null or empty text, validUntil is null and means
            // open-ended; otherwise the SQL date becomes a LocalDate.
            canteenUser.setValidUntil(StringUtils.isEmpty(list.getString("platnostDo")) ? null : list.getDate("platnostDo").toLocalDate());
            canteenUser.setCategoryComgateMinimalLimit(list.getInt("comgateMinimalLimit"));
            
            // Initialization runs after all column values are copied, because initUser queries by
            // user.getId().
            if (init) {
                initUser(canteenUser);
            }       
            LOGGER.debug("Načten uživatel: " + canteenUser.getLastName() + " " + canteenUser.getFirstName() + " UsrId: " + canteenUser.getId() + " StravniciId: " + stravniciId);
            return canteenUser;
        }
        // Reached when the row set is null or has no row for this id.
        throw new UsernameNotFoundException("Nebyl nalezen uživatel s sravnici_id: " + stravniciId);
    }

    /**
     * Fills the per-user data that is only needed for an interactive session and returns the same
     * instance it was given.
     */
    private CanteenUser initUser(CanteenUser user) {
        // Takes only statistics rows of type 7, newest first, with at most one row.
        String sql = "select * from rtr_statistics where stravnik_id = ? and type = 7 order by date desc limit 1";
        SqlRowSet audit = getJdbcTemplate().queryForRowSet(sql, user.getId());
        // Defaults to the current time, so a first-time user's unread count only includes messages
        // shown from now on, plus unconfirmed ones.
        Date lastLogin = Calendar.getInstance().getTime();
        // last() moves onto the single row if one exists; with no row it returns false.
        if (audit != null && audit.last()) {
            // The display text joins the date column with the message column after " IP: ".
            user.setLastLogin(audit.getString("date") + " IP: " + audit.getString("message"));
            lastLogin.setTime(audit.getTimestamp("date").getTime());
        } else {
            user.setLastLogin("přihlášen poprvé");
        }
        

        String preferences = "select * from ic_userpreferences where stravnik_id = ?";
        SqlRowSet userpreferences = getJdbcTemplate().queryForRowSet(preferences, user.getId());
        // Each settingKey becomes a map key; if a key repeats, the later row's value replaces the
        // earlier one.
        while (userpreferences.next()) {
            user.getPreferences().put(userpreferences.getString("settingKey"), userpreferences.getString("settingValue"));
        }               
        // Must be set before the unread count is computed, because that query filters messages on
        // user.getLastLoginTime().
        user.setLastLoginTime(lastLogin);
        user.setUnreadedMessages(getUnreadedMessagesCount(user));
        user.setAlergens(getAlergens(user));
        
        // Masks all three password fields, so an initialized user never carries the stored
        // password value.
        user.setPassword("***hidden***");        
        user.setPasswordcurrent("***hidden***");        
        user.setPasswordsecond("***hidden***");  
        return user;
    }
    
    @Override
    public List<Message> getActiveMessages(CanteenUser user) {
        List<Message> messages = new ArrayList<>();        
        try {
            String sql = "select * from ic_messages " 
                    + "LEFT JOIN ic_message_type ON ic_messages.messageType = ic_message_type.messageType "
                    + "LEFT JOIN ic_message_confirmation ON "
                + "ic_messages.message_id = ic_message_confirmation.message_id AND ic_message_confirmation.stravnik_id = ? "
                + "WHERE (ic_messages.stravnik_Id = ? OR ic_messages.stravnik_id IS NULL) AND showFrom <= NOW() AND (showTill >= NOW() OR showTill IS NULL) "
                    + "GROUP BY ic_messages.message_id, ic_messages.showFrom ORDER BY ic_messages.showFrom DESC";
            
            SqlRowSet list = getJdbcTemplate().queryForRowSet(sql, user.getId(), user.getId());            
            while (list.next()) {
                Message message = new Message(list.getInt("message_id"), list.getString("message"), list.getInt("messageType"), list.getString("messageTxt"), list.getDate("showFrom"), list.getDate("showTill"));
                message.setConfirmed(list.getDate("date"));
                message.setRequiresConfirmation(list.getBoolean("requiresConfirmation"));
                messages.add(message);
            }
        } catch (Exception e) {
            LOGGER.error("Nebylo možné načíst zprávy uživatele", e);
        }
        return messages;
    } 
    
    @Override
    public List<Message> getActiveMessages(CanteenUser user, Date from, Date to) {
        List<Message> messages = new ArrayList<>();        
        try {            
            String sql = "select * from ic_messages " 
                    + "LEFT JOIN ic_message_type ON ic_messages.messageType = ic_message_type.messageType "
                    + "LEFT JOIN ic_message_confirmation ON "
                + "ic_messages.message_id = ic_message_confirmation.message_id AND ic_message_confirmation.stravnik_id = ? "
                    + "WHERE (ic_messages.stravnik_Id = ? OR ic_messages.stravnik_id IS NULL) AND (showFrom <= NOW() AND showFrom >= ? AND showFrom <= ?) AND (showTill >= NOW() OR showTill IS NULL) "
                    + "GROUP BY ic_messages.message_id, ic_messages.showFrom ORDER BY ic_messages.showFrom DESC";
            
            SqlRowSet list = getJdbcTemplate().queryForRowSet(sql, user.getId(), user.getId(), from , to);
            while (list.next()) {
                Message message = new Message(list.getInt("message_id"), list.getString("message"), list.getInt("messageType"), list.getString("messageTxt"), list.getDate("showFrom"), list.getDate("showTill"));
                message.setConfirmed(list.getDate("date"));
                message.setRequiresConfirmation(list.getBoolean("requiresConfirmation"));
                messages.add(message);
            }
        } catch (Exception e) {
            LOGGER.error("Nebylo možné načíst zprávy uživatele", e);
        }
        return messages;
    }    

    @Override
    public List<Message> getBlockingMessages(CanteenUser user) {
        List<Message> messages = new ArrayList<>();
        try {
            String sql = "select * from ic_messages " 
                    + "LEFT JOIN ic_message_type ON ic_messages.messageType = ic_message_type.messageType "
                    + "LEFT JOIN ic_message_confirmation ON "
                + "ic_messages.message_id = ic_message_confirmation.message_id AND ic_message_confirmation.stravnik_id = ? " 
                    + "WHERE (ic_messages.stravnik_Id = ? OR ic_messages.stravnik_id IS NULL) AND (requiresConfirmation > 1 AND "
                    + "(SELECT count(*) FROM ic_message_confirmation WHERE ic_message_confirmation.stravnik_id = ? "
                    + "AND ic_messages.message_id = ic_message_confirmation.message_id) = 0) AND "
                    + "showFrom <= NOW() AND (showTill >= NOW() OR showTill IS NULL) "
                    + "GROUP BY ic_messages.message_id, ic_messages.showFrom  ORDER BY ic_messages.showFrom DESC";
            
            SqlRowSet list = getJdbcTemplate().queryForRowSet(sql, user.getId(), user.getId(), user.getId());
            while (list.next()) {
                Message message = new Message(list.getInt("message_id"), list.getString("message"), list.getInt("messageType"), list.getString("messageTxt"), list.getDate("showFrom"), list.getDate("showTill"));
                message.setConfirmed(list.getDate("date"));
                message.setRequiresConfirmation(list.getBoolean("requiresConfirmation"));
                messages.add(message);
            }
        } catch (Exception e) {
            LOGGER.error("Nebylo možné načíst zprávy uživatele", e);
        }
        return messages;
    }    
    
    @Override
    public int getUnreadedMessagesCount(CanteenUser user) {
        try {
            String sql = "select COUNT(DISTINCT ic_messages.message_id) as messagesCount from ic_messages " 
                    + "LEFT JOIN ic_message_type ON ic_messages.messageType = ic_message_type.messageType "
                    + "LEFT JOIN ic_message_confirmation ON "
                + "ic_messages.message_id = ic_message_confirmation.message_id WHERE (ic_messages.stravnik_Id = ? OR ic_messages.stravnik_id IS NULL) AND "
                    + "((requiresConfirmation = 0 AND showFrom >= ?) OR "
                    + "(requiresConfirmation > 0 AND (SELECT count(*) FROM ic_message_confirmation WHERE ic_message_confirmation.stravnik_id = ? "
                    + "AND ic_messages.message_id = ic_message_confirmation.message_id) = 0)) AND "
                    + "showFrom <= NOW() AND (showTill >= NOW() OR showTill IS NULL)";
            SqlRowSet list = getJdbcTemplate().queryForRowSet(sql, user.getId(), user.getLastLoginTime(), user.getId());
            // The COUNT query returns one row. If the row set is null or a query error occurs, the
            // method returns 0.
            if (list != null && list.last()) {
                return list.getInt("messagesCount");
            }
        } catch (Exception e) {
            LOGGER.error("Nebylo možné načíst zprávy uživatele", e);
        }

        return 0;
    }
    
    /**
     * Every allergen row is returned. The left join is limited to this user, so a missing
     * talergstr row reads stravnik_id as NULL, getInt gives 0, and the allergen maps to false.
     */
    private Map<Alergen, Boolean> getAlergens(CanteenUser user) {
        SqlRowSet allergensList = getJdbcTemplate().queryForRowSet("SELECT *, alergeny.id, alergeny.cislo, alergeny.pismeno FROM alergeny LEFT JOIN talergstr ON talergstr.alergeny_id = alergeny.id AND stravnik_id=? order by cislo, pismeno", user.getId());
        Map<Alergen, Boolean> alergens = new HashMap<>();
        while (allergensList.next()) {
            Alergen alergen = new Alergen(allergensList.getInt("id"), allergensList.getInt("cislo"), allergensList.getString("pismeno"));
            alergens.put(alergen, allergensList.getInt("stravnik_id") > 0);
        }
        return alergens;
    }
    
     @Override
    public void saveNotifications(CanteenUser user) {
         
         getJdbcTemplate().update("UPDATE tstravnici set StravnikEmail = ? WHERE stravnik_id= ?",
                 user.getEmail(), user.getId());
         
         getJdbcTemplate().update("UPDATE tstravnicistat set kreditSend = ? WHERE stravnik_id= ?",
                 user.getKreditSend(), user.getId());

         // Each entry goes through saveOrUpdatePreference, so existing keys are updated and new
         // ones inserted.
         for (Map.Entry<String, Boolean> notification : user.getNotifications().entrySet()) {
             saveOrUpdatePreference(user, notification.getKey(), notification.getValue().toString());
         }                           
    }
    
     @Override
    public void saveUserInfo(CanteenUser user) {
         
         getJdbcTemplate().update("UPDATE tstravnici set StravnikGSM = ? WHERE stravnik_id= ?",
                 user.getMobil(), user.getId());                                                       
    }

    @Override
    public void saveLocale(CanteenUser user, String locale) {
        getJdbcTemplate().update("UPDATE tstravnicistat set locale = ? WHERE stravnik_id=?", locale, user.getId());
    }

    @Override
    public void confirmMessage(CanteenUser user, int messageId) {
        // Adds one confirmation row stamped with the database time. After that,
        // getBlockingMessages and the unread count no longer return this message for the user.
        getJdbcTemplate().update("INSERT INTO ic_message_confirmation (stravnik_id, message_id, date) values (?, ?, NOW())", user.getId(), messageId);      
    } 
    
    @Override
    public void saveOrUpdatePreference(CanteenUser user, String key, String value) {
        if (getJdbcTemplate().queryForObject("SELECT count(*) from ic_userpreferences WHERE stravnik_id=? AND settingKey = ?", Integer.class, user.getId(), key) > 0) {
            getJdbcTemplate().update("UPDATE ic_userpreferences set settingValue=? WHERE stravnik_id=? AND settingKey = ?", value, user.getId(), key);
        } else {
            getJdbcTemplate().update("INSERT INTO ic_userpreferences (stravnik_id, settingValue, settingKey) values (?, ?, ?)", user.getId(), value, key);
        }
    }
    
    @Override
    public void saveAlergens(CanteenUser user) {

        // Only the allergens in the user's map are compared with talergstr. A stored allergen set
        // to false is deleted, a missing one set to true is inserted, and any other case is left
        // as it is.
        for (Map.Entry<Alergen, Boolean> alergen : user.getAlergens().entrySet()) {
            if (getJdbcTemplate().queryForObject("SELECT count(*) from talergstr WHERE stravnik_id=? AND alergeny_id = ?", Integer.class, user.getId(), alergen.getKey().getId()) > 0) {
                //existing ic_alergen, remove if deselected
                if (!alergen.getValue()) {
                    //delete
                    getJdbcTemplate().update("DELETE FROM talergstr WHERE stravnik_id=? AND alergeny_id = ?", user.getId(), alergen.getKey().getId());                    
                }
            } else if(alergen.getValue()) {
                //insert new ic_alergen
                getJdbcTemplate().update("INSERT INTO talergstr (stravnik_id, alergeny_id) values (?, ?)", user.getId(), alergen.getKey().getId());                                
            }
        }       
              
        // Stored as text, for example "2".
        saveOrUpdatePreference(user, "showAlergen", "" + user.getShowAlergens());        
    }

    @Override
    public Integer getUserIdWithEmailByUserName(String username) {
        try {
            String sql = "SELECT tstravnici.Stravnik_Id FROM tstravnicistat JOIN tstravnici ON tstravnicistat.stravnik_Id = tstravnici.stravnik_Id "
                    + "WHERE StravnikLoginName = ? "
                    + "AND tstravnici.platnostOd <= CURDATE() AND (tstravnici.platnostDo >= CURDATE() "
                    + "OR tstravnici.platnostDo = '0000-00-00' OR tstravnici.platnostDo IS null) "
                    + "AND StravnikEmail REGEXP '^[a-zA-Z0-9]" //jmeno zacina pismenem nebo cislici
                    + "[+a-zA-Z0-9._\\-]*@"
                    + "[a-zA-Z0-9]"
                    + "[a-zA-Z0-9._\\-]*"
                    + "[a-zA-Z0-9]*"
                    + "\\\\."
                    + "[a-zA-Z]{2,63}$'"; //domena nejvyssi urovne 2-63 znaku
            return getJdbcTemplate().queryForObject(sql, Integer.class, username);

        } catch (IncorrectResultSizeDataAccessException exception) {
            LOGGER.error("Uživatel " + username + " nemá platný e-mail " + exception.getMessage());
        } catch (DataAccessException exception) {
            LOGGER.error("Chyba při získávání e-mailu", exception);
        }
        return null;
    }

    @Override
    public String getPasswordResetToken(Integer userId) {
        try {
            String sql = "SELECT token FROM ic_passwordreset_request WHERE stravnik_id = ? AND validUntil >= NOW() AND result = 0 ORDER BY dateCreated DESC LIMIT 1";
            return getJdbcTemplate().queryForObject(sql, String.class, userId);
        } catch (IncorrectResultSizeDataAccessException exception) {
            LOGGER.error("Nenalezen platný token uživatele: " + userId + " pro změnu hesla. " + exception.getMessage());
            return "UserInvalid";
        } catch (DataAccessException exception) {
            LOGGER.error("Chyba při získávání tokenu", exception);
            return "InternalErrorWhileGettingTokenReportPlease";
        }
    }

    @Override
    public Integer getUserByToken(String token) {
        try {
            String sql = "SELECT stravnici_id FROM ic_passwordreset_request JOIN tstravnici " +
                    "ON ic_passwordreset_request.stravnik_id = tstravnici.Stravnik_Id WHERE " +
                    "tstravnici.platnostOd <= CURDATE() AND (tstravnici.platnostDo >= CURDATE() OR " +
                    "tstravnici.platnostDo = '0000-00-00' OR tstravnici.platnostDo IS null) AND " +
                    "token = ? AND validUntil >= NOW() AND result = 0 ORDER BY dateCreated DESC LIMIT 1";
            return getJdbcTemplate().queryForObject(sql, Integer.class, token);

        } catch (IncorrectResultSizeDataAccessException exception) {
            LOGGER.error("Nenalezen platný token pro změnu hesla. " + exception.getMessage());
        } catch (DataAccessException exception) {
            LOGGER.error("Chyba při získávání tokenu", exception);
        }
        return null;
    }

    @Override
    public void invalidateTokens(CanteenUser user) {
        // Marks every reset request of this user as used, so the two token lookups above no longer
        // match any of them.
        getJdbcTemplate().update("UPDATE ic_passwordreset_request set result = 1 WHERE stravnik_id=?", user.getId());
    }

    @Override
    public boolean isUserInCafeteria(String externalId) {
        return getJdbcTemplate().queryForObject("SELECT COUNT(*) FROM tstravnici WHERE StravnikCis = ? AND cafeteria = 1", Integer.class, externalId) > 0;
    }


}
