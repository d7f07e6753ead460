/*
 * Detects duplicate workflow IDs and node IDs across a list of workflows and, when any duplicate
 * exists, rewrites the IDs in place as MD5 hex digests of project, workflow and node fields. The
 * checking methods return true when duplicates are present, and each deduplication method runs its
 * check first and does nothing when the IDs are already unique.
 */
package com.aliyun.migration.workflow.migration.common.utils;

import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BwmIdValidateUtil {

    /**
     * Returns true when duplicates exist: IDs a, a, b give a set of 2 against a list of 3, and two
     * null IDs also count as a duplicate.
     */
    public Boolean workflowIdChecking(List<Workflow> workflowList){
        Set<String> workflowIdSet = new HashSet<>(workflowList.stream().map(Workflow::getWorkflowId).toList());
        return workflowList.size() != workflowIdSet.size();
    }

    public Boolean nodeIdChecking(List<Workflow> workflowList){
        // Every workflow must have a non-null node list, because flatMap streams each one.
        List<String> nodeIdList = workflowList.stream().map(Workflow::getWorkflowNodes).flatMap(Collection::stream).map(WorkflowNode::getNodeId).toList();
        Set<String> nodeIdSet = new HashSet<>(nodeIdList);
        return nodeIdList.size() != nodeIdSet.size();
    }

    public void workflowIdDeduplication(List<Workflow> workflowList){
        // id 全局唯一，则不进行去重操作
        if (!workflowIdChecking(workflowList)) {
            return;
        }

        // Every workflow ID is rewritten, not only the duplicated ones, and a null field joins the
        // key as the text "null".
        workflowList.forEach((workflow -> {
            workflow.setWorkflowId(getMD5(workflow.getProjectId() + workflow.getProjectName() + workflow.getWorkflowId() + workflow.getWorkflowName()));
        }));
    }

    public void nodeIdDeduplication(List<Workflow> workflowList){
        // nodeId 全局唯一，则不进行去重操作
        if (!nodeIdChecking(workflowList)) {
            return;
        }

        // As with workflows, every node ID in every workflow is replaced once any duplicate is
        // found.
        workflowList.forEach((workflow -> {
            workflow.getWorkflowNodes().forEach((node) -> {
                node.setNodeId(getMD5(
                        node.getProjectId() + node.getProjectName() + node.getWorkflowId() + node.getWorkflowName() +
                                node.getNodeId() + node.getNodeName()
                        ));
            });
        }));
    }

    /**
     * Returns 32 lowercase hex characters, encoding the input with the platform default charset.
     */
    public static String getMD5(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] messageDigest = md.digest(input.getBytes());
            StringBuilder hexString = new StringBuilder();
            for (byte b : messageDigest) {
                String hex = Integer.toHexString(0xFF & b);
                // Pads single-digit bytes to keep the length fixed: byte 0x0A gives "a" and is
                // written as "0a".
                if (hex.length() == 1) {
                    hexString.append('0');
                }
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

}
