/*
 * Moves a workflow between the package and a WORKFLOW row in both directions. Going out, its
 * fields are copied as strings, with the parameter map as JSON. Coming back, a row read through
 * the header constructor is applied either in full to a new workflow or only through the editable
 * columns to an existing one. Both paths go through apply, and the enum's flags choose the
 * columns.
 */
package com.aliyun.migration.api.constant.report;

import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;

import java.util.List;

/**
 * A row of the WORKFLOW sheet: one workflow. Name, owner, description, folder and parameters may be edited.
 */
public class WorkflowSheetProperties extends AbstractSheetProperties<WorkflowSheetProperties.WorkflowSheetColumn> {

    public WorkflowSheetProperties() {
        super(WorkflowSheetColumn.class);
    }

    /**
     * Header cells are matched by camel-case name, e.g. "workflowName" to WORKFLOW_NAME. Unmatched
     * cells are skipped when a row is read.
     */
    public WorkflowSheetProperties(List<String> header) {
        super(WorkflowSheetColumn.class, header);
    }

    public void setPropertyValue(Workflow workflow) {
        // One object serves many workflows, so stale values are dropped before the new row is
        // filled.
        clearValues();
        setPropertyValue(WorkflowSheetColumn.WORKFLOW_ID, workflow.getWorkflowId());
        setPropertyValue(WorkflowSheetColumn.WORKFLOW_NAME, workflow.getWorkflowName());
        setPropertyValue(WorkflowSheetColumn.PROJECT_ID, workflow.getProjectId());
        setPropertyValue(WorkflowSheetColumn.PROJECT_NAME, workflow.getProjectName());
        setPropertyValue(WorkflowSheetColumn.OWNER, workflow.getOwner());
        setPropertyValue(WorkflowSheetColumn.DESCRIPTION, workflow.getDescription());
        setPropertyValue(WorkflowSheetColumn.CATEGORY_VALUE, workflow.getCategoryValue());
        // A null parameter map stays null instead of being written as JSON.
        setPropertyValue(WorkflowSheetColumn.PARAM_MAP, toJson(workflow.getParamMap()));
    }

    /**
     * Fills a new workflow with every column of the last row read.
     */
    public void createWorkflowFromExcel(Workflow workflow) {
        // Every column is applied, so the workflow also takes its id and project from the row.
        applyValues(false, (column, value) -> apply(workflow, column, value));
    }

    /**
     * Applies the editable columns of the last row read to the workflow.
     */
    public void setWorkflowPropertyValueFromExcel(Workflow workflow) {
        applyValues(true, (column, value) -> apply(workflow, column, value));
    }

    private static void apply(Workflow workflow, WorkflowSheetColumn column, String value) {
        // Each column has a case, so a constant added to the enum without a matching case here
        // would be read but silently not applied. A blank PARAM_MAP cell sets a null map.
        switch (column) {
            case WORKFLOW_ID -> workflow.setWorkflowId(value);
            case WORKFLOW_NAME -> workflow.setWorkflowName(value);
            case PROJECT_ID -> workflow.setProjectId(value);
            case PROJECT_NAME -> workflow.setProjectName(value);
            case OWNER -> workflow.setOwner(value);
            case DESCRIPTION -> workflow.setDescription(value);
            case CATEGORY_VALUE -> workflow.setCategoryValue(value);
            case PARAM_MAP -> workflow.setParamMap(parseMap(value));
        }
    }

    /**
     * Constant order is the cell order of the sheet; the flag decides which columns
     * setWorkflowPropertyValueFromExcel applies.
     */
    public enum WorkflowSheetColumn implements SheetColumn {
        WORKFLOW_ID(false),
        WORKFLOW_NAME(true),
        PROJECT_ID(false),
        PROJECT_NAME(false),
        OWNER(true),
        DESCRIPTION(true),
        CATEGORY_VALUE(true),
        PARAM_MAP(true);

        private final boolean canModify;

        WorkflowSheetColumn(boolean canModify) {
            this.canModify = canModify;
        }

        @Override
        public boolean isCanModify() {
            return canModify;
        }
    }
}
