/*
 * Reads the canteen's identity and bank details from tjidelna and copies them into a Jidelna.
 */
package cz.tortalin.zw.icant.db;

import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.jdbc.support.rowset.SqlRowSet;

/**
 * Reads the canteen's identity and bank account from the database.
 */
public class GlobalCanteenService extends JdbcDaoSupport {

    /**
     * Returns null when the canteen is not set up.
     */
    public Jidelna getInfoOnJidelna() {
        // LIMIT 1 with ORDER BY jidelna_id reads only the row with the lowest id. Any further rows
        // are ignored.
        SqlRowSet row = getJdbcTemplate().queryForRowSet("SELECT * FROM tjidelna ORDER BY jidelna_id LIMIT 1");
        if (!row.next()) {
            return null;
        }
        // nazev, ulice and mesto go through the constructor and the rest through setters. A NULL
        // column comes through as null.
        Jidelna jidelna = new Jidelna(row.getString("nazev"), row.getString("ulice"), row.getString("mesto"));
        jidelna.setPsc(row.getString("psc"));
        jidelna.setIco(row.getString("ico"));
        jidelna.setDic(row.getString("dic"));
        jidelna.setMail(row.getString("mail"));
        jidelna.setTelefone(row.getString("telefon"));
        jidelna.setPracovnik(row.getString("pracovnik"));
        jidelna.setKodBanky(row.getString("kodBanky"));
        jidelna.setNazevBanky(row.getString("nazevBanky"));
        jidelna.setCisloUctu(row.getString("cisloUctu"));
        return jidelna;
    }
}
