/*
 * Fills a workflow project's id and name from the writer datasource's properties, and creates an
 * empty project first when given null.
 */
package com.aliyun.migration.workflow.migration.common.convert;

import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.teleport.common.element.meta.Datasource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowProject;

import java.util.Map;

import org.springframework.util.CollectionUtils;

public class ProjectConvert extends AbstractConvert<WorkflowProject> {

    public ProjectConvert(TaskContext taskContext) {
        super(taskContext);
    }

    @Override
    public WorkflowProject convert(WorkflowProject workflowProject) {
        if (workflowProject == null) {
            workflowProject = new WorkflowProject();
        }

        final Datasource writerDatasource = taskContext.getWriterDatasource();
        final Map<String, String> writerDatasourceProperties = writerDatasource.getProperties();
        if (!CollectionUtils.isEmpty(writerDatasourceProperties)) {
            // Each property overrides its field only when its key is present; otherwise the
            // current value stays. Example: properties {project_id=42} set the id to 42 and leave
            // the name as it was, while a null or empty map leaves both untouched.
            String projectStr = writerDatasourceProperties.getOrDefault("project_id", workflowProject.getProjectId());
            String projectNameStr = writerDatasourceProperties.getOrDefault("project_name", workflowProject.getName());
            workflowProject.setProjectId(projectStr);
            workflowProject.setName(projectNameStr);
        }

        return workflowProject;
    }
}
