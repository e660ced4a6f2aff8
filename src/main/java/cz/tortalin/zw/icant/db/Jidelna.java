/*
 * Holds a set of name, address, registration, contact and bank strings, and renders them either as
 * an HTML fragment or as a JSON object. Most getters replace a null or empty value with a
 * placeholder. Both renderers read through those getters, so blank fields show the placeholder
 * instead of nothing. The constructor fills three fields, and the rest stay null until their
 * setters run.
 */
package cz.tortalin.zw.icant.db;

import com.fasterxml.jackson.annotation.JsonRawValue;
import com.fasterxml.jackson.annotation.JsonValue;
import com.nimbusds.jose.shaded.json.JSONObject;

import org.apache.commons.lang.StringUtils;

public class Jidelna {

    /**
     * Line break added after each rendered line in getHtmlString.
     */
    private static final String BR = "<br/>";
    /**
     * Non-breaking space that joins the post code to the city and each label to its value.
     */
    private static final String NBSP = "&nbsp;";
    /**
     * Placeholder returned by most getters when the field is null or empty.
     */
    private static final String UNKNOWN = "nezadáno";

    private String nazev;
    private String ulice;
    private String mesto;
    private String psc;
    private String ico;
    private String dic;
    private String mail;
    private String telefone;
    private String pracovnik;
    private String kodBanky;
    private String nazevBanky;
    private String cisloUctu;

    /**
     * Fields not set here stay null, so their guarded getters return the placeholder until a
     * setter supplies a value.
     */
    public Jidelna(String nazev, String ulice, String mesto){
        this.nazev = nazev;
        this.ulice = ulice;
        this.mesto = mesto;
    }

    public String getNazev() {
        // StringUtils.isEmpty is true for null and for an empty string but not for whitespace, so
        // a single space is returned as it is.
        if (StringUtils.isEmpty(nazev)) return UNKNOWN;
        return nazev;
    }

    public void setNazev(String nazev) {
        this.nazev = nazev;
    }

    public String getUlice() {
        if (StringUtils.isEmpty(ulice)) return UNKNOWN;
        return ulice;
    }

    public void setUlice(String ulice) {
        this.ulice = ulice;
    }

    public String getMesto() {
        if (StringUtils.isEmpty(mesto)) return UNKNOWN;
        return mesto;
    }

    public void setMesto(String mesto) {
        this.mesto = mesto;
    }

    public String getPsc() {
        if (StringUtils.isEmpty(psc)) return UNKNOWN;
        return psc;
    }

    public void setPsc(String psc) {
        this.psc = psc;
    }

    public String getIco() {
        if (StringUtils.isEmpty(ico)) return UNKNOWN;
        return ico;
    }

    public void setIco(String ico) {
        this.ico = ico;
    }

    public String getDic() {
        // Unlike the other guarded getters, an empty value here yields its own fixed text instead
        // of the shared placeholder.
        if (StringUtils.isEmpty(dic)) return "Není plátce DPH";
        return dic;
    }

    public void setDic(String dic) {
        this.dic = dic;
    }

    public String getMail() {
        if (StringUtils.isEmpty(mail)) return UNKNOWN;
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public String getTelefone() {
        if (StringUtils.isEmpty(telefone)) return UNKNOWN;
        return telefone;
    }

    public void setTelefone(String telefone) {
        this.telefone = telefone;
    }

    /**
     * The worker and bank getters have no placeholder and return null when the field is unset.
     */
    public String getPracovnik() {
        return pracovnik;
    }

    public void setPracovnik(String pracovnik) {
        this.pracovnik = pracovnik;
    }

    public String getKodBanky() {
        return kodBanky;
    }

    public void setKodBanky(String kodBanky) {
        this.kodBanky = kodBanky;
    }

    public String getNazevBanky() {
        return nazevBanky;
    }

    public void setNazevBanky(String nazevBanky) {
        this.nazevBanky = nazevBanky;
    }

    public String getCisloUctu() {
        return cisloUctu;
    }

    public void setCisloUctu(String cisloUctu) {
        this.cisloUctu = cisloUctu;
    }

    @Override
    public String toString() {
        // Reads the fields directly rather than through the getters, so an unset city or name
        // prints as null instead of the placeholder.
        return "{" +
                "mesto: " + mesto +
                ", nazev: " + nazev +
                '}';
    }

    public String getHtmlString() {
        StringBuilder sb = new StringBuilder();
        // Builds one line per item, each ended by BR, with the post code and city sharing a line.
        // For example, with only name A and city B set, it gives A, then the placeholder, then the
        // placeholder, a non-breaking space and B.
        sb.append(getNazev()).append(BR)
                .append(getUlice()).append(BR)
                .append(getPsc()).append(NBSP)
                .append(getMesto()).append(BR)
                .append("IČ: ").append(NBSP)
                .append(getIco()).append(BR)
                .append("DIČ: ").append(NBSP).append(getDic())
                .append(BR)
                .append("e-mail: ").append(getMail()).append(BR)
                .append("telefon: ").append(NBSP).append(getTelefone())
                .append(BR);
        return sb.toString();
    }

    /**
     * With JsonValue, Jackson serializes the whole object as this method's result, and
     * JsonRawValue makes it write that string verbatim as JSON rather than as a quoted string.
     */
    @JsonValue
    @JsonRawValue
    public String toJson() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("name", getNazev());
        jsonObject.put("street", getUlice());
        jsonObject.put("postCode", getPsc());
        jsonObject.put("city", getMesto());
        jsonObject.put("ico", getIco());
        jsonObject.put("dic", getDic());
        jsonObject.put("email", getMail());
        jsonObject.put("phone", getTelefone());
        // Account number and bank code are joined with a slash and get no placeholder. Java string
        // concatenation writes null for an unset part, so with neither set the value is null/null.
        jsonObject.put("bankAccount", getCisloUctu()+"/"+getKodBanky());
        return jsonObject.toString();
    }
}
