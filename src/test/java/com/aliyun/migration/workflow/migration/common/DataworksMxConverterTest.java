/*
 * Tests the converter that passes a scheduler export to an external transformer and pairs the
 * results with a source package of known ids. Each context gives the reader the export file as
 * "source-file-path", an unpacked source package as "export-file-path", and a type and version.
 * The writer gets the target zip path. Init writes the transformer settings under data/tmp/<task
 * id>. Convert runs the transform, takes source ids by name and fills the statistics. Export
 * writes the zip and close removes the run folder. The tests cover DolphinScheduler and Airflow
 * input, which types and versions are accepted, and how unpaired items are treated.
 */
package com.aliyun.migration.workflow.migration.common;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONPath;
import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.api.context.StatisticOp;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.api.exception.BwmException;
import com.aliyun.migration.api.exception.BwmServiceErrorCode;
import com.aliyun.migration.teleport.common.element.meta.Datasource;
import com.aliyun.migration.teleport.common.element.meta.workflow.RelationPackage;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.workflow.migration.common.file.BwmPackageFileOperator;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DataworksMxConverterTest {

    /**
     * Init is expected to write these settings unchanged into mx_transform.json, and the shell
     * node is expected to carry the type DIDE_SHELL.
     */
    private static final String CONF = "{\"settings\":{\"workflow.converter.shellNodeType\":\"DIDE_SHELL\"}}";

    /**
     * Both flags in "self" are on for every test, and "conf" carries the settings as given.
     */
    private static final String CONFIGURATION = "{\"self\": {\"if.use.migrationx.before\": true,"
        + " \"if.use.dataworks.newidea\": true}, \"conf\": " + CONF + "}";

    /** Process "daily" of project "proj": extract (shell) then load (SQL), run at 02:00. */
    private static final String DOLPHIN_EXPORT = "[" + process("daily", 11, "") + "]";

    /**
     * The same project, workflow and two tasks in Airflow form. Its five-field schedule is
     * expected to give the same cron as the DolphinScheduler export.
     */
    private static final String AIRFLOW_EXPORT = "{\"project\": \"proj\", \"dags\": [{\"dag_id\": \"daily\","
        + " \"schedule_interval\": \"0 2 * * *\", \"tasks\": ["
        + "{\"task_id\": \"extract\", \"operator\": \"BashOperator\", \"bash_command\": \"echo extract\"},"
        + "{\"task_id\": \"load\", \"operator\": \"SQLExecuteQueryOperator\", \"sql\": \"insert into t select 1\","
        + " \"upstream_task_ids\": [\"extract\"]}]}]}";

    @TempDir
    Path temp;

    @AfterAll
    static void dropEmptyTemporaryRoot() {
        // close() removes the run's own folder under data/tmp; the emptied parents go too.
        new File("data/tmp").delete();
        // Each delete returns false without error while the folder still holds anything, so other
        // content under data stays.
        new File("data").delete();
    }

    private static String process(String name, int code, String extraTasks) {
        // Task codes are 1 for extract, 2 for load, and 3 only when extraTasks adds a task. The
        // relation list also names pre code 0 and post code 3, yet the plain process is expected
        // to yield only n1 to n2.
        return "{\"processDefinition\": {\"code\": " + code + ", \"name\": \"" + name + "\", \"projectName\": \"proj\"},"
            + " \"schedule\": {\"crontab\": \"0 0 2 * * ? *\"}, \"taskDefinitionList\": ["
            + "{\"code\": 1, \"name\": \"extract\", \"taskType\": \"SHELL\", \"taskParams\": {\"rawScript\": \"echo extract\"}},"
            + "{\"code\": 2, \"name\": \"load\", \"taskType\": \"SQL\", \"taskParams\": {\"sql\": \"insert into t select 1\"}}"
            + extraTasks + "], \"processTaskRelationList\": [{\"preTaskCode\": 0, \"postTaskCode\": 1},"
            + " {\"preTaskCode\": 1, \"postTaskCode\": 2}, {\"preTaskCode\": 2, \"postTaskCode\": 3}]}";
    }

    /** The source package of project "proj": workflow w1 "daily" with extract (n1) before load (n2). */
    private File writeSourcePackage(boolean withMonthly) throws IOException {
        // Workflow folders are named after the workflow name, each holding workflow.json with the
        // id and name and nodeSpec.json with the node list.
        File root = temp.resolve("package").toFile();
        FileUtils.writeStringToFile(new File(root, "data/project/project.json"),
            "{\"projectId\": \"p1\", \"name\": \"proj\"}", StandardCharsets.UTF_8);
        writeWorkflow(root, "w1", "daily", "[{\"nodeId\": \"n1\", \"nodeName\": \"extract\", \"nodeType\": \"SHELL\"},"
            + " {\"nodeId\": \"n2\", \"nodeName\": \"load\", \"nodeType\": \"SQL\"}]");
        // monthly (w2, node n3) has no matching process in any export, so it shows how an unpaired
        // source workflow is counted.
        if (withMonthly) {
            writeWorkflow(root, "w2", "monthly", "[{\"nodeId\": \"n3\", \"nodeName\": \"sum\", \"nodeType\": \"SQL\"}]");
        }
        return root;
    }

    private static void writeWorkflow(File root, String id, String name, String nodes) throws IOException {
        File folder = new File(root, "data/project/workflow/" + name);
        FileUtils.writeStringToFile(new File(folder, "workflow.json"),
            "{\"workflowId\": \"" + id + "\", \"workflowName\": \"" + name + "\"}", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(folder, "nodeSpec.json"), nodes, StandardCharsets.UTF_8);
    }

    private TaskContext context(Datasource.Type type, String version, String export, Map<String, String> extra,
        boolean withMonthly) throws IOException {
        File source = temp.resolve("export.json").toFile();
        FileUtils.writeStringToFile(source, export, StandardCharsets.UTF_8);
        Datasource reader = new Datasource();
        reader.setType(type);
        reader.setVersion(version);
        // The reader properties are copied into a HashMap because the puts that follow need a
        // mutable map.
        reader.setProperties(new HashMap<>(extra));
        reader.getProperties().put("projectName", "proj");
        reader.getProperties().put("source-file-path", source.getAbsolutePath());
        reader.getProperties().put("export-file-path", writeSourcePackage(withMonthly).getAbsolutePath());
        Datasource writer = new Datasource();
        // The path where export writes the target zip.
        writer.setProperties(Map.of("source-file-path", temp.resolve("target.zip").toString()));
        TaskContext context = new TaskContext();
        context.setReaderDatasource(reader);
        context.setWriterDatasource(writer);
        context.setBwmConfiguration(CONFIGURATION);
        return context;
    }

    private static List<String> items(StatisticOp.StatisticIterm item) {
        // Keys of the item's pairs, in stored order.
        return item.getItermAndMsgs().stream().map(Pair::getKey).collect(Collectors.toList());
    }

    private static Map<String, WorkflowNode> nodesByName(Workflow workflow) {
        // Collectors.toMap throws IllegalStateException on duplicate keys, so node names must be
        // unique in each workflow read this way.
        return workflow.getWorkflowNodes().stream().collect(Collectors.toMap(WorkflowNode::getNodeName, node -> node));
    }

    @ParameterizedTest
    @CsvSource({"DolphinScheduler, 3.2.0", "Airflow, "})
    void convertsSourceExportThroughTransformer(Datasource.Type type, String version) throws Exception {
        TaskContext context = context(type, version, type == Datasource.Type.Airflow ? AIRFLOW_EXPORT : DOLPHIN_EXPORT,
            Map.of(), false);
        DataworksMxConverter converter = new DataworksMxConverter();
        converter.init(context);
        // The run folder is named after the task id and resolved against the working directory.
        File runFolder = new File("data/tmp/" + context.getTaskId());
        assertEquals(JSON.parse(CONF), JSON.parse(FileUtils.readFileToString(new File(runFolder, "mx_transform.json"),
            StandardCharsets.UTF_8)));

        WorkflowProjectPackage result = converter.convert();

        assertEquals("proj", result.getWorkflowProject().getName());
        Workflow daily = result.getWorkflowList().get(0);
        // The result carries the project prefix in its name but is paired with the source workflow
        // "daily", so it takes the id w1.
        assertEquals(List.of("w1", "proj_daily"), List.of(daily.getWorkflowId(), daily.getWorkflowName()));
        // The seven-field DolphinScheduler crontab and the five-field Airflow schedule both give
        // "0 0 2 * * ?".
        assertEquals("0 0 2 * * ?", daily.getTriggers().get(0).getCron());
        Map<String, WorkflowNode> nodes = nodesByName(daily);
        assertEquals(List.of("n1", "DIDE_SHELL", "echo extract"), List.of(nodes.get("extract").getNodeId(),
            nodes.get("extract").getNodeType(), nodes.get("extract").getScript()));
        assertEquals(List.of("n2", "ODPS_SQL"), List.of(nodes.get("load").getNodeId(), nodes.get("load").getNodeType()));
        // One relation is kept from the process relation list: extract to load, under their source
        // ids.
        assertEquals(List.of(new RelationPackage("n1", "n2", RelationPackage.ReType.NODE)), daily.getNodeRelations());
        assertEquals(List.of("w1", "w1"), daily.getWorkflowNodes().stream().map(WorkflowNode::getWorkflowId).toList());
        // The flow-spec documents carry the source ids too: the load node's input is extract's output n1.
        String loadSpec = (String) nodes.get("load").getCustomProperties().get("spec");
        assertEquals("n1", JSONPath.eval(loadSpec, "$.spec.nodes[0].inputs.nodeOutputs[0].data"));
        assertEquals("w1", JSONPath.eval((String) daily.getCustomProperties().get("spec"), "$.spec.workflows[0].id"));
        StatisticOp statistics = context.getStatisticOp();
        assertEquals(List.of("w1"), items(statistics.getWorkflowSuccessStatisticOp()));
        assertEquals(List.of("n1", "n2"), items(statistics.getWorkflowNodeSuccessStatisticOp()));
        // One mapping for each of the two paired nodes.
        assertEquals(2, statistics.getNodeMappings().size());
        assertEquals(result, context.getTargetWorkflowProjectPackage());

        converter.export();
        // The zip written by export keeps the paired workflow id on each node.
        assertEquals(List.of("w1", "w1"), BwmPackageFileOperator.readFile(temp.resolve("target.zip").toString())
            .getWorkflowList().get(0).getWorkflowNodes().stream().map(WorkflowNode::getWorkflowId).toList());
        converter.close();
        assertFalse(runFolder.exists());
    }

    @ParameterizedTest
    @CsvSource({"DolphinScheduler, 3.1.0, ", "DolphinScheduler, , ", "DolphinScheduler, 3.1.0, 3.2.0",
        "DataWorks, 3.2.0, ", ", 3.2.0, ", "Adf, , "})
    void onlyKnownSourcesAndVersionsAreConverted(Datasource.Type type, String version, String versionProperty)
        throws Exception {
        // The version property counts only where the datasource has no version of its own.
        TaskContext context = context(type, version, "{}", versionProperty == null ? Map.of()
            : Map.of("version", versionProperty), false);
        DataworksMxConverter converter = new DataworksMxConverter();
        converter.init(context);
        try {
            // By these cases, DolphinScheduler at 3.1.0 or with no version is refused. A 3.2.0
            // property does not override a 3.1.0 datasource. DataWorks and a missing type are
            // refused, and only Adf is accepted. Other tests show 3.2.0, 2.0.0 and 1.3.9 by
            // property being accepted.
            if (type == Datasource.Type.Adf) {
                // Supported: the transformer runs, and its failure (an export without a factory) aborts the run.
                assertTrue(assertThrows(RuntimeException.class, converter::convert).getCause() instanceof IllegalArgumentException);
            } else {
                assertEquals(BwmServiceErrorCode.NOT_SUPPORTED, assertThrows(BwmException.class, converter::convert).getErrorCode());
            }
        } finally {
            // Close runs in finally so the run folder made by init goes even when convert throws.
            converter.close();
        }
    }

    @Test
    void versionPropertyStandsInForMissingVersion() throws Exception {
        // The version is null, so the "version" property 1.3.9 is used, and the process converts
        // and pairs with w1.
        TaskContext context = context(Datasource.Type.DolphinScheduler, null, DOLPHIN_EXPORT, Map.of("version", "1.3.9"),
            false);
        DataworksMxConverter converter = new DataworksMxConverter();
        converter.init(context);
        try {
            assertEquals("w1", converter.convert().getWorkflowList().get(0).getWorkflowId());
        } finally {
            converter.close();
        }
    }

    @Test
    void resultIdsArePairedWithSourceIdsByName() throws Exception {
        // "check" follows load but is no node of the source package; "weekly" is no workflow of it; the source's
        // "monthly" has no result.
        String export = "[" + process("daily", 11, ", {\"code\": 3, \"name\": \"check\", \"taskType\": \"SHELL\"}")
            + ", " + process("weekly", 12, "") + "]";
        // DolphinScheduler 2.0.0 with a source package that also holds monthly.
        TaskContext context = context(Datasource.Type.DolphinScheduler, "2.0.0", export, Map.of(), true);
        DataworksMxConverter converter = new DataworksMxConverter();
        converter.init(context);
        try {
            Map<String, Workflow> workflows = converter.convert().getWorkflowList().stream()
                .collect(Collectors.toMap(Workflow::getWorkflowName, workflow -> workflow));
            Map<String, WorkflowNode> daily = nodesByName(workflows.get("proj_daily"));
            // check exists only in the export, so it keeps its generated id.
            String checkId = daily.get("check").getNodeId();
            assertEquals(List.of("w1", "n1", "n2"), List.of(workflows.get("proj_daily").getWorkflowId(),
                daily.get("extract").getNodeId(), daily.get("load").getNodeId()));
            assertFalse(List.of("n1", "n2", "n3").contains(checkId));
            // The relation from code 2 to code 3 becomes n2 to check's generated id, so edges
            // follow both renamed and unrenamed ends.
            assertTrue(workflows.get("proj_daily").getNodeRelations()
                .contains(new RelationPackage("n2", checkId, RelationPackage.ReType.NODE)));
            // Unpaired results keep the generated ids, even for node names the source has elsewhere.
            Workflow weekly = workflows.get("proj_weekly");
            // weekly has no source workflow and keeps generated ids, even though its extract and
            // load share names with daily's n1 and n2. Pairing happens only inside a paired
            // workflow.
            assertNotEquals("w1", weekly.getWorkflowId());
            assertFalse(weekly.getWorkflowNodes().stream().anyMatch(node -> node.getNodeId().startsWith("n")));

            StatisticOp statistics = context.getStatisticOp();
            // Two workflows are counted. Only w1 succeeds, and w2 (monthly, which has no result)
            // fails with the transform message, its node n3 failing too. weekly appears in neither
            // list.
            assertEquals(2, statistics.getWorkflowTotalStatisticOp().getAtomicInteger().get());
            assertEquals(List.of("w1"), items(statistics.getWorkflowSuccessStatisticOp()));
            assertEquals(List.of(Pair.of("w2", "migrationx transform error")),
                statistics.getWorkflowFailureStatisticOp().getItermAndMsgs());
            assertEquals(List.of("n3"), items(statistics.getWorkflowNodeFailureStatisticOp()));
        } finally {
            converter.close();
        }
    }
}
