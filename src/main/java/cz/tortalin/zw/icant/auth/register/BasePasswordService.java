/*
 * Changes and checks a canteen user's password against the StravnikPassword column of
 * tstravnicistat, stores a pair of user ids as linked family accounts, and runs a timed job that
 * re-encodes stored passwords with BCrypt. passwordSaveSetting and validatePassword apply the same
 * checks in the same order: the current password (skipped when verified is true), then the new and
 * repeated password being equal, then the minimal length. Both read the stored value first, so a
 * user whose column is null fails before any other check.
 */
package cz.tortalin.zw.icant.auth.register;

import cz.tortalin.zw.icant.auth.CanteenUser;
import cz.tortalin.zw.icant.auth.PasswordEncoderWrapper;
import cz.tortalin.zw.icant.db.CanteenSetting;
import cz.tortalin.zw.icant.functions.AuditFunction;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.jdbc.support.rowset.SqlRowSet;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;

public class BasePasswordService extends JdbcDaoSupport implements PasswordService {

	private static final Log logger = LogFactory.getLog(BasePasswordService.class);

	/**
	 * Injected from app.security.minimalPasswordLength; both passwordSaveSetting and
	 * validatePassword reject a new password shorter than this.
	 */
	@Value("${app.security.minimalPasswordLength}")
	private int minimalPasswordLength;

	@Autowired
	private AuditFunction auditFunction;

	@Autowired
	@Qualifier("localizationSource")
	ResourceBundleMessageSource messages;

	@Autowired
	private PasswordEncoder passwordEncoder;

	@Autowired
	private CanteenSetting canteenSetting;

	/**
	 * Delegates with verified false, so the caller must put the current password in
	 * passwordcurrent.
	 */
	@Override
	public String passwordSaveSetting(CanteenUser user) {
		return passwordSaveSetting(user, false);
	}

	@Override
	public String passwordSaveSetting(CanteenUser user, boolean verified) {
		try {
			String currentPass;
			String sql = "select StravnikPassword from tstravnicistat WHERE Stravnik_Id = ?";
			currentPass = getJdbcTemplate().queryForObject(
					sql,
					new Object[] { user.getId() },
					String.class);

			// queryForObject throws when no row exists for the id; the catch below then returns
			// the same errorPasswordChangeFailed message as a null stored password.
			if (currentPass == null) return messages.getMessage("errorPasswordChangeFailed", new Object[]{}, user.getLocale());

			// Only the first failing check is reported: with a minimal length of 8, a correct
			// current password and the pair "abc12"/"abc12", the result is errorMinLenghtPassword.
			if (!verified && !passwordEncoder.matches(user.getPasswordcurrent(), currentPass)) {
				return messages.getMessage("errorMustBeSamePassword", new Object[]{}, user.getLocale());

			} else if (!user.getPassword().equals(user.getPasswordsecond())) {
				return messages.getMessage("errorMustBeBothSamePasswords", new Object[]{}, user.getLocale());
			} else if (user.getPassword().length() < minimalPasswordLength) {
				return messages.getMessage("errorMinLenghtPassword", new Object[]{}, user.getLocale());

			} else {

				// zmenenyUdaje is set to 1 together with the newly encoded password, the same flag
				// the scheduled re-encoding sets.
				sql = "update tstravnicistat SET zmenenyUdaje = 1, StravnikPassword = ? WHERE Stravnik_Id=?";
				String password = passwordEncoder.encode(user.getPassword());
				getJdbcTemplate().update(sql, new Object[] {password, user.getId()});
				String log = "***NASTAVENI*** Změněno heslo uzivatelem:" + user.getInfoForDebug();
				auditFunction.audit(user.getId(), AuditFunction.AuditType.SETTING.getTypeId(), log);
				logger.info(log);
				return messages.getMessage("successPasswordChange", new Object[]{}, user.getLocale());
			}
		} catch (Exception ex) {
			// Any exception in the steps above, including a null new password reaching equals or
			// length, is logged and turned into the generic failure message rather than
			// propagating.
			logger.error("Chyba při změně hesla. " + ex, ex);
			return messages.getMessage("errorPasswordChangeFailed", new Object[]{}, user.getLocale());
		}
	}

	@Override
	public boolean validatePassword(CanteenUser user, boolean verified) {
		// Runs the same checks as passwordSaveSetting without writing anything; there is no catch
		// here, so a missing row or a null new password reaches the caller as an exception.
		String currentPass;
		String sql = "select StravnikPassword from tstravnicistat WHERE Stravnik_Id = ?";

		currentPass = getJdbcTemplate().queryForObject(
				sql,
				new Object[]{user.getId()},
				String.class);

		if (currentPass == null) return false;

		if (verified || passwordEncoder.matches(user.getPasswordcurrent(), currentPass)) {
			//passwordcurrent ok, validate the rest of the form

			if (!user.getPassword().equals(user.getPasswordsecond())) {
				return false;
			} else if (user.getPassword().length() < minimalPasswordLength) {
				return false;
			}
			return true;
		} else {
			return false; //bad passwordcurrent
		}
	}

	@Override
	public void joinAccounts(Integer userId, Integer joinUserId) {
			// Stores the pair in the given order, with userId in stravnik1_id and joinUserId in
			// stravnik2_id.
			getJdbcTemplate().update("INSERT INTO ic_family_accounts (stravnik1_id, stravnik2_id) values (?, ?)", new Object[] {userId, joinUserId});
	}

	/**
	 * Starts again 60000 ms after the previous run finishes. It does work only when the
	 * check-password setting is on and the injected encoder is a PasswordEncoderWrapper around a
	 * BCryptPasswordEncoder.
	 */
	@Override
	@Scheduled(fixedDelay = 60000)
	public void checkPasswordEncoding() {
		if (canteenSetting.isCheckPasswordTask() && passwordEncoder instanceof PasswordEncoderWrapper &&
				((PasswordEncoderWrapper) passwordEncoder).getPasswordEncoder() instanceof BCryptPasswordEncoder) {
			// Selects at most 25 rows per run whose value is not 60 characters long and does not
			// match the BCrypt pattern, so a backlog is converted over successive runs; converted
			// rows match the pattern and drop out of later selections.
			String sql = "select Stravnik_Id, StravnikPassword from tstravnicistat where LENGTH(StravnikPassword) <> 60 and StravnikPassword NOT REGEXP '\\$2.\\$[0-9]{2}\\$.{53}' limit 25";
			SqlRowSet list = getJdbcTemplate().queryForRowSet(sql);
			while (list.next()) {
				String originalPassword = list.getString("StravnikPassword");
				// The stored value itself is passed to the encoder, so the new hash verifies
				// against whatever string was previously in the column.
				String encodedPassword = passwordEncoder.encode(originalPassword);
				Integer stravnikId = list.getInt("Stravnik_Id");
				getJdbcTemplate().update("update tstravnicistat set zmenenyUdaje = 1, StravnikPassword = ? where stravnik_id = ?",
						new Object[]{encodedPassword, stravnikId});
				logger.info("Heslo uživatele stravnik_id: " + stravnikId + " bylo převedeno do formátu BCrypt.");
			}
		}
	}

	public int getMinimalPasswordLength() {
		return minimalPasswordLength;
	}

	public void setMinimalPasswordLength(int minimalPasswordLength) {
		this.minimalPasswordLength = minimalPasswordLength;
	}
}
