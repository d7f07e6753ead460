/*
 * Converts a workflow project package read from an exported DataWorks-style source into the target
 * package model, and records totals, successes and failures per item in the task context's
 * statistics. convertSelf stamps project and workflow identity onto the workflows and their nodes.
 * It then either passes the whole package to the factory's default convert, or converts the
 * project and each filter-matching workflow separately. After that it applies configured parameter
 * overrides and converts the package-level files. convertSingleWorkflow swaps each source node for
 * the nodes its convert returns and rebuilds relations as it goes, converts the functions and
 * files not on a blacklist, and then sets the category path and mapped owners.
 */
package com.aliyun.migration.workflow.migration.common;

import com.alibaba.fastjson2.JSONArray;
import com.aliyun.dataworks.migrationx.domain.dataworks.objects.entity.DataWorksPackage;
import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.api.plugin.Converter;
import com.aliyun.migration.teleport.common.element.meta.Datasource;
import com.aliyun.migration.teleport.common.element.meta.workflow.RelationPackage;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowFileResource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowFunctionResource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowProject;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowTrigger;
import com.aliyun.migration.workflow.migration.common.convert.AbstractConvert;
import com.aliyun.migration.workflow.migration.common.convert.AbstractConvertFactory;
import com.aliyun.migration.workflow.migration.common.utils.BwmConfiguration;
import com.aliyun.migration.workflow.migration.common.utils.BwmJsonUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers such as convertAll, rebuildRelation, compactNodeMap and the filter, blacklist and
 * settings fields are not declared here and come from the AbstractConverter parent chain.
 */
public class DataworksConverter extends AbstractConverter {

    private static final Logger log = LoggerFactory.getLogger(DataworksConverter.class);

    @Override
    public AbstractConvertFactory getConvertFactory() {
        // Each call builds a new factory, so no converter state is kept between calls.
        return new AbstractConvertFactory();
    }

    protected DataWorksPackage convertUseMxTransform(String mxConfigFilePath, String sourceFilePath, String targetFilePath) {
        return null;
    }

    @Override
    public Converter init(TaskContext taskContext) throws IOException {
        super.init(taskContext);
        Datasource readerDatasource = taskContext.getReaderDatasource();
        Map<String,String> readerDatasourceProperties = readerDatasource.getProperties();
        // Only the reader's export-file-path property is used as the source path; if the key is
        // absent, sourceFilePath is set to null.
        this.sourceFilePath = readerDatasourceProperties.get("export-file-path");
        return this;
    }

    @Override
    public WorkflowProjectPackage convertUseMx() {
        return null;
    }

    @Override
    public WorkflowProjectPackage convertSelf() {
        WorkflowProjectPackage workflowProjectPackage = this.getWorkflowPackage();
        // With no package there is nothing to convert, so null is returned before the context is
        // touched.
        if (Objects.isNull(workflowProjectPackage)) {
            log.warn("not found flow package");
            return null;
        }
        // The copy goes into the context before the identity stamping and conversion below change
        // the package.
        taskContext.setWorkflowProjectPackage(BwmJsonUtil.deepCopy(workflowProjectPackage, WorkflowProjectPackage.class));
        // Stamping runs only when a project exists. Each node gets the project id and name plus
        // the id and name of the workflow that holds it.
        if (workflowProjectPackage.getWorkflowProject() != null) {
            final String projectId = workflowProjectPackage.getWorkflowProject().getProjectId();
            final String projectName = workflowProjectPackage.getWorkflowProject().getName();
            if (workflowProjectPackage.getWorkflowList() != null) {
                for (Workflow workflow : workflowProjectPackage.getWorkflowList()) {
                    final String workflowId = workflow.getWorkflowId();
                    final String workflowName = workflow.getWorkflowName();
                    workflow.setProjectId(projectId);
                    workflow.setProjectName(projectName);
                    if (workflow.getWorkflowNodes() != null) {
                        for (WorkflowNode workflowNode : workflow.getWorkflowNodes()) {
                            workflowNode.setProjectId(projectId);
                            workflowNode.setProjectName(projectName);
                            workflowNode.setWorkflowId(workflowId);
                            workflowNode.setWorkflowName(workflowName);
                        }
                    }
                }
            }
        }

        // The setting is read as text, so only "true" in any letter case turns on the default
        // path; a missing key gives false.
        boolean isDefaultConvert = Boolean.parseBoolean(
                this.selfConfMap.getOrDefault("if.use.default.convert", false).toString());
        WorkflowProjectPackage targetWorkflowProjectPackage = new WorkflowProjectPackage();
        if (isDefaultConvert) {
            // On this path the whole package goes to one convert, whose result replaces the
            // target; the per-workflow filter below is not applied here.
            targetWorkflowProjectPackage = convertFactory.getDefaultConvert(this.taskContext)
                    .convert(workflowProjectPackage);
        } else {
            WorkflowProject tgtWorkflowProject = convertFactory.getProjectConvert(this.taskContext)
                    .convert(workflowProjectPackage.getWorkflowProject());
            targetWorkflowProjectPackage.setWorkflowProject(tgtWorkflowProject);

            List<Workflow> tgtWorkflows = new ArrayList<>();
            // Workflows that fail filterRuleGroup, or whose conversion returns null, are left out
            // of the target list.
            Optional.ofNullable(workflowProjectPackage.getWorkflowList()).orElse(
                    new ArrayList<>()).forEach(workflow -> {
                if (filterRuleGroup.isMatch(workflow)) {
                    Workflow tgtWorkflow = convertSingleWorkflow(workflow);
                    if (tgtWorkflow != null) {
                        tgtWorkflows.add(tgtWorkflow);
                    }
                }
            });
            targetWorkflowProjectPackage.setWorkflowList(tgtWorkflows);

        }

        // The first pass only overwrites keys that already exist; it never adds them. Example:
        // node params {dt:a, env:b} with setting {dt:X, new:Y} become {dt:X, env:b}.
        Map<String, Object> paramMap = this.getParamMapSetting();
        Map<String, Object> paramValueMapSetting = this.getParamValueMapSetting();
        if (CollectionUtils.isNotEmpty(targetWorkflowProjectPackage.getWorkflowList())) {
            for (Workflow workflow : targetWorkflowProjectPackage.getWorkflowList()) {
                // Workflow-level overrides run only when custom properties hold a "param" entry.
                // They update both that entry, cast to a Map, and the workflow's own paramMap.
                if (workflow.getCustomProperties() != null && workflow.getCustomProperties().containsKey("param")) {
                    paramMap.forEach((key, value) -> {
                        if (((Map) workflow.getCustomProperties().get("param")).containsKey(key)) {
                            ((Map) workflow.getCustomProperties().get("param")).put(key, value);
                        }
                        Map<String, Object> workflowParamMap = workflow.getParamMap();
                        if (null != workflowParamMap && workflowParamMap.containsKey(key)) {
                            workflowParamMap.put(key, value);
                        }
                    });
                }
                if (workflow.getWorkflowNodes() != null && !workflow.getWorkflowNodes().isEmpty()) {
                    for (WorkflowNode workflowNode : workflow.getWorkflowNodes()) {
                        // Node-level overrides do not depend on the workflow's "param" entry; any
                        // node with a non-empty paramMap is updated.
                        if (workflowNode.getParamMap() != null && !workflowNode.getParamMap().isEmpty()) {
                            paramMap.forEach((key, value) -> {
                                if (workflowNode.getParamMap().containsKey(key)) {
                                    workflowNode.getParamMap().put(key, value);
                                }
                            });
                        }
                    }
                }
                // The second pass matches on values, not keys: every entry whose value equals a
                // setting key takes that key's mapped value. It runs after the key pass, so key
                // setting {dt:A} followed by value setting {A:B} leaves dt as B.
                if (workflow.getCustomProperties() != null && workflow.getCustomProperties().containsKey("param")) {
                    paramValueMapSetting.forEach((key, value) -> {
                        Map<String, Object> workflowParamMap = workflow.getParamMap();
                        if (null == workflowParamMap) {
                            return;
                        }
                        workflowParamMap.entrySet().forEach(entry -> {
                            if (key.equals(entry.getValue())) {
                                entry.setValue(value);
                            }
                        });
                    });
                }
                if (workflow.getWorkflowNodes() != null && !workflow.getWorkflowNodes().isEmpty()) {
                    for (WorkflowNode workflowNode : workflow.getWorkflowNodes()) {
                        Map<String, Object> nodeParamMap = workflowNode.getParamMap();
                        if (nodeParamMap != null && !nodeParamMap.isEmpty()) {
                            paramValueMapSetting.forEach((key, value) -> {
                                nodeParamMap.entrySet().forEach(entry -> {
                                    if (key.equals(entry.getValue())) {
                                        entry.setValue(value);
                                    }
                                });
                            });
                            // convertParameterValues runs only after both passes, and the map is
                            // written back to the node.
                            convertParameterValues(nodeParamMap);
                            workflowNode.setParamMap(nodeParamMap);
                        }
                    }
                }
            }
        }

        // Package-level files come from the source package. The target always gets a fresh
        // non-null list, and each convert result is added as it is returned.
        List<WorkflowFileResource> sourceFiles = workflowProjectPackage.getFiles();
        targetWorkflowProjectPackage.setFiles(new ArrayList<>());
        if (CollectionUtils.isNotEmpty(sourceFiles)) {
            for (WorkflowFileResource workflowFileResource : sourceFiles) {
                WorkflowFileResource tgtFile = convertSingleWorkflowFileResource(workflowFileResource);
                targetWorkflowProjectPackage.getFiles().add(tgtFile);
            }
        }

        return targetWorkflowProjectPackage;
    }

    /**
     * Returns null when the workflow convert itself returns null; otherwise the target workflow
     * has its nodes, relations, functions, files, triggers, params, category path and owners
     * filled in.
     */
    public Workflow convertSingleWorkflow(Workflow workflow) {
        log.info("◎[Workflow Convert In Process]: {}", workflow.getWorkflowName());
        Workflow tgtWorkflow = convertAll(this.convertFactory.getWorkflowConvert(this.taskContext), workflow, workflow.getWorkflowId(),
                workflow.getWorkflowName(),
                this.taskContext.getStatisticOp().getWorkflowTotalStatisticOp(),
                this.taskContext.getStatisticOp().getWorkflowSuccessStatisticOp(),
                this.taskContext.getStatisticOp().getWorkflowFailureStatisticOp()
        );
        if (tgtWorkflow != null) {
            List<RelationPackage> relationPackages;
            // If the converted workflow has no relations, the source list (or a new empty one) is
            // set on it. relationPackages is therefore always the target's own list, and
            // rebuildRelation edits it in place.
            if (tgtWorkflow.getNodeRelations() != null) {
                relationPackages = Optional.ofNullable(tgtWorkflow.getNodeRelations()).orElseGet(ArrayList::new);
            } else {
                relationPackages = Optional.ofNullable(workflow.getNodeRelations()).orElseGet(ArrayList::new);
                tgtWorkflow.setNodeRelations(relationPackages);
            }
            // orgRelationPackages starts as a copy of the source relations, so rebuildRelation can
            // compare against the state before each node's rewrite.
            final List<RelationPackage> orgRelationPackages = new ArrayList<>(
                    Optional.ofNullable(workflow.getNodeRelations()).orElseGet(ArrayList::new));
            Optional.ofNullable(workflow.getWorkflowNodes()).orElse(
                    new ArrayList<>()).forEach(workflowNode -> {
                List<WorkflowNode> workflowNodes = tgtWorkflow.getWorkflowNodes();
                List<WorkflowNode> tgtResWorkflowNodes = new ArrayList<>();
                // The target's copy of this node is removed by id before conversion, so the node's
                // convert output takes its place.
                workflowNodes.stream().filter(x -> !x.getNodeId().equals(workflowNode.getNodeId()))
                        .forEach(x -> tgtResWorkflowNodes.add(x));
                tgtWorkflow.setWorkflowNodes(tgtResWorkflowNodes);
                List<WorkflowNode> tgtNodes = null;
                if (filterRuleGroup.isMatch(workflowNode)) {
                    tgtNodes = convertSingleNode(tgtWorkflow, workflowNode);
                }
                // A node that fails the filter or fails to convert stays removed from the target,
                // and its relations are not rebuilt.
                if (tgtNodes == null) {
                    log.warn("Node Convert In process: {} {}", workflow.getWorkflowName(), workflowNode.getNodeName());
                    return;
                }
                compactNodeMap(workflowNode, tgtNodes);
                rebuildRelation(relationPackages, workflowNode, tgtNodes, orgRelationPackages);
                // The snapshot is reset to the relations rewritten so far, so the next node sees
                // the changes made by earlier nodes.
                orgRelationPackages.clear();
                orgRelationPackages.addAll(relationPackages);
                // Converted nodes are de-duplicated against the current target nodes by name and
                // id joined together, e.g. name "load" with id "7" gives "load7". Nodes with a
                // null name are never added.
                Set<String> nodeNameAndIdSets = Optional.ofNullable(tgtWorkflow.getWorkflowNodes())
                        .orElse(new ArrayList<>()).stream()
                        .map(x -> x.getNodeName() + x.getNodeId()).filter(StringUtils::isNoneBlank)
                        .collect(Collectors.toSet());
                Optional.ofNullable(tgtNodes).orElse(new ArrayList<>()).forEach(tgtNode -> {
                    if (Objects.nonNull(tgtNode.getNodeName())
                            && !nodeNameAndIdSets.contains(tgtNode.getNodeName() + tgtNode.getNodeId())) {
                        tgtWorkflow.getWorkflowNodes().add(tgtNode);
                    }
                });
            });
            List<WorkflowFunctionResource> tgtFunctions = new ArrayList<>();
            // Functions are read from the converted workflow. Those whose name or id is on
            // workflowUdfBlackList are dropped before conversion and are not counted in the
            // function statistics.
            Optional.ofNullable(tgtWorkflow.getFunctions()).orElse(new ArrayList<>())
                    .forEach(workflowFunctionResource -> {
                        if (inBlackListOrNot(workflowFunctionResource.getName(), workflowFunctionResource.getFunctionId(),
                                workflowUdfBlackList)) {
                            return;
                        }
                        WorkflowFunctionResource tgtFunction = convertAll(
                                this.convertFactory.getFunctionConvert(taskContext), workflowFunctionResource,
                                workflowFunctionResource.getFunctionId(), workflowFunctionResource.getName(),
                                this.taskContext.getStatisticOp().getWorkflowFunTotalStatisticOp(),
                                this.taskContext.getStatisticOp().getWorkflowFunSuccessStatisticOp(),
                                this.taskContext.getStatisticOp().getWorkflowFunFailureStatisticOp()
                        );
                        tgtFunctions.add(tgtFunction);
                    });
            tgtWorkflow.setFunctions(tgtFunctions);

            List<WorkflowFileResource> tgtFiles = new ArrayList<>();
            // Files go through the same steps as functions, but are checked against
            // workflowResourceBlackList and counted in the resource statistics.
            Optional.ofNullable(tgtWorkflow.getFiles()).orElse(new ArrayList<>()).forEach(workflowFileResource -> {
                if (inBlackListOrNot(workflowFileResource.getName(), workflowFileResource.getFileId(),
                        workflowResourceBlackList)) {
                    return;
                }
                WorkflowFileResource tgtFile = convertAll(this.convertFactory.getFileConvert(taskContext),
                        workflowFileResource, workflowFileResource.getFileId(), workflowFileResource.getName(),
                        this.taskContext.getStatisticOp().getWorkflowResourceTotalStatisticOp(),
                        this.taskContext.getStatisticOp().getWorkflowResourceSuccessStatisticOp(),
                        this.taskContext.getStatisticOp().getWorkflowResourceFailureStatisticOp()
                );
                tgtFiles.add(tgtFile);
            });
            tgtWorkflow.setFiles(tgtFiles);

            Map<String, Object> customProperties = workflow.getCustomProperties();
            convertCustomProperties(customProperties, tgtWorkflow);
            // convertTrigger gets the source trigger list first. setTriggers then places that same
            // source list on the target, replacing any trigger list the call may have set.
            List<WorkflowTrigger> triggers = workflow.getTriggers();
            convertTrigger(triggers, tgtWorkflow);
            tgtWorkflow.setTriggers(triggers);

            convertParam(tgtWorkflow);
        } else {
            return null;
        }

        // The path is the reader datasource name, then the source category, each followed by "/".
        // Runs of slashes are collapsed and one trailing slash is removed. Example: name "ds" with
        // category "a//b" gives "ds/a//b/", then "ds/a/b/", then "ds/a/b". If both are empty the
        // result is "".
        StringBuilder categoryValueSb = new StringBuilder();
        if (StringUtils.isNotEmpty(this.taskContext.getReaderDatasource().getName())) {
            categoryValueSb.append(this.taskContext.getReaderDatasource().getName()).append("/");
        }

        if (StringUtils.isNotEmpty(workflow.getCategoryValue())) {
            categoryValueSb.append(workflow.getCategoryValue()).append("/");
        }
        // 清理路径中的多余斜杠，但保留系统路径的根斜杠
        String cleanedPath = categoryValueSb.toString()
                .replaceAll("/{2,}", "/");

        if (cleanedPath.endsWith("/")) {
            cleanedPath = cleanedPath.substring(0, cleanedPath.length() - 1);
        }
        tgtWorkflow.setCategoryValue(cleanedPath);

        // Owners are replaced only on an exact key match; unmapped owners are kept as they are.
        // The map is rebuilt from configuration on every workflow.
        Map<String, String> ownerMap = this.getOwnerMapping(BwmConfiguration.from(this.taskContext.getBwmConfiguration()));

        if (ownerMap.containsKey(tgtWorkflow.getOwner())) {
            tgtWorkflow.setOwner(ownerMap.get(tgtWorkflow.getOwner()));
        }

        // Node owners are remapped after node replacement, so the nodes produced by conversion are
        // covered too.
        if (!tgtWorkflow.getWorkflowNodes().isEmpty()) {
            for (WorkflowNode workflowNode : tgtWorkflow.getWorkflowNodes()) {
                if (ownerMap.containsKey(workflowNode.getOwner())) {
                    workflowNode.setOwner(ownerMap.get(workflowNode.getOwner()));
                }
            }
        }
        return tgtWorkflow;
    }

    /**
     * Returns the nodes that replace this node, or null when no convert can be obtained or
     * convertAll returns null.
     */
    public List<WorkflowNode> convertSingleNode(Workflow workflow, WorkflowNode workflowNode) {
        log.info("Node Convert In process: {}", workflowNode.getNodeName());
        List<WorkflowNode> needConvertNodes = new ArrayList<>();
        AbstractConvert<List<WorkflowNode>> convert;
        try {
            // When isUserMx is off, every node goes through the node-list convert chosen by its
            // node type.
            if (!this.taskContext.getIsUserMx()) {
                needConvertNodes.add(workflowNode);
                convert = this.convertFactory.getNodeListConvert(workflowNode.getNodeType(), this.taskContext,
                        workflow);
            } else {
                // When isUserMx is on, nodes whose tempType is not "custom" (in any letter case)
                // are returned unchanged as a single-item list, and node statistics are not
                // touched.
                if (!StringUtils.equalsIgnoreCase(workflowNode.getTempType(), "custom")) {
                    needConvertNodes.add(workflowNode);
                    return needConvertNodes;
                }
                // Custom nodes are replaced by the node from getCustomWorkflowNode before the
                // custom convert runs on them.
                needConvertNodes.add(this.getCustomWorkflowNode(workflowNode));
                convert = this.convertFactory.getCustomNodeConvert(this.taskContext, workflowNode, workflow);
            }
        } catch (Exception e) {
            // A failed convert lookup still counts toward the node total and records a failure
            // keyed by id and name joined with "█", so totals stay in line with successes plus
            // failures.
            log.error("get convert error", e);
            this.taskContext.getStatisticOp().getWorkflowNodeTotalStatisticOp().increment(1);
            this.taskContext.getStatisticOp().getWorkflowNodeFailureStatisticOp()
                    .incrementFailedOne(workflowNode.getNodeId() + "█" + workflowNode.getNodeName(), e.getMessage());
            return null;
        }
        // convertAll gets the node ids and statistic counters, and it is the only place that
        // counts lookups that succeed.
        return convertAll(convert, needConvertNodes, workflowNode.getNodeId(), workflowNode.getNodeName(),
                this.taskContext.getStatisticOp().getWorkflowNodeTotalStatisticOp(),
                this.taskContext.getStatisticOp().getWorkflowNodeSuccessStatisticOp(),
                this.taskContext.getStatisticOp().getWorkflowNodeFailureStatisticOp());
    }

    /**
     * Converts one package-level file with the file convert and counts it in the resource
     * statistics.
     */
    public WorkflowFileResource convertSingleWorkflowFileResource(WorkflowFileResource sourceWorkflowFileResource) {
        log.info("File Convert In process: {}", sourceWorkflowFileResource.getName());
        AbstractConvert<WorkflowFileResource> convert = this.convertFactory.getFileConvert(this.taskContext);

        return convertAll(convert, sourceWorkflowFileResource, sourceWorkflowFileResource.getFileId(),
                sourceWorkflowFileResource.getName(),
                this.taskContext.getStatisticOp().getWorkflowResourceTotalStatisticOp(),
                this.taskContext.getStatisticOp().getWorkflowResourceSuccessStatisticOp(),
                this.taskContext.getStatisticOp().getWorkflowResourceFailureStatisticOp());
    }

    /**
     * Returns a source-to-target owner map built from an "owner.map" list of src/tgt pairs. An
     * empty map is returned when the setting is blank or cannot be parsed.
     */
    public Map<String, String> getOwnerMapping(BwmConfiguration bwmConfiguration) {
        String ownerMapJson = null;
        // If a "self" section exists, owner.map is read only from inside it; the top-level key is
        // used only when there is no "self" section.
        if (bwmConfiguration.get("self") != null) {
            ownerMapJson = BwmJsonUtil.toJsonString(bwmConfiguration.getMap("self").get("owner.map"));
        } else {
            ownerMapJson = BwmJsonUtil.toJsonString(bwmConfiguration.get("owner.map"));
        }

        if (StringUtils.isBlank(ownerMapJson)) {
            return new HashMap<>();
        }

        try {
            final List<AbstractConvert.MigrationOwnerMapping> jsonArray = JSONArray.parseArray(ownerMapJson,
                    AbstractConvert.MigrationOwnerMapping.class);
            final HashMap<String, String> ownerMapping = new HashMap<String, String>();
            // When the same src appears more than once, the last pair in the list wins.
            jsonArray.forEach(mapping -> ownerMapping.put(mapping.getSrc(), mapping.getTgt()));
            return ownerMapping;
        } catch (Exception e) {
            // todo: 该处捕获异常时，是配置异常，是否允许继续执行？
            log.warn("Cannot get ownerMapping from config, set default value with empty map.", e);
            // Returning an empty map means no owner is remapped and conversion goes on.
            return new HashMap<String, String>();
        }
    }
}
