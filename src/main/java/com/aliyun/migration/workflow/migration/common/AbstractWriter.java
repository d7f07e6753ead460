/*
 * Converts a loaded workflow project package into target workflows, nodes, resource files and
 * functions through abstract hooks that subclasses implement, and records each outcome in the task
 * context's StatisticOp. init stores the context and the export path, and getWorkflowPackage reads
 * the package from the writer datasource's source-file-path and caches the copy in the context.
 * write first makes node names unique across every workflow, then writes each workflow on its own
 * so one failure does not stop the rest, and last adds dependencies that cross workflows. Inside a
 * workflow, nodes are handled in topological order so upstream target ids exist before downstream
 * parent lists are built. export writes snapshot and statistic files when a SaaS configuration is
 * present, then deletes the unpacked source folder.
 */
package com.aliyun.migration.workflow.migration.common;

import com.alibaba.cola.dto.SingleResponse;
import com.alibaba.fastjson2.JSONObject;
import com.aliyun.dataworks.common.spec.domain.dw.types.CodeProgramType;
import com.aliyun.dataworks_public20240518.models.CreateResourceFileResponse;
import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.api.context.StatisticOp;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.api.exception.BwmException;
import com.aliyun.migration.api.exception.BwmServiceErrorCode;
import com.aliyun.migration.api.plugin.Writer;
import com.aliyun.migration.teleport.common.element.meta.Datasource;
import com.aliyun.migration.teleport.common.element.meta.workflow.RelationPackage;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowFileResource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowFunctionResource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowProject;
import com.aliyun.migration.workflow.migration.common.bean.BwmNode;
import com.aliyun.migration.workflow.migration.common.config.BwmSaasConfiguration;
import com.aliyun.migration.workflow.migration.common.file.BwmPackageFileOperator;
import com.aliyun.migration.workflow.migration.common.file.BwmPackageSrResultStatisticFileOperator;
import com.aliyun.migration.workflow.migration.common.file.BwmPackageSrSnapshotFileOperator;
import com.aliyun.migration.workflow.migration.common.utils.BwmCommonUtil;
import com.aliyun.migration.workflow.migration.common.utils.BwmConfiguration;
import com.aliyun.migration.workflow.migration.common.utils.BwmJsonUtil;
import com.aliyun.migration.workflow.migration.common.utils.BwmNameValidateUtil;
import com.aliyun.migration.workflow.migration.common.utils.TopoSortUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * 创建抽象writer
 *
 */
public abstract class AbstractWriter extends AbstractPlugin implements Writer {

    private static final Logger log = LoggerFactory.getLogger(AbstractWriter.class);

    /**
     * write() dereferences this field without a null check, so it must already hold a package when
     * write() runs.
     */
    protected WorkflowProjectPackage workflowProjectPackage;//数据包工程


    /**
     * Sets the task context first so every later call on this writer sees it; a missing
     * export-file-path property passes null as the target file package. Returns this so calls can
     * be chained.
     */
    public Writer init(TaskContext taskContext) {
        setTaskContext(taskContext);
        Datasource writerDatasource = taskContext.getWriterDatasource();
        Map<String, String> writerDatasourceProperties = writerDatasource.getProperties();
        String targetFilePath = writerDatasourceProperties.get("export-file-path");
        taskContext.setTargetFilePackage(targetFilePath);
        return this;
    }

    /**
     * 获取数据包工程
     *
     * @return
     */
    @Override
    protected WorkflowProjectPackage getWorkflowPackage() {
        // A package already held by the context is returned as is, so the file is read at most
        // once per context.
        if (Objects.nonNull(taskContext) && Objects.nonNull(taskContext.getWorkflowProjectPackage())) {
            return taskContext.getWorkflowProjectPackage();
        }

        Datasource scheduleDataSource = taskContext.getWriterDatasource();

        // Without a writer datasource the method returns null and caches nothing, so the next call
        // tries again.
        if (Objects.isNull(scheduleDataSource)) {
            return null;
        }
        Map<String, String> properties = scheduleDataSource.getProperties();
        String filePath = properties.get("source-file-path");

        // The extended script folder is passed to the reader only when a non-blank SaaS
        // configuration has a local input read path; otherwise the reader gets null.
        String sqlTransResultFilePath = null;
        if (StringUtils.isNotBlank(taskContext.getSaasConfiguration())) {
            BwmSaasConfiguration bwmSaasConfiguration = JSONObject.parseObject(taskContext.getSaasConfiguration(), BwmSaasConfiguration.class);
            if (bwmSaasConfiguration.getLocal() != null && bwmSaasConfiguration.getLocal().getInputFileReadPath() != null) {
                sqlTransResultFilePath = bwmSaasConfiguration.getLocal().getInputFileReadPath().getMainPackageExtendedScriptFolder();
            }


        }

        WorkflowProjectPackage workflowProjectPackage = BwmPackageFileOperator.readFile(filePath, sqlTransResultFilePath);
        // A package that cannot be read ends the task with WORKFLOW_PACKAGE_NOT_FOUND rather than
        // returning null.
        if (Objects.isNull(workflowProjectPackage)) {
            log.error("get.workflowProjectPackage.error");
            throw BwmException.asBwmException(BwmServiceErrorCode.WORKFLOW_PACKAGE_NOT_FOUND);
        }
        // The context stores the result of deepCopy while this call returns the instance just
        // read; later calls return the stored one through the check above.
        taskContext.setWorkflowProjectPackage(BwmJsonUtil.deepCopy(workflowProjectPackage, WorkflowProjectPackage.class));
        return workflowProjectPackage;

    }

    /**
     * 写出快照及结果统计文件，导出后删除源文件
     *
     * @return
     */
    @Override
    public String export() {
        // Both the source package and the target package, which may be null, are refreshed before
        // any report is written.
        freshPackageBasicInfo(taskContext.getWorkflowProjectPackage());
        freshPackageBasicInfo(taskContext.getTargetWorkflowProjectPackage());

        if (taskContext.getSaasConfiguration() != null) {
            // With a target package, the snapshot and mapping files describe the target and the
            // overview file compares source with target. Without one, the snapshot and mapping
            // describe the source package and no overview file is written. The SaaS configuration
            // is parsed again for each call.
            if (taskContext.getTargetWorkflowProjectPackage() != null) {
                BwmPackageSrSnapshotFileOperator.writeMigrationSrSnapshotFile(taskContext.getTargetWorkflowProjectPackage(), JSONObject.parseObject(taskContext.getSaasConfiguration(), BwmSaasConfiguration.class));
                BwmPackageSrResultStatisticFileOperator.writeMigrationSrResultMappingFile(taskContext.getTargetWorkflowProjectPackage(), taskContext.getStatisticOp(), JSONObject.parseObject(taskContext.getSaasConfiguration(), BwmSaasConfiguration.class));
                BwmPackageSrResultStatisticFileOperator.writeMigrationSrResultMappingOverviewFile(taskContext.getWorkflowProjectPackage(), taskContext.getTargetWorkflowProjectPackage(), taskContext.getStatisticOp(), JSONObject.parseObject(taskContext.getSaasConfiguration(), BwmSaasConfiguration.class));
            } else {
                BwmPackageSrSnapshotFileOperator.writeMigrationSrSnapshotFile(taskContext.getWorkflowProjectPackage(), JSONObject.parseObject(taskContext.getSaasConfiguration(), BwmSaasConfiguration.class));
                BwmPackageSrResultStatisticFileOperator.writeMigrationSrResultMappingFile(taskContext.getWorkflowProjectPackage(), taskContext.getStatisticOp(), JSONObject.parseObject(taskContext.getSaasConfiguration(), BwmSaasConfiguration.class));
            }
        }


        // The parent export runs before the source is deleted, and its result is returned whether
        // or not the deletion works.
        String export = super.export();
        String sourceFilePath = taskContext.getWriterDatasource().getProperties().get("source-file-path");
        if (StringUtils.isNoneBlank(sourceFilePath)) {
            // A trailing .zip is cut off so that the folder beside the archive is deleted:
            // "/data/pkg.zip" leads to deleting "/data/pkg", and the zip itself stays.
            if (sourceFilePath.endsWith(".zip")) {
                sourceFilePath = sourceFilePath.substring(0, sourceFilePath.length() - 4);
            }
            File sourceFile = new File(sourceFilePath);
            if (sourceFile.exists()) {
                try {
                    // forceDelete also removes a directory with all its contents; a failure is
                    // only logged.
                    FileUtils.forceDelete(sourceFile);
                } catch (Exception e) {
                    log.error("delete.source.file.error", e);
                }
            }
        }
        return export;
    }

    /**
     * Normalizes each workflow name and node name, copies the workflow name onto its nodes, and
     * makes node names unique across all workflows, ignoring case. One counter is shared by every
     * name. For nodes "a", "A", "b", "B" in that order the results are a, A_1, b and B_2, because
     * "A" clashes with "a" and takes the counter value 1, and "B" clashes with "b" and takes 2.
     * Workflow names are normalized but are not made unique.
     */
    protected void globalCheckNodeName(List<Workflow> workflowList) {
        if (CollectionUtils.isEmpty(workflowList)) {
            return;
        }
        Set<String> globalNodeNameSet = new HashSet<>();
        AtomicInteger suffixNameCounter = new AtomicInteger(0);
        for (Workflow workflow : workflowList) {
            workflow.setWorkflowName(BwmNameValidateUtil.toValidName(workflow.getWorkflowName()));

            List<WorkflowNode> workflowNodes = workflow.getWorkflowNodes();
            if (CollectionUtils.isEmpty(workflowNodes)) {
                continue;
            }
            for (WorkflowNode workflowNode : workflowNodes) {

                String nodeName = BwmNameValidateUtil.toValidName(workflowNode.getNodeName());
                workflowNode.setNodeName(nodeName);
                workflowNode.setWorkflowName(workflow.getWorkflowName());

                String newNodeName = nodeName;
                // The loop keeps raising the counter until the suffixed name is free, so a clash
                // with a name that is already "a_1" moves on to "a_2". The loop ends because the
                // counter grows and the set is finite.
                while (globalNodeNameSet.contains(newNodeName.toLowerCase(Locale.ROOT))) {
                    newNodeName = nodeName + "_" + suffixNameCounter.incrementAndGet();
                }
                workflowNode.setNodeName(newNodeName);
                // Suffixed names are recorded too, so a later node cannot take one of them.
                globalNodeNameSet.add(newNodeName.toLowerCase(Locale.ROOT));
            }
        }
    }

    /**
     * Applies the same name normalization as globalCheckNodeName but adds no suffixes, so
     * duplicate node names stay.
     */
    protected void globalCheckNodeNameOnlyValidate(List<Workflow> workflowList) {
        if (CollectionUtils.isEmpty(workflowList)) {
            return;
        }
        for (Workflow workflow : workflowList) {
            workflow.setWorkflowName(BwmNameValidateUtil.toValidName(workflow.getWorkflowName()));
            List<WorkflowNode> workflowNodes = workflow.getWorkflowNodes();
            if (CollectionUtils.isEmpty(workflowNodes)) {
                continue;
            }
            for (WorkflowNode workflowNode : workflowNodes) {
                String nodeName = BwmNameValidateUtil.toValidName(workflowNode.getNodeName());
                workflowNode.setNodeName(nodeName);
                workflowNode.setWorkflowName(workflow.getWorkflowName());

            }
        }
    }

    /**
     * Workflow totals are counted before any write, and names are fixed before the first node is
     * created so that targets get their final names. Each workflow's failure is caught and
     * recorded by workflow name, while a success is recorded by workflow id. Returns the project
     * name.
     */
    public String write() {
        WorkflowProjectPackage workflowProjectPackage = this.workflowProjectPackage;
        WorkflowProject workflowProject = workflowProjectPackage.getWorkflowProject();
        List<Workflow> workflowList = workflowProjectPackage.getWorkflowList();
        StatisticOp statisticOp = taskContext.getStatisticOp();


        statisticOp.addWorkflowTotal(workflowList.size());
        globalCheckNodeName(workflowList);
        for (Workflow workflow : workflowList) {


            try {
                writeSingleWorkflow(workflow);
                statisticOp.addWorkflowSuccess(workflow.getWorkflowId());

            } catch (Exception e) {
                log.error("create workflow error project={} workflowname={}", workflowProject.getName(), workflow.getWorkflowName(), e);
                statisticOp.addWorkflowFailure(workflow.getWorkflowName(), e.getMessage());

            }

        }

        // Runs only after every workflow has been written, so nodes in other workflows already
        // carry their target ids.
        supportWorkflowDependency(workflowList);


        return workflowProject.getName();

    }


    /**
     * Handles NODE relations whose two ends are not both in the same workflow, because edges
     * inside a workflow are resolved in writeSingleWorkflow. Both ends must exist somewhere in the
     * package, the upstream node must have a target id, and the downstream node must already have
     * a parent list. That list is set only for nodes reached in writeSingleWorkflow.
     */
    private void supportWorkflowDependency(List<Workflow> workflowList) {


        //补充依赖
        Map<String, WorkflowNode> allNodes = getAllNodes(workflowList);

        for (Workflow workflow : workflowList) {
            List<RelationPackage> nodeRelations = workflow.getNodeRelations();

            List<WorkflowNode> workflowNodes = workflow.getWorkflowNodes();

            Set<String> workflowNodeIds = Optional.ofNullable(workflowNodes).orElse(new ArrayList<>()).stream().map(WorkflowNode::getNodeId).collect(Collectors.toSet());



            ListUtils.emptyIfNull(nodeRelations).forEach(x -> {
                if (!x.getReType().equals(RelationPackage.ReType.NODE)) {
                    return;
                }
                String from = x.getFrom();
                String to = x.getTo();

                if (!workflowNodeIds.contains(from) || !workflowNodeIds.contains(to)) {
                    if (!allNodes.containsKey(from) || !allNodes.containsKey(to)) {
                        log.error("非法依赖，至少一个节点丢失，上游id：{}, 下游id：{}", from, to);
                        return;
                    }
                    WorkflowNode workflowNode = allNodes.get(from);
                    String tNodeId = workflowNode.getTNodeId();
                    WorkflowNode needUpdateNode = allNodes.get(to);
                    if(Objects.isNull(needUpdateNode) || Objects.isNull(tNodeId) || Objects.isNull(needUpdateNode.getParentTargetIds())){
                        return;
                    }
                    List<String> parentTargetIds = needUpdateNode.getParentTargetIds();

                    // For an upstream node in project "p" with target id "101", the downstream
                    // node gains the parent "p.101".
                    parentTargetIds.add(workflowNode.getProjectName() + "." + tNodeId);

                    try {
                        // Calls updateNodeReal directly instead of updateNode, so no statistic is
                        // recorded and no submit follows; errors are only logged.
                        updateNodeReal(needUpdateNode, needUpdateNode.getTNodeId());
                    } catch (Exception e) {
                        log.error("update workflownode lineage error", e);
                    }
                }

            });
        }


    }

    /**
     * Maps source node id to node across all workflows. A duplicate id within one workflow makes
     * toMap throw IllegalStateException, while across workflows the later workflow's node replaces
     * the earlier one through putAll.
     */
    private Map<String, WorkflowNode> getAllNodes(List<Workflow> workflowList) {
        if (CollectionUtils.isEmpty(workflowList)) {
            return new HashMap<>();
        }
        Map<String, WorkflowNode> resMap = new HashMap<>();
        for (Workflow workflow : workflowList) {
            List<WorkflowNode> workflowNodes = workflow.getWorkflowNodes();
            resMap.putAll(Optional.ofNullable(workflowNodes).orElse(new ArrayList<>()).stream().collect(Collectors.toMap(WorkflowNode::getNodeId, x -> x)));
        }
        return resMap;
    }

    /**
     * String.valueOf turns null response data into the text "null" rather than returning null.
     */
    public String writeSingleNode(WorkflowNode workflowNode) {
        SingleResponse<Long> createNodeResp = createNode(workflowNode);
        return String.valueOf(createNodeResp.getData());
    }

    /**
     * Updates the target node named by the node's current target id and counts the result in the
     * node statistics.
     */
    public String updateSingleNode(WorkflowNode workflowNode) {

        SingleResponse<Long> updateNodeResp = updateNode(workflowNode, workflowNode.getTNodeId(), Boolean.TRUE);
        return String.valueOf(updateNodeResp.getData());
    }

    protected abstract void createFolder(String categoryValue, String projectId, String workflowName);

    /**
     * A non-null, non-zero result means the node already exists, and writeSingleWorkflow then
     * updates it instead of creating it.
     */
    protected abstract Long getExistedNode(WorkflowNode workflowNode);

    /**
     * A non-null, non-zero result is reused as the workflow id and skips creation.
     */
    protected abstract Long existWorkflowId(Workflow workflow);

    protected abstract Long createWorkflowBaseReal(Workflow workflow) throws Exception;


    /**
     * A positive result marks the resource as existing, which leads to a skip or to a delete and
     * re-create.
     */
    protected abstract Long existResourceFileId(WorkflowFileResource workflowFileResource, String projectId);

    protected abstract void deleteResourceFile(long projectId, long resourceFileId) throws Exception;

    /**
     * createFiles casts the result to CreateResourceFileResponse and reads its body data as the id
     * to submit.
     */
    protected abstract Object createResourceFileReal(WorkflowFileResource workflowFileResource, String projectId, String workflowName) throws Exception;

    /**
     * createFunction casts the result to Long and uses it as the id to submit.
     */
    protected abstract Object createFunctionReal(WorkflowFunctionResource workflowFunctionResource, String projectId, String workflowName) throws Exception;

    protected abstract Long createNodeReal(WorkflowNode workflowNode) throws Exception;

    /**
     * fieldId is the target node id as text; the returned id is only wrapped in the response.
     */
    protected abstract Long updateNodeReal(WorkflowNode workflowNode, String fieldId) throws Exception;

    /**
     * Shared by node, resource and function submits; each caller decides from configuration
     * whether to call it.
     */
    protected abstract void submitReal(String projectId, String fieldId);


    /**
     * Totals for functions, resources and nodes are added before anything is created, so items
     * that fail are still part of the totals.
     */
    public String writeSingleWorkflow(Workflow workflow) throws Exception {

        if (CollectionUtils.isNotEmpty(workflow.getFunctions())) {
            taskContext.getStatisticOp().addWorkflowFunTotal(workflow.getFunctions().size());
        }

        if (CollectionUtils.isNotEmpty(workflow.getFiles())) {
            taskContext.getStatisticOp().addWorkflowResourceTotal(workflow.getFiles().size());
        }

        if (CollectionUtils.isNotEmpty(workflow.getWorkflowNodes())) {
            taskContext.getStatisticOp().addWorkflowNodeTotal(workflow.getWorkflowNodes().size());
        }


        // 创建工作流
        SingleResponse<Long> workflowBaseResp = createWorkflowBase(workflow);
        // Throwing here lets write() record the workflow as failed; no nodes, files or functions
        // are attempted.
        if (!workflowBaseResp.isSuccess()) {
            throw BwmException.asBwmException(BwmServiceErrorCode.CREATE_WORKFLOW_BASE_FAILED, workflowBaseResp.getErrMessage());
        }
        List<WorkflowNode> workflowNodesInit = workflow.getWorkflowNodes();
        // A workflow with no nodes returns its id at once, so its files and functions are not
        // created.
        if (CollectionUtils.isEmpty(workflowNodesInit)) {
            log.error("当前workflow ： {}  节点为空", workflow.getWorkflowName());
            return workflowBaseResp.getData() == null ? null : String.valueOf(workflowBaseResp.getData());
        }

        // Null entries are dropped before sorting and mapping so they cannot reach getNodeId.
        List<WorkflowNode> workflowNodes = workflowNodesInit.stream().filter(Objects::nonNull).toList();

        //拓扑排序
        List<BwmNode> bwmNodes = TopoSortUtil.getSimpleNodes(workflowNodes);
        // Every relation becomes an edge whatever its type, while supportWorkflowDependency uses
        // only NODE relations.
        List<Pair<String, String>> edges = Optional.ofNullable(workflow.getNodeRelations()).orElse(new ArrayList<>()).stream().map(x -> Pair.of(x.getFrom(), x.getTo())).collect(Collectors.toList());
        List<List<BwmNode>> sortedNodes = TopoSortUtil.topologicalSort(edges, bwmNodes);


        int size = workflowNodes.size();
        AtomicInteger nodeCount = new AtomicInteger(size);
        log.info("当前workflow ： {}  节点总个数为：{}", workflow.getWorkflowName(), nodeCount.get());
        List<WorkflowNode> preWorkflowList = new ArrayList<>();
        // Keys are the node id as text and must match BwmNode ids from the sort; duplicate ids
        // make toMap throw IllegalStateException.
        Map<String, WorkflowNode> nodeMap = workflowNodes.stream().collect(Collectors.toMap(x->String.valueOf(x.getNodeId()), it->it));
        // One failed create or update makes the whole workflow fail at the end, but the remaining
        // nodes are still processed.
        boolean isCreateOrUpdateNode = true;//是否创建或则更新node

        for (List<BwmNode> nodes : sortedNodes) {
            for (BwmNode bwmNode : nodes) {
                WorkflowNode workflowNode = nodeMap.get(bwmNode.getId());
                // Ids from the sort that have no node in this workflow are skipped.
                if (Objects.isNull(workflowNode)) {
                    continue;
                }

                // Parents are taken only from nodes already processed, matched by a relation from
                // that node to the current one with ids compared without case. The result depends
                // on the sort placing each upstream node before its downstream nodes; an upstream
                // node handled later is never added as a parent here.
                List<String> preTNodeIds = ListUtils.emptyIfNull(preWorkflowList).stream()
                        .filter(Objects::nonNull)
                        .filter(x -> {
                            List<RelationPackage> nodeRelations = workflow.getNodeRelations();
                            Set<RelationPackage> preWorkflowNodeRelations = ListUtils.emptyIfNull(nodeRelations).stream().filter(y -> y.getFrom().equalsIgnoreCase(x.getNodeId())).filter(y -> y.getTo().equalsIgnoreCase(bwmNode.getId())).collect(Collectors.toSet());
                            return CollectionUtils.isNotEmpty(preWorkflowNodeRelations);
                        })
                        .map(WorkflowNode::getTNodeId)
                        .collect(Collectors.toList());


                List<String> preTNodeIdsWithProjectId = new ArrayList<>();


                // Each parent target id becomes "projectName.targetId" using the first node in the
                // workflow with that id. For example, "2001" in project "proj" becomes
                // "proj.2001". A null target id left by a failed create matches no node and is
                // dropped.
                preTNodeIds.forEach(preTNodeId -> {
                    workflow.getWorkflowNodes().stream()
                            .filter(x -> x.getTNodeId() != null)
                            .filter(x -> x.getTNodeId().equals(preTNodeId))
                            .findFirst().ifPresent(x ->
                                    preTNodeIdsWithProjectId.add(x.getProjectName() + "." + preTNodeId)

                            );
                });


                // The parent list is replaced for every node, and supportWorkflowDependency later
                // adds cross-workflow parents to this same list.
                workflowNode.setParentTargetIds(preTNodeIdsWithProjectId);
                createFolder(workflowNode.getCategoryValue(), workflowNode.getProjectId(), workflow.getWorkflowName());

                boolean isCreate = false;
                Long existedNodeId = getExistedNode(workflowNode);
                // The target id is set before the update because later parent lookups and the
                // submit read it from the node.
                if (Objects.nonNull(existedNodeId) && existedNodeId != 0L) {
                    workflowNode.setTNodeId(String.valueOf(existedNodeId));
                    SingleResponse<Long> updateResp = updateNode(workflowNode, "" + existedNodeId, Boolean.TRUE);

                    isCreateOrUpdateNode = isCreateOrUpdateNode && updateResp.isSuccess();

                } else {
                    isCreate = true;
                    SingleResponse<Long> createResp = createNode(workflowNode);

                    isCreateOrUpdateNode = isCreateOrUpdateNode && createResp.isSuccess();

                    if (createResp.isSuccess()) {
                        Long dwId = createResp.getData();

                        // DI nodes get a second update with statistics off, so they are not
                        // counted twice; the result of that update is ignored.
                        if (CodeProgramType.DI == BwmCommonUtil.getCodeType(workflowNode.getNodeType()) && dwId > 0) {// DI 类型节点需要二次更新
                            updateNode(workflowNode, "" + dwId, false);
                        }

                        // A failed create leaves the target id unchanged, so downstream nodes will
                        // not find this node as a parent.
                        workflowNode.setTNodeId(String.valueOf(dwId));

                    }


                }
                //创建node后，每次都执行submit


                submit(workflowNode.getProjectId(), workflowNode.getTNodeId());

                log.info("当前workflow ： {} 当前node：{} 是否创建: {}, 是否更新：{} 节点总个数为：{} ,剩余完成个数: {} ", workflow.getWorkflowName(), workflowNode.getNodeName(), isCreate, !isCreate, size, nodeCount.decrementAndGet());

                // Added even after a failure, so later nodes can still look it up; it only gains a
                // parent role if it holds a target id.
                preWorkflowList.add(workflowNode);

            }


        }

        // Files and functions are created after all nodes, and both run even if a node failed.
        // Failures are then reported in a fixed order: node failure first, then function, then
        // resource.
        boolean isCreateResourceSuccess = createFiles(workflow.getFiles(), workflow.getProjectId(), workflow.getWorkflowName());
        boolean isCreateFunction = createFunction(workflow.getFunctions(), workflow.getProjectId(), workflow.getWorkflowName());

        if (!isCreateOrUpdateNode) {
            throw BwmException.asBwmException(BwmServiceErrorCode.NODE_WRITE_FAILED);
        }
        if (!isCreateFunction) {
            throw BwmException.asBwmException(BwmServiceErrorCode.CREATE_FUN_FAILED);
        }
        if (!isCreateResourceSuccess) {
            throw BwmException.asBwmException(BwmServiceErrorCode.CREATE_RESOURCE_FAILED);
        }


        return workflowBaseResp.getData() == null ? null : String.valueOf(workflowBaseResp.getData());
    }


    /**
     * An existing non-zero workflow id is reused; any exception becomes a failed response carrying
     * the error description and message instead of propagating.
     */
    private SingleResponse<Long> createWorkflowBase(Workflow workflow) {
        try {
            Long existWorkflowId = existWorkflowId(workflow);
            if (Objects.nonNull(existWorkflowId) && existWorkflowId != 0L) {
                log.warn("当前workflow ： {} 已存在，跳过创建", workflow.getWorkflowName());
                return SingleResponse.of(existWorkflowId);
            }
            Long workflowBaseReal = createWorkflowBaseReal(workflow);
            return SingleResponse.of(workflowBaseReal);
        } catch (Exception e) {
            log.error("createWorkflowBase error", e);
            return SingleResponse.buildFailure(BwmServiceErrorCode.CREATE_WORKFLOW_BASE_FAILED.getDescription(), e.getMessage());
        }
    }


    /**
     * Returns false only when an item throws; those items are counted as failures and the loop
     * goes on. A missing local file is also counted as a failure but does not change the result.
     * An existing file that is skipped is counted neither as success nor as failure.
     */
    private boolean createFiles(List<WorkflowFileResource> workflowFileResources, String projectId, String workflowName) {

        if (CollectionUtils.isEmpty(workflowFileResources)) {
            return Boolean.TRUE;
        }
        Boolean res = Boolean.TRUE;
        for (WorkflowFileResource workflowFileResource : workflowFileResources) {
            try {
                if (!new File(workflowFileResource.getPath()).exists()) {
                    log.info("本地资源文件丢失： {}", workflowFileResource.getName());
                    taskContext.getStatisticOp().addWorkflowResourceFailure(workflowFileResource.getFileId(), "本地资源文件丢失");
                    continue;
                }

                Long existResourceFileId = existResourceFileId(workflowFileResource, projectId);
                // The re-upload flag is read from the configuration JSON for each file; when it is
                // missing, an existing resource is skipped.
                Boolean resourceReUploadEnable = (Boolean) JSONObject.parseObject(taskContext.getBwmConfiguration()).get("if.resource.existed.update.or.not");
                //资源是否重复上传
                if (existResourceFileId != null && existResourceFileId > 0L) {
                    if (resourceReUploadEnable == null || !resourceReUploadEnable) {
                        log.info("资源文件： {} 已存在，跳过", workflowFileResource.getName());
                        continue;
                    } else {
                        log.info("资源文件： {} 已存在，删除后重建", workflowFileResource.getName());
                        // The existing resource is deleted before it is created again, so a failed
                        // create leaves no resource behind.
                        deleteResourceFile(Long.parseLong(projectId), existResourceFileId);
                        CreateResourceFileResponse response = (CreateResourceFileResponse) createResourceFileReal(workflowFileResource, projectId, workflowName);
                        submitResource(projectId, response.getBody().getData().toString());
                    }
                } else {
                    log.info("资源文件： {} 创建", workflowFileResource.getName());
                    CreateResourceFileResponse response = (CreateResourceFileResponse) createResourceFileReal(workflowFileResource, projectId, workflowName);
                    submitResource(projectId, response.getBody().getData().toString());
                }

                taskContext.getStatisticOp().addWorkflowResourceSuccess(workflowFileResource.getFileId());
            } catch (Exception e) {
                log.error("create File error file={}", workflowFileResource.getName(), e);
                res = Boolean.FALSE;
                taskContext.getStatisticOp().addWorkflowResourceFailure(workflowFileResource.getFileId(), e.getMessage());
            }
        }
        return res;
    }

    /**
     * Each function is created and then submitted, and its success is recorded only after both
     * steps. Any exception, including a null id at toString, marks that function failed and makes
     * the method return false.
     */
    protected boolean createFunction(List<WorkflowFunctionResource> workflowFunctionResources, String projectId, String workflowName) {
        if (CollectionUtils.isEmpty(workflowFunctionResources)) {
            return Boolean.TRUE;
        }
        Boolean res = Boolean.TRUE;
        for (WorkflowFunctionResource workflowFunctionResource : workflowFunctionResources) {
            try {
                Long id = (Long) createFunctionReal(workflowFunctionResource, projectId, workflowName);
                submitUdf(projectId, id.toString());
                taskContext.getStatisticOp().addWorkflowFunSuccess(workflowFunctionResource.getFunctionId());
            } catch (Exception e) {
                log.error("create function error function={}", workflowFunctionResource.getName(), e);
                res = false;
                taskContext.getStatisticOp().addWorkflowFunFailure(workflowFunctionResource.getFunctionId(), e.getMessage());
            }
        }
        return res;
    }


    /**
     * Never throws: the outcome is recorded against the source node id and returned as a response.
     */
    protected SingleResponse<Long> createNode(WorkflowNode workflowNode) {
        try {
            Long nodeId = createNodeReal(workflowNode);
            taskContext.getStatisticOp().addWorkflowNodeSuccess(workflowNode.getNodeId());
            return SingleResponse.of(nodeId);
        } catch (Exception e) {
            log.error("createNodeReal error workflow={} workflownode={}", workflowNode.getWorkflowName(), workflowNode.getNodeName(), e);
            taskContext.getStatisticOp().addWorkflowNodeFailure(workflowNode.getNodeId(), e.getMessage());
            return SingleResponse.buildFailure(BwmServiceErrorCode.NODE_WRITE_FAILED.getDescription(), e.getMessage());
        }
    }


    /**
     * isStatistic is false for the DI second update so one node is not counted twice; exceptions
     * become a NODE_UPDATE_FAILED response.
     */
    private SingleResponse<Long> updateNode(WorkflowNode workflowNode, String fieldId, boolean isStatistic) {
        try {
            Long nodeId = updateNodeReal(workflowNode, fieldId);
            if (isStatistic) {
                taskContext.getStatisticOp().addWorkflowNodeSuccess(workflowNode.getNodeId());
            }
            return SingleResponse.of(nodeId);
        } catch (Exception e) {
            log.error("updateNode error", e);
            if (isStatistic) {
                taskContext.getStatisticOp().addWorkflowNodeFailure(workflowNode.getNodeId(), e.getMessage());
            }
            return SingleResponse.buildFailure(BwmServiceErrorCode.NODE_UPDATE_FAILED.getDescription(), e.getMessage());
        }
    }


    private void submit(String projectId, String fieldId) {
        String bwmConfigurationStr = taskContext.getBwmConfiguration();
        BwmConfiguration fromConf = BwmConfiguration.from(bwmConfigurationStr);
        // workflowAutoDeploy is read from the "conf" object of the configuration; if it is
        // missing, nothing is submitted.
        Boolean isAutoSubmit = ((JSONObject) fromConf.get("conf")).getBoolean("workflowAutoDeploy");//自动发布/上线
        if (isAutoSubmit == null) {
            isAutoSubmit = Boolean.FALSE;
        }
        if (isAutoSubmit) {
            submitReal(projectId, fieldId);
        }
    }


    private void submitResource(String projectId, String fieldId) {
        String bwmConfigurationStr = taskContext.getBwmConfiguration();
        BwmConfiguration fromConf = BwmConfiguration.from(bwmConfigurationStr);
        // Uses getBool with a default of false, so resources are submitted only when
        // resourceAutoCommit is set.
        Boolean isAutoSubmit = fromConf.getBool("resourceAutoCommit", false);//自动发布/上线
        if (isAutoSubmit) {
            submitReal(projectId, fieldId);
        }
    }

    private void submitUdf(String projectId, String fieldId) {
        String bwmConfigurationStr = taskContext.getBwmConfiguration();
        BwmConfiguration fromConf = BwmConfiguration.from(bwmConfigurationStr);
        // Functions are submitted only when functionAutoCommit is set; the default is false.
        Boolean isAutoSubmit = fromConf.getBool("functionAutoCommit", false);//自动发布/上线
        if (isAutoSubmit) {
            submitReal(projectId, fieldId);
        }
    }


    /**
     * Uses the target package when there is one, otherwise the source package, and stores the
     * result in the context as the local xls statistics.
     */
    public StatisticOp makeXlxStatisticOp() {
        WorkflowProjectPackage pkg;
        if (taskContext.getTargetWorkflowProjectPackage() != null) {
            pkg = taskContext.getTargetWorkflowProjectPackage();
        } else {
            pkg = taskContext.getWorkflowProjectPackage();
        }
        StatisticOp statisticOp = super.makeXlxStatisticOp(pkg);
        taskContext.setLocalXlsStatisticOp(statisticOp);
        return statisticOp;
    }


    /**
     * Prints the statistics gathered during write and export.
     */
    public void close() {
        taskContext.getStatisticOp().print();
    }


}
