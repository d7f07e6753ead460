/*
 * Reads a node document by hand rather than by bean mapping, because its nodes sit under
 * "spec.nodes" while the spec field holds the list directly.
 */
package com.aliyun.migration.spec.domain.dataworks;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.aliyun.migration.spec.domain.dataworks.common.ElementKind;
import com.aliyun.migration.spec.domain.dataworks.node.NodeSingleSpec;

import lombok.Data;

/**
 * A node flow-spec document, {"version", "kind", "spec": {"nodes": [...]}}, held as its list of nodes.
 */
@Data
public class NodeMainSpec {

    private String version;

    private ElementKind kind;

    private List<NodeSingleSpec> spec;

    public static NodeMainSpec getNodeMainSpec(String json) {
        // Other top-level and spec keys are dropped.
        JSONObject doc = JSON.parseObject(json);
        JSONObject body = doc.getJSONObject("spec");
        JSONArray nodes = body == null ? null : body.getJSONArray("nodes");
        NodeMainSpec main = new NodeMainSpec();
        main.setVersion(doc.getString("version"));
        main.setKind(doc.getObject("kind", ElementKind.class));
        // A missing "spec" object or "nodes" array gives an empty list, never null; a missing
        // version or kind stays null.
        main.setSpec(nodes == null ? new ArrayList<>() : nodes.toList(NodeSingleSpec.class));
        return main;
    }
}
