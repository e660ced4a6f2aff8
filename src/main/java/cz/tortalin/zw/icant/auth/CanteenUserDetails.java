/*
 * Extends Spring Security's User so that the principal created at sign-in can also carry the
 * CanteenUser. SecurityConfig.onLogin casts the principal to this class and reads that user.
 */
package cz.tortalin.zw.icant.auth;

import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.User;

/**
 * Spring Security principal carrying the canteen user it was mapped to.
 */
public class CanteenUserDetails extends User {

    /**
     * The constructor does not set this field. It stays null until setUser is called after
     * construction.
     */
    private CanteenUser user;

    public CanteenUserDetails(String username, String password, boolean enabled, boolean accountNonExpired,
            boolean credentialsNonExpired, boolean accountNonLocked, Collection<? extends GrantedAuthority> authorities) {
        super(username, password, enabled, accountNonExpired, credentialsNonExpired, accountNonLocked, authorities);
    }

    public CanteenUser getUser() {
        return user;
    }

    public void setUser(CanteenUser user) {
        this.user = user;
    }
}
