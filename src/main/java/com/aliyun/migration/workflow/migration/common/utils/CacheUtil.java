/*
 * Keeps one process-wide Caffeine cache of string pairs behind static calls, holding at most 20
 * entries, each evicted after 7200 seconds (two hours) with no read or write.
 */
package com.aliyun.migration.workflow.migration.common.utils;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.Set;
import java.util.concurrent.TimeUnit;

public class CacheUtil {

    private CacheUtil() {
    }

    private static final Cache<String, String> CACHE = Caffeine.newBuilder()
        .initialCapacity(1)
        .maximumSize(20)
        .expireAfterAccess(2*60*60, TimeUnit.SECONDS)
        .build();

    public static void put(String key, String value) {
        CACHE.put(key, value);
    }

    public static String get(String key) {
        return CACHE.getIfPresent(key);
    }

    /**
     * Returns a live view of the keys, not a snapshot.
     */
    public static Set<String> getAllCacheKey() {
        return CACHE.asMap().keySet();
    }

    public static void invalidate(String key) {
        CACHE.invalidate(key);
    }

}
