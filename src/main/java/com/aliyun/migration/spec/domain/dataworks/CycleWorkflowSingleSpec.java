package com.aliyun.migration.spec.domain.dataworks;

import java.util.List;

import com.aliyun.migration.spec.domain.dataworks.common.ScriptSpec;
import com.aliyun.migration.spec.domain.dataworks.common.SpecObject;
import com.aliyun.migration.spec.domain.dataworks.node.NodeSingleSpec;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * One workflow of a flow-spec document (an entry of "spec.workflows"), with its nodes.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class CycleWorkflowSingleSpec extends SpecObject {

    private String id;

    private String name;

    private ScriptSpec script;

    private List<NodeSingleSpec> nodes;
}
