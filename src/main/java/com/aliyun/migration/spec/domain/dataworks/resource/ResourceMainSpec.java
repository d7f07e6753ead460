/*
 * Holds a resource document's version, kind and resources, and builds its JSON by hand.
 */
package com.aliyun.migration.spec.domain.dataworks.resource;

import java.util.List;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.aliyun.migration.spec.domain.dataworks.common.ElementKind;

import lombok.Data;

/**
 * A resource flow-spec document, {"version", "kind", "spec": {"fileResources": [...]}}, held as its list of
 * resources.
 */
@Data
public class ResourceMainSpec {

    private String version;

    private ElementKind kind;

    private List<ResourceSpec> spec;

    /**
     * Puts the list back under "spec.fileResources" and writes the kind as its text; ResourceSpec
     * has no properties map, so keys without a field are not written.
     */
    public static JSONObject getResourceMainSpecJson(ResourceMainSpec main) {
        return JSONObject.of("version", main.getVersion(), "kind", JSON.toJSON(main.getKind()),
                "spec", JSONObject.of("fileResources", JSON.toJSON(main.getSpec())));
    }
}
