/*
 * Tests reading and writing workflow project packages as folders and zips through
 * BwmPackageFileOperator. One fixture writes a folder by hand in the package layout: data/project
 * holds project.json, files.json and resources, plus per-workflow folders with workflow.json,
 * nodeSpec.json, relations, triggers, functions, files and scripts. Another fixture builds a
 * two-workflow package in memory and writes it to a zip, together with an .xls overview workbook
 * from BwmPackageXlsReportFileOperator. The tests read packages back and check node scripts,
 * relations and triggers, and the script path naming rules. They also check that edits made to the
 * workbook's WORKFLOW and WORKFLOW_NODE sheets are applied when the unzipped folder is read.
 */
package com.aliyun.migration.workflow.migration.common.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.api.exception.BwmException;
import com.aliyun.migration.api.exception.BwmServiceErrorCode;
import com.aliyun.migration.teleport.common.element.meta.workflow.RelationPackage;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowFileResource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowProject;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowTrigger;
import com.aliyun.migration.workflow.migration.common.utils.ZipFileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BwmPackageFileOperatorTest {

    /**
     * JUnit gives each test a fresh temporary folder, so fixtures can reuse fixed relative paths
     * without clashing.
     */
    @TempDir
    File dir;

    private void write(String path, String text) throws Exception {
        // writeStringToFile creates any missing parent folders, so the fixtures need no separate
        // mkdir.
        FileUtils.writeStringToFile(new File(dir, path), text, StandardCharsets.UTF_8);
    }

    /**
     * A hand-made package folder "pkg" with one workflow of two nodes, a relation, a trigger, a function and files.
     */
    private File handMadePackage() throws Exception {
        write("pkg/data/project/project.json", "{\"projectId\":\"p1\",\"name\":\"proj\"}");
        write("pkg/data/project/files.json", "[{\"fileId\":\"f1\",\"name\":\"r.txt\",\"path\":\"data/project/resource/r.txt\"}]");
        write("pkg/data/project/resource/r.txt", "res");
        String wf = "pkg/data/project/workflow/w/";
        write(wf + "workflow.json", "{\"workflowId\":\"w1\",\"workflowName\":\"wf\"}");
        // Node n1 keeps its script in a file via scriptPath, relative to the workflow folder, and
        // has the padded name " a ". Node n2 inlines its script. The read test expects the name
        // trimmed to "a" and the file's content loaded as the script.
        write(wf + "nodeSpec.json", "[{\"nodeId\":\"n1\",\"nodeName\":\" a \",\"nodeType\":\"SHELL\",\"scriptPath\":\"script/a.sh\"},"
                + "{\"nodeId\":\"n2\",\"nodeName\":\"b\",\"nodeType\":\"sql\",\"script\":\"select 1\"}]");
        write(wf + "script/a.sh", "echo a");
        write(wf + "nodeRelationSpec.json", "[{\"from\":\"n1\",\"to\":\"n2\",\"reType\":\"NODE\"}]");
        write(wf + "trigger.json", "[{\"cron\":\"0 0 1 * * ?\"}]");
        write(wf + "functions.json", "[{\"functionId\":\"fn1\",\"name\":\"udf1\"}]");
        // Resource paths in files.json are given relative to the package root.
        write(wf + "files.json", "[{\"fileId\":\"f2\",\"name\":\"s.txt\",\"path\":\"data/project/workflow/w/resource/s.txt\"}]");
        return new File(dir, "pkg");
    }

    @Test
    void readsHandMadePackageFolder() throws Exception {
        WorkflowProjectPackage pkg = BwmPackageFileOperator.readFile(handMadePackage().getPath());

        assertEquals("proj", pkg.getWorkflowProject().getName());
        Workflow wf = pkg.getWorkflowList().get(0);
        // The workflow's projectId is expected to come from project.json, since workflow.json sets
        // none.
        assertEquals("p1", wf.getProjectId());
        WorkflowNode a = wf.getWorkflowNodes().get(0);
        assertEquals("a", a.getNodeName());
        assertEquals("echo a", a.getScript());
        // Nodes are expected to take their workflowId from workflow.json, since nodeSpec.json sets
        // none.
        assertEquals("w1", a.getWorkflowId());
        assertEquals("select 1", wf.getWorkflowNodes().get(1).getScript());
        assertEquals("n2", wf.getNodeRelations().get(0).getTo());
        assertEquals("0 0 1 * * ?", wf.getTriggers().get(0).getCron());
        assertEquals("udf1", wf.getFunctions().get(0).getName());
        // The project file's path is opened directly, so it must be resolved on read to a location
        // that exists on disk.
        assertEquals("res", FileUtils.readFileToString(new File(pkg.getFiles().get(0).getPath()), StandardCharsets.UTF_8));
        assertTrue(wf.getFiles().get(0).getPath().endsWith("resource/s.txt"));
    }

    @Test
    void unparsableWorkflowJsonSkipsItsFolder() throws Exception {
        File pkg = handMadePackage();
        // A second workflow folder with broken JSON is expected to be skipped rather than to fail
        // the whole read, leaving only w1.
        write("pkg/data/project/workflow/bad/workflow.json", "{not json");

        assertEquals(List.of("w1"), BwmPackageFileOperator.readFile(pkg.getPath()).getWorkflowList().stream().map(Workflow::getWorkflowId).toList());
    }

    @Test
    void zipReadsLikeFolderAndOverrideFolderReplacesScripts() throws Exception {
        File zip = new File(dir, "pkg.zip");
        // The zip is built from the same hand-made folder, so zip results can be checked against
        // the folder case.
        ZipFileUtil.zipDir(handMadePackage(), zip);
        // Override files are matched by node id: n2.sql replaces n2's inline script, while
        // other.sql matches no node and n1 keeps its own script.
        write("override/n2.sql", "select 2");
        write("override/other.sql", "select 3");

        WorkflowProjectPackage pkg = BwmPackageFileOperator.readFile(zip.getPath(), new File(dir, "override").getPath());

        List<WorkflowNode> nodes = pkg.getWorkflowList().get(0).getWorkflowNodes();
        assertEquals("echo a", nodes.get(0).getScript());
        assertEquals("select 2", nodes.get(1).getScript());
        assertEquals("udf1", pkg.getWorkflowList().get(0).getFunctions().get(0).getName());
    }

    @Test
    void missingPathGivesNullAndFolderWithoutDataThrows() throws Exception {
        // A path that does not exist is expected to give null, while an existing folder without
        // the data layout throws FILE_NOT_FOUND.
        assertNull(BwmPackageFileOperator.readFile(new File(dir, "none").getPath()));
        write("empty/x.txt", "x");
        BwmException e = assertThrows(BwmException.class, () -> BwmPackageFileOperator.readFile(new File(dir, "empty").getPath()));
        assertEquals(BwmServiceErrorCode.FILE_NOT_FOUND, e.getErrorCode());
        WorkflowProjectPackage none = new WorkflowProjectPackage();
        none.setWorkflowList(new ArrayList<>());
        File zip = new File(dir, "none.zip");
        // Writing a package with an empty workflow list still gives a zip that reads back with
        // zero workflows.
        BwmPackageFileOperator.writeFile(none, zip);
        assertEquals(0, BwmPackageFileOperator.readFile(zip.getPath()).getWorkflowList().size());
        // The empty workflow folder is expected at none/none/data/project/workflow beside the zip,
        // so the layout is created even when there are no workflows.
        assertTrue(new File(dir, "none/none/data/project/workflow").isDirectory());
    }

    private static WorkflowNode node(String id, String name, String type, String script) {
        WorkflowNode node = new WorkflowNode();
        node.setNodeId(id);
        node.setNodeName(name);
        node.setNodeType(type);
        node.setScript(script);
        return node;
    }

    private static Workflow workflow(String id, WorkflowNode... nodes) {
        Workflow workflow = new Workflow();
        workflow.setWorkflowId(id);
        workflow.setWorkflowName("wf-" + id);
        // Mutable lists, so tests can add relations or null out the nodes after building.
        workflow.setWorkflowNodes(new ArrayList<>(List.of(nodes)));
        workflow.setNodeRelations(new ArrayList<>());
        return workflow;
    }

    private WorkflowProjectPackage twoWorkflowPackage() throws Exception {
        WorkflowNode load = node("n1", "load", "sql", "select 1");
        // The zip layout test expects this sql node's script to appear also under
        // data/project/script/SQL/ in a folder named after this dbType.
        load.setDbType("MYSQL");
        WorkflowNode run = node("n2", "run", "SHELL", "echo run");
        WorkflowTrigger trigger = new WorkflowTrigger();
        trigger.setCron("0 0 1 * * ?");
        run.setTrigger(trigger);
        Workflow w1 = workflow("w1", load, run);
        w1.getNodeRelations().add(RelationPackage.builder().from("n1").to("n2").reType(RelationPackage.ReType.NODE).build());
        // n4 has a null type and an inline script; a typeless node is expected to keep its script
        // inline rather than get a script file.
        Workflow w2 = workflow("w2", node("n3", "py", "PYTHON", "print(1)"), node("n4", "free", null, "inline"));
        WorkflowProject project = new WorkflowProject();
        project.setProjectId("p1");
        project.setName("proj");
        write("res/r.txt", "res");
        WorkflowFileResource file = new WorkflowFileResource();
        file.setFileId("f1");
        file.setName("r.txt");
        // The folder "dir" is expected inside the written resource path, as
        // data/project/resource/dir/r.txt.
        file.setFolder("dir");
        file.setPath(new File(dir, "res/r.txt").getPath());
        WorkflowProjectPackage pkg = new WorkflowProjectPackage();
        pkg.setWorkflowProject(project);
        pkg.setWorkflowList(new ArrayList<>(List.of(w1, w2)));
        pkg.setDatasources(new ArrayList<>());
        pkg.setFiles(new ArrayList<>(List.of(file)));
        return pkg;
    }

    private File writeTwoWorkflowZip() throws Exception {
        WorkflowProjectPackage pkg = twoWorkflowPackage();
        File zip = new File(dir, "out/export.zip");
        FileUtils.forceMkdir(zip.getParentFile());
        // makeStatisticOp derives the statistics from the same package; when they are passed, the
        // zip also holds LHMPackageOverview.xls at its root.
        BwmPackageFileOperator.writeFile(pkg, BwmPackageXlsReportFileOperator.makeStatisticOp(pkg), zip);
        return zip;
    }

    private static Map<String, WorkflowNode> nodesById(WorkflowProjectPackage pkg) {
        return pkg.getWorkflowList().stream().flatMap(w -> w.getWorkflowNodes().stream())
                .collect(Collectors.toMap(WorkflowNode::getNodeId, Function.identity()));
    }

    @Test
    void writesZipWithLayoutAndWorkbookAndReadsItBack() throws Exception {
        File zip = writeTwoWorkflowZip();

        try (ZipFile zipFile = new ZipFile(zip)) {
            List<String> names = zipFile.stream().map(e -> e.getName()).toList();
            // Workflow folders are named name#id, here wf-w1#w1, and script files are named
            // nodeName#nodeId plus an extension. The package root inside the zip takes the zip's
            // base name, export.
            String wf = "export/data/project/workflow/wf-w1#w1/";
            for (String name : List.of("LHMPackageOverview.xls", "export/data/project/project.json", "export/data/project/files.json",
                    "export/data/project/resource/dir/r.txt", wf + "workflow.json", wf + "nodeSpec.json", wf + "nodeRelationSpec.json",
                    wf + "script/load#n1.sql", "export/data/project/script/SQL/MYSQL/load#n1.sql")) {
                assertTrue(names.contains(name), name + " in " + names);
            }
        }
        File unzipped = ZipFileUtil.decompress(zip);
        try (HSSFWorkbook workbook = new HSSFWorkbook(new FileInputStream(new File(unzipped, "LHMPackageOverview.xls")))) {
            // The sheet order is fixed: the overview sheet first, then one sheet per element kind.
            assertEquals(List.of("概览", "WORKFLOW", "WORKFLOW_NODE", "WORKFLOW_FILE_RESOURCE", "WORKFLOW_FUNCTION_RESOURCE", "WORKFLOW_DATASOURCE"),
                    IntStream.range(0, workbook.getNumberOfSheets()).mapToObj(workbook::getSheetName).toList());
            // The count is read as a string cell, so the overview sheet writes its numbers as
            // text.
            assertEquals("4", workbook.getSheet("概览").getRow(2).getCell(1).getStringCellValue());
            // Node rows start at row 1 below the header, in package order, so n1 comes first.
            assertEquals("n1", workbook.getSheet("WORKFLOW_NODE").getRow(1).getCell(0).getStringCellValue());
        }

        // Reading the zip back is expected to restore scripts from the script files, together with
        // n2's trigger and the w1 relation.
        WorkflowProjectPackage back = BwmPackageFileOperator.readFile(zip.getPath());
        assertEquals(List.of("w1", "w2"), back.getWorkflowList().stream().map(Workflow::getWorkflowId).toList());
        Map<String, WorkflowNode> nodes = nodesById(back);
        assertEquals("select 1", nodes.get("n1").getScript());
        assertEquals("echo run", nodes.get("n2").getScript());
        assertEquals("0 0 1 * * ?", nodes.get("n2").getTrigger().getCron());
        assertEquals("print(1)", nodes.get("n3").getScript());
        assertEquals("n2", back.getWorkflowList().get(0).getNodeRelations().get(0).getTo());
    }

    @Test
    void workflowWithoutNodeListReadsBackWithNoNodes() throws Exception {
        WorkflowProjectPackage pkg = twoWorkflowPackage();
        // w2 gets a null node list, which is expected to read back as an empty list, not null.
        pkg.getWorkflowList().get(1).setWorkflowNodes(null);
        File zip = new File(dir, "out/nodeless.zip");
        BwmPackageFileOperator.writeFile(pkg, zip);

        WorkflowProjectPackage back = BwmPackageFileOperator.readFile(zip.getPath());

        assertEquals(List.of(), back.getWorkflowList().stream().filter(w -> w.getWorkflowId().equals("w2")).findFirst().orElseThrow().getWorkflowNodes());
    }

    @Test
    void scriptFileExtensionFollowsNodeTypeAndTypelessNodeKeepsInlineScript() throws Exception {
        WorkflowProjectPackage pkg = new WorkflowProjectPackage();
        // The node types cover an SQL dialect, the numeric code 2, plain SQL, Python, an unknown
        // type, and an empty type that has an inline script.
        pkg.setWorkflowList(List.of(workflow("w", node("a", "a", "ODPS_SQL", null), node("b", "b", "2", null), node("c", "c", "SQL", null),
                node("d", "d", "PYTHON", null), node("e", "e", "FOO", null), node("f", "f", "", "inline"))));
        // buildNodeScriptSavePath sets each node's scriptPath in place, so nothing has to be
        // written first.
        BwmPackageFileOperator.buildNodeScriptSavePath(pkg);
        List<String> paths = pkg.getWorkflowList().get(0).getWorkflowNodes().stream().map(WorkflowNode::getScriptPath).toList();
        String folder = "data/project/workflow/wf-w#w/script/";
        // Expected extensions: ODPS_SQL and SQL give .sql, "2" gives .sh, PYTHON gives .py, and
        // the unknown FOO gives .script. File names are nodeName#nodeId inside the wf-w#w script
        // folder.
        assertEquals(List.of(folder + "a#a.sql", folder + "b#b.sh", folder + "c#c.sql", folder + "d#d.py", folder + "e#e.script"), paths.subList(0, 5));
        // The empty-typed node gets no scriptPath, so its script is left inline.
        assertNull(paths.get(5));

        // n4's null type likewise keeps its inline script through a full write and read of the
        // zip.
        Map<String, WorkflowNode> back = nodesById(BwmPackageFileOperator.readFile(writeTwoWorkflowZip().getPath()));
        assertEquals("inline", back.get("n4").getScript());
    }

    /**
     * Finds a header's column index in row 0 and throws if it is absent, so edits do not depend on
     * column order.
     */
    private static int column(Sheet sheet, String header) {
        Row row = sheet.getRow(0);
        return IntStream.range(0, row.getPhysicalNumberOfCells()).filter(i -> row.getCell(i).getStringCellValue().equals(header)).findFirst().orElseThrow();
    }

    @Test
    void workbookEditsApplyOnRead() throws Exception {
        File unzipped = ZipFileUtil.decompress(writeTwoWorkflowZip());
        File xls = new File(unzipped, "LHMPackageOverview.xls");
        try (HSSFWorkbook workbook = new HSSFWorkbook(new FileInputStream(xls))) {
            Sheet nodes = workbook.getSheet("WORKFLOW_NODE");
            // Row 1 is n1 and row 2 is n2, following package order.
            nodes.getRow(1).getCell(column(nodes, "nodeName")).setCellValue("loadRenamed");
            nodes.getRow(2).getCell(column(nodes, "cron")).setCellValue("0 30 2 * * ?");
            // A new node row: all cells are first created empty so later lookups find no missing
            // cells. The upstream value n2 is expected to become a relation from n2 to n9.
            Row added = nodes.createRow(nodes.getLastRowNum() + 1);
            for (int i = 0; i < nodes.getRow(0).getPhysicalNumberOfCells(); i++) {
                added.createCell(i).setCellValue("");
            }
            added.getCell(column(nodes, "nodeId")).setCellValue("n9");
            added.getCell(column(nodes, "nodeName")).setCellValue("added");
            added.getCell(column(nodes, "nodeType")).setCellValue("SHELL");
            added.getCell(column(nodes, "workflowId")).setCellValue("w1");
            added.getCell(column(nodes, "upstream")).setCellValue("n2");
            Sheet workflows = workbook.getSheet("WORKFLOW");
            // Deleting row 2 of the WORKFLOW sheet, which is w2, is expected to drop that workflow
            // on read.
            workflows.removeRow(workflows.getRow(2));
            try (FileOutputStream out = new FileOutputStream(xls)) {
                workbook.write(out);
            }
        }
        // The added node's script sits at the folder root as nodeName#nodeId.sh, the name and
        // extension matching its SHELL type.
        FileUtils.writeStringToFile(new File(unzipped, "added#n9.sh"), "echo added", StandardCharsets.UTF_8);

        WorkflowProjectPackage pkg = BwmPackageFileOperator.readFile(unzipped.getPath());

        assertEquals(List.of("w1"), pkg.getWorkflowList().stream().map(Workflow::getWorkflowId).toList());
        Map<String, WorkflowNode> nodes = nodesById(pkg);
        assertEquals("loadRenamed", nodes.get("n1").getNodeName());
        assertEquals("0 30 2 * * ?", nodes.get("n2").getTrigger().getCron());
        assertEquals("echo added", nodes.get("n9").getScript());
        // The new relation is expected after the existing n1 to n2 one, at index 1.
        assertEquals(RelationPackage.builder().from("n2").to("n9").reType(RelationPackage.ReType.NODE).build(),
                pkg.getWorkflowList().get(0).getNodeRelations().get(1));
    }

    /**
     * Unzips a freshly written two-workflow package, applies the edit to its workbook, saves the
     * workbook in place, and returns the folder to read.
     */
    private File editedWorkbookPackage(Consumer<HSSFWorkbook> edit) throws Exception {
        File unzipped = ZipFileUtil.decompress(writeTwoWorkflowZip());
        File xls = new File(unzipped, "LHMPackageOverview.xls");
        try (HSSFWorkbook workbook = new HSSFWorkbook(new FileInputStream(xls))) {
            edit.accept(workbook);
            try (FileOutputStream out = new FileOutputStream(xls)) {
                workbook.write(out);
            }
        }
        return unzipped;
    }

    /**
     * Sets only the named columns and leaves other cells absent; arguments alternate header and
     * value and must come in pairs.
     */
    private static void addNodeRow(Sheet nodes, String... headersAndValues) {
        Row added = nodes.createRow(nodes.getLastRowNum() + 1);
        for (int i = 0; i < headersAndValues.length; i += 2) {
            added.createCell(column(nodes, headersAndValues[i])).setCellValue(headersAndValues[i + 1]);
        }
    }

    private static List<String> nodeNames(Workflow workflow) {
        return workflow.getWorkflowNodes().stream().map(WorkflowNode::getNodeName).toList();
    }

    @Test
    void workbookEditsSurviveRemovedRowsAndMissingCells() throws Exception {
        File unzipped = editedWorkbookPackage(workbook -> {
            Sheet workflows = workbook.getSheet("WORKFLOW");
            // removeRow empties row 1 of WORKFLOW without shifting the rows below; w1 is expected
            // to vanish while w2 stays.
            workflows.removeRow(workflows.getRow(1));
            Sheet nodes = workbook.getSheet("WORKFLOW_NODE");
            // Removing n1's row leaves a gap, and the later rows keep their numbers, so row 4 is
            // still n4, named free.
            nodes.removeRow(nodes.getRow(1));
            nodes.getRow(4).getCell(column(nodes, "nodeName")).setCellValue("freeRenamed");
            // This row has no nodeType or script cells, which the reader is expected to tolerate.
            addNodeRow(nodes, "nodeId", "n9", "nodeName", "added", "workflowId", "w2", "upstream", "n3");
        });

        WorkflowProjectPackage pkg = BwmPackageFileOperator.readFile(unzipped.getPath());

        assertEquals(List.of("w2"), pkg.getWorkflowList().stream().map(Workflow::getWorkflowId).toList());
        // w2 keeps n3 and n4 in order, and the added node comes last.
        assertEquals(List.of("py", "freeRenamed", "added"), nodeNames(pkg.getWorkflowList().get(0)));
        // Only the new relation from n3 is expected; w1's relation went away together with its
        // workflow.
        assertEquals(List.of("n3"), pkg.getWorkflowList().get(0).getNodeRelations().stream().map(RelationPackage::getFrom).toList());
    }

    @Test
    void addedNodeRowsWithoutIdEachMakeANode() throws Exception {
        File unzipped = editedWorkbookPackage(workbook -> {
            Sheet nodes = workbook.getSheet("WORKFLOW_NODE");
            // Rows without a nodeId are each expected to become a separate node rather than
            // collapse into one.
            addNodeRow(nodes, "nodeName", "x", "workflowId", "w2");
            addNodeRow(nodes, "nodeName", "y", "workflowId", "w2");
        });

        assertEquals(List.of("py", "free", "x", "y"), nodeNames(BwmPackageFileOperator.readFile(unzipped.getPath()).getWorkflowList().get(1)));
    }

    @Test
    void scriptBecomesFileResource() throws Exception {
        // The script is written to a file whose path is returned, and the given file name becomes
        // the file id.
        WorkflowFileResource file = BwmPackageFileOperator.generateScriptResourceFileForNode("echo x", "bwm-test-script.sh", "p1");

        assertEquals("bwm-test-script.sh", file.getFileId());
        assertEquals("p1", file.getProjectId());
        assertEquals("echo x", Files.readString(new File(file.getPath()).toPath()));
        Files.delete(new File(file.getPath()).toPath());
    }
}
