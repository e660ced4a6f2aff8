/*
 * Keeps registration state in ic_registration_data and reads registration periods and public
 * serveries through the JdbcTemplate that JdbcDaoSupport builds from the injected DataSource.
 * requestEmailVerification creates or refreshes a row for an address and token.
 * confirmEmailVerification stamps it verified within one hour of the last send,
 * checkEmailVerification tests that stamp, and saveRegistrationData fills the form data only after
 * it. Apart from requestEmailVerification, every method logs a DataAccessException and answers
 * false or an empty list instead of throwing.
 */
package cz.tortalin.zw.app;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.stereotype.Repository;

@Repository
public class BaseRegistrationDao extends JdbcDaoSupport implements RegistrationDao {
	
	private static final Log LOGGER = LogFactory.getLog(BaseRegistrationDao.class);

	/**
	 * setDataSource makes JdbcDaoSupport create the JdbcTemplate, so it must run before any
	 * getJdbcTemplate() call, which constructor injection guarantees.
	 */
	@Autowired
	public BaseRegistrationDao(DataSource dataSource) {
		setDataSource(dataSource);
	}

	@Override
	public void requestEmailVerification(String email, String token) {
		try {
			// The token fills both reg_uuid and token on insert and token again in the update
			// branch, so four parameters are bound. On a key collision the row keeps its created
			// time but gets the new token and a fresh email_sent, restarting the one-hour
			// confirmation window.
			getJdbcTemplate().update("INSERT INTO ic_registration_data (email, reg_uuid, token, created, email_sent) values (?, ?, ?, NOW(), NOW()) ON DUPLICATE KEY UPDATE token = ?, email_sent = NOW()", new Object[] { email, token, token, token });
		} catch (DataAccessException exception) {
			LOGGER.error("Chyba při verifikaci registračního e-mailu", exception);
			throw exception;
		}
	}
	
	@Override
	public boolean confirmEmailVerification(String email, String token) {
		try {
			// True only when exactly one row matches and email_sent is within the last hour: sent
			// at 10:00, confirmed at 10:59 gives true, at 11:01 false. email_verified is not
			// tested, so a second confirmation inside the window also returns true.
			return getJdbcTemplate().update("UPDATE ic_registration_data set email_verified = NOW() WHERE email = ? and token = ? and email_sent > date_add(now(), interval -1 hour)", new Object[] { email, token }) == 1;
		} catch (DataAccessException exception) {
			LOGGER.error("Chyba při verifikaci registračního e-mailu", exception);
		}
		return false;
	}
	
	@Override
	public boolean saveRegistrationData(String email, String token, String data, Integer regperId, Integer stravnikId) {
		try {
			// Rows whose email is not yet verified are not matched, so the update touches zero
			// rows and the method returns false.
			return getJdbcTemplate().update("UPDATE ic_registration_data set data = ?, accepted = NOW(), regper_id = ?, stravnik_id = ? WHERE email = ? and token = ? and email_verified is not null", new Object[] { data, regperId, stravnikId, email, token }) == 1;
		} catch (DataAccessException exception) {
			LOGGER.error("Chyba při ukládání registračních dat", exception);
		}
		return false;
	}
	
	@Override
	public boolean checkEmailVerification(String email, String token) {
		try {
			// A NULL email_verified fails the comparison, so unverified rows are not counted, and
			// only a count of exactly one gives true.
			return getJdbcTemplate().queryForObject("SELECT COUNT(*) FROM ic_registration_data WHERE email = ? and token = ? and email_verified < NOW()", Integer.class, new Object[] { email, token}) == 1;
		} catch (DataAccessException exception) {
			LOGGER.error("Chyba při verifikaci registračního e-mailu", exception);
		}
		return false;
	}

	@Override
	public List<Map<String, Object>> getActiveRegistrationPeriod() {
		try {
			// Active means started today or earlier and ending today or later or never; with
			// ascending order in MySQL, rows with NULL dateTo sort first.
			final String sql = "select regper_id, period_name, firstOrderDate, dateTo from ic_registration_period WHERE dateFrom <= CURDATE() AND ((dateTo >= CURDATE()) OR (dateTo IS NULL)) ORDER BY dateTo, dateFrom";
			return getJdbcTemplate().queryForList(sql);
		} catch (DataAccessException exception) {
			LOGGER.error("Chyba při získávání aktivních registračních období", exception);
		}
		return new ArrayList<>();
	}
	
	@Override
	public boolean isActiveRegistrationPeriod(Integer regperId) {
		try {
			final String sql = "select COUNT(*) from ic_registration_period WHERE regper_id = ? and dateFrom <= CURDATE() AND ((dateTo >= CURDATE()) OR (dateTo IS NULL))";
			return (getJdbcTemplate().queryForObject(sql, Integer.class, new Object[] { regperId }) == 1);
		} catch (DataAccessException exception) {
			LOGGER.error("Chyba při kontrole aktivního registračního období", exception);
		}
		return false;
	}

	@Override
	public List<Map<String, Object>> getPublicServeries() {
		try {
			final String sql = "SELECT vydejna_id, vydejnaTxt from tvydejny WHERE tvydejny.verejna = 1 GROUP BY vydejna_id, vydejnaTxt ORDER BY VydejnaTxt";
			return getJdbcTemplate().queryForList(sql);
		} catch (DataAccessException exception) {
			LOGGER.error("Chyba při získávání aktivních registračních období", exception);
		}
		return new ArrayList<>();
	}

}
