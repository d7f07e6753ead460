/*
 * Copies a project's id, name and description into a three-column snapshot row. The project has no
 * workbook sheet, since its StatisticEntity is not marked for Excel.
 */
package com.aliyun.migration.api.constant.report;

import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowProject;

/**
 * A snapshot row of the project of a package.
 */
public class WorkflowProjectSheetProperties extends AbstractSheetProperties<WorkflowProjectSheetProperties.WorkflowProjectSheetColumn> {

    public WorkflowProjectSheetProperties() {
        super(WorkflowProjectSheetColumn.class);
    }

    public void setPropertyValue(WorkflowProject project) {
        // Starts from an empty row because the same object may be filled again for another
        // package.
        clearValues();
        setPropertyValue(WorkflowProjectSheetColumn.PROJECT_ID, project.getProjectId());
        setPropertyValue(WorkflowProjectSheetColumn.NAME, project.getName());
        setPropertyValue(WorkflowProjectSheetColumn.DESCRIPTION, project.getDescription());
    }

    public enum WorkflowProjectSheetColumn implements SheetColumn {
        PROJECT_ID,
        NAME,
        DESCRIPTION
    }
}
