/*
 * Flattens one edge of a workflow into a snapshot row: the owning workflow's id, the from and to
 * node ids, and the relation type by name. One object is refilled for each relation.
 */
package com.aliyun.migration.api.constant.report;

import com.aliyun.migration.teleport.common.element.meta.workflow.RelationPackage;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;

/**
 * A snapshot row of one relation of a workflow.
 */
public class WorkflowRelationSheetProperties extends AbstractSheetProperties<WorkflowRelationSheetProperties.WorkflowRelationSheetColumn> {

    public WorkflowRelationSheetProperties() {
        super(WorkflowRelationSheetColumn.class);
    }

    public void setPropertyValue(Workflow workflow, RelationPackage relation) {
        clearValues();
        setPropertyValue(WorkflowRelationSheetColumn.WORKFLOW_ID, workflow.getWorkflowId());
        setPropertyValue(WorkflowRelationSheetColumn.FROM, relation.getFrom());
        setPropertyValue(WorkflowRelationSheetColumn.TO, relation.getTo());
        // The relation type is stored by its enum constant name; a missing type stays null rather
        // than becoming the text "null".
        setPropertyValue(WorkflowRelationSheetColumn.RE_TYPE, relation.getReType() == null ? null : relation.getReType().name());
    }

    public enum WorkflowRelationSheetColumn implements SheetColumn {
        WORKFLOW_ID,
        FROM,
        TO,
        RE_TYPE
    }
}
