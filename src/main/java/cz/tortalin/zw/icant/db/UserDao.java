package cz.tortalin.zw.icant.db;

import cz.tortalin.zw.icant.auth.CanteenUser;

import java.util.Date;
import java.util.List;

import org.springframework.transaction.annotation.Transactional;

@Transactional
public interface UserDao {

    CanteenUser getUserById(int userId, int canteenId);

    CanteenUser getUserByEvc(String evc);

    CanteenUser getUserByOsc(String osc);

    CanteenUser getUserByUsersId(int usersId, boolean active);

    void saveAlergens(CanteenUser user);

    void saveNotifications(CanteenUser user);

    void saveUserInfo(CanteenUser user);

    void saveLocale(CanteenUser user, String locale);

    void saveOrUpdatePreference(CanteenUser user, String key, String value);

    List<Message> getActiveMessages(CanteenUser user);

    List<Message> getActiveMessages(CanteenUser user, Date today, Date now);

    List<Message> getBlockingMessages(CanteenUser user);

    int getUnreadedMessagesCount(CanteenUser user);

    void confirmMessage(CanteenUser user, int id);

    public Integer getUserIdWithEmailByUserName(String userName);

    String getPasswordResetToken(Integer userId);

    Integer getUserByToken(String token);

    void invalidateTokens(CanteenUser user);

    boolean isUserInCafeteria(String userName);
}
