/*
 * Base converter plugin that reads a workflow migration package, turns it into a target package
 * through subclass hooks, records per-node statistics and writes result files. init must run
 * first: it reads paths from the reader and writer datasources, loads the "self" configuration
 * section, builds filter rules and blacklists, stores mode flags in the TaskContext and fetches
 * the convert factory. convert then runs convertUseMx or convertSelf depending on the flag set in
 * init, and the protected helpers for parameters, triggers and relation rewiring are called from
 * subclass conversion code. export writes SaaS snapshot and statistic files, delegates to the
 * parent export and then deletes the source paths. Packages, flags and statistics are shared
 * through the TaskContext rather than through fields.
 */
package com.aliyun.migration.workflow.migration.common;

import com.alibaba.cola.dto.SingleResponse;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.aliyun.dataworks.migrationx.domain.dataworks.objects.types.CycleType;
import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.api.context.StatisticOp;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.api.plugin.Converter;
import com.aliyun.migration.teleport.common.element.meta.Datasource;
import com.aliyun.migration.teleport.common.element.meta.workflow.RelationPackage;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowTrigger;
import com.aliyun.migration.workflow.migration.common.config.BwmSaasConfiguration;
import com.aliyun.migration.workflow.migration.common.config.FilterRule;
import com.aliyun.migration.workflow.migration.common.config.FilterRuleGroup;
import com.aliyun.migration.workflow.migration.common.convert.AbstractConvert;
import com.aliyun.migration.workflow.migration.common.convert.AbstractConvertFactory;
import com.aliyun.migration.workflow.migration.common.convert.DefaultParameterValueConverter;
import com.aliyun.migration.workflow.migration.common.convert.ParameterValueConverter;
import com.aliyun.migration.workflow.migration.common.file.BwmPackageFileOperator;
import com.aliyun.migration.workflow.migration.common.file.BwmPackageSrResultStatisticFileOperator;
import com.aliyun.migration.workflow.migration.common.file.BwmPackageSrSnapshotFileOperator;
import com.aliyun.migration.workflow.migration.common.utils.BwmConfiguration;
import com.aliyun.migration.workflow.migration.common.utils.BwmCronExpressUtil;
import com.aliyun.migration.workflow.migration.common.utils.BwmRegexUtil;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * Subclasses supply the factory and the two conversion strategies; the rest of the pipeline state
 * lives in the TaskContext set by init.
 */
public abstract class AbstractConverter extends AbstractPlugin implements Converter {
    private static final Logger log = LoggerFactory.getLogger(AbstractConverter.class);

    /**
     * Taken from the reader datasource property "export-file-path"; null when that property is
     * absent.
     */
    protected String sourceFilePath;
    /**
     * Taken from the writer datasource property "source-file-path" and also stored in the
     * TaskContext as the target package path.
     */
    protected String targetFilePath;

    /**
     * The "self" section of the configuration; readers cast its values to JSONArray, JSONObject,
     * String or Boolean, so a value of another type causes a ClassCastException.
     */
    protected Map<String, Object> selfConfMap;
    /**
     * Rebuilt from scratch by prepareFilterRuleGroup, so it is non-null with a non-null rule list
     * once init has run.
     */
    protected FilterRuleGroup filterRuleGroup;

    /**
     * Both blacklists start empty, so inBlackListOrNot returns false when the matching config key
     * is unset.
     */
    protected List<String> workflowResourceBlackList = new ArrayList<>();
    protected List<String> workflowUdfBlackList = new ArrayList<>();

    /**
     * Cached once at the end of init from getConvertFactory.
     */
    protected AbstractConvertFactory convertFactory;

    /**
     * Called once, at the end of init, after selfConfMap and the mode flags are in place, so
     * implementations may read them.
     */
    public abstract AbstractConvertFactory getConvertFactory();
    /**
     * Order matters: the TaskContext is set first because later steps read it through
     * getTaskContext, and selfConfMap must be loaded before the filter rules and blacklists are
     * built from it. Returns this for chaining.
     */
    @Override
    public Converter init(TaskContext taskContext) throws IOException {
        setTaskContext(taskContext);
        //获取路径参数
        Datasource readerDatasource = taskContext.getReaderDatasource();
        Map<String, String> readerDatasourceProperties = readerDatasource.getProperties();
        // Reader and writer use different property keys for their paths; a missing key leaves the
        // field null without failing init.
        sourceFilePath = readerDatasourceProperties.get("export-file-path");

        Datasource writerDatasource = taskContext.getWriterDatasource();
        Map<String, String> writerDatasourceProperties = writerDatasource.getProperties();
        targetFilePath = writerDatasourceProperties.get("source-file-path");
        taskContext.setTargetFilePackage(targetFilePath);

        BwmConfiguration bwmConfiguration = BwmConfiguration.from(taskContext.getBwmConfiguration());

        // Defaults to an empty map, so later getOrDefault and containsKey calls work when no
        // "self" section is configured.
        this.selfConfMap = bwmConfiguration.getMap("self", new HashMap<>());

        prepareFilterRuleGroup();
        prepareBlackList();
        // Both flags default to false, which selects convertSelf in convert; a configured value
        // must be a Boolean, since a String such as "true" fails the cast.
        Boolean isUseMx = (Boolean)selfConfMap.getOrDefault("if.use.migrationx.before", false);
        Boolean isUseDwNewIdea = (Boolean)selfConfMap.getOrDefault("if.use.dataworks.newidea", false);
        getTaskContext().setIsUserDataWorksFlowSpec(isUseDwNewIdea);
        getTaskContext().setIsUserMx(isUseMx);
        convertFactory = getConvertFactory();
        return this;
    }

    /**
     * Returns the package cached in the TaskContext if there is one; otherwise it reads it from
     * "export-file-path". It returns an empty package instead of null when the path is missing,
     * the file does not exist or the read yields null. A package read here is not stored back into
     * the context.
     */
    @Override
    protected WorkflowProjectPackage getWorkflowPackage() {
        WorkflowProjectPackage workflowProjectPackage = getTaskContext().getWorkflowProjectPackage();

        if (Objects.isNull(workflowProjectPackage)) {
            Datasource readerDatasource = getTaskContext().getReaderDatasource();
            Map<String, String> readerDatasourceProperties = readerDatasource.getProperties();
            String filePath = readerDatasourceProperties.get(
                    "export-file-path"
            );
            // A null property and a nonexistent path are treated alike: a warning and an empty
            // package, not an exception.
            if (filePath==null || !new File(filePath).exists()) {
                log.warn("not found bwm package");
                return new WorkflowProjectPackage();
            }

            String sqlTransResultFilePath = null;

            // The SaaS configuration is optional; only when it has both a local section and an
            // input read path is the extended script folder passed to readFile, otherwise null is
            // passed.
            if (StringUtils.isNotBlank(getTaskContext().getSaasConfiguration())) {
                BwmSaasConfiguration bwmSaasConfiguration = JSONObject.parseObject(getTaskContext().getSaasConfiguration(),
                        BwmSaasConfiguration.class);
                if (bwmSaasConfiguration.getLocal()!=null && bwmSaasConfiguration.getLocal().getInputFileReadPath()!=null) {
                    sqlTransResultFilePath = bwmSaasConfiguration.getLocal().getInputFileReadPath().getMainPackageExtendedScriptFolder();
                }
            }

            workflowProjectPackage = BwmPackageFileOperator.readFile(filePath, sqlTransResultFilePath);
        }
        if (Objects.isNull(workflowProjectPackage)) {
            log.warn("package is null");
            return new WorkflowProjectPackage();
        }

        return workflowProjectPackage;
    }

    /**
     * Replaces any earlier group. Each element of the "filter.rule" array must be a JSONObject; it
     * is serialized back to a JSON string because FilterRule is built from a string.
     */
    protected void prepareFilterRuleGroup() {
        filterRuleGroup = new FilterRuleGroup();
        filterRuleGroup.setFilterRuleList(new ArrayList<>());

        if (selfConfMap.containsKey("filter.rule")) {
            ((JSONArray)selfConfMap.get("filter.rule")).forEach(item -> {
                FilterRule filterRule = new FilterRule(((JSONObject)item).toJSONString());
                filterRuleGroup.getFilterRuleList().add(filterRule);
            });
        }
    }

    protected void prepareBlackList() {
        getBlackList("workflow.resource.black.list", workflowResourceBlackList);
        getBlackList("workflow.udf.black.list", workflowUdfBlackList);
    }

    /**
     * Appends to the given list without clearing it, so calling prepareBlackList twice repeats
     * entries. Entries are split on commas and trimmed, e.g. " a, b ,c" yields "a", "b" and "c"; a
     * blank or missing value adds nothing.
     */
    protected void getBlackList(String blackListName, List<String> blackList) {
        String blackListStr = ((String)selfConfMap.get(blackListName));
        if (StringUtils.isBlank(blackListStr)) {
            return;
        }
        Arrays.asList(blackListStr.split(",")).forEach(x -> {
            blackList.add(x.trim());
        });
    }

    /**
     * Checks in this order: exact id match, exact name match, then every entry used as a pattern
     * against the name through BwmRegexUtil.match. A null or empty list returns false before any
     * check.
     */
    protected Boolean inBlackListOrNot(String name, String id, List<String> blackList) {
        if (blackList == null || blackList.isEmpty()) {
            return false;
        }

        if (id != null) {
            if (blackList.contains(id)){
                return true;
            }
        }

        if (name != null) {
            if (blackList.contains(name)) {
                return true;
            }
        }

        for (String entry : blackList) {
            if (BwmRegexUtil.match(entry, name)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Used only when "if.use.migrationx.before" is true; convert stores its result as the source
     * package and skips statistics initialization.
     */
    public abstract WorkflowProjectPackage convertUseMx();

    // 通用
    public abstract WorkflowProjectPackage convertSelf();

    /**
     * In the self path the result is stored as the target package and every node of every workflow
     * is registered in the statistics with the value 1. Precondition: convertSelf must return a
     * package whose workflow list and each workflow's node list are non-null, or this loop throws.
     */
    @Override
    public WorkflowProjectPackage convert() {
        WorkflowProjectPackage workflowProjectPackage = null;
        if (getTaskContext().getIsUserMx()) {
            workflowProjectPackage = this.convertUseMx();
            getTaskContext().setWorkflowProjectPackage(workflowProjectPackage);
            return workflowProjectPackage;
        }
        WorkflowProjectPackage targetWorkflowProjectPackage = convertSelf();
        getTaskContext().setTargetWorkflowProjectPackage(targetWorkflowProjectPackage);
        // 初始化统计信息
        List<Workflow> workflowList = targetWorkflowProjectPackage.getWorkflowList();
        workflowList.forEach(wf -> {
            wf.getWorkflowNodes().forEach(node ->
                    getTaskContext().getStatisticOp().addWorkflowNodeResult(node.getNodeId(), 1) );
        });
        return targetWorkflowProjectPackage;
    }

    /**
     * 参数转换
     */
    protected void convertParam(Workflow tgtWorkflow) { }

    /**
     * 获取参数值转换器，子类可以重写此方法提供自定义转换器
     *
     * @return 参数值转换器
     */
    protected ParameterValueConverter getParameterValueConverter() {
        // A new default converter instance is created on each call; subclasses override this to
        // change how parameter values are rewritten.
        return new DefaultParameterValueConverter();
    }
    /**
     * 转换参数值中的变量格式
     *
     * @param paramMap 参数映射
     */
    protected void convertParameterValues(Map<String, Object> paramMap) {
        // Rewrites the map in place through entry.setValue; only String values for which
        // needsConversion is true are changed, and other values keep their type and content.
        if (paramMap == null || paramMap.isEmpty()) {
            return;
        }

        // The converter is fetched once per map, not once per entry.
        ParameterValueConverter converter = getParameterValueConverter();

        for (Map.Entry<String, Object> entry : paramMap.entrySet()) {
            if (entry.getValue() instanceof String) {
                String paramValue = (String) entry.getValue();
                if (converter.needsConversion(paramValue)) {
                    String convertedValue = converter.convert(paramValue);
                    entry.setValue(convertedValue);
                }
            }
        }
    }

    /**
     * 默认返回原节点，子类可重写
     */
    protected WorkflowNode getCustomWorkflowNode(WorkflowNode originNode) {
        // Identity hook; overrides may return a different node built from the original.
        return originNode;
    }

    /**
     * 预检
     */
    public SingleResponse<Boolean> check() {
        // Default pre-check that reports success; subclasses can replace it with real validation.
        return SingleResponse.of(Boolean.TRUE);
    }


    /**
     * Copies each entry of customProperties' "param" map into every node's paramMap, overwriting
     * equal keys. This happens only when the flow-spec flag is null or false. The "param" value
     * must be a HashMap because of the cast. A node with an empty or null paramMap receives a
     * fresh HashMap even when nothing is copied.
     */
    protected void convertCustomProperties(Map<String, Object> customProperties, Workflow tgtWorkflow) {
        if (CollectionUtils.isEmpty(customProperties)) {
            return ;
        }
        List<WorkflowNode> workflowNodes = tgtWorkflow.getWorkflowNodes();

        Optional.ofNullable(workflowNodes).orElseGet(ArrayList::new).forEach(x -> {
            if (CollectionUtils.isEmpty(x.getParamMap())) {
                x.setParamMap(new HashMap<>());
            }
            if ((getTaskContext().getIsUserDataWorksFlowSpec() == null ||
                    !getTaskContext().getIsUserDataWorksFlowSpec()) &&
                    customProperties.containsKey("param")) {
                for (String key : ((HashMap<String, String>)customProperties.get("param")).keySet()) {
                    x.getParamMap().put(key, ((HashMap<String, String>)customProperties.get("param")).get(key));
                }
            }
        });
    }

    /**
     * Only the first trigger is used, and it is modified in place. Its cron is converted and its
     * type derived, and that single instance is then shared by every node and set as the
     * workflow's only trigger. List.of makes the workflow's trigger list unmodifiable, so later
     * add calls on it throw UnsupportedOperationException.
     */
    protected void convertTrigger(List<WorkflowTrigger> triggers, Workflow tgtWorkflow) {
        if (CollectionUtils.isEmpty(triggers)) {
            return;
        }
        //沿用原触发器
        WorkflowTrigger workflowTrigger = triggers.get(0);
        // The cron is converted before the cycle type is derived, so parseCronToCycleType sees the
        // converted expression, not the original one.
        workflowTrigger.setCron(convertCrontab(workflowTrigger.getCron()));
        CycleType cycleTypeByCode = CycleType.getCycleTypeByCode(BwmCronExpressUtil.parseCronToCycleType(workflowTrigger.getCron()));
        workflowTrigger.setType(cycleTypeByCode.name());
        List<WorkflowNode> workflowNodes = tgtWorkflow.getWorkflowNodes();

        Optional.ofNullable(workflowNodes).orElseGet(ArrayList::new).forEach(x -> x.setTrigger(workflowTrigger));
        tgtWorkflow.setTriggers(List.of(workflowTrigger));
    }

    /**
     * Converts a Quartz cron expression with BwmCronExpressUtil; on a ParseException it logs the
     * error and returns "day", which convertTrigger then passes on as the cron.
     */
    protected String convertCrontab(String scheduleCrontab) {
        try {
            return BwmCronExpressUtil.quartzCronExpressionToDwCronExpress(scheduleCrontab);
        } catch (ParseException e) {
            log.error("convert quartz cron expression error: ", e);
            return "day";
        }

    }


    /**
     * 包装节点转换
     * */
    protected void compactNodeMap(WorkflowNode workflowNode, List<WorkflowNode> tgtNodes) {
        //记录节点信息
        if (CollectionUtils.isEmpty(tgtNodes)) {
            // With no target nodes a single mapping is recorded that holds only source fields; the
            // workflow name field receives the node's workflow id.
            StatisticOp.NodeMapping nodeMapping = new StatisticOp.NodeMapping();
            nodeMapping.setProjectName(workflowNode.getProjectName());
            nodeMapping.setWorkflowName(workflowNode.getWorkflowId());
            nodeMapping.setSrcNodeId(workflowNode.getNodeId());
            nodeMapping.setSrcNodeName(workflowNode.getNodeName());
            getTaskContext().getStatisticOp().addNodeMap(nodeMapping);

        } else {
            // Otherwise one mapping per target node is recorded, each repeating the same source
            // fields.
            tgtNodes.forEach(x -> {
                StatisticOp.NodeMapping nodeMapping = new StatisticOp.NodeMapping();
                nodeMapping.setProjectName(workflowNode.getProjectName());
                nodeMapping.setWorkflowName(workflowNode.getWorkflowId());
                nodeMapping.setSrcNodeId(workflowNode.getNodeId());
                nodeMapping.setSrcNodeName(workflowNode.getNodeName());
                nodeMapping.setTgtNodeId(x.getNodeId());
                nodeMapping.setTgtNodeName(x.getNodeName());
                getTaskContext().getStatisticOp().addNodeMap(nodeMapping);
            });
        }
    }

    /**
     * Rewires relationPackages in place around a source node that was replaced by tgtNodes.
     * Parents and children are computed from orgRelationPackages, the edges as they were before
     * the replacement, which must be non-null because Optional.of rejects null. Nothing happens
     * when relationPackages is empty.
     */
    protected void rebuildRelation(List<RelationPackage> relationPackages,
                                   WorkflowNode workflowNode,
                                   List<WorkflowNode> tgtNodes,
                                   List<RelationPackage> orgRelationPackages) {
        if (CollectionUtils.isEmpty(relationPackages)) {
            return ;
        }
        // 重新构造关系

        List<RelationPackage> parents = Optional.of(orgRelationPackages)
                .orElse(new ArrayList<>()).stream().filter(
                x -> x.getTo().equals(workflowNode.getNodeId())).collect(Collectors.toList());

        // Children are edges leaving the source node; like parents they come from the original
        // edges, so edges added later are not counted.
        List<RelationPackage> children = Optional.of(orgRelationPackages)
                .orElse(new ArrayList<>()).stream().filter(
                x -> x.getFrom().equals(workflowNode.getNodeId())).collect(Collectors.toList());

        // Dropping the node connects each parent to each child, e.g. P→X, X→B, X→C with no target
        // nodes becomes P→B, P→C. Child edges are removed only inside the parent loop, so a node
        // without parents keeps its outgoing edges.
        if (CollectionUtils.isEmpty(tgtNodes)) {
            // 原来的节点直接清洗掉，变成连通
            Optional.of(parents).orElseGet(ArrayList::new).forEach(relationPackage -> {
                //删除原节点与自己的关系
                relationPackages.remove(relationPackage);
                String from = relationPackage.getFrom();
                Optional.of(children).orElseGet(ArrayList::new).forEach(x -> {
                    relationPackages.remove(x);
                    String to = x.getTo();
                    relationPackages.add(RelationPackage.builder().from(from).to(to).reType(RelationPackage.ReType.NODE).build());
                });
            });
        } else {
            // For the replacement case, relationPackages must already contain the internal edges
            // among the new nodes. Subtracting the original edges leaves exactly those. Example: X
            // replaced by X1→X2 gives [X1→X2], so X1 is a first node and X2 an end node. P→X then
            // becomes P→X1 and X→C becomes X2→C.
            List<WorkflowNode> firstNodes = new ArrayList<>();
            List<WorkflowNode> endNodes = new ArrayList<>();
            //找出新添加节点中的入度和出度为0的节点
            zeroDegreeList(ListUtils.subtract(relationPackages, orgRelationPackages), tgtNodes, firstNodes, endNodes);
            // This runs after the degree calculation so the old edges are dropped only when no
            // target node keeps the source id.
            removeRelationIfTgtNotExist(relationPackages, tgtNodes, workflowNode, parents, children);
            // Each parent is linked to each first node; with two parents and two first nodes this
            // adds four edges.
            for (WorkflowNode firstNode : firstNodes) {
                Optional.of(parents).orElseGet(ArrayList::new).forEach(relationPackage -> {
                    if (relationPackages.contains(relationPackage)) {
                        relationPackages.remove(relationPackage);
                    }
                    String from = relationPackage.getFrom();
                    relationPackages.add(RelationPackage.builder().from(from).to(firstNode.getNodeId()).reType(RelationPackage.ReType.NODE).build());
                });
            }
            // Mirrors the parent step: each end node is linked to each original child.
            for (WorkflowNode endNode : endNodes) {
                Optional.of(children).orElseGet(ArrayList::new).forEach(relationPackage -> {
                    if (relationPackages.contains(relationPackage)) {
                        relationPackages.remove(relationPackage);
                    }
                    String to = relationPackage.getTo();
                    relationPackages.add(RelationPackage.builder().from(endNode.getNodeId()).to(to).reType(RelationPackage.ReType.NODE).build());
                });
            }
        }
    }

    /**
     * Drops the source node's original parent and child edges unless some target node has the same
     * id, compared case-insensitively; when the id is kept, the old edges stay next to the new
     * ones.
     */
    private void removeRelationIfTgtNotExist(List<RelationPackage> relationPackages, List<WorkflowNode> tgtNodes, WorkflowNode workflowNode, List<RelationPackage> parents, List<RelationPackage> children) {
        boolean origIsExist = false;
        for (WorkflowNode tgtNode : tgtNodes) {
            if (tgtNode.getNodeId().equalsIgnoreCase(workflowNode.getNodeId())) {
                origIsExist = true;
                break;
            }
        }
        if (!origIsExist) {
            Optional.of(parents).orElseGet(ArrayList::new).forEach(relationPackage -> {
                //删除原节点与自己的关系
                relationPackages.remove(relationPackage);
            });
            Optional.of(children).orElseGet(ArrayList::new).forEach(relationPackage -> {
                //删除原节点与自己的关系
                relationPackages.remove(relationPackage);
            });
        }

    }

    /**
     * 统计新添加节点中的入度和出度为0的节点
     */
    public void zeroDegreeList(List<RelationPackage> relationPackages,
                               List<WorkflowNode> tgtNodes,
                               List<WorkflowNode> firstNodeList,
                               List<WorkflowNode> endNodeList) {

        // Degrees are counted only over the given relations, including edges to nodes outside
        // tgtNodes. A node without edges lands in both lists, so a single replacement node is both
        // first and end node.
        for (WorkflowNode node : tgtNodes) {
            int inDegree = 0;
            int outDegree = 0;
            for (RelationPackage relation : relationPackages) {
                if (relation.getFrom().equals(node.getNodeId())) {
                    outDegree++;
                }
                if (relation.getTo().equals(node.getNodeId())) {
                    inDegree++;
                }
            }
            if (inDegree == 0) {
                firstNodeList.add(node);
            }

            if (outDegree == 0) {
                endNodeList.add(node);
            }
        }
    }


    /**
     * Appends the relation only if no equal RelationPackage is already present, using the list's
     * contains and therefore equals.
     */
    public void addRelations(List<RelationPackage> relationPackages, RelationPackage relationPackage) {
        if (Objects.isNull(relationPackages)) {
            relationPackages = new ArrayList<>();
        }
        if (!relationPackages.contains(relationPackage)) {
            relationPackages.add(relationPackage);
        }
    }

    /**
     * The total is counted before the attempt. A result increments success, while any Exception is
     * logged, counted as failed with its message, and turned into a null return that callers must
     * handle. Null statistic items are skipped, and identifier is the key used in every counter.
     */
    protected static <T> T convertAll(AbstractConvert<T> convert,
                                      T t,
                                      String identifier,
                                      String name,
                                      StatisticOp.StatisticIterm totalIterm,
                                      StatisticOp.StatisticIterm successIterm,
                                      StatisticOp.StatisticIterm failIterm) {
        if (Objects.nonNull(totalIterm)) {
            totalIterm.incrementOne(identifier);
        }
        try {
            T res = convert.convert(t);
            if (Objects.nonNull(successIterm)) {
                successIterm.incrementOne(identifier);
            }
            return res;
        } catch (Exception e) {
            log.error("convert error identifier={} name={}", identifier, name, e);
            if (Objects.nonNull(failIterm)) {
                failIterm.incrementFailedOne(identifier, e.getMessage());
            }
            return null;
        }
    }

    /**
     * 获取参数配置
     *
     * @return 参数名称映射
     */
    public Map<String, Object> getParamValueMapSetting() {
        // Copies "param.value.map" into a new HashMap; the configured value must be a JSONObject,
        // and an absent key gives an empty map. The copy is shallow, so nested values are shared
        // with the configuration.
        JSONObject paramMapJson = (JSONObject) this.selfConfMap.getOrDefault("param.value.map", null);
        if (paramMapJson!=null) {
            Map<String, Object> paramMap = new HashMap<>();
            for (String key : paramMapJson.keySet()) {
                paramMap.put(key, paramMapJson.get(key));
            }
            return paramMap;
        }
        return new HashMap<>();
    }

    /**
     * Same shallow copy for the "param.map" key.
     */
    public Map<String, Object> getParamMapSetting() {
        JSONObject paramMapJson = (JSONObject) this.selfConfMap.getOrDefault("param.map", null);
        if (paramMapJson!=null) {
            Map<String, Object> paramMap = new HashMap<>();
            for (String key : paramMapJson.keySet()) {
                paramMap.put(key, paramMapJson.get(key));
            }
            return paramMap;
        }
        return new HashMap<>();
    }

    /**
     * Both packages are refreshed first, then the target package is preferred for the statistics
     * and the source package is used only when no target exists; the result is also stored in the
     * TaskContext.
     */
    public StatisticOp makeXlxStatisticOp() {
        freshPackageBasicInfo(getTaskContext().getWorkflowProjectPackage());
        freshPackageBasicInfo(getTaskContext().getTargetWorkflowProjectPackage());

        WorkflowProjectPackage pkg = null;
        if (getTaskContext().getTargetWorkflowProjectPackage() != null) {
            pkg = getTaskContext().getTargetWorkflowProjectPackage();
        } else {
            pkg = getTaskContext().getWorkflowProjectPackage();
        }
        StatisticOp statisticOp = super.makeXlxStatisticOp(pkg);
        getTaskContext().setLocalXlsStatisticOp(statisticOp);
        return statisticOp;
    }

    /**
     * Order: SaaS result files first, then the parent export, then deletion of the source paths.
     * The SaaS configuration is parsed again for each write.
     */
    @Override
    public String export() {
        if (getTaskContext().getSaasConfiguration() != null) {
            // With a target package, the snapshot, the mapping file and an overview comparing
            // source and target are written; otherwise only the snapshot and mapping of the source
            // package are written.
            if (getTaskContext().getTargetWorkflowProjectPackage() != null) {
                BwmPackageSrSnapshotFileOperator.writeMigrationSrSnapshotFile(getTaskContext().getTargetWorkflowProjectPackage(), JSONObject.parseObject(getTaskContext().getSaasConfiguration(),
                        BwmSaasConfiguration.class));
                BwmPackageSrResultStatisticFileOperator.writeMigrationSrResultMappingFile(getTaskContext().getTargetWorkflowProjectPackage(), getTaskContext().getStatisticOp(), JSONObject.parseObject(getTaskContext().getSaasConfiguration(),
                        BwmSaasConfiguration.class)); 
                BwmPackageSrResultStatisticFileOperator.writeMigrationSrResultMappingOverviewFile(getTaskContext().getWorkflowProjectPackage(), getTaskContext().getTargetWorkflowProjectPackage(), getTaskContext().getStatisticOp(), JSONObject.parseObject(getTaskContext().getSaasConfiguration(),
                        BwmSaasConfiguration.class));
            } else {
                BwmPackageSrSnapshotFileOperator.writeMigrationSrSnapshotFile(getTaskContext().getWorkflowProjectPackage(), JSONObject.parseObject(getTaskContext().getSaasConfiguration(),
                        BwmSaasConfiguration.class));
                BwmPackageSrResultStatisticFileOperator.writeMigrationSrResultMappingFile(getTaskContext().getWorkflowProjectPackage(), taskContext.getStatisticOp(), JSONObject.parseObject(getTaskContext().getSaasConfiguration(),
                        BwmSaasConfiguration.class));
            }
        }

        String export = super.export();

        // A ".zip" suffix is stripped before deletion, e.g. "/tmp/pkg.zip" removes "/tmp/pkg" and
        // leaves the archive. forceDelete handles files and directories, and a failure is only
        // logged, so export still returns.
        String sourceFilePath = getTaskContext().getReaderDatasource().getProperties().get("source-file-path");
        if (StringUtils.isNoneBlank(sourceFilePath)) {
            if (sourceFilePath.endsWith(".zip")) {
                sourceFilePath = sourceFilePath.substring(0, sourceFilePath.length() - 4);
            }
            File sourceFile = new File(sourceFilePath);
            if (sourceFile.exists()) {
                try {
                    FileUtils.forceDelete(sourceFile);
                } catch (Exception e) {
                    log.error("delete.source.file.error", e);
                }
            }
        }

        // The same cleanup is repeated for "export-file-path", the path getWorkflowPackage reads
        // from.
        sourceFilePath = getTaskContext().getReaderDatasource().getProperties().get("export-file-path");
        if (StringUtils.isNoneBlank(sourceFilePath)) {
            if (sourceFilePath.endsWith(".zip")) {
                sourceFilePath = sourceFilePath.substring(0, sourceFilePath.length() - 4);
            }
            File sourceFile = new File(sourceFilePath);
            if (sourceFile.exists()) {
                try {
                    FileUtils.forceDelete(sourceFile);
                } catch (Exception e) {
                    log.error("delete.source.file.error", e);
                }
            }
        }

        return export;
    }

    /**
     * Prints the statistics gathered by convert, compactNodeMap and convertAll; the TaskContext
     * must hold a StatisticOp by now.
     */
    @Override
    public void close() {
        getTaskContext().getStatisticOp().print();
    }
}
