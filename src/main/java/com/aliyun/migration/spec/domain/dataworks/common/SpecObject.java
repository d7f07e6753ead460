package com.aliyun.migration.spec.domain.dataworks.common;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson2.annotation.JSONField;

import lombok.EqualsAndHashCode;

/**
 * A part of a flow-spec document. Keys its class has no field for are kept here as read and written back in place,
 * so a document read into these classes writes back whole.
 */
@EqualsAndHashCode
public abstract class SpecObject {

    private final Map<String, Object> properties = new LinkedHashMap<>();

    @JSONField(unwrapped = true)
    public Map<String, Object> getProperties() {
        return properties;
    }

    @JSONField(unwrapped = true)
    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }
}
