/*
 * Stand-in for the transformer's per-thread context. The library only clears it when a reader closes and never sets
 * one, so the stand-in holds no context and clear() has nothing to drop.
 */
package com.aliyun.migrationx.common.context;

public class TransformerContext {

    public static void clear() {
    }
}
