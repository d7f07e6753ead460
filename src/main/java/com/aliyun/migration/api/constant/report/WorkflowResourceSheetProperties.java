/*
 * Copies one file resource into a six-column row of id, name, type, folder, path and project.
 * Every column is read-only, because the enum keeps the interface's default of not modifiable.
 */
package com.aliyun.migration.api.constant.report;

import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowFileResource;

/**
 * A row of the WORKFLOW_FILE_RESOURCE sheet: one file resource.
 */
public class WorkflowResourceSheetProperties extends AbstractSheetProperties<WorkflowResourceSheetProperties.WorkflowResourceSheetColumn> {

    public WorkflowResourceSheetProperties() {
        super(WorkflowResourceSheetColumn.class);
    }

    public void setPropertyValue(WorkflowFileResource file) {
        // Clearing first keeps a reused object from carrying the previous file's columns into this
        // row.
        clearValues();
        setPropertyValue(WorkflowResourceSheetColumn.FILE_ID, file.getFileId());
        setPropertyValue(WorkflowResourceSheetColumn.NAME, file.getName());
        setPropertyValue(WorkflowResourceSheetColumn.FILE_TYPE, file.getFileType());
        setPropertyValue(WorkflowResourceSheetColumn.FOLDER, file.getFolder());
        setPropertyValue(WorkflowResourceSheetColumn.PATH, file.getPath());
        setPropertyValue(WorkflowResourceSheetColumn.PROJECT_ID, file.getProjectId());
    }

    public enum WorkflowResourceSheetColumn implements SheetColumn {
        FILE_ID,
        NAME,
        FILE_TYPE,
        FOLDER,
        PATH,
        PROJECT_ID
    }
}
