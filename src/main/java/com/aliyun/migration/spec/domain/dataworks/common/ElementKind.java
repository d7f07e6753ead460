package com.aliyun.migration.spec.domain.dataworks.common;

import com.alibaba.fastjson2.annotation.JSONField;

/**
 * The "kind" of a flow-spec document; read and written as its kind text.
 */
public enum ElementKind {
    CYCLE_WORKFLOW("CycleWorkflow"),
    MANUAL_WORKFLOW("ManualWorkflow"),
    NODE("Node"),
    RESOURCE("Resource");

    private final String kind;

    ElementKind(String kind) {
        this.kind = kind;
    }

    @JSONField(value = true)
    public String getKind() {
        return kind;
    }
}
