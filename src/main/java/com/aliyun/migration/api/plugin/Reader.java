/*
 * Declares what a source-scheduler plugin must supply once it is set up from a TaskContext: either
 * a whole WorkflowProjectPackage or single workflows, along with its project, workflows, nodes,
 * file and function resources, project list, statistics and an export string.
 */
package com.aliyun.migration.api.plugin;

import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.api.context.StatisticOp;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowFileResource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowFunctionResource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowProject;

import java.util.List;

/**
 * A reader discovers the workflows of a source scheduler. A host calls init, read, makeStatisticOp, export, close.
 */
public interface Reader {

    Reader init(TaskContext taskContext);

    WorkflowProjectPackage read();

    /**
     * This overload returns one workflow, picked by its id, instead of the whole package.
     */
    Workflow read(String workflowId);

    WorkflowProject getWorkflowProject();

    List<Workflow> getWorkflowList();

    List<WorkflowNode> getNodes();

    List<WorkflowFileResource> getFiles();

    List<WorkflowFunctionResource> getFunctions();

    List<WorkflowProject> getProjectList();

    StatisticOp makeStatisticOp();

    String export();

    void close();
}
