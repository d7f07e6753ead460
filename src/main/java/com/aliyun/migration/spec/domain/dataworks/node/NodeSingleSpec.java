/*
 * Binds one node entry; CycleWorkflowSingleSpec links nodes by matching an input's data to another
 * node's output data, and keys with no field stay in SpecObject's properties.
 */
package com.aliyun.migration.spec.domain.dataworks.node;

import com.aliyun.migration.spec.domain.dataworks.common.ScriptSpec;
import com.aliyun.migration.spec.domain.dataworks.common.SpecObject;
import com.aliyun.migration.spec.domain.dataworks.common.output.OutputBatchSpec;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * One node of a flow-spec document (an entry of "nodes").
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class NodeSingleSpec extends SpecObject {

    private String id;

    private String name;

    private ScriptSpec script;

    private OutputBatchSpec inputs;

    private OutputBatchSpec outputs;
}
