/*
 * Finds the start and end points of a workflow's node graph by counting edge degrees. Each method
 * seeds a zero count for every node id and skips relations of type WORKFLOW. It also skips
 * relations whose two ends are not both nodes of this workflow, then returns the ids still at zero
 * in hash-map order. Both methods replace a null relation list on the passed workflow with an
 * empty one, so they modify their argument.
 */
package com.aliyun.migration.workflow.migration.common.utils;

import com.aliyun.migration.teleport.common.element.meta.workflow.RelationPackage;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class BwmDAGUtil {

    /**
     * 出度为0的节点
     */
    public static List<String> findTailNodeIds(final Workflow workflow) {

        Map<String, Integer> outdegree = new HashMap<>();

        List<WorkflowNode> workflowNodes = workflow.getWorkflowNodes();
        // A null node list gives no entries, and duplicate node ids collapse into one entry.
        Optional.ofNullable(workflowNodes).orElse(new ArrayList<>()).forEach(x -> outdegree.put(x.getNodeId(), 0));

        if(workflow.getNodeRelations() == null) {
            workflow.setNodeRelations(new ArrayList<>());
        }

        List<RelationPackage> relations = workflow.getNodeRelations();
        Optional.ofNullable(relations).orElse(new ArrayList<>()).stream()
            .filter(x -> x.getReType() != RelationPackage.ReType.WORKFLOW)
            .forEach(x -> {
                String to = x.getTo();
                String from = x.getFrom();
                if(outdegree.containsKey(to) && outdegree.containsKey(from)) {
                    // Only edges between nodes of this workflow count, so a link to an outside
                    // node does not hide a tail. With relations A->B and B->C, only C stays at
                    // zero.
                    outdegree.put(from, outdegree.getOrDefault(from, 0) + 1);
                }
            });

        List<String> tailNodeIds = new ArrayList<>();
        outdegree.entrySet().stream().filter(x -> x.getValue() == 0).map(Map.Entry::getKey).forEach(x -> tailNodeIds.add(x));
        return tailNodeIds;
    }

    /**
     * 入度为0 为起点的节点
     */
    public static List<String> findHeadNodeIds(final Workflow workflow) {

        Map<String, Integer> indegree = new HashMap<>();

        List<WorkflowNode> workflowNodes = workflow.getWorkflowNodes();
        Optional.ofNullable(workflowNodes).orElse(new ArrayList<>()).forEach(x -> indegree.put(x.getNodeId(), 0));

        if(null == workflow.getNodeRelations()) {
            workflow.setNodeRelations(new ArrayList<>());
        }

        List<RelationPackage> relations = workflow.getNodeRelations();
        Optional.ofNullable(relations).orElse(new ArrayList<>()).stream()
            .filter(x -> x.getReType() != RelationPackage.ReType.WORKFLOW)
            .forEach(x -> {
                String from = x.getFrom();
                String to = x.getTo();
                if(indegree.containsKey(to) && indegree.containsKey(from)) {
                    // Any counted incoming edge sets the target to at least 1, which is enough to
                    // exclude it from the heads. With A->B and B->C, B becomes 1 and C becomes 2,
                    // leaving only A.
                    indegree.put(to, indegree.getOrDefault(from, 0) + 1);
                }
            });

        List<String> headNodeIds = new ArrayList<>();
        indegree.entrySet().stream().filter(x -> x.getValue() == 0).map(Map.Entry::getKey).forEach(x -> headNodeIds.add(x));
        return headNodeIds;
    }
}
