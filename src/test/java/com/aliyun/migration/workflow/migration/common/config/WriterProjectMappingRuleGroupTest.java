/*
 * Checks how a writer project mapping picks the target project id and name for a workflow, a node
 * or a file resource. Rules come from a JSON array; a DEFAULT rule, or the datasource project when
 * no rules parse, is the fallback.
 */
package com.aliyun.migration.workflow.migration.common.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowFileResource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;

class WriterProjectMappingRuleGroupTest {

    /**
     * The NODE rule matches names by regex, and the WORKFLOW rule takes a comma list of ids with
     * spaces. The third rule has no project id, and DEFAULT catches everything else.
     */
    private static final String RULES = "[{\"filter_type\":\"NODE\",\"project_id\":\"p1\",\"project_name\":\"n1\",\"name_exp\":\"etl_.*\"},"
        + "{\"filter_type\":\"WORKFLOW\",\"project_id\":\"p2\",\"project_name\":\"n2\",\"id_exp\":\"wf1, wf2\"},"
        + "{\"filter_type\":\"NODE\",\"id_exp\":\"no project id\"},"
        + "{\"filter_type\":\"DEFAULT\",\"project_id\":\"p0\",\"project_name\":\"n0\"}]";

    @Test
    void picksTargetProjectOfWorkflowNodeAndFile() {
        // "d" and "dn" are the datasource project id and name, used only when no rule set is
        // available.
        WriterProjectMappingRuleGroup group = new WriterProjectMappingRuleGroup(RULES, "d", "dn");

        Workflow workflow = new Workflow();
        workflow.setWorkflowId("wf2");
        // "wf2" matches the list " wf1, wf2" after trimming.
        assertEquals(Pair.of("p2", "n2"), group.getTargetProjectId4Workflow(workflow));

        WorkflowNode node = new WorkflowNode();
        node.setNodeName("etl_daily");
        node.setWorkflowId("wf1");
        // A node's own name rule wins over the rule on its workflow id.
        assertEquals(Pair.of("p1", "n1"), group.getTargetProjectId4Node(node));
        // "x_etl_daily" does not fully match "etl_.*", so the node falls back to its workflow's
        // rule for wf1.
        node.setNodeName("x_etl_daily");
        assertEquals(Pair.of("p2", "n2"), group.getTargetProjectId4Node(node));
        node.setWorkflowId("wf3");
        // With neither its name nor its workflow matched, the node gets the DEFAULT project.
        assertEquals(Pair.of("p0", "n0"), group.getTargetProjectId4Node(node));

        WorkflowFileResource file = new WorkflowFileResource();
        file.setName("etl_file");
        // A file resource is matched against the NODE name rule.
        assertEquals(Pair.of("p1", "n1"), group.getTargetProjectId4FileResouce(file));
        file.setName("wf1");
        // A file named "wf1" is not matched by the WORKFLOW id rule, so it gets the DEFAULT
        // project.
        assertEquals(Pair.of("p0", "n0"), group.getTargetProjectId4FileResouce(file));
    }

    @Test
    void withoutRulesFallsBackToDatasourceProject() {
        Workflow workflow = new Workflow();
        workflow.setWorkflowId("wf1");
        // Both null rules and text that does not parse as JSON give the datasource pair.
        assertEquals(Pair.of("d", "dn"), new WriterProjectMappingRuleGroup(null, "d", "dn").getTargetProjectId4Workflow(workflow));
        assertEquals(Pair.of("d", "dn"), new WriterProjectMappingRuleGroup("not json", "d", "dn").getTargetProjectId4Workflow(workflow));
    }
}
