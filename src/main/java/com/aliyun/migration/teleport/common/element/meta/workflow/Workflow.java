package com.aliyun.migration.teleport.common.element.meta.workflow;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * A workflow of a project: its nodes, the relations between them, its triggers, files and functions.
 */
@Data
public class Workflow {

    private String workflowId;

    private String workflowName;

    private String projectId;

    private String projectName;

    private String owner;

    private String description;

    /**
     * The folder path the workflow is kept under.
     */
    private String categoryValue;

    private Map<String, Object> paramMap;

    private Map<String, Object> customProperties;

    private List<WorkflowNode> workflowNodes;

    private List<RelationPackage> nodeRelations;

    private List<WorkflowTrigger> triggers;

    private List<WorkflowFileResource> files;

    private List<WorkflowFunctionResource> functions;
}
