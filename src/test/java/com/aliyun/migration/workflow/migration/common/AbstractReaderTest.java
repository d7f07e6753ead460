/*
 * Tests the shared reader base class through a small subclass whose package is already in the task
 * context. Each test builds a context with three workflows, w1 "daily_load", w2 "weekly" and w3
 * "daily_sum", plus a configuration string and reader datasource properties. It then calls init
 * before read. The checks cover white and black list filtering, the source and export paths and
 * operator type taken from the properties, the exported zip with its workbook, and removal of the
 * unpacked folder.
 */
package com.aliyun.migration.workflow.migration.common;

import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.api.plugin.Reader;
import com.aliyun.migration.teleport.common.element.meta.Datasource;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowProject;
import com.aliyun.migration.workflow.migration.common.file.BwmPackageFileOperator;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AbstractReaderTest {

    @TempDir
    Path temp;

    /** A reader as a source plugin writes one: the package it discovered is already in the context. */
    static class PackageReader extends AbstractReader {
        @Override
        public Reader init(TaskContext taskContext) {
            // Init calls the base class in the order a source plugin uses it: the context is set
            // first, then the reader is set up, then the operator type is taken from the reader
            // datasource. The tests check the paths and the operator type left in the context
            // afterwards.
            setTaskContext(taskContext);
            optimalizeReader();
            supplyDataSourceOperatorType(taskContext.getReaderDatasource());
            return this;
        }

        @Override
        public WorkflowProjectPackage read() {
            // The white and black lists show up in the list returned here, so the base class has
            // applied them by this point.
            workflowListSort();
            return taskContext.getWorkflowProjectPackage();
        }
    }

    /**
     * Each argument is "id:name" split at colons, so "w1:daily_load" gives workflow w1 with one
     * SHELL node w1_n named daily_load_node. An argument without a colon throws
     * ArrayIndexOutOfBoundsException. With no arguments the package still has project p1 "proj"
     * and an empty workflow list, which the writer tests then replace.
     */
    static WorkflowProjectPackage packageOf(String... workflowIdAndNames) {
        WorkflowProject project = new WorkflowProject();
        project.setProjectId("p1");
        project.setName("proj");
        List<Workflow> workflows = new ArrayList<>();
        for (String idAndName : workflowIdAndNames) {
            Workflow workflow = new Workflow();
            workflow.setWorkflowId(idAndName.split(":")[0]);
            workflow.setWorkflowName(idAndName.split(":")[1]);
            WorkflowNode node = new WorkflowNode();
            node.setNodeId(workflow.getWorkflowId() + "_n");
            node.setNodeName(workflow.getWorkflowName() + "_node");
            node.setNodeType("SHELL");
            node.setScript("echo 1");
            // The node list is a mutable ArrayList, so code under test can add or remove nodes.
            workflow.setWorkflowNodes(new ArrayList<>(List.of(node)));
            workflows.add(workflow);
        }
        WorkflowProjectPackage pkg = new WorkflowProjectPackage();
        pkg.setWorkflowProject(project);
        pkg.setWorkflowList(workflows);
        return pkg;
    }

    private TaskContext context(String configuration, Map<String, String> properties) {
        TaskContext taskContext = new TaskContext();
        Datasource datasource = new Datasource();
        datasource.setProperties(properties);
        taskContext.setReaderDatasource(datasource);
        taskContext.setBwmConfiguration(configuration);
        // The names are chosen so that the pattern "daily_l*" matches only daily_load and the name
        // "weekly" picks out w2.
        taskContext.setWorkflowProjectPackage(packageOf("w1:daily_load", "w2:weekly", "w3:daily_sum"));
        return taskContext;
    }

    private static List<String> ids(WorkflowProjectPackage pkg) {
        return pkg.getWorkflowList().stream().map(Workflow::getWorkflowId).toList();
    }

    @Test
    void readerKeepsTheWhiteListedWorkflowsAndExportsAZipWithTheWorkbook() throws Exception {
        // The unpacked folder sits beside the source zip path and has the same name without
        // ".zip". After close it is expected to be gone.
        File unpacked = Files.createDirectories(temp.resolve("source")).toFile();
        File zip = temp.resolve("out/discovered.zip").toFile();
        Map<String, String> properties = new HashMap<>(Map.of("source-file-path", unpacked.getPath() + ".zip",
                "export-file-path", zip.getPath()));
        // The white list mixes the id w2 and the name pattern daily_l*, which matches w1. The
        // black list names w2, yet w1 and w2 are expected, so here the white list decides alone.
        // "source-file-path" and "export-file-path" are expected as the source and target
        // packages.
        TaskContext taskContext = context("{\"workflow.white.list\": \"w2, daily_l*\", \"workflow.black.list\": \"w2\"}",
                properties);
        Reader reader = new PackageReader().init(taskContext);

        assertEquals(unpacked.getPath() + ".zip", taskContext.getSourceFilePackage());
        assertEquals(zip.getPath(), taskContext.getTargetFilePackage());
        // No "operator" property is given, so the type is expected to be AUTO.
        assertEquals(Datasource.OperaterType.AUTO, taskContext.getReaderDatasource().getOperaterType());
        assertEquals(List.of("w1", "w2"), ids(reader.read()));

        // Statistics are built before export. The zip is then expected to hold an entry ending in
        // LHMPackageOverview.xls beside the package.
        reader.makeStatisticOp();
        assertEquals(zip.getPath(), reader.export());
        reader.close();
        try (ZipFile zipFile = new ZipFile(zip)) {
            assertTrue(zipFile.stream().anyMatch(entry -> entry.getName().endsWith("LHMPackageOverview.xls")));
        }
        // The order read back from the zip is not asserted, so the ids are sorted before
        // comparing.
        assertEquals(List.of("w1", "w2"), ids(BwmPackageFileOperator.readFile(zip.getPath()))
                .stream().sorted().toList());
        assertFalse(unpacked.exists());
    }

    @Test
    void blackListDropsByIdOrNameAndAGivenOperatorIsKept() {
        // Spaces around list entries are trimmed: "w1" drops by id and "weekly" by name, which
        // leaves w3. The lower-case operator "manual" is expected as MANUAL.
        TaskContext taskContext = context("{\"workflow.black.list\": \"w1 , weekly\"}",
                new HashMap<>(Map.of("operator", "manual")));
        assertEquals(List.of("w3"), ids(new PackageReader().init(taskContext).read()));
        assertEquals(Datasource.OperaterType.MANUAL, taskContext.getReaderDatasource().getOperaterType());

        // With no configuration no list applies, and all three workflows stay in their order.
        TaskContext none = context(null, new HashMap<>());
        assertEquals(List.of("w1", "w2", "w3"), ids(new PackageReader().init(none).read()));
    }
}
