/*
 * Stand-in for the external transformer's configuration holder: the configuration of the current transform, as
 * the library reads it. Written from what the library calls.
 */
package com.aliyun.dataworks.migrationx.transformer.dataworks.transformer;

public class DataWorksTransformerConfig {

    private static final ThreadLocal<DataWorksTransformerConfig> CONFIG = ThreadLocal.withInitial(DataWorksTransformerConfig::new);

    /**
     * The configuration of the current thread's transform.
     */
    public static DataWorksTransformerConfig getConfig() {
        return CONFIG.get();
    }
}
