/*
 * Inserts one audit row per call into rtr_statistics and stamps it with the database's current
 * time. AuditType names the type ids that callers pass on as typeId.
 */
package cz.tortalin.zw.icant.functions;

import org.springframework.jdbc.core.support.JdbcDaoSupport;

/**
 * Writes the audit trail into rtr_statistics.
 */
public class AuditFunction extends JdbcDaoSupport {

    public enum AuditType {
        SETTING(2),
        LOGIN(7),
        PASSWORD_RECOVERY(8);

        private final int typeId;

        AuditType(int typeId) {
            this.typeId = typeId;
        }

        public int getTypeId() {
            return typeId;
        }
    }

    /**
     * typeId is a raw int, so any id is written, not only the three enum values.
     */
    public void audit(int stravnikId, int typeId, String message) {
        getJdbcTemplate().update("INSERT INTO rtr_statistics (stravnik_id, type, date, message) VALUES (?, ?, NOW(), ?)", stravnikId, typeId, message);
    }
}
