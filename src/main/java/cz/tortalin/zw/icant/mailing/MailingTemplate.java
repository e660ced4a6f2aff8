/*
 * Lists the mail kinds with a name and the numeric id stored as template_id in
 * ic_sendmail_request; the ids run 1 to 7, then 11.
 */
package cz.tortalin.zw.icant.mailing;

public enum MailingTemplate {
	NO_ORDERS("noOrdersMailing", 1),
	KREDIT_SEND("noEnoughCredit", 2),
	HISTORY_REPORT("historyReport", 3),
	PASSWORD_SEND("passwordSend", 4),
	PASSWORD_RECOVERY_SEND("passwordRecoverySend", 5),
	GENERAL_MAIL("generalMail", 6),
	REGISTRATION("registration", 7),
	NO_ANY_ORDER("noAnyOrdersMailing", 11);

	private String templateName;
	private Integer templateId;

	private MailingTemplate(String templateName, Integer templateId) {
		this.templateName = templateName;
		this.templateId = templateId;
	}

	public Integer getTemplateId() {
		return templateId;
	}

	public String getTemplateName() {
		return templateName;
	}

	/**
	 * Returns the name, so string concatenation in SQL, as in BaseMailingDao, yields the
	 * preference settingKey.
	 */
	@Override
	public String toString() {
		return templateName;
	}
}
