/*
 * Produces random 64-bit tokens from a single SecureRandom that each instance keeps for all its
 * calls.
 */
package cz.tortalin.zw.icant.functions;

import java.security.SecureRandom;

public class ApplicationUtils {

    private final SecureRandom random = new SecureRandom();

    public long generateToken() {
        return random.nextLong();
    }
}
