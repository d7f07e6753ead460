package com.aliyun.migration.api.utils;

import com.alibaba.fastjson2.JSON;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Uuids for versions and records.
 */
public class UuidUtils {

    /**
     * A new uuid drawn from the object's JSON and a random part, so two calls never give the same value.
     */
    public static String randomUuidByObject(Object object) {
        return UUID.nameUUIDFromBytes((JSON.toJSONString(object) + UUID.randomUUID()).getBytes(StandardCharsets.UTF_8)).toString();
    }
}
