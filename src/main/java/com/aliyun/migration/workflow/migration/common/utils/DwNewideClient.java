/*
 * Wraps the DataWorks OpenAPI client. String ids are parsed into typed requests, and callers get
 * back response bodies or plain values for workflows, nodes, folders, projects, data sources,
 * resources, publishing pipelines and instance logs. Every request goes through one
 * DwNewideInfraClient built in the constructor. The listing methods hand a per-page callback to
 * PageUtil.doPaginate, usually at 100 per page, and the callback collects each page into a list or
 * map. Failures are handled three ways: many single calls log and return null, false or an empty
 * list; some list callbacks turn a failed page into an empty page; the rest rethrow as
 * BwmException or RuntimeException. Workflow imports register async jobs in a shared pool that
 * waitingForComplete polls until none is running, so imports should be followed by that wait,
 * while onlineWorkflow chains the pipeline-run calls and listPipelineState folds past runs into
 * one state per published object.
 */
package com.aliyun.migration.workflow.migration.common.utils;

import cn.hutool.core.exceptions.ExceptionUtil;

import com.alibaba.fastjson2.JSONObject;
import com.aliyun.dataworks_public20240518.Client;
import com.aliyun.dataworks_public20240518.models.CreateDataSourceRequest;
import com.aliyun.dataworks_public20240518.models.CreateDataSourceResponse;
import com.aliyun.dataworks_public20240518.models.CreateNodeRequest;
import com.aliyun.dataworks_public20240518.models.CreateNodeResponse;
import com.aliyun.dataworks_public20240518.models.CreatePipelineRunRequest;
import com.aliyun.dataworks_public20240518.models.CreatePipelineRunResponse;
import com.aliyun.dataworks_public20240518.models.CreateResourceAdvanceRequest;
import com.aliyun.dataworks_public20240518.models.CreateResourceResponse;
import com.aliyun.dataworks_public20240518.models.CreateWorkflowDefinitionRequest;
import com.aliyun.dataworks_public20240518.models.DeleteFolderRequest;
import com.aliyun.dataworks_public20240518.models.DeleteNodeRequest;
import com.aliyun.dataworks_public20240518.models.DeleteWorkflowDefinitionRequest;
import com.aliyun.dataworks_public20240518.models.ExecPipelineRunStageRequest;
import com.aliyun.dataworks_public20240518.models.ExecPipelineRunStageResponse;
import com.aliyun.dataworks_public20240518.models.GetJobStatusRequest;
import com.aliyun.dataworks_public20240518.models.GetJobStatusResponse;
import com.aliyun.dataworks_public20240518.models.GetJobStatusResponseBody;
import com.aliyun.dataworks_public20240518.models.GetNodeRequest;
import com.aliyun.dataworks_public20240518.models.GetNodeResponse;
import com.aliyun.dataworks_public20240518.models.GetNodeResponseBody;
import com.aliyun.dataworks_public20240518.models.GetPipelineRunRequest;
import com.aliyun.dataworks_public20240518.models.GetPipelineRunResponse;
import com.aliyun.dataworks_public20240518.models.GetPipelineRunResponseBody;
import com.aliyun.dataworks_public20240518.models.GetProjectRequest;
import com.aliyun.dataworks_public20240518.models.GetProjectResponse;
import com.aliyun.dataworks_public20240518.models.GetProjectResponseBody;
import com.aliyun.dataworks_public20240518.models.GetResourceRequest;
import com.aliyun.dataworks_public20240518.models.GetResourceResponse;
import com.aliyun.dataworks_public20240518.models.GetTaskInstanceLogRequest;
import com.aliyun.dataworks_public20240518.models.GetTaskInstanceLogResponse;
import com.aliyun.dataworks_public20240518.models.GetWorkflowDefinitionRequest;
import com.aliyun.dataworks_public20240518.models.GetWorkflowDefinitionResponse;
import com.aliyun.dataworks_public20240518.models.GetWorkflowDefinitionResponseBody;
import com.aliyun.dataworks_public20240518.models.GetWorkflowInstanceRequest;
import com.aliyun.dataworks_public20240518.models.GetWorkflowInstanceResponse;
import com.aliyun.dataworks_public20240518.models.GetWorkflowInstanceResponseBody;
import com.aliyun.dataworks_public20240518.models.ImportWorkflowDefinitionRequest;
import com.aliyun.dataworks_public20240518.models.ImportWorkflowDefinitionResponse;
import com.aliyun.dataworks_public20240518.models.ListDataSourcesRequest;
import com.aliyun.dataworks_public20240518.models.ListDataSourcesResponse;
import com.aliyun.dataworks_public20240518.models.ListDataSourcesResponseBody;
import com.aliyun.dataworks_public20240518.models.ListFoldersRequest;
import com.aliyun.dataworks_public20240518.models.ListFoldersResponse;
import com.aliyun.dataworks_public20240518.models.ListNodeDependenciesRequest;
import com.aliyun.dataworks_public20240518.models.ListNodeDependenciesResponse;
import com.aliyun.dataworks_public20240518.models.ListNodesRequest;
import com.aliyun.dataworks_public20240518.models.ListNodesResponse;
import com.aliyun.dataworks_public20240518.models.ListNodesResponseBody;
import com.aliyun.dataworks_public20240518.models.ListPipelineRunItemsRequest;
import com.aliyun.dataworks_public20240518.models.ListPipelineRunItemsResponse;
import com.aliyun.dataworks_public20240518.models.ListPipelineRunItemsResponseBody;
import com.aliyun.dataworks_public20240518.models.ListPipelineRunsRequest;
import com.aliyun.dataworks_public20240518.models.ListPipelineRunsResponse;
import com.aliyun.dataworks_public20240518.models.ListPipelineRunsResponseBody;
import com.aliyun.dataworks_public20240518.models.ListProjectMembersRequest;
import com.aliyun.dataworks_public20240518.models.ListProjectMembersResponse;
import com.aliyun.dataworks_public20240518.models.ListProjectsRequest;
import com.aliyun.dataworks_public20240518.models.ListProjectsResponse;
import com.aliyun.dataworks_public20240518.models.ListProjectsResponseBody;
import com.aliyun.dataworks_public20240518.models.ListResourceGroupsRequest;
import com.aliyun.dataworks_public20240518.models.ListResourceGroupsResponse;
import com.aliyun.dataworks_public20240518.models.ListResourceGroupsResponseBody;
import com.aliyun.dataworks_public20240518.models.ListResourcesRequest;
import com.aliyun.dataworks_public20240518.models.ListResourcesResponse;
import com.aliyun.dataworks_public20240518.models.ListTaskInstancesRequest;
import com.aliyun.dataworks_public20240518.models.ListTaskInstancesResponse;
import com.aliyun.dataworks_public20240518.models.ListTaskInstancesResponseBody;
import com.aliyun.dataworks_public20240518.models.ListWorkflowDefinitionsRequest;
import com.aliyun.dataworks_public20240518.models.ListWorkflowDefinitionsResponse;
import com.aliyun.dataworks_public20240518.models.ListWorkflowDefinitionsResponseBody;
import com.aliyun.dataworks_public20240518.models.ListWorkflowInstancesRequest;
import com.aliyun.dataworks_public20240518.models.ListWorkflowInstancesResponse;
import com.aliyun.dataworks_public20240518.models.UpdateNodeRequest;
import com.aliyun.dataworks_public20240518.models.UpdateNodeResponse;
import com.aliyun.dataworks_public20240518.models.UpdateResourceAdvanceRequest;
import com.aliyun.dataworks_public20240518.models.UpdateResourceResponse;
import com.aliyun.dataworks_public20240518.models.UpdateWorkflowDefinitionRequest;
import com.aliyun.dataworks_public20240518.models.UpdateWorkflowDefinitionResponse;
import com.aliyun.migration.api.exception.BwmException;
import com.aliyun.migration.api.exception.BwmServiceErrorCode;
import com.aliyun.migration.spec.domain.dataworks.CycleWorkflowMainSpec;
import com.aliyun.migration.spec.domain.dataworks.DwNewideAsyncJobLog;
import com.aliyun.migration.spec.domain.dataworks.ManualWorkflowMainSpec;
import com.aliyun.migration.spec.domain.dataworks.NodeMainSpec;
import com.aliyun.migration.spec.domain.dataworks.common.ElementKind;
import com.aliyun.migration.spec.domain.dataworks.common.ScriptSpec;
import com.aliyun.migration.spec.domain.dataworks.node.NodeSingleSpec;
import com.aliyun.migration.spec.domain.dataworks.node.ResourceFileType;
import com.aliyun.migration.spec.domain.dataworks.resource.ResourceMainSpec;
import com.aliyun.migration.spec.domain.dataworks.resource.ResourceSpec;
import com.aliyun.teaopenapi.models.Config;
import com.aliyun.teautil.Common;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Pair;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances hold state. The wrapped client is set once in the constructor. The async job pool
 * grows with each successful import and nothing here removes entries, so a later wait on a reused
 * instance walks earlier jobs again. Jobs already in a final state are skipped without a service
 * call.
 */
public class DwNewideClient {

    private static final Logger log = LoggerFactory.getLogger(DwNewideClient.class);

    /**
     * Every service request in this class goes through this wrapper, and it is assigned only in
     * the constructor.
     */
    private DwNewideInfraClient client;

    /**
     * Created lazily by the first addOneJobInListening call, so it stays null until an import
     * succeeds, and readers check for null before iterating. Entries are appended once and then
     * updated in place by isAnyJobInRunning.
     */
    private List<DwNewideAsyncJobLog> jobStatusPool;

    /**
     * Poll period in milliseconds, here 1000. waitingForComplete sleeps this long between
     * job-status passes, and onlineWorkflow sleeps it before each pipeline status read.
     */
    private Long queryJobStatusInterval = 1000l;

    /**
     * A failure to build the underlying client is logged and rethrown.
     */
    public DwNewideClient(String accessKeyId, String accessKeySecret, String securityToken, String endpoint, String region) {
        try {
            this.client = new DwNewideInfraClient(accessKeyId, accessKeySecret, securityToken, endpoint, region);
        } catch (Exception e) {
            log.error("Create DwNewideaClient error", e);
            throw e;
        }
    }

    /**
     * Passes the limit straight to the wrapped client; this class does no throttling of its own.
     */
    public void qpsControl(Integer qps) {
        this.client.qpsControl(qps);
    }

    /**
     * Builds an SDK Client from a Config that carries both a default credentials Client and the
     * explicit key, secret and token. A construction failure is logged and yields null rather than
     * an exception.
     */
    private Client createClient(String accessKeyId, String accessKeySecret, String securityToken, String endpoint, String region) {
        com.aliyun.credentials.Client credential = new com.aliyun.credentials.Client();
        Config config = new Config()
                .setCredential(credential)
                .setEndpoint(endpoint)
                .setRegionId(region)
                .setAccessKeyId(accessKeyId)
                .setAccessKeySecret(accessKeySecret)
                .setSecurityToken(securityToken);
        try {
            return new Client(config);
        } catch (Exception e) {
            log.error("Create DwNewideClient error", e);
            return null;
        }
    }

    /**
     * Records an async job for later polling. Status, type and error stay unset until the first
     * poll, and the unset status is what marks the entry as needing a query. Entries with the same
     * job id are not merged, so a job added twice is queried twice.
     */
    private void addOneJobInListening(String jobId, String apiName, DwNewideAsyncJobLog.ElementType elementType, String elementId) {
        if (jobStatusPool == null) {
            jobStatusPool = new ArrayList<>();
        }
        DwNewideAsyncJobLog jobLog = new DwNewideAsyncJobLog();
        jobLog.setJobId(jobId);
        jobLog.setApiName(apiName);
        jobLog.setElementType(elementType);
        jobLog.setElementId(elementId);
        jobStatusPool.add(jobLog);
        log.info("addOneJobInListening jobId={} apiName={} elementType={} elementId={}", jobId, apiName, elementType, elementId);
    }

    /**
     * Linear scan that returns the first entry whose element id equals the argument, or null when
     * the pool was never created or nothing matches. For imports the element id is the async job's
     * response string, the same value importWorkflowDefinition returns, so that return value is
     * the lookup key.
     */
    public DwNewideAsyncJobLog getDwNewideAsyncJobLogByElementId(String elementId) {
        if(jobStatusPool == null) {
            return null;
        }
        for (DwNewideAsyncJobLog jobLog : jobStatusPool) {
            // equals is called on the stored id, so a null argument never matches a stored
            // non-null id.
            if (jobLog.getElementId().equals(elementId)) {
                return jobLog;
            }
        }
        return null;
    }

    /**
     * The response is dropped and a failure is only logged and passed to Common.assertAsString, so
     * the caller gets no result saying whether the create worked.
     */
    public void createWorkflowDefinition(CreateWorkflowDefinitionRequest request) {
        try {
            this.client.createWorkflowDefinition(request);
        } catch (Exception _error) {
            // String.valueOf on getCause() logs the text null when the exception carries no cause,
            // so the top-level message is not what this line records.
            log.error(String.valueOf(_error.getCause()));
            Common.assertAsString(String.valueOf(_error.getCause()));
        }
    }

    /**
     * Starts an asynchronous import of a workflow spec and returns the async job's response
     * string, or null when the call fails. The job is not finished when this returns;
     * waitingForComplete must be called to block on it.
     */
    public String importWorkflowDefinition(String projectId, String spec) {
        com.aliyun.dataworks_public20240518.models.ImportWorkflowDefinitionRequest request = new ImportWorkflowDefinitionRequest();
        // Parsing sits before the try, so a non-numeric projectId throws NumberFormatException to
        // the caller instead of returning null.
        request.setProjectId(Long.parseLong(projectId));
        request.setSpec(spec);
        try {
            ImportWorkflowDefinitionResponse response = this.client.importWorkflowDefinition(request);
            log.info("importWorkflowDefinition requestId={}", response.getBody().getRequestId());
            // The job is registered only after a successful call. It is keyed by the async job id
            // and tagged with the response string as its element id, which
            // getDwNewideAsyncJobLogByElementId later searches on.
            addOneJobInListening(response.getBody().getAsyncJob().getId(), "ImportWorkflowDefinition",
                    DwNewideAsyncJobLog.ElementType.WORKFLOW, response.getBody().getAsyncJob().getResponse());
            return response.getBody().getAsyncJob().getResponse();
        } catch (Exception _error) {
            log.error(String.valueOf(_error.getCause()));
            Common.assertAsString(String.valueOf(_error.getCause()));
            return null;
        }
    }

    /**
     * Synchronous update that returns the service's success flag, or false when the call throws.
     * Both ids are parsed before the try, so a non-numeric id throws NumberFormatException instead
     * of returning false.
     */
    public Boolean updateWorkflowDefinition(String projectId, String workflowId, String spec) {
        UpdateWorkflowDefinitionRequest request = new UpdateWorkflowDefinitionRequest();
        request.setProjectId(Long.parseLong(projectId));
        request.setId(Long.parseLong(workflowId));
        request.setSpec(spec);
        try {
            UpdateWorkflowDefinitionResponse response = this.client.updateWorkflowDefinition(request);
            return response.getBody().getSuccess();
        } catch (Exception _error) {
            log.error(String.valueOf(_error.getCause()));
            Common.assertAsString(String.valueOf(_error.getCause()));
            return false;
        }
    }

    /**
     * One status lookup for one async job. Returns the body's job status, or null on failure, and
     * isAnyJobInRunning treats that null as still running.
     */
    public GetJobStatusResponseBody.GetJobStatusResponseBodyJobStatus getAsyncJobStatus(String jobId) {
        GetJobStatusRequest request = new GetJobStatusRequest();
        request.setJobId(jobId);

        try {
            GetJobStatusResponse response = this.client.getJobStatus(request);
            return response.getBody().getJobStatus();
        } catch (Exception _error) {
            log.error(String.valueOf(_error.getCause()));
            Common.assertAsString(String.valueOf(_error.getCause()));
            return null;
        }
    }

    /**
     * Queries the service only for jobs whose status is unset or RUNNING; jobs already in a final
     * state are not queried again. Returns true at the first job still RUNNING, so jobs later in
     * the pool are not refreshed in that pass. A job whose status query returns null keeps its old
     * status and counts as running, so it is tried again on the next pass. A final state is logged
     * once, at error level unless it is SUCCESS.
     */
    public Boolean isAnyJobInRunning() {
        // A null or empty pool means nothing was imported on this instance, so there is nothing to
        // wait for.
        if (this.jobStatusPool == null || this.jobStatusPool.size() == 0) {
            return false;
        }
        for (DwNewideAsyncJobLog jobLog : jobStatusPool) {
            if (jobLog.getJobStatus() == null
                    || jobLog.getJobStatus().equals(DwNewideAsyncJobLog.JobStatus.RUNNING)) {
                GetJobStatusResponseBody.GetJobStatusResponseBodyJobStatus jobStatus = getAsyncJobStatus(jobLog.getJobId());
                if (jobStatus == null) {
                    log.error("getAsyncJobStatus jobId={} error , jobStatus is null", jobLog.getJobId());
                    return true;
                }
                // The service's type and status strings are upper-cased and mapped with valueOf
                // onto the local enums. A string with no matching constant throws
                // IllegalArgumentException, which nothing here or in waitingForComplete catches,
                // so the wait ends with that exception.
                jobLog.setJobType(DwNewideAsyncJobLog.JobType.valueOf(jobStatus.getJobType().toUpperCase()));
                jobLog.setJobStatus(DwNewideAsyncJobLog.JobStatus.valueOf(jobStatus.getStatus().toUpperCase()));
                // The error text is stored whatever the status, so the error-level log below can
                // print it for a failed job.
                jobLog.setErrorMsg(jobStatus.getError());
                if (jobLog.getJobStatus().equals(DwNewideAsyncJobLog.JobStatus.RUNNING)) {
                    return true;
                } else {
                    DwNewideAsyncJobLog.JobStatus dwJobStatus = jobLog.getJobStatus();
                    if (!dwJobStatus.equals(DwNewideAsyncJobLog.JobStatus.SUCCESS)) {
                        log.error("getAsyncJobStatus jobId={} apiName={} elementType={} elementId={} jobType={} jobStatus={} errorMsg={}",
                                jobLog.getJobId(), jobLog.getApiName(), jobLog.getElementType(), jobLog.getElementId(), jobLog.getJobType(), jobLog.getJobStatus(), jobLog.getErrorMsg());
                    } else {
                        log.info("getAsyncJobStatus jobId={} apiName={} elementType={} elementId={} jobType={} jobStatus={}",
                                jobLog.getJobId(), jobLog.getApiName(), jobLog.getElementType(), jobLog.getElementId(), jobLog.getJobType(), jobLog.getJobStatus());
                    }
                }
            }
        }
        // Reached only when every entry was already final or became final during this pass.
        return false;
    }

    /**
     * Blocks until isAnyJobInRunning reports false, sleeping queryJobStatusInterval between
     * passes. An interrupt during the sleep is logged, the interrupt flag is set again and the
     * wait ends.
     */
    public void waitingForComplete() {
        // Each pass stops at the first running job. For example, with jobs A then B: on pass 1 A
        // is RUNNING, so it sleeps; on pass 2 A is SUCCESS and logged, B is queried and RUNNING,
        // so it sleeps again; on pass 3 A is skipped, B becomes SUCCESS and the loop exits.
        while (isAnyJobInRunning()) {
            try {
                Thread.sleep(queryJobStatusInterval);
            } catch (InterruptedException e) {
                log.error("waitingForComplete error : ", e);
                e.printStackTrace();
                Thread.currentThread().interrupt();
                return;
            }
        }
        return;
    }

    /**
     * Passes the caller's request through unchanged and returns the raw response, or null after
     * logging when the call fails.
     */
    public ListWorkflowDefinitionsResponse listWorkflowDefinitions(ListWorkflowDefinitionsRequest request) {
        try {
            return this.client.listWorkflowDefinitions(request);
        } catch (Exception _error) {
            log.error(String.valueOf(_error.getCause()));
            Common.assertAsString(String.valueOf(_error.getCause()));
            return null;
        }
    }

    /**
     * Same pass-through as listWorkflowDefinitions: the raw response on success, null after
     * logging on failure.
     */
    public ListWorkflowInstancesResponse listWorkflowInstances(ListWorkflowInstancesRequest request) throws Exception {
        try {
            return this.client.listWorkflowInstances(request);
        } catch (Exception _error) {
            log.error(String.valueOf(_error.getCause()));
            Common.assertAsString(String.valueOf(_error.getCause()));
            return null;
        }
    }

    /**
     * Fetches one workflow definition, with node scripts included when needNodeScript is true. It
     * returns the whole response so callers can check the status code themselves.
     */
    public GetWorkflowDefinitionResponse getWorkflowDefinition(String projectId, String workflowId, Boolean needNodeScript) {
        if (!StringUtils.isEmpty(workflowId) && !StringUtils.isEmpty(projectId)) {
            final GetWorkflowDefinitionRequest request = new GetWorkflowDefinitionRequest();
            request.setProjectId(Long.parseLong(projectId));
            request.setId(Long.parseLong(workflowId));
            request.setIncludeScriptContent(needNodeScript);

            try {
                return this.client.getWorkflowDefinition(request);
            } catch (Exception _error) {
                log.error(String.valueOf(_error.getCause()));
                Common.assertAsString(String.valueOf(_error.getCause()));
                // Unlike most single calls here, failure is rethrown as a RuntimeException
                // wrapping the original, and listWorkflowRealDefinitions catches it per workflow
                // id.
                throw new RuntimeException(_error);
            }
        } else {
            // An empty id is never sent to the service; the arguments are logged and null is
            // returned.
            log.error("listWorkflowDefinitions projectId={} workflowId={}", projectId, workflowId);
            return null;
        }
    }

    /**
     * Collects the ids of all cycle workflows in the project, as strings, paging 100 at a time.
     */
    public List<String> listWorkflowIds(String projectId) {
        PageUtil.Paginator paginator = new PageUtil.Paginator();
        paginator.setPageSize(100);
        paginator.setPageNum(1);
        final List<String> result = new ArrayList<>();
        try {
            PageUtil.doPaginate(paginator, (p) -> {
                try {
                    final ListWorkflowDefinitionsRequest request = new ListWorkflowDefinitionsRequest();
                    request.setProjectId(Long.parseLong(projectId));
                    // Only cycle workflows are listed here; manual ones come from
                    // listManualWorkflowIds with the same request otherwise.
                    request.setType("CycleWorkflow");
                    request.setPageNumber(p.getPageNum());
                    request.setPageSize(p.getPageSize());
                    final ListWorkflowDefinitionsResponse response = this.client.listWorkflowDefinitions(request);
                    List<String> wfIdList = new ArrayList<>();
                    // Ids are turned into text with String.valueOf, the form getWorkflowDefinition
                    // later parses back to Long.
                    response.getBody().getPagingInfo().getWorkflowDefinitions().forEach(wf -> wfIdList.add(String.valueOf(wf.getId())));
                    result.addAll(wfIdList);
                    // totalCount is this page's own item count, not a project-wide total; for
                    // example, a last page of 37 workflows reports 37. How that ends the paging is
                    // decided by PageUtil.doPaginate.
                    Integer count = wfIdList.size();
                    final PageUtil.PaginateResult<String> paginateResult = new PageUtil.PaginateResult<>();
                    paginateResult.setPageNum(p.getPageNum());
                    paginateResult.setPageSize(p.getPageSize());
                    paginateResult.setData(wfIdList);
                    paginateResult.setTotalCount(count);
                    log.info("...分页累计获取{}", result.size());
                    return paginateResult;
                } catch (Exception _error) {
                    // A failed page is rethrown as a BwmException with the DATA_WORKS_CLIENT_ERROR
                    // code and only the error message, not swallowed as in the project and
                    // data-source listings further down.
                    throw BwmException.asBwmException(BwmServiceErrorCode.DATA_WORKS_CLIENT_ERROR, _error.getMessage());
                }
            });
        } catch (InterruptedException e) {
            log.error("listWorkflowIds error", e);
        }
        return result;
    }

    /**
     * Same paging over cycle workflows as listWorkflowIds, but collects each workflow's script
     * path instead of its id; getSingleNodes uses these paths as prefixes.
     */
    public List<String> listWorkflowPaths(String projectId) {
        PageUtil.Paginator paginator = new PageUtil.Paginator();
        paginator.setPageSize(100);
        paginator.setPageNum(1);
        final List<String> result = new ArrayList<>();
        try {
            PageUtil.doPaginate(paginator, (p) -> {
                try {
                    final ListWorkflowDefinitionsRequest request = new ListWorkflowDefinitionsRequest();
                    request.setProjectId(Long.parseLong(projectId));
                    request.setType("CycleWorkflow");
                    request.setPageNumber(p.getPageNum());
                    request.setPageSize(p.getPageSize());
                    final ListWorkflowDefinitionsResponse response = this.client.listWorkflowDefinitions(request);
                    List<String> wfPathList = new ArrayList<>();
                    // String.valueOf turns a null path into the text null rather than skipping it.
                    response.getBody().getPagingInfo().getWorkflowDefinitions().forEach(wf -> wfPathList.add(String.valueOf(wf.getScript().getPath())));
                    result.addAll(wfPathList);
                    Integer count = wfPathList.size();
                    final PageUtil.PaginateResult<String> paginateResult = new PageUtil.PaginateResult<>();
                    paginateResult.setPageNum(p.getPageNum());
                    paginateResult.setPageSize(p.getPageSize());
                    paginateResult.setData(wfPathList);
                    paginateResult.setTotalCount(count);
                    return paginateResult;
                } catch (Exception _error) {
                    throw BwmException.asBwmException(BwmServiceErrorCode.DATA_WORKS_CLIENT_ERROR, _error.getMessage());
                }
            });
        } catch (InterruptedException e) {
            log.error("listWorkflowIds error", e);
        }
        return result;
    }

    /**
     * Same paging as listWorkflowIds with the type set to ManualWorkflow. These ids are appended
     * after the cycle ids in listWorkflowRealDefinitions.
     */
    public List<String> listManualWorkflowIds(String projectId) {
        PageUtil.Paginator paginator = new PageUtil.Paginator();
        paginator.setPageSize(100);
        paginator.setPageNum(1);
        final List<String> result = new ArrayList<>();
        try {
            PageUtil.doPaginate(paginator, (p) -> {
                try {
                    final ListWorkflowDefinitionsRequest request = new ListWorkflowDefinitionsRequest();
                    request.setProjectId(Long.parseLong(projectId));
                    request.setType("ManualWorkflow");
                    request.setPageNumber(p.getPageNum());
                    request.setPageSize(p.getPageSize());
                    final ListWorkflowDefinitionsResponse response = this.client.listWorkflowDefinitions(request);
                    List<String> wfIdList = new ArrayList<>();
                    response.getBody().getPagingInfo().getWorkflowDefinitions().forEach(wf -> wfIdList.add(String.valueOf(wf.getId())));
                    result.addAll(wfIdList);
                    Integer count = wfIdList.size();
                    final PageUtil.PaginateResult<String> paginateResult = new PageUtil.PaginateResult<>();
                    paginateResult.setPageNum(p.getPageNum());
                    paginateResult.setPageSize(p.getPageSize());
                    paginateResult.setData(wfIdList);
                    paginateResult.setTotalCount(count);
                    log.info("...分页累计获取{}", result.size());
                    return paginateResult;
                } catch (Exception _error) {
                    throw BwmException.asBwmException(BwmServiceErrorCode.DATA_WORKS_CLIENT_ERROR, _error.getMessage());
                }
            });
        } catch (InterruptedException e) {
            log.error("listWorkflowIds error", e);
        }
        return result;
    }

    /**
     * Pages through manual workflows like listManualWorkflowIds but keeps the whole listing
     * entries. listWorkflowMainSpec reads their script id, path and runtime command.
     */
    public List<ListWorkflowDefinitionsResponseBody.ListWorkflowDefinitionsResponseBodyPagingInfoWorkflowDefinitions> listManualWorkflowDefinitions(String projectId) {
        PageUtil.Paginator paginator = new PageUtil.Paginator();
        paginator.setPageSize(100);
        paginator.setPageNum(1);
        final List<ListWorkflowDefinitionsResponseBody.ListWorkflowDefinitionsResponseBodyPagingInfoWorkflowDefinitions> result = new ArrayList<>();
        try {
            PageUtil.doPaginate(paginator, (p) -> {
                try {
                    final ListWorkflowDefinitionsRequest request = new ListWorkflowDefinitionsRequest();
                    request.setProjectId(Long.parseLong(projectId));
                    request.setType("ManualWorkflow");
                    request.setPageNumber(p.getPageNum());
                    request.setPageSize(p.getPageSize());
                    final ListWorkflowDefinitionsResponse response = this.client.listWorkflowDefinitions(request);
                    final List<ListWorkflowDefinitionsResponseBody.ListWorkflowDefinitionsResponseBodyPagingInfoWorkflowDefinitions> wfs = response.getBody().getPagingInfo().getWorkflowDefinitions();
                    result.addAll(wfs);
                    final Integer count = wfs.size();
                    final PageUtil.PaginateResult<ListWorkflowDefinitionsResponseBody.ListWorkflowDefinitionsResponseBodyPagingInfoWorkflowDefinitions> paginateResult = new PageUtil.PaginateResult<>();
                    paginateResult.setPageNum(p.getPageNum());
                    paginateResult.setPageSize(p.getPageSize());
                    paginateResult.setData(wfs);
                    paginateResult.setTotalCount(count);
                    log.info("...分页累计获取{}", result.size());
                    return paginateResult;
                } catch (Exception _error) {
                    log.error("listManualWorkflowDefinitions error", _error);
                    // The error is logged with its full trace, and then the whole stack trace,
                    // flattened to one line, becomes the BwmException message.
                    throw BwmException.asBwmException(BwmServiceErrorCode.DATA_WORKS_CLIENT_ERROR, ExceptionUtil.stacktraceToOneLineString(_error));
                }
            });
        } catch (InterruptedException e) {
            log.error("listWorkflowIds error", e);
        }
        return result;
    }

    /**
     * Builds the cycle-form spec of every cycle and manual workflow in the project. Manual
     * workflows then get their script id, path and command copied from the manual listing. Each
     * manual spec is compared against every listing entry, so that step costs the number of manual
     * specs times the number of listing entries.
     */
    public List<CycleWorkflowMainSpec> listWorkflowMainSpec(String projectId, Boolean needNodeScript) {
        List<ListWorkflowDefinitionsResponseBody.ListWorkflowDefinitionsResponseBodyPagingInfoWorkflowDefinitions> listManualWorkflowDefinitions = listManualWorkflowDefinitions(projectId);
        List<GetWorkflowDefinitionResponseBody.GetWorkflowDefinitionResponseBodyWorkflowDefinition> wfDefs = listWorkflowRealDefinitions(projectId, needNodeScript);
        List<CycleWorkflowMainSpec> wflist = new ArrayList<>();
        // A definition whose spec is blank or of another kind yields null from getWorkflowWithSpec
        // and is left out of the result.
        for (Integer i = 0; i < wfDefs.size(); i++) {
            CycleWorkflowMainSpec cycleWorkflowMainSpec = getWorkflowWithSpec(wfDefs.get(i));
            if (cycleWorkflowMainSpec != null) {
                // Only specs of kind MANUAL_WORKFLOW are enriched, and a matching listing entry
                // writes into the first workflow of the spec.
                if (ObjectUtils.equals(cycleWorkflowMainSpec.getKind(), ElementKind.MANUAL_WORKFLOW)) {
                    for (ListWorkflowDefinitionsResponseBody.ListWorkflowDefinitionsResponseBodyPagingInfoWorkflowDefinitions manualWf : listManualWorkflowDefinitions) {
                        // Ids are compared as text: a listing id of 123 becomes 123 in string form
                        // and must equal the spec id exactly, so a spec id with padding or another
                        // format never matches.
                        if (StringUtils.equals(Long.toString(manualWf.getId()), cycleWorkflowMainSpec.getSpec().getId())) {
                            cycleWorkflowMainSpec.getSpec().getWorkflows().get(0).getScript().setId(Long.toString(manualWf.getScript().getId()));
                            cycleWorkflowMainSpec.getSpec().getWorkflows().get(0).getScript().setPath(manualWf.getScript().getPath());
                            // A fresh runtime map replaces any existing one, so command is the
                            // only runtime key left on the script.
                            cycleWorkflowMainSpec.getSpec().getWorkflows().get(0).getScript().setRuntime(new HashMap<>());
                            cycleWorkflowMainSpec.getSpec().getWorkflows().get(0).getScript().getRuntime().put("command", manualWf.getScript().getRuntime().getCommand());
                        }
                    }
                }
                wflist.add(cycleWorkflowMainSpec);
            }
        }
        return wflist;
    }

    /**
     * Fetches the full definition of every cycle and manual workflow in the project with one
     * request per workflow. It returns the definitions that arrived and an empty list when the
     * project has no workflows.
     */
    public List<GetWorkflowDefinitionResponseBody.GetWorkflowDefinitionResponseBodyWorkflowDefinition> listWorkflowRealDefinitions(String projectId, Boolean needNodeScript) {
        log.info("正在获取{}中的工作流列表...", projectId);
        List<String> workflowIds = listWorkflowIds(projectId);
        List<String> manualWorkflowIds = listManualWorkflowIds(projectId);
        // append manualWorkflowIds to workflowIds
        if (CollectionUtils.isNotEmpty(manualWorkflowIds)) {
            // Manual ids go after cycle ids, so the result keeps that order: all cycle workflows
            // first, then manual ones.
            workflowIds.addAll(manualWorkflowIds);
        }
        log.info("获取到工作流列表, 共{}个", workflowIds.size());
        if (workflowIds.isEmpty()) {
            return new ArrayList<>();
        }
        final List<GetWorkflowDefinitionResponseBody.GetWorkflowDefinitionResponseBodyWorkflowDefinition> workflowList = new ArrayList<>();
        // Requests run one after another. A failed id is logged with its position and skipped, so
        // the returned list can be shorter than the id list.
        for (Integer i = 0; i < workflowIds.size(); i++) {
            GetWorkflowDefinitionResponse response = null;
            try {
                response = getWorkflowDefinition(projectId, workflowIds.get(i), needNodeScript);
            } catch (Exception e) {
                log.error(" wfId={} 获取工作流失败: {}",workflowIds.get(i), e);
            }
            // A response counts only with status 200 and a non-null definition. For example, if
            // the third of ten ids fails, the log shows (3/10) with that id and the loop goes on
            // to the fourth.
            if (response != null && response.getStatusCode().equals(200) &&
                    response.getBody().getWorkflowDefinition() != null) {
                log.info("[GET-NEW-WORKFLOW]({}/{}) wfId={} wfName={} requestId={}",
                        i+1, workflowIds.size(),
                        response.getBody().getWorkflowDefinition().getId(),
                        response.getBody().getWorkflowDefinition().getName(),
                        response.getBody().getRequestId());
                workflowList.add(response.getBody().getWorkflowDefinition());
            } else {
                log.error("[GET-NEW-WORKFLOW]({}/{}) wfId={} 获取工作流失败: {} ,{}", i+1, workflowIds.size(), workflowIds.get(i),
                        response != null ? response.getStatusCode() : null,
                        response != null && response.getBody() != null ? response.getBody().getRequestId() : null);
            }
        }
        return workflowList;
    }

    /**
     * Parses a fetched definition's spec JSON into the cycle workflow model, choosing the parser
     * by the spec's top-level kind. The definition passed in must be non-null, since its spec is
     * read first.
     */
    public CycleWorkflowMainSpec getWorkflowWithSpec(GetWorkflowDefinitionResponseBody.GetWorkflowDefinitionResponseBodyWorkflowDefinition workflowDefinition) {
        if (StringUtils.isNotBlank(workflowDefinition.getSpec())) {
            JSONObject jsonObject = JSONObject.parseObject(workflowDefinition.getSpec());
            // Cycle specs are parsed directly. Manual specs are parsed as ManualWorkflowMainSpec
            // and converted to the cycle form, so callers handle one model type.
            if (jsonObject.containsKey("kind") && StringUtils.equals(jsonObject.getString("kind"), ElementKind.CYCLE_WORKFLOW.getKind())) {
                return CycleWorkflowMainSpec.getWorkflowMainSpec(workflowDefinition.getSpec());
            } else if (jsonObject.containsKey("kind") && StringUtils.equals(jsonObject.getString("kind"), ElementKind.MANUAL_WORKFLOW.getKind())) {
                ManualWorkflowMainSpec manualWorkflowMainSpec = ManualWorkflowMainSpec.getManualWorkflowMainSpec(workflowDefinition.getSpec());
                return ManualWorkflowMainSpec.toCycleWorkflowMainSpec(manualWorkflowMainSpec);
            }
        }

        // Reached for a blank spec and for any kind other than the two above. The raw spec is
        // logged at warn level and null is returned.
        log.warn("[GET-NEW-WORKFLOW] wfId={} 获取工作流失败: {}", workflowDefinition.getId(), workflowDefinition.getSpec());
        return null;
    }

    /**
     * Serializes a cycle-form spec back to a JSON string through CycleWorkflowMainSpec's own
     * builder, the reverse direction of getWorkflowWithSpec.
     */
    public String getWorkflowJsonStr(CycleWorkflowMainSpec cycleWorkflowMainSpec) {
        return CycleWorkflowMainSpec.getWorkflowMainSpecJson(cycleWorkflowMainSpec).toJSONString();
    }

    /**
     * Creates a node from a spec string in the given project. Returns the new node's id as a
     * string, or null when the call throws.
     */
    public String createNode(String projectId, String containerId, String spec) {
        CreateNodeRequest request = new CreateNodeRequest();
        request.setProjectId(Long.parseLong(projectId));
        // A blank containerId leaves the container unset, so the node is created without one.
        if (StringUtils.isNotBlank(containerId)) {
            request.setContainerId(Long.parseLong(containerId));
        }
        // The scene DataworksProject is what sets this method apart from createManualNode, which
        // builds the same request with DATAWORKS_MANUAL_TASK.
        request.setScene("DataworksProject");
        request.setSpec(spec);
        try {
            CreateNodeResponse response = this.client.createNode(request);
            log.info("createNode requestId={}", response.getBody().getRequestId());
            // String.valueOf makes a missing id come back as the text null, not as null; a real
            // null is returned only when the call throws.
            return String.valueOf(response.getBody().getId());
        } catch (Exception _error) {
            log.error(String.valueOf(_error.getCause()));
            Common.assertAsString(String.valueOf(_error.getCause()));
            return null;
        }
    }

    /**
     * Same flow and failure handling as createNode, with only the scene changed; the new id comes
     * back as a string.
     */
    public String createManualNode(String projectId, String containerId, String spec) {
        CreateNodeRequest request = new CreateNodeRequest();
        request.setProjectId(Long.parseLong(projectId));
        if (StringUtils.isNotBlank(containerId)) {
            request.setContainerId(Long.parseLong(containerId));
        }
        request.setScene("DATAWORKS_MANUAL_TASK");
        request.setSpec(spec);
        try {
            CreateNodeResponse response = this.client.createNode(request);
            log.info("createNode requestId={}", response.getBody().getRequestId());
            return String.valueOf(response.getBody().getId());
        } catch (Exception _error) {
            log.error(String.valueOf(_error.getCause()));
            Common.assertAsString(String.valueOf(_error.getCause()));
            return null;
        }
    }

    /**
     * Updates a node from a spec string and returns the service's success flag, or false when the
     * call fails. Non-numeric ids throw NumberFormatException before any request is sent.
     */
    public Boolean updateNode(String projectId, String nodeId, String spec) {
        UpdateNodeRequest request = new UpdateNodeRequest();
        request.setProjectId(Long.parseLong(projectId));
        request.setId(Long.parseLong(nodeId));
        request.setSpec(spec);
        try {
            UpdateNodeResponse response = this.client.updateNode(request);
            log.info("updateNode requestId={}", response.getBody().getRequestId());
            return response.getBody().getSuccess();
        } catch (Exception _error) {
            log.error(String.valueOf(_error.getCause()));
            Common.assertAsString(String.valueOf(_error.getCause()));
            return false;
        }
    }

    /**
     * Collects every node in the project, or under one container when containerId is non-null,
     * across pages of 100.
     */
    public List<ListNodesResponseBody.ListNodesResponseBodyPagingInfoNodes> listNodes(String projectId, String containerId) {
        PageUtil.Paginator paginator = new PageUtil.Paginator();
        paginator.setPageSize(100);
        paginator.setPageNum(1);
        final List<ListNodesResponseBody.ListNodesResponseBodyPagingInfoNodes> result = new ArrayList<>();
        try {
            PageUtil.doPaginate(paginator, (p) -> {
                try {

                    // Each page goes through the single-page overload, which returns an empty list
                    // on failure, so the paginator cannot tell a failed page from an empty one.
                    List<ListNodesResponseBody.ListNodesResponseBodyPagingInfoNodes> data = listNodes(projectId, containerId,
                            p.getPageNum(), p.getPageSize());
                    // Guards against a null node list in a response body, so the count below is
                    // never taken on null.
                    if(data == null) {
                        data = new ArrayList<>();
                    }
                    result.addAll(data);
                    final Integer count = data.size();
                    final PageUtil.PaginateResult<ListNodesResponseBody.ListNodesResponseBodyPagingInfoNodes> paginateResult = new PageUtil.PaginateResult<>();
                    paginateResult.setPageNum(p.getPageNum());
                    paginateResult.setPageSize(p.getPageSize());
                    paginateResult.setData(data);
                    paginateResult.setTotalCount(count);
                    return paginateResult;
                } catch (Exception _error) {
                    throw BwmException.asBwmException(BwmServiceErrorCode.DATA_WORKS_CLIENT_ERROR, _error.getMessage());
                }
            });
        } catch (InterruptedException e) {
            log.error("listNodes error", e);
        }
        return result;
    }

    /**
     * Reads one page of nodes and returns the paging info's node list, or an empty list after
     * logging when the call fails.
     */
    public List<ListNodesResponseBody.ListNodesResponseBodyPagingInfoNodes> listNodes(String projectId, String containerId,
                                                            Integer pageNumber, Integer pageSize) {
        final ListNodesRequest request = new ListNodesRequest();
        request.setProjectId(Long.parseLong(projectId));
        // Only null skips the container filter. An empty string reaches Long.parseLong and throws
        // NumberFormatException, unlike the blank check in createNode.
        if(containerId != null) {
            request.setContainerId(Long.parseLong(containerId));
        }
        request.setPageNumber(pageNumber);
        request.setPageSize(pageSize);

        try {
            final ListNodesResponse response = this.client.listNodes(request);
            return response.getBody().getPagingInfo().getNodes();
        } catch (Exception _error) {
            log.error(String.valueOf(_error.getCause()));
            Common.assertAsString(String.valueOf(_error.getCause()));
            return new ArrayList<>();
        }
    }

    /**
     * Lists the nodes that are not inside any cycle workflow and fetches each one's full detail
     * with one getNode call per node. Only CycleWorkflow paths are listed, so nodes under manual
     * workflows count as single nodes here. getNode returns null on failure, and such a node is
     * left out of the result.
     */
    public List<GetNodeResponseBody.GetNodeResponseBodyNode> getSingleNodes(String projectId) {
        log.info("正在获取{}中的独立节点列表...", projectId);
        // Lists every node in the project, because a null containerId sends no container filter.
        final List<ListNodesResponseBody.ListNodesResponseBodyPagingInfoNodes> nodes =  listNodes(projectId, null);
        final List<String> workflowPaths = listWorkflowPaths(projectId);
        final List<GetNodeResponseBody.GetNodeResponseBodyNode> result = new ArrayList<>();
        for (ListNodesResponseBody.ListNodesResponseBodyPagingInfoNodes node : nodes) {
            Boolean isInWorkflow = false;
            for(String workflowPath : workflowPaths){
                // The trailing slash keeps sibling names apart: workflow path flows/a matches
                // flows/a/n1 but not flows/ab/n1. A node whose own path equals a workflow path
                // exactly is counted as single.
                if (node.getScript().getPath().startsWith(workflowPath+"/")) {
                    isInWorkflow = true;
                    break;
                }
            }
            if(!isInWorkflow) {
                // Each single node costs one GetNode request, made in sequence, and the full node
                // object from that call is what the result holds.
                GetNodeResponseBody.GetNodeResponseBodyNode resultNode = getNode(projectId, node.getId().toString());
                if (resultNode != null) {
                    result.add(resultNode);
                }
                continue;
            }
        }
        log.info("获取到独立节点列表, 共{}个", result.size());
        return result;
    }

    /**
     * Turns the nodes from getSingleNodes into flat NodeSingleSpec entries; nodes whose GetNode
     * call failed are already missing.
     */
    public List<NodeSingleSpec> getSingleNodeSpecs(String projectId) {
        final List<GetNodeResponseBody.GetNodeResponseBodyNode> result = getSingleNodes(projectId);
        final List<NodeSingleSpec> nodeSingleSpec = new ArrayList<>();
        result.forEach(node -> {
            // Each node's spec string is parsed into a NodeMainSpec and its spec list is flattened
            // in, so one node can add several entries.
            NodeMainSpec nodeMainSpec = NodeMainSpec.getNodeMainSpec(node.getSpec());
            nodeSingleSpec.addAll(nodeMainSpec.getSpec());
        });
        return nodeSingleSpec;
    }

    /**
     * Fetches one node and returns the node object, or null after logging when the call fails.
     */
    public GetNodeResponseBody.GetNodeResponseBodyNode getNode(String projectId, String nodeId) {
        GetNodeRequest request = new GetNodeRequest();
        request.setProjectId(Long.parseLong(projectId));
        request.setId(Long.parseLong(nodeId));
        try {
            GetNodeResponse response = this.client.getNode(request);
            // The log line reads fields of getNode(), so a response without a node throws inside
            // the try and is handled like a failed call, returning null.
            log.info("[GET-NEW-NODE] nodeId={} nodeName={} requestId={}",
                    response.getBody().getNode().getId(), response.getBody().getNode().getName(), response.getBody().getRequestId());
            return response.getBody().getNode();
        } catch (Exception _error) {
            log.error(String.valueOf(_error.getCause()));
            Common.assertAsString(String.valueOf(_error.getCause()));
            return null;
        }
    }

    /**
     * Pages through ListNodeDependencies for one node and returns the ids of the nodes it lists,
     * as strings. A failed page throws a BwmException out of the callback rather than being
     * treated as empty.
     */
    public List<String> getUpstreamNodeIds(String projectId, String nodeId) {
        PageUtil.Paginator paginator = new PageUtil.Paginator();
        paginator.setPageSize(100);
        paginator.setPageNum(1);
        final List<String> result = new ArrayList<>();
        try {
            PageUtil.doPaginate(paginator, (p) -> {
                final List<String> data = new ArrayList<>();
                try {
                    final ListNodeDependenciesRequest request = new ListNodeDependenciesRequest();
                    request.setProjectId(Long.parseLong(projectId));
                    request.setId(Long.parseLong(nodeId));
                    request.setPageNumber(p.getPageNum());
                    request.setPageSize(p.getPageSize());
                    final ListNodeDependenciesResponse response = this.client.listNodeDependencies(request);
                    // A null response, missing paging info or empty node list gives an empty page
                    // rather than an error.
                    if (response != null && response.getBody().getPagingInfo() != null
                            && CollectionUtils.isNotEmpty(response.getBody().getPagingInfo().getNodes())) {
                        response.getBody().getPagingInfo().getNodes().forEach(node -> data.add(Long.toString(node.getId())));
                    }
                } catch (Exception _error) {
                    throw BwmException.asBwmException(BwmServiceErrorCode.DATA_WORKS_CLIENT_ERROR, _error.getMessage());
                }
                result.addAll(data);
                final Integer count = data.size();
                final PageUtil.PaginateResult<String> paginateResult = new PageUtil.PaginateResult<>();
                paginateResult.setPageNum(p.getPageNum());
                paginateResult.setPageSize(p.getPageSize());
                paginateResult.setData(data);
                paginateResult.setTotalCount(count);
                return paginateResult;
            });
        } catch (InterruptedException e) {
            log.error("listUserId error", e);
        }
        return result;
    }

    /**
     * Same paging over ListNodeDependencies as getUpstreamNodeIds, but keeps each listed node's
     * output data instead of its id.
     */
    public List<String> getUpstreamNodeOutputs(String projectId, String nodeId) {
        PageUtil.Paginator paginator = new PageUtil.Paginator();
        paginator.setPageSize(100);
        paginator.setPageNum(1);
        final List<String> result = new ArrayList<>();
        try {
            PageUtil.doPaginate(paginator, (p) -> {
                final List<String> data = new ArrayList<>();
                try {
                    final ListNodeDependenciesRequest request = new ListNodeDependenciesRequest();
                    request.setProjectId(Long.parseLong(projectId));
                    request.setId(Long.parseLong(nodeId));
                    request.setPageNumber(p.getPageNum());
                    request.setPageSize(p.getPageSize());
                    final ListNodeDependenciesResponse response = this.client.listNodeDependencies(request);
                    if (response != null && response.getBody().getPagingInfo() != null
                            && CollectionUtils.isNotEmpty(response.getBody().getPagingInfo().getNodes())) {
                        response.getBody().getPagingInfo().getNodes().forEach(node -> {
                            if (node.getOutputs() != null && CollectionUtils.isNotEmpty(node.getOutputs().getNodeOutputs())) {
                                // Only the first output's data is taken per node, and nodes with
                                // no outputs add nothing. For example, three dependencies where
                                // one has no output give two entries.
                                data.add(node.getOutputs().getNodeOutputs().get(0).getData());
                            }
                        });
                    }
                } catch (Exception _error) {
                    throw BwmException.asBwmException(BwmServiceErrorCode.DATA_WORKS_CLIENT_ERROR, _error.getMessage());
                }
                result.addAll(data);
                final Integer count = data.size();
                final PageUtil.PaginateResult<String> paginateResult = new PageUtil.PaginateResult<>();
                paginateResult.setPageNum(p.getPageNum());
                paginateResult.setPageSize(p.getPageSize());
                paginateResult.setData(data);
                paginateResult.setTotalCount(count);
                return paginateResult;
            });
        } catch (InterruptedException e) {
            log.error("listUserId error", e);
        }
        return result;
    }

    /**
     * A failed delete is logged and passed to Common.assertAsString, and the method returns
     * normally either way, so the caller gets no failure signal.
     */
    public void deleteNode(String projectId, String nodeId) {
        DeleteNodeRequest request = new DeleteNodeRequest();
        request.setProjectId(Long.parseLong(projectId));
        request.setId(Long.parseLong(nodeId));
        try {
            this.client.deleteNode(request);
        } catch (Exception _error) {
            log.error(String.valueOf(_error.getCause()));
            Common.assertAsString(String.valueOf(_error.getCause()));
        }
    }

    /**
     * Same handling as deleteNode: the response is dropped and a failure is only logged.
     */
    public void deleteWorkflowDefinition(String projectId, String workflowId) {
        DeleteWorkflowDefinitionRequest request = new DeleteWorkflowDefinitionRequest();
        request.setProjectId(Long.parseLong(projectId));
        request.setId(Long.parseLong(workflowId));
        try {
            this.client.deleteWorkflowDefinition(request);
        } catch (Exception _error) {
            log.error(String.valueOf(_error.getCause()));
            Common.assertAsString(String.valueOf(_error.getCause()));
        }
    }

    /**
     * Starts the recursive folder walk at the root path /, so ids from every depth come back in
     * one flat list.
     */
    public List<String> listFolderIds(String projectId) {
        return listFolderIdsInPath(projectId, "/");
    }

    /**
     * Pages through the folders directly under path, collecting their ids and paths, then runs the
     * same walk under each child path.
     */
    public List<String> listFolderIdsInPath(String projectId, String path) {
        PageUtil.Paginator paginator = new PageUtil.Paginator();
        paginator.setPageSize(100);
        paginator.setPageNum(1);
        final List<String> result = new ArrayList<>();
        // Child paths from every page at this level are gathered here and only descended into
        // after paging at this level has finished.
        List<String> pathList = new ArrayList<>();
        try {
            PageUtil.doPaginate(paginator, (p1) -> {
                final ListFoldersRequest request = new ListFoldersRequest();
                request.setProjectId(Long.parseLong(projectId));
                request.setParentFolderPath(path);
                request.setPageNumber(p1.getPageNum());
                request.setPageSize(p1.getPageSize());
                final List<String> data = new ArrayList<>();
                try {
                    final ListFoldersResponse response = this.client.listFolders(request);
                    response.getBody().getData().getFolders().forEach(folder -> {
                        data.add(folder.getFolderId().toString());
                        pathList.add(folder.getFolderPath());
                    });
                } catch (Exception _error) {
                    // A failed page is logged and returns an empty page, so neither its ids nor
                    // its child paths are kept and that subtree is not walked.
                    log.error(String.valueOf(_error.getCause()));
                    Common.assertAsString(String.valueOf(_error.getCause()));
                }
                result.addAll(data);
                final Integer count = data.size();
                final PageUtil.PaginateResult<String> paginateResult = new PageUtil.PaginateResult<>();
                paginateResult.setPageNum(p1.getPageNum());
                paginateResult.setPageSize(p1.getPageSize());
                paginateResult.setData(data);
                paginateResult.setTotalCount(count);
                return paginateResult;
            });
        } catch (InterruptedException e) {
            log.error("listUserId error", e);
        }
        // 递归检索子文件夹
        if(!pathList.isEmpty()){
            // The walk finishes each level before descending: with / holding folders a and b and a
            // holding c, the root pass adds a and b, the call for a's path adds c, and the call
            // for b's path adds nothing, giving the order a, b, c.
            for(String p : pathList){
                result.addAll(listFolderIdsInPath(projectId, p));
            }
        }
        return result;
    }

    /**
     * Unlike the other ids here, the folder id is sent as a string without parsing. A failure is
     * logged and not reported back.
     */
    public void deleteFolder(String projectId, String folderId) {
        DeleteFolderRequest request = new DeleteFolderRequest();
        request.setProjectId(Long.parseLong(projectId));
        request.setFolderId(folderId);
        try {
            this.client.deleteFolder(request);
        } catch (Exception _error) {
            log.error(String.valueOf(_error.getCause()));
            Common.assertAsString(String.valueOf(_error.getCause()));
        }
    }

    /**
     * Lists projects across all pages with no filter set. A failed page is logged and counted as
     * empty rather than thrown, so an outage can return a short list.
     */
    public List<ListProjectsResponseBody.ListProjectsResponseBodyPagingInfoProjects> listProjects() {
        PageUtil.Paginator paginator = new PageUtil.Paginator();
        paginator.setPageSize(100);
        paginator.setPageNum(1);
        final List<ListProjectsResponseBody.ListProjectsResponseBodyPagingInfoProjects> result = new ArrayList<>();
        try {
            PageUtil.doPaginate(paginator, (p) -> {
                final ListProjectsRequest request = new ListProjectsRequest();
                request.setPageNumber(p.getPageNum());
                request.setPageSize(p.getPageSize());
                final List<ListProjectsResponseBody.ListProjectsResponseBodyPagingInfoProjects> data = new ArrayList<>();
                try {
                    final ListProjectsResponse response = this.client.listProjects(request);
                    data.addAll(response.getBody().getPagingInfo().getProjects());
                } catch (Exception _error) {
                    log.error(String.valueOf(_error.getCause()));
                    Common.assertAsString(String.valueOf(_error.getCause()));
                }
                result.addAll(data);
                final Integer count = data.size();
                final PageUtil.PaginateResult<ListProjectsResponseBody.ListProjectsResponseBodyPagingInfoProjects> paginateResult = new PageUtil.PaginateResult<>();
                paginateResult.setPageNum(p.getPageNum());
                paginateResult.setPageSize(p.getPageSize());
                paginateResult.setData(data);
                paginateResult.setTotalCount(count);
                return paginateResult;
            });
        } catch (InterruptedException e) {
            log.error("listUserId error", e);
        }
        return result;
    }

    /**
     * Single-page variant for callers that page themselves; the parameters come in the order
     * pageSize, pageNumber. Returns null, not an empty list, on failure.
     */
    public List<ListProjectsResponseBody.ListProjectsResponseBodyPagingInfoProjects> listProjectsByPage(Integer pageSize, Integer pageNumber) {
        final ListProjectsRequest request = new ListProjectsRequest();
        request.setPageNumber(pageNumber);
        request.setPageSize(pageSize);

        try {
            final ListProjectsResponse response = this.client.listProjects(request);
            return response.getBody().getPagingInfo().getProjects();
        } catch (Exception _error) {
            log.error(String.valueOf(_error.getCause()));
            Common.assertAsString(String.valueOf(_error.getCause()));
            return null;
        }
    }

    /**
     * Collects every data source in the project across pages with no type filter. As in
     * listProjects, a failed page is logged and yields an empty page.
     */
    public List<ListDataSourcesResponseBody.ListDataSourcesResponseBodyPagingInfoDataSources> listDatasource(String projectId) {
        PageUtil.Paginator paginator = new PageUtil.Paginator();
        paginator.setPageSize(100);
        paginator.setPageNum(1);
        final List<ListDataSourcesResponseBody.ListDataSourcesResponseBodyPagingInfoDataSources> result = new ArrayList<>();
        try {
            PageUtil.doPaginate(paginator, (p) -> {
                final ListDataSourcesRequest request = new ListDataSourcesRequest();
                request.setProjectId(Long.parseLong(projectId));
                request.setPageNumber(p.getPageNum());
                request.setPageSize(p.getPageSize());
                final List<ListDataSourcesResponseBody.ListDataSourcesResponseBodyPagingInfoDataSources> data = new ArrayList<>();
                try {
                    final ListDataSourcesResponse response = this.client.listDataSources(request);
                    data.addAll(response.getBody().getPagingInfo().getDataSources());
                } catch (Exception _error) {
                    log.error(String.valueOf(_error.getCause()));
                    Common.assertAsString(String.valueOf(_error.getCause()));
                }
                result.addAll(data);
                final Integer count = data.size();
                final PageUtil.PaginateResult<ListDataSourcesResponseBody.ListDataSourcesResponseBodyPagingInfoDataSources> paginateResult = new PageUtil.PaginateResult<>();
                paginateResult.setPageNum(p.getPageNum());
                paginateResult.setPageSize(p.getPageSize());
                paginateResult.setData(data);
                paginateResult.setTotalCount(count);
                return paginateResult;
            });
        } catch (InterruptedException e) {
            log.error("listUserId error", e);
        }
        return result;
    }

    /**
     * Reads one page of data sources limited to a single type. Returns the body's list, or null
     * after logging when the call fails.
     */
    public List<ListDataSourcesResponseBody.ListDataSourcesResponseBodyPagingInfoDataSources> listDatasourceByTypeAndPage(String projectId, String engineType, Integer pageSize, Integer pageNumber) {
        final ListDataSourcesRequest request = new ListDataSourcesRequest();
        request.setProjectId(Long.parseLong(projectId));
        // Arrays.asList wraps the single argument, so exactly one type filter is sent.
        request.setTypes(Arrays.asList(engineType));
        request.setPageNumber(pageNumber);
        request.setPageSize(pageSize);

        try {
            final ListDataSourcesResponse response = this.client.listDataSources(request);
            return response.getBody().getPagingInfo().getDataSources();
        } catch (Exception _error) {
            log.error(String.valueOf(_error.getCause()));
            Common.assertAsString(String.valueOf(_error.getCause()));
        }
        return null;
    }

    /**
     * Creates one data source and returns its id, or null when the call fails. The request is
     * filled before the try, so a non-numeric projectId, malformed connection JSON or a null
     * envType throws straight to the caller.
     */
    public Long createDataSource(String projectId, String name, String type,
                                 ConnectionPropertiesMode connectionPropertiesMode, String description,
                                 EnvType envType, String connectionProperties) {
        final CreateDataSourceRequest request = new CreateDataSourceRequest();
        request.setProjectId(Long.parseLong(projectId));
        request.setName(name);
        request.setType(type);
        // A null mode falls back to InstanceMode, and the constant's name is the string sent.
        if (connectionPropertiesMode != null) {
            request.setConnectionPropertiesMode(connectionPropertiesMode.name());
        } else {
            request.setConnectionPropertiesMode(ConnectionPropertiesMode.InstanceMode.name());
        }
        request.setDescription(description);
        // A blank properties string becomes an empty JSON object, so the envType key can still be
        // added.
        if (StringUtils.isBlank(connectionProperties)) {
            connectionProperties = "{}";
        }
        JSONObject connectionPropertiesJson = JSONObject.parse(connectionProperties);
        // envType overwrites any envType already in the JSON; a blank input with Prod is sent as
        // an object whose only key is envType with value Prod. envType.name() throws
        // NullPointerException when envType is null.
        connectionPropertiesJson.put("envType", envType.name());
        request.setConnectionProperties(connectionPropertiesJson.toJSONString());

        try {
            final CreateDataSourceResponse response = this.client.createDataSource(request);
            return response.getBody().getId();
        } catch (Exception _error) {
            log.error(String.valueOf(_error.getCause()));
            Common.assertAsString(String.valueOf(_error.getCause()));
        }
        return null;
    }

    /**
     * Returns the project object from the body, or null after logging when the call fails; the id
     * is parsed before the try.
     */
    public GetProjectResponseBody.GetProjectResponseBodyProject getProject(String projectId) {
        final GetProjectRequest request = new GetProjectRequest();
        request.setId(Long.parseLong(projectId));
        try {
            final GetProjectResponse response = this.client.getProject(request);
            return response.getBody().getProject();
        } catch (Exception _error) {
            log.error(String.valueOf(_error.getCause()));
            Common.assertAsString(String.valueOf(_error.getCause()));
        }
        return null;
    }

    /**
     * Collects the user id of every project member across pages. A failed page is logged and adds
     * nothing.
     */
    public List<String> listProjectMemberId(String projectId) {
        PageUtil.Paginator paginator = new PageUtil.Paginator();
        paginator.setPageSize(100);
        paginator.setPageNum(1);
        final List<String> result = new ArrayList<>();
        try {
            PageUtil.doPaginate(paginator, (p) -> {
                final ListProjectMembersRequest request = new ListProjectMembersRequest();
                request.setProjectId(Long.parseLong(projectId));
                request.setPageNumber(p.getPageNum());
                request.setPageSize(p.getPageSize());
                final List<String> data = new ArrayList<>();
                try {
                    final ListProjectMembersResponse response = this.client.listProjectMembers(request);
                    response.getBody().getPagingInfo().getProjectMembers().forEach(projectMember -> {
                        data.add(projectMember.getUserId());
                    });
                } catch (Exception _error) {
                    log.error(String.valueOf(_error.getCause()));
                    Common.assertAsString(String.valueOf(_error.getCause()));
                }
                result.addAll(data);
                final Integer count = data.size();
                final PageUtil.PaginateResult<String> paginateResult = new PageUtil.PaginateResult<>();
                paginateResult.setPageNum(p.getPageNum());
                paginateResult.setPageSize(p.getPageSize());
                paginateResult.setData(data);
                paginateResult.setTotalCount(count);
                return paginateResult;
            });
        } catch (InterruptedException e) {
            log.error("listUserId error", e);
        }
        return result;
    }

    /**
     * Maps each resource's script path to its id, as a string, across all pages. A failed page is
     * logged and contributes nothing, so a partial map can come back without any error reaching
     * the caller.
     */
    public Map<String, String> listResourcePathId(String projectId) {
        PageUtil.Paginator paginator = new PageUtil.Paginator();
        paginator.setPageSize(100);
        paginator.setPageNum(1);
        final Map<String, String> result = new HashMap<>();
        try {
            PageUtil.doPaginate(paginator, (p) -> {
                final ListResourcesRequest request = new ListResourcesRequest();
                request.setProjectId(Long.parseLong(projectId));
                request.setPageNumber(p.getPageNum());
                request.setPageSize(p.getPageSize());
                final Map<String, String> data = new HashMap<>();
                final List<Pair<String, String>> dataRecord = new ArrayList<>();
                try {
                    final ListResourcesResponse response = this.client.listResources(request);
                    response.getBody().getPagingInfo().getResources().forEach(resource -> {
                        // The HashMap keeps one id per path, so when two resources share a path,
                        // the one read later wins.
                        data.put(resource.getScript().getPath(), resource.getId().toString());
                        dataRecord.add(new Pair<>(resource.getScript().getPath(), resource.getId().toString()));
                    });
                } catch (Exception _error) {
                    log.error(String.valueOf(_error.getCause()));
                    Common.assertAsString(String.valueOf(_error.getCause()));
                }
                result.putAll(data);
                final Integer count = data.size();
                final PageUtil.PaginateResult<Pair<String, String>> paginateResult = new PageUtil.PaginateResult<>();
                paginateResult.setPageNum(p.getPageNum());
                paginateResult.setPageSize(p.getPageSize());
                paginateResult.setData(dataRecord);
                // The page data is the list of path-id pairs, while totalCount is the map size.
                // For example, two resources on one page that share a path give two pairs but a
                // count of 1.
                paginateResult.setTotalCount(count);
                return paginateResult;
            });
        } catch (InterruptedException e) {
            log.error("listUserId error", e);
        }
        return result;
    }

    /**
     * Returns the resource's spec JSON. Unlike getNode, a failure throws a BwmException instead of
     * returning null.
     */
    public String getResourceDetail(String projectId, String resourceId) {
        final GetResourceRequest request = new GetResourceRequest();
        request.setProjectId(Long.parseLong(projectId));
        request.setId(Long.parseLong(resourceId));
        try {
            final GetResourceResponse response = this.client.getResource(request);
            return response.getBody().getResource().getSpec();
        } catch (Exception e) {
            throw BwmException.asBwmException(BwmServiceErrorCode.DATA_WORKS_CLIENT_ERROR, e.getMessage());
        }
    }

    /**
     * Reads resource groups in one request with page size 100 and no further paging, so at most
     * one page of groups comes back.
     */
    public List<ListResourceGroupsResponseBody.ListResourceGroupsResponseBodyPagingInfoResourceGroupList> listResourceGroupId(String projectId) {
        final ListResourceGroupsRequest request = new ListResourceGroupsRequest();
        // A non-numeric or null projectId sends no project filter instead of throwing, because
        // StringUtils.isNumeric is false for those.
        request.setProjectId(StringUtils.isNumeric(projectId) ? Long.parseLong(projectId) : null);
        request.setPageSize(100);
        try {
            ListResourceGroupsResponse response = this.client.listResourceGroups(request);
            // A missing level anywhere in the response body yields an empty list rather than null.
            if (response != null && response.getBody() != null
                    && response.getBody().getPagingInfo() != null
                    && response.getBody().getPagingInfo().getResourceGroupList() != null) {
                return response.getBody().getPagingInfo().getResourceGroupList();
            }
        } catch (Exception e) {
            log.error("listResourceGroupId error", e);
            // Failures here carry the LIST_DW_RESOURCE_ERROR code rather than the
            // DATA_WORKS_CLIENT_ERROR used elsewhere.
            throw BwmException.asBwmException(BwmServiceErrorCode.LIST_DW_RESOURCE_ERROR, e.getMessage());
        }
        return new ArrayList<>();
    }

    /**
     * Uploads a local file as a new resource and returns its id. The resource spec is built here
     * from name, path and type rather than taken from the caller.
     */
    public long createResource(String projectId, String resourceName, String resourcePath,
                               ResourceFileType resourceType, File resourceFile) {
        // A null type is rejected before the file is opened.
        if (resourceType == null) {
            throw new RuntimeException("资源类型不支持");
        }
        // The file is opened before the spec is built and checked, so a missing file fails first;
        // try-with-resources closes the stream once the upload call returns or throws.
        try(InputStream inputStream = new FileInputStream(resourceFile);) {
            final CreateResourceAdvanceRequest request = new CreateResourceAdvanceRequest();
            request.setProjectId(Long.parseLong(projectId));
            request.setResourceFileObject(inputStream);
            ResourceMainSpec resourceMainSpec = new ResourceMainSpec();
            resourceMainSpec.setKind(ElementKind.RESOURCE);
            // A one-element ResourceMainSpec with kind RESOURCE and version 1.1.0 is built and
            // sent as JSON, so callers supply only name, path, type and file.
            resourceMainSpec.setVersion("1.1.0");
            resourceMainSpec.setSpec(new ArrayList<>());
            resourceMainSpec.getSpec().add(new ResourceSpec());
            resourceMainSpec.getSpec().get(0).setName(resourceName);
            resourceMainSpec.getSpec().get(0).setScript(new ScriptSpec());
            resourceMainSpec.getSpec().get(0).getScript().setRuntime(new HashMap<>());
            // The type's name becomes the runtime command and its file type becomes the spec type,
            // so one ResourceFileType drives both fields.
            resourceMainSpec.getSpec().get(0).getScript().getRuntime().put("command", resourceType.getName());
            resourceMainSpec.getSpec().get(0).getScript().setPath(resourcePath);
            resourceMainSpec.getSpec().get(0).setType(resourceType.getFileType());
            // The extension check runs only when the type lists extensions, and it looks at
            // resourceName, not the uploaded file's name.
            if (CollectionUtils.isNotEmpty(resourceType.getExtension())) {
                if (!resourceName.contains(".")) {
                    log.error("文件格式与资源类型不匹配，要求: " + resourceType.getExtension());
                    throw new RuntimeException("文件格式与资源类型不匹配，要求: " + resourceType.getExtension());
                }
                // The extension is taken from the last dot, dot included: udf.jar gives .jar and
                // data.tar.gz gives .gz. That exact string must be in the type's extension list.
                String fileTypeExtension = resourceName.substring(resourceName.lastIndexOf("."));
                if (!resourceType.getExtension().contains(fileTypeExtension)) {
                    log.error("文件格式与资源类型不匹配，要求: " + resourceType.getExtension());
                    throw new RuntimeException("文件格式与资源类型不匹配，要求: " + resourceType.getExtension());
                }
            }
            request.setSpec(ResourceMainSpec.getResourceMainSpecJson(resourceMainSpec).toJSONString());
            final CreateResourceResponse response = this.client.createResourceAdvance(request);
            log.info("import file resource=" + resourcePath + " resourceId=" + response.getBody().getId());
            return response.getBody().getId();
        } catch (Exception e) {
            // Every failure, including the mismatch errors above, leaves as a new RuntimeException
            // with the original as its cause.
            throw new RuntimeException(e);
        }
    }

    /**
     * Unlike createResource, the spec is sent exactly as the caller gives it and no extension
     * check is made. The file is uploaded again, and any failure is wrapped in a RuntimeException.
     */
    public Boolean updateResource(String projectId, String resourceId, String spec, File resourceFile) {
        try(InputStream inputStream = new FileInputStream(resourceFile);) {
            final UpdateResourceAdvanceRequest request = new UpdateResourceAdvanceRequest();
            request.setProjectId(Long.parseLong(projectId));
            request.setResourceFileObject(inputStream);
            request.setId(Long.parseLong(resourceId));
            request.setSpec(spec);
            final UpdateResourceResponse response = this.client.updateResourceAdvance(request);
            log.info("update file resource=" + resourceId + " requestId=" + response.getBody().getRequestId());
            return response.getBody().getSuccess();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Publishes one workflow and blocks until the pipeline ends, stepping through its stages one
     * at a time, then returns the final status. There is no time limit: polling goes on while the
     * pipeline reports Running or any status not handled below.
     */
    public PipeLineStatus onlineWorkflow(String projectId, String workflowId) {
        try {
            // The workflow id is sent as the only object of the run.
            final String pipelineId = createOnlinePipelineRun(projectId, Arrays.asList(workflowId));
            Integer onlineStep = 1;
            while (true) {
                // The sleep comes before the first read, so even a pipeline that is already done
                // takes at least one interval to be seen.
                Thread.sleep(queryJobStatusInterval);
                final GetPipelineRunResponseBody.GetPipelineRunResponseBodyPipeline pipelineStatus = getPipelineRun(projectId, pipelineId);
                // Only Running drives the stages. Success, Fail, Termination and Cancel end the
                // loop with that status, and any other status string just leads to another poll.
                if (pipelineStatus.getStatus().equals(PipeLineStatus.Running.name())) {
                    Boolean thisStageFinish = Boolean.FALSE;
                    // Only the stage whose step equals onlineStep is examined, starting at 1;
                    // stage 1 is never started by this code, only waited on.
                    for (GetPipelineRunResponseBody.GetPipelineRunResponseBodyPipelineStages stage : pipelineStatus.getStages()) {
                        if (!stage.getStep().equals(onlineStep)) {
                            continue;
                        }
                        if (stage.getStatus().equals(PipeLineStatus.Success.name())) {
                            thisStageFinish = Boolean.TRUE;
                            log.info("pipeline: " + pipelineId + " - stage: " + stage.getCode() + " finish");
                            break;
                        }
                    }
                    // Once the current stage reaches Success, onlineStep advances and the stage
                    // with the new step is started if it is still Init. onlineStep advances even
                    // when no Init stage matches, and later passes then wait for that step's
                    // Success. For example, with stage 1 Success and stage 2 Init, stage 2 is
                    // executed now and stage 3 is started on the pass that first sees stage 2
                    // succeed.
                    if (thisStageFinish) {
                        onlineStep++;
                        for (GetPipelineRunResponseBody.GetPipelineRunResponseBodyPipelineStages stage : pipelineStatus.getStages()) {
                            if (!stage.getStep().equals(onlineStep)) {
                                continue;
                            }
                            if (stage.getStatus().equals(PipeLineStatus.Init.name())) {
                                // The success flag returned by execPipelineRunStage is not read;
                                // progress is judged only from later status polls.
                                execPipelineRunStage(projectId, pipelineId, stage.getCode());
                                break;
                            }
                        }
                    }
                } else if (pipelineStatus.getStatus().equals(PipeLineStatus.Success.name())) {
                    log.info("pipeline: " + pipelineId + " - finish");
                    return PipeLineStatus.Success;
                } else if (pipelineStatus.getStatus().equals(PipeLineStatus.Fail.name())) {
                    log.info("pipeline: " + pipelineId + " - fail： " + pipelineStatus.getMessage());
                    return PipeLineStatus.Fail;
                } else if (pipelineStatus.getStatus().equals(PipeLineStatus.Termination.name())) {
                    log.info("pipeline: " + pipelineId + " - termination");
                    return PipeLineStatus.Termination;
                } else if (pipelineStatus.getStatus().equals(PipeLineStatus.Cancel.name())) {
                    log.info("pipeline: " + pipelineId + " - cancel");
                    return PipeLineStatus.Cancel;
                }
            }
        } catch (Exception e) {
            // Every failure, including an interrupt during the sleep and the BwmExceptions from
            // the helpers, is rewrapped as a new BwmException that carries only the message.
            throw BwmException.asBwmException(BwmServiceErrorCode.DATA_WORKS_CLIENT_ERROR, e.getMessage());
        }
    }

    /**
     * Starts an Online pipeline run for the given object ids and returns the run id; failure
     * throws a BwmException.
     */
    public String createOnlinePipelineRun(String projectId, List<String> objectIds) {
        final CreatePipelineRunRequest request = new CreatePipelineRunRequest();
        request.setProjectId(Long.parseLong(projectId));
        request.setObjectIds(objectIds);
        request.setType("Online");
        try {
            final CreatePipelineRunResponse response = this.client.createPipelineRun(request);
            return response.getBody().getId();
        } catch (Exception e) {
            throw BwmException.asBwmException(BwmServiceErrorCode.DATA_WORKS_CLIENT_ERROR, e.getMessage());
        }
    }

    /**
     * Reads the current state of one pipeline run, including its stages; onlineWorkflow calls it
     * once per poll.
     */
    public GetPipelineRunResponseBody.GetPipelineRunResponseBodyPipeline getPipelineRun(String projectId, String pipelineId) {
        final GetPipelineRunRequest request = new GetPipelineRunRequest();
        request.setProjectId(Long.parseLong(projectId));
        request.setId(pipelineId);
        try {
            GetPipelineRunResponse response = this.client.getPipelineRun(request);
            return response.getBody().getPipeline();
        } catch (Exception e) {
            throw BwmException.asBwmException(BwmServiceErrorCode.DATA_WORKS_CLIENT_ERROR, e.getMessage());
        }
    }

    /**
     * Starts one stage of a run by its code and returns the service's success flag; failure throws
     * a BwmException.
     */
    public Boolean execPipelineRunStage(String projectId, String id, String code) {
        final ExecPipelineRunStageRequest request = new ExecPipelineRunStageRequest();
        request.setProjectId(Long.parseLong(projectId));
        request.setId(id);
        request.setCode(code);
        try {
            final ExecPipelineRunStageResponse response = this.client.execPipelineRunStage(request);
            return response.getBody().getSuccess();
        } catch (Exception e) {
            throw BwmException.asBwmException(BwmServiceErrorCode.DATA_WORKS_CLIENT_ERROR, e.getMessage());
        }
    }

    /**
     * Collects every publishing run in the project across pages. A failed page throws a
     * BwmException, and an interrupt returns the runs gathered so far.
     */
    public List<ListPipelineRunsResponseBody.ListPipelineRunsResponseBodyPagingInfoPipelineRuns> listPipelineRuns(String projectId) {
        final PageUtil.Paginator paginator = new PageUtil.Paginator();
        paginator.setPageSize(100);
        paginator.setPageNum(1);
        final List<ListPipelineRunsResponseBody.ListPipelineRunsResponseBodyPagingInfoPipelineRuns> result = new ArrayList<>();
        try {
            PageUtil.doPaginate(paginator, (p) -> {
                try {
                    final ListPipelineRunsRequest request = new ListPipelineRunsRequest();
                    request.setProjectId(Long.parseLong(projectId));
                    request.setPageNumber(p.getPageNum());
                    request.setPageSize(p.getPageSize());
                    final ListPipelineRunsResponse response = this.client.listPipelineRuns(request);
                    result.addAll(response.getBody().getPagingInfo().getPipelineRuns());
                    final Integer count = response.getBody().getPagingInfo().getPipelineRuns().size();
                    final PageUtil.PaginateResult<ListPipelineRunsResponseBody.ListPipelineRunsResponseBodyPagingInfoPipelineRuns> paginateResult = new PageUtil.PaginateResult<>();
                    paginateResult.setPageNum(p.getPageNum());
                    paginateResult.setPageSize(p.getPageSize());
                    paginateResult.setData(response.getBody().getPagingInfo().getPipelineRuns());
                    paginateResult.setTotalCount(count);
                    return paginateResult;
                } catch (Exception e) {
                    throw BwmException.asBwmException(BwmServiceErrorCode.DATA_WORKS_CLIENT_ERROR, e.getMessage());
                }
            });
        } catch (InterruptedException e) {
            log.error("listPipelineRuns error", e);
        }
        return result;
    }

    /**
     * Collects every item of one publishing run across pages, with the same error handling as
     * listPipelineRuns.
     */
    public List<ListPipelineRunItemsResponseBody.ListPipelineRunItemsResponseBodyPagingInfoPipelineRunItems> listPipelineRunItems(String projectId, String pipelineRunId) {
        final PageUtil.Paginator paginator = new PageUtil.Paginator();
        paginator.setPageSize(100);
        paginator.setPageNum(1);
        final List<ListPipelineRunItemsResponseBody.ListPipelineRunItemsResponseBodyPagingInfoPipelineRunItems> result = new ArrayList<>();
        try {
            PageUtil.doPaginate(paginator, (p) -> {
                try {
                    final ListPipelineRunItemsRequest request = new ListPipelineRunItemsRequest();
                    request.setProjectId(Long.parseLong(projectId));
                    request.setPipelineRunId(pipelineRunId);
                    request.setPageNumber(p.getPageNum());
                    request.setPageSize(p.getPageSize());
                    final ListPipelineRunItemsResponse response = this.client.listPipelineRunItems(request);
                    result.addAll(response.getBody().getPagingInfo().getPipelineRunItems());
                    final Integer count = response.getBody().getPagingInfo().getPipelineRunItems().size();
                    final PageUtil.PaginateResult<ListPipelineRunItemsResponseBody.ListPipelineRunItemsResponseBodyPagingInfoPipelineRunItems> paginateResult = new PageUtil.PaginateResult<>();
                    paginateResult.setPageNum(p.getPageNum());
                    paginateResult.setPageSize(p.getPageSize());
                    paginateResult.setData(response.getBody().getPagingInfo().getPipelineRunItems());
                    paginateResult.setTotalCount(count);
                    return paginateResult;
                } catch (Exception e) {
                    throw BwmException.asBwmException(BwmServiceErrorCode.DATA_WORKS_CLIENT_ERROR, e.getMessage());
                }
            });
        } catch (InterruptedException e) {
            log.error("listPipelineRuns error", e);
        }
        return result;
    }

    /**
     * Builds one state per object ever published in the project, keyed by item id, recording the
     * latest and the last successful publishing. Every run from listPipelineRuns is expanded with
     * listPipelineRunItems, so this costs one paged item listing per run.
     */
    public Map<Long, PipelineState> listPipelineState(String projectId) {
        final Map<Long, PipelineState> result = new HashMap<>();
        final List<ListPipelineRunsResponseBody.ListPipelineRunsResponseBodyPagingInfoPipelineRuns> pipelineRuns = listPipelineRuns(projectId);
        log.info("工作空间内的发布记录数量："+pipelineRuns.size());
        log.info("正在为Workflow匹配发布流程状态...");
        Integer count = 0;
        for (ListPipelineRunsResponseBody.ListPipelineRunsResponseBodyPagingInfoPipelineRuns pipelineRun : pipelineRuns) {
            count++;
            log.info("获取第({}/{})个发布记录详情：{}", count, pipelineRuns.size(), pipelineRun.getId());
            // The run type is the code of the run's first stage, or an empty string when the run
            // has no stages or the first stage is null.
            String latestPipelineRunType = "";
            try {
                List<ListPipelineRunsResponseBody.ListPipelineRunsResponseBodyPagingInfoPipelineRunsStages> stages =  pipelineRun.getStages();
                if (CollectionUtils.isNotEmpty(stages)) {
                    ListPipelineRunsResponseBody.ListPipelineRunsResponseBodyPagingInfoPipelineRunsStages firstStage = stages.get(0);
                    if (null != firstStage) {
                        latestPipelineRunType = firstStage.getCode();
                    }
                }
                // The lambda below needs an effectively final copy of the run type, hence this
                // second variable.
                String finalLatestPipelineRunType = latestPipelineRunType;
                listPipelineRunItems(projectId, pipelineRun.getId()).forEach(pipelineRunItem ->{
                    // The first run that lists an object creates its state from that item; later
                    // runs only move fields forward by time.
                    if (!result.containsKey(pipelineRunItem.getId())) {
                        final PipelineState pipelineState = new PipelineState();
                        pipelineState.setObjectId(pipelineRunItem.getId());
                        try {
                            // An item type outside ObjectType's names is logged, and the entry is
                            // still kept with objectType left null.
                            pipelineState.setObjectType(ObjectType.valueOf(pipelineRunItem.getType()));
                        } catch (Exception e) {
                            log.warn("在DataWorks发布记录中获取到了未知的发布物种类：" + pipelineRunItem.getType());
                        }
                        pipelineState.setLatestPipelineRunId(pipelineRun.getId());
                        // valueOf throws IllegalArgumentException for a status outside the six
                        // PipeLineStatus names. The half-built state is then never put, and the
                        // run's remaining items are skipped through the catch below.
                        pipelineState.setLatestPipelineRunStatus(PipeLineStatus.valueOf(pipelineRunItem.getStatus()));
                        pipelineState.setLatestPipelineRunCreateTime(pipelineRunItem.getCreateTime());
                        pipelineState.setLatestPipelineRunVersion(pipelineRunItem.getVersion());
                        if (ObjectUtils.equals(pipelineRunItem.getStatus(), PipeLineStatus.Success.name())) {
                            pipelineState.setSuccessPipelineRunId(pipelineRun.getId());
                            pipelineState.setSuccessPipelineRunCreateTime(pipelineRunItem.getCreateTime());
                            pipelineState.setSuccessPipelineRunVersion(pipelineRunItem.getVersion());
                        }
                        // The run type is set only when an entry is created and is not moved when
                        // a newer run is found later.
                        pipelineState.setLatestPipelineRunType(finalLatestPipelineRunType);
                        result.put(pipelineRunItem.getId(), pipelineState);
                    } else {
                        final PipelineState pipelineState = result.get(pipelineRunItem.getId());
                        // The latest fields move only to a strictly newer createTime. Take object
                        // 7, seen in run R1 at time 100 with Fail and then in R2 at time 200 with
                        // Success: latest becomes R2 with Success. If R2 had time 50 instead,
                        // latest stays R1 while the success fields still take R2, because none
                        // were set.
                        if (pipelineRunItem.getCreateTime() > pipelineState.getLatestPipelineRunCreateTime()) {
                            pipelineState.setLatestPipelineRunId(pipelineRun.getId());
                            pipelineState.setLatestPipelineRunStatus(PipeLineStatus.valueOf(pipelineRunItem.getStatus()));
                            pipelineState.setLatestPipelineRunCreateTime(pipelineRunItem.getCreateTime());
                            pipelineState.setLatestPipelineRunVersion(pipelineRunItem.getVersion());
                        }
                        if (ObjectUtils.equals(pipelineRunItem.getStatus(), PipeLineStatus.Success.name())) {
                            // The success fields move only for a Success item that is newer than
                            // the recorded success, or when no success has been recorded yet.
                            if (pipelineState.getSuccessPipelineRunCreateTime() == null
                                    || pipelineRunItem.getCreateTime() > pipelineState.getSuccessPipelineRunCreateTime()) {
                                pipelineState.setSuccessPipelineRunId(pipelineRun.getId());
                                pipelineState.setSuccessPipelineRunCreateTime(pipelineRunItem.getCreateTime());
                                pipelineState.setSuccessPipelineRunVersion(pipelineRunItem.getVersion());
                            }
                        }
                    }
                });
            } catch (Exception ex) {
                // A run whose items cannot be read or mapped is logged and skipped. States built
                // from earlier runs are kept, including any updates already made from this run.
                log.error("listPipelineState pipelineRunId={} error", pipelineRun.getId(), ex);
                continue;
            }

        }
        log.info("工作空间内的发布记录匹配完成");
        return result;
    }

    /**
     * Per-object publishing summary filled by listPipelineState. It is declared as an inner,
     * non-static class, so each instance is tied to an enclosing DwNewideClient and outside code
     * needs one to construct it.
     */
    public class PipelineState {
        private Long objectId;
        private ObjectType objectType;
        /**
         * Run id of the newest item by createTime; the status, time and version fields below
         * belong to that same item.
         */
        private String latestPipelineRunId;
        private PipeLineStatus latestPipelineRunStatus;
        private Long latestPipelineRunCreateTime;
        private Long latestPipelineRunVersion;

        /**
         * The same set of fields for the newest item whose status was Success; all three stay null
         * when the object never succeeded.
         */
        private String successPipelineRunId;
        private Long successPipelineRunCreateTime;
        private Long successPipelineRunVersion;
        /**
         * First stage code of the run that created this entry, or an empty string when that run
         * had no stages.
         */
        private String latestPipelineRunType;

        public Long getObjectId() {
            return objectId;
        }

        public ObjectType getObjectType() {
            return objectType;
        }

        public String getLatestPipelineRunId() {
            return latestPipelineRunId;
        }

        public PipeLineStatus getLatestPipelineRunStatus() {
            return latestPipelineRunStatus;
        }

        public Long getLatestPipelineRunCreateTime() {
            return latestPipelineRunCreateTime;
        }

        public Long getLatestPipelineRunVersion() {
            return latestPipelineRunVersion;
        }

        public String getSuccessPipelineRunId() {
            return successPipelineRunId;
        }

        public Long getSuccessPipelineRunCreateTime() {
            return successPipelineRunCreateTime;
        }

        public Long getSuccessPipelineRunVersion() {
            return successPipelineRunVersion;
        }

        public String getLatestPipelineRunType() {
            return latestPipelineRunType;
        }

        public void setObjectId(final Long objectId) {
            this.objectId = objectId;
        }

        public void setObjectType(final ObjectType objectType) {
            this.objectType = objectType;
        }

        public void setLatestPipelineRunId(final String latestPipelineRunId) {
            this.latestPipelineRunId = latestPipelineRunId;
        }

        public void setLatestPipelineRunStatus(final PipeLineStatus latestPipelineRunStatus) {
            this.latestPipelineRunStatus = latestPipelineRunStatus;
        }

        public void setLatestPipelineRunCreateTime(final Long latestPipelineRunCreateTime) {
            this.latestPipelineRunCreateTime = latestPipelineRunCreateTime;
        }

        public void setLatestPipelineRunVersion(final Long latestPipelineRunVersion) {
            this.latestPipelineRunVersion = latestPipelineRunVersion;
        }

        public void setSuccessPipelineRunId(final String successPipelineRunId) {
            this.successPipelineRunId = successPipelineRunId;
        }

        public void setSuccessPipelineRunCreateTime(final Long successPipelineRunCreateTime) {
            this.successPipelineRunCreateTime = successPipelineRunCreateTime;
        }

        public void setSuccessPipelineRunVersion(final Long successPipelineRunVersion) {
            this.successPipelineRunVersion = successPipelineRunVersion;
        }

        public void setLatestPipelineRunType(final String latestPipelineRunType) {
            this.latestPipelineRunType = latestPipelineRunType;
        }
    }

    /**
     * Written by name into the connection properties JSON under envType by createDataSource.
     */
    public enum EnvType {
        Dev,
        Prod
    }

    /**
     * The constant names double as the status strings the pipeline API returns: onlineWorkflow
     * compares them with name() and listPipelineState maps them with valueOf, so renaming a
     * constant breaks both.
     */
    public enum PipeLineStatus {
        Init,
        Running,
        Success,
        Fail,
        Termination,
        Cancel
    }

    /**
     * Matched by valueOf against pipeline item types in listPipelineState. An item type outside
     * these six names is logged and leaves the state's objectType null.
     */
    public enum ObjectType {
        Node,
        Flow,
        WorkflowDefinition,
        Resource,
        FileResource,
        Function
    }

    /**
     * Sent by name as the data source's connection properties mode, with InstanceMode used when
     * the caller passes none.
     */
    public enum ConnectionPropertiesMode {
        InstanceMode,
        UrlMode
    }

    /**
     * 获取工作流的运行日志
     */
    public String getWorkflowInstanceLogs(String workflowInstanceId) {
        // A failure to read the instance throws a BwmException from getWorkflowInstance; null is
        // returned only when the body or its instance is missing.
        GetWorkflowInstanceResponseBody getWorkflowInstanceResponseBody = getWorkflowInstance(workflowInstanceId);
        if (getWorkflowInstanceResponseBody != null && getWorkflowInstanceResponseBody.getWorkflowInstance() != null) {
            // The instance's project id and business date are turned into strings here and parsed
            // back to Long in listTaskInstances, which limits the task list to this instance.
            List<ListTaskInstancesResponseBody.ListTaskInstancesResponseBodyPagingInfoTaskInstances> taskInstancesList = listTaskInstances(getWorkflowInstanceResponseBody.getWorkflowInstance().getProjectId().toString(),
                    getWorkflowInstanceResponseBody.getWorkflowInstance().getBizDate().toString(), workflowInstanceId);
            Map<String,String> taskInstanceLogMap = new HashMap<String,String>();
            if (CollectionUtils.isNotEmpty(taskInstancesList)) {
                for (ListTaskInstancesResponseBody.ListTaskInstancesResponseBodyPagingInfoTaskInstances taskInstance : taskInstancesList) {
                    // One log request per task instance, made in sequence. Any single failure
                    // throws a BwmException and no partial map is returned.
                    String taskLog = getTaskInstanceLog(taskInstance.getId().toString());
                    String taskName = taskInstance.getTaskName();
                    // Keys are task names, so two tasks with the same name keep only the log read
                    // last.
                    taskInstanceLogMap.put(taskName, taskLog);
                }
            }
            // An instance with no tasks yields the JSON text of an empty map, {}.
            return JSONObject.toJSONString(taskInstanceLogMap);

        }
        return null;
    }

    /**
     * Returns the whole response body for one workflow instance; failure throws a BwmException,
     * and a non-numeric id throws NumberFormatException before the request.
     */
    public GetWorkflowInstanceResponseBody getWorkflowInstance(String workflowInstanceId) {
        final GetWorkflowInstanceRequest request = new GetWorkflowInstanceRequest();
        request.setId(Long.parseLong(workflowInstanceId));
        try {
            GetWorkflowInstanceResponse response = this.client.getWorkflowInstance(request);
            return response.getBody();
        } catch (Exception e) {
            throw BwmException.asBwmException(BwmServiceErrorCode.DATA_WORKS_CLIENT_ERROR, e.getMessage());
        }
    }

    /**
     * Collects every task instance of one workflow instance on one business date, across pages.
     */
    public List<ListTaskInstancesResponseBody.ListTaskInstancesResponseBodyPagingInfoTaskInstances> listTaskInstances(
                                            String projectId, String bizDate, String workflowInstanceId) {
        final PageUtil.Paginator paginator = new PageUtil.Paginator();
        // Pages hold 20 rather than the usual 100. A failed page becomes a BwmException, and an
        // interrupt returns what was gathered so far.
        paginator.setPageSize(20);
        paginator.setPageNum(1);
        final List<ListTaskInstancesResponseBody.ListTaskInstancesResponseBodyPagingInfoTaskInstances> result = new ArrayList<>();
        try {
            PageUtil.doPaginate(paginator, (p) -> {
                try {
                    final ListTaskInstancesRequest request = new ListTaskInstancesRequest();
                    request.setProjectId(Long.parseLong(projectId));
                    request.setBizdate(Long.parseLong(bizDate));
                    request.setWorkflowInstanceId(Long.parseLong(workflowInstanceId));
                    request.setPageNumber(p.getPageNum());
                    request.setPageSize(p.getPageSize());
                    final ListTaskInstancesResponse response = this.client.listTaskInstances(request);
                    result.addAll(response.getBody().getPagingInfo().getTaskInstances());
                    final Integer count = response.getBody().getPagingInfo().getTaskInstances().size();
                    final PageUtil.PaginateResult<ListTaskInstancesResponseBody.ListTaskInstancesResponseBodyPagingInfoTaskInstances> paginateResult = new PageUtil.PaginateResult<>();
                    paginateResult.setPageNum(p.getPageNum());
                    paginateResult.setPageSize(p.getPageSize());
                    paginateResult.setData(response.getBody().getPagingInfo().getTaskInstances());
                    paginateResult.setTotalCount(count);
                    return paginateResult;
                } catch (Exception e) {
                    throw BwmException.asBwmException(BwmServiceErrorCode.DATA_WORKS_CLIENT_ERROR, e.getMessage());
                }
            });
        } catch (InterruptedException e) {
            log.error("listTaskInstances error", e);
        }
        return result;
    }

    /**
     * Returns the body's log text for one task instance and throws a BwmException on failure, so
     * getWorkflowInstanceLogs stops at the first unreadable log.
     */
    public String getTaskInstanceLog(String nodeInstanceId) {
        GetTaskInstanceLogRequest request = new GetTaskInstanceLogRequest();
        request.setId(Long.parseLong(nodeInstanceId));
        try {
            GetTaskInstanceLogResponse response = this.client.getTaskInstanceLog(request);
            return response.getBody().getTaskInstanceLog();
        } catch (Exception e) {
            throw BwmException.asBwmException(BwmServiceErrorCode.DATA_WORKS_CLIENT_ERROR, e.getMessage());
        }

    }

    /**
     * 获取API调用统计
     */
    public Long getApiCallCount() {
        // Read straight from the wrapped client; this class keeps no count of its own.
        return this.client.getApiCallCount();
    }

}
