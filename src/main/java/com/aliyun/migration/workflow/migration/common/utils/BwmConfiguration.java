package com.aliyun.migration.workflow.migration.common.utils;

import com.alibaba.fastjson2.JSONObject;

import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * A read view of the task configuration JSON. Nested objects come back as fastjson2 JSONObjects.
 */
public class BwmConfiguration {

    private final JSONObject root;

    private BwmConfiguration(JSONObject root) {
        this.root = Optional.ofNullable(root).orElseGet(JSONObject::new);
    }

    /**
     * A blank text gives an empty configuration.
     */
    public static BwmConfiguration from(String json) {
        return new BwmConfiguration(StringUtils.isBlank(json) ? null : JSONObject.parseObject(json));
    }

    public Object get(String key) {
        return root.get(key);
    }

    /**
     * The object under the key, or null when there is none.
     */
    public Map<String, Object> getMap(String key) {
        return root.getJSONObject(key);
    }

    public Map<String, Object> getMap(String key, Map<String, Object> defaultValue) {
        return Optional.ofNullable(getMap(key)).orElse(defaultValue);
    }

    /**
     * The value under the key as text (an object as its JSON), or the default when there is none.
     */
    public String getString(String key, String defaultValue) {
        return Optional.ofNullable(root.getString(key)).orElse(defaultValue);
    }

    public Boolean getBool(String key, Boolean defaultValue) {
        return Optional.ofNullable(root.getBoolean(key)).orElse(defaultValue);
    }

    /**
     * The object under the key as a configuration of its own; empty when there is none.
     */
    public BwmConfiguration getConfiguration(String key) {
        return new BwmConfiguration(root.getJSONObject(key));
    }
}
