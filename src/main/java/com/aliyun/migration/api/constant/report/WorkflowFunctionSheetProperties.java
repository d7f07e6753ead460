/*
 * Copies one function resource into a six-column row. The enum's constant order is both the cell
 * order in the workbook and the key order in the snapshot row. Each fill starts from an empty row,
 * so a reused object never mixes two functions.
 */
package com.aliyun.migration.api.constant.report;

import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowFunctionResource;

/**
 * A row of the WORKFLOW_FUNCTION_RESOURCE sheet: one function.
 */
public class WorkflowFunctionSheetProperties extends AbstractSheetProperties<WorkflowFunctionSheetProperties.WorkflowFunctionSheetColumn> {

    public WorkflowFunctionSheetProperties() {
        super(WorkflowFunctionSheetColumn.class);
    }

    public void setPropertyValue(WorkflowFunctionResource function) {
        clearValues();
        setPropertyValue(WorkflowFunctionSheetColumn.FUNCTION_ID, function.getFunctionId());
        setPropertyValue(WorkflowFunctionSheetColumn.NAME, function.getName());
        setPropertyValue(WorkflowFunctionSheetColumn.PROJECT_ID, function.getProjectId());
        // The enum constant's name is stored, or null when no type is set, which the workbook cell
        // then shows as empty.
        setPropertyValue(WorkflowFunctionSheetColumn.FUNCTION_TYPE, function.getFunctionType() == null ? null : function.getFunctionType().name());
        setPropertyValue(WorkflowFunctionSheetColumn.CLASS_NAME, function.getClassName());
        setPropertyValue(WorkflowFunctionSheetColumn.USAGE_DESCRIPTION, function.getUsageDescription());
    }

    public enum WorkflowFunctionSheetColumn implements SheetColumn {
        FUNCTION_ID,
        NAME,
        PROJECT_ID,
        FUNCTION_TYPE,
        CLASS_NAME,
        USAGE_DESCRIPTION
    }
}
