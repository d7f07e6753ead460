package com.aliyun.migration.spec.domain.dataworks;

import com.alibaba.fastjson2.JSON;

/**
 * A manual workflow flow-spec document; it has the shape of a cycle workflow document, so it is one.
 */
public class ManualWorkflowMainSpec extends CycleWorkflowMainSpec {

    public static ManualWorkflowMainSpec getManualWorkflowMainSpec(String json) {
        return JSON.parseObject(json, ManualWorkflowMainSpec.class);
    }

    /**
     * The same document as a CycleWorkflowMainSpec; kind, version, spec and other keys are kept as they are.
     */
    public static CycleWorkflowMainSpec toCycleWorkflowMainSpec(ManualWorkflowMainSpec manual) {
        return manual;
    }
}
