/*
 * Stand-in for the security SDK's SSRF guard: a check that a URL about to be called is a web URL. It refuses a URL
 * whose scheme is not http or https and lets the call go on otherwise; it keeps nothing, so stop has nothing to end.
 */
package com.aliyun.securitysdk;

import java.net.URI;

public final class SecurityUtil {

    private SecurityUtil() {
    }

    public static void startSSRFNetHookChecking(String url) {
        String scheme = url == null ? null : URI.create(url.trim()).getScheme();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            throw new SecurityException("SSRF check refused url: " + url);
        }
    }

    public static void stopSSRFNetHookChecking() {
    }
}
