/*
 * Stand-in for the user bean of the maker's library "universalrouter", which no registry serves.
 * It holds exactly the properties that the canteen classes call, and nothing else.
 */
package universalrouter.user;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.Map;

public class User {

    private int id;
    private String firstName;
    private String lastName;
    private String login;
    private String password;
    private String passwordcurrent;
    private String passwordsecond;
    private String loginInformation;
    private String email;
    private String mobil;
    private String role;
    private int vydejna;
    private String vydejnaName;
    private boolean saveVydejna;
    private boolean fixVydejna;
    private int kategorie;
    private boolean kontrolovatKredit;
    private double maxKredit;
    private double zustatekKreditu;
    private boolean hromadny;
    private long timeStamp;
    private long lastOperationTime;
    private int vlastnostChodu;
    private int velikostPorce;
    private int specialniPravidlo;
    private boolean onlyOneMessPerMeal;
    private String evidenceNumber;
    private boolean inkaso;
    private BigDecimal inkasoMin;
    private BigDecimal inkasoMax;
    private String cisloUctu;
    private String mesto;
    private String ulice;
    private String psc;
    private Locale locale;
    private String homePage;
    private String lastLogin;
    private Map<String, Object> preferences;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPasswordcurrent() {
        return passwordcurrent;
    }

    public void setPasswordcurrent(String passwordcurrent) {
        this.passwordcurrent = passwordcurrent;
    }

    public String getPasswordsecond() {
        return passwordsecond;
    }

    public void setPasswordsecond(String passwordsecond) {
        this.passwordsecond = passwordsecond;
    }

    public String getLoginInformation() {
        return loginInformation;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobil() {
        return mobil;
    }

    public void setMobil(String mobil) {
        this.mobil = mobil;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public int getVydejna() {
        return vydejna;
    }

    public void setVydejna(int vydejna) {
        this.vydejna = vydejna;
    }

    public String getVydejnaName() {
        return vydejnaName;
    }

    public void setVydejnaName(String vydejnaName) {
        this.vydejnaName = vydejnaName;
    }

    public boolean isSaveVydejna() {
        return saveVydejna;
    }

    public void setSaveVydejna(boolean saveVydejna) {
        this.saveVydejna = saveVydejna;
    }

    public boolean isFixVydejna() {
        return fixVydejna;
    }

    public void setFixVydejna(boolean fixVydejna) {
        this.fixVydejna = fixVydejna;
    }

    public int getKategorie() {
        return kategorie;
    }

    public void setKategorie(int kategorie) {
        this.kategorie = kategorie;
    }

    public boolean isKontrolovatKredit() {
        return kontrolovatKredit;
    }

    public void setKontrolovatKredit(boolean kontrolovatKredit) {
        this.kontrolovatKredit = kontrolovatKredit;
    }

    public double getMaxKredit() {
        return maxKredit;
    }

    public void setMaxKredit(double maxKredit) {
        this.maxKredit = maxKredit;
    }

    public double getZustatekKreditu() {
        return zustatekKreditu;
    }

    public void setZustatekKreditu(double zustatekKreditu) {
        this.zustatekKreditu = zustatekKreditu;
    }

    public boolean isHromadny() {
        return hromadny;
    }

    public void setHromadny(boolean hromadny) {
        this.hromadny = hromadny;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public long getLastOperationTime() {
        return lastOperationTime;
    }

    public void setLastOperationTime(long lastOperationTime) {
        this.lastOperationTime = lastOperationTime;
    }

    public int getVlastnostChodu() {
        return vlastnostChodu;
    }

    public void setVlastnostChodu(int vlastnostChodu) {
        this.vlastnostChodu = vlastnostChodu;
    }

    public int getVelikostPorce() {
        return velikostPorce;
    }

    public void setVelikostPorce(int velikostPorce) {
        this.velikostPorce = velikostPorce;
    }

    public int getSpecialniPravidlo() {
        return specialniPravidlo;
    }

    public void setSpecialniPravidlo(int specialniPravidlo) {
        this.specialniPravidlo = specialniPravidlo;
    }

    public boolean isOnlyOneMessPerMeal() {
        return onlyOneMessPerMeal;
    }

    public String getEvidenceNumber() {
        return evidenceNumber;
    }

    public void setEvidenceNumber(String evidenceNumber) {
        this.evidenceNumber = evidenceNumber;
    }

    public boolean isInkaso() {
        return inkaso;
    }

    public void setInkaso(boolean inkaso) {
        this.inkaso = inkaso;
    }

    public BigDecimal getInkasoMin() {
        return inkasoMin;
    }

    public void setInkasoMin(BigDecimal inkasoMin) {
        this.inkasoMin = inkasoMin;
    }

    public BigDecimal getInkasoMax() {
        return inkasoMax;
    }

    public void setInkasoMax(BigDecimal inkasoMax) {
        this.inkasoMax = inkasoMax;
    }

    public String getCisloUctu() {
        return cisloUctu;
    }

    public void setCisloUctu(String cisloUctu) {
        this.cisloUctu = cisloUctu;
    }

    public String getMesto() {
        return mesto;
    }

    public void setMesto(String mesto) {
        this.mesto = mesto;
    }

    public String getUlice() {
        return ulice;
    }

    public void setUlice(String ulice) {
        this.ulice = ulice;
    }

    public String getPsc() {
        return psc;
    }

    public void setPsc(String psc) {
        this.psc = psc;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public String getHomePage() {
        return homePage;
    }

    public void setHomePage(String homePage) {
        this.homePage = homePage;
    }

    public String getLastLogin() {
        return lastLogin;
    }

    public void setLastLogin(String lastLogin) {
        this.lastLogin = lastLogin;
    }

    public Map<String, Object> getPreferences() {
        return preferences;
    }

    public void setPreferences(Map<String, Object> preferences) {
        this.preferences = preferences;
    }
}
