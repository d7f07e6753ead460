/*
 * Holds a project's id, name and description with the data sources its nodes use.
 */
package com.aliyun.migration.teleport.common.element.meta.workflow;

import java.util.List;

import lombok.Data;

/**
 * The project a package belongs to.
 */
@Data
public class WorkflowProject {

    private String projectId;

    private String name;

    private String description;

    private List<WorkflowDatasource> datasources;
}
