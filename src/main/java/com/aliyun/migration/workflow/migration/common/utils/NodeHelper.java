package com.aliyun.migration.workflow.migration.common.utils;

import com.aliyun.migration.workflow.migration.common.bean.BwmNode;

import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The name set and counter are static, so every call in the process shares them; a name seen in
 * any earlier call counts as taken until clear() runs.
 */
public class NodeHelper {
    private static final Logger log = LoggerFactory.getLogger(NodeHelper.class);
    private static final CopyOnWriteArraySet<String> globalNodeNameSet = new CopyOnWriteArraySet<>();
    private static AtomicInteger suffixNameCounter = new AtomicInteger(0);

    /**
     * 规定id唯一，名称不唯一，复写名称，添加 _序列号
     */
    public static <T extends BwmNode> void supplyNodes(List<T> nodes) {
        for (BwmNode node : nodes) {
            String displayName = node.getDisplayName();
            if (!globalNodeNameSet.contains(displayName)) {
                globalNodeNameSet.add(displayName);
            } else {
                // The suffix counter is shared by all names, not kept per name. For example, a, a,
                // b, b becomes a, a_0, b, b_1. The renamed value is added to the set, and a
                // suffixed name already taken is skipped.
                String afterName = displayName + "_" + suffixNameCounter.getAndIncrement();
                while (!globalNodeNameSet.add(afterName)) {
                    afterName = displayName + "_" + suffixNameCounter.getAndIncrement();
                }
                node.setDisplayName(afterName);
                log.warn("节点名称重复，动态修改前 {} ，修改后 {} ", displayName, afterName);
            }
        }
    }

    /**
     * Empties the shared set and resets the suffix numbering to 0.
     */
    public void clear() {
        globalNodeNameSet.clear();
        suffixNameCounter.getAndSet(0);
    }
}
