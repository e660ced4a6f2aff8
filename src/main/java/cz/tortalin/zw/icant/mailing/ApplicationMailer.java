/*
 * Sends plain-text mail through Spring's JavaMailSender, always from the configured sender
 * address, with links built on the application's external URL. Every message goes through send,
 * which turns a MailException into a logged false, so callers get a success flag instead of an
 * exception. The scheduled job reads the pending password-recovery recipients from MailingDao and
 * fetches each one's reset token through UserDao. It then marks each request as succeeded or
 * failed.
 */
package cz.tortalin.zw.icant.mailing;

import cz.tortalin.zw.icant.db.CanteenSetting;
import cz.tortalin.zw.icant.db.UserDao;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.mail.MailException;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.scheduling.annotation.Scheduled;

/**
 * Sends the application's mail through the SMTP server of the settings.
 */
public class ApplicationMailer {

	private static final Log logger = LogFactory.getLog(ApplicationMailer.class);

	@Autowired
	private JavaMailSender mailSender;

	@Autowired
	private CanteenSetting globalSetting;

	@Autowired
	private MailingDao mailingDao;

	@Autowired
	private UserDao userDao;

	@Value("${mail.from}")
	private String from;

	@Value("${app.externalUrl}")
	private String url;

	/**
	 * Mails the link that verifies the registration e-mail; true when it was sent.
	 */
	public boolean registrationVerificationSendTask(String email, String token) {
		// The link is the external URL plus /registration/verify, with token and email as query
		// parameters exactly as given. RegistrationServiceTest checks this exact form.
		return send(email, "Ověření e-mailové adresy", "Pro ověření e-mailové adresy otevřete odkaz: "
				+ url + "/registration/verify?token=" + token + "&email=" + email);
	}

	/**
	 * Mails the reset page's link to each member with a pending password recovery request and
	 * closes the request; one without a valid token (a marker string instead) is closed as failed.
	 */
	@Scheduled(fixedDelay = 60000)
	public void passwordRecoverySendTask() {
		// Both settings must be on. Otherwise the pending requests stay untouched until a later
		// run finds them enabled.
		if (!globalSetting.isMailEnabled() || !globalSetting.isMailPasswordrecoverysendEnabled()) {
			return;
		}
		int templateId = MailingTemplate.PASSWORD_RECOVERY_SEND.getTemplateId();
		for (Integer stravniciId : mailingDao.getUsersForPasswordRecoverySend()) {
			// The requests and tokens are kept by Stravnik_Id, the recipients are listed by stravnici_id.
			int stravnikId = userDao.getUserById(0, stravniciId).getId();
			String token = userDao.getPasswordResetToken(stravnikId);
			// The marker check runs first, so no mail goes out for either marker value. Such a
			// request is marked failed in the same way as a mail that could not be delivered.
			boolean sent = !"UserInvalid".equals(token) && !"InternalErrorWhileGettingTokenReportPlease".equals(token)
					&& send(mailingDao.getUserMailById(stravniciId), "Obnovení hesla",
							"Pro nastavení nového hesla otevřete do 24 hodin odkaz: " + url + "/faces/passwordReset.jsp?token=" + token);
			if (sent) {
				mailingDao.markMailAsSentSuccess(stravnikId, templateId);
			} else {
				mailingDao.markMailAsSentFailed(stravnikId, templateId);
			}
		}
	}

	public boolean sendGeneralMail(String text, String email, String subject) {
		return send(email, subject, text);
	}

	private boolean send(String email, String subject, String text) {
		SimpleMailMessage message = new SimpleMailMessage();
		message.setFrom(from);
		message.setTo(email);
		message.setSubject(subject);
		message.setText(text);
		// Only MailException is caught here. Any other runtime exception from the sender reaches
		// the caller.
		try {
			mailSender.send(message);
			return true;
		} catch (MailException ex) {
			logger.error("Nepodařilo se odeslat e-mail na " + email, ex);
			return false;
		}
	}
}
