/*
 * Lookups for audit types, allergens by language, and whether a vydejna and kategorie pair is
 * blocked.
 */
package cz.tortalin.zw.icant.db;

import java.util.List;
import java.util.Map;

import universalrouter.user.User;

public interface TablesDao {
    List<Map<String, Object>> getAuditTypes(User user);

    List<Map<String, Object>> getAlergens(String localeLanguage);

    boolean isStatusBlocked(int vydejnaId, int kategorieId);

}
