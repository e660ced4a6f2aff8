/*
 * Holds the application-wide settings as one Spring-managed bean. At the @PostConstruct hook, init
 * reads every row of rtr_setting through a plain JDBC statement. It matches each settingKey
 * case-insensitively against a fixed list of names and turns settingValue, or settingDescription
 * for the text entries, into a field; rows with an unknown or null key are skipped. It then runs
 * two count queries on tvydejny to set the multiple-servery flags, while the remaining values are
 * property placeholders injected by Spring. hashCode doubles as init's change check, which decides
 * whether logConfiguration dumps the whole configuration.
 */
package cz.tortalin.zw.icant.db;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.log4j.Logger;
import org.owasp.html.PolicyFactory;
import org.owasp.html.Sanitizers;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

/*
 * Globalni nastaveni aplikace nactene z tabulky rtr_setting.
 */
@JsonIgnoreProperties({"jdbcTemplate", "dataSource"})
public class CanteenSetting extends JdbcDaoSupport {

    // Target values for the lastOrderAvailable row: settingValue 0 maps to disabled, 1 to online
    // and 2 to offline. init maps them with an explicit switch, not by ordinal, so reordering
    // these constants leaves the mapping unchanged.
    public static enum State {
        disabled, online, offline
    };

    // Shared by every instance; init logs each recognised row at debug level, and logConfiguration
    // writes the full dump at info level.
    static Logger LOGGER = Logger.getLogger(CanteenSetting.class);

    // Fixed integer codes. The instance getters further down return these same values, so any
    // caller comparing against either the constants or the getters sees identical numbers.
    public static final int SPEC_JEN_JEDNO_JIDLO_DENNE = 1;
    public static final int SPEC_JEN_JEDNO_JIDLO_ALL = 2;
    public static final int SPEC_PEVNE_OBJEDNAVKY = 7;
    public static final int SPEC_CELY_DEN = 8;
    public static final int SPEC_NEMOZNOST_ODHLASEK = 9;

    // Kontrolovat, zda je jidelnicek schvaleny.
    private boolean checkJidelnicek = true;
    // Jsou povoleny objednavky o vikendech.
    private boolean weekends = false;
    // Zobrazuje vikendy v kalendari.
    private boolean showWeekends = true;
    // Je mozno pouzit dotace
    private boolean useDonation = false;
    // Jsou mozny relace mezi chody
    private boolean useRelations = false;
    // Prubezne posilani poctu porci
    private boolean runMesses = false;
    // Kontroluje se dostupnost terminalu
    private boolean watchTerminals = false;
    // Zobrazi se ikona tisku v aplikaci
    private boolean generalPrintAvailable = false;

    // Zobrazuje se polozka burza
    private boolean burzaAvailable = false;
    // Zobrazit mesicni kalendar
    private boolean mesicniAvailable = false;
    // Zobrazit tydenni nabidku
    private boolean tydenniAvailable = false;
    // Zobrazit denni nabidku
    private boolean denniAvailable = true;
    // Zobrazit platby
    private boolean platbyAvailable = true;
    // Zobrazit historii 
    private boolean historieAvailable = true;
    // Zobrazit objednavky 
    private boolean objednavkyAvailable = true;
    // Zobrazit kredit
    private boolean kreditAvailable = true;
    // Set from the same kreditAvailable row as kreditAvailable. Value 1 makes both true, 2 or more
    // makes kreditAvailable true and this false, and 0 or a negative value makes both false.
    private boolean kreditAutomate = true;
    // Derived by setUsePlatne from the useValidity row; any positive value turns it on, and zero,
    // a negative value or SQL NULL turns it off.
    private boolean usePlatne = false;
    // Changed only when usePlatne becomes true: useValidity 2 selects online and any other
    // positive value selects offline. With useValidity 0 or no such row, it keeps this default of
    // true.
    private boolean modeOnline = true;
    // Zobrazit spotrebu
    private boolean spotrebaAvailable = true;
    // Zobrazit rating
    private boolean ratingAvailable = false;
    // Povoleno prijimani zprav od jidelny
    private boolean messagingAvailable = true;
    // Zobrazovat fotografie jidel
    private boolean picturesAvailable = true;
    // Fotografie jidel se zobrazuji vzdy na pevne pozici.
    private boolean fixPicturesPosition = true;
    // Fed by the changeServeryAvailable row. equals compares it, but hashCode does not fold it in.
    private boolean changeServeryAvailable = false;
    // Fed by the alergensAvailable row; on by default, so the feature stays visible when the table
    // has no such row.
    private boolean alergensAvailable = true;
    // Fed by the flipCode row; off unless the table turns it on.
    private boolean flipCode = false;
    // Zobrazit tlacitko tisk vydejka
    private boolean tiskAvailable = false;
    // Zobrazovat datum posledni objednavky (online/offline).
    private State showLastOrder = State.disabled;
    // Zobrazovat datum posledniho prihlaseni.
    private boolean showLastLogin = false;
    // Fed by the useMultipleIncrement row, not by a row of its own name.
    private boolean allowMultipleIncrement = false;
    // Propojeni na IPS.
    private boolean useIps = false;
    // Propojeni na Sodexo.
    private boolean useSodexo = false;
    // Informace pro uzivatele
    private String infoUzivatele;
    // Informace pro uzivatele v paticce
    private String infoUzivateleFooter;
    // Adresa skolniho radu
    private String regulationsLink;
    // Starts as an empty string rather than null. It only ever holds text that has passed init's
    // HTML sanitizer, and a failed read resets it to empty.
    private String gdprInfo = "";
    // Same handling as gdprInfo: empty by default, sanitized before storing, and reset to empty if
    // reading the dietInfo row throws.
    private String dietInfo = "";
    // Posun dni o X.
    private int initialDateIncrement = 0;
    // Fed by the localeAvailable row.
    private boolean localeAvailable = false;
    // Povoleno prihlasovani na terminalu
    private boolean terminalLoginNameAvailable = false;
    // Fed by the bigLogoutAvailable row.
    private boolean bigLogoutAvailable = false;
    // Fed by the jidelnicekAvailable row; on by default.
    private boolean jidelnicekAvailable = true;
    // Povolena impersonace a spojovani uctu pro rodiny
    private boolean familyAvailable = false;
    // zobrazuje se polevka jako samostatne jidlo
    private boolean splitSoup = false;
    // Zobrazeni plovouci napovedy
    private boolean floatingHelp = true;
    // Fed by the row whose key is spelled alergensSettingAvailable, through the setter spelled as
    // the field is.
    private boolean alergensSettingAvaliable = true;
    // Fed by the checkPasswordTask row; on by default.
    private boolean checkPasswordTask = true;

    // Computed once in init() from a count query and never refreshed afterwards. A query failure
    // leaves it true.
    boolean multipleServeries;
    // Fed by the registrationAvailable row. Package-private like its neighbours, so classes in the
    // same package can read it without the getter.
    boolean registrationAvailable = false;
    // Like multipleServeries, but it counts only rows that also have showBeforeLogin = 1. It too
    // is set once in init() and falls back to true on error.
    boolean multiplePublicServeries;
    // je povolena textova poznamka k objednavce
    boolean orderNote = false;

    // When Spring resolves app.debug, the injected value replaces this false initializer.
    // getStylesVersion uses it to choose the suffix.
    @Value("${app.debug}")
    Boolean debugStyles = false;

    // Injected from app.version and appended to the styles suffix when debug styles are off.
    @Value("${app.version}")
    String appVersion;

    // Mail, LDAP and AD switches are held as Boolean wrappers, and the matching is-getters unbox
    // them to primitives. None of them take part in equals or hashCode.
    @Value("${mail.enabled}")
    Boolean mailEnabled ;

    @Value("${mail.noorders.enabled}")
    Boolean mailNoordersEnabled ;

    @Value("${mail.noanyorders.enabled}")
    Boolean mailNoAnyordersEnabled ;

    @Value("${mail.noenoughcredit.enabled}")
    Boolean mailNoenoughcreditEnabled ;

    @Value("${mail.historyreporttask.enabled}")
    Boolean mailHistoryreporttaskEnabled ;

    @Value("${mail.passwordrecoverysend.enabled}")
    Boolean mailPasswordrecoverysendEnabled ;

    @Value("${ldap.enabled}")
    Boolean ldapEnabled ;

    @Value("${ad.enabled}")
    Boolean adEnabled ;

    // File names come from properties, but each has a public setter, so they can be replaced after
    // injection.
    @Value("${gdpr.file}")
    String gdprFileName;

    @Value("${regulation.file}")
    String regulationFileName;

    @Value("${rules.file}")
    String rulesFileName;

    // A random 12-character alphanumeric string made when the instance is built. Each new instance
    // or restart gets a different value, and none of the shown methods change it afterwards.
    private final String chipPassword = RandomStringUtils.randomAlphanumeric(12);

    // Bean start-up hook. Spring calls it after injection, so the data source inherited from
    // JdbcDaoSupport is already set when the queries run.
    @PostConstruct
    public void init() {
        // Loads the table-driven settings first. A SQLException there is only logged, so the count
        // queries below still run even when rtr_setting could not be read.
        initWeb();
        // Both flags below come from separate JdbcTemplate queries, and each falls back to true on
        // its own failure.
        multipleServeries = countMultipleServeries();
        multiplePublicServeries = countPublicServeries();
    }

    // Reads rtr_setting with raw JDBC on a connection taken straight from the data source.
    // init(ResultSet) then walks the rows, and the finally block releases the resources.
    private void initWeb() {
        Connection con = null;
        Statement stm = null;
        ResultSet rs = null;
        try {
            // The connection comes from the data source behind the JdbcTemplate, not from the
            // template's own callbacks, so this method must close it itself.
            con = getJdbcTemplate().getDataSource().getConnection();
            stm = con.createStatement();
            // Selects all columns because init reads settingKey, settingValue and
            // settingDescription by name.
            rs = stm.executeQuery("SELECT * FROM rtr_setting");
            // Rows processed before a failure keep their new values. Fields not yet reached keep
            // their defaults, since nothing is rolled back.
            init(rs);
        } catch (SQLException e) {
            // Swallowed after logging, so bean creation continues with whatever settings were
            // already applied.
            LOGGER.warn("Chyba pri nacitani konfigurace.", e);
        } finally {
            // Closes the result set, statement and connection in that order. Each close has its
            // own catch, so a failure closing one still lets the later ones run.
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException ex) {
                }
            }
            if (stm != null) {
                try {
                    stm.close();
                } catch (SQLException ex) {
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException ex) {
                }
            }
        }
    }

    // zmeni nastaveni podle dat v tabulce rtr_setting
    private void init(ResultSet rs) throws SQLException {
        LOGGER.debug("------------------ Nastavuje z rtr_setting ------------------");

        // Allows only the formatting, block and style markup that these OWASP sanitizers permit;
        // other tags and attributes are removed from gdprInfo and dietInfo.
        PolicyFactory sanitizePolicy = Sanitizers.FORMATTING.and(Sanitizers.BLOCKS)
                .and(Sanitizers.STYLES);

        // Hash before any row is applied. Called from the @PostConstruct hook on a fresh bean,
        // this is the hash of the field defaults, so the later comparison fires when the table
        // moves any hashed field away from its default.
        int oldHashCode = hashCode();
        // When two rows share the same key, whichever comes later in the unordered SELECT wins,
        // because each match simply overwrites the field.
        while (rs.next()) {
            // Guards the equalsIgnoreCase calls below, which would throw on a null key.
            if (rs.getString("settingKey") == null) {
                continue;
            }

            // Keys match case-insensitively, so checkjidelnicek and CHECKJIDELNICEK both set the
            // same field. A key matching none of the branches falls through with no effect.
            if (rs.getString("settingKey").equalsIgnoreCase("checkJidelnicek")) {
                // JDBC getBoolean returns false for SQL NULL, so a row with an empty value turns
                // the flag off instead of keeping its default.
                checkJidelnicek = rs.getBoolean("settingValue");
                LOGGER.debug("Kontrolovat schvaleny jidelnicek (checkJidelnicek) -- " + isCheckJidelnicek());
            } else if (rs.getString("settingKey").equalsIgnoreCase("useWeekends")) {
                weekends = rs.getBoolean("settingValue");
                LOGGER.debug("Povoleny jidla o vikendech (useWeekends) -- " + isWeekends());
            } else if (rs.getString("settingKey").equalsIgnoreCase("showWeekends")) {
                showWeekends = rs.getBoolean("settingValue");
                LOGGER.debug("Zobrazovat vikendy v kalendáři (showWeekends) -- " + isShowWeekends());
            } else if (rs.getString("settingKey").equalsIgnoreCase("useDonation")) {
                useDonation = rs.getBoolean("settingValue");
                LOGGER.debug("Pouzivat dotace (useDonation) -- " + isUseDonation());
            } else if (rs.getString("settingKey").equalsIgnoreCase("useRelations")) {
                useRelations = rs.getBoolean("settingValue");
                LOGGER.debug("Pouzivat relace mezi chody (useRelations) -- " + isUseRelations());
            } else if (rs.getString("settingKey").equalsIgnoreCase("runMesses")) {
                runMesses = rs.getBoolean("settingValue");
                LOGGER.debug("Prubezne posilani poctu porci (runMesses) -- " + isRunMesses());
            } else if (rs.getString("settingKey").equalsIgnoreCase("watchTerminals")) {
                watchTerminals = rs.getBoolean("settingValue");
                LOGGER.debug("Sledovani dostupnosti terminalu (watchTerminals) -- " + isWatchTerminals());
            } else if (rs.getString("settingKey").equalsIgnoreCase("useBurza")) {
                setBurzaAvailable(rs.getBoolean("settingValue"));
                LOGGER.debug("Povolena burza (useBurza) -- " + isBurzaAvailable());
            } else if (rs.getString("settingKey").equalsIgnoreCase("mesicniAvailable")) {
                setMesicniAvailable(rs.getBoolean("settingValue"));
                LOGGER.debug("Povolen zobrazovat menu mesicni (mesicniAvailable) -- " + isMesicniAvailable());
            } else if (rs.getString("settingKey").equalsIgnoreCase("platbyAvailable")) {
                setPlatbyAvailable(rs.getBoolean("settingValue"));
                LOGGER.debug("Povoleno zobrazovat platby (platbyAvailable) -- " + isPlatbyAvailable());
            } else if (rs.getString("settingKey").equalsIgnoreCase("historieAvailable")) {
                setHistorieAvailable(rs.getBoolean("settingValue"));
                LOGGER.debug("Povoleno zobrazovat historii (historieAvailable) -- " + isHistorieAvailable());
            } else if (rs.getString("settingKey").equalsIgnoreCase("tydenniAvailable")) {
                setTydenniAvailable(rs.getBoolean("settingValue"));
                LOGGER.debug("Povoleno zobrazovat menu tydenni (tydenniAvailable) -- " + isTydenniAvailable());
            } else if (rs.getString("settingKey").equalsIgnoreCase("denniAvailable")) {
                setDenniAvailable(rs.getBoolean("settingValue"));
            } else if (rs.getString("settingKey").equalsIgnoreCase("messagingAvailable")) {
                setMessagingAvailable(rs.getBoolean("settingValue"));
                LOGGER.debug("Povoleno přijímání zpráv od jídelny (messagingAvailable) -- " + isMessagingAvailable());
            } else if (rs.getString("settingKey").equalsIgnoreCase("picturesAvailable")) {
                setPicturesAvailable(rs.getBoolean("settingValue"));
                LOGGER.debug("Povoleno zobrazovat fotografie jídel (picturesAvailable) -- " + isPicturesAvailable());
            } else if (rs.getString("settingKey").equalsIgnoreCase("orderNoteAvailable")) {
                setOrderNote(rs.getBoolean("settingValue"));
                LOGGER.debug("Je povolena textová poznámka k objednávce (orderNoteAvailable) -- " + isOrderNote());
            } else if (rs.getString("settingKey").equalsIgnoreCase("fixPicturesPosition")) {
                setFixPicturesPosition(rs.getBoolean("settingValue"));
                LOGGER.debug("Fotografie jídel se zobrazují vždy na pevné pozici (fixPicturesPosition) -- " + isFixPicturesPosition());
            } else if (rs.getString("settingKey").equalsIgnoreCase("alergensAvailable")) {
                setAlergensAvailable(rs.getBoolean("settingValue"));
                LOGGER.debug("Zobrazovat alergeny (alergensAvailable) -- " + isAlergensAvailable());
            } else if (rs.getString("settingKey").equalsIgnoreCase("alergensSettingAvailable")) {
                setAlergensSettingAvaliable(rs.getBoolean("settingValue"));
                LOGGER.debug("Zobrazovat možnost nastavení alergenů (alergensSettingAvailable) -- " + isAlergensSettingAvaliable());
            } else if (rs.getString("settingKey").equalsIgnoreCase("objednavkyAvailable")) {
                setObjednavkyAvailable(rs.getBoolean("settingValue"));
                LOGGER.debug("Povoleno zobrazovat menu objednavky (objednavkyAvailable) -- " + isObjednavkyAvailable());
            } else if (rs.getString("settingKey").equalsIgnoreCase("bigLogoutAvailable")) {
                setBigLogoutAvailable(rs.getBoolean("settingValue"));
                LOGGER.debug("Povoleno zobrazovat velké odhlašovací tlačítko (bigLogoutAvailable) -- " + isBigLogoutAvailable());
            } else if (rs.getString("settingKey").equalsIgnoreCase("kreditAvailable")) {
                // Both flags are read from the same integer. For example, 1 gives available and
                // automatic, 2 gives available but not automatic, and 0 or NULL (read as 0) gives
                // neither.
                setKreditAvailable(rs.getInt("settingValue") > 0);
                setKreditAutomate(rs.getInt("settingValue") == 1);
                LOGGER.debug("Zobrazovat kredit (kreditAvailable) -- " + isKreditAvailable());
            } else if (rs.getString("settingKey").equalsIgnoreCase("useValidity")) {
                // Passed as a raw integer so setUsePlatne can also derive modeOnline from it.
                setUsePlatne(rs.getInt("settingValue"));
                LOGGER.debug("Pouzivat platnost (useValidity) -- " + isUsePlatne());
            } else if (rs.getString("settingKey").equalsIgnoreCase("useIps")) {
                setUseIps(rs.getBoolean("settingValue"));
                LOGGER.debug("Je povoleno propojení na IPS (useIps) -- " + isUseIps());
            } else if (rs.getString("settingKey").equalsIgnoreCase("useSodexo")) {
                setUseSodexo(rs.getBoolean("settingValue"));
                LOGGER.debug("Je povoleno propojení na Sodexo (Sodexo) -- " + isUseSodexo());
            } else if (rs.getString("settingKey").equalsIgnoreCase("spotrebaAvailable")) {
                setSpotrebaAvailable(rs.getBoolean("settingValue"));
                LOGGER.debug("Zobrazovat spotrebu (spotrebaAvailable) -- " + isSpotrebaAvailable());
            } else if (rs.getString("settingKey").equalsIgnoreCase("ratingAvailable")) {
                setRatingAvailable(rs.getBoolean("settingValue"));
                LOGGER.debug("Zobrazovat rating (ratingAvailable) -- " + isRatingAvailable());
            } else if (rs.getString("settingKey").equalsIgnoreCase("tiskAvailable")) {
                setTiskAvailable(rs.getBoolean("settingValue"));
                LOGGER.debug("Povolen tisk výdejky (tiskAvailable) -- " + isTiskAvailable());
            } else if (rs.getString("settingKey").equalsIgnoreCase("generalPrintAvailable")) {
                setGeneralPrintAvailable(rs.getBoolean("settingValue"));
                LOGGER.debug("Povolena ikona tisku v aplikace (generalPrintAvailable) -- " + isGeneralPrintAvailable());
            } else if (rs.getString("settingKey").equalsIgnoreCase("registrationAvailable")) {
                setRegistrationAvailable(rs.getBoolean("settingValue"));
                LOGGER.debug("Povoleny přihlášky do jídelny (registrationAvailable)  -- " + isRegistrationAvailable());
            } else if (rs.getString("settingKey").equalsIgnoreCase("familyAvailable")) {
                setFamilyAvailable(rs.getBoolean("settingValue"));
                LOGGER.debug("Povolena impersonace a spojování účtů pro rodiny (familyAvailable) -- " + isFamilyAvailable());
            } else if (rs.getString("settingKey").equalsIgnoreCase("changeServeryAvailable")) {
                setChangeServeryAvailable(rs.getBoolean("settingValue"));
                LOGGER.debug("Povolena změna výdejny (changeServeryAvailable) -- " + isChangeServeryAvailable());
            } else if (rs.getString("settingKey").equalsIgnoreCase("localeAvailable")) {
                setLocaleAvailable(rs.getBoolean("settingValue"));
                LOGGER.debug("Povoleno přepínání jazyků (localeAvailable) -- " + isLocaleAvailable());
            } else if (rs.getString("settingKey").equalsIgnoreCase("jidelnicekAvailable")) {
                setJidelnicekAvailable(rs.getBoolean("settingValue"));
                LOGGER.debug("Povoleno zobrazování jídelníčku před přihlášením (jidelnicekAvailable) -- " + isJidelnicekAvailable());
            } else if (rs.getString("settingKey").equalsIgnoreCase("terminalLoginNameAvailable")) {
                setTerminalLoginNameAvailable(rs.getBoolean("settingValue"));
                LOGGER.debug("Povoleno přihlašování na terminálu (terminalLoginNameAvailable) -- " + isTerminalLoginNameAvailable());
            } else if (rs.getString("settingKey").equalsIgnoreCase("lastLoginAvailable")) {
                setShowLastLogin(rs.getBoolean("settingValue"));
                LOGGER.debug("Zobrazovat datum posledního přihlášení (lastLoginAvailable) -- " + isShowLastLogin());
            } else if (rs.getString("settingKey").equalsIgnoreCase("lastOrderAvailable")) {
                // Values outside 0 to 2 match no case and leave the previous state, which is
                // disabled unless an earlier row set it.
                switch (rs.getInt("settingValue")) {
                case 0:
                    setShowLastOrder(State.disabled);
                    break;
                case 1:
                    setShowLastOrder(State.online);
                    break;
                case 2:
                    setShowLastOrder(State.offline);
                    break;
                }
                LOGGER.debug("Zobrazovat datum poslední objednávky (lastOrderAvailable) -- " + isShowLastOrder());
            } else if (rs.getString("settingKey").equalsIgnoreCase("useMultipleIncrement")) {
                setAllowMultipleIncrement(rs.getBoolean("settingValue"));
                LOGGER.debug("Je povoleno propojení na IPS (useMultipleIncrement) -- " + isAllowMultipleIncrement());
            } else if (rs.getString("settingKey").equalsIgnoreCase("initialDayIncrement")) {
                // getInt returns 0 for SQL NULL, so an empty value resets the day shift to 0.
                // Negative values are stored as given.
                setInitialDateIncrement(rs.getInt("settingValue"));
                LOGGER.debug("Posun dní o X (initialDayIncrement) -- " + getInitialDateIncrement());
            } else if (rs.getString("settingKey").equalsIgnoreCase("flipCode")) {
                setFlipCode(rs.getBoolean("settingValue"));
                LOGGER.debug("Je nastaveno obracení kódu čipu (flipCode) -- " + isFlipCode());
            } else if (rs.getString("settingKey").equalsIgnoreCase("useSplitSoup")) {
                setSplitSoup(rs.getBoolean("settingValue"));
                LOGGER.debug("Je nastaveno zobrazení polévky samostatně (useSplitSoup) -- " + isSplitSoup());
            } else if (rs.getString("settingKey").equalsIgnoreCase("checkPasswordTask")) {
                setCheckPasswordTask(rs.getBoolean("settingValue"));
                LOGGER.debug("Je aktivní překódování hesel pomocí funkce BCrypt (checkPasswordTask) -- " + isCheckPasswordTask());
            } else if (rs.getString("settingKey").equalsIgnoreCase("showFloatingHelp")) {
                setFloatingHelp(rs.getBoolean("settingValue"));
                LOGGER.debug("Je nastaveno zobrazení plovoucí nápovědy (showFloatingHelp) -- " + isFloatingHelp());
            } else if (rs.getString("settingKey").equalsIgnoreCase("infoUzivatele")) {
                // Text settings come from settingDescription, not settingValue. Any exception
                // while reading, including a missing column, resets the text to empty instead of
                // stopping the loop.
                try {
                    setInfoUzivatele(rs.getString("settingDescription"));
                    LOGGER.debug("Je nastaveno infoUzivatele (settingKey infoUzivatele - hodnota ve "
                            + "sloupci settingDescription) -- " + getInfoUzivatele());
                } catch (Exception ignore) {
                    setInfoUzivatele("");
                }
            } else if (rs.getString("settingKey").equalsIgnoreCase("infoUzivateleFooter")) {
                try {
                    setInfoUzivateleFooter(rs.getString("settingDescription"));
                    LOGGER.debug("Je nastaveno infoUzivateleFooter (settingKey infoUzivateleFooter - hodnota ve "
                            + "sloupci settingDescription) -- " + getInfoUzivateleFooter());
                } catch (Exception ignore) {
                    setInfoUzivateleFooter("");
                }
            } else if (rs.getString("settingKey").equalsIgnoreCase("regulationsLink")) {
                try {
                    setRegulationsLink(rs.getString("settingDescription"));
                    LOGGER.debug("Je nastavena adresa pro informace od uživatele - školní řád "
                            + "(settingKey regulationsLink - hodnota ve sloupci settingDescription) -- " + getRegulationsLink());
                } catch (Exception ignore) {
                    setRegulationsLink("");
                }
            } else if (rs.getString("settingKey").equalsIgnoreCase("gdprInfo")) {
                try {
                    // The stored text is the sanitizer output, not the raw column, so disallowed
                    // markup never reaches the field.
                    setGdprInfo(sanitizePolicy.sanitize(rs.getString("settingDescription")));
                    LOGGER.debug("Je nastaveno GDPR info "
                            + "(settingKey gdprInfo - hodnota ve sloupci settingDescription) -- " + getGdprInfo());
                } catch (Exception ignore) {
                    setGdprInfo("");
                }
            } else if (rs.getString("settingKey").equalsIgnoreCase("dietInfo")) {
                try {
                    setDietInfo(sanitizePolicy.sanitize(rs.getString("settingDescription")));
                    LOGGER.debug("Je nastaveno DIET info "
                            + "(settingKey dietInfo - hodnota ve sloupci settingDescription) -- " + getDietInfo());
                } catch (Exception ignore) {
                    setDietInfo("");
                }
            }
        }
        // A difference here logs both hash values and the full configuration. The values differ
        // between JVM runs because showLastOrder contributes an enum hash, so compare them only
        // within one run.
        if (oldHashCode != this.hashCode()) {
            LOGGER.info("Globální konfigurace systému se změnila: " + oldHashCode + ":" + hashCode());
            logConfiguration();
        }
    }

    // Plain accessor; in init the watchTerminals row writes the field directly instead of calling
    // this setter.
    public void setWatchTerminals(boolean watchTerminals) {
        this.watchTerminals = watchTerminals;
    }

    public boolean isWatchTerminals() {
        return watchTerminals;
    }

    // Fed by the runMesses row; this field has no setter, so only init changes it.
    public boolean isRunMesses() {
        return runMesses;
    }

    // Fed by the useWeekends row, a key name that differs from the field name.
    public boolean isWeekends() {
        return weekends;
    }

    public void setWeekends(boolean weekends) {
        this.weekends = weekends;
    }

    // Fed by the useDonation row.
    public boolean isUseDonation() {
        return useDonation;
    }

    public void setUseDonation(boolean useDonation) {
        this.useDonation = useDonation;
    }

    // Fed by the checkJidelnicek row; on by default, so the check stays active when the row is
    // absent.
    public boolean isCheckJidelnicek() {
        return checkJidelnicek;
    }

    public void setCheckJidelnicek(boolean checkJidelnicek) {
        this.checkJidelnicek = checkJidelnicek;
    }

    // Fed by the useRelations row.
    public boolean isUseRelations() {
        return useRelations;
    }

    public void setUseRelations(boolean useRelations) {
        this.useRelations = useRelations;
    }

    // Fed by the useBurza row, a key name that differs from the field name.
    public boolean isBurzaAvailable() {
        return burzaAvailable;
    }

    public void setBurzaAvailable(boolean burzaAvailable) {
        this.burzaAvailable = burzaAvailable;
    }

    // Fed by the mesicniAvailable row.
    public boolean isMesicniAvailable() {
        return mesicniAvailable;
    }

    public void setMesicniAvailable(boolean mesicniAvailable) {
        this.mesicniAvailable = mesicniAvailable;
    }

    // Fed by the tydenniAvailable row.
    public boolean isTydenniAvailable() {
        return tydenniAvailable;
    }

    public void setTydenniAvailable(boolean tydenniAvailable) {
        this.tydenniAvailable = tydenniAvailable;
    }

    // Fed by the denniAvailable row; on by default.
    public boolean isDenniAvailable() {
        return denniAvailable;
    }

    public void setDenniAvailable(boolean denniAvailable) {
        this.denniAvailable = denniAvailable;
    }

    // Fed by the platbyAvailable row.
    public boolean isPlatbyAvailable() {
        return platbyAvailable;
    }

    public void setPlatbyAvailable(boolean platbyAvailable) {
        this.platbyAvailable = platbyAvailable;
    }

    // Fed by the objednavkyAvailable row.
    public boolean isObjednavkyAvailable() {
        return objednavkyAvailable;
    }

    public void setObjednavkyAvailable(boolean objednavkyAvailable) {
        this.objednavkyAvailable = objednavkyAvailable;
    }

    public boolean isUsePlatne() {
        return usePlatne;
    }

    // Plain negation of modeOnline; no separate flag exists, so it is true exactly when modeOnline
    // is false.
    public boolean isModeOffline() {
        return !modeOnline;
    }

    public boolean isModeOnline() {
        return modeOnline;
    }

    // Maps one integer onto two flags. For example, 0 or -1 turns usePlatne off and keeps
    // modeOnline, 1 turns it on with modeOnline false, 2 turns it on with modeOnline true, and 5
    // behaves like 1.
    public void setUsePlatne(int usePlatne) {
        this.usePlatne = usePlatne > 0;
        // modeOnline is written only inside this branch, so turning usePlatne off never resets the
        // online mode.
        if (this.usePlatne) {
            modeOnline = (usePlatne == 2);
        }
    }

    public boolean isSpotrebaAvailable() {
        return spotrebaAvailable;
    }

    public void setSpotrebaAvailable(boolean spotrebaAvailable) {
        this.spotrebaAvailable = spotrebaAvailable;
    }

    // Fed by the kreditAvailable row together with kreditAutomate; it is true for any positive
    // value.
    public boolean isKreditAvailable() {
        return kreditAvailable;
    }

    public void setKreditAvailable(boolean kreditAvailable) {
        this.kreditAvailable = kreditAvailable;
    }

    public boolean isKreditAutomate() {
        return kreditAutomate;
    }

    public void setKreditAutomate(boolean kreditAutomate) {
        this.kreditAutomate = kreditAutomate;
    }
    
    public boolean isFlipCode() {
        return flipCode;
    }

    public void setFlipCode(boolean flipCode) {
        this.flipCode = flipCode;
    }

    // Fed by the historieAvailable row.
    public boolean isHistorieAvailable() {
        return historieAvailable;
    }

    public void setHistorieAvailable(boolean historieAvailable) {
        this.historieAvailable = historieAvailable;
    }

    // Raw text from the settingDescription column of the infoUzivatele row. It stays null if no
    // such row exists.
    public String getInfoUzivatele() {
        return infoUzivatele;
    }

    public void setInfoUzivatele(String infoUzivatele) {
        this.infoUzivatele = infoUzivatele;
    }

    public boolean isTiskAvailable() {
        return tiskAvailable;
    }

    public void setTiskAvailable(boolean tiskAvailable) {
        this.tiskAvailable = tiskAvailable;
    }

    // True for both online and offline, false only for disabled. Callers needing the mode use the
    // two methods below.
    public boolean isShowLastOrder() {
        return isShowLastOrderOffline() || isShowLastOrderOnline();
    }

    public boolean isShowLastOrderOnline() {
        // Compares against one enum constant; with the default disabled neither this nor the
        // offline variant is true.
        return this.showLastOrder.equals(State.online);
    }

    public boolean isShowLastOrderOffline() {
        return this.showLastOrder.equals(State.offline);
    }

    // Takes the enum directly, while init converts the table's 0, 1 and 2 into it first.
    public void setShowLastOrder(State showLastOrder) {
        this.showLastOrder = showLastOrder;
    }

    public boolean isAllowMultipleIncrement() {
        return allowMultipleIncrement;
    }

    public void setAllowMultipleIncrement(boolean allowMultipleIncrement) {
        this.allowMultipleIncrement = allowMultipleIncrement;
    }

    public boolean isUseIps() {
        return useIps;
    }

    public void setUseIps(boolean useIps) {
        this.useIps = useIps;
    }

    // Instance getters returning the static codes, so code that reads values only through bean
    // properties sees the same numbers as the constants.
    public int getSPEC_JEN_JEDNO_JIDLO_DENNE() {
        return SPEC_JEN_JEDNO_JIDLO_DENNE;
    }

    public int getSPEC_PEVNE_OBJEDNAVKY() {
        return SPEC_PEVNE_OBJEDNAVKY;
    }

    public int getSPEC_CELY_DEN() {
        return SPEC_CELY_DEN;
    }

    public int getSPEC_NEMOZNOST_ODHLASEK() {
        return SPEC_NEMOZNOST_ODHLASEK;
    }

    // Day shift from the initialDayIncrement row; 0 when the row is absent or its value is NULL.
    public int getInitialDateIncrement() {
        return initialDateIncrement;
    }

    public void setInitialDateIncrement(int initialDateIncrement) {
        this.initialDateIncrement = initialDateIncrement;
    }

    public boolean isLocaleAvailable() {
        return localeAvailable;
    }

    public void setLocaleAvailable(boolean localeAvailable) {
        this.localeAvailable = localeAvailable;
    }

    public boolean isTerminalLoginNameAvailable() {
        return terminalLoginNameAvailable;
    }

    public void setTerminalLoginNameAvailable(boolean terminalLoginNameAvailable) {
        this.terminalLoginNameAvailable = terminalLoginNameAvailable;
    }

    public boolean isShowWeekends() {
        return showWeekends;
    }

    public void setShowWeekends(boolean showWeekends) {
        this.showWeekends = showWeekends;
    }

    // Fed by the lastLoginAvailable row, a key name that differs from the field name.
    public boolean isShowLastLogin() {
        return showLastLogin;
    }

    public void setShowLastLogin(boolean showLastLogin) {
        this.showLastLogin = showLastLogin;
    }

    // Fed by the ratingAvailable row.
    public boolean isRatingAvailable() {
        return ratingAvailable;
    }

    public void setRatingAvailable(boolean ratingAvailable) {
        this.ratingAvailable = ratingAvailable;
    }

    // Fed by the messagingAvailable row; on by default.
    public boolean isMessagingAvailable() {
        return messagingAvailable;
    }

    public void setMessagingAvailable(boolean messagingAvailable) {
        this.messagingAvailable = messagingAvailable;
    }

    // Fed by the picturesAvailable row; on by default.
    public boolean isPicturesAvailable() {
        return picturesAvailable;
    }

    public void setPicturesAvailable(boolean picturesAvailable) {
        this.picturesAvailable = picturesAvailable;
    }

    public boolean isAlergensAvailable() {
        return alergensAvailable;
    }

    public void setAlergensAvailable(boolean alergensAvailable) {
        this.alergensAvailable = alergensAvailable;
    }

    public boolean isBigLogoutAvailable() {
        return bigLogoutAvailable;
    }

    public void setBigLogoutAvailable(boolean bigLogoutAvailable) {
        this.bigLogoutAvailable = bigLogoutAvailable;
    }

    public boolean isJidelnicekAvailable() {
        return jidelnicekAvailable;
    }

    public void setJidelnicekAvailable(boolean jidelnicekAvailable) {
        this.jidelnicekAvailable = jidelnicekAvailable;
    }

    // Raw text from the settingDescription column of the infoUzivateleFooter row; null until such
    // a row is read.
    public String getInfoUzivateleFooter() {
        return infoUzivateleFooter;
    }

    public void setInfoUzivateleFooter(String infoUzivateleFooter) {
        this.infoUzivateleFooter = infoUzivateleFooter;
    }

    // Writes every setting at info level, one line each. init calls it only when the hash changed,
    // but callers can also invoke it directly since it is public.
    @JsonIgnore
    public void logConfiguration() {
        LOGGER.info("------------------ Program setting ------------------");
        LOGGER.info("Kontrolovat schvaleny jidelnicek (checkJidelnicek) -- " + isCheckJidelnicek());
        LOGGER.info("Povoleny jidla o vikendech (useWeekends) -- " + isWeekends());
        LOGGER.info("Zobrazovat vikendy v kalendáři (showWeekends) -- " + isShowWeekends());
        LOGGER.info("Pouzivat dotace (useDonation) -- " + isUseDonation());
        LOGGER.info("Pouzivat relace mezi chody (useRelations) -- " + isUseRelations());
        LOGGER.info("Prubezne posilani poctu porci (runMesses) -- " + isRunMesses());
        LOGGER.info("Sledovani dostupnosti terminalu (watchTerminals) -- " + isWatchTerminals());
        LOGGER.info("Povolena burza (useBurza) -- " + isBurzaAvailable());
        LOGGER.info("Povolen zobrazovat menu mesicni (mesicniAvailable) -- " + isMesicniAvailable());
        LOGGER.info("Povoleno zobrazovat platby (platbyAvailable) -- " + isPlatbyAvailable());
        LOGGER.info("Povoleno zobrazovat historii (historieAvailable) -- " + isHistorieAvailable());
        LOGGER.info("Povoleno zobrazovat menu tydenni (tydenniAvailable) -- " + isTydenniAvailable());
        LOGGER.info("Povoleno zobrazovat menu denni (denniAvailable) -- " + isDenniAvailable());
        LOGGER.info("Povoleno přijímání zpráv od jídelny (messagingAvailable) -- " + isMessagingAvailable());
        LOGGER.info("Povoleno zobrazovat fotografie jídel (picturesAvailable) -- " + isPicturesAvailable());
        LOGGER.info("Fotografie jídel se zobrazují vždy na pevné pozici (fixPicturesPosition) -- " + isFixPicturesPosition());
        LOGGER.info("Zobrazovat alergeny (alergensAvailable) -- " + isAlergensAvailable());
        LOGGER.info("Zobrazovat možnost nastavení alergenů (alergensSettingAvailable) -- " + isAlergensSettingAvaliable());
        LOGGER.info("Povoleno zobrazovat menu objednavky (objednavkyAvailable) -- " + isObjednavkyAvailable());
        LOGGER.info("Povoleno zobrazovat velké odhlašovací tlačítko (bigLogoutAvailable) -- " + isBigLogoutAvailable());
        LOGGER.info("Zobrazovat kredit (kreditAvailable) -- " + isKreditAvailable());
        // Appends the derived online or offline mode to the useValidity line, so both flags set by
        // setUsePlatne appear together.
        LOGGER.info("Pouzivat platnost (useValidity) -- " + isUsePlatne() + (isModeOnline() ? " (modeOnline)" : " (modeOffline)"));
        LOGGER.info("Je povoleno propojení na IPS (useIps) -- " + isUseIps());
        LOGGER.info("Je povoleno propojení na IPS (useSodexo) -- " + isUseSodexo());
        LOGGER.info("Zobrazovat spotrebu (spotrebaAvailable) -- " + isSpotrebaAvailable());
        LOGGER.info("Zobrazovat rating (ratingAvailable) -- " + isRatingAvailable());
        LOGGER.info("Povolen tisk výdejky (tiskAvailable) -- " + isTiskAvailable());
        LOGGER.info("Povolena ikona tisku v aplikace (generalPrintAvailable) -- " + isGeneralPrintAvailable());
        LOGGER.info("Povoleny přihlášky do jídelny (registrationAvailable) -- " + isRegistrationAvailable());
        LOGGER.info("Povolena impersonace a spojování účtů pro rodiny (familyAvailable) -- " + isFamilyAvailable());
        LOGGER.info("Povolena změna výdejny (changeServeryAvailable) -- " + isChangeServeryAvailable());
        LOGGER.info("Povoleno přepínání jazyků (localeAvailable) -- " + isLocaleAvailable());
        LOGGER.info("Povoleno zobrazování jídelníčku před přihlášením (jidelnicekAvailable) -- " + isJidelnicekAvailable());
        LOGGER.info("Povoleno přihlašování na terminálu (terminalLoginNameAvailable) -- " + isTerminalLoginNameAvailable());
        LOGGER.info("Zobrazovat datum posledního přihlášení (lastLoginAvailable) -- " + isShowLastLogin());
        LOGGER.info("Zobrazovat datum poslední objednávky (lastOrderAvailable) -- " + isShowLastOrder());
        LOGGER.info("Je povoleno propojení na IPS (useMultipleIncrement) -- " + isAllowMultipleIncrement());
        LOGGER.info("Je povolena textová poznámka k objednávce (orderNoteAvailable) -- " + isOrderNote());
        LOGGER.info("Posun dní o X (initialDayIncrement) -- " + getInitialDateIncrement());
        LOGGER.info("Je nastaveno obracení kódu čipu (flipCode) -- " + isFlipCode());
        LOGGER.info("Je nastaveno zobrazení polévky samostatně (useSplitSoup) -- " + isSplitSoup());
        LOGGER.info("Je nastaveno zobrazení plovoucí nápovědy (showFloatingHelp) -- " + isFloatingHelp());
        LOGGER.info("Je aktivní překódování hesel pomocí funkce BCrypt (checkPasswordTask) -- " + isCheckPasswordTask());
        LOGGER.info("Je nastaveno infoUzivatele (settingKey infoUzivatele - hodnota ve "
                + "sloupci settingDescription) -- " + getInfoUzivatele());
        LOGGER.info("Je nastaveno infoUzivateleFooter (settingKey infoUzivateleFooter - hodnota ve "
                + "sloupci settingDescription) -- " + getInfoUzivateleFooter());
        LOGGER.info("Je nastavena adresa pro informace od uživatele - školní řád "
                + "(settingKey regulationsLink - hodnota ve sloupci settingDescription) -- " + getRegulationsLink());
        LOGGER.info("Je nastaveno GDPR info "
                + "(settingKey gdprInfo - hodnota ve sloupci settingDescription) -- " + getGdprInfo());
        LOGGER.info("Je nastaveno DIET info "
                + "(settingKey dietInfo - hodnota ve sloupci settingDescription) -- " + getDietInfo());
        LOGGER.info("-------------------------------------------------------");
    }

    // Folds the table-driven fields into one int, starting at 3 and multiplying by 67 before each
    // term; booleans add 1 or 0. For example, with checkJidelnicek true the first step gives 67 *
    // 3 + 1 = 202. A field affects init's change check only if it is folded in here.
    @Override
    public int hashCode() {
        int hash = 3;
        hash = 67 * hash + (this.checkJidelnicek ? 1 : 0);
        hash = 67 * hash + (this.weekends ? 1 : 0);
        hash = 67 * hash + (this.showWeekends ? 1 : 0);
        hash = 67 * hash + (this.useDonation ? 1 : 0);
        hash = 67 * hash + (this.useRelations ? 1 : 0);
        hash = 67 * hash + (this.runMesses ? 1 : 0);
        hash = 67 * hash + (this.watchTerminals ? 1 : 0);
        hash = 67 * hash + (this.burzaAvailable ? 1 : 0);
        hash = 67 * hash + (this.mesicniAvailable ? 1 : 0);
        hash = 67 * hash + (this.tydenniAvailable ? 1 : 0);
        hash = 67 * hash + (this.denniAvailable ? 1 : 0);
        hash = 67 * hash + (this.platbyAvailable ? 1 : 0);
        hash = 67 * hash + (this.historieAvailable ? 1 : 0);
        hash = 67 * hash + (this.objednavkyAvailable ? 1 : 0);
        hash = 67 * hash + (this.kreditAvailable ? 1 : 0);
        hash = 67 * hash + (this.kreditAutomate ? 1 : 0);
        hash = 67 * hash + (this.usePlatne ? 1 : 0);
        hash = 67 * hash + (this.spotrebaAvailable ? 1 : 0);
        hash = 67 * hash + (this.ratingAvailable ? 1 : 0);
        hash = 67 * hash + (this.messagingAvailable ? 1 : 0);
        hash = 67 * hash + (this.picturesAvailable ? 1 : 0);
        hash = 67 * hash + (this.fixPicturesPosition ? 1 : 0);
        hash = 67 * hash + (this.alergensAvailable ? 1 : 0);
        hash = 67 * hash + (this.alergensSettingAvaliable ? 1 : 0);
        hash = 67 * hash + (this.flipCode ? 1 : 0);
        hash = 67 * hash + (this.splitSoup ? 1 : 0);
        hash = 67 * hash + (this.floatingHelp ? 1 : 0);
        hash = 67 * hash + (this.checkPasswordTask ? 1 : 0);
        hash = 67 * hash + (this.tiskAvailable ? 1 : 0);
        // Enum hashCode is identity-based, so this term, and the total, can differ from one JVM
        // run to the next even for identical settings.
        hash = 67 * hash + (this.showLastOrder != null ? this.showLastOrder.hashCode() : 0);
        hash = 67 * hash + (this.showLastLogin ? 1 : 0);
        hash = 67 * hash + (this.allowMultipleIncrement ? 1 : 0);
        hash = 67 * hash + (this.useIps ? 1 : 0);
        hash = 67 * hash + (this.useSodexo ? 1 : 0);
        hash = 67 * hash + (this.infoUzivatele != null ? this.infoUzivatele.hashCode() : 0);
        hash = 67 * hash + (this.infoUzivateleFooter != null ? this.infoUzivateleFooter.hashCode() : 0);
        hash = 67 * hash + (this.gdprInfo != null ? this.gdprInfo.hashCode() : 0);
        hash = 67 * hash + (this.dietInfo != null ? this.dietInfo.hashCode() : 0);
        // Added as its signed value; the running int may overflow and wrap, which is harmless for
        // a hash.
        hash = 67 * hash + this.initialDateIncrement;
        hash = 67 * hash + (this.localeAvailable ? 1 : 0);
        hash = 67 * hash + (this.terminalLoginNameAvailable ? 1 : 0);
        hash = 67 * hash + (this.bigLogoutAvailable ? 1 : 0);
        hash = 67 * hash + (this.jidelnicekAvailable ? 1 : 0);
        hash = 67 * hash + (this.registrationAvailable ? 1 : 0);
        hash = 67 * hash + (this.generalPrintAvailable ? 1 : 0);
        hash = 67 * hash + (this.orderNote ? 1 : 0);
        return hash;
    }

    // Compares field by field and returns false at the first difference. Injected properties, the
    // chip password and the servery-count flags are not compared.
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Uses exact class comparison, so an instance of a subclass never equals a plain
        // CanteenSetting.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final CanteenSetting other = (CanteenSetting)obj;
        if (this.checkJidelnicek != other.checkJidelnicek) {
            return false;
        }
        if (this.weekends != other.weekends) {
            return false;
        }
        if (this.showWeekends != other.showWeekends) {
            return false;
        }
        if (this.useDonation != other.useDonation) {
            return false;
        }
        if (this.useRelations != other.useRelations) {
            return false;
        }
        if (this.runMesses != other.runMesses) {
            return false;
        }
        if (this.watchTerminals != other.watchTerminals) {
            return false;
        }
        if (this.burzaAvailable != other.burzaAvailable) {
            return false;
        }
        if (this.mesicniAvailable != other.mesicniAvailable) {
            return false;
        }
        if (this.tydenniAvailable != other.tydenniAvailable) {
            return false;
        }
        if (this.denniAvailable != other.denniAvailable) {
            return false;
        }
        if (this.platbyAvailable != other.platbyAvailable) {
            return false;
        }
        if (this.historieAvailable != other.historieAvailable) {
            return false;
        }
        if (this.objednavkyAvailable != other.objednavkyAvailable) {
            return false;
        }
        if (this.kreditAvailable != other.kreditAvailable) {
            return false;
        }
        if (this.kreditAutomate != other.kreditAutomate) {
            return false;
        }
        if (this.usePlatne != other.usePlatne) {
            return false;
        }
        if (this.spotrebaAvailable != other.spotrebaAvailable) {
            return false;
        }
        if (this.ratingAvailable != other.ratingAvailable) {
            return false;
        }
        if (this.messagingAvailable != other.messagingAvailable) {
            return false;
        }
        if (this.picturesAvailable != other.picturesAvailable) {
            return false;
        }
        if (this.fixPicturesPosition != other.fixPicturesPosition) {
            return false;
        }
        if (this.alergensAvailable != other.alergensAvailable) {
            return false;
        }
        if (this.alergensSettingAvaliable != other.alergensSettingAvaliable) {
            return false;
        }
        if (this.flipCode != other.flipCode) {
            return false;
        }
        if (this.splitSoup != other.splitSoup) {
            return false;
        }
        if (this.floatingHelp != other.floatingHelp) {
            return false;
        }
        if (this.checkPasswordTask != other.checkPasswordTask) {
            return false;
        }
        if (this.tiskAvailable != other.tiskAvailable) {
            return false;
        }
        if (this.isChangeServeryAvailable() != other.isChangeServeryAvailable()) {
            return false;
        }
        if (this.showLastLogin != other.showLastLogin) {
            return false;
        }
        if (this.allowMultipleIncrement != other.allowMultipleIncrement) {
            return false;
        }
        if (this.useIps != other.useIps) {
            return false;
        }
        if (this.useSodexo != other.useSodexo) {
            return false;
        }
        if (this.initialDateIncrement != other.initialDateIncrement) {
            return false;
        }
        if (this.localeAvailable != other.localeAvailable) {
            return false;
        }
        if (this.terminalLoginNameAvailable != other.terminalLoginNameAvailable) {
            return false;
        }
        if (this.bigLogoutAvailable != other.bigLogoutAvailable) {
            return false;
        }
        if (this.jidelnicekAvailable != other.jidelnicekAvailable) {
            return false;
        }
        // Null-safe string comparison: two nulls count as equal, and null against any string, even
        // an empty one, counts as different.
        if ((this.infoUzivatele == null) ? (other.infoUzivatele != null) : !this.infoUzivatele.equals(other.infoUzivatele)) {
            return false;
        }
        if ((this.infoUzivateleFooter == null) ? (other.infoUzivateleFooter != null) : !this.infoUzivateleFooter.equals(other.infoUzivateleFooter)) {
            return false;
        }
        if ((this.regulationsLink == null) ? (other.regulationsLink != null) : !this.regulationsLink.equals(other.regulationsLink)) {
            return false;
        }
        if ((this.gdprInfo == null) ? (other.gdprInfo != null) : !this.gdprInfo.equals(other.gdprInfo)) {
            return false;
        }
        if ((this.dietInfo == null) ? (other.dietInfo != null) : !this.dietInfo.equals(other.dietInfo)) {
            return false;
        }
        // Enum constants are singletons, so reference comparison is enough here.
        if (this.showLastOrder != other.showLastOrder) {
            return false;
        }
        if (this.changeServeryAvailable != other.changeServeryAvailable) {
            return false;
        }
        if (this.familyAvailable != other.familyAvailable) {
            return false;
        }
        if (this.registrationAvailable != other.registrationAvailable) {
            return false;
        }
        if (this.generalPrintAvailable != other.generalPrintAvailable) {
            return false;
        }
        if (this.orderNote != other.orderNote) {
            return false;
        }
        return true;
    }

    // Raw text from the settingDescription column of the regulationsLink row; null until such a
    // row is read.
    public String getRegulationsLink() {
        return regulationsLink;
    }

    public void setRegulationsLink(String regulationsLink) {
        this.regulationsLink = regulationsLink;
    }

    public boolean isChangeServeryAvailable() {
        return changeServeryAvailable;
    }

    public void setChangeServeryAvailable(boolean changeServeryAvailable) {
        this.changeServeryAvailable = changeServeryAvailable;
    }

    // Fed by the familyAvailable row.
    public boolean isFamilyAvailable() {
        return familyAvailable;
    }

    public void setFamilyAvailable(boolean familyAvailable) {
        this.familyAvailable = familyAvailable;
    }

    // Reports whether tvydejny has more than one row with verejna = 1. Any failure, empty result
    // or other exception, yields true instead of stopping start-up.
    private boolean countMultipleServeries() {
        try {
            Integer serveriesCount = getJdbcTemplate().queryForObject("select count(*) from tvydejny where verejna = 1;", Integer.class);
            // Unboxes the count and tests it against 1. For example, a count of 1 gives false and
            // a count of 3 gives true.
            return serveriesCount > 1;
        } catch (EmptyResultDataAccessException ex) {
            LOGGER.warn("Chyba pri nacitani poctu vydejen.");
            return true;
        } catch (Exception ex) {
            LOGGER.error("Chyba pri nacitani poctu vydejen.", ex);
            return true;
        }
    }

    // Same pattern as countMultipleServeries with the extra showBeforeLogin = 1 condition, so its
    // count can never be higher than that one's.
    private boolean countPublicServeries() {
        try {
            Integer serveriesCount = getJdbcTemplate().queryForObject(
                    "select count(*) from tvydejny where verejna = 1 and showBeforeLogin = 1;", Integer.class);
            return serveriesCount > 1;
        } catch (EmptyResultDataAccessException ex) {
            LOGGER.warn("Chyba pri nacitani poctu vydejen.");
            return true;
        } catch (Exception ex) {
            LOGGER.error("Chyba pri nacitani poctu vydejen.", ex);
            return true;
        }
    }

    // Boxes the primitive flag fixed in init(). The value is the same one isMultipleServeries
    // returns.
    public Boolean hasMultipleServeries() {
        return multipleServeries;
    }

    public Boolean hasMultiplePublicServeries() {
        return multiplePublicServeries;
    }

    public boolean isSplitSoup() {
        return splitSoup;
    }

    public void setSplitSoup(boolean splitSoup) {
        this.splitSoup = splitSoup;
    }

    // Primitive twin of hasMultipleServeries, reading the same field.
    public boolean isMultipleServeries() {
        return multipleServeries;
    }

    // Unboxes the injected wrapper; the value comes only from the mail.enabled property.
    public boolean isMailEnabled() {
        return mailEnabled;
    }

    public boolean isMailNoordersEnabled() {
        return mailNoordersEnabled;
    }

    public boolean isMailNoAnyordersEnabled() {
        return mailNoAnyordersEnabled;
    }

    public boolean isMailNoenoughcreditEnabled() {
        return mailNoenoughcreditEnabled;
    }

    public boolean isMailHistoryreporttaskEnabled() {
        return mailHistoryreporttaskEnabled;
    }

    public boolean isMailPasswordrecoverysendEnabled() {
        return mailPasswordrecoverysendEnabled;
    }

    public boolean isLdapEnabled() {
        return ldapEnabled;
    }

    public boolean isAdEnabled() {
        return adEnabled;
    }

    public boolean isFloatingHelp() {
        return floatingHelp;
    }

    public void setFloatingHelp(boolean floatingHelp) {
        this.floatingHelp = floatingHelp;
    }

    public boolean isAlergensSettingAvaliable() {
        return alergensSettingAvaliable;
    }

    public void setAlergensSettingAvaliable(boolean alergensSettingAvaliable) {
        this.alergensSettingAvaliable = alergensSettingAvaliable;
    }

    public boolean isCheckPasswordTask() {
        return checkPasswordTask;
    }

    public void setCheckPasswordTask(boolean checkPasswordTask) {
        this.checkPasswordTask = checkPasswordTask;
    }

    public boolean isUseSodexo() {
        return useSodexo;
    }

    public void setUseSodexo(boolean useSodexo) {
        this.useSodexo = useSodexo;
    }

    public String getGdprInfo() {
        return gdprInfo;
    }

    public void setGdprInfo(String gdprInfo) {
        this.gdprInfo = gdprInfo;
    }

    public String getDietInfo() {
        return dietInfo;
    }

    public void setDietInfo(String dietInfo) {
        this.dietInfo = dietInfo;
    }

    public boolean isFixPicturesPosition() {
        return fixPicturesPosition;
    }

    public void setFixPicturesPosition(boolean fixPicturesPosition) {
        this.fixPicturesPosition = fixPicturesPosition;
    }

    // Marked @JsonIgnore so the generated password is left out when the bean is serialised to
    // JSON, while server code can still read it.
    @JsonIgnore
    public String getChipPassword() {
        return chipPassword;
    }

    // Returns the wrapper as injected from app.debug; getStylesVersion unboxes it.
    public Boolean isDebugStyles() {
        return debugStyles;
    }

    public String getAppVersion() {
        return appVersion;
    }

    // Builds a suffix for style resources. With debug styles on it is empty; otherwise it is a
    // dash plus the app version, so a version of abc gives -abc.
    public String getStylesVersion() {
        return (isDebugStyles() ? "" : "-".concat(getAppVersion()));
    }

    // Injected from regulation.file and replaceable through the setter below.
    public String getRegulationFileName() {
        return regulationFileName;
    }

    public String getGdprFileName() {
        return gdprFileName;
    }

    public void setGdprFileName(String gdprFileName) {
        this.gdprFileName = gdprFileName;
    }

    public void setRegulationFileName(String regulationFileName) {
        this.regulationFileName = regulationFileName;
    }

    // Injected from rules.file and replaceable through the setter below.
    public String getRulesFileName() {
        return rulesFileName;
    }

    public void setRulesFileName(String rulesFileName) {
        this.rulesFileName = rulesFileName;
    }

    // Fed by the orderNoteAvailable row.
    public boolean isOrderNote() {
        return orderNote;
    }

    public void setOrderNote(boolean orderNote) {
        this.orderNote = orderNote;
    }


    // Fed by the registrationAvailable row.
    public boolean isRegistrationAvailable() {
        return registrationAvailable;
    }

    public void setRegistrationAvailable(boolean registrationAvailable) {
        this.registrationAvailable = registrationAvailable;
    }

    // Fed by the generalPrintAvailable row.
    public boolean isGeneralPrintAvailable() {
        return generalPrintAvailable;
    }

    public void setGeneralPrintAvailable(boolean generalPrintAvailable) {
        this.generalPrintAvailable = generalPrintAvailable;
    }

    // Injected from qr.enabled into a primitive. It is not read from rtr_setting and takes no part
    // in equals or hashCode.
    @Value("${qr.enabled}")
    private boolean qrEnabled;

    public boolean isQrEnabled() {
        return qrEnabled;
    }

    public void setQrEnabled(boolean qrEnabled) {
        this.qrEnabled = qrEnabled;
    }
}
