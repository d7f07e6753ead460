package com.aliyun.migration.api.constant;

/**
 * Constants shared by the plugins.
 */
public class BwmCommonConstant {

    /**
     * The folder external plugin jars are loaded from when no other is configured.
     */
    public static final String PLUGIN_PATH = "plugins";
}
