/*
 * Stand-in for the allocation spec of the target service's EMR code model (memory, priority, vcores, queue), given
 * to the launcher as a map. Written from what the library calls.
 */
package com.aliyun.dataworks.common.spec.domain.dw.codemodel;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;

@Data
public class EmrAllocationSpec {

    private String memory;

    private String priority;

    private String vcores;

    private String queue;

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("memory", memory);
        map.put("priority", priority);
        map.put("vcores", vcores);
        map.put("queue", queue);
        return map;
    }
}
