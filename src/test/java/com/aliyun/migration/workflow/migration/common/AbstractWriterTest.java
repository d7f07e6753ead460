/*
 * Tests the shared writer base class through a subclass whose target-side hooks are stubs. The
 * hooks hand out ids from one counter that is incremented before each return, so the first id is
 * 101. Node creates and updates are recorded as "call workflow/node [parents]". From the recorded
 * order the tests check that nodes follow their parents and that parents read as project name and
 * target id. They also check that names clashing across workflows get a suffix and that relations
 * spanning workflows are applied last. Failing nodes, workflows and resource files are counted
 * without stopping the run.
 */
package com.aliyun.migration.workflow.migration.common;

import com.aliyun.dataworks_public20240518.models.CreateResourceFileResponse;
import com.aliyun.dataworks_public20240518.models.CreateResourceFileResponseBody;
import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.api.context.StatisticOp;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.api.plugin.Writer;
import com.aliyun.migration.teleport.common.element.meta.Datasource;
import com.aliyun.migration.teleport.common.element.meta.workflow.RelationPackage;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowFileResource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowFunctionResource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.aliyun.migration.workflow.migration.common.DataworksConverterTest.file;
import static com.aliyun.migration.workflow.migration.common.DataworksConverterTest.node;
import static com.aliyun.migration.workflow.migration.common.DataworksConverterTest.relation;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AbstractWriterTest {

    @TempDir
    Path temp;

    /** A writer whose hooks record what they are asked; the node named "existing" is in the target already. */
    static class RecordingWriter extends AbstractWriter {
        final List<String> calls = new ArrayList<>();
        /**
         * One counter is shared by workflow, resource file, function and node creation, so every
         * created item uses up one id in write order.
         */
        long nextId = 100;

        @Override
        public Writer init(TaskContext taskContext) {
            // After super.init the package is loaded into the writer's field and its basic info is
            // refreshed. Write then runs on the field filled here.
            super.init(taskContext);
            workflowProjectPackage = getWorkflowPackage();
            freshPackageBasicInfo(workflowProjectPackage);
            return this;
        }

        private String record(String call, WorkflowNode node) {
            // Parents are read from the node at the moment of the call, so each record shows which
            // parent ids were known then.
            calls.add(call + " " + node.getWorkflowName() + "/" + node.getNodeName() + " " + node.getParentTargetIds());
            return call;
        }

        protected void createFolder(String categoryValue, String projectId, String workflowName) { }

        protected Long getExistedNode(WorkflowNode node) {
            // The node named "existing" is reported as present with id 500, so write takes the
            // update path with field id "500" instead of creating it.
            return "existing".equals(node.getNodeName()) ? 500L : null;
        }

        protected Long existWorkflowId(Workflow workflow) {
            return null;
        }

        protected Long createWorkflowBaseReal(Workflow workflow) {
            // Throwing here makes a whole workflow fail before any of its nodes are written.
            if ("broken".equals(workflow.getWorkflowName())) {
                throw new IllegalStateException("target refused");
            }
            return ++nextId;
        }

        protected Long existResourceFileId(WorkflowFileResource file, String projectId) {
            return null;
        }

        protected void deleteResourceFile(long projectId, long resourceFileId) { }

        protected Object createResourceFileReal(WorkflowFileResource file, String projectId, String workflowName) {
            // The new id is carried in the response body's data, in the SDK response shape the
            // base class receives.
            CreateResourceFileResponseBody body = new CreateResourceFileResponseBody();
            body.setData(++nextId);
            CreateResourceFileResponse response = new CreateResourceFileResponse();
            response.setBody(body);
            return response;
        }

        protected Object createFunctionReal(WorkflowFunctionResource function, String projectId, String workflowName) {
            return ++nextId;
        }

        protected Long createNodeReal(WorkflowNode node) {
            record("create", node);
            // The call is recorded before the throw, so a refused node still appears in calls.
            if ("refused".equals(node.getNodeName())) {
                throw new IllegalStateException("target refused");
            }
            return ++nextId;
        }

        protected Long updateNodeReal(WorkflowNode node, String fieldId) {
            record("update " + fieldId, node);
            // The returned id is the field id parsed as a number, so "500" gives 500.
            return Long.valueOf(fieldId);
        }

        protected void submitReal(String projectId, String fieldId) {
            calls.add("submit " + fieldId);
        }
    }

    static Workflow workflow(String id, String name, List<WorkflowNode> nodes, List<RelationPackage> relations) {
        Workflow workflow = new Workflow();
        workflow.setWorkflowId(id);
        workflow.setWorkflowName(name);
        workflow.setWorkflowNodes(nodes);
        workflow.setNodeRelations(relations);
        return workflow;
    }

    static RecordingWriter writerOf(TaskContext taskContext, Workflow... workflows) {
        // The empty package of project "proj" takes the given workflows. The "conf" section is
        // empty, so auto-deploy is off and no submit calls are recorded.
        WorkflowProjectPackage pkg = AbstractReaderTest.packageOf();
        pkg.setWorkflowList(List.of(workflows));
        Datasource datasource = new Datasource();
        datasource.setProperties(new HashMap<>());
        taskContext.setWriterDatasource(datasource);
        taskContext.setBwmConfiguration("{\"conf\": {}}");
        taskContext.setWorkflowProjectPackage(pkg);
        RecordingWriter writer = new RecordingWriter();
        writer.init(taskContext);
        return writer;
    }

    @Test
    void anEarlierFailedNodeFailsTheWorkflowAndAFailedWorkflowGivesNoParentsAcrossWorkflows() {
        TaskContext taskContext = new TaskContext();
        // n1 is refused and n2 depends on it. The workflow is expected to count as failed, with no
        // success.
        Workflow etl = workflow("w1", "etl", List.of(node("n1", "refused", "SHELL"), node("n2", "load", "SHELL")),
                List.of(relation("n1", "n2")));
        writerOf(taskContext, etl).write();
        assertEquals(0, taskContext.getStatisticOp().getWorkflowSuccessStatisticOp().getAtomicInteger().get());
        assertEquals("etl", taskContext.getStatisticOp().getWorkflowFailureStatisticOp().getItermAndMsgs().get(0).getKey());

        // Report's publish has a parent b1 in broken, and broken's stage has a parent r1 in
        // report. Broken fails at workflow creation, so b1 never gets a target id. Both report
        // nodes are therefore created without parents, stage is never created, no update is
        // recorded, and write still returns the project name.
        Workflow report = workflow("w2", "report", List.of(node("r1", "extract", "SHELL"), node("r2", "publish", "SHELL")),
                List.of(relation("b1", "r2")));
        Workflow broken = workflow("w3", "broken", List.of(node("b1", "stage", "SHELL")), List.of(relation("r1", "b1")));
        RecordingWriter writer = writerOf(new TaskContext(), report, broken);
        assertEquals("proj", writer.write());
        assertEquals(List.of("create report/publish []", "create report/extract []"), writer.calls);
    }

    @Test
    void writesWorkflowsInDependencyOrderWithParentsAcrossWorkflows() throws Exception {
        Workflow etl = new Workflow();
        etl.setWorkflowId("w1");
        etl.setWorkflowName("etl");
        // Nodes are listed in reverse dependency order. The expected calls write load (n1) first,
        // then transform (n2), then existing (n3).
        etl.setWorkflowNodes(List.of(node("n3", "existing", "SHELL"), node("n2", "transform", "SHELL"),
                node("n1", "load", "SHELL")));
        etl.setNodeRelations(List.of(relation("n1", "n2"), relation("n1", "n3"), relation("n2", "n3")));
        File resource = Files.writeString(temp.resolve("r.txt"), "r").toFile();
        // One resource points at a real file and the other at a path never written. The statistics
        // expect one resource success, with f2 as the failure.
        WorkflowFileResource present = file("f1", "r.txt");
        present.setPath(resource.getPath());
        WorkflowFileResource missing = file("f2", "gone.txt");
        missing.setPath(temp.resolve("gone.txt").toString());
        etl.setFiles(List.of(present, missing));
        WorkflowFunctionResource function = new WorkflowFunctionResource();
        function.setFunctionId("fn1");
        function.setName("udf");
        etl.setFunctions(List.of(function));
        Workflow report = new Workflow();
        report.setWorkflowId("w2");
        report.setWorkflowName("report");
        // "Load" clashes with etl's "load" when case is ignored and is expected to be written as
        // "Load_1". The relation n2 to n4 reaches from etl's transform into report.
        report.setWorkflowNodes(List.of(node("n4", "Load", "SHELL"), node("n5", "publish", "SHELL")));
        report.setNodeRelations(List.of(relation("n4", "n5"), relation("n2", "n4")));
        Workflow broken = new Workflow();
        broken.setWorkflowId("w3");
        broken.setWorkflowName("broken");
        // Broken has no nodes and fails because workflow creation throws for its name.
        broken.setWorkflowNodes(List.of());
        WorkflowProjectPackage pkg = AbstractReaderTest.packageOf();
        pkg.setWorkflowList(List.of(etl, report, broken));

        TaskContext taskContext = new TaskContext();
        Datasource datasource = new Datasource();
        File zip = temp.resolve("written.zip").toFile();
        datasource.setProperties(new HashMap<>(Map.of("export-file-path", zip.getPath())));
        taskContext.setWriterDatasource(datasource);
        // With auto-deploy on, each create or update inside a workflow is followed by a submit of
        // its id.
        taskContext.setBwmConfiguration("{\"conf\": {\"workflowAutoDeploy\": true}}");
        taskContext.setWorkflowProjectPackage(pkg);
        RecordingWriter writer = new RecordingWriter();
        writer.init(taskContext);

        assertEquals("proj", writer.write());

        // Trace: etl gets 101, load 102, and transform 103 with parent proj.102. Existing is
        // updated as 500 with both parents. Ids 104 to 106 go to the present file, the function
        // and the report workflow, none of which is recorded. Load_1 gets 107 and publish 108. The
        // last update gives Load_1 its parent proj.103 from etl and has no submit, so relations
        // spanning workflows come after all workflows are written.
        assertEquals(List.of("create etl/load []", "submit 102", "create etl/transform [proj.102]", "submit 103",
                "update 500 etl/existing [proj.102, proj.103]", "submit 500",
                "create report/Load_1 []", "submit 107", "create report/publish [proj.107]", "submit 108",
                "update 107 report/Load_1 [proj.103]"), writer.calls);
        StatisticOp statistics = taskContext.getStatisticOp();
        // Three workflows are counted and broken fails. Five nodes succeed: load, transform,
        // existing, Load_1 and publish.
        assertEquals(3, statistics.getWorkflowTotalStatisticOp().getAtomicInteger().get());
        assertEquals(2, statistics.getWorkflowSuccessStatisticOp().getAtomicInteger().get());
        assertEquals("broken", statistics.getWorkflowFailureStatisticOp().getItermAndMsgs().get(0).getKey());
        assertEquals(5, statistics.getWorkflowNodeSuccessStatisticOp().getAtomicInteger().get());
        assertEquals(1, statistics.getWorkflowResourceSuccessStatisticOp().getAtomicInteger().get());
        assertEquals("f2", statistics.getWorkflowResourceFailureStatisticOp().getItermAndMsgs().get(0).getKey());
        assertEquals(1, statistics.getWorkflowFunSuccessStatisticOp().getAtomicInteger().get());

        // Export is expected to return the writer datasource's "export-file-path", and the zip is
        // expected to exist after close.
        writer.makeXlxStatisticOp();
        assertEquals(zip.getPath(), writer.export());
        writer.close();
        assertTrue(zip.isFile());
    }
}
