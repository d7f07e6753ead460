/*
 * Checks that BwmIdValidateUtil detects duplicate workflow and node ids and rewrites them as
 * 32-character MD5 ids, and spot-checks two BwmNameValidateUtil helpers. In the first test the
 * check methods report true before deduplication and false after it. The second test shows that
 * unique workflow ids stay as they are, while one shared node id causes node ids to be rebuilt
 * even in workflows that had no duplicate.
 */
package com.aliyun.migration.workflow.migration.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class BwmIdValidateUtilTest {

    /**
     * Each node repeats its workflow's id and name, fields that the expected rebuilt ids contain.
     */
    private static Workflow workflow(String id, String name, String... nodeIds) {
        Workflow workflow = new Workflow();
        workflow.setWorkflowId(id);
        workflow.setWorkflowName(name);
        workflow.setWorkflowNodes(Arrays.stream(nodeIds).map(nodeId -> {
            WorkflowNode node = new WorkflowNode();
            node.setNodeId(nodeId);
            node.setWorkflowId(id);
            node.setWorkflowName(name);
            return node;
        }).toList());
        return workflow;
    }

    @Test
    void makesDuplicateIdsUniqueAndNamesValid() {
        List<Workflow> workflows = List.of(workflow("w", "a", "n1", "n2"), workflow("w", "b", "n1"));
        BwmIdValidateUtil util = new BwmIdValidateUtil();
        // True here means duplicates exist: both workflows use w, and both contain node n1.
        assertTrue(util.workflowIdChecking(workflows));
        assertTrue(util.nodeIdChecking(workflows));
        util.workflowIdDeduplication(workflows);
        util.nodeIdDeduplication(workflows);
        assertFalse(util.workflowIdChecking(workflows));
        assertFalse(util.nodeIdChecking(workflows));
        // The expected MD5 input is nullnullwa, which ends with this workflow's id w and name a.
        assertEquals(BwmIdValidateUtil.getMD5("nullnullwa"), workflows.get(0).getWorkflowId());
        // 32 is the length of an MD5 digest written as hex: 16 bytes at two characters each.
        assertEquals(32, workflows.get(1).getWorkflowNodes().get(0).getNodeId().length());

        // Space, hyphen and slash become underscores, while the dot and the non-Latin letters are
        // kept.
        assertEquals("a_b_c.d_数据", BwmNameValidateUtil.toValidName("a b-c.d/数据"));
        // Cutting the head of abcdef to length 3 keeps the last three characters.
        assertEquals("def", BwmNameValidateUtil.shortNameByCutHead("abcdef", 3));
    }

    @Test
    void keepsUniqueWorkflowIdsAndRebuildsAllNodeIdsOnAnyDuplicate() {
        List<Workflow> workflows = List.of(workflow("w1", "a", "n1"), workflow("w2", "a", "n1", "n2"));
        BwmIdValidateUtil util = new BwmIdValidateUtil();
        util.workflowIdDeduplication(workflows);
        util.nodeIdDeduplication(workflows);
        assertEquals("w1", workflows.get(0).getWorkflowId());
        // n1 appears in both workflows, so both copies are rebuilt into different ids.
        assertNotEquals(workflows.get(0).getWorkflowNodes().get(0).getNodeId(), workflows.get(1).getWorkflowNodes().get(0).getNodeId());
        // n2 was unique, yet it is still rebuilt. Its expected hash input holds w2, a and n2
        // between null parts.
        assertEquals(BwmIdValidateUtil.getMD5("nullnullw2an2null"), workflows.get(1).getWorkflowNodes().get(1).getNodeId());
    }
}
