/*
 * Moves a node between the package and a WORKFLOW_NODE row in both directions. Going out, the node
 * is flattened into strings: priority and rerun mode as text, the trigger as its cron alone,
 * parameters as JSON, and the upstream ids gathered from the workflow's relations. Coming back, a
 * row read through the header constructor is applied either in full to a fresh node, which also
 * yields that node's incoming relations, or only through the editable columns to an existing node.
 * The private apply method parses strings into fields for both paths, and the enum's canModify
 * flags decide which columns the second path touches.
 */
package com.aliyun.migration.api.constant.report;

import com.aliyun.migration.teleport.common.element.meta.workflow.RelationPackage;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowTrigger;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * A row of the WORKFLOW_NODE sheet: one node, with the cron of its trigger and the ids of its upstream nodes
 * (comma separated). Name, owner, description, priority, rerun mode, cron and parameters may be edited; a new row
 * makes a node depending on its upstream ids.
 */
public class WorkflowNodeSheetProperties extends AbstractSheetProperties<WorkflowNodeSheetProperties.WorkflowNodeSheetColumn> {

    public WorkflowNodeSheetProperties() {
        super(WorkflowNodeSheetColumn.class);
    }

    /**
     * Each header cell is matched to a column by its camel-case name, e.g. "nodeName" to
     * NODE_NAME. An unknown header is kept as null so that later row positions still line up.
     */
    public WorkflowNodeSheetProperties(List<String> header) {
        super(WorkflowNodeSheetColumn.class, header);
    }

    public void setPropertyValue(Workflow workflow, WorkflowNode node) {
        // This must come before UPSTREAM is set. The single-node fill clears all values, so the
        // reverse order would lose the upstream list.
        setPropertyValue(node);
        if (workflow.getNodeRelations() != null) {
            // Keeps only the relations that point at this node and have a source, then joins those
            // sources. With relations a->c, b->c and c->d, node c gets "a,b". No match gives an
            // empty string, and a null relation list leaves the column unset.
            setPropertyValue(WorkflowNodeSheetColumn.UPSTREAM, workflow.getNodeRelations().stream()
                    .filter(relation -> relation != null && relation.getFrom() != null && Objects.equals(relation.getTo(), node.getNodeId()))
                    .map(RelationPackage::getFrom).collect(Collectors.joining(",")));
        }
    }

    public void setPropertyValue(WorkflowNode node) {
        clearValues();
        setPropertyValue(WorkflowNodeSheetColumn.NODE_ID, node.getNodeId());
        setPropertyValue(WorkflowNodeSheetColumn.NODE_NAME, node.getNodeName());
        setPropertyValue(WorkflowNodeSheetColumn.NODE_TYPE, node.getNodeType());
        setPropertyValue(WorkflowNodeSheetColumn.DB_TYPE, node.getDbType());
        setPropertyValue(WorkflowNodeSheetColumn.WORKFLOW_ID, node.getWorkflowId());
        setPropertyValue(WorkflowNodeSheetColumn.WORKFLOW_NAME, node.getWorkflowName());
        setPropertyValue(WorkflowNodeSheetColumn.PROJECT_NAME, node.getProjectName());
        setPropertyValue(WorkflowNodeSheetColumn.OWNER, node.getOwner());
        setPropertyValue(WorkflowNodeSheetColumn.DESCRIPTION, node.getDescription());
        // Objects.toString with a null default keeps a missing priority null instead of the text
        // "null".
        setPropertyValue(WorkflowNodeSheetColumn.PRIORITY, Objects.toString(node.getPriority(), null));
        setPropertyValue(WorkflowNodeSheetColumn.RERUN_MODE, node.getRerunMode() == null ? null : node.getRerunMode().name());
        setPropertyValue(WorkflowNodeSheetColumn.CRON, node.getTrigger() == null ? null : node.getTrigger().getCron());
        setPropertyValue(WorkflowNodeSheetColumn.PARAM_MAP, toJson(node.getParamMap()));
        setPropertyValue(WorkflowNodeSheetColumn.SCRIPT_PATH, node.getScriptPath());
    }

    /**
     * Fills a new node with every column of the last row read, and adds a relation from each upstream id to it
     * (its type is left to the caller).
     */
    public void createNewNodeFromExcel(WorkflowNode node, List<RelationPackage> relations) {
        // NODE_ID is applied here as well, so the node has its id before the relations below are
        // built from it. UPSTREAM and SCRIPT_PATH reach apply but fall into its empty default.
        applyValues(false, (column, value) -> apply(node, column, value));
        String upstream = getValue(WorkflowNodeSheetColumn.UPSTREAM);
        if (StringUtils.isNotBlank(upstream)) {
            // Each comma-separated id is trimmed, so "a, b" on node x gives the relations a->x and
            // b->x.
            for (String from : upstream.split(",")) {
                relations.add(RelationPackage.builder().from(from.trim()).to(node.getNodeId()).build());
            }
        }
    }

    /**
     * Applies the editable columns of the last row read to the node.
     */
    public void setNodePropertyValueFromExcel(WorkflowNode node) {
        applyValues(true, (column, value) -> apply(node, column, value));
    }

    private static void apply(WorkflowNode node, WorkflowNodeSheetColumn column, String value) {
        switch (column) {
            case NODE_ID -> node.setNodeId(value);
            case NODE_NAME -> node.setNodeName(value);
            case NODE_TYPE -> node.setNodeType(value);
            case DB_TYPE -> node.setDbType(value);
            case WORKFLOW_ID -> node.setWorkflowId(value);
            case WORKFLOW_NAME -> node.setWorkflowName(value);
            case PROJECT_NAME -> node.setProjectName(value);
            case OWNER -> node.setOwner(value);
            case DESCRIPTION -> node.setDescription(value);
            // A blank cell clears the priority. Text that is not an integer makes Integer.valueOf
            // throw NumberFormatException.
            case PRIORITY -> node.setPriority(StringUtils.isBlank(value) ? null : Integer.valueOf(value.trim()));
            // After trimming, the text must match a RerunMode constant name exactly, or valueOf
            // throws IllegalArgumentException.
            case RERUN_MODE -> node.setRerunMode(StringUtils.isBlank(value) ? null : WorkflowNode.RerunMode.valueOf(value.trim()));
            case CRON -> {
                // A trigger is created only when there is a cron to hold. A null cron on a node
                // without a trigger leaves it without one, while on a node that has a trigger it
                // clears the cron.
                if (value != null && node.getTrigger() == null) {
                    node.setTrigger(new WorkflowTrigger());
                }
                if (node.getTrigger() != null) {
                    node.getTrigger().setCron(value);
                }
            }
            case PARAM_MAP -> node.setParamMap(parseMap(value));
            default -> {
            }
        }
    }

    /**
     * Constant order is the cell order of the sheet. The flag selects the columns
     * setNodePropertyValueFromExcel applies and is what StatisticEntity.getColumnsCanModify
     * reports.
     */
    public enum WorkflowNodeSheetColumn implements SheetColumn {
        NODE_ID(false),
        NODE_NAME(true),
        NODE_TYPE(false),
        DB_TYPE(false),
        WORKFLOW_ID(false),
        WORKFLOW_NAME(false),
        PROJECT_NAME(false),
        OWNER(true),
        DESCRIPTION(true),
        PRIORITY(true),
        RERUN_MODE(true),
        CRON(true),
        PARAM_MAP(true),
        UPSTREAM(false),
        SCRIPT_PATH(false);

        private final boolean canModify;

        WorkflowNodeSheetColumn(boolean canModify) {
            this.canModify = canModify;
        }

        @Override
        public boolean isCanModify() {
            return canModify;
        }
    }
}
