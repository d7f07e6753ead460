package com.aliyun.migration.teleport.common.element.meta.workflow;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * A node of a workflow: its type, script, parameters, trigger and place in the dependency graph.
 */
@Data
public class WorkflowNode {

    private String nodeId;

    private String nodeName;

    /**
     * The id the node got in the target service.
     */
    private String tNodeId;

    private String nodeType;

    private String dbType;

    private String workflowId;

    private String workflowName;

    private String projectId;

    private String projectName;

    private String owner;

    private String description;

    private String categoryValue;

    private String script;

    private String originScript;

    private String scriptPath;

    private String tempType;

    private Integer priority;

    private RerunMode rerunMode;

    private Map<String, Object> paramMap;

    private Map<String, Object> customProperties;

    private WorkflowTrigger trigger;

    private List<WorkflowFileResource> files;

    private List<WorkflowNode> children;

    /**
     * The target ids of the nodes this node depends on.
     */
    private List<String> parentTargetIds;

    /**
     * When a node may be run again.
     */
    public enum RerunMode {
        ALL_ALLOWED,
        FAILURE_ALLOWED,
        ALL_DENIED
    }
}
