/*
 * Checks that example converter configurations are returned as JSON text for known source and
 * target scenes, and as an empty object for unknown ones.
 */
package com.aliyun.migration.workflow.migration.common.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson2.JSONObject;

import org.junit.jupiter.api.Test;

class ConfExampleUtilTest {

    @Test
    void givesExampleOfKnownSceneAndNothingForUnknown() {
        // The self example for DolphinScheduler 3.2.0 to DataWorks enables both flags, and its
        // first conf entry targets "normal" nodes.
        JSONObject self = JSONObject.parseObject(
            ConfExampleUtil.getConverterSelfConfigExample("DolphinScheduler", "3.2.0", "DataWorks", null, "MaxCompute"));
        assertEquals(Boolean.TRUE, self.get("if.use.migrationx.before"));
        assertEquals(Boolean.TRUE, self.get("if.use.dataworks.newidea"));
        assertEquals("normal", self.getJSONArray("conf").getJSONObject(0).getString("nodes"));
        JSONObject conf = JSONObject.parseObject(
            ConfExampleUtil.getConverterMxConfigExample("airflow", "2.7", "dataworks", null, "MaxCompute"));
        assertEquals("MaxCompute", conf.getJSONObject("settings").getString("workflow.converter.target.engine.type"));

        // An unknown version or an unknown source gives "{}" rather than null.
        assertEquals("{}", ConfExampleUtil.getConverterSelfConfigExample("DolphinScheduler", "9.9.9", "DataWorks", null, null));
        assertEquals("{}", ConfExampleUtil.getConverterMxConfigExample("Oozie", null, "DataWorks", null, null));
    }
}
