/*
 * Wraps a Tea RuntimeOptions for client calls, built with retry on and three attempts by default,
 * from explicit values, or by parsing a JSON string with fastjson2.
 */
package com.aliyun.migration.workflow.migration.common.utils;

import com.alibaba.fastjson2.JSONObject;
import com.aliyun.teautil.models.RuntimeOptions;

public class DwClientRuntimeOption {

    RuntimeOptions runtime;

    public DwClientRuntimeOption() {
        runtime = new RuntimeOptions();
        runtime.autoretry = true;
        runtime.maxAttempts = 3;
    }

    public DwClientRuntimeOption(Boolean autoretry, Integer maxAttempts) {
        runtime = new RuntimeOptions();
        runtime.autoretry = autoretry;
        runtime.maxAttempts = maxAttempts;
    }

    public DwClientRuntimeOption(String conf) {
        // Options absent from the JSON keep the RuntimeOptions defaults, not the three-attempt
        // retry of the no-argument constructor.
        runtime = JSONObject.parseObject(conf, RuntimeOptions.class);
    }

    public RuntimeOptions getRuntime() {
        return runtime;
    }
}
