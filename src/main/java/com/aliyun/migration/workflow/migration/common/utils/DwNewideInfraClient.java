/*
 * Wraps the SDK Client so that every API call goes through one reflective dispatcher, which paces,
 * counts and retries it. Each typed method names a Client method and hands its request to callApi,
 * or to callApiWithRuntimeOption for Client methods that also take RuntimeOptions. The dispatcher
 * finds the method by name and by the request's runtime class, and waits delayInterval before each
 * attempt. It returns an Object, and the typed method casts it. Throttling errors are recognised
 * by text in the exception's cause and are retried after a random pause, while any other error is
 * rethrown at once. All calls share delayInterval, which qpsControl sets, and the running
 * apiCallCount.
 */
package com.aliyun.migration.workflow.migration.common.utils;

import com.aliyun.dataworks_public20240518.Client;
import com.aliyun.dataworks_public20240518.models.CreateDataSourceRequest;
import com.aliyun.dataworks_public20240518.models.CreateDataSourceResponse;
import com.aliyun.dataworks_public20240518.models.CreateNodeRequest;
import com.aliyun.dataworks_public20240518.models.CreateNodeResponse;
import com.aliyun.dataworks_public20240518.models.CreatePipelineRunRequest;
import com.aliyun.dataworks_public20240518.models.CreatePipelineRunResponse;
import com.aliyun.dataworks_public20240518.models.CreateResourceAdvanceRequest;
import com.aliyun.dataworks_public20240518.models.CreateResourceRequest;
import com.aliyun.dataworks_public20240518.models.CreateResourceResponse;
import com.aliyun.dataworks_public20240518.models.CreateWorkflowDefinitionRequest;
import com.aliyun.dataworks_public20240518.models.CreateWorkflowDefinitionResponse;
import com.aliyun.dataworks_public20240518.models.DeleteFolderRequest;
import com.aliyun.dataworks_public20240518.models.DeleteFolderResponse;
import com.aliyun.dataworks_public20240518.models.DeleteNodeRequest;
import com.aliyun.dataworks_public20240518.models.DeleteNodeResponse;
import com.aliyun.dataworks_public20240518.models.DeleteWorkflowDefinitionRequest;
import com.aliyun.dataworks_public20240518.models.DeleteWorkflowDefinitionResponse;
import com.aliyun.dataworks_public20240518.models.ExecPipelineRunStageRequest;
import com.aliyun.dataworks_public20240518.models.ExecPipelineRunStageResponse;
import com.aliyun.dataworks_public20240518.models.GetJobStatusRequest;
import com.aliyun.dataworks_public20240518.models.GetJobStatusResponse;
import com.aliyun.dataworks_public20240518.models.GetNodeRequest;
import com.aliyun.dataworks_public20240518.models.GetNodeResponse;
import com.aliyun.dataworks_public20240518.models.GetPipelineRunRequest;
import com.aliyun.dataworks_public20240518.models.GetPipelineRunResponse;
import com.aliyun.dataworks_public20240518.models.GetProjectRequest;
import com.aliyun.dataworks_public20240518.models.GetProjectResponse;
import com.aliyun.dataworks_public20240518.models.GetResourceRequest;
import com.aliyun.dataworks_public20240518.models.GetResourceResponse;
import com.aliyun.dataworks_public20240518.models.GetTaskInstanceLogRequest;
import com.aliyun.dataworks_public20240518.models.GetTaskInstanceLogResponse;
import com.aliyun.dataworks_public20240518.models.GetWorkflowDefinitionRequest;
import com.aliyun.dataworks_public20240518.models.GetWorkflowDefinitionResponse;
import com.aliyun.dataworks_public20240518.models.GetWorkflowInstanceRequest;
import com.aliyun.dataworks_public20240518.models.GetWorkflowInstanceResponse;
import com.aliyun.dataworks_public20240518.models.ImportWorkflowDefinitionRequest;
import com.aliyun.dataworks_public20240518.models.ImportWorkflowDefinitionResponse;
import com.aliyun.dataworks_public20240518.models.ListDataSourcesRequest;
import com.aliyun.dataworks_public20240518.models.ListDataSourcesResponse;
import com.aliyun.dataworks_public20240518.models.ListFoldersRequest;
import com.aliyun.dataworks_public20240518.models.ListFoldersResponse;
import com.aliyun.dataworks_public20240518.models.ListNodeDependenciesRequest;
import com.aliyun.dataworks_public20240518.models.ListNodeDependenciesResponse;
import com.aliyun.dataworks_public20240518.models.ListNodesRequest;
import com.aliyun.dataworks_public20240518.models.ListNodesResponse;
import com.aliyun.dataworks_public20240518.models.ListPipelineRunItemsRequest;
import com.aliyun.dataworks_public20240518.models.ListPipelineRunItemsResponse;
import com.aliyun.dataworks_public20240518.models.ListPipelineRunsRequest;
import com.aliyun.dataworks_public20240518.models.ListPipelineRunsResponse;
import com.aliyun.dataworks_public20240518.models.ListProjectMembersRequest;
import com.aliyun.dataworks_public20240518.models.ListProjectMembersResponse;
import com.aliyun.dataworks_public20240518.models.ListProjectsRequest;
import com.aliyun.dataworks_public20240518.models.ListProjectsResponse;
import com.aliyun.dataworks_public20240518.models.ListResourceGroupsRequest;
import com.aliyun.dataworks_public20240518.models.ListResourceGroupsResponse;
import com.aliyun.dataworks_public20240518.models.ListResourcesRequest;
import com.aliyun.dataworks_public20240518.models.ListResourcesResponse;
import com.aliyun.dataworks_public20240518.models.ListTaskInstancesRequest;
import com.aliyun.dataworks_public20240518.models.ListTaskInstancesResponse;
import com.aliyun.dataworks_public20240518.models.ListWorkflowDefinitionsRequest;
import com.aliyun.dataworks_public20240518.models.ListWorkflowDefinitionsResponse;
import com.aliyun.dataworks_public20240518.models.ListWorkflowInstancesRequest;
import com.aliyun.dataworks_public20240518.models.ListWorkflowInstancesResponse;
import com.aliyun.dataworks_public20240518.models.UpdateNodeRequest;
import com.aliyun.dataworks_public20240518.models.UpdateNodeResponse;
import com.aliyun.dataworks_public20240518.models.UpdateResourceAdvanceRequest;
import com.aliyun.dataworks_public20240518.models.UpdateResourceResponse;
import com.aliyun.dataworks_public20240518.models.UpdateWorkflowDefinitionRequest;
import com.aliyun.dataworks_public20240518.models.UpdateWorkflowDefinitionResponse;
import com.aliyun.teaopenapi.models.Config;
import com.aliyun.teautil.models.RuntimeOptions;

import java.lang.reflect.Method;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DwNewideInfraClient {

    private static final Logger log = LoggerFactory.getLogger(DwNewideInfraClient.class);
    private Client client;
    /**
     * Retries allowed after the first attempt. A retryable failure is rethrown once execCount
     * passes 3, so one call makes at most 4 attempts.
     */
    private Integer maxRetryCount = 3;
    /**
     * Upper and lower bounds, in milliseconds, of the random pause before each retry. The pause is
     * drawn from [1000, 5000) ms.
     */
    private Long delayIntervalMax = 5000L;
    private Long delayIntervalMin = 1000L;
    /**
     * Pause in milliseconds before every attempt, retries included. The default of 200 ms holds
     * one thread to about 5 calls per second until qpsControl changes it.
     */
    private Long delayInterval = 200L;
    /**
     * Counts every attempt made through this instance across all API methods, failed ones and
     * retries included.
     */
    private Long apiCallCount = 0L;
    /**
     * Substrings searched for in the text of an exception's cause. A match marks the failure as
     * throttling and worth retrying.
     */
    private List<String> RETRY_EXCEPTION_LIST = List.of(
            "code: 400, Throttling.User",
            "code: 417, Your request is too frequent. Try again later."
            );


    /**
     * Uses the given SDK client as it is. Pacing and retry settings keep their field defaults.
     */
    public DwNewideInfraClient(Client client) {
        this.client = client;
    }

    public DwNewideInfraClient(
            String accessKeyId,
            String accessKeySecret,
            String securityToken,
            String endpoint,
            String region
    ) {
        com.aliyun.credentials.Client credential = new com.aliyun.credentials.Client();
        // The Config carries the endpoint, the region, the key pair and the optional security
        // token, together with a default credentials client.
        Config config = new Config()
                .setCredential(credential)
                .setEndpoint(endpoint)
                .setRegionId(region)
                .setAccessKeyId(accessKeyId)
                .setAccessKeySecret(accessKeySecret)
                .setSecurityToken(securityToken);
        // A failure to build the SDK client is logged and thrown.
        try {
            client = new Client(config);
        } catch (Exception e) {
            log.error("Create DwNewideClient error", e);
            throw new IllegalStateException(e);
        }
        // The call count starts from zero for each client built here.
        apiCallCount = 0L;
    }

    /**
     * Turns a target rate into the per-call pause. qps is clamped to 1..20, and delayInterval
     * becomes 1000 / qps with integer division: 3 gives 333 ms, 50 is clamped to 20 and gives 50
     * ms, and 0 or a negative value gives 1000 ms. qps must not be null, because it is unboxed for
     * the comparison.
     */
    public void qpsControl(Integer qps) {
        qps = qps > 20 ? 20 : qps;
        qps = qps < 1 ? 1 : qps;
        delayInterval = Integer.toUnsignedLong(1000 / qps);
    }

    /**
     * Only the cause is inspected, because Method.invoke wraps the SDK's exception in an
     * InvocationTargetException. An exception without a cause is never retried; examples are
     * NoSuchMethodException from the lookup and InterruptedException from a sleep.
     */
    private Boolean isRetryException(Exception e) {
        for (String exception : RETRY_EXCEPTION_LIST) {
            if (ObjectUtils.isNotEmpty(e.getCause()) && e.getCause().toString().contains(exception)) {
                return true;
            }
        }
        return false;
    }

    public Long getApiCallCount() {
        return apiCallCount;
    }

    /**
     * Calls the Client method named apiName with the request as its only argument and retries
     * throttling failures. Trace with the defaults: attempt 1 fails with Throttling.User, and
     * execCount 1 is not above 3, so the loop pauses 1000–5000 ms and tries again. If attempts 2,
     * 3 and 4 also fail, the fourth failure sees execCount 4 > 3 and is rethrown.
     */
    public Object callApi(String apiName, Object request) throws Exception {
        Integer execCount = 0;
        while (true) {
            try {
                execCount++;
                if (execCount > 1) {
                    // Math.random is in [0, 1), so the pause never reaches delayIntervalMax.
                    Long randomDelayInterval = delayIntervalMin + (long) (Math.random() * (delayIntervalMax - delayIntervalMin));
                    Thread.sleep(randomDelayInterval);
                    log.info(apiName + " retry, execCount={}", execCount);
                }

                Class<?> clazz = Client.class;
                // The lookup needs an exact match with the request's runtime class. A subclass of
                // the SDK request type gets NoSuchMethodException, and that exception is not
                // retried.
                Method method = clazz.getMethod(apiName, request.getClass());

                // Every attempt, the first one included, waits delayInterval before it is sent.
                Thread.sleep(delayInterval);
                // The counter rises before the invoke, so failed attempts count too. Every 100th
                // attempt (100, 200, …) logs a usage reminder.
                apiCallCount++;
                if (apiCallCount % 100 == 0) {
                    log.info("本次累计调用api次数达{}，注意api消耗。API额度：https://help.aliyun.com/zh/dataworks/developer-reference/use-dataworks-openapi#9043e6a325tiq", apiCallCount);
                }
                // Any exception the SDK method throws comes out of invoke wrapped in
                // InvocationTargetException, and isRetryException looks inside that wrapper.
                Object result = method.invoke(client, request);
                if (execCount > 1) {
                    log.info(apiName + " retry success, execCount={}", execCount);
                }
                return result;
            } catch (Exception e) {
                // The original exception is rethrown, so for an SDK error the caller receives the
                // InvocationTargetException with the SDK error as its cause. Only that cause is
                // logged.
                if (!isRetryException(e)) {
                    log.error(apiName + " error: " + e.getCause());
                    throw e;
                }
                // This check comes after the throttling test, so a non-throttling error fails on
                // the first attempt whatever the count.
                if (execCount > maxRetryCount) {
                    log.error(apiName + " error, retry count exceed max retry count: " + e);
                    throw e;
                }
                log.info("Fail Request. Retry after random delay interval...");
            }
        }
    }

    /**
     * Follows the same loop, pacing, counting and retry rules as callApi. apiName must name a
     * Client method whose parameters are the request class followed by RuntimeOptions. Each
     * attempt builds fresh options.
     */
    public Object callApiWithRuntimeOption(String apiName, Object request) throws Exception {
        Integer execCount = 0;
        while (true) {
            try {
                execCount++;
                if (execCount > 1) {
                    Long randomDelayInterval = delayIntervalMin + (long) (Math.random() * (delayIntervalMax - delayIntervalMin));
                    Thread.sleep(randomDelayInterval);
                    log.info(apiName + " retry, execCount={}", execCount);
                }

                Class<?> clazz = Client.class;
                Method method = clazz.getMethod(apiName, request.getClass(), RuntimeOptions.class);

                Thread.sleep(delayInterval);
                apiCallCount++;
                if (apiCallCount % 100 == 0) {
                    log.info("本次累计调用api次数达{}，注意api消耗。API额度：https://help.aliyun.com/zh/dataworks/developer-reference/use-dataworks-openapi#9043e6a325tiq", apiCallCount);
                }
                RuntimeOptions runtimeOptions = new RuntimeOptions();
                // The read and connect timeouts are each 1,200,000 ms, which is 20 minutes.
                runtimeOptions.setReadTimeout(1200000);
                runtimeOptions.setConnectTimeout(1200000);
                // The SDK itself may make up to 3 attempts with exponential backoff within one
                // invoke. This loop's own retries wrap around those, and apiCallCount counts each
                // invoke once, however many SDK attempts it makes.
                runtimeOptions.setAutoretry(true);
                runtimeOptions.setMaxAttempts(3);
                runtimeOptions.setBackoffPolicy("exponential"); // 指数
                Object result = method.invoke(client, request, runtimeOptions);
                if (execCount > 1) {
                    log.info(apiName + " retry success, execCount={}", execCount);
                }
                return result;
            } catch (Exception e) {
                if (!isRetryException(e)) {
                    log.error(apiName + " error: " + e.getCause());
                    throw e;
                }
                if (execCount > maxRetryCount) {
                    log.error(apiName + " error, retry count exceed max retry count: " + e);
                    throw e;
                }
                log.info("Fail Request. Retry after random delay interval...");
            }
        }
    }


    /**
     * Each typed wrapper passes a Client method name and casts the Object that comes back. A
     * misspelled name surfaces as NoSuchMethodException and is not retried.
     */
    public ListProjectsResponse listProjects(ListProjectsRequest request) throws Exception {
        return (ListProjectsResponse) callApi("listProjects", request);
    }

    public GetProjectResponse getProject(GetProjectRequest request) throws Exception {
        return (GetProjectResponse) callApi("getProject", request);
    }

    public ListProjectMembersResponse listProjectMembers(ListProjectMembersRequest request) throws Exception {
        return (ListProjectMembersResponse) callApi("listProjectMembers", request);
    }

    public ListResourceGroupsResponse listResourceGroups(ListResourceGroupsRequest request) throws Exception {
        return (ListResourceGroupsResponse) callApi("listResourceGroups", request);
    }

    public ListDataSourcesResponse listDataSources(ListDataSourcesRequest request) throws Exception {
        return (ListDataSourcesResponse) callApi("listDataSources", request);
    }

    public CreateDataSourceResponse createDataSource(CreateDataSourceRequest request) throws Exception {
        return (CreateDataSourceResponse) callApi("createDataSource", request);
    }

    public CreateWorkflowDefinitionResponse createWorkflowDefinition(CreateWorkflowDefinitionRequest request) throws Exception {
        return (CreateWorkflowDefinitionResponse) callApi("createWorkflowDefinition", request);
    }

    public ImportWorkflowDefinitionResponse importWorkflowDefinition(ImportWorkflowDefinitionRequest request) throws Exception {
        return (ImportWorkflowDefinitionResponse) callApi("importWorkflowDefinition", request);
    }

    public UpdateWorkflowDefinitionResponse updateWorkflowDefinition(UpdateWorkflowDefinitionRequest request) throws Exception {
        return (UpdateWorkflowDefinitionResponse) callApi("updateWorkflowDefinition", request);
    }

    public ListWorkflowDefinitionsResponse listWorkflowDefinitions(ListWorkflowDefinitionsRequest request) throws Exception {
        return (ListWorkflowDefinitionsResponse) callApi("listWorkflowDefinitions", request);
    }

    public GetWorkflowDefinitionResponse getWorkflowDefinition(GetWorkflowDefinitionRequest request) throws Exception {
        // This call uses the RuntimeOptions path, so the lookup must use the SDK's WithOptions
        // method name. It gets the 20-minute timeouts.
        return (GetWorkflowDefinitionResponse) callApiWithRuntimeOption("getWorkflowDefinitionWithOptions", request);
    }

    public DeleteWorkflowDefinitionResponse deleteWorkflowDefinition(DeleteWorkflowDefinitionRequest request) throws Exception {
        return (DeleteWorkflowDefinitionResponse) callApi("deleteWorkflowDefinition", request);
    }

    public CreateNodeResponse createNode(CreateNodeRequest request) throws Exception {
        return (CreateNodeResponse) callApi("createNode", request);
    }

    public UpdateNodeResponse updateNode(UpdateNodeRequest request) throws Exception {
        return (UpdateNodeResponse) callApi("updateNode", request);
    }

    public ListNodesResponse listNodes(ListNodesRequest request) throws Exception {
        return (ListNodesResponse) callApi("listNodes", request);
    }

    public GetNodeResponse getNode(GetNodeRequest request) throws Exception {
        return (GetNodeResponse) callApi("getNode", request);
    }

    public ListNodeDependenciesResponse listNodeDependencies(ListNodeDependenciesRequest request) throws Exception {
        return (ListNodeDependenciesResponse) callApi("listNodeDependencies", request);
    }

    public DeleteNodeResponse deleteNode(DeleteNodeRequest request) throws Exception {
        return (DeleteNodeResponse) callApi("deleteNode", request);
    }

    public ListFoldersResponse listFolders(ListFoldersRequest request) throws Exception {
        return (ListFoldersResponse) callApi("listFolders", request);
    }

    public DeleteFolderResponse deleteFolder(DeleteFolderRequest request) throws Exception {
        return (DeleteFolderResponse) callApi("deleteFolder", request);
    }

    public ListResourcesResponse listResources(ListResourcesRequest request) throws Exception {
        return (ListResourcesResponse) callApi("listResources", request);
    }

    public GetResourceResponse getResource(GetResourceRequest request) throws Exception {
        return (GetResourceResponse) callApi("getResource", request);
    }

    public CreateResourceResponse createResource(CreateResourceRequest request) throws Exception {
        return (CreateResourceResponse) callApi("createResource", request);
    }

    /**
     * The Advance methods already take RuntimeOptions, so their plain names go to
     * callApiWithRuntimeOption. The SDK result is cast to CreateResourceResponse.
     */
    public CreateResourceResponse createResourceAdvance(CreateResourceAdvanceRequest request) throws Exception {
        return (CreateResourceResponse) callApiWithRuntimeOption("createResourceAdvance", request);
    }

    public UpdateResourceResponse updateResourceAdvance(UpdateResourceAdvanceRequest request) throws Exception {
        return (UpdateResourceResponse) callApiWithRuntimeOption("updateResourceAdvance", request);
    }

    public GetJobStatusResponse getJobStatus(GetJobStatusRequest request) throws Exception {
        return (GetJobStatusResponse) callApi("getJobStatus", request);
    }

    public CreatePipelineRunResponse createPipelineRun(CreatePipelineRunRequest request) throws Exception {
        return (CreatePipelineRunResponse) callApi("createPipelineRun", request);
    }

    public ListPipelineRunsResponse listPipelineRuns(ListPipelineRunsRequest request) throws Exception {
        return (ListPipelineRunsResponse) callApi("listPipelineRuns", request);
    }

    public GetPipelineRunResponse getPipelineRun(GetPipelineRunRequest request) throws Exception {
        return (GetPipelineRunResponse) callApi("getPipelineRun", request);
    }

    public ListPipelineRunItemsResponse listPipelineRunItems(ListPipelineRunItemsRequest request) throws Exception {
        return (ListPipelineRunItemsResponse) callApi("listPipelineRunItems", request);
    }

    public ExecPipelineRunStageResponse execPipelineRunStage(ExecPipelineRunStageRequest request) throws Exception {
        return (ExecPipelineRunStageResponse) callApi("execPipelineRunStage", request);
    }

    public ListTaskInstancesResponse listTaskInstances(ListTaskInstancesRequest request) throws Exception {
        return (ListTaskInstancesResponse) callApi("listTaskInstances", request);
    }

    public ListWorkflowInstancesResponse listWorkflowInstances(ListWorkflowInstancesRequest request) throws Exception {
        return (ListWorkflowInstancesResponse) callApi("listWorkflowInstances", request);
    }

    public GetWorkflowInstanceResponse getWorkflowInstance(GetWorkflowInstanceRequest request) throws Exception {
        return (GetWorkflowInstanceResponse) callApi("getWorkflowInstance", request);
    }

    public GetTaskInstanceLogResponse getTaskInstanceLog(GetTaskInstanceLogRequest request) throws Exception {
        return (GetTaskInstanceLogResponse) callApi("getTaskInstanceLog", request);
    }


}
