/*
 * Translates a DataWorks package model into the workflow project package used by the migration
 * converters. convertDwPackage2WorkflowPackage builds the project and its datasources, then walks
 * the source workflows once. For each one it calls convertFileResource, convertFunctions,
 * convertNodes and convertRelation to fill the target workflow. The helpers share no state: each
 * takes a possibly null source list and returns a new list, and the first three keep only the
 * DataWorks-specific subclasses. Node relations are resolved through node names and emitted as
 * pairs of object uuids.
 */
package com.aliyun.migration.workflow.migration.common.convert;

import com.alibaba.fastjson2.JSONObject;
import com.aliyun.dataworks.migrationx.domain.dataworks.objects.entity.DataWorksPackage;
import com.aliyun.dataworks.migrationx.domain.dataworks.objects.entity.Datasource;
import com.aliyun.dataworks.migrationx.domain.dataworks.objects.entity.DwFunction;
import com.aliyun.dataworks.migrationx.domain.dataworks.objects.entity.DwNode;
import com.aliyun.dataworks.migrationx.domain.dataworks.objects.entity.DwProject;
import com.aliyun.dataworks.migrationx.domain.dataworks.objects.entity.DwResource;
import com.aliyun.dataworks.migrationx.domain.dataworks.objects.entity.Function;
import com.aliyun.dataworks.migrationx.domain.dataworks.objects.entity.Node;
import com.aliyun.dataworks.migrationx.domain.dataworks.objects.entity.Resource;
import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.teleport.common.element.meta.workflow.RelationPackage;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowDatasource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowFileResource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowFunctionResource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowProject;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowTrigger;
import com.aliyun.migration.workflow.migration.common.utils.BwmCommonUtil;
import com.aliyun.migration.workflow.migration.common.utils.BwmJsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class DwSpec2WorkflowConvert {

    private static final Logger log = LoggerFactory.getLogger(DwSpec2WorkflowConvert.class);


    /**
     * Returns null, not an empty package, when the package or its project is missing, so callers
     * must check the result.
     */
    public WorkflowProjectPackage convertDwPackage2WorkflowPackage(DataWorksPackage dataWorksPackage) {
        if (Objects.isNull(dataWorksPackage)) {
            return null;
        }
        final DwProject dwProject = dataWorksPackage.getDwProject();
        if (Objects.isNull(dwProject)) {
            return null;
        }
        WorkflowProjectPackage wfPackage = new WorkflowProjectPackage();
        final WorkflowProject workflowProject = new WorkflowProject();
        workflowProject.setName(dwProject.getName());
        List<WorkflowDatasource> workflowDatasourceList = new ArrayList<>();
        final List<Datasource> datasources = Optional.ofNullable(dwProject.getDatasources()).orElse(new ArrayList<>());
        datasources.forEach(datasource -> {
            final WorkflowDatasource workflowDatasource = new WorkflowDatasource();
            workflowDatasource.setName(datasource.getName());
            workflowDatasource.setType(datasource.getType());
            // The source unique key becomes the datasource id, and the connection value is carried
            // only in the custom properties under "connection".
            workflowDatasource.setDatasourceId(datasource.getUniqueKey());
            workflowDatasource.setCustomProperties(new HashMap<>());
            workflowDatasource.getCustomProperties().put("connection", datasource.getConnection());
            workflowDatasourceList.add(workflowDatasource);
        });
        workflowProject.setDatasources(workflowDatasourceList);
        wfPackage.setWorkflowProject(workflowProject);

        List<Workflow> workflows = new ArrayList<>();
        // Workflow names must be unique in the result: a later workflow whose name was already
        // seen is dropped whole, so the first one wins.
        Set<String> wfNameSet = new HashSet<>();
        final List<com.aliyun.dataworks.migrationx.domain.dataworks.objects.entity.Workflow> dwWorkflows = Optional.ofNullable(dwProject.getWorkflows()).orElse(new ArrayList<>());
        dwWorkflows.forEach(workflow -> {
            final String name = workflow.getName();
            if (wfNameSet.contains(name)) {
                return;
            }
            wfNameSet.add(name);
            Workflow wf = new Workflow();
            wf.setProjectId(workflowProject.getProjectId());
            wf.setProjectName(workflowProject.getName());
            wf.setWorkflowName(workflow.getName());
            wf.setOwner(workflow.getOwner());
            //转换resources
            wf.setFiles(convertFileResource(workflow.getResources()));
            //转换parameters
            if (workflow.getParameters() != null) {
                try {
                    // Parameters are a JSON object string. Blank keys and null values are dropped,
                    // and every other value is stored through toString, so {"a":1,"b":null} yields
                    // only a=1.
                    JSONObject parameters = JSONObject.parseObject(workflow.getParameters());
                    if (wf.getParamMap() == null) {
                        wf.setParamMap(new HashMap<>());
                    }
                    parameters.forEach((k,v) -> {
                        if (StringUtils.isNotBlank(k) && Objects.nonNull(v)) {
                            wf.getParamMap().put(k, v.toString());
                        }
                    });
                } catch (Exception e) {
                    // A malformed JSON string only logs the error. The workflow is still converted
                    // and added, keeping whatever entries were put before the failure.
                    log.error("convert parameters error", e);
                }
            }
            wf.setFunctions(convertFunctions(workflow.getFunctions()));
            // convertNodes copies wf's workflow id and name into each node, so wf must be passed
            // in rather than the source workflow.
            wf.setWorkflowNodes(convertNodes(wf, workflow.getNodes()));

            // Relations are derived from the raw source node list, which includes the nodes that
            // convertNodes drops for not being DwNode.
            wf.setNodeRelations(convertRelation(workflow.getNodes()));
            workflows.add(wf);
        });
        wfPackage.setWorkflowList(workflows);

        return wfPackage;
    }

    /**
     * Resources that are not DwResource are skipped. The stored path ends up as the resource's
     * local path, and the whole source resource is kept as JSON under FILE_SOURCE_DATA.
     */
    private List<WorkflowFileResource> convertFileResource(List<Resource> resources) {
        List<WorkflowFileResource> workflowFileResources = new ArrayList<>();
        final List<Resource> resourceList = Optional.ofNullable(resources).orElse(new ArrayList<>());
        resourceList.forEach(x -> {
            if (x instanceof DwResource dwResource) {
                WorkflowFileResource workflowFileResource = new WorkflowFileResource();
                workflowFileResource.setName(x.getName());
                workflowFileResource.setFileType(x.getType());
                workflowFileResource.setPath(x.getPath());
                workflowFileResource.setPath(dwResource.getLocalPath());
                workflowFileResource.setFolder(dwResource.getFolder());
                workflowFileResource.setFileId(dwResource.getDmObjectUuid());
                Map<String, Object> customProperties = new HashMap<>();
                customProperties.put("FILE_SOURCE_DATA", BwmJsonUtil.toJsonString(x));
                workflowFileResource.setCustomProperties(customProperties);
                workflowFileResources.add(workflowFileResource);
            }

        });
        return workflowFileResources;
    }
    private List<RelationPackage> convertRelation(List<Node> nodes) {
        List<RelationPackage> relationPackageList = new ArrayList<>();
        // Groups every node by name so that an input can be resolved to the node that produces it.
        // Every node needs a non-null name, because groupingBy rejects null keys.
        Map<String, List<Node>> nodeNameMap = Optional.ofNullable(nodes).orElse(new ArrayList<>()).stream().collect(Collectors.groupingBy(Node::getName));
        Optional.ofNullable(nodes).orElse(new ArrayList<>()).forEach(x -> {
            x.getInputs().forEach(input -> {
                if (Objects.nonNull(input)) {
                    // The input's data is turned into a task name by BwmCommonUtil and then looked
                    // up in the name map.
                    String taskName = BwmCommonUtil.getTaskNameByInput(input.getData());
                    List<Node> preTasks = nodeNameMap.get(taskName);
                    if (CollectionUtils.isEmpty(preTasks)) {
                        // An input that names no node of this workflow produces no relation, only
                        // a warning.
                        log.warn("not found dw input {}", input);
                        return;
                    }
                    RelationPackage relationPackage = new RelationPackage();
                    // When several nodes share the name, only the first one in source order is
                    // used as the upstream node.
                    final Node preTask = preTasks.get(0);
                    final String dmObjectUuid = preTask.getDmObjectUuid();
                    // Edges run from upstream to downstream: from the producer's uuid to the uuid
                    // of the node that lists the input.
                    relationPackage.setFrom(dmObjectUuid);
                    relationPackage.setTo(x.getDmObjectUuid());
                    relationPackage.setReType(RelationPackage.ReType.NODE);
                    relationPackageList.add(relationPackage);
                }
            });

        });
        return relationPackageList;
    }

    /**
     * Only DwNode entries become workflow nodes. Each keeps its DataWorks uuid as node id, which
     * matches the uuids that convertRelation puts into the relations.
     */
    private List<WorkflowNode> convertNodes(Workflow wf, List<Node> nodes) {
        List<WorkflowNode> workflowNodes = new ArrayList<>();
        final List<Node> nodeList = Optional.ofNullable(nodes).orElse(new ArrayList<>());
        nodeList.forEach(x -> {
            if (x instanceof DwNode dwNode) {
                WorkflowNode workflowNode = new WorkflowNode();
                workflowNode.setNodeId(dwNode.getDmObjectUuid());
                workflowNode.setNodeName(dwNode.getName());
                workflowNode.setWorkflowId(wf.getWorkflowId());
                workflowNode.setWorkflowName(wf.getWorkflowName());
                workflowNode.setCategoryValue(dwNode.getFolder());
                workflowNode.setDescription(dwNode.getDescription());
                workflowNode.setOwner(dwNode.getOwner());
                workflowNode.setNodeType(dwNode.getType());
                workflowNode.setScript(dwNode.getCode());
                workflowNode.setParamMap(BwmCommonUtil.convertMapFromStr(dwNode.getParameter()));
                // The rerun mode is mapped by constant name. The source mode must therefore be
                // non-null and share its name with a WorkflowNode.RerunMode constant, or this line
                // throws.
                workflowNode.setRerunMode(WorkflowNode.RerunMode.valueOf(dwNode.getRerunMode().name()));
                workflowNode.setCategoryValue(dwNode.getFolder());
                workflowNode.setPriority(dwNode.getPriority());

                // The trigger combines the cron expression with the effect window, and both dates
                // are converted to LocalDateTime.
                WorkflowTrigger workflowTrigger = new WorkflowTrigger();
                workflowTrigger.setCron(dwNode.getCronExpress());
                workflowTrigger.setEndTime(BwmCommonUtil.dateToLocalDateTime(dwNode.getEndEffectDate()));
                workflowTrigger.setStartTime(BwmCommonUtil.dateToLocalDateTime(dwNode.getStartEffectDate()));
                workflowNode.setTrigger(workflowTrigger);


                // Custom nodes, matched case-insensitively, also keep their origin text and get
                // the temp type custom.
                if ("custom".equalsIgnoreCase(dwNode.getType())) {
                    workflowNode.setOriginScript(dwNode.getOrigin());
                    workflowNode.setTempType("custom");
                }
                workflowNodes.add(workflowNode);
            }

        });
        return workflowNodes;
    }

    /**
     * Only DwFunction entries are converted. A function type whose text is not exactly a
     * FunctionType constant name makes valueOf throw IllegalArgumentException, and nothing catches
     * it, so the whole package conversion stops.
     */
    private List<WorkflowFunctionResource> convertFunctions(List<Function> functions) {
        List<WorkflowFunctionResource> workflowFunctions = new ArrayList<>();
        final List<Function> functionList = Optional.ofNullable(functions).orElse(new ArrayList<>());
        functionList.forEach(x -> {
            if (x instanceof DwFunction dwFunction) {
                WorkflowFunctionResource functionResource = new WorkflowFunctionResource();
                functionResource.setFunctionId(x.getDmObjectUuid());
                functionResource.setFunctionType(WorkflowFunctionResource.FunctionType.valueOf(x.getFunctionType()));
                functionResource.setName(dwFunction.getName());
                functionResource.setFunctionId(dwFunction.getDmObjectUuid());
                functionResource.setClassName(dwFunction.getClazz());
                functionResource.setEmbeddedCode(dwFunction.getCommand());
                functionResource.setEmbeddedCodeType(dwFunction.getType());
                functionResource.setArgumentsDescription(dwFunction.getArguments());
                functionResource.setReturnValueDescription(dwFunction.getReturnValue());
                functionResource.setUsageDescription(dwFunction.getDescription());
                workflowFunctions.add(functionResource);
            }

        });
        return workflowFunctions;
    }
}
