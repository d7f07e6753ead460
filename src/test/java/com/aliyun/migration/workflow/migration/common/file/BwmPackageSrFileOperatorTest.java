/*
 * Tests the operators that write a package and its migration results as JSON array files, one per
 * table. The file paths come from a BwmSaasConfiguration that BwmSaasConfigurationTest.parse
 * builds over the temporary folder. The snapshot writers stamp each row with a tenant, a meta
 * version and a schedule datasource id. The result writers turn a StatisticOp into conversion
 * mapping rows and a task result overview whose status follows the success and failure counts. The
 * diff and merge writers stamp the given rows with task and package ids.
 */
package com.aliyun.migration.workflow.migration.common.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.api.constant.report.InstanceMappingOverviewSheetProperties.Status;
import com.aliyun.migration.api.context.StatisticOp;
import com.aliyun.migration.teleport.common.element.meta.workflow.RelationPackage;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowDatasource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowFileResource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowFunctionResource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowProject;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowTrigger;
import com.aliyun.migration.workflow.migration.common.config.BwmSaasConfiguration;
import com.aliyun.migration.workflow.migration.common.config.BwmSaasConfigurationTest;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BwmPackageSrFileOperatorTest {

    @TempDir
    File dir;

    /**
     * Reads a written file whole and parses it as one JSON array.
     */
    private static JSONArray read(String path) throws Exception {
        return JSONArray.parseArray(Files.readString(new File(path).toPath()));
    }

    private static WorkflowNode node(String id, String workflowId, String cron) {
        WorkflowNode node = new WorkflowNode();
        node.setNodeId(id);
        node.setNodeName(id);
        node.setNodeType("SHELL");
        node.setWorkflowId(workflowId);
        // Only nodes given a cron get a trigger; in the fixture that is n2 alone.
        if (cron != null) {
            WorkflowTrigger trigger = new WorkflowTrigger();
            trigger.setCron(cron);
            node.setTrigger(trigger);
        }
        return node;
    }

    private static Workflow workflow(String id, WorkflowNode... nodes) {
        Workflow workflow = new Workflow();
        workflow.setWorkflowId(id);
        workflow.setWorkflowName(id);
        workflow.setWorkflowNodes(List.of(nodes));
        // Each workflow gets one empty trigger, so the trigger table holds two workflow triggers
        // plus n2's node trigger, 3 rows in all.
        workflow.setTriggers(List.of(new WorkflowTrigger()));
        return workflow;
    }

    private static WorkflowProjectPackage twoWorkflowPackage() {
        Workflow w1 = workflow("w1", node("n1", "w1", null), node("n2", "w1", "0 0 1 * * ?"));
        w1.setNodeRelations(List.of(RelationPackage.builder().from("n1").to("n2").reType(RelationPackage.ReType.NODE).build()));
        WorkflowProjectPackage pkg = new WorkflowProjectPackage();
        WorkflowProject project = new WorkflowProject();
        project.setProjectId("p1");
        pkg.setWorkflowProject(project);
        pkg.setWorkflowList(List.of(w1, workflow("w2", node("n3", "w2", null))));
        WorkflowDatasource datasource = new WorkflowDatasource();
        datasource.setDatasourceId("ds1");
        pkg.setDatasources(List.of(datasource));
        WorkflowFunctionResource function = new WorkflowFunctionResource();
        function.setFunctionId("fn1");
        pkg.setFunctions(List.of(function));
        WorkflowFileResource file = new WorkflowFileResource();
        file.setFileId("f1");
        file.setName("r.txt");
        file.setFolder("dir");
        // An absolute source path, which the migration snapshot is expected to rewrite into the
        // package layout path data/project/resource/dir/r.txt.
        file.setPath("/somewhere/r.txt");
        pkg.setFiles(List.of(file));
        return pkg;
    }

    @Test
    void writesOneSnapshotFilePerTableWithStampedRows() throws Exception {
        BwmSaasConfiguration configuration = BwmSaasConfigurationTest.parse(dir.getPath());
        // Discovery snapshot paths are keyed by table and project id, migration snapshot paths by
        // table only.
        BwmPackageSrSnapshotFileOperator.writeDiscoverySrSnapshotFile(twoWorkflowPackage(), configuration);
        BwmPackageSrSnapshotFileOperator.writeMigrationSrSnapshotFile(twoWorkflowPackage(), configuration);

        // Expected row counts: 1 project, 2 workflows, 3 nodes and 1 relation; 1 each of
        // datasource, function and file; and 3 triggers.
        Map<String, Integer> rows = Map.of("workflow_project", 1, "workflow", 2, "workflow_node", 3, "workflow_relation", 1,
                "workflow_datasource", 1, "workflow_function_resource", 1, "workflow_file_resource", 1, "workflow_trigger", 3);
        for (Map.Entry<String, Integer> table : rows.entrySet()) {
            for (String path : List.of(configuration.getDiscoverySrSnapshotFileSavePath(table.getKey(), "p1"),
                    configuration.getMigrationSrSnapshotFileSavePath(table.getKey()))) {
                JSONArray array = read(path);
                assertEquals(table.getValue(), array.size(), path);
                JSONObject row = array.getJSONObject(0);
                assertEquals("t", row.getString("tenant_id"));
                assertEquals("v", row.getString("meta_version"));
                // Only the first row of each file is checked for the stamps, in both the discovery
                // and the migration file.
                assertEquals(7L, row.getLong("schedule_datasource_uuid"));
            }
        }
        JSONArray nodes = read(configuration.getMigrationSrSnapshotFileSavePath("workflow_node"));
        // The fixture sets no script path, yet the snapshot is expected to derive one from the
        // package layout: workflow folder w1#w1 and file n1#n1.sh from the SHELL type.
        assertEquals("data/project/workflow/w1#w1/script/n1#n1.sh", nodes.getJSONObject(0).getString("script_path"));
        assertEquals("data/project/resource/dir/r.txt", read(configuration.getMigrationSrSnapshotFileSavePath("workflow_file_resource")).getJSONObject(0).getString("path"));
        // Row 1 of the trigger file is expected to be the node-level trigger of n2, carrying its
        // cron.
        JSONObject nodeTrigger = read(configuration.getMigrationSrSnapshotFileSavePath("workflow_trigger")).getJSONObject(1);
        assertEquals("n2", nodeTrigger.getString("node_id"));
        assertEquals("0 0 1 * * ?", nodeTrigger.getString("cron"));
    }

    @Test
    void discoverySnapshotWithoutProjectIsWritten() throws Exception {
        BwmSaasConfiguration configuration = BwmSaasConfigurationTest.parse(dir.getPath());
        WorkflowProjectPackage pkg = twoWorkflowPackage();
        // Without a project, the discovery path is built with a null project id, and the project
        // table still gets one row.
        pkg.setWorkflowProject(null);

        BwmPackageSrSnapshotFileOperator.writeDiscoverySrSnapshotFile(pkg, configuration);

        assertEquals(2, read(configuration.getDiscoverySrSnapshotFileSavePath("workflow", null)).size());
        assertEquals(1, read(configuration.getDiscoverySrSnapshotFileSavePath("workflow_project", null)).size());
    }

    private static StatisticOp statistics(int successes, int failures) {
        StatisticOp statisticOp = new StatisticOp();
        for (int i = 0; i < successes; i++) {
            // Successes are recorded as node ids n0, n1 and so on; failures as workflow ids w0 and
            // so on, each with the reason "broken".
            statisticOp.addWorkflowNodeSuccess("n" + i);
        }
        for (int i = 0; i < failures; i++) {
            statisticOp.addWorkflowFailure("w" + i, "broken");
        }
        return statisticOp;
    }

    @Test
    void writesMappingAndOverviewFromStatistics() throws Exception {
        BwmSaasConfiguration configuration = BwmSaasConfigurationTest.parse(dir.getPath());
        StatisticOp statisticOp = statistics(2, 1);
        // A function failure is expected to add a UDF row at the end of the mapping.
        statisticOp.addWorkflowFunFailure("fn1", "no class");

        BwmPackageSrResultStatisticFileOperator.writeMigrationSrResultMappingFile(twoWorkflowPackage(), statisticOp, configuration);
        BwmPackageSrResultStatisticFileOperator.writeMigrationSrResultMappingOverviewFile(twoWorkflowPackage(), new WorkflowProjectPackage(), statisticOp, configuration);

        JSONArray mapping = read(configuration.getMigrationSrStatisticsFileSavePath("conversion_mapping"));
        // Mapping rows come as one PROJECT, one WORKFLOW for the failure, two NODE for the
        // successes, and one UDF. The workflow row is expected to carry target_id "0" and the
        // failure reason as its detail.
        assertEquals(List.of("PROJECT", "WORKFLOW", "NODE", "NODE", "UDF"), mapping.stream().map(row -> ((JSONObject) row).getString("mapping_type")).toList());
        assertEquals("0", mapping.getJSONObject(1).getString("target_id"));
        assertEquals("broken", mapping.getJSONObject(1).getString("detail"));
        JSONObject overview = read(configuration.getMigrationSrStatisticsFileSavePath("task_result")).getJSONObject(0);
        // Source totals come from the first package (2 workflows, 3 nodes) and target totals from
        // the empty second one. datasource_tgt_total is expected as -1 while workflow_tgt_total is
        // 0.
        assertEquals(2, overview.getIntValue("workflow_src_total"));
        assertEquals(0, overview.getIntValue("workflow_tgt_total"));
        assertEquals(3, overview.getIntValue("node_src_total"));
        assertEquals(2, overview.getIntValue("node_success_count"));
        assertEquals(1, overview.getIntValue("workflow_fail_count"));
        assertEquals(-1, overview.getIntValue("datasource_tgt_total"));
        // Two successes alongside one failure are expected to give PARTIAL_SUCCESS.
        assertEquals(Status.PARTIAL_SUCCESS.getCode(), overview.getInteger("status"));
        assertEquals("i", overview.getString("instance_id"));
    }

    @Test
    void overviewStatusFollowsTheCounts() throws Exception {
        BwmSaasConfiguration configuration = BwmSaasConfigurationTest.parse(dir.getPath());
        String path = configuration.getMigrationSrStatisticsFileSavePath("task_result");
        // No successes and no failures give SUCCESS, and only failures give FAILED; null packages
        // are accepted.
        for (Object[] counts : new Object[][] {{0, 0, Status.SUCCESS}, {0, 2, Status.FAILED}}) {
            // Each pass overwrites the same task_result file, so read(path) sees only that pass's
            // result.
            BwmPackageSrResultStatisticFileOperator.writeMigrationSrResultMappingOverviewFile(null, null, statistics((int) counts[0], (int) counts[1]), configuration);
            assertEquals(((Status) counts[2]).getCode(), read(path).getJSONObject(0).getInteger("status"));
        }
    }

    @Test
    void diffAndConflictRowsAreStampedAndWritten() throws Exception {
        BwmSaasConfiguration configuration = BwmSaasConfigurationTest.parse(dir.getPath());
        JSONArray source = JSONArray.of(JSONObject.of("element", "a"));
        JSONArray target = JSONArray.of(JSONObject.of("element", "b"));

        // A null first argument is accepted, and the rows of both stages go into one package_diff
        // file.
        BwmPackageSrDiffFileOperator.writeMigrationSrDiffFile(null, Map.of(BwmPackageSrDiffFileOperator.PackageStage.SOURCE, source,
                BwmPackageSrDiffFileOperator.PackageStage.TARGET, target), configuration);
        BwmPackageSrMergeFileOperator.writeMigrationSrConflictFile(new JSONArray(List.of(JSONObject.of("element", "c"))), configuration);

        JSONArray diff = read(configuration.getMigrationSrSnapshotFileSavePath("package_diff"));
        assertEquals(2, diff.size());
        JSONObject sourceRow = diff.stream().map(JSONObject.class::cast).filter(row -> "a".equals(row.getString("element"))).findFirst().orElseThrow();
        assertEquals("k", sourceRow.getString("migration_task_id"));
        assertEquals("i", sourceRow.getString("merge_instance_id"));
        assertEquals("or", sourceRow.getString("old_meta_package_id"));
        assertEquals("nr", sourceRow.getString("novel_meta_package_id"));
        // The SOURCE stage is expected to be written as package_stage 0.
        assertEquals(0, sourceRow.getIntValue("package_stage"));
        // Checked on the caller's own target array, so the writer stamps the passed objects in
        // place. A TARGET row gets novel package id "nd", while a SOURCE row gets "nr".
        assertEquals("nd", target.getJSONObject(0).getString("novel_meta_package_id"));
        JSONObject conflict = read(configuration.getMigrationSrStatisticsFileSavePath("merge_conflict")).getJSONObject(0);
        assertEquals("t", conflict.getString("tenant_id"));
        // Besides the tenant stamp, conflict rows get a generated uuid and a creation time.
        assertNotNull(conflict.getString("uuid"));
        assertNotNull(conflict.getString("gmt_create"));
    }
}
