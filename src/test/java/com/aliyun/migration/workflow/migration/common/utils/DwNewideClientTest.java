/*
 * Exercises DwNewideClient end to end against the SDK Client, which loads projects, members,
 * resource groups and run instances from a seed file named by a system property. Each test gets a
 * new random endpoint, so workflows, nodes, folders, resources and pipeline runs made by one test
 * are not seen by another. The helper methods build spec JSON strings, tests send them through the
 * client's create or import calls, and then read results back through its list and get calls.
 * Imports run as async jobs, which waitingForComplete resolves before any job log is read.
 */
package com.aliyun.migration.workflow.migration.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.aliyun.dataworks_public20240518.Client;
import com.aliyun.dataworks_public20240518.models.CreateWorkflowDefinitionRequest;
import com.aliyun.dataworks_public20240518.models.GetJobStatusResponseBody;
import com.aliyun.dataworks_public20240518.models.GetNodeResponseBody;
import com.aliyun.dataworks_public20240518.models.GetPipelineRunResponseBody;
import com.aliyun.dataworks_public20240518.models.ListFoldersRequest;
import com.aliyun.dataworks_public20240518.models.ListWorkflowInstancesRequest;
import com.aliyun.migration.api.exception.BwmException;
import com.aliyun.migration.api.exception.BwmServiceErrorCode;
import com.aliyun.migration.spec.domain.dataworks.CycleWorkflowMainSpec;
import com.aliyun.migration.spec.domain.dataworks.DwNewideAsyncJobLog;
import com.aliyun.migration.spec.domain.dataworks.node.ResourceFileType;
import com.aliyun.migration.workflow.migration.common.utils.DwNewideClient.PipeLineStatus;
import com.aliyun.teaopenapi.models.Config;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The target-service client against the in-memory stand-in of its SDK, one fresh service (endpoint) per test.
 */
class DwNewideClientTest {

    /**
     * Project id matching the seeded project "sales". The seed's second project, 11, is there so
     * the filtering by project can be checked.
     */
    private static final String P = "10";

    @TempDir
    static Path folder;

    private String endpoint;

    private DwNewideClient client;

    @BeforeAll
    static void seed() throws Exception {
        Path seed = folder.resolve("seed.json");
        // rg-shared has no projectId and is expected in every project's group list. Instance 501
        // and its two tasks feed the run-log test.
        Files.writeString(seed, """
                {"projects": [{"id": 10, "name": "sales"}, {"id": 11, "name": "finance"}],
                 "projectMembers": [{"projectId": 10, "userId": "u1"}, {"projectId": 10, "userId": "u2"}, {"projectId": 11, "userId": "u3"}],
                 "resourceGroups": [{"id": "rg-10", "projectId": 10}, {"id": "rg-11", "projectId": 11}, {"id": "rg-shared"}],
                 "workflowInstances": [{"id": 501, "projectId": 10, "workflowId": 7, "bizDate": 20240101, "status": "Success"}],
                 "taskInstances": [{"id": 601, "workflowInstanceId": 501, "taskName": "load", "log": "loaded 3 rows"},
                                   {"id": 602, "workflowInstanceId": 501, "taskName": "report", "log": "done"}]}""");
        // Set before any client is built so every Client picks up the seed, and cleared after all
        // tests so later test classes do not.
        System.setProperty(Client.SEED_PROPERTY, seed.toString());
    }

    @AfterAll
    static void clearSeed() {
        System.clearProperty(Client.SEED_PROPERTY);
    }

    @BeforeEach
    void newService() {
        // A unique endpoint gives each test empty storage apart from the seed. Extra clients built
        // inside a test reuse this endpoint so that they see the same data.
        endpoint = "service-" + UUID.randomUUID();
        client = new DwNewideClient("ak", "sk", "token", endpoint, "region-1");
        // Only this shared client gets the qpsControl call. The clients built inside tests go
        // without it.
        client.qpsControl(20);
    }

    /**
     * Builds a shell node whose script content is "echo <name>" and which has one output. An input
     * naming another node's output is how a dependency is expressed, and the upstream lookups
     * resolve it later.
     */
    private static JSONObject node(String name, String output, String input) {
        JSONObject node = JSONObject.of("name", name, "script", JSONObject.of("runtime", JSONObject.of("command", "SHELL"), "content", "echo " + name),
                "outputs", JSONObject.of("nodeOutputs", JSONArray.of(JSONObject.of("data", output))));
        if (input != null) {
            node.put("inputs", JSONObject.of("nodeOutputs", JSONArray.of(JSONObject.of("data", input))));
        }
        return node;
    }

    /**
     * The workflow name is the last path segment, so "etl/daily" gives "daily". The kind is
     * written both at the top level and as the script's runtime command.
     */
    private static String workflow(String kind, String path, JSONObject... nodes) {
        JSONObject workflow = JSONObject.of("name", path.substring(path.lastIndexOf('/') + 1),
                "script", JSONObject.of("path", path, "runtime", JSONObject.of("command", kind)), "nodes", JSONArray.of((Object[]) nodes));
        return JSONObject.of("version", "1.1.0", "kind", kind, "spec", JSONObject.of("workflows", JSONArray.of(workflow))).toJSONString();
    }

    private static String nodeSpec(JSONObject node) {
        return JSONObject.of("version", "1.1.0", "kind", "Node", "spec", JSONObject.of("nodes", JSONArray.of(node))).toJSONString();
    }

    private String importWorkflow(String path, JSONObject... nodes) {
        return client.importWorkflowDefinition(P, workflow("CycleWorkflow", path, nodes));
    }

    @Test
    void importsAWorkflowAndWaitsForItsJob() {
        String id = client.importWorkflowDefinition(P, workflow("CycleWorkflow", "etl/daily", node("load", "out.load", null)));
        // Import only starts a job, so waitingForComplete must run before the job log shows
        // SUCCESS for this element id.
        client.waitingForComplete();

        DwNewideAsyncJobLog job = client.getDwNewideAsyncJobLogByElementId(id);
        assertEquals(DwNewideAsyncJobLog.JobStatus.SUCCESS, job.getJobStatus());
        assertEquals("Success", client.getAsyncJobStatus(job.getJobId()).getStatus());
        assertEquals(List.of(id), client.listWorkflowIds(P));
    }

    @Test
    void waitingGoesOnWhenAStatusQueryFails() {
        // The first status query returns null, as if it had failed. The wait must keep polling
        // instead of giving up, since the job still has to end in SUCCESS.
        DwNewideClient flaky = new DwNewideClient("ak", "sk", "token", endpoint, "region-1") {
            private boolean failed;

            @Override
            public GetJobStatusResponseBody.GetJobStatusResponseBodyJobStatus getAsyncJobStatus(String jobId) {
                if (!failed) {
                    failed = true;
                    return null;
                }
                return super.getAsyncJobStatus(jobId);
            }
        };
        String id = flaky.importWorkflowDefinition(P, workflow("CycleWorkflow", "etl/daily", node("load", "out.load", null)));
        flaky.waitingForComplete();

        assertEquals(DwNewideAsyncJobLog.JobStatus.SUCCESS, flaky.getDwNewideAsyncJobLogByElementId(id).getJobStatus());
    }

    @Test
    void createsUpdatesAndDeletesWorkflows() {
        CreateWorkflowDefinitionRequest request = new CreateWorkflowDefinitionRequest();
        request.setProjectId(10L);
        request.setSpec(workflow("CycleWorkflow", "etl/daily", node("load", "out.load", null)));
        client.createWorkflowDefinition(request);
        // The create result is not read. The new id comes from listing, which holds only this
        // workflow because the endpoint is fresh.
        String id = client.listWorkflowIds(P).get(0);

        // Changing the path from etl/daily to etl/weekly both renames the workflow to "weekly" and
        // moves its listed path.
        assertTrue(client.updateWorkflowDefinition(P, id, workflow("CycleWorkflow", "etl/weekly", node("load", "out.load", null))));
        assertEquals("weekly", client.getWorkflowDefinition(P, id, false).getBody().getWorkflowDefinition().getName());
        assertEquals(List.of("etl/weekly"), client.listWorkflowPaths(P));

        client.deleteWorkflowDefinition(P, id);
        assertTrue(client.listWorkflowIds(P).isEmpty());
    }

    @Test
    void listsAndReadsWorkflows() {
        String cycle = importWorkflow("etl/daily", node("load", "out.load", null));
        // Cycle and manual workflows are listed apart: listWorkflowIds returns only the cycle one
        // and listManualWorkflowIds only the manual one. listWorkflowRealDefinitions returns both,
        // cycle first.
        String manual = client.importWorkflowDefinition(P, workflow("ManualWorkflow", "adhoc/fix", node("patch", "out.patch", null)));

        assertEquals(List.of(cycle), client.listWorkflowIds(P));
        assertEquals(List.of(manual), client.listManualWorkflowIds(P));
        assertEquals("adhoc/fix", client.listManualWorkflowDefinitions(P).get(0).getScript().getPath());
        // With true the returned spec includes node script content ("echo load"); with false it
        // does not.
        String withScript = client.getWorkflowDefinition(P, cycle, true).getBody().getWorkflowDefinition().getSpec();
        assertTrue(withScript.contains("echo load"));
        assertFalse(client.getWorkflowDefinition(P, cycle, false).getBody().getWorkflowDefinition().getSpec().contains("echo load"));
        assertEquals(List.of("daily", "fix"), client.listWorkflowRealDefinitions(P, true).stream().map(d -> d.getName()).toList());

        List<CycleWorkflowMainSpec> specs = client.listWorkflowMainSpec(P, true);
        assertEquals(cycle, specs.get(0).getSpec().getWorkflows().get(0).getId());
        assertEquals("load", specs.get(0).getSpec().getWorkflows().get(0).getNodes().get(0).getName());
        assertEquals("ManualWorkflow", specs.get(1).getSpec().getWorkflows().get(0).getScript().getRuntime().get("command"));
        // Writing a main spec back to JSON keeps its kind and its node outputs.
        JSONObject written = JSON.parseObject(client.getWorkflowJsonStr(specs.get(0)));
        assertEquals("CycleWorkflow", written.getString("kind"));
        assertEquals("out.load", written.getByPath("$.spec.workflows[0].nodes[0].outputs.nodeOutputs[0].data"));
    }

    @Test
    void createsUpdatesAndDeletesNodes() {
        // An empty string and null as the workflow id both create nodes outside any workflow, and
        // listing with a null workflow returns both of them.
        String single = client.createNode(P, "", nodeSpec(node("probe", "out.probe", null)));
        String manual = client.createManualNode(P, null, nodeSpec(node("repair", "out.repair", null)));
        assertEquals(2, client.listNodes(P, null).size());

        assertTrue(client.updateNode(P, single, nodeSpec(node("probe", "out.probe2", null))));
        assertTrue(client.getNode(P, single).getSpec().contains("out.probe2"));

        client.deleteNode(P, manual);
        assertEquals(List.of(Long.valueOf(single)), client.listNodes(P, null).stream().map(n -> n.getId()).toList());
    }

    @Test
    void readsNodesSingleNodesAndDependencies() {
        String workflowId = importWorkflow("etl/daily", node("load", "out.load", null));
        String report = client.createNode(P, workflowId, nodeSpec(node("report", "out.report", "out.load")));
        // probe's input "out.report" makes report its upstream. getUpstreamNodeIds resolves that
        // to report's id, while getUpstreamNodeOutputs returns the raw output names.
        String single = client.createNode(P, null, nodeSpec(node("probe", "out.probe", "out.report")));

        assertEquals(2, client.listNodes(P, workflowId).size());
        assertEquals("report", client.getNode(P, report).getName());
        // Only nodes outside any workflow count as single, so load and report are left out.
        assertEquals(List.of("probe"), client.getSingleNodes(P).stream().map(n -> n.getName()).toList());
        assertEquals(single, client.getSingleNodeSpecs(P).get(0).getId());
        assertEquals(List.of(report), client.getUpstreamNodeIds(P, single));
        assertEquals(List.of("out.load"), client.getUpstreamNodeOutputs(P, report));
    }

    @Test
    void singleNodeSpecsLeaveOutANodeThatCannotBeRead() {
        String probe = client.createNode(P, null, nodeSpec(node("probe", "out.probe", null)));
        String lost = client.createNode(P, null, nodeSpec(node("lost", "out.lost", null)));
        // This client returns null for one node id. getSingleNodeSpecs must skip that node and
        // still return the others instead of failing.
        DwNewideClient failing = new DwNewideClient("ak", "sk", "token", endpoint, "region-1") {
            @Override
            public GetNodeResponseBody.GetNodeResponseBodyNode getNode(String projectId, String nodeId) {
                return lost.equals(nodeId) ? null : super.getNode(projectId, nodeId);
            }
        };

        assertEquals(List.of(probe), failing.getSingleNodeSpecs(P).stream().map(s -> s.getId()).toList());
    }

    @Test
    void walksAndDeletesFolders() throws Exception {
        // Each directory segment of an imported path becomes a folder, so these three imports
        // create etl, etl/weekly, etl/daily and ops. The last segment is the workflow itself.
        String weekly = importWorkflow("etl/weekly/main");
        importWorkflow("etl/daily/main");
        importWorkflow("ops/main");
        Map<String, String> idsByPath = new HashMap<>();
        Client service = new Client(new Config().setEndpoint(endpoint));
        // Folder ids are read straight from the Client, level by level, so they can be compared
        // with what DwNewideClient reports.
        for (String parent : List.of("/", "etl")) {
            ListFoldersRequest request = new ListFoldersRequest();
            request.setProjectId(10L);
            request.setParentFolderPath(parent);
            service.listFolders(request).getBody().getData().getFolders().forEach(f -> idsByPath.put(f.getFolderPath(), f.getFolderId()));
        }

        // The expected order is the top level first (etl, ops) and then the children of etl, with
        // daily before weekly even though weekly was created first.
        assertEquals(List.of("etl", "ops", "etl/daily", "etl/weekly").stream().map(idsByPath::get).toList(), client.listFolderIds(P));
        assertEquals(List.of(idsByPath.get("etl/daily"), idsByPath.get("etl/weekly")), client.listFolderIdsInPath(P, "etl"));

        // While etl/weekly still holds a workflow, deleting it leaves four folders. After the
        // workflow is deleted, the same call removes the folder.
        client.deleteFolder(P, idsByPath.get("etl/weekly"));
        assertEquals(4, client.listFolderIds(P).size());
        client.deleteWorkflowDefinition(P, weekly);
        client.deleteFolder(P, idsByPath.get("etl/weekly"));
        assertEquals(3, client.listFolderIds(P).size());
    }

    @Test
    void answersProjectsMembersAndResourceGroupsFromTheSeed() {
        assertEquals(List.of("sales", "finance"), client.listProjects().stream().map(p -> p.getName()).toList());
        // With these arguments the first entry returned is "finance", the second seeded project.
        assertEquals("finance", client.listProjectsByPage(1, 2).get(0).getName());
        assertEquals("sales", client.getProject(P).getName());
        assertEquals(List.of("u1", "u2"), client.listProjectMemberId(P));
        // rg-shared, which has no project, is listed with project 10's own group. A null project
        // returns all three seeded groups.
        assertEquals(List.of("rg-10", "rg-shared"), client.listResourceGroupId(P).stream().map(g -> g.getId()).toList());
        assertEquals(3, client.listResourceGroupId(null).size());
    }

    @Test
    void createsAndListsDataSources() {
        // The environment passed here ends up as "envType" inside the stored connection
        // properties, as checked below.
        Long mysql = client.createDataSource(P, "orders", "mysql", null, "orders db", DwNewideClient.EnvType.Prod, "{\"host\":\"db\"}");
        Long hive = client.createDataSource(P, "lake", "hive", DwNewideClient.ConnectionPropertiesMode.UrlMode, null, DwNewideClient.EnvType.Dev, null);

        assertEquals(List.of(mysql, hive), client.listDatasource(P).stream().map(d -> d.getId()).toList());
        var found = client.listDatasourceByTypeAndPage(P, "mysql", 10, 1);
        assertEquals(List.of(mysql), found.stream().map(d -> d.getId()).toList());
        assertEquals("Prod", JSON.parseObject(found.get(0).getConnectionProperties()).getString("envType"));
        // Creating a second mysql source named "orders" in the same project returns null instead
        // of a new id.
        assertNull(client.createDataSource(P, "orders", "mysql", null, null, DwNewideClient.EnvType.Prod, null));
    }

    @Test
    void uploadsUpdatesAndReadsResources() throws Exception {
        // The file content is arbitrary. Only the resource name, path and type are checked.
        File jar = Files.writeString(folder.resolve("udf.jar"), "jar bytes").toFile();
        long id = client.createResource(P, "udf.jar", "lib/udf.jar", ResourceFileType.JAR, jar);

        assertEquals(Map.of("lib/udf.jar", String.valueOf(id)), client.listResourcePathId(P));
        String spec = client.getResourceDetail(P, String.valueOf(id));
        assertEquals("Resource", JSON.parseObject(spec).getString("kind"));
        assertEquals("JAR_RESOURCE", JSON.parseObject(spec).getByPath("$.spec.fileResources[0].script.runtime.command"));
        // The fetched spec is edited and sent back. Replacing the file name moves the resource to
        // lib/udf2.jar and keeps its id.
        assertTrue(client.updateResource(P, String.valueOf(id), spec.replace("udf.jar", "udf2.jar"), jar));
        assertEquals(Map.of("lib/udf2.jar", String.valueOf(id)), client.listResourcePathId(P));

        // A JAR resource whose name ends in .txt, or has no extension, is rejected with a
        // RuntimeException and nothing is stored, so one resource remains.
        assertThrows(RuntimeException.class, () -> client.createResource(P, "udf.txt", "lib/udf.txt", ResourceFileType.JAR, jar));
        assertThrows(RuntimeException.class, () -> client.createResource(P, "udf", "lib/udf", ResourceFileType.JAR, jar));
        assertEquals(1, client.listResourcePathId(P).size());
    }

    @Test
    void deploysAWorkflowStageByStage() {
        // Two nodes, with report depending on load through out.load.
        String id = importWorkflow("etl/daily", node("load", "out.load", null), node("report", "out.report", "out.load"));

        assertEquals(PipeLineStatus.Success, client.onlineWorkflow(P, id));
        GetPipelineRunResponseBody.GetPipelineRunResponseBodyPipeline run = client.getPipelineRun(P, client.listPipelineRuns(P).get(0).getId());
        // onlineWorkflow runs every stage in order: Online, Check, then Publish.
        assertEquals(List.of("Online", "Check", "Publish"), run.getStages().stream().map(s -> s.getCode()).toList());
        assertTrue(run.getStages().stream().allMatch(s -> "Success".equals(s.getStatus())));
    }

    @Test
    void pipelineStagesRunOnlyInOrderAndStopAtAFailedCheck() {
        String id = importWorkflow("etl/daily", node("load", "out.load", null));
        // Creating a run does not run its later stages. Publish before Check throws and leaves the
        // run Running, and only Check followed by Publish ends in Success.
        String runId = client.createOnlinePipelineRun(P, List.of(id));

        assertThrows(BwmException.class, () -> client.execPipelineRunStage(P, runId, "Publish"));
        assertEquals("Running", client.getPipelineRun(P, runId).getStatus());
        assertTrue(client.execPipelineRunStage(P, runId, "Check"));
        assertTrue(client.execPipelineRunStage(P, runId, "Publish"));
        assertEquals("Success", client.getPipelineRun(P, runId).getStatus());

        // report's input matches no output in the project, so the Check stage fails and
        // onlineWorkflow returns Fail.
        String broken = importWorkflow("etl/broken", node("report", "out.report", "out.missing"));
        assertEquals(PipeLineStatus.Fail, client.onlineWorkflow(P, broken));
    }

    @Test
    void foldsDeploymentsIntoOneStatePerObject() {
        // The first run goes through all its stages. The workflow is then updated, and a second
        // run is created but not advanced, so it stays Running.
        long id = Long.parseLong(importWorkflow("etl/daily", node("load", "out.load", null)));
        String first = client.createOnlinePipelineRun(P, List.of(String.valueOf(id)));
        client.execPipelineRunStage(P, first, "Check");
        client.execPipelineRunStage(P, first, "Publish");
        client.updateWorkflowDefinition(P, String.valueOf(id), workflow("CycleWorkflow", "etl/daily", node("load", "out.load2", null)));
        String second = client.createOnlinePipelineRun(P, List.of(String.valueOf(id)));

        assertEquals(List.of(first, second), client.listPipelineRuns(P).stream().map(r -> r.getId()).toList());
        assertEquals(List.of(id), client.listPipelineRunItems(P, second).stream().map(i -> i.getId()).toList());
        // States are keyed by object id as a Long. The latest run is the unfinished second one,
        // while the success fields still point at the first. Their versions differ by one because
        // of the update made between the two runs.
        DwNewideClient.PipelineState state = client.listPipelineState(P).get(id);
        assertEquals(DwNewideClient.ObjectType.WorkflowDefinition, state.getObjectType());
        assertEquals("Online", state.getLatestPipelineRunType());
        assertEquals(second, state.getLatestPipelineRunId());
        assertEquals(PipeLineStatus.Running, state.getLatestPipelineRunStatus());
        assertEquals(first, state.getSuccessPipelineRunId());
        assertEquals(state.getSuccessPipelineRunVersion() + 1, state.getLatestPipelineRunVersion());
    }

    @Test
    void readsRunLogsOfAWorkflowInstance() throws Exception {
        // The logs of every task in instance 501 come back as JSON mapping task name to log text,
        // taken from the seed.
        assertEquals(Map.of("load", "loaded 3 rows", "report", "done"), JSON.parseObject(client.getWorkflowInstanceLogs("501")));
        assertEquals(20240101L, client.getWorkflowInstance("501").getWorkflowInstance().getBizDate());
        // The business date string must match the instance's bizDate, so 20240102 returns no tasks
        // (last line).
        assertEquals(List.of(601L, 602L), client.listTaskInstances(P, "20240101", "501").stream().map(t -> t.getId()).toList());
        assertEquals("done", client.getTaskInstanceLog("602"));
        ListWorkflowInstancesRequest request = new ListWorkflowInstancesRequest();
        request.setProjectId(10L);
        assertEquals(501L, client.listWorkflowInstances(request).getBody().getPagingInfo().getWorkflowInstances().get(0).getId());
        assertTrue(client.listTaskInstances(P, "20240102", "501").isEmpty());
    }

    @Test
    void listingsReadEveryPage() throws Exception {
        Client service = new Client(new Config().setEndpoint(endpoint));
        // 101 workflows are created straight through the Client, so listing them has to read more
        // than one page. Paths come back in creation order, so index 100 is "bulk/wf100".
        for (int i = 0; i < 101; i++) {
            CreateWorkflowDefinitionRequest request = new CreateWorkflowDefinitionRequest();
            request.setProjectId(10L);
            request.setSpec(workflow("CycleWorkflow", "bulk/wf" + i, node("n" + i, "out.n" + i, null)));
            service.createWorkflowDefinition(request);
        }

        assertEquals(101, client.listWorkflowIds(P).size());
        assertEquals("bulk/wf100", client.listWorkflowPaths(P).get(100));
        assertEquals(101, client.listNodes(P, null).size());
    }

    @Test
    void failuresGiveNullFalseOrThrow() {
        // Text that is not JSON returns null at once, and no job is started.
        assertNull(client.importWorkflowDefinition(P, "not json"));
        // A node with an empty name is accepted at import, but the job fails with a message
        // containing "no name".
        String failed = client.importWorkflowDefinition(P, workflow("CycleWorkflow", "etl/daily", node("", "out.x", null)));
        client.waitingForComplete();
        DwNewideAsyncJobLog job = client.getDwNewideAsyncJobLogByElementId(failed);
        assertEquals(DwNewideAsyncJobLog.JobStatus.FAIL, job.getJobStatus());
        assertTrue(job.getErrorMsg().contains("no name"));

        // For unknown ids, update calls return false, getNode and getProject return null, and a
        // node spec with no nodes yields null. Reading a workflow, resource, instance or pipeline
        // run throws instead, and the resource error carries DATA_WORKS_CLIENT_ERROR.
        assertFalse(client.updateWorkflowDefinition(P, "999", workflow("CycleWorkflow", "x")));
        assertFalse(client.updateNode(P, "999", nodeSpec(node("x", "out.x", null))));
        assertNull(client.getNode(P, "999"));
        assertNull(client.createNode(P, null, "{\"spec\":{\"nodes\":[]}}"));
        assertNull(client.getProject("999"));
        assertThrows(RuntimeException.class, () -> client.getWorkflowDefinition(P, "999", false));
        BwmException missing = assertThrows(BwmException.class, () -> client.getResourceDetail(P, "999"));
        assertEquals(BwmServiceErrorCode.DATA_WORKS_CLIENT_ERROR, missing.getErrorCode());
        assertThrows(BwmException.class, () -> client.getWorkflowInstance("999"));
        assertThrows(BwmException.class, () -> client.getPipelineRun(P, "999"));
    }
}
