/*
 * Declares password change and validation, family account joining, and re-encoding of stored
 * passwords, all implemented by BasePasswordService.
 */
package cz.tortalin.zw.icant.auth.register;

import cz.tortalin.zw.icant.auth.CanteenUser;

public interface PasswordService {
    String passwordSaveSetting(CanteenUser user);
    String passwordSaveSetting(CanteenUser user, boolean verified);
    void joinAccounts(Integer userId, Integer joinUserId);
    void checkPasswordEncoding();

    boolean validatePassword(CanteenUser user, boolean verified);
}
