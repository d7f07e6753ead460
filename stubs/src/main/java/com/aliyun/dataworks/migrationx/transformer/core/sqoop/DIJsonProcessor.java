/*
 * Stand-in for the transformer's DI job JSON helper: reads and sets values by a path of keys and indexes such as
 * "steps[0]" or "parameter.connection", making missing levels on set. A sub-configuration is a live view of its
 * part of the job. Written from what the library calls.
 */
package com.aliyun.dataworks.migrationx.transformer.core.sqoop;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

public class DIJsonProcessor {

    private static final Pattern PATH_TOKEN = Pattern.compile("([^.\\[\\]]+)|\\[(\\d+)]");

    private final JSONObject root;

    private DIJsonProcessor(JSONObject root) {
        this.root = root;
    }

    public static DIJsonProcessor from(String json) {
        return new DIJsonProcessor(JSONObject.parseObject(json));
    }

    public DIJsonProcessor getConfiguration(String path) {
        Object value = get(path);
        return value instanceof JSONObject object ? new DIJsonProcessor(object) : null;
    }

    public Object get(String path) {
        Object current = root;
        for (Object token : tokens(path)) {
            current = child(current, token);
        }
        return current;
    }

    public void set(String path, Object value) {
        List<Object> tokens = tokens(path);
        Object current = root;
        for (int i = 0; i < tokens.size(); i++) {
            Object next = value;
            if (i < tokens.size() - 1) {
                next = child(current, tokens.get(i));
                if (!(next instanceof JSONObject || next instanceof JSONArray)) {
                    next = tokens.get(i + 1) instanceof Integer ? new JSONArray() : new JSONObject();
                }
            }
            if (current instanceof JSONObject object && tokens.get(i) instanceof String key) {
                object.put(key, next);
            } else if (current instanceof JSONArray array && tokens.get(i) instanceof Integer index) {
                while (array.size() <= index) {
                    array.add(null);
                }
                array.set(index, next);
            } else {
                throw new IllegalArgumentException("path " + path + " does not fit the job JSON");
            }
            current = next;
        }
    }

    public String toJSON() {
        return root.toJSONString();
    }

    private static Object child(Object current, Object token) {
        if (current instanceof JSONObject object && token instanceof String key) {
            return object.get(key);
        }
        if (current instanceof JSONArray array && token instanceof Integer index && index < array.size()) {
            return array.get(index);
        }
        return null;
    }

    private static List<Object> tokens(String path) {
        List<Object> tokens = new ArrayList<>();
        Matcher matcher = PATH_TOKEN.matcher(path);
        while (matcher.find()) {
            tokens.add(matcher.group(1) != null ? matcher.group(1) : Integer.valueOf(matcher.group(2)));
        }
        return tokens;
    }
}
