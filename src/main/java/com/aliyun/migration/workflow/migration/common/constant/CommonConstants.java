/*
 * Shared string constants: an empty string, the Content-Type header name, other key names, and two
 * plugin path property keys.
 */
package com.aliyun.migration.workflow.migration.common.constant;

public class CommonConstants {

    /**
     * Constant <code>EMPTY=""</code>
     */
    public static final String EMPTY = "";

    public static final String INTERNAL_CLIENT = "Internal-Client";

    public static final String CONTENT_TYPE = "Content-Type";

    public static final String ADMIN_USER_ID = "admin-user-id";

    public static final String PLUGIN_PATH = "plugin.path";
    public static final String PLUGIN_EXTERNAL_PATH = "plugin.external.path";
    
}
