/*
 * Forwards encode and matches unchanged to the encoder given at construction, which Application
 * sets to BCrypt, and exposes that encoder through getPasswordEncoder.
 */
package cz.tortalin.zw.icant.auth;

import org.springframework.security.crypto.password.PasswordEncoder;

/**
 * The application's PasswordEncoder: delegates to the encoder it wraps.
 */
public class PasswordEncoderWrapper implements PasswordEncoder {

    private final PasswordEncoder passwordEncoder;

    public PasswordEncoderWrapper(PasswordEncoder passwordEncoder) {
        this.passwordEncoder = passwordEncoder;
    }

    @Override
    public String encode(CharSequence rawPassword) {
        return passwordEncoder.encode(rawPassword);
    }

    @Override
    public boolean matches(CharSequence rawPassword, String encodedPassword) {
        return passwordEncoder.matches(rawPassword, encodedPassword);
    }

    /**
     * Returns the wrapped encoder itself rather than the wrapper.
     */
    public PasswordEncoder getPasswordEncoder() {
        return passwordEncoder;
    }
}
