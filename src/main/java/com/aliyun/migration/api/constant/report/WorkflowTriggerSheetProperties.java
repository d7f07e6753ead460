/*
 * Flattens one trigger into a snapshot row with its owning workflow id, the node id when the
 * trigger belongs to a node, the cron and type, and the start and end times formatted as text.
 * Both public fills go through setTrigger, which clears the row first so a reused object starts
 * clean.
 */
package com.aliyun.migration.api.constant.report;

import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowTrigger;
import com.aliyun.migration.teleport.common.utils.TimeUtil;

/**
 * A snapshot row of one trigger, of a workflow or of a node (then with its node id).
 */
public class WorkflowTriggerSheetProperties extends AbstractSheetProperties<WorkflowTriggerSheetProperties.WorkflowTriggerSheetColumn> {

    public WorkflowTriggerSheetProperties() {
        super(WorkflowTriggerSheetColumn.class);
    }

    public void setPropertyValue(Workflow workflow, WorkflowTrigger trigger) {
        // A workflow's trigger has no node, so NODE_ID is stored as null and comes out empty or
        // null in the row.
        setTrigger(workflow.getWorkflowId(), null, trigger);
    }

    public void setPropertyValue(WorkflowNode node, WorkflowTrigger trigger) {
        // The node supplies both ids, so its workflowId field must be set for the row to tie back
        // to its workflow.
        setTrigger(node.getWorkflowId(), node.getNodeId(), trigger);
    }

    private void setTrigger(String workflowId, String nodeId, WorkflowTrigger trigger) {
        clearValues();
        setPropertyValue(WorkflowTriggerSheetColumn.WORKFLOW_ID, workflowId);
        setPropertyValue(WorkflowTriggerSheetColumn.NODE_ID, nodeId);
        setPropertyValue(WorkflowTriggerSheetColumn.CRON, trigger.getCron());
        setPropertyValue(WorkflowTriggerSheetColumn.TYPE, trigger.getType());
        // Times are turned into text with the same formatter the snapshot rows use for their
        // creation times.
        setPropertyValue(WorkflowTriggerSheetColumn.START_TIME, TimeUtil.formatLocalDateTime(trigger.getStartTime()));
        setPropertyValue(WorkflowTriggerSheetColumn.END_TIME, TimeUtil.formatLocalDateTime(trigger.getEndTime()));
    }

    public enum WorkflowTriggerSheetColumn implements SheetColumn {
        WORKFLOW_ID,
        NODE_ID,
        CRON,
        TYPE,
        START_TIME,
        END_TIME
    }
}
