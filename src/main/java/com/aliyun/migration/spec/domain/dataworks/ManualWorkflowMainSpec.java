package com.aliyun.migration.spec.domain.dataworks;

import com.alibaba.fastjson2.JSON;
import com.aliyun.migration.spec.domain.dataworks.common.ElementKind;
import com.aliyun.migration.spec.domain.dataworks.common.SpecObject;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A manual workflow flow-spec document; it has the shape of a cycle workflow document.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ManualWorkflowMainSpec extends SpecObject {

    private String version;

    private ElementKind kind;

    private CycleWorkflowMainSpec.WorkflowsSpec spec;

    public static ManualWorkflowMainSpec getManualWorkflowMainSpec(String json) {
        return JSON.parseObject(json, ManualWorkflowMainSpec.class);
    }

    /**
     * The same document as a CycleWorkflowMainSpec; kind, version, spec and other keys are carried over as they are.
     */
    public static CycleWorkflowMainSpec toCycleWorkflowMainSpec(ManualWorkflowMainSpec manual) {
        CycleWorkflowMainSpec cycle = new CycleWorkflowMainSpec();
        cycle.setVersion(manual.getVersion());
        cycle.setKind(manual.getKind());
        cycle.setSpec(manual.getSpec());
        cycle.getProperties().putAll(manual.getProperties());
        return cycle;
    }
}
