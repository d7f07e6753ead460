/*
 * Stand-in for the transformer's per-thread context. The library only clears it when a reader closes, so the
 * stand-in holds the current thread's context and drops it on clear().
 */
package com.aliyun.migrationx.common.context;

public class TransformerContext {

    private static final ThreadLocal<TransformerContext> CONTEXT = new ThreadLocal<>();

    public static void clear() {
        CONTEXT.remove();
    }
}
