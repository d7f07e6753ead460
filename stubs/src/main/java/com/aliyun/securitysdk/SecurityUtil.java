/*
 * Stand-in for the security SDK's SSRF guard: a per-thread check that a URL about to be called is a web URL.
 * It refuses a URL whose scheme is not http or https and lets the call go on otherwise; stop ends the check.
 */
package com.aliyun.securitysdk;

import java.net.URI;

public final class SecurityUtil {

    private static final ThreadLocal<String> CHECKED_URL = new ThreadLocal<>();

    private SecurityUtil() {
    }

    public static void startSSRFNetHookChecking(String url) {
        String scheme = url == null ? null : URI.create(url.trim()).getScheme();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            throw new SecurityException("SSRF check refused url: " + url);
        }
        CHECKED_URL.set(url);
    }

    public static void stopSSRFNetHookChecking() {
        CHECKED_URL.remove();
    }
}
