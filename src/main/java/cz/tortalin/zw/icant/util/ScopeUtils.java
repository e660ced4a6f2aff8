/*
 * Static helpers for code that Spring does not inject. One reads the member from the current
 * thread's security context, and the other looks up a bean by name in the web application context
 * of the current request. Both work only on a thread that has that context bound.
 */
package cz.tortalin.zw.icant.util;

import cz.tortalin.zw.icant.auth.CanteenUser;
import cz.tortalin.zw.icant.auth.CanteenUserDetails;

import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Static access to the signed-in member and to the beans, for code that Spring does not create.
 */
public final class ScopeUtils {

    private ScopeUtils() {
    }

    public static CanteenUser getUser() {
        // With no authentication present this throws NullPointerException. A principal of another
        // type throws ClassCastException.
        return ((CanteenUserDetails) SecurityContextHolder.getContext().getAuthentication().getPrincipal()).getUser();
    }

    public static Object getScopedObject(String name) {
        ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
        return WebApplicationContextUtils.getRequiredWebApplicationContext(attributes.getRequest().getServletContext()).getBean(name);
    }
}
