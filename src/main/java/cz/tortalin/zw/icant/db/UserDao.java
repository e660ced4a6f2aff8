/*
 * Data access for canteen users: lookup by several identifiers, saving preferences and settings,
 * messages, and password reset tokens. The interface-level @Transactional makes Spring run each
 * method in a transaction when it is called through the bean proxy.
 */
package cz.tortalin.zw.icant.db;

import cz.tortalin.zw.icant.auth.CanteenUser;

import java.util.Date;
import java.util.List;

import org.springframework.transaction.annotation.Transactional;

@Transactional
public interface UserDao {

    /**
     * Takes two separate identifiers, the user id and the stravnici id.
     */
    CanteenUser getUserById(int userId, int stravniciId);

    CanteenUser getUserByEvc(String evc);

    CanteenUser getUserByOsc(String osc);

    CanteenUser getUserByUsersId(int stravniciId, boolean init);

    void saveAlergens(CanteenUser user);

    void saveNotifications(CanteenUser user);

    void saveUserInfo(CanteenUser user);

    void saveLocale(CanteenUser user, String locale);

    void saveOrUpdatePreference(CanteenUser user, String key, String value);

    List<Message> getActiveMessages(CanteenUser user);

    List<Message> getActiveMessages(CanteenUser user, Date from, Date to);

    List<Message> getBlockingMessages(CanteenUser user);

    int getUnreadedMessagesCount(CanteenUser user);

    void confirmMessage(CanteenUser user, int messageId);

    public Integer getUserIdWithEmailByUserName(String userName);

    /**
     * Issues a reset token for a user id; getUserByToken maps a token back to that id.
     */
    String getPasswordResetToken(Integer userId);

    Integer getUserByToken(String token);

    void invalidateTokens(CanteenUser user);

    boolean isUserInCafeteria(String userName);
}
