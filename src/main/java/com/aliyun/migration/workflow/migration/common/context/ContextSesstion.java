/*
 * Keeps the current tenant id and language for each thread. It stores them in
 * TransmittableThreadLocal slots so the values can travel with tasks handed to other threads.
 * Callers set the values, checkHead rejects work that has no tenant, and clear must run once the
 * unit of work ends so a pooled thread does not carry them into its next task.
 */
package com.aliyun.migration.workflow.migration.common.context;

import com.alibaba.cola.exception.BizException;
import com.alibaba.ttl.TransmittableThreadLocal;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Objects;

public class ContextSesstion {

    private ContextSesstion() {}

    private static final ThreadLocal<Long> TENANT_ID = new TransmittableThreadLocal<>();

    private static final ThreadLocal<String> LANG = new TransmittableThreadLocal<>();

    public static Long getTenantId() {
        return TENANT_ID.get();
    }

    public static void setTenantId(Long tenantId) {
        TENANT_ID.set(tenantId);
    }

    public static String getLang() {
        return LANG.get();
    }

    public static void setLang(String lang) {
        LANG.set(lang);
    }

    public static List<Object> getAll() {
        // Returns a one-element list holding the tenant id, which is null when unset; the language
        // is not included.
        return Lists.newArrayList(getTenantId());
    }

    public static void checkHead() {
        if (Objects.isNull(getTenantId())) {
            throw new BizException("tenantId is null");
        }
    }

    public static void clear() {
        TENANT_ID.remove();
        LANG.remove();
    }

    public interface ParamConstant {
        String TENNAT_ID = "tenantId";
    }

}
