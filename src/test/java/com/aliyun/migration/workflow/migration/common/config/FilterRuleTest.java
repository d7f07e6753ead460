/*
 * Checks how a filter rule is parsed from a JSON string and evaluated on an id and a name, and how
 * a rule group applies rules to workflows and nodes. A white rule keeps only listed values and a
 * black rule drops them; a node is checked against its workflow first.
 */
package com.aliyun.migration.workflow.migration.common.config;

import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FilterRuleTest {

    @Test
    void typeAndFieldAcceptNamesCodesAndNumbers() {
        // Element, type and field names are matched without regard to case, as "White" and "node"
        // show.
        FilterRule byName = new FilterRule("{\"element\":\"WORKFLOW\",\"type\":\"White\",\"field\":\"name\",\"value\":\"a\"}");
        assertEquals(FilterRule.FilterElement.WORKFLOW, byName.getElement());
        assertEquals(FilterRule.FilterType.WHITE, byName.getType());
        assertEquals(FilterRule.FilterFieldType.NAME, byName.getField());
        // Type code "0" gives BLACK and field code 1 gives NAME. The value " a, b,,c,," is split
        // on commas and trimmed, keeping the inner empty item but dropping trailing ones: [a, b,
        // "", c].
        FilterRule byCode = new FilterRule("{\"element\":\"node\",\"type\":\"0\",\"field\":1,\"value\":\" a, b,,c,,\"}");
        assertEquals(FilterRule.FilterType.BLACK, byCode.getType());
        assertEquals(FilterRule.FilterFieldType.NAME, byCode.getField());
        assertEquals(List.of("a", "b", "", "c"), byCode.getValueList());
        // Lookups that find nothing return null: the Long code 1 for a type, or an unknown field
        // name.
        assertNull(FilterRule.FilterType.getFilterType(1L));
        assertNull(FilterRule.FilterFieldType.getFilterFieldType("title"));
    }

    @Test
    void whiteKeepsListedAndBlackKeepsTheRest() {
        FilterRule white = new FilterRule("{\"element\":\"node\",\"type\":\"white\",\"field\":\"id\",\"value\":\"1,2\"}");
        assertTrue(white.isMatch("1", "x"));
        assertFalse(white.isMatch("3", "x"));
        // A blank id is not on the white list, so it is rejected.
        assertFalse(white.isMatch(" ", "x"));
        FilterRule black = new FilterRule("{\"element\":\"node\",\"type\":\"black\",\"field\":\"name\",\"value\":\"tmp\"}");
        assertFalse(black.isMatch("1", "tmp"));
        assertTrue(black.isMatch("1", "load"));
        // A null name is not on the black list, so it passes.
        assertTrue(black.isMatch("1", null));
        // An empty value list, or an unrecognised type such as "grey", lets everything through.
        assertTrue(new FilterRule("{\"element\":\"node\",\"type\":\"white\",\"field\":\"id\",\"value\":\"\"}").isMatch("9", "x"));
        assertTrue(new FilterRule("{\"element\":\"node\",\"type\":\"grey\",\"field\":\"id\",\"value\":\"1\"}").isMatch("9", "x"));
    }

    @Test
    void groupChecksTheNodesWorkflowFirstAndUsesTheFirstRuleOfAKind() {
        FilterRuleGroup group = new FilterRuleGroup();
        group.setFilterRuleList(List.of(
                new FilterRule("{\"element\":\"workflow\",\"type\":\"black\",\"field\":\"name\",\"value\":\"old\"}"),
                new FilterRule("{\"element\":\"workflow\",\"type\":\"black\",\"field\":\"name\",\"value\":\"daily\"}"),
                new FilterRule("{\"element\":\"node\",\"type\":\"black\",\"field\":\"id\",\"value\":\"n2\"}")));
        Workflow daily = new Workflow();
        daily.setWorkflowId("w1");
        daily.setWorkflowName("daily");
        // "daily" passes although the second workflow rule blocks it, because only the first
        // workflow rule ("old") is used.
        assertTrue(group.isMatch(daily));
        WorkflowNode node = new WorkflowNode();
        node.setNodeId("n1");
        node.setWorkflowId("w2");
        node.setWorkflowName("old");
        // The node's workflow name is checked before the node's own id: workflow "old" rejects
        // node n1.
        assertFalse(group.isMatch(node));
        node.setWorkflowName("daily");
        assertTrue(group.isMatch(node));
        node.setNodeId("n2");
        // Once the workflow check passes, the node rule applies, and id n2 is blocked.
        assertFalse(group.isMatch(node));
        node.setWorkflowId(null);
        node.setWorkflowName("old");
        // A null workflow id does not skip the workflow check; the name "old" still rejects the
        // node.
        assertFalse(group.isMatch(node));
        node.setNodeId("n3");
        assertTrue(group.isMatch(node));
        // An object that is neither a workflow nor a node passes the group.
        assertTrue(group.isMatch("other"));
    }
}
