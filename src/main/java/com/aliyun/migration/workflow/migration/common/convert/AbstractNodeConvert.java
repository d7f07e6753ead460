/*
 * Base class for converters that turn a workflow's nodes into a list of target nodes, with helpers
 * shared by node converters. At construction it parses the task's BwmConfiguration and builds
 * confMap from the self.conf array, keying each rule's settings by its comma-separated nodes
 * string; getNodeConfMap later picks the settings that apply to one node. The helpers walk the
 * workflow's node relations to find parents and children, copy project and workflow fields onto a
 * target node, build EMR job JSON from a node's script, gather file resources, and replace
 * variables in scripts. Only the two-argument constructor sets workflow, and the relation,
 * resource and output helpers read it.
 */
package com.aliyun.migration.workflow.migration.common.convert;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.aliyun.dataworks.common.spec.domain.dw.codemodel.EmrAllocationSpec;
import com.aliyun.dataworks.common.spec.domain.dw.codemodel.EmrCode;
import com.aliyun.dataworks.common.spec.domain.dw.codemodel.EmrJobType;
import com.aliyun.dataworks.common.spec.domain.dw.codemodel.EmrLauncher;
import com.aliyun.dataworks.common.spec.domain.dw.codemodel.EmrProperty;
import com.aliyun.dataworks.common.spec.domain.dw.types.CodeProgramType;
import com.aliyun.dataworks.migrationx.domain.dataworks.utils.NodeUtils;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.teleport.common.element.meta.workflow.RelationPackage;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowFileResource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.workflow.migration.common.convert.utils.ScriptArgsReplace;
import com.aliyun.migration.workflow.migration.common.utils.BwmConfiguration;
import com.aliyun.migration.workflow.migration.common.utils.BwmRegexUtil;
import com.aliyun.migrationx.common.utils.GsonUtils;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public abstract class AbstractNodeConvert extends AbstractConvert<List<WorkflowNode>> {
    private static final Logger log = LoggerFactory.getLogger(AbstractNodeConvert.class);

    protected Workflow workflow;

    protected BwmConfiguration bwmConfiguration;

    /**
     * The self section of the configuration, or an empty map when it is absent.
     */
    protected Map<String, Object> selfConfMap = new HashMap<>();

    /**
     * Maps a rule's raw nodes string, such as "all" or "node_a, node_b", to that rule's settings
     * map; if two rules share the same nodes string, only the later one is kept.
     */
    protected Map<String, Map<String, Object>> confMap = new HashMap<>();

    /**
     * Leaves workflow null, so the helpers that read it must not be called on an instance built
     * this way.
     */
    public AbstractNodeConvert(TaskContext taskContext) {
        super(taskContext);
        BwmConfiguration bwmConfiguration = BwmConfiguration.from(taskContext.getBwmConfiguration());
        this.bwmConfiguration = bwmConfiguration;
        selfConfMap = bwmConfiguration.getMap("self", new HashMap<>());
        // A missing conf entry defaults to the string "[]", which is not a JSONArray, so
        // getConfMap returns an empty map and no node rule applies.
        Object confValue = selfConfMap.getOrDefault("conf", "[]");
        confMap = getConfMap(confValue);
    }

    /**
     * 按 all、节点名称/ID、正则、normal 的顺序匹配节点的配置
     */
    protected Map<String, Object> getNodeConfMap(WorkflowNode node) {
        // Four passes run in priority order: a key list containing "all" matches every node, then
        // an exact name or id, then a regex on the name, then "normal" as the fallback. Within one
        // pass the first hit in HashMap iteration order wins, and that order is unspecified when
        // several rules match.
        if (CollectionUtils.isEmpty(confMap) || Objects.isNull(node)) {
            log.warn("not fond confmap or ndoe is null");
            return new HashMap<>();
        }
        // 尝试匹配all 的
        for (Map.Entry<String, Map<String, Object>> entry : confMap.entrySet()) {
            String key = entry.getKey();

            List<String> keyList = new ArrayList<>();
            // Example: the key " a, ,b " becomes [a, b]; blank pieces are dropped and the rest
            // trimmed, so spaces around commas do not affect matching.
            Arrays.asList(key.split(",")).forEach(x -> {
                if (StringUtils.isNoneBlank(x)) {
                    keyList.add(x.trim());
                }
            });
            Map<String, Object> value = entry.getValue();
            if (keyList.contains("all")) {
                return value;
            }
        }
        // 判断nodename和nodeid
        for (Map.Entry<String, Map<String, Object>> entry : confMap.entrySet()) {
            String key = entry.getKey();
            List<String> keyList = new ArrayList<>();
            Arrays.asList(key.split(",")).forEach(x -> {
                if (StringUtils.isNoneBlank(x)) {
                    keyList.add(x.trim());
                }
            });
            Map<String, Object> value = entry.getValue();
            // The name is checked before the id within the same entry, and a blank name or id
            // never matches.
            if (StringUtils.isNoneBlank(node.getNodeName()) && keyList.contains(node.getNodeName())) {
                return value;
            }
            if (StringUtils.isNoneBlank(node.getNodeId()) && keyList.contains(node.getNodeId())) {
                return value;
            }
        }
        // 判断正则
        for (Map.Entry<String, Map<String, Object>> entry : confMap.entrySet()) {
            String keys = entry.getKey();
            List<String> keyList = new ArrayList<>();
            Arrays.asList(keys.split(",")).forEach(x -> {
                if (StringUtils.isNoneBlank(x)) {
                    keyList.add(x.trim());
                }
            });
            Map<String, Object> value = entry.getValue();
            for (String key : keyList) {
                // Every key piece is tried as a pattern against the node name, including pieces
                // such as "all" or "normal"; BwmRegexUtil decides what counts as a match.
                if (BwmRegexUtil.match(key, node.getNodeName())) {
                    return value;
                }
            }
        }
        // 最后匹配normal
        for (Map.Entry<String, Map<String, Object>> entry : confMap.entrySet()) {
            String key = entry.getKey();
            List<String> keyList = new ArrayList<>();
            Arrays.asList(key.split(",")).forEach(x -> {
                if (StringUtils.isNoneBlank(x)) {
                    keyList.add(x.trim());
                }
            });
            Map<String, Object> value = entry.getValue();
            if (keyList.contains("normal")) {
                return value;
            }
        }

        // When no rule matches, the result is an empty map, so callers such as getNodeType fall
        // back to their own defaults.
        return new HashMap<>();
    }

    private Map<String, Map<String, Object>> getConfMap(Object confValue) {
        Map<String, Map<String, Object>> resConfMap = new HashMap<>();
        if (confValue instanceof JSONArray) {
            JSONArray array = (JSONArray)confValue;
            int size = array.size();
            for (int i = 0; i < size; i++) {
                // Each element must hold a nodes string and a rule object whose settings map is
                // stored. If the rule object is absent, toString fails, and the exception
                // propagates out of the constructor.
                JSONObject jsonObject = array.getJSONObject(i);
                String nodes = jsonObject.getString("nodes");
                JSONObject ruleJsonObject = jsonObject.getJSONObject("rule");
                BwmConfiguration ruleConfiguration = BwmConfiguration.from(ruleJsonObject.toString());
                Map<String, Object> settingsMap = ruleConfiguration.getMap("settings");
                resConfMap.put(nodes, settingsMap);
            }
        }
        return resConfMap;
    }

    /**
     * 填充项目和工作流信息
     *
     * @param tgtworkflowNode
     */
    public void supplyBaseMsg(WorkflowNode tgtworkflowNode) {
        // Does nothing when either the node or the workflow is null, so an instance without a
        // workflow leaves the node's fields unchanged.
        if (Objects.isNull(tgtworkflowNode) || Objects.isNull(workflow)) {
            return;
        }
        tgtworkflowNode.setProjectName(workflow.getProjectName());
        tgtworkflowNode.setProjectId(workflow.getProjectId());
        tgtworkflowNode.setWorkflowId(workflow.getWorkflowId());
        tgtworkflowNode.setWorkflowName(workflow.getWorkflowName());

    }

    /**
     * Parses the configuration the same way as the one-argument constructor, and also keeps the
     * workflow that the relation, resource and output helpers read.
     */
    public AbstractNodeConvert(TaskContext taskContext, Workflow workflow) {
        super(taskContext);
        BwmConfiguration bwmConfiguration = BwmConfiguration.from(taskContext.getBwmConfiguration());
        this.bwmConfiguration = bwmConfiguration;
        selfConfMap = bwmConfiguration.getMap("self", new HashMap<>());
        Object confValue = selfConfMap.getOrDefault("conf", "[]");
        confMap = getConfMap(confValue);
        this.workflow = workflow;
    }

    protected List<String> getParentNodeIds(WorkflowNode workflowNode) {
        List<RelationPackage> nodeRelations = workflow.getNodeRelations();
        if (CollectionUtils.isEmpty(nodeRelations)) {
            return new ArrayList<>();
        }
        // Ids are compared ignoring case. Duplicate relations give duplicate ids, and
        // Stream.toList returns an unmodifiable list.
        return nodeRelations.stream().filter(x -> x.getTo().equalsIgnoreCase(workflowNode.getNodeId()))
                .map(RelationPackage::getFrom).toList();
    }

    protected List<String> getChildrenNodeIds(WorkflowNode workflowNode) {
        List<RelationPackage> nodeRelations = workflow.getNodeRelations();
        if (CollectionUtils.isEmpty(nodeRelations)) {
            return new ArrayList<>();
        }
        return nodeRelations.stream().filter(x -> x.getFrom().equalsIgnoreCase(workflowNode.getNodeId()))
                .map(RelationPackage::getTo).toList();
    }

    protected List<WorkflowNode> getParentNodes(WorkflowNode workflowNode) {
        List<RelationPackage> nodeRelations = workflow.getNodeRelations();
        List<WorkflowNode> workflowNodes = workflow.getWorkflowNodes();
        // Nodes are grouped by id so that relation ends can be resolved to nodes; when ids repeat,
        // the first node in workflow order is used. This lookup is case-sensitive, and because it
        // runs before the empty check, workflowNodes must not be null.
        Map<String, List<WorkflowNode>> nodeIdMap =
                workflowNodes.stream().collect(Collectors.groupingBy(WorkflowNode::getNodeId));
        if (CollectionUtils.isEmpty(nodeRelations) || CollectionUtils.isEmpty(workflowNodes)) {
            return new ArrayList<>();
        }
        // A parent id with no matching node is mapped to null and kept in the result.
        return nodeRelations.stream().filter(x -> x.getTo().equalsIgnoreCase(workflowNode.getNodeId()))
                .map(RelationPackage::getFrom).map(x -> {
                    List<WorkflowNode> nodes = nodeIdMap.get(x);
                    if (CollectionUtils.isEmpty(nodes)) {
                        return null;
                    }
                    return nodes.get(0);
                }).collect(Collectors.toList());
    }

    protected List<WorkflowNode> getChildreNodes(WorkflowNode workflowNode) {
        List<RelationPackage> nodeRelations = workflow.getNodeRelations();
        List<WorkflowNode> workflowNodes = workflow.getWorkflowNodes();
        Map<String, List<WorkflowNode>> nodeIdMap =
                workflowNodes.stream().collect(Collectors.groupingBy(WorkflowNode::getNodeId));
        if (CollectionUtils.isEmpty(nodeRelations) || CollectionUtils.isEmpty(workflowNodes)) {
            return new ArrayList<>();
        }
        // Child ids with no matching node are mapped to null and then dropped by the nonNull
        // filter.
        return nodeRelations.stream().filter(x -> x.getFrom().equalsIgnoreCase(workflowNode.getNodeId()))
                .map(RelationPackage::getTo).map(x -> {
                    List<WorkflowNode> nodes = nodeIdMap.get(x);
                    if (CollectionUtils.isEmpty(nodes)) {
                        return null;
                    }
                    return nodes.get(0);
                }).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * 获取未知类型的节点类型
     *
     * @param workflowNode
     * @return
     */
    protected String getNodeType(WorkflowNode workflowNode) {
        // Reads unknownNodeTypeAs from the node's matched rule and defaults to VIRTUAL; the cast
        // requires the setting to be a string.
        return (String) getNodeConfMap(workflowNode).getOrDefault("workflow.converter.target.unknownNodeTypeAs",
                CodeProgramType.VIRTUAL.name());
    }

    private static CodeProgramType getEmrCodeType(String nodeType) {
        try {
            // valueOf throws on an unknown or null name; the error is logged and EMR_SHELL is
            // returned instead.
            return CodeProgramType.valueOf(nodeType);
        } catch (Exception e) {
            log.error("cur nodetype not int CodeProgramType {}", nodeType);
            return CodeProgramType.EMR_SHELL;
        }
    }

    public static String wfToEmrCode(WorkflowNode node) {
        // emr工作流节点转emr代码模板
        CodeProgramType nodeType = getEmrCodeType(node.getNodeType());
        EmrCode emrCode = new EmrCode();
        emrCode.setName(node.getNodeName());
        emrCode.setDescription("DataWorks Migration");

        EmrLauncher launcher = new EmrLauncher();
        launcher.setAllocationSpec(getDefaultAllocationSpec());
        emrCode.setLauncher(launcher);

        EmrProperty properties = new EmrProperty();
        properties.setArguments(Arrays.asList(node.getScript()));
        properties.setTags(Arrays.asList(node.getNodeName()));
        emrCode.setProperties(properties);

        switch (nodeType) {
            case EMR_HIVE:
                emrCode.setType(EmrJobType.HIVE_SQL);
                return GsonUtils.toJsonString(emrCode);
            case EMR_SHELL:
                emrCode.setType(EmrJobType.SHELL);
                return GsonUtils.toJsonString(emrCode);
            case EMR_IMPALA:
                emrCode.setType(EmrJobType.IMPALA_SQL);
                return GsonUtils.toJsonString(emrCode);
            case EMR_MR:
                emrCode.setType(EmrJobType.MR);
                return GsonUtils.toJsonString(emrCode);
            case EMR_PRESTO:
                emrCode.setType(EmrJobType.PRESTO_SQL);
                return GsonUtils.toJsonString(emrCode);
            case EMR_SPARK:
                emrCode.setType(EmrJobType.SPARK);
                return GsonUtils.toJsonString(emrCode);
            case EMR_SPARK_SHELL:
                emrCode.setType(EmrJobType.SPARK_SHELL);
                return GsonUtils.toJsonString(emrCode);
            case EMR_SPARK_SQL:
                emrCode.setType(EmrJobType.SPARK_SQL);
                return GsonUtils.toJsonString(emrCode);
            case EMR_KYUUBI:
                emrCode.setType(EmrJobType.KYUUBI);
                return GsonUtils.toJsonString(emrCode);
            default:
                return node.getScript();
        }
    }

    private static Map<String, Object> getDefaultAllocationSpec() {
        EmrAllocationSpec allocationSpec = new EmrAllocationSpec();
        // Default launcher resources, all stored as strings: memory 2 * 1024 = 2048, priority 1,
        // one vcore and the queue "default".
        allocationSpec.setMemory(String.valueOf(2 * 1024));
        allocationSpec.setPriority(String.valueOf(1));
        allocationSpec.setVcores(String.valueOf(1));
        allocationSpec.setQueue("default");
        return allocationSpec.toMap();
    }

    protected List<WorkflowFileResource> getAllFileResources() {
        List<WorkflowFileResource> workflowFiles = workflow.getFiles();
        List<WorkflowFileResource> projectFiles = taskContext.getWorkflowProjectPackage().getFiles();
        // Workflow files come first, then project files. Null lists count as empty, and duplicates
        // are not removed.
        return ListUtils.union(ListUtils.emptyIfNull(workflowFiles), ListUtils.emptyIfNull(projectFiles));
    }

    public static EmrCode wfNodeAsEmrCode(WorkflowNode node) {
        try {
            // Non-EMR nodes give null. For EMR nodes the script is parsed as EmrCode JSON, the
            // form wfToEmrCode writes, and a parse failure is logged and also gives null.
            if (!NodeUtils.isEmrNode(node.getNodeType())) {
                return null;
            }
            return GsonUtils.fromJsonString(node.getScript(), EmrCode.class);
        } catch (Exception e) {
            log.error("convert to EmrCode failed code: {}, exception: ", node.getScript(), e);
        }
        return null;
    }

    /**
     * 获取节点的output信息
     *
     * @param nodeId
     * @return
     */
    protected String getDefaultNodeOutput(String nodeId) {
        // Example: project "proj" and node id "n1" give "proj.n1_out".
        return Joiner.on(".").join(workflow.getProjectName(), nodeId + "_out");
    }

    /**
     * 清洗节点脚本中的变量
     *
     * @param node
     * @param workflow
     */
    public void scriptParamRelpace(WorkflowNode node, Workflow workflow) {

        // Blank scripts are left untouched. Replacement uses the node's paramMap and the custom
        // properties of the workflow passed in, not the workflow field, with null as the last
        // argument.
        if (StringUtils.isBlank(node.getScript())) {
            return;
        }

        node.setScript(
                ScriptArgsReplace.replace(node.getScript(), node.getParamMap(), workflow.getCustomProperties(), null));
    }

    public CodeProgramType getCodeProgramType(String nodeType) {
        // A string made only of digits is treated as a numeric type code, and anything else as a
        // type name. A null nodeType throws here, and a digit string too long for an int makes
        // parseInt throw NumberFormatException.
        boolean isNumeric = nodeType.matches("\\d+");

        if (isNumeric) {
            return CodeProgramType.getNodeTypeByCode(Integer.parseInt(nodeType));
        } else {
            return CodeProgramType.getNodeTypeByName(nodeType);
        }
    }
}
