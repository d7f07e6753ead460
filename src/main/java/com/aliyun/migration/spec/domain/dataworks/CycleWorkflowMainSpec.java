/*
 * Maps a cycle workflow document to objects and back with fastjson2; keys that have no field here
 * pass through SpecObject's properties map, so a round trip keeps them.
 */
package com.aliyun.migration.spec.domain.dataworks;

import java.util.List;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.aliyun.migration.spec.domain.dataworks.common.ElementKind;
import com.aliyun.migration.spec.domain.dataworks.common.SpecObject;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A workflow flow-spec document: {"version", "kind", "spec": {"id", "workflows": [...]}}.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class CycleWorkflowMainSpec extends SpecObject {

    private String version;

    private ElementKind kind;

    /**
     * Null when the document has no "spec" key.
     */
    private WorkflowsSpec spec;

    /**
     * The "spec" part of a workflow document.
     */
    @Data
    @EqualsAndHashCode(callSuper = true)
    public static class WorkflowsSpec extends SpecObject {

        private String id;

        private List<CycleWorkflowSingleSpec> workflows;
    }

    public static CycleWorkflowMainSpec getWorkflowMainSpec(String json) {
        return JSON.parseObject(json, CycleWorkflowMainSpec.class);
    }

    /**
     * The cast holds because a bean converts to a JSONObject; unwrapped properties become
     * top-level keys of whichever part carries them.
     */
    public static JSONObject getWorkflowMainSpecJson(CycleWorkflowMainSpec spec) {
        return (JSONObject) JSON.toJSON(spec);
    }
}
