/*
 * Tests the converter that turns a source package into a target package by configured rules. It
 * uses a subclass that wraps the library's convert factory with one failing workflow case and two
 * node cases, one dropped and one failing. The main fixture "daily" has nodes, relations, a
 * trigger, files and functions for each rule to act on, while "legacy" is removed by the workflow
 * rule. The tests call init, then convert, then build statistics and export. They check the
 * filtered and rewired workflow, the counters in the task context and the zip read back. Smaller
 * tests call the relation, owner map and trigger helpers directly.
 */
package com.aliyun.migration.workflow.migration.common;

import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.api.context.StatisticOp;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.teleport.common.element.meta.Datasource;
import com.aliyun.migration.teleport.common.element.meta.workflow.RelationPackage;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowFileResource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowFunctionResource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowTrigger;
import com.aliyun.migration.workflow.migration.common.convert.AbstractConvert;
import com.aliyun.migration.workflow.migration.common.convert.AbstractConvertFactory;
import com.aliyun.migration.workflow.migration.common.file.BwmPackageFileOperator;
import com.aliyun.migration.workflow.migration.common.utils.BwmConfiguration;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DataworksConverterTest {

    /**
     * Under "self", the workflow rule drops the workflow named legacy and the node rule drops the
     * node named tmp_check. The resource list drops f_old, and the udf pattern udf_old* drops
     * udf_old_v2. param.map replaces the value under key bizdate, param.value.map replaces any
     * value equal to "${old}", and owner.map maps the fixture owner to another owner.
     */
    private static final String CONFIGURATION = "{\"self\": {"
            + "\"filter.rule\": [{\"element\": \"workflow\", \"type\": \"black\", \"field\": \"name\", \"value\": \"legacy\"},"
            + "  {\"element\": \"node\", \"type\": \"black\", \"field\": \"name\", \"value\": \"tmp_check\"}],"
            + "\"workflow.resource.black.list\": \"f_old\", \"workflow.udf.black.list\": \"udf_old*\","
            + "\"param.map\": {\"bizdate\": \"$[yyyymmdd-1]\"}, \"param.value.map\": {\"${old}\": \"$[yyyymmdd]\"},"
            + "\"owner.map\": [{\"src\": \"alice\", \"tgt\": \"bob\"}]}}";

    @TempDir
    Path temp;

    /**
     * Nodes of type DROP convert to nothing; for type BROKEN no converter can be had; the workflow named
     * "faulty" fails to convert.
     */
    static class TestedConverter extends DataworksConverter {
        @Override
        public AbstractConvertFactory getConvertFactory() {
            // The library factory is taken once, and every case not listed below is passed to it,
            // so only those cases behave differently.
            AbstractConvertFactory library = super.getConvertFactory();
            return new AbstractConvertFactory() {
                @Override
                public AbstractConvert<Workflow> getWorkflowConvert(TaskContext taskContext) {
                    return new AbstractConvert<>(taskContext) {
                        @Override
                        public Workflow convert(Workflow workflow) {
                            // Throwing from the workflow converter shows that such a workflow is
                            // left out and counted as failed by its id.
                            if ("faulty".equals(workflow.getWorkflowName())) {
                                throw new IllegalStateException("cannot convert");
                            }
                            return library.getWorkflowConvert(taskContext).convert(workflow);
                        }
                    };
                }

                @Override
                public AbstractConvert<List<WorkflowNode>> getNodeListConvert(String type, TaskContext taskContext,
                        Workflow workflow) {
                    // The throw comes when the converter is requested, so the node fails before
                    // any conversion starts.
                    if ("BROKEN".equals(type)) {
                        throw new IllegalStateException("no converter for BROKEN");
                    }
                    if ("DROP".equals(type)) {
                        return new AbstractConvert<>(taskContext) {
                            @Override
                            public List<WorkflowNode> convert(List<WorkflowNode> nodes) {
                                // An empty result removes the node, and relations through it are
                                // expected to be bridged.
                                return new ArrayList<>();
                            }
                        };
                    }
                    return library.getNodeListConvert(type, taskContext, workflow);
                }
            };
        }
    }

    static WorkflowNode node(String id, String name, String type) {
        WorkflowNode node = new WorkflowNode();
        node.setNodeId(id);
        node.setNodeName(name);
        node.setNodeType(type);
        // Every node gets the same owner, so the owner map applies to each one.
        node.setOwner("alice");
        node.setScript("echo " + name);
        return node;
    }

    static RelationPackage relation(String from, String to) {
        // Relations built here are compared by equality, in lists, in sets and through contains.
        return RelationPackage.builder().from(from).to(to).reType(RelationPackage.ReType.NODE).build();
    }

    private static WorkflowProjectPackage twoWorkflows() {
        WorkflowProjectPackage pkg = AbstractReaderTest.packageOf("w1:daily", "w2:legacy");
        Workflow daily = pkg.getWorkflowList().get(0);
        daily.setOwner("alice");
        WorkflowNode extract = node("n1", "extract", "SHELL");
        // bizdate is matched by key through param.map, and day's value "${old}" through
        // param.value.map. The expected map is {bizdate: "$[yyyymmdd-1]", day: "$[yyyymmdd]"}.
        extract.setParamMap(new HashMap<>(Map.of("bizdate", "x", "day", "${old}")));
        // Each of the six nodes takes a different path. n1, n3 and n4 convert and n2 (DROP) gives
        // nothing. The node rule drops n5, and n6 (BROKEN) fails.
        daily.setWorkflowNodes(new ArrayList<>(List.of(extract, node("n2", "stage", "DROP"), node("n3", "report", "SHELL"),
                node("n4", "publish", "SHELL"), node("n5", "tmp_check", "SHELL"), node("n6", "odd", "BROKEN"))));
        // n2 sits between n1 and its children n3 and n4, so dropping it is expected to leave the
        // edges n1 to n3 and n1 to n4.
        daily.setNodeRelations(new ArrayList<>(List.of(relation("n1", "n2"), relation("n2", "n3"), relation("n2", "n4"))));
        WorkflowTrigger trigger = new WorkflowTrigger();
        // The expected result is the cron padded to "00 30 02 * * ?". It is set on the extract
        // node, and the workflow trigger gets type DAY.
        trigger.setCron("0 30 2 * * ?");
        daily.setTriggers(new ArrayList<>(List.of(trigger)));
        daily.setFiles(List.of(file("f1", "keep.txt"), file("f_old", "old.txt")));
        daily.setFunctions(List.of(function("fn1", "udf_keep"), function("fn2", "udf_old_v2")));
        return pkg;
    }

    static WorkflowFileResource file(String id, String name) {
        WorkflowFileResource file = new WorkflowFileResource();
        file.setFileId(id);
        file.setName(name);
        return file;
    }

    private static WorkflowFunctionResource function(String id, String name) {
        WorkflowFunctionResource function = new WorkflowFunctionResource();
        function.setFunctionId(id);
        function.setName(name);
        return function;
    }

    /**
     * Export writes the target zip to the writer datasource's "source-file-path". The reader
     * properties start empty.
     */
    private TaskContext context(String configuration, WorkflowProjectPackage pkg, File zip) {
        TaskContext taskContext = new TaskContext();
        Datasource reader = new Datasource();
        reader.setProperties(new HashMap<>());
        Datasource writer = new Datasource();
        writer.setProperties(new HashMap<>(Map.of("source-file-path", zip.getPath())));
        taskContext.setReaderDatasource(reader);
        taskContext.setWriterDatasource(writer);
        taskContext.setBwmConfiguration(configuration);
        taskContext.setWorkflowProjectPackage(pkg);
        return taskContext;
    }

    @Test
    void convertsByTheConfiguredRulesAndExportsTheTargetZip() throws Exception {
        File zip = temp.resolve("converted.zip").toFile();
        TaskContext taskContext = context(CONFIGURATION, twoWorkflows(), zip);
        DataworksConverter converter = new TestedConverter();
        converter.init(taskContext);

        WorkflowProjectPackage target = converter.convert();

        // Only daily remains, because the workflow rule removes legacy before conversion.
        assertEquals(1, target.getWorkflowList().size());
        Workflow daily = target.getWorkflowList().get(0);
        assertEquals(List.of("n1", "n3", "n4"), daily.getWorkflowNodes().stream().map(WorkflowNode::getNodeId).toList());
        assertEquals(Set.of(relation("n1", "n3"), relation("n1", "n4")), new HashSet<>(daily.getNodeRelations()));
        assertEquals(List.of("f1"), daily.getFiles().stream().map(WorkflowFileResource::getFileId).toList());
        assertEquals(List.of("fn1"), daily.getFunctions().stream().map(WorkflowFunctionResource::getFunctionId).toList());
        WorkflowNode extract = daily.getWorkflowNodes().get(0);
        assertEquals(Map.of("bizdate", "$[yyyymmdd-1]", "day", "$[yyyymmdd]"), extract.getParamMap());
        assertEquals("bob", daily.getOwner());
        assertEquals("bob", extract.getOwner());
        assertEquals("00 30 02 * * ?", extract.getTrigger().getCron());
        assertEquals("DAY", daily.getTriggers().get(0).getType());

        StatisticOp statistics = taskContext.getStatisticOp();
        assertEquals(1, statistics.getWorkflowTotalStatisticOp().getAtomicInteger().get());
        assertEquals(1, statistics.getWorkflowSuccessStatisticOp().getAtomicInteger().get());
        // Five nodes are counted, since tmp_check is filtered out before counting. Four succeed:
        // n1, n3, n4 and n2, which counts although its converter returns nothing. n6 is the
        // failure.
        assertEquals(5, statistics.getWorkflowNodeTotalStatisticOp().getAtomicInteger().get());
        assertEquals(4, statistics.getWorkflowNodeSuccessStatisticOp().getAtomicInteger().get());
        // The key of a node failure joins the node's id and name.
        assertEquals("n6█odd", statistics.getWorkflowNodeFailureStatisticOp().getItermAndMsgs().get(0).getKey());

        converter.makeXlxStatisticOp();
        // Export returns the writer's "source-file-path". The package read back has three nodes
        // and the bridged relation.
        assertEquals(zip.getPath(), converter.export());
        converter.close();
        Workflow read = BwmPackageFileOperator.readFile(zip.getPath()).getWorkflowList().get(0);
        assertEquals("daily", read.getWorkflowName());
        assertEquals(3, read.getWorkflowNodes().size());
        assertTrue(read.getNodeRelations().contains(relation("n1", "n4")));
    }

    @Test
    void aWorkflowThatFailsIsLeftOutAndNullParametersAreLeftAsTheyAre() throws Exception {
        WorkflowProjectPackage pkg = AbstractReaderTest.packageOf("w1:daily", "w2:faulty");
        // A HashMap is used because Map.of rejects null values, and a null parameter is needed
        // here.
        Map<String, String> param = new HashMap<>(Map.of("old", "${old}"));
        param.put("day", null);
        // The workflow's custom property "param" is expected to reach the first node's param map.
        // "${old}" is replaced through param.value.map, and the null under "day" is kept, neither
        // replaced nor removed.
        pkg.getWorkflowList().get(0).setCustomProperties(new HashMap<>(Map.of("param", param)));
        TaskContext taskContext = context(CONFIGURATION, pkg, temp.resolve("converted.zip").toFile());
        DataworksConverter converter = new TestedConverter();
        converter.init(taskContext);

        WorkflowProjectPackage target = converter.convert();

        assertEquals(List.of("daily"), target.getWorkflowList().stream().map(Workflow::getWorkflowName).toList());
        Map<String, Object> nodeParams = target.getWorkflowList().get(0).getWorkflowNodes().get(0).getParamMap();
        assertEquals("$[yyyymmdd]", nodeParams.get("old"));
        assertTrue(nodeParams.containsKey("day"));
        // A failed workflow is keyed by its id w2, while a failed node is keyed by id and name.
        assertEquals("w2", taskContext.getStatisticOp().getWorkflowFailureStatisticOp().getItermAndMsgs().get(0).getKey());
    }

    @Test
    void addRelationsAddsToAnEmptyListOnce() {
        List<RelationPackage> relations = new ArrayList<>();
        DataworksConverter converter = new DataworksConverter();

        // Adding an equal relation a second time leaves a single entry.
        converter.addRelations(relations, relation("n1", "n2"));
        converter.addRelations(relations, relation("n1", "n2"));

        assertEquals(List.of(relation("n1", "n2")), relations);
    }

    @Test
    void ownerMapIsReadAtTheTopLevelWithoutASelfSection() {
        String owners = "[{\"src\": \"alice\", \"tgt\": \"bob\"}]";
        DataworksConverter converter = new DataworksConverter();

        // Without a "self" section the owner map is read from the top level.
        assertEquals(Map.of("alice", "bob"), converter.getOwnerMapping(BwmConfiguration.from("{\"owner.map\": " + owners + "}")));
    }

    @Test
    void aCronThatFailsToParseBecomesDayAndSeveralRunsADayAreNotDay() {
        DataworksConverter converter = new DataworksConverter();
        WorkflowTrigger broken = new WorkflowTrigger();
        // Minute 61 does not parse, so the cron is expected to become "day" with type DAY.
        broken.setCron("0 61 2 * * ?");
        WorkflowTrigger hourly = new WorkflowTrigger();
        // Seven fields, with a year and an hour range. The expected cron "00 00 8-18 * * ?" drops
        // the year, pads seconds and minutes, keeps the range and is typed NOT_DAY.
        hourly.setCron("0 0 8-18 * * ? 2030");

        converter.convertTrigger(List.of(broken), new Workflow());
        converter.convertTrigger(List.of(hourly), new Workflow());

        assertEquals(List.of("day", "DAY"), List.of(broken.getCron(), broken.getType()));
        assertEquals(List.of("00 00 8-18 * * ?", "NOT_DAY"), List.of(hourly.getCron(), hourly.getType()));
    }

    @Test
    void defaultConvertKeepsTheWholePackageWithItsFiles() throws Exception {
        WorkflowProjectPackage pkg = twoWorkflows();
        WorkflowFileResource projectFile = file("pf1", "project.txt");
        projectFile.setPath(Files.writeString(temp.resolve("project.txt"), "p").toString());
        pkg.setFiles(new ArrayList<>(List.of(projectFile)));
        File source = temp.resolve("source.zip").toFile();
        BwmPackageFileOperator.writeFile(pkg, source);
        // There is no package in the context. With "if.use.default.convert" the converter reads
        // the zip at the reader's "export-file-path", written just before, and keeps the whole
        // package without applying filter rules.
        TaskContext taskContext = context("{\"self\": {\"if.use.default.convert\": \"true\"}}", null,
                temp.resolve("default.zip").toFile());
        taskContext.getReaderDatasource().getProperties().put("export-file-path", source.getPath());
        DataworksConverter converter = new DataworksConverter();
        converter.init(taskContext);

        WorkflowProjectPackage target = converter.convert();
        // Convert unpacks the zip into a folder beside it, named without ".zip". Export is
        // expected to remove that folder, as the last check shows.
        assertTrue(temp.resolve("source").toFile().isDirectory());

        // Both workflows remain, legacy included, and the project-level file pf1 is carried over.
        assertEquals(2, target.getWorkflowList().size());
        assertEquals(List.of("pf1"), target.getFiles().stream().map(WorkflowFileResource::getFileId).toList());
        assertEquals(2, taskContext.getStatisticOp().getWorkflowSuccessStatisticOp().getAtomicInteger().get());
        converter.export();
        assertFalse(temp.resolve("source").toFile().exists());
    }
}
