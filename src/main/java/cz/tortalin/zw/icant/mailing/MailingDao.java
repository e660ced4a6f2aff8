/*
 * Declares the database operations behind the mail queue: choosing recipients for each kind of
 * mail, reading addresses and template content, recording requests and tokens, and marking
 * requests as sent. ApplicationMailer uses the password-recovery recipient query, the address
 * lookup and the success and failure marks.
 */
package cz.tortalin.zw.icant.mailing;

import java.util.Date;
import java.util.List;

public interface MailingDao {

    List<PrivateMailMessage> getMailContentForTemplateMailSend(MailingTemplate template);

    String getUserMailById(Integer userId);

    List<Integer> getUsersForHistoryReport();

    List<String> getUsersKreditLessThanAmount();

    List<Integer> getUsersForPasswordSend();

    List<Integer> getUsersForPasswordRecoverySend();

    List<Integer> getUsersForTemplateMailSend(Integer templateId);

    /**
     * These mark a request by member id and template id. The overloads below mark it by request id
     * instead.
     */
    boolean markMailAsSentSuccess(int stravnikId, int templateId);

    boolean markMailAsSentFailed(int stravnikId, int templateId);

    boolean markMailAsSent(long requestId, int result);

    boolean markMailAsSentSuccess(long requestId);

    void requestPasswordRecoveryForUser(int stravnik_id, String token, Date expires);

    boolean generateRecoverPasswordToken(int userId);

    boolean generateNewPasswordToken(int userId);

    void insertMailRequestForTemplate(Integer userId, Integer templateId, Integer contentId);

    void insertMailRequestForTemplate(Integer userId, Integer templateId);

    List<String> getUsersNoOrdersForNextWeek();

    List<String> getUsersNoAnyOrdersForNextWeek();
}
