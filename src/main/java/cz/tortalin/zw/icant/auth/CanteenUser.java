/*
 * Extends the base User with canteen state: allergen highlighting, e-mail notification flags,
 * payment symbols, validity dates and a check of the last operation time. Several values are
 * derived lazily from the inherited preferences: the allergen display mode is parsed and cached on
 * the first getShowAlergens call, notification flags appear only after loadNotifications runs, and
 * the locale is built once from the inherited language with country CZ. The isSpec predicates
 * compare the inherited special rule code with fixed codes, and isOnlyOneMessPerMeal folds two of
 * them into the inherited setting.
 */
package cz.tortalin.zw.icant.auth;

import com.fasterxml.jackson.annotation.JsonIgnore;

import cz.tortalin.zw.icant.db.Alergen;
import cz.tortalin.zw.icant.db.CanteenSetting;
import cz.tortalin.zw.icant.mailing.EmailValidator;
import cz.tortalin.zw.icant.mailing.MailingTemplate;
import cz.tortalin.zw.icant.mailing.PhoneValidator;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;

import universalrouter.user.User;

public class CanteenUser extends User {
    /**
     * Rule code tested by isSpecJenDvaDruhy; unlike the other rule codes it is defined here rather
     * than in CanteenSetting.
     */
    private static final int SPEC_JEN_DVA_DRUHY = 91;
    private int unreadedMessages;
    private Date lastLoginTime;
    private Integer showAlergens = null; // null = nenačteno
    /**
     * Must be set before hasUserAlergen or getAlergenClass is called, as both read it without a
     * null check; a TRUE value is what getAlergenClass treats as highlighted.
     */
    private Map <Alergen, Boolean> alergens;
    /**
     * Each constant's key is a mailing template name, and the same string is looked up in the
     * preferences and used as a key of notifications.
     */
    public enum Notification {
        NO_ORDER(MailingTemplate.NO_ORDERS.getTemplateName()),
        NO_ANY_ORDER(MailingTemplate.NO_ANY_ORDER.getTemplateName()),
        KREDIT_SEND(MailingTemplate.KREDIT_SEND.getTemplateName()),
        HISTORY_REPORT(MailingTemplate.HISTORY_REPORT.getTemplateName());

        private final String key;

        Notification(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

    }
    /**
     * Filled only by loadNotifications with just the keys present in preferences; entries are
     * never removed here.
     */
    private Map <String,Boolean> notifications = new HashMap<>();
    private Locale locale;
    /**
     * Per-instance lock that makes the compare-and-store in isLastOperationalTimeValid atomic.
     */
    private final ReentrantLock lock = new ReentrantLock();
    private BigDecimal kreditSend;
    private String variableSymbol;
    private String specificSymbol;
    private String personalNumber;
    private LocalDate validFrom;
    private LocalDate validUntil;
    private Integer categoryComgateMinimalLimit;
    private Date birthDate;
    /**
     * Set once in the constructor and hidden from JSON by its getter.
     */
    private long random;

    public CanteenUser( int userId, long random) {
        this.setId(userId);
        this.random= random;
    }

    @JsonIgnore
    public long getRandom() {
        return random;
    }

    public int getUnreadedMessages() {
        return unreadedMessages;
    }

    public void setUnreadedMessages(int unreadedMessages) {
        this.unreadedMessages = unreadedMessages;
    }

    public Date getLastLoginTime() {
        return lastLoginTime;
    }

    public void setLastLoginTime(Date lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }

    /**
     * True when at least one entry whose allergen id equals the given id is mapped to TRUE;
     * entries mapped to FALSE are ignored.
     */
    public boolean hasUserAlergen(Integer id) {
        return alergens.entrySet()
                .stream()
                .filter(entry -> entry.getKey().getId().equals(id))
                .filter(alergenBooleanEntry -> alergenBooleanEntry.getValue()).count() > 0;
    }

    public Map<Alergen, Boolean> getAlergens() {
        return alergens;
    }

    public void setAlergens(Map<Alergen, Boolean> alergens) {
        this.alergens = alergens;
    }

    /**
     * On first call the showAlergen preference is cast to String and parsed, with mode 2 when
     * absent; the result is cached, so later preference changes go unseen until setShowAlergens
     * overwrites it. A non-numeric value throws NumberFormatException.
     */
    public int getShowAlergens() {
        if (showAlergens == null){
            if (getPreferences().containsKey("showAlergen"))
                this.showAlergens = Integer.parseInt((String)getPreferences().get("showAlergen"));
                else showAlergens = 2;
        }
        return showAlergens;
    }

    public void setShowAlergens(int showAlergens) {
        this.showAlergens = showAlergens;
    }

    /**
     * Each isSpec predicate tests the inherited getSpecialniPravidlo code for an exact match with
     * one rule constant.
     */
    public boolean isSpecNemoznostOdhlasek() {
        return CanteenSetting.SPEC_NEMOZNOST_ODHLASEK == getSpecialniPravidlo();
    }



    public boolean isSpecJenJednoJidloAll() {
        return CanteenSetting.SPEC_JEN_JEDNO_JIDLO_ALL == getSpecialniPravidlo();
    }

    public boolean isSpecCelyDen() {
        return CanteenSetting.SPEC_CELY_DEN == getSpecialniPravidlo();
    }

    public boolean isSpecJenJednoJidloDenne() {
        return CanteenSetting.SPEC_JEN_JEDNO_JIDLO_DENNE == getSpecialniPravidlo();
    }

    public boolean isSpecPevneObjednavky() {
        return CanteenSetting.SPEC_PEVNE_OBJEDNAVKY == getSpecialniPravidlo();
    }

    public boolean isSpecJenDvaDruhy() {
        return SPEC_JEN_DVA_DRUHY == getSpecialniPravidlo();
    }

    /**
     * Rules SPEC_JEN_DVA_DRUHY and SPEC_NEMOZNOST_ODHLASEK force one portion per meal on top of the
     * inherited setting.
     */
    @Override
    public boolean isOnlyOneMessPerMeal() {
        return super.isOnlyOneMessPerMeal() ||
                isSpecJenDvaDruhy() ||
                isSpecNemoznostOdhlasek();
    }

    @Override
    public String toString() {
        return super.toString();
    }

    public String getAlergenClass(int id, String pismeno) {

        // A lookup key is built from id and letter; it hits only if Alergen's equality treats it
        // as equal to a stored key, otherwise highlight defaults to FALSE.
        Alergen alergen = new Alergen(null, id, pismeno);
        Boolean highlight = alergens.getOrDefault(alergen, Boolean.FALSE);
        // The display mode picks the returned class name: 1 always none, 2 always textGrey, 3
        // important or textGrey, 4 textGrey or none, 5 important or none, the first option
        // applying when highlighted; any other mode gives textGrey. Mode 4 with an unmarked
        // allergen returns none.
        switch (getShowAlergens()) {
            case 1:
                return "none";
            case 2:
                return "textGrey";
            case 3: {
                if (highlight) return "important";
                else return "textGrey";
            }
            case 4: {
                if (highlight) return "textGrey";
                else return "none";
            }
            case 5:
                if (highlight) return "important";
                else return "none";
        }
        return "textGrey";

    }

    @JsonIgnore
    public String getInfoForDebug() {
        return " strID:"+this.getId()+" | Stravnik:"+getLastName()+" "+getFirstName()
                +" Kredit:"+getZustatekKreditu()
                +" Vydejna:"+getVydejnaName()+" "+getTimeStamp();
    }

    /**
     * Each of the four keys is copied only if present; Boolean.valueOf on its text gives true just
     * for true in any letter case, so TRUE gives true and 1 gives false.
     */
    public void loadNotifications() {
        if (getPreferences().containsKey(Notification.NO_ORDER.getKey()))
            notifications.put(Notification.NO_ORDER.getKey(),
                    Boolean.valueOf(getPreferences().get(Notification.NO_ORDER.getKey()).toString()));

        if (getPreferences().containsKey(Notification.NO_ANY_ORDER.getKey()))
            notifications.put(Notification.NO_ANY_ORDER.getKey(),
                    Boolean.valueOf(getPreferences().get(Notification.NO_ANY_ORDER.getKey()).toString()));

        if (getPreferences().containsKey(Notification.KREDIT_SEND.getKey()))
            notifications.put(Notification.KREDIT_SEND.getKey(),
                    Boolean.valueOf(getPreferences().get(Notification.KREDIT_SEND.getKey()).toString()));

        if (getPreferences().containsKey(Notification.HISTORY_REPORT.getKey()))
            notifications.put(Notification.HISTORY_REPORT.getKey(),
                    Boolean.valueOf(getPreferences().get(Notification.HISTORY_REPORT.getKey()).toString()));
    }

    public boolean isValidEmail() {
        return StringUtils.isNotEmpty(getEmail()) && EmailValidator.isValid(getEmail());
    }

    public boolean isValidPhone() {
        return StringUtils.isNotEmpty(getMobil()) && PhoneValidator.isValid(getMobil());
    }

    /**
     * getMobil must not be null. The plus check runs on the raw value before whitespace is
     * stripped, so 123 456 becomes +420123456 while +421 123 keeps its prefix as +421123.
     */
    public String getInternationalPhone() {
        String phoneNo = getMobil();
        if (!phoneNo.startsWith("+"))
            phoneNo = "+420"+phoneNo;
        return phoneNo.replaceAll("\\s","");
    }

    public Map<String, Boolean> getNotifications() {
        return notifications;
    }
    public BigDecimal getKreditSend() {
        return kreditSend;
    }

    public void setKreditSend(BigDecimal kreditSend) {
        this.kreditSend = kreditSend;
    }
    public String getVariableSymbol() {
        return variableSymbol;
    }

    public void setVariableSymbol(String variableSymbol) {
        this.variableSymbol = variableSymbol;
    }

    public String getPersonalNumber() {
        return personalNumber;
    }

    public void setPersonalNumber(String personalNumber) {
        this.personalNumber = personalNumber;
    }

    public String getSpecificSymbol() {
        return specificSymbol;
    }

    public void setSpecificSymbol(String specificSymbol) {
        this.specificSymbol = specificSymbol;
    }

    public LocalDate getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(LocalDate validFrom) {
        this.validFrom = validFrom;
    }

    public LocalDate getValidUntil() {
        return validUntil;
    }

    public void setValidUntil(LocalDate validUntil) {
        this.validUntil = validUntil;
    }

    public Date getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(Date birthDate) {
        this.birthDate = birthDate;
    }

    @Override
    public Locale getLocale() {
        // The inherited locale is read on every call, but only its language at the first call is
        // used; the cached result always has country CZ, so en becomes en_CZ.
        Locale locale = super.getLocale();
        if (this.locale == null)
            this.locale = new Locale(locale.getLanguage(), "CZ");
        return this.locale;
    }

    /**
     * Under the lock, the stored last operation time is compared for equality with the parsed
     * lastOpTime and then replaced by currentOperationTime whatever the outcome. With stored 100,
     * a call with 100 and 150 returns true and stores 150, so repeating it with 100 returns false.
     * A non-numeric lastOpTime throws before anything is stored, and finally still releases the
     * lock.
     */
    public boolean isLastOperationalTimeValid(String lastOpTime, long currentOperationTime) {
        lock.lock();
        try {
            // není > !!
            boolean valid = getLastOperationTime() == Long.valueOf(lastOpTime);
            setLastOperationTime(currentOperationTime);
            return valid;
        } finally {
            lock.unlock();
        }
    }

    public Integer getCategoryComgateMinimalLimit() {
        return categoryComgateMinimalLimit;
    }

    public void setCategoryComgateMinimalLimit(Integer categoryComgateMinimalLimit) {
        this.categoryComgateMinimalLimit = categoryComgateMinimalLimit;
    }

    @Override
    @JsonIgnore
    public String getPassword() {
        return super.getPassword();
    }

    @Override
    @JsonIgnore
    public String getPasswordcurrent() {
        return super.getPasswordcurrent();
    }

    @Override
    @JsonIgnore
    public String getPasswordsecond() {
        return super.getPasswordsecond();
    }

    @Override
    @JsonIgnore
    public String getLoginInformation() {
        return super.getLoginInformation();
    }
}
