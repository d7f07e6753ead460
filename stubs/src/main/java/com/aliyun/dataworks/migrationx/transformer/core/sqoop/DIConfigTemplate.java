/*
 * Stand-in for the transformer's DI job template: a job whose steps[0] is the reader and steps[1] the writer, with
 * the hop between them. Written from what the library calls.
 */
package com.aliyun.dataworks.migrationx.transformer.core.sqoop;

public class DIConfigTemplate {

    public static final String DI_CODE_TEMPLATE = "{\"type\":\"job\",\"version\":\"2.0\",\"steps\":["
        + "{\"stepType\":\"\",\"parameter\":{},\"name\":\"Reader\",\"category\":\"reader\"},"
        + "{\"stepType\":\"\",\"parameter\":{},\"name\":\"Writer\",\"category\":\"writer\"}],"
        + "\"setting\":{\"errorLimit\":{\"record\":\"\"},\"speed\":{\"concurrent\":2,\"throttle\":false}},"
        + "\"order\":{\"hops\":[{\"from\":\"Reader\",\"to\":\"Writer\"}]}}";
}
