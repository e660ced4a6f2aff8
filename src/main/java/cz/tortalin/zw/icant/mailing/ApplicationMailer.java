package cz.tortalin.zw.icant.mailing;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.mail.MailException;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;

/**
 * Sends the application's mail through the SMTP server of the settings.
 */
public class ApplicationMailer {

	private static final Log logger = LogFactory.getLog(ApplicationMailer.class);

	@Autowired
	private JavaMailSender mailSender;

	@Value("${mail.from}")
	private String from;

	@Value("${app.externalUrl}")
	private String url;

	/**
	 * Mails the link that verifies the registration e-mail; true when it was sent.
	 */
	public boolean registrationVerificationSendTask(String email, String token) {
		return send(email, "Ověření e-mailové adresy", "Pro ověření e-mailové adresy otevřete odkaz: "
				+ url + "/registration/verify?token=" + token + "&email=" + email);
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
		try {
			mailSender.send(message);
			return true;
		} catch (MailException ex) {
			logger.error("Nepodařilo se odeslat e-mail na " + email, ex);
			return false;
		}
	}
}
