/*
 * Configures Spring Security. A member signs in by binding to the LDAP server with a DN built from
 * userDnPattern. The injected mapper turns the LDAP entry into the member's UserDetails, and an
 * account-status check runs on it before the sign-in counts. The listed public paths need no
 * sign-in and every other request does, with form login, HTTP Basic and logout all enabled. After
 * each successful sign-in, onLogin refreshes the member's credit and writes a LOGIN audit record
 * carrying the client address.
 */
package cz.tortalin.zw.icant.auth;

import cz.tortalin.zw.icant.db.CanteenService;
import cz.tortalin.zw.icant.functions.AuditFunction;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.EventListener;
import org.springframework.security.authentication.AccountStatusUserDetailsChecker;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.authentication.event.AuthenticationSuccessEvent;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.ldap.DefaultSpringSecurityContextSource;
import org.springframework.security.ldap.authentication.BindAuthenticator;
import org.springframework.security.ldap.authentication.LdapAuthenticationProvider;
import org.springframework.security.web.authentication.WebAuthenticationDetails;

/**
 * Sign-in by LDAP bind; CanteenUserDetailsContextMapper turns the name into the canteen member.
 */
@Configuration
public class SecurityConfig extends WebSecurityConfigurerAdapter {

    @Autowired
    private CanteenUserDetailsContextMapper userDetailsContextMapper;

    @Autowired
    private CanteenService canteenService;

    @Autowired
    private AuditFunction auditFunction;

    @Value("${ldap.url}")
    private String ldapUrl;

    @Value("${ldap.userDnPattern}")
    private String userDnPattern;

    @Override
    protected void configure(AuthenticationManagerBuilder auth) throws Exception {
        // The context source is built by hand, not as a bean, so afterPropertiesSet must be called
        // here to finish its setup before BindAuthenticator uses it.
        DefaultSpringSecurityContextSource contextSource = new DefaultSpringSecurityContextSource(ldapUrl);
        contextSource.afterPropertiesSet();
        BindAuthenticator authenticator = new BindAuthenticator(contextSource);
        // The pattern holds {0} where the login name goes. For example, uid={0},ou=people becomes
        // uid=novak,ou=people for the name novak.
        authenticator.setUserDnPatterns(new String[] {userDnPattern});
        // The anonymous subclass adds a check after the bind and the mapping have succeeded.
        // AccountStatusUserDetailsChecker throws LockedException, DisabledException,
        // AccountExpiredException or CredentialsExpiredException, so a correct password alone does
        // not sign in a locked or expired member.
        LdapAuthenticationProvider provider = new LdapAuthenticationProvider(authenticator) {
            @Override
            protected Authentication createSuccessfulAuthentication(UsernamePasswordAuthenticationToken authentication, UserDetails user) {
                // The mapper marks members out of their validity and locked accounts.
                new AccountStatusUserDetailsChecker().check(user);
                return super.createSuccessfulAuthentication(authentication, user);
            }
        };
        // The mapper produces the UserDetails that reaches createSuccessfulAuthentication above
        // and later becomes the event's principal.
        provider.setUserDetailsContextMapper(userDetailsContextMapper);
        auth.authenticationProvider(provider);
    }

    @Override
    protected void configure(HttpSecurity http) throws Exception {
        // Rules are matched in order, so the permitAll paths have to come before
        // anyRequest().authenticated(), which must stay last. After a form login the browser goes
        // to /faces/main.jsp, unless a saved request sends it elsewhere.
        http.csrf().disable()
                .authorizeRequests()
                .antMatchers("/registration/**", "/canteen/**", "/public/**", "/gdprInfo", "/dietInfo", "/csp-report",
                        "/faces/passwordRecovery.jsp", "/faces/passwordReset.jsp", "/javax.faces.resource/**").permitAll()
                .anyRequest().authenticated()
                .and().formLogin().defaultSuccessUrl("/faces/main.jsp").permitAll()
                .and().httpBasic()
                .and().logout().permitAll();
    }

    /**
     * After a sign-in the credit is computed and the login is audited with the client address.
     */
    @EventListener
    public void onLogin(AuthenticationSuccessEvent event) {
        // Relies on the principal being the CanteenUserDetails the mapper built, with its user
        // already set.
        CanteenUser user = ((CanteenUserDetails) event.getAuthentication().getPrincipal()).getUser();
        // Sets the credit on the user object held by the principal, so the signed-in session
        // starts with the current credit.
        canteenService.actualizeZustatekKreditu(user);
        Object details = event.getAuthentication().getDetails();
        // Only web sign-ins carry WebAuthenticationDetails with a remote address. Any other kind
        // of details records an empty address.
        auditFunction.audit(user.getId(), AuditFunction.AuditType.LOGIN.getTypeId(),
                details instanceof WebAuthenticationDetails ? ((WebAuthenticationDetails) details).getRemoteAddress() : "");
    }
}
