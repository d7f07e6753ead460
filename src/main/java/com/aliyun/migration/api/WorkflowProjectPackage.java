package com.aliyun.migration.api;

import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowDatasource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowFileResource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowFunctionResource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowProject;

import java.util.List;

import lombok.Data;

/**
 * A migration package: one project with its workflows, data sources, files and functions, as read from or written to
 * a package folder or zip.
 */
@Data
public class WorkflowProjectPackage {

    private WorkflowProject workflowProject;

    private List<Workflow> workflowList;

    private List<WorkflowDatasource> datasources;

    private List<WorkflowFileResource> files;

    private List<WorkflowFunctionResource> functions;

    /**
     * The package's {@code data/project} folder on disk, when it was read from one.
     */
    private String filePath;
}
