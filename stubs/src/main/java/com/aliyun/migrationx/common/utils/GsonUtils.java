/*
 * Stand-in for the transformer's Gson helper: objects to JSON text and back. Written from what the library calls.
 */
package com.aliyun.migrationx.common.utils;

import java.lang.reflect.Type;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class GsonUtils {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    public static String toJsonString(Object object) {
        return GSON.toJson(object);
    }

    public static <T> T fromJsonString(String json, Type type) {
        return GSON.fromJson(json, type);
    }
}
