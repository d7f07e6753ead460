/*
 * Runs a migration transformer for an Adf, Airflow or DolphinScheduler source as a command-line
 * app, then turns the JSON spec files it writes into a WorkflowProjectPackage. init must run
 * first: it recreates a per-task temp directory, writes the configuration JSON into it and fills
 * in the paths that getCommandApp passes as arguments. convertUseMx runs the transformer when the
 * context marks a user workflow spec, and dealNewMxResult reads its output and rebuilds node
 * inputs from the dependencies. mxTransPair then maps the new ids back to the source package's ids
 * and records statistics. close deletes the temp directory.
 */
package com.aliyun.migration.workflow.migration.common;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.aliyun.dataworks.client.command.CommandApp;
import com.aliyun.dataworks.migrationx.domain.dataworks.objects.entity.DataWorksPackage;
import com.aliyun.dataworks.migrationx.transformer.dataworks.apps.DataWorksAdfTransformerApp;
import com.aliyun.dataworks.migrationx.transformer.dataworks.apps.DataWorksAirflowV2TransformerApp;
import com.aliyun.dataworks.migrationx.transformer.dataworks.apps.DataWorksDolphinschedulerTransformerApp;
import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.api.context.StatisticOp;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.api.exception.BwmException;
import com.aliyun.migration.api.exception.BwmServiceErrorCode;
import com.aliyun.migration.api.plugin.Converter;
import com.aliyun.migration.spec.domain.dataworks.CycleWorkflowSingleSpec;
import com.aliyun.migration.spec.domain.dataworks.common.output.NodeOutputSpec;
import com.aliyun.migration.spec.domain.dataworks.common.output.OutputBatchSpec;
import com.aliyun.migration.spec.domain.dataworks.node.NodeSingleSpec;
import com.aliyun.migration.teleport.common.element.meta.Datasource;
import com.aliyun.migration.teleport.common.element.meta.workflow.RelationPackage;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowProject;
import com.aliyun.migration.workflow.migration.common.convert.AbstractConvert;
import com.aliyun.migration.workflow.migration.common.convert.DwSpec2WorkflowConvert;
import com.aliyun.migration.workflow.migration.common.utils.BwmConfiguration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

@Slf4j
public class DataworksMxConverter extends DataworksConverter {
    // 配置文件信息
    protected String mxConfigStr;
    /**
     * Relative path "data/tmp/<taskId>"; init deletes and recreates it, and close deletes it
     * again.
     */
    protected String tempFilePath;
    /**
     * Absolute path of mx_transform.json inside the temp directory, passed to the transformer as
     * -c or -m.
     */
    protected String mxConfigFilePath;
    /**
     * Taken from the reader datasource property "source-file-path" and passed to the transformer
     * as -s or -d.
     */
    protected String mxSourceFilePath;
    /**
     * Same directory as tempFilePath: the transformer writes into it, and getMxTransform2SpecJson
     * reads every .json file under it.
     */
    protected String mxOutputPath;

    /**
     * A fresh random UUID from each init, so each run gets its own temp directory.
     */
    protected String tempTaskId;

    protected DwSpec2WorkflowConvert dwSpec2WorkflowConvert;

    @Override
    public Converter init(TaskContext taskContext) throws IOException {
        super.init(taskContext);
        Datasource readerDatasource = taskContext.getReaderDatasource();
        Map<String, String> readerDatasourceProperties = readerDatasource.getProperties();
        mxSourceFilePath = readerDatasourceProperties.get("source-file-path");
        // Overwrites the context's task id with the UUID, and the temp path below is built from
        // it, so later readers of the context see the same id.
        tempTaskId = UUID.randomUUID().toString();
        taskContext.setTaskId(tempTaskId);
        // 临时目录
        tempFilePath = "data/tmp/" + taskContext.getTaskId();
        // 最终输出结果目录
        mxOutputPath = tempFilePath;
        File tempFile = new File(tempFilePath);
        // deleteDirectory clears any leftovers and does nothing if the directory is absent; the
        // two mkdir calls create data/tmp and then the task directory.
        FileUtils.deleteDirectory(tempFile);
        FileUtils.forceMkdirParent(tempFile);
        FileUtils.forceMkdir(tempFile);

        BwmConfiguration bwmConfiguration = BwmConfiguration.from(taskContext.getBwmConfiguration());
        // The "conf" key defaults to "{}", so the config file always exists and holds at least an
        // empty JSON object.
        mxConfigStr = bwmConfiguration.getString("conf", "{}");

        // mxConfigFilePath
        File mxConfigFile = new File(tempFile, "mx_transform.json");
        // The config file sits in the output directory, so getAllFileContent also collects it
        // under the key "mx_transform"; dealNewMxResult skips it unless it carries a "spec" key.
        FileUtils.writeStringToFile(mxConfigFile, mxConfigStr, StandardCharsets.UTF_8);
        mxConfigFilePath = mxConfigFile.getAbsolutePath();
        return this;
    }

    @Override
    protected DataWorksPackage convertUseMxTransform(String mxConfigFilePath, String sourceFilePath, String targetFilePath) {
        // Always null in this class, so the one-step branch of convertUseMx logs an error and
        // returns null unless a subclass overrides this.
        return null;
    }

    @Override
    public WorkflowProjectPackage convertUseMx() {
        // 如果是用户自定义规则的工作流，则直接执行分步mx转换
        if (taskContext.getIsUserDataWorksFlowSpec()) {
            // getCommandApp throws BwmException for unsupported source types instead of returning
            // a pair.
            Pair<CommandApp, String[]> transformerAppAndArgs = this.getCommandApp();
            if (Objects.isNull(transformerAppAndArgs)) {
                return null;
            }

            CommandApp commandApp = transformerAppAndArgs.getLeft();
            String[] args = transformerAppAndArgs.getRight();

            try {
                // The transformer writes its spec files into mxOutputPath; any exception is
                // wrapped so the caller sees a failure rather than a half-read result.
                commandApp.run(args);
            } catch (Exception e) {
                log.info("user migrationx convert error ", e);
                throw new RuntimeException(e);
            }

            return this.dealNewMxResult();
        }

        // 一键转换
        DataWorksPackage dataWorksPackage = this.convertUseMxTransform(mxConfigFilePath, sourceFilePath, targetFilePath);
        if (Objects.isNull(dataWorksPackage)) {
            log.error("convert user mx res is null");
            return null;
        }
        // 工作流转换
        return dwSpec2WorkflowConvert.convertDwPackage2WorkflowPackage(dataWorksPackage);
    }

    /**
     * Chooses the transformer from the reader datasource type. The version comes from the
     * datasource, or else from its "version" property. Adf and DolphinScheduler take "-c config -s
     * source -t target", while Airflow takes "-d source -o output -m config". For example, an
     * Airflow source yields DataWorksAirflowV2TransformerApp with mxSourceFilePath after -d.
     */
    protected Pair<CommandApp, String[]> getCommandApp() {
        Datasource readerDatasource = taskContext.getReaderDatasource();
        Datasource.Type type = readerDatasource.getType();
        String version = readerDatasource.getVersion();
        if (version == null && readerDatasource.getProperties().containsKey("version")) {
            version = readerDatasource.getProperties().get("version");
        }

        CommandApp transformerApp = null;
        String[] args = null;
        // Checked before the switch because switching on a null enum throws NullPointerException.
        if (type == null) {
            log.error("not support this convert by mx");
            throw BwmException.asBwmException(BwmServiceErrorCode.NOT_SUPPORTED, type + " not supoprt convert by mx");
        }
        switch (type) {
            case Adf:
                transformerApp = new DataWorksAdfTransformerApp();
                args = new String[] {"-c", mxConfigFilePath, "-s", mxSourceFilePath, "-t", mxOutputPath};
                break;
            case Airflow:
                transformerApp = new DataWorksAirflowV2TransformerApp();
                args = new String[] {"-d", mxSourceFilePath, "-o", mxOutputPath, "-m", mxConfigFilePath};
                break;
            case DolphinScheduler:
                if (version == null) {
                    log.error("not support this convert by mx {} {}", type, version);
                    throw BwmException.asBwmException(BwmServiceErrorCode.NOT_SUPPORTED, type + " not supoprt convert by mx");
                }
                // Only versions 3.2.0, 2.0.0 and 1.3.9 are accepted; for example "3.1.0" falls to
                // default and throws NOT_SUPPORTED, as does a missing version.
                switch (version) {
                    case "3.2.0":
                    case "2.0.0":
                    case "1.3.9":
                        transformerApp = new DataWorksDolphinschedulerTransformerApp();
                        args = new String[] {"-c", mxConfigFilePath, "-s", mxSourceFilePath, "-t", mxOutputPath};
                        break;
                    default:
                        log.error("not support this convert by mx {} {}", type, version);
                        throw BwmException.asBwmException(BwmServiceErrorCode.NOT_SUPPORTED, type + " not supoprt convert by mx");
                }
                break;
            default:
                log.error("not support this convert by mx");
                throw BwmException.asBwmException(BwmServiceErrorCode.NOT_SUPPORTED, type + " not supoprt convert by mx");
        }
        return Pair.of(transformerApp, args);
    }

    @Override
    public List<WorkflowNode> convertSingleNode(Workflow workflow, WorkflowNode workflowNode) {
        log.info("◎[Node Convert In process]: {}", workflowNode.getNodeName());
        List<WorkflowNode> needConvertNodes = new ArrayList<>();
        AbstractConvert<List<WorkflowNode>> convert;
        try {
            if (!BooleanUtils.isTrue(taskContext.getIsUserMx())) {
                needConvertNodes.add(workflowNode);
                convert = convertFactory.getNodeListConvert(workflowNode.getNodeType(), taskContext, workflow);
            } else {
                // 用户mx模式下只转换自定义节点，其余节点原样返回
                if (!StringUtils.equalsIgnoreCase(workflowNode.getTempType(), "custom")) {
                    needConvertNodes.add(workflowNode);
                    return needConvertNodes;
                }

                needConvertNodes.add(getCustomWorkflowNode(workflowNode));
                convert = convertFactory.getCustomNodeConvert(taskContext, workflowNode, workflow);
            }
        } catch (Exception e) {
            // A failure to obtain a converter counts the node once in the total and once as
            // failed, then returns null instead of a list.
            log.error("get convert error", e);
            taskContext.getStatisticOp().getWorkflowNodeTotalStatisticOp().increment(1);
            taskContext.getStatisticOp().getWorkflowNodeFailureStatisticOp().incrementFailedOne(workflowNode.getNodeName(),
                e.getMessage());
            return null;
        }
        return convertAll(convert, needConvertNodes, workflowNode.getNodeId(), workflowNode.getNodeName(),
            taskContext.getStatisticOp().getWorkflowNodeTotalStatisticOp(),
            taskContext.getStatisticOp().getWorkflowNodeSuccessStatisticOp(),
            taskContext.getStatisticOp().getWorkflowNodeFailureStatisticOp());

    }

    @Override
    public void close() {
        super.close();

        try {
            // Runs after the parent close; an IOException is only logged, so close still
            // completes.
            File tempFile = new File(tempFilePath);
            FileUtils.deleteDirectory(tempFile);
        } catch (IOException e) {
            log.error("delete temp file error", e);
        }
    }

    /**
     * Builds the target package from the transformer output. This order is required: parse the
     * specs, rebuild inputs, set the project, make sure the context holds a source package, remap
     * ids, and only then replace the context's packages.
     */
    protected WorkflowProjectPackage dealNewMxResult() {
        WorkflowProjectPackage targetWorkflowProjectPackage = new WorkflowProjectPackage();
        String workflowSpecsJson = this.getMxTransform2SpecJson();
        targetWorkflowProjectPackage.setWorkflowList(new ArrayList<>());
        List<CycleWorkflowSingleSpec> specList = new ArrayList<>();
        // 保存mx转换后结果与输出关系
        Map<String, String> mxWfIdOutputMap = new HashMap<>();
        Map<String, String> mxNodeIdOutputMap = new HashMap<>();

        // Each array element must be a JSON object with a "spec" object; elements of any other
        // kind are logged and skipped.
        for (Object workflowSpec : JSONArray.parseArray(workflowSpecsJson)) {
            if (workflowSpec instanceof JSONObject) {
                JSONObject workflowSpecJson = (JSONObject)workflowSpec;
                JSONObject specJson = workflowSpecJson.getJSONObject("spec");
                if (Objects.isNull(specJson)) {
                    log.error("workflow spec is null no need parse");
                    continue;
                }
                CycleWorkflowSingleSpec wfSpec = CycleWorkflowSingleSpec.getCycleWorkflowSingleSpec(
                    ((JSONObject)((JSONArray)specJson.get("workflows")).get(0)).toJSONString());
                specList.add(wfSpec);
                // Each workflow and node needs at least one node output here, or get(0) throws.
                mxWfIdOutputMap.put(wfSpec.getId(), wfSpec.getOutputs().getNodeOutputs().get(0).getData());
                for (NodeSingleSpec nodeSpec : wfSpec.getNodes()) {
                    mxNodeIdOutputMap.put(nodeSpec.getId(), nodeSpec.getOutputs().getNodeOutputs().get(0).getData());
                }
            } else {
                log.error("workflow spec is not json, no need parse {}", workflowSpec);
                continue;
            }
        }

        for (CycleWorkflowSingleSpec wfSpec : specList) {
            for (NodeSingleSpec nodeSpec : wfSpec.getNodes()) {
                // Any existing inputs are replaced. For each dependency entry whose nodeId equals
                // this node's id, the first depends item becomes one NodeOutput input. For
                // example, an entry {nodeId: B, depends: [{output: A_out}]} gives node B one input
                // with data A_out.
                nodeSpec.setInputs(new OutputBatchSpec());
                nodeSpec.getInputs().setNodeOutputs(new ArrayList<>());
                wfSpec.getDependencies().stream().filter(depend -> depend.getNodeId().equals(nodeSpec.getId()))
                    .forEach(depend -> {
                        NodeOutputSpec nodeOutputSpec = new NodeOutputSpec();
                        nodeOutputSpec.setData(depend.getDepends().get(0).getOutput());
                        nodeOutputSpec.setRefTableName(depend.getDepends().get(0).getRefTableName());
                        nodeOutputSpec.setArtifactType("NodeOutput");
                        nodeSpec.getInputs().getNodeOutputs().add(nodeOutputSpec);
                    });
            }
        }

        targetWorkflowProjectPackage.getWorkflowList().addAll(CycleWorkflowSingleSpec.getWorkflowList(specList));
        // The project from the context's package is reused if present; otherwise one is built from
        // the reader properties "projectName" and "projectId".
        if (taskContext.getWorkflowProjectPackage() != null && taskContext.getWorkflowProjectPackage().getWorkflowProject() != null) {
            targetWorkflowProjectPackage.setWorkflowProject(taskContext.getWorkflowProjectPackage().getWorkflowProject());
        } else {
            targetWorkflowProjectPackage.setWorkflowProject(new WorkflowProject());
            targetWorkflowProjectPackage.getWorkflowProject().setName(
                taskContext.getReaderDatasource().getProperties().get("projectName"));
            targetWorkflowProjectPackage.getWorkflowProject().setProjectId(
                taskContext.getReaderDatasource().getProperties().get("projectId"));
        }

        // Loads the source package when the context has none, so that mxTransPair has original ids
        // and names to match against.
        if (taskContext.getWorkflowProjectPackage() == null) {
            taskContext.setWorkflowProjectPackage(this.getWorkflowPackage());
        }

        mxTransPair(taskContext.getWorkflowProjectPackage(), targetWorkflowProjectPackage);

        taskContext.setTargetWorkflowProjectPackage(targetWorkflowProjectPackage);
        taskContext.setWorkflowProjectPackage(targetWorkflowProjectPackage);

        return targetWorkflowProjectPackage;
    }

    /**
     * Joins all collected file contents into one JSON array text. Each content ends in "\n", which
     * is removed before ",\n" is appended, and the last ",\n" is trimmed after the loop. For
     * example, files "{a}\n" and "{b}\n" give "[{a},\n{b}]". With no files the result is an empty
     * string, and the element order follows HashMap iteration.
     */
    protected String getMxTransform2SpecJson() {
        Map<String, String> workflowSpecs = new HashMap<>();
        this.getAllFileContent(new File(mxOutputPath), workflowSpecs);
        StringBuilder sb = new StringBuilder();
        if (workflowSpecs.size() > 0) {
            sb.append("[");
            workflowSpecs.forEach((k, v) -> {
                sb.append(v);
                sb.deleteCharAt(sb.length() - 1);
                sb.append(",\n");
            });
            sb.deleteCharAt(sb.length() - 1);
            sb.deleteCharAt(sb.length() - 1);
            sb.append("]");
        }
        return sb.toString();
    }

    /**
     * Walks the directory tree recursively. Results are keyed by file name without its
     * five-character ".json" suffix, so two files with the same name in different subdirectories
     * keep only the one visited last.
     */
    protected void getAllFileContent(File file, Map<String, String> fileContents) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files.length > 0) {
                Arrays.stream(files).forEach(f -> getAllFileContent(f, fileContents));
            }
        } else {
            if (file.getName().endsWith(".json")) {
                fileContents.put(file.getName().substring(0, file.getName().length() - 5), readFileToString(
                    file.getAbsolutePath()));
            }
        }
    }

    /**
     * Appends "\n" after every line, so any non-empty result ends with a newline, which
     * getMxTransform2SpecJson relies on when it trims one character. FileReader uses the platform
     * default charset, and on an IOException whatever was read so far is returned.
     */
    protected String readFileToString(String filePath) {
        StringBuilder contentBuilder = new StringBuilder();

        try (BufferedReader br = new BufferedReader(new FileReader(filePath))) {
            String currentLine;
            while ((currentLine = br.readLine()) != null) {
                contentBuilder.append(currentLine).append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return contentBuilder.toString();
    }

    /**
     * Gives result workflows and nodes the ids of their source counterparts and records the
     * mapping from new id to old id in mxTransIdMap. A result workflow matches when its name
     * equals the source projectName + "_" + workflowName; for example, project "p1" with workflow
     * "etl" matches the result "p1_etl". Inside a matched pair, nodes match by equal name.
     */
    protected void mxTransPair(WorkflowProjectPackage pkg, WorkflowProjectPackage resultPkg) {
        if (pkg == null || resultPkg == null) {
            return;
        }
        if (pkg.getWorkflowList() == null || (resultPkg.getWorkflowList() == null) || pkg.getWorkflowList().size() == 0 || (
            resultPkg.getWorkflowList().size() == 0)) {
            log.info("workflow list is null or empty");
            return;
        }

        Map<String, String> mxTransIdMap = new HashMap<>();
        for (Workflow resultWf : resultPkg.getWorkflowList()) {
            for (Workflow wf : pkg.getWorkflowList()) {
                if (resultWf.getWorkflowName().equals(wf.getProjectName() + "_" + wf.getWorkflowName())) {
                    mxTransIdMap.put(resultWf.getWorkflowId(), wf.getWorkflowId());
                    resultWf.setWorkflowId(wf.getWorkflowId());
                    if ((resultWf.getWorkflowNodes() == null) || (wf.getWorkflowNodes() == null) || resultWf.getWorkflowNodes()
                        .size() == 0 || wf.getWorkflowNodes().size() == 0) {
                        continue;
                    }
                    for (WorkflowNode resultNode : resultWf.getWorkflowNodes()) {
                        for (WorkflowNode node : wf.getWorkflowNodes()) {
                            if (resultNode.getNodeName().equals(node.getNodeName())) {
                                mxTransIdMap.put(resultNode.getNodeId(), node.getNodeId());
                                resultNode.setNodeId(node.getNodeId());
                                break;
                            }
                        }
                    }
                    break;
                }
            }
        }

        // Both ends of each relation are translated through the map; ids that are not in the map
        // stay as they are.
        for (Workflow resultWf : resultPkg.getWorkflowList()) {
            if (resultWf.getNodeRelations() != null && resultWf.getNodeRelations().size() > 0) {
                for (RelationPackage relation : resultWf.getNodeRelations()) {
                    if (mxTransIdMap.containsKey(relation.getFrom())) {
                        relation.setFrom(mxTransIdMap.get(relation.getFrom()));
                    }
                    if (mxTransIdMap.containsKey(relation.getTo())) {
                        relation.setTo(mxTransIdMap.get(relation.getTo()));
                    }
                }
            }
        }

        for (Workflow resultWf : resultPkg.getWorkflowList()) {
            // Nodes take their workflow's id, and the ids inside the serialized spec are rewritten
            // as well, so it agrees with the rewritten id fields.
            resultWf.getCustomProperties()
                .put("spec", batchStringReplace((String)resultWf.getCustomProperties().get("spec"), mxTransIdMap));
            // Runs after the id rewrite, so every node receives its workflow's original id when a
            // match was found.
            if (resultWf.getWorkflowNodes() != null && resultWf.getWorkflowNodes().size() > 0) {
                for (WorkflowNode resultNode : resultWf.getWorkflowNodes()) {
                    resultNode.setWorkflowId(resultWf.getWorkflowId());
                    resultNode.getCustomProperties()
                        .put("spec", batchStringReplace((String)resultNode.getCustomProperties().get("spec"), mxTransIdMap));
                }
            }
        }

        // The total counts the source workflows. A source workflow or node counts as a success
        // when its id appears among the rewritten result ids, and as a failure otherwise. The node
        // mapping uses the same id and name for source and target, because the result ids were
        // rewritten to the originals.
        taskContext.getStatisticOp().addWorkflowTotal(pkg.getWorkflowList().size());
        List<String> ids = new ArrayList<>();
        resultPkg.getWorkflowList().forEach(workflow -> {
            ids.add(workflow.getWorkflowId());
            workflow.getWorkflowNodes().forEach(workflowNode -> ids.add(workflowNode.getNodeId()));
        });
        pkg.getWorkflowList().forEach(workflow -> {
            if (ids.contains(workflow.getWorkflowId())) {
                taskContext.getStatisticOp().addWorkflowSuccess(workflow.getWorkflowId());
            } else {
                taskContext.getStatisticOp().addWorkflowFailure(workflow.getWorkflowId(), "migrationx transform error");
            }
            workflow.getWorkflowNodes().forEach(workflowNode -> {
                if (ids.contains(workflowNode.getNodeId())) {
                    taskContext.getStatisticOp().addWorkflowNodeSuccess(workflowNode.getNodeId());
                    StatisticOp.NodeMapping nodeMapping = new StatisticOp.NodeMapping();
                    nodeMapping.setSrcNodeId(workflowNode.getNodeId());
                    nodeMapping.setSrcNodeName(workflowNode.getNodeName());
                    nodeMapping.setTgtNodeId(workflowNode.getNodeId());
                    nodeMapping.setTgtNodeName(workflowNode.getNodeName());
                    nodeMapping.setWorkflowName(workflow.getWorkflowName());
                    nodeMapping.setProjectName(workflow.getProjectName());
                    taskContext.getStatisticOp().addNodeMap(nodeMapping);
                } else {
                    taskContext.getStatisticOp().addWorkflowNodeFailure(workflowNode.getNodeId(), "migrationx transform error");
                }
            });
        });
    }

    /**
     * Replaces an id only where it appears as a whole quoted string or is followed by a backslash.
     * For example, with the map {n1: 42}, "n1" becomes "42" and "n1\ becomes "42\, while "n10" is
     * left unchanged. Keys are passed to replaceAll as regular expressions, and contains skips
     * entries that do not occur in the text.
     */
    protected String batchStringReplace(String str, Map<String, String> map) {
        String quotedIdFormat = "\"%s\"";
        // As a regex this matches a quote, the id and one backslash, and in the replacement the
        // doubled backslash yields a single backslash.
        String quotedIdBackslashFormat = "\"%s\\\\";
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (str.contains(entry.getKey())) {
                str = str.replaceAll(String.format(quotedIdFormat, entry.getKey()), String.format(quotedIdFormat, entry.getValue()));
                str = str.replaceAll(String.format(quotedIdBackslashFormat, entry.getKey()), String.format(quotedIdBackslashFormat, entry.getValue()));
            }
        }
        return str;
    }
}
