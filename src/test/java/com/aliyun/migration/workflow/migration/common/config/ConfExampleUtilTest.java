package com.aliyun.migration.workflow.migration.common.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson2.JSONObject;
import com.aliyun.migration.api.enums.BwmSceneType;

import org.junit.jupiter.api.Test;

class ConfExampleUtilTest {

    @Test
    void givesExampleOfKnownSceneAndNothingForUnknown() {
        JSONObject self = JSONObject.parseObject(
            ConfExampleUtil.getConverterSelfConfigExample("DolphinScheduler", "3.2.0", "DataWorks", null, "MaxCompute"));
        assertEquals(Boolean.TRUE, self.get("if.use.migrationx.before"));
        assertEquals(Boolean.TRUE, self.get("if.use.dataworks.newidea"));
        assertEquals("normal", self.getJSONArray("conf").getJSONObject(0).getString("nodes"));
        JSONObject conf = JSONObject.parseObject(
            ConfExampleUtil.getConverterMxConfigExample("airflow", "2.7", "dataworks", null, "MaxCompute"));
        assertEquals("MaxCompute", conf.getJSONObject("settings").getString("workflow.converter.target.engine.type"));

        assertEquals("{}", ConfExampleUtil.getConverterSelfConfigExample("DolphinScheduler", "9.9.9", "DataWorks", null, null));
        assertEquals("{}", ConfExampleUtil.getConverterMxConfigExample("Oozie", null, "DataWorks", null, null));
    }

    @Test
    void sceneLookup() {
        assertEquals(BwmSceneType.DOLPHINSCHEDULER_1_3_9_TO_DATAWORKS,
            BwmSceneType.getMigrationSceneType("dolphinscheduler", "1.3.9", "DATAWORKS", "v2", "Hologres"));
        assertEquals(BwmSceneType.ADF_TO_DATAWORKS, BwmSceneType.getMigrationSceneType("Adf", null, "DataWorks", null, null));
        assertEquals(Boolean.FALSE, JSONObject.parseObject(ConfExampleUtil.getConverterSelfConfigExample(
            BwmSceneType.getMigrationSceneType("DataWorks", "any", "DataWorks", null, null))).get("if.use.migrationx.before"));
        assertNull(BwmSceneType.getMigrationSceneType("DolphinScheduler", null, "DataWorks", null, null));
        assertNull(BwmSceneType.getMigrationSceneType("Airflow", null, "Adf", null, null));
    }
}
