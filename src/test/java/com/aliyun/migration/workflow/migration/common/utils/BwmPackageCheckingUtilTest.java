/*
 * Runs one pass of BwmPackageCheckingUtil over a package that holds one workflow with one node and
 * two broken relations. It then reads back both the workflow, which the checker edits in place,
 * and the checker's own error list. The relation check must leave one relation and report only the
 * one that names an unknown node. The script scan must add every placeholder it finds to the
 * node's parameter map and to a raw list under RAW_SCRIPT_PARAMS.
 */
package com.aliyun.migration.workflow.migration.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.api.constant.report.StatisticsReportConstant;
import com.aliyun.migration.teleport.common.element.meta.workflow.RelationPackage;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class BwmPackageCheckingUtilTest {

    @Test
    void reportsBrokenRelationsAndCollectsScriptParameters() {
        WorkflowNode node = new WorkflowNode();
        node.setNodeId("n1");
        node.setNodeName("a");
        // The script holds four placeholder forms, ${...}, $[...], $(...) and a bracketed name
        // inside quotes, and the later assertions expect a name for each one.
        node.setScript("select ${bizdate}, $[yyyymmdd-1], $(cyctime) from t where x = '${a[1]}'");
        // The map is copied into a HashMap because the checker adds entries to it. bizdate already
        // has a value, and the expected map keeps "$bizdate", so an existing entry is not replaced
        // while each new name gets an empty string.
        node.setParamMap(new HashMap<>(Map.of("bizdate", "$bizdate")));
        Workflow workflow = new Workflow();
        workflow.setWorkflowId("w1");
        workflow.setWorkflowNodes(List.of(node));
        // This is a mutable list because the check removes relations from it. One relation points
        // at the unknown id "gone" and one has a null target.
        workflow.setNodeRelations(new ArrayList<>(List.of(
                RelationPackage.builder().from("n1").to("gone").reType(RelationPackage.ReType.NODE).build(),
                RelationPackage.builder().from("n1").to(null).reType(RelationPackage.ReType.NODE).build())));
        WorkflowProjectPackage pkg = new WorkflowProjectPackage();
        pkg.setWorkflowList(List.of(workflow));

        BwmPackageCheckingUtil checking = new BwmPackageCheckingUtil(pkg);
        checking.oneClickChecking();

        // Two relations go in and one stays. Only the "gone" relation is reported, flagged as a
        // missing target, so the null-target relation produces no error entry.
        assertEquals(1, workflow.getNodeRelations().size());
        assertEquals(1, checking.getRelationErrorList().size());
        assertEquals("gone", checking.getRelationErrorList().get(0).getToId());
        assertEquals(true, checking.getRelationErrorList().get(0).getIsToMissing());
        assertEquals(Map.of("bizdate", "$bizdate", "yyyymmdd-1", "", "cyctime", "", "a[1]", ""), node.getParamMap());
        // All four references are kept in the raw list, including bizdate, even though bizdate
        // already had a value in the map.
        assertEquals(4, ((List<?>) node.getCustomProperties().get(StatisticsReportConstant.RAW_SCRIPT_PARAMS)).size());
    }
}
