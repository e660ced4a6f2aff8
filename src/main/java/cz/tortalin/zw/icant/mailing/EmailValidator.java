/*
 * Validates addresses against one precompiled pattern. The whole string must match and end in a
 * dot followed by 2 to 63 letters.
 */
package cz.tortalin.zw.icant.mailing;

import java.util.regex.Pattern;

public class EmailValidator {

	// The same pattern the registration and the mailing queries use.
	private static final Pattern EMAIL = Pattern.compile("^[a-zA-Z0-9][+a-zA-Z0-9._\\-]*@[a-zA-Z0-9][a-zA-Z0-9._\\-]*[a-zA-Z0-9]*\\.[a-zA-Z]{2,63}$");

	public static boolean isValid(String email) {
		return EMAIL.matcher(email).matches();
	}

}
