// Stand-in for the target scheduling service's SDK client. Behind it is a plain in-memory service, one
// per endpoint, holding what the calls create: data sources, folders, workflow definitions, nodes with the
// dependencies their specs declare, resources with their bytes, async import jobs, and pipeline runs that
// move stage by stage. What the calls cannot create (projects, members, resource groups, workflow and task
// instances with their logs) is read from the JSON seed file named by the system property
// "target.service.seed" or the environment variable TARGET_SERVICE_SEED; without one those lists are empty.
package com.aliyun.dataworks_public20240518;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONException;
import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.JSONPath;
import com.aliyun.dataworks_public20240518.models.*;
import com.aliyun.teaopenapi.models.Config;
import com.aliyun.teautil.models.RuntimeOptions;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/**
 * An in-memory imitation of the scheduling service's SDK client: no call goes over the network,
 * unlike the SDK client, which sends each request to the service at the configured endpoint. Each
 * method locks the endpoint's Service, reads or changes its JSON records, and converts a JSON body
 * into the SDK response type through respond. Creates and updates go through saveWorkflow,
 * saveNode and saveResource, which number records from the shared counter, refuse a path another
 * object of the project holds, and add the parent folders. Pipeline runs then read those same
 * records in build and check.
 */
public class Client {

    public static final String SEED_PROPERTY = "target.service.seed";
    public static final String SEED_VARIABLE = "TARGET_SERVICE_SEED";
    /**
     * State lives here for the life of the JVM, keyed by endpoint text, and nothing clears it; the
     * SDK client keeps no service data of its own.
     */
    private static final Map<String, Service> SERVICES = new ConcurrentHashMap<>();
    private static final List<String> PIPELINE_TYPES = List.of("Online", "Offline");
    private static final String OUTPUTS = "$.outputs.nodeOutputs[*].data";

    private final Service service;

    /**
     * Every client built for the same endpoint talks to the same service; the seed is read when an
     * endpoint is first used.
     */
    public Client(Config config) throws Exception {
        if (config == null || StringUtils.isBlank(config.getEndpoint())) {
            throw new IllegalArgumentException("an endpoint is required");
        }
        // Two clients with the same endpoint share one Service, so what one creates the other
        // sees. The seed file is read only when an endpoint is first used, so setting the property
        // later has no effect on that endpoint.
        service = SERVICES.computeIfAbsent(config.getEndpoint(), endpoint -> new Service(readSeed()));
    }

    /**
     * An error answer of the service. Its text reads "code: STATUS, ErrorCode: message".
     */
    public static class ServiceException extends RuntimeException {
        /**
         * Service errors arrive as this unchecked exception with the status, code and message
         * joined into one text. The SDK instead throws TeaException, which carries the code and
         * message as separate fields.
         */
        public ServiceException(int status, String code, String message) {
            super("code: " + status + ", " + code + ": " + message);
        }
    }

    /**
     * One endpoint's state. Records are JSON objects; ids of every kind come from one counter.
     */
    static final class Service {
        private long lastId;
        private long lastTime;
        final Map<Long, JSONObject> dataSources = new LinkedHashMap<>();
        final Map<Long, JSONObject> workflows = new LinkedHashMap<>();
        final Map<Long, JSONObject> nodes = new LinkedHashMap<>();
        final Map<Long, JSONObject> resources = new LinkedHashMap<>();
        final Map<String, JSONObject> folders = new LinkedHashMap<>();
        final Map<String, JSONObject> jobs = new HashMap<>();
        final Map<String, JSONObject> runs = new LinkedHashMap<>();
        final List<JSONObject> projects;
        final List<JSONObject> projectMembers;
        final List<JSONObject> resourceGroups;
        final List<JSONObject> workflowInstances;
        final List<JSONObject> taskInstances;

        Service(JSONObject seed) {
            projects = objects(seed.get("projects"));
            projectMembers = objects(seed.get("projectMembers"));
            resourceGroups = objects(seed.get("resourceGroups"));
            workflowInstances = objects(seed.get("workflowInstances"));
            taskInstances = objects(seed.get("taskInstances"));
        }

        long nextId() {
            return ++lastId;
        }

        /**
         * Milliseconds, strictly increasing, so two records never share a create time.
         */
        long now() {
            return lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        }
    }

    // ---------------------------------------------------------------- projects, members, resource groups

    public ListProjectsResponse listProjects(ListProjectsRequest request) throws Exception {
        synchronized (service) {
            return respond(ListProjectsResponse.class, JSONObject.of("pagingInfo",
                    page(service.projects, request.getPageNumber(), request.getPageSize(), "projects")));
        }
    }

    public GetProjectResponse getProject(GetProjectRequest request) throws Exception {
        synchronized (service) {
            return respond(GetProjectResponse.class, JSONObject.of("project", seeded(service.projects, request.getId(), "project")));
        }
    }

    public ListProjectMembersResponse listProjectMembers(ListProjectMembersRequest request) throws Exception {
        synchronized (service) {
            List<JSONObject> found = inProject(service.projectMembers, request.getProjectId()).toList();
            return respond(ListProjectMembersResponse.class, JSONObject.of("pagingInfo",
                    page(found, request.getPageNumber(), request.getPageSize(), "projectMembers")));
        }
    }

    /**
     * Without a project, every group; with one, the groups bound to it and those bound to none.
     */
    public ListResourceGroupsResponse listResourceGroups(ListResourceGroupsRequest request) throws Exception {
        synchronized (service) {
            List<JSONObject> found = service.resourceGroups.stream().filter(group -> group.getLong("projectId") == null
                    || matches(request.getProjectId(), group.getLong("projectId"))).toList();
            return respond(ListResourceGroupsResponse.class, JSONObject.of("pagingInfo",
                    page(found, 1, request.getPageSize(), "resourceGroupList")));
        }
    }

    // ---------------------------------------------------------------- data sources

    public ListDataSourcesResponse listDataSources(ListDataSourcesRequest request) throws Exception {
        synchronized (service) {
            List<String> types = request.getTypes();
            List<JSONObject> found = inProject(service.dataSources.values(), request.getProjectId())
                    .filter(source -> types == null || types.isEmpty() || types.contains(source.getString("type"))).toList();
            return respond(ListDataSourcesResponse.class, JSONObject.of("pagingInfo",
                    page(found, request.getPageNumber(), request.getPageSize(), "dataSources")));
        }
    }

    /**
     * A name may be used once per environment ("envType" of the connection properties) in a project.
     */
    public CreateDataSourceResponse createDataSource(CreateDataSourceRequest request) throws Exception {
        synchronized (service) {
            if (StringUtils.isAnyBlank(request.getName(), request.getType())) {
                throw invalid("a data source needs a name and a type");
            }
            String envType = parse(StringUtils.defaultIfBlank(request.getConnectionProperties(), "{}"), "connection properties")
                    .getString("envType");
            if (inProject(service.dataSources.values(), request.getProjectId()).anyMatch(source ->
                    source.getString("name").equals(request.getName()) && Objects.equals(source.getString("envType"), envType))) {
                throw new ServiceException(409, "Conflict.DataSource", "data source " + request.getName() + " exists in " + envType);
            }
            long id = service.nextId();
            service.dataSources.put(id, JSONObject.of("id", id, "projectId", request.getProjectId(), "name", request.getName(),
                    "type", request.getType(), "connectionProperties", request.getConnectionProperties(), "envType", envType));
            return respond(CreateDataSourceResponse.class, JSONObject.of("id", id));
        }
    }

    // ---------------------------------------------------------------- workflow definitions

    public CreateWorkflowDefinitionResponse createWorkflowDefinition(CreateWorkflowDefinitionRequest request) throws Exception {
        synchronized (service) {
            saveWorkflow(request.getProjectId(), null, parse(request.getSpec(), "spec"));
            return respond(CreateWorkflowDefinitionResponse.class, new JSONObject());
        }
    }

    /**
     * The import is done at once and updates the workflow with the spec's id or path, if there is
     * one. Its job is seen Running by the first status query and finished by the later ones. The job's
     * response is the workflow's id, or empty when the import failed.
     */
    public ImportWorkflowDefinitionResponse importWorkflowDefinition(ImportWorkflowDefinitionRequest request) throws Exception {
        synchronized (service) {
            JSONObject doc = parse(request.getSpec(), "spec");
            JSONObject job = JSONObject.of("jobId", UUID.randomUUID().toString(), "jobType", "ImportWorkflowDefinition", "status", "Running");
            try {
                JSONObject workflow = workflowObject(doc);
                Long specId = parseId(workflow.getString("id"));
                String path = trimPath(scriptPath(workflow, workflow.getString("name")));
                JSONObject existing = inProject(service.workflows.values(), request.getProjectId())
                        .filter(w -> w.getLong("id").equals(specId) || Objects.equals(path, trimPath(w.getString("path"))))
                        .findFirst().orElse(null);
                job.put("response", saveWorkflow(request.getProjectId(), existing, doc).getString("id"));
                job.put("outcome", "Success");
            } catch (ServiceException e) {
                job.put("response", "");
                job.put("outcome", "Fail");
                job.put("error", e.getMessage());
            }
            service.jobs.put(job.getString("jobId"), job);
            return respond(ImportWorkflowDefinitionResponse.class, JSONObject.of("asyncJob",
                    JSONObject.of("id", job.getString("jobId"), "response", job.getString("response"))));
        }
    }

    public GetJobStatusResponse getJobStatus(GetJobStatusRequest request) throws Exception {
        synchronized (service) {
            JSONObject job = service.jobs.get(request.getJobId());
            if (job == null) {
                throw notFound("async job", request.getJobId());
            }
            JSONObject status = new JSONObject(job);
            job.put("status", job.getString("outcome"));
            return respond(GetJobStatusResponse.class, JSONObject.of("jobStatus", status));
        }
    }

    public UpdateWorkflowDefinitionResponse updateWorkflowDefinition(UpdateWorkflowDefinitionRequest request) throws Exception {
        synchronized (service) {
            JSONObject record = find(service.workflows, request.getProjectId(), request.getId(), "workflow");
            saveWorkflow(request.getProjectId(), record, parse(request.getSpec(), "spec"));
            return respond(UpdateWorkflowDefinitionResponse.class, JSONObject.of("success", true));
        }
    }

    public ListWorkflowDefinitionsResponse listWorkflowDefinitions(ListWorkflowDefinitionsRequest request) throws Exception {
        synchronized (service) {
            List<JSONObject> found = inProject(service.workflows.values(), request.getProjectId())
                    .filter(w -> request.getType() == null || request.getType().equals(w.getString("type")))
                    .map(w -> JSONObject.of("id", w.get("id"),
                            "script", JSONObject.of("id", w.get("scriptId"), "path", w.get("path"), "runtime", JSONObject.of("command", w.get("command")))))
                    .toList();
            return respond(ListWorkflowDefinitionsResponse.class, JSONObject.of("pagingInfo",
                    page(found, request.getPageNumber(), request.getPageSize(), "workflowDefinitions")));
        }
    }

    /**
     * The spec holds the workflow's current nodes and dependencies; node script content only when
     * IncludeScriptContent is true.
     */
    public GetWorkflowDefinitionResponse getWorkflowDefinitionWithOptions(GetWorkflowDefinitionRequest request, RuntimeOptions runtime) throws Exception {
        // The runtime options are ignored here; the SDK applies them to the HTTP call, for
        // settings such as timeouts and retries.
        synchronized (service) {
            JSONObject record = find(service.workflows, request.getProjectId(), request.getId(), "workflow");
            JSONObject doc = JSON.parseObject(record.getJSONObject("doc").toJSONString());
            JSONObject workflow = workflowObject(doc);
            JSONArray nodes = new JSONArray();
            JSONArray flow = new JSONArray();
            for (JSONObject node : containerNodes(record.getLong("id"))) {
                JSONObject copy = JSON.parseObject(node.getJSONObject("node").toJSONString());
                if (!Boolean.TRUE.equals(request.getIncludeScriptContent()) && copy.getJSONObject("script") != null) {
                    copy.getJSONObject("script").remove("content");
                }
                nodes.add(copy);
                flow.addAll(node.getJSONArray("flow"));
            }
            workflow.put("nodes", nodes);
            if (record.getBooleanValue("flowOnSpec")) {
                doc.getJSONObject("spec").put("flow", flow);
            } else {
                workflow.put("dependencies", flow);
            }
            return respond(GetWorkflowDefinitionResponse.class, JSONObject.of("workflowDefinition", JSONObject.of("id", record.get("id"),
                    "name", record.get("name"), "spec", doc.toJSONString())));
        }
    }

    public DeleteWorkflowDefinitionResponse deleteWorkflowDefinition(DeleteWorkflowDefinitionRequest request) throws Exception {
        synchronized (service) {
            find(service.workflows, request.getProjectId(), request.getId(), "workflow");
            service.workflows.remove(request.getId());
            containerNodes(request.getId()).forEach(node -> service.nodes.remove(node.getLong("id")));
            return respond(DeleteWorkflowDefinitionResponse.class, new JSONObject());
        }
    }

    // ---------------------------------------------------------------- nodes

    /**
     * Creates the first node of the spec, in the workflow named by ContainerId if one is given.
     */
    public CreateNodeResponse createNode(CreateNodeRequest request) throws Exception {
        synchronized (service) {
            JSONObject doc = parse(request.getSpec(), "spec");
            JSONObject node = entries(doc, "nodes").stream().findFirst().orElseThrow(() -> invalid("the spec holds no node"));
            JSONObject record = saveNode(request.getProjectId(), request.getContainerId(), null, node, nodeFlow(doc), doc);
            return respond(CreateNodeResponse.class, JSONObject.of("id", record.getLong("id")));
        }
    }

    public UpdateNodeResponse updateNode(UpdateNodeRequest request) throws Exception {
        synchronized (service) {
            JSONObject record = find(service.nodes, request.getProjectId(), request.getId(), "node");
            JSONObject doc = parse(request.getSpec(), "spec");
            JSONObject node = entries(doc, "nodes").stream().findFirst().orElseThrow(() -> invalid("the spec holds no node"));
            saveNode(request.getProjectId(), record.getLong("containerId"), record, node, nodeFlow(doc), doc);
            return respond(UpdateNodeResponse.class, JSONObject.of("success", true));
        }
    }

    public ListNodesResponse listNodes(ListNodesRequest request) throws Exception {
        synchronized (service) {
            List<JSONObject> found = inProject(service.nodes.values(), request.getProjectId())
                    .filter(node -> matches(request.getContainerId(), node.getLong("containerId")))
                    .map(node -> JSONObject.of("id", node.get("id"), "name", node.get("name"), "script", JSONObject.of("path", node.get("path"))))
                    .toList();
            return respond(ListNodesResponse.class, JSONObject.of("pagingInfo", page(found, request.getPageNumber(), request.getPageSize(), "nodes")));
        }
    }

    public GetNodeResponse getNode(GetNodeRequest request) throws Exception {
        synchronized (service) {
            JSONObject node = find(service.nodes, request.getProjectId(), request.getId(), "node");
            JSONObject doc = node.getJSONObject("doc");
            if (doc == null) {
                doc = JSONObject.of("version", node.get("specVersion"), "kind", "Node",
                        "spec", JSONObject.of("nodes", JSONArray.of(node.get("node")), "flow", node.get("flow")));
            }
            return respond(GetNodeResponse.class, JSONObject.of("node", JSONObject.of("id", node.get("id"), "name", node.get("name"), "spec", doc.toJSONString())));
        }
    }

    /**
     * The upstream nodes: those whose outputs the node's spec depends on (its flow entries' depends
     * outputs and its inputs).
     */
    public ListNodeDependenciesResponse listNodeDependencies(ListNodeDependenciesRequest request) throws Exception {
        synchronized (service) {
            JSONObject node = find(service.nodes, request.getProjectId(), request.getId(), "node");
            Set<String> wanted = new HashSet<>(upstreamOutputs(node));
            List<JSONObject> found = inProject(service.nodes.values(), request.getProjectId())
                    .filter(other -> other != node && texts(other.get("node"), OUTPUTS).stream().anyMatch(wanted::contains))
                    .map(other -> JSONObject.of("id", other.get("id"),
                            "outputs", JSONObject.of("nodeOutputs", texts(other.get("node"), OUTPUTS).stream().map(data -> JSONObject.of("data", data)).toList())))
                    .toList();
            return respond(ListNodeDependenciesResponse.class, JSONObject.of("pagingInfo", page(found, request.getPageNumber(), request.getPageSize(), "nodes")));
        }
    }

    public DeleteNodeResponse deleteNode(DeleteNodeRequest request) throws Exception {
        synchronized (service) {
            find(service.nodes, request.getProjectId(), request.getId(), "node");
            service.nodes.remove(request.getId());
            return respond(DeleteNodeResponse.class, new JSONObject());
        }
    }

    // ---------------------------------------------------------------- folders

    /**
     * Folders are the parent directories of the paths of workflows, nodes outside workflows and
     * resources. Paths are compared without leading or trailing "/"; "/" is the root.
     */
    public ListFoldersResponse listFolders(ListFoldersRequest request) throws Exception {
        synchronized (service) {
            String parent = StringUtils.defaultString(trimPath(request.getParentFolderPath()));
            List<JSONObject> found = inProject(service.folders.values(), request.getProjectId())
                    .filter(folder -> parent.equals(parentOf(folder.getString("folderPath"))))
                    .sorted(Comparator.comparing(folder -> folder.getString("folderPath"))).toList();
            return respond(ListFoldersResponse.class, JSONObject.of("data", page(found, request.getPageNumber(), request.getPageSize(), "folders")));
        }
    }

    /**
     * Deletes the folder and its subfolders; refused while an object lies under it.
     */
    public DeleteFolderResponse deleteFolder(DeleteFolderRequest request) throws Exception {
        synchronized (service) {
            JSONObject folder = find(service.folders, request.getProjectId(), request.getFolderId(), "folder");
            String inside = folder.getString("folderPath") + "/";
            if (objects(request.getProjectId()).anyMatch(object -> trimPath(object.getString("path")).startsWith(inside))) {
                throw new ServiceException(400, "Folder.NotEmpty", "folder " + folder.getString("folderPath") + " is not empty");
            }
            service.folders.values().removeIf(f -> f == folder
                    || Objects.equals(f.getLong("projectId"), request.getProjectId()) && f.getString("folderPath").startsWith(inside));
            return respond(DeleteFolderResponse.class, new JSONObject());
        }
    }

    // ---------------------------------------------------------------- resources

    public ListResourcesResponse listResources(ListResourcesRequest request) throws Exception {
        synchronized (service) {
            List<JSONObject> found = inProject(service.resources.values(), request.getProjectId())
                    .map(resource -> JSONObject.of("id", resource.get("id"), "script", JSONObject.of("path", resource.get("path"))))
                    .toList();
            return respond(ListResourcesResponse.class, JSONObject.of("pagingInfo", page(found, request.getPageNumber(), request.getPageSize(), "resources")));
        }
    }

    public GetResourceResponse getResource(GetResourceRequest request) throws Exception {
        synchronized (service) {
            JSONObject resource = find(service.resources, request.getProjectId(), request.getId(), "resource");
            return respond(GetResourceResponse.class, JSONObject.of("resource", JSONObject.of("spec", resource.getJSONObject("doc").toJSONString())));
        }
    }

    /**
     * Registers a resource with no file content.
     */
    public CreateResourceResponse createResource(CreateResourceRequest request) throws Exception {
        synchronized (service) {
            JSONObject record = saveResource(request.getProjectId(), null, request.getSpec(), null);
            return respond(CreateResourceResponse.class, JSONObject.of("id", record.getLong("id")));
        }
    }

    public CreateResourceResponse createResourceAdvance(CreateResourceAdvanceRequest request, RuntimeOptions runtime) throws Exception {
        // The runtime options are ignored, and the file stream is read fully into the record's
        // bytes. The SDK's Advance calls instead upload the file to object storage before calling
        // the service.
        synchronized (service) {
            JSONObject record = saveResource(request.getProjectId(), null, request.getSpec(), request.getResourceFileObject());
            return respond(CreateResourceResponse.class, JSONObject.of("id", record.getLong("id")));
        }
    }

    public UpdateResourceResponse updateResourceAdvance(UpdateResourceAdvanceRequest request, RuntimeOptions runtime) throws Exception {
        synchronized (service) {
            JSONObject record = find(service.resources, request.getProjectId(), request.getId(), "resource");
            saveResource(request.getProjectId(), record, request.getSpec(), request.getResourceFileObject());
            return respond(UpdateResourceResponse.class, JSONObject.of("success", true));
        }
    }

    // ---------------------------------------------------------------- pipeline runs

    /**
     * A run has three stages: the first, named after the run type, builds the run (every object
     * exists); Check (every dependency of the deployed nodes is an output in the project); Publish.
     * The first runs at once; each later stage runs when execPipelineRunStage asks for it after the
     * one before succeeded.
     */
    public CreatePipelineRunResponse createPipelineRun(CreatePipelineRunRequest request) throws Exception {
        synchronized (service) {
            if (!PIPELINE_TYPES.contains(request.getType())) {
                throw invalid("unknown pipeline run type " + request.getType());
            }
            if (request.getObjectIds() == null || request.getObjectIds().isEmpty()) {
                throw invalid("no object to deploy");
            }
            long createTime = service.now();
            JSONArray items = new JSONArray();
            for (String objectId : request.getObjectIds()) {
                Long id = parseId(objectId);
                if (id == null) {
                    throw invalid("object id " + objectId + " is not a number");
                }
                items.add(JSONObject.of("id", id, "status", "Init", "createTime", createTime));
            }
            JSONArray stages = new JSONArray();
            List<String> codes = List.of(request.getType(), "Check", "Publish");
            for (int step = 1; step <= codes.size(); step++) {
                stages.add(JSONObject.of("step", step, "code", codes.get(step - 1), "status", "Init"));
            }
            String id = UUID.randomUUID().toString();
            JSONObject run = JSONObject.of("id", id, "projectId", request.getProjectId(), "status", "Running", "stages", stages, "items", items);
            service.runs.put(id, run);
            // The first stage runs inside this call, so the run has already succeeded its build or
            // failed when the id is returned. On the service, a run proceeds after the call
            // returns and has to be polled.
            runStage(run, stages.getJSONObject(0));
            return respond(CreatePipelineRunResponse.class, JSONObject.of("id", id));
        }
    }

    public ListPipelineRunsResponse listPipelineRuns(ListPipelineRunsRequest request) throws Exception {
        synchronized (service) {
            List<JSONObject> found = inProject(service.runs.values(), request.getProjectId()).toList();
            return respond(ListPipelineRunsResponse.class, JSONObject.of("pagingInfo", page(found, request.getPageNumber(), request.getPageSize(), "pipelineRuns")));
        }
    }

    public GetPipelineRunResponse getPipelineRun(GetPipelineRunRequest request) throws Exception {
        synchronized (service) {
            return respond(GetPipelineRunResponse.class, JSONObject.of("pipeline", find(service.runs, request.getProjectId(), request.getId(), "pipeline run")));
        }
    }

    public ListPipelineRunItemsResponse listPipelineRunItems(ListPipelineRunItemsRequest request) throws Exception {
        synchronized (service) {
            List<JSONObject> items = objects(find(service.runs, request.getProjectId(), request.getPipelineRunId(), "pipeline run").get("items"));
            return respond(ListPipelineRunItemsResponse.class, JSONObject.of("pagingInfo", page(items, request.getPageNumber(), request.getPageSize(), "pipelineRunItems")));
        }
    }

    public ExecPipelineRunStageResponse execPipelineRunStage(ExecPipelineRunStageRequest request) throws Exception {
        synchronized (service) {
            JSONObject run = find(service.runs, request.getProjectId(), request.getId(), "pipeline run");
            List<JSONObject> stages = objects(run.get("stages"));
            JSONObject stage = stages.stream().filter(s -> s.getString("code").equals(request.getCode())).findFirst()
                    .orElseThrow(() -> invalid("the run has no stage " + request.getCode()));
            int step = stage.getIntValue("step");
            JSONObject previous = step > 1 ? stages.get(step - 2) : null;
            if (!"Running".equals(run.getString("status")) || !"Init".equals(stage.getString("status"))
                    || previous == null || !"Success".equals(previous.getString("status"))) {
                throw new ServiceException(400, "Pipeline.InvalidStage", "stage " + request.getCode() + " cannot run now");
            }
            runStage(run, stage);
            return respond(ExecPipelineRunStageResponse.class, JSONObject.of("success", true));
        }
    }

    // ---------------------------------------------------------------- workflow and task instances

    public ListWorkflowInstancesResponse listWorkflowInstances(ListWorkflowInstancesRequest request) throws Exception {
        synchronized (service) {
            List<JSONObject> found = service.workflowInstances.stream().filter(instance -> matches(request.getProjectId(), instance.getLong("projectId"))).toList();
            return respond(ListWorkflowInstancesResponse.class, JSONObject.of("pagingInfo", JSONObject.of("workflowInstances", found)));
        }
    }

    public GetWorkflowInstanceResponse getWorkflowInstance(GetWorkflowInstanceRequest request) throws Exception {
        synchronized (service) {
            JSONObject instance = seeded(service.workflowInstances, request.getId(), "workflow instance");
            return respond(GetWorkflowInstanceResponse.class, JSONObject.of("workflowInstance", instance));
        }
    }

    /**
     * A task instance's project and business date are those of its workflow instance.
     */
    public ListTaskInstancesResponse listTaskInstances(ListTaskInstancesRequest request) throws Exception {
        synchronized (service) {
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject task : service.taskInstances) {
                JSONObject view = new JSONObject(task);
                service.workflowInstances.stream().filter(w -> Objects.equals(w.getLong("id"), task.getLong("workflowInstanceId"))).findFirst()
                        .ifPresent(w -> view.putAll(JSONObject.of("projectId", w.get("projectId"), "bizdate", w.get("bizDate"))));
                if (matches(request.getProjectId(), view.getLong("projectId")) && matches(request.getBizdate(), view.getLong("bizdate"))
                        && matches(request.getWorkflowInstanceId(), view.getLong("workflowInstanceId"))) {
                    found.add(view);
                }
            }
            return respond(ListTaskInstancesResponse.class, JSONObject.of("pagingInfo",
                    page(found, request.getPageNumber(), request.getPageSize(), "taskInstances")));
        }
    }

    public GetTaskInstanceLogResponse getTaskInstanceLog(GetTaskInstanceLogRequest request) throws Exception {
        synchronized (service) {
            JSONObject task = seeded(service.taskInstances, request.getId(), "task instance");
            return respond(GetTaskInstanceLogResponse.class, JSONObject.of("taskInstanceLog", StringUtils.defaultString(task.getString("log"))));
        }
    }

    // ---------------------------------------------------------------- storing specs

    /**
     * Stores a workflow spec: the workflow under a new or its kept id, and its nodes as nodes of
     * that workflow, matched to the nodes it had by id, then by path; nodes left unmatched go.
     */
    private JSONObject saveWorkflow(Long projectId, JSONObject record, JSONObject doc) {
        JSONObject workflow = workflowObject(doc);
        String name = workflow.getString("name");
        if (StringUtils.isBlank(name)) {
            throw invalid("the workflow has no name");
        }
        String path = scriptPath(workflow, name);
        long id = record == null ? service.nextId() : record.getLongValue("id");
        checkPath(projectId, path, id);
        JSONObject spec = doc.get("spec") instanceof JSONObject object ? object : null;
        boolean flowOnSpec = spec != null && spec != workflow && spec.containsKey("flow") && !workflow.containsKey("dependencies");
        List<JSONObject> flow = new ArrayList<>(objects(workflow.remove("dependencies")));
        if (spec != null) {
            flow.addAll(objects(spec.remove("flow")));
            spec.put("id", String.valueOf(id));
        }
        List<JSONObject> specNodes = objects(workflow.remove("nodes"));
        if (specNodes.stream().anyMatch(node -> StringUtils.isBlank(node.getString("name")))) {
            throw invalid("a node has no name");
        }
        workflow.put("id", String.valueOf(id));
        long scriptId = record == null ? service.nextId() : record.getLongValue("scriptId");
        script(workflow).putAll(JSONObject.of("id", String.valueOf(scriptId), "path", path));
        JSONObject saved = record != null ? record
                : JSONObject.of("id", id, "projectId", projectId, "objectType", "WorkflowDefinition", "scriptId", scriptId, "version", 0L);
        saved.putAll(JSONObject.of("type", StringUtils.defaultIfBlank(doc.getString("kind"), "CycleWorkflow"), "name", name, "path", path,
                "command", texts(workflow, "$.script.runtime.command").stream().findFirst().orElse(null), "doc", doc, "flowOnSpec", flowOnSpec));
        saved.put("version", saved.getLongValue("version") + 1);
        service.workflows.put(id, saved);
        addFolders(projectId, path);
        Map<Long, JSONObject> left = new LinkedHashMap<>();
        containerNodes(id).forEach(node -> left.put(node.getLong("id"), node));
        for (JSONObject node : specNodes) {
            JSONObject match = left.get(parseId(node.getString("id")));
            if (match == null) {
                String nodePath = trimPath(scriptPath(node, path + "/" + node.getString("name")));
                match = left.values().stream().filter(n -> nodePath.equals(trimPath(n.getString("path")))).findFirst().orElse(null);
            }
            if (match != null) {
                left.remove(match.getLong("id"));
            }
            saveNode(projectId, id, match, node, flow, null).put("specVersion", doc.getString("version"));
        }
        left.keySet().forEach(service.nodes::remove);
        return saved;
    }

    /**
     * Stores one node of a spec. The flow entries ({nodeId, depends: [{output}]}) naming it, or
     * naming no node, become its dependencies and are taken out of the list.
     */
    private JSONObject saveNode(Long projectId, Long containerId, JSONObject record, JSONObject node, List<JSONObject> flow,
                                JSONObject doc) {
        String name = node.getString("name");
        if (StringUtils.isBlank(name)) {
            throw invalid("a node has no name");
        }
        JSONObject container = containerId == null ? null : find(service.workflows, projectId, containerId, "workflow");
        String path = scriptPath(node, container == null ? name : container.getString("path") + "/" + name);
        long id = record == null ? service.nextId() : record.getLongValue("id");
        checkPath(projectId, path, id);
        String specId = node.getString("id");
        JSONArray own = new JSONArray();
        for (Iterator<JSONObject> entries = flow.iterator(); entries.hasNext(); ) {
            JSONObject entry = entries.next();
            String nodeId = entry.getString("nodeId");
            if (nodeId == null || nodeId.equals(specId) || nodeId.equals(String.valueOf(id))) {
                entry.put("nodeId", String.valueOf(id));
                own.add(entry);
                entries.remove();
            }
        }
        node.put("id", String.valueOf(id));
        script(node).put("path", path);
        JSONObject saved = record != null ? record : JSONObject.of("id", id, "projectId", projectId, "objectType", "Node", "version", 0L);
        saved.putAll(JSONObject.of("containerId", containerId, "name", name, "path", path, "node", node, "flow", own, "doc", doc));
        saved.put("version", saved.getLongValue("version") + 1);
        service.nodes.put(id, saved);
        if (containerId == null) {
            addFolders(projectId, path);
        }
        return saved;
    }

    private JSONObject saveResource(Long projectId, JSONObject record, String specText, InputStream content) throws IOException {
        JSONObject doc = parse(specText, "spec");
        List<JSONObject> found = entries(doc, "fileResources");
        JSONObject resource = (found.isEmpty() ? entries(doc, "resources") : found).stream().findFirst()
                .orElseThrow(() -> invalid("the spec holds no resource"));
        String name = resource.getString("name");
        if (StringUtils.isBlank(name)) {
            throw invalid("the resource has no name");
        }
        String path = scriptPath(resource, name);
        long id = record == null ? service.nextId() : record.getLongValue("id");
        checkPath(projectId, path, id);
        resource.put("id", String.valueOf(id));
        JSONObject saved = record != null ? record : JSONObject.of("id", id, "projectId", projectId, "objectType", "Resource", "version", 0L);
        saved.putAll(JSONObject.of("name", name, "path", path, "doc", doc,
                "content", content == null ? new byte[0] : content.readAllBytes()));
        saved.put("version", saved.getLongValue("version") + 1);
        service.resources.put(id, saved);
        addFolders(projectId, path);
        return saved;
    }

    // ---------------------------------------------------------------- pipeline stages

    private void runStage(JSONObject run, JSONObject stage) {
        int step = stage.getIntValue("step");
        String problem = step == 1 ? build(run) : step == 2 ? check(run) : null;
        boolean last = step == run.getJSONArray("stages").size();
        String status = problem != null ? "Fail" : last ? "Success" : "Running";
        stage.put("status", problem == null ? "Success" : "Fail");
        run.put("status", status);
        run.put("message", problem);
        objects(run.get("items")).forEach(item -> item.put("status", status));
    }

    private String build(JSONObject run) {
        for (JSONObject item : objects(run.get("items"))) {
            JSONObject object = objects(run.getLong("projectId")).filter(o -> o.getLong("id").equals(item.getLong("id"))).findFirst().orElse(null);
            if (object == null) {
                return "object " + item.getLong("id") + " does not exist";
            }
            item.putAll(JSONObject.of("type", object.get("objectType"), "version", object.get("version")));
        }
        return null;
    }

    private String check(JSONObject run) {
        Long projectId = run.getLong("projectId");
        Set<String> provided = new HashSet<>();
        inProject(service.nodes.values(), projectId).forEach(node -> provided.addAll(texts(node.get("node"), OUTPUTS)));
        inProject(service.workflows.values(), projectId).forEach(w -> provided.addAll(texts(workflowObject(w.getJSONObject("doc")), OUTPUTS)));
        for (JSONObject item : objects(run.get("items"))) {
            List<JSONObject> deployed = service.nodes.containsKey(item.getLong("id")) ? List.of(service.nodes.get(item.getLong("id")))
                    : containerNodes(item.getLong("id"));
            for (JSONObject node : deployed) {
                for (String output : upstreamOutputs(node)) {
                    if (!provided.contains(output)) {
                        return "node " + node.getString("name") + " depends on " + output + ", which no node outputs";
                    }
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- helpers

    private static JSONObject readSeed() {
        // The system property wins over the environment variable. With neither set, the endpoint
        // starts with empty seeded lists rather than failing.
        String file = StringUtils.defaultIfBlank(System.getProperty(SEED_PROPERTY), System.getenv(SEED_VARIABLE));
        if (StringUtils.isBlank(file)) {
            return new JSONObject();
        }
        try {
            return JSON.parseObject(Files.readString(Path.of(file)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static <T> T respond(Class<T> type, JSONObject body) {
        body.put("requestId", UUID.randomUUID().toString());
        // The SDK fills its responses from the HTTP answer. Here every answer has status 200 and a
        // fresh random requestId, and the body is mapped into the response type by field name.
        return JSONObject.of("statusCode", 200, "body", body).to(type);
    }

    private static JSONObject page(List<JSONObject> all, Integer pageNumber, Integer pageSize, String key) {
        int number = pageNumber == null || pageNumber < 1 ? 1 : pageNumber;
        int size = pageSize == null || pageSize < 1 ? 10 : pageSize;
        int from = (int) Math.min(all.size(), (long) (number - 1) * size);
        int to = (int) Math.min(all.size(), (long) from + size);
        return JSONObject.of(key, new JSONArray(all.subList(from, to)));
    }

    private static ServiceException notFound(String what, Object id) {
        return new ServiceException(404, "NotFound", what + " " + id + " does not exist");
    }

    private static ServiceException invalid(String message) {
        return new ServiceException(400, "InvalidParameter", message);
    }

    private static boolean matches(Long wanted, Long actual) {
        return wanted == null || wanted.equals(actual);
    }

    private static Long parseId(String text) {
        try {
            return text == null ? null : Long.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Stream<JSONObject> inProject(Collection<JSONObject> records, Long projectId) {
        return records.stream().filter(record -> Objects.equals(record.getLong("projectId"), projectId));
    }

    private static <K> JSONObject find(Map<K, JSONObject> records, Long projectId, K id, String what) {
        JSONObject record = id == null ? null : records.get(id);
        if (record == null || !Objects.equals(record.getLong("projectId"), projectId)) {
            throw notFound(what, id);
        }
        return record;
    }

    private static JSONObject seeded(List<JSONObject> records, Long id, String what) {
        return records.stream().filter(record -> Objects.equals(record.getLong("id"), id)).findFirst().orElseThrow(() -> notFound(what, id));
    }

    /**
     * Workflows, nodes and resources of a project.
     */
    private Stream<JSONObject> objects(Long projectId) {
        return Stream.of(service.workflows, service.nodes, service.resources).flatMap(records -> inProject(records.values(), projectId));
    }

    private List<JSONObject> containerNodes(Long workflowId) {
        return service.nodes.values().stream().filter(node -> Objects.equals(node.getLong("containerId"), workflowId)).collect(Collectors.toList());
    }

    private void checkPath(Long projectId, String path, long selfId) {
        String trimmed = trimPath(path);
        if (objects(projectId).anyMatch(object -> object.getLongValue("id") != selfId && trimmed.equals(trimPath(object.getString("path"))))) {
            throw new ServiceException(409, "Conflict.Path", "an object with the path " + path + " exists");
        }
    }

    private void addFolders(Long projectId, String path) {
        String[] parts = trimPath(path).split("/");
        for (int i = 1; i < parts.length; i++) {
            String folderPath = String.join("/", Arrays.copyOf(parts, i));
            if (inProject(service.folders.values(), projectId).noneMatch(folder -> folderPath.equals(folder.getString("folderPath")))) {
                String folderId = String.valueOf(service.nextId());
                service.folders.put(folderId, JSONObject.of("folderId", folderId, "projectId", projectId, "folderPath", folderPath));
            }
        }
    }

    private static String trimPath(String path) {
        return StringUtils.strip(path, "/");
    }

    private static String parentOf(String folderPath) {
        return folderPath.contains("/") ? StringUtils.substringBeforeLast(folderPath, "/") : "";
    }

    /**
     * The outputs the node depends on: its flow entries' depends outputs and its inputs.
     */
    private static List<String> upstreamOutputs(JSONObject node) {
        Set<String> outputs = new LinkedHashSet<>(texts(node.get("flow"), "$[*].depends[*].output"));
        outputs.addAll(texts(node.get("node"), "$.inputs.nodeOutputs[*].data"));
        return new ArrayList<>(outputs);
    }

    private static JSONObject parse(String text, String what) {
        try {
            JSONObject parsed = StringUtils.isBlank(text) ? null : JSON.parseObject(text);
            if (parsed != null) {
                return parsed;
            }
        } catch (JSONException e) {
            // answered below
        }
        throw invalid("the " + what + " is not a JSON object");
    }

    /**
     * The entries of a spec document: "spec" itself when it is an array, else the array under key.
     */
    private static List<JSONObject> entries(JSONObject doc, String key) {
        Object spec = doc.get("spec");
        return objects(spec instanceof JSONObject object ? object.get(key) : spec);
    }

    /**
     * The first of spec.workflows, or the spec object itself when it lists none.
     */
    private static JSONObject workflowObject(JSONObject doc) {
        List<JSONObject> workflows = entries(doc, "workflows");
        if (!workflows.isEmpty()) {
            return workflows.get(0);
        }
        if (doc.get("spec") instanceof JSONObject spec) {
            return spec;
        }
        throw invalid("the spec holds no workflow");
    }

    private static List<JSONObject> nodeFlow(JSONObject doc) {
        List<JSONObject> flow = new ArrayList<>();
        if (doc.get("spec") instanceof JSONObject spec) {
            flow.addAll(objects(spec.get("flow")));
            flow.addAll(objects(spec.get("dependencies")));
        }
        return flow;
    }

    private static JSONObject script(JSONObject object) {
        if (object.getJSONObject("script") == null) {
            object.put("script", new JSONObject());
        }
        return object.getJSONObject("script");
    }

    private static String scriptPath(JSONObject object, String defaultPath) {
        String path = object.getJSONObject("script") == null ? null : object.getJSONObject("script").getString("path");
        return StringUtils.isBlank(path) ? defaultPath : path;
    }

    private static List<JSONObject> objects(Object array) {
        List<JSONObject> result = new ArrayList<>();
        if (array instanceof Collection<?> values) {
            values.stream().filter(JSONObject.class::isInstance).map(JSONObject.class::cast).forEach(result::add);
        }
        return result;
    }

    private static List<String> texts(Object root, String path) {
        Object found = root == null ? null : JSONPath.eval(root, path);
        List<String> result = new ArrayList<>();
        if (found instanceof Collection<?> values) {
            values.stream().filter(Objects::nonNull).forEach(value -> result.add(value.toString()));
        } else if (found != null) {
            result.add(found.toString());
        }
        return result;
    }
}
