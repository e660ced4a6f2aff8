/*
 * Drives a JSF password-recovery flow. recoverPasswordAction creates a recovery token for a user
 * name and queues a recovery e-mail; passwordSaveSettingAction later sets a new password for the
 * user that token belongs to. The token comes in through the setter or through attrListener, and
 * one of them must run before the save action reads it. Both actions return their result text and
 * also add it as a FacesMessage on passwordSetting:errorMessage.
 */
package cz.tortalin.zw.icant.auth.register;

import cz.tortalin.zw.icant.auth.CanteenUser;
import cz.tortalin.zw.icant.db.UserDao;
import cz.tortalin.zw.icant.functions.AuditFunction;
import cz.tortalin.zw.icant.mailing.MailingDao;
import cz.tortalin.zw.icant.mailing.MailingTemplate;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public class PasswordRecoveryService {

    private static final Log logger = LogFactory.getLog(PasswordRecoveryService.class);

    private String username;

    private String recoveryToken;

    private String newPassword;

    private String newPasswordConfirmation;

    @Autowired
    private UserDao userDao;

    @Autowired
    private MailingDao mailingDao;

    @Autowired
    private AuditFunction auditFunction;

    @Autowired
    private PasswordService passwordService;

    /**
     * Read from mail.enabled and mail.passwordrecoverysend.enabled; in this class these values are
     * only returned by their getters.
     */
    @Value("${mail.enabled}")
    private boolean mailEnabled;

    @Value("${mail.passwordrecoverysend.enabled}")
    private boolean passwordRecoveryEnabled;

    /**
     * Takes the recoveryToken attribute of the component that fired the event, replacing any token
     * set earlier.
     */
    public void attrListener(ActionEvent event) {
        recoveryToken = (String) event.getComponent().getAttributes().get("recoveryToken");
    }

    public String passwordSaveSettingAction() {
        final String result;

        // A null id means the token maps to no user, and no password is changed.
        Integer stravniciId = userDao.getUserByToken(recoveryToken);
        if (stravniciId == null) {
            result = "Vaše heslo nebylo možné změnit, protože token pro obnovu hesla již není validní. Na přihlašovací obrazovce zvolte volbu Obnovení přihlašovacích údajů.";
        } else {
            CanteenUser user = userDao.getUserById(0, stravniciId);

            // The loaded password goes into passwordcurrent, but verified is true in both service
            // calls, so the current-password check is skipped.
            user.setPasswordcurrent(user.getPassword());
            user.setPassword(newPassword);
            user.setPasswordsecond(newPasswordConfirmation);

            // The returned message comes from the save. validatePassword is called separately
            // because the message text alone does not show whether the save succeeded.
            result = passwordService.passwordSaveSetting(user, true);

            // validate the entered passwords before they are masked
            if (passwordService.validatePassword(user, true)) {
                // Tokens are invalidated only when the new pair matches and meets the minimal
                // length, so a rejected attempt leaves the token usable for another try.
                userDao.invalidateTokens(user);
            }

            // Masks all three fields on the loaded user only after both service calls, which
            // compare and measure the real values.
            user.setPassword("***hidden***");
            user.setPasswordcurrent("***hidden***");
            user.setPasswordsecond("***hidden***");
        }

        FacesContext.getCurrentInstance().addMessage("passwordSetting:errorMessage", new FacesMessage(result));
        return result;
    }

    public String recoverPasswordAction() {
        String result = "Na vaši e-mailovou adresu jsme odeslali e-mail s žádostí o obnovení hesla.";
        Integer userId = userDao.getUserIdWithEmailByUserName(username);
        // Both null and 0 mean no user with an e-mail, and then no token or mail request is
        // created.
        if (userId != null && userId != 0) {
            // The token is generated before the mail request for the PASSWORD_RECOVERY_SEND
            // template is queued.
            mailingDao.generateRecoverPasswordToken(userId);
            mailingDao.insertMailRequestForTemplate(userId, MailingTemplate.PASSWORD_RECOVERY_SEND.getTemplateId());
            String log = "***PASSWORD*** . Požadavek na reset hesla uživatelem: " + username;
            logger.info(log);
            auditFunction.audit(userId, AuditFunction.AuditType.PASSWORD_RECOVERY.getTypeId(), log);
        } else {
            result = "Pro vaše uživatelské jméno neevidujeme žádný platný e-mail, na který bychom mohli zaslat odkaz pro obnovení hesla.";
            logger.warn("Uživateli " + username + " nebylo možné odeslat žádost o obnovení hesla");
        }

        FacesContext.getCurrentInstance().addMessage("passwordSetting:errorMessage", new FacesMessage(result));
        return result;
    }




    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getNewPassword() {
        return newPassword;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }

    public String getNewPasswordConfirmation() {
        return newPasswordConfirmation;
    }

    public void setNewPasswordConfirmation(String newPasswordConfirmation) {
        this.newPasswordConfirmation = newPasswordConfirmation;
    }


    public String getRecoveryToken() {
        return recoveryToken;
    }

    public void setRecoveryToken(String recoveryToken) {
        this.recoveryToken = recoveryToken;
    }

    public boolean isMailEnabled() {
        return mailEnabled;
    }

    public void setMailEnabled(boolean mailEnabled) {
        this.mailEnabled = mailEnabled;
    }

    public boolean isPasswordRecoveryEnabled() {
        return passwordRecoveryEnabled;
    }

    public void setPasswordRecoveryEnabled(boolean passwordRecoveryEnabled) {
        this.passwordRecoveryEnabled = passwordRecoveryEnabled;
    }
}
