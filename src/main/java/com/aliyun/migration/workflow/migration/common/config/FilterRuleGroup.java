/*
 * Combines filter rules to decide whether a workflow or a node is kept. For each element kind only
 * the first rule of that kind in the list is used. A null or empty list, or a list with no rule
 * for the kind, keeps the item.
 */
package com.aliyun.migration.workflow.migration.common.config;

import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FilterRuleGroup {
    private List<FilterRule> filterRuleList;

    public List<FilterRule> getFilterRuleList() {
        return filterRuleList;
    }
    public void setFilterRuleList(List<FilterRule> filterRuleList){
        this.filterRuleList = filterRuleList;
    }

    /**
     * Dispatches by runtime type; an object that is neither a node nor a workflow passes.
     */
    public Boolean isMatch(Object obj) {

        if (obj instanceof WorkflowNode) {
            return isMatchNode((WorkflowNode)obj);
        } else if (obj instanceof Workflow) {
            return isMatchWorkflow((Workflow)obj);
        }

        return true;
    }

    /**
     * A node must first pass the first workflow rule, which is checked only when the node carries
     * both a workflow id and a workflow name; if that fails, the node is rejected. It then has to
     * pass the first node rule, and with no node rule it is kept.
     */
    public Boolean isMatchNode(WorkflowNode node) {

        if (filterRuleList != null && !filterRuleList.isEmpty()) {

            Boolean isWorkflowMatch = null;
            // 存在工作流id/name的情况下，判断工作流是否匹配
            if (StringUtils.isNotBlank(node.getWorkflowId()) && StringUtils.isNotBlank(node.getWorkflowName())) {
                for (FilterRule filterRule : filterRuleList) {
                    if (FilterRule.FilterElement.WORKFLOW.equals(filterRule.getElement())) {
                        isWorkflowMatch = filterRule.isMatch(node.getWorkflowId(), node.getWorkflowName());
                        break;
                    }
                }
            }
            // 再次判断节点是否匹配
            if (isWorkflowMatch == null || isWorkflowMatch){
                for (FilterRule filterRule : filterRuleList) {
                    if (FilterRule.FilterElement.NODE.equals(filterRule.getElement())) {
                        return filterRule.isMatch(node.getNodeId(), node.getNodeName());
                    }
                }
            } else {
                return false;
            }

        }

        return true;
    }

    /**
     * Uses only the first workflow rule in the list; node rules play no part here.
     */
    public Boolean isMatchWorkflow(Workflow wf) {

        if (filterRuleList != null && !filterRuleList.isEmpty()) {
            for (FilterRule filterRule : filterRuleList) {
                if (FilterRule.FilterElement.WORKFLOW.equals(filterRule.getElement())) {
                    return filterRule.isMatch(wf.getWorkflowId(), wf.getWorkflowName());
                }
            }
        }

        return true;
    }
}
