/*
 * Reads lookup data with JdbcTemplate: audit types and allergens localized by language code, and
 * whether an active status row blocks a given outlet and category.
 */
package cz.tortalin.zw.icant.db;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.support.JdbcDaoSupport;

import universalrouter.user.User;

public class BaseTablesDao extends JdbcDaoSupport implements TablesDao {
    @Override
    public List<Map<String, Object>> getAuditTypes(User user) {
        // Only rows whose language equals the user's locale language are returned.
        return getJdbcTemplate().queryForList("select auditType, auditTxt from rtr_audit_type where language = ?", user.getLocale().getLanguage());
    }

    @Override
    public List<Map<String, Object>> getAlergens(String localeLanguage) {
        // The language filter sits in the join condition, so every allergen appears. Its name and
        // description fall back to the base table when no translation exists, and rows are ordered
        // by number then letter.
        return getJdbcTemplate().queryForList("SELECT IFNULL(alergeny_lang.text, alergeny.nazev) as nazev, " +
                        "IFNULL(alergeny_lang.popis, alergeny.popis) as popis, cislo, pismeno, alergeny.id from alergeny " +
                        "LEFT JOIN alergeny_lang ON alergeny.id = alergeny_lang.id_alergen and language = ? " +
                        "order by cislo, pismeno",
                localeLanguage);
    }

    @Override
    public boolean isStatusBlocked(int vydejnaId, int kategorieId) {
        // An id of 0 matches every outlet or category, and a NULL TimeTo never expires once TimeFrom has come. Any
        // matching active row blocks.
        int count = getJdbcTemplate().queryForObject("SELECT count(*) FROM rtr_status WHERE status = 1 AND (vydejna_id = ? OR vydejna_id = 0) AND (kategorie_id = ? OR kategorie_id = 0) AND (NOW() BETWEEN TimeFrom AND TimeTo OR TimeTo IS NULL AND TimeFrom <= NOW())", Integer.class, vydejnaId, kategorieId);
        // Any count above zero means blocked.
        return count > 0;
    }
}
