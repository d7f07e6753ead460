/*
 * Exercises BwmJsonUtil's handling of workflow beans and its BwmJsonObject and BwmJsonArray
 * helpers. The fixture nests a trigger carrying a LocalDateTime and a node carrying a parameter
 * map, so the round trip covers nested lists, maps and time values. The merge and getter tests
 * parse literal JSON strings instead.
 */
package com.aliyun.migration.workflow.migration.common.utils;

import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowTrigger;
import com.aliyun.migration.workflow.migration.common.bean.BwmJsonArray;
import com.aliyun.migration.workflow.migration.common.bean.BwmJsonObject;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BwmJsonUtilTest {

    private static Workflow workflow() {
        WorkflowTrigger trigger = new WorkflowTrigger();
        trigger.setCron("0 0 1 * * ?");
        // Only the start time is set. The null end time lets the last assertion below check that
        // null fields are dropped.
        trigger.setStartTime(LocalDateTime.of(2024, 5, 6, 7, 8, 9));
        WorkflowNode node = new WorkflowNode();
        node.setNodeId("n1");
        // The placeholder text has to survive serialisation as a plain string.
        node.setParamMap(Map.of("bizdate", "${yyyymmdd}"));
        Workflow workflow = new Workflow();
        workflow.setWorkflowId("w1");
        workflow.setTriggers(List.of(trigger));
        workflow.setWorkflowNodes(List.of(node));
        return workflow;
    }

    @Test
    void workflowRoundTripsAndDeepCopiesWithItsTriggerTime() {
        Workflow source = workflow();

        Workflow parsed = BwmJsonUtil.parseObject(BwmJsonUtil.toJsonString(source), Workflow.class);
        Workflow copy = BwmJsonUtil.deepCopy(source, Workflow.class);

        // Workflow equality has to cover the nested trigger and node for these checks to mean
        // anything.
        assertEquals(source, parsed);
        assertEquals(source, copy);
        assertEquals(LocalDateTime.of(2024, 5, 6, 7, 8, 9), copy.getTriggers().get(0).getStartTime());
        assertFalse(BwmJsonUtil.toJsonString(source).contains("endTime"), "null fields are left out");
    }

    @Test
    void mergingKeepsBaseKeysAndLetsTheSecondObjectWin() {
        BwmJsonObject base = BwmJsonUtil.parseObject("{\"a\":1,\"b\":{\"c\":2}}");

        // combineJsonObject changes base in place: a goes from 1 to 3, d is added, and the nested
        // b stays.
        BwmJsonUtil.combineJsonObject(base, BwmJsonUtil.parseObject("{\"a\":3,\"d\":\"x\"}"));

        assertEquals(3, base.getIntWrap("a"));
        assertEquals("x", base.getStringWrap("d"));
        assertEquals(2, base.getJsonObjectWrap("b").getIntWrap("c"));
        BwmJsonArray array = BwmJsonUtil.parseArray("[1,2,1]");
        // From [1,2,1] the test expects 0 back and the length to drop from 3 to 2, so only one of
        // the two 1s is removed.
        assertEquals(0, BwmJsonUtil.removeJsonArrayItem(array, 1));
        assertEquals(2, array.length());
    }

    @Test
    void wrappedGettersGiveNullForMissingOrMistypedValues() {
        BwmJsonObject object = BwmJsonUtil.parseObject("{\"flag\":\"TRUE\",\"text\":\"abc\",\"list\":[{\"k\":1}]}");

        // The string TRUE is read as true regardless of its case.
        assertTrue(object.getBooleanWrap("flag"));
        // Text that is not a boolean gives null, not false and not an exception.
        assertNull(object.getBooleanWrap("text"));
        assertNull(object.getIntWrap("text"));
        assertNull(object.getLongWrap("missing"));
        assertNull(object.get("missing"));
        assertNull(object.getJsonObjectWrap("text"));
        assertNull(object.getJsonArrayWrap("text"));
        BwmJsonArray list = object.getJsonArrayWrap("list");
        assertEquals(1, list.getJsonObjectWrap(0).getIntWrap("k"));
        // An index past the end gives null, not an exception.
        assertNull(list.getJsonObjectWrap(5));
        assertNull(list.get(5));
    }
}
