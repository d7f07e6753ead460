package com.aliyun.migration.teleport.common.element.meta.workflow;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * A dependency from one node or workflow to another. Two relations are equal when their ends and type are.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(of = {"from", "to", "reType"})
public class RelationPackage {

    private String from;

    private String to;

    private ReType reType;

    /**
     * What the two ends of a relation are.
     */
    public enum ReType {
        NODE,
        WORKFLOW,
        WORKFLOW_NODE
    }
}
