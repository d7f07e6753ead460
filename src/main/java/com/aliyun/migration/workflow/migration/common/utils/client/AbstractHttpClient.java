/*
 * Runs a caller-supplied HTTP call with prepared headers, and retries it once with fewer headers
 * if the first try throws.
 */
package com.aliyun.migration.workflow.migration.common.utils.client;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbstractHttpClient {
    private static final Logger log = LoggerFactory.getLogger(AbstractHttpClient.class);

    /**
     * Any exception from the first call is logged and swallowed; the retry sends only
     * Internal-Client, and anything it throws reaches the caller.
     */
    public String execHttp(BwmProcess bwmProcess) {
        try {
            HashMap<String, String> header = new HashMap<>();
            header.put("Internal-Client", Boolean.TRUE.toString());
            header.put("Content-Type", "application/json;charset=UTF-8");
            header.put("admin-user-id", "1");

            return bwmProcess.process(header);
        } catch (Exception e) {
            log.warn("exec http fail ,will retry one more", e);
        }
        HashMap<String, String> header = new HashMap<>();
        header.put("Internal-Client", Boolean.TRUE.toString());
        return bwmProcess.process(header);
    }

    public interface BwmProcess {
        String process(Map<String, String> header);
    }

}
