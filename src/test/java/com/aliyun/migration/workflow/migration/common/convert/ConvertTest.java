/*
 * Checks the default converters built by the convert factory, using a task context with a reader
 * source file and a writer project. They are expected to pass the package through while counting
 * statistics, map nodes to types through configured rules, wrap EMR scripts, read engine and owner
 * settings, and rewrite job parameter references.
 */
package com.aliyun.migration.workflow.migration.common.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.aliyun.dataworks.common.spec.domain.dw.codemodel.EmrCode;
import com.aliyun.dataworks.common.spec.domain.dw.codemodel.EmrJobType;
import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.api.context.StatisticOp;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.teleport.common.element.meta.Datasource;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowFileResource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowFunctionResource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowProject;
import com.aliyun.migration.workflow.migration.common.utils.BwmConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ConvertTest {

    /**
     * The datasource properties are HashMaps because the default convert writes the source file
     * path into the writer's properties; an immutable Map.of would not allow that.
     */
    static TaskContext context(String bwmConfiguration) {
        TaskContext taskContext = new TaskContext();
        taskContext.setBwmConfiguration(bwmConfiguration);
        Datasource reader = new Datasource();
        reader.setProperties(new HashMap<>(Map.of("source-file-path", "/in/package.zip")));
        Datasource writer = new Datasource();
        writer.setProperties(new HashMap<>(Map.of("project_id", "7", "project_name", "target")));
        taskContext.setReaderDatasource(reader);
        taskContext.setWriterDatasource(writer);
        return taskContext;
    }

    static WorkflowNode node(String id, String name) {
        WorkflowNode node = new WorkflowNode();
        node.setNodeId(id);
        node.setNodeName(name);
        return node;
    }

    /**
     * Builds one self conf entry whose "nodes" selector sends matching nodes to the given type
     * through the unknownNodeTypeAs setting.
     */
    static String rule(String nodes, String nodeType) {
        return "{\"nodes\":\"" + nodes + "\",\"rule\":{\"settings\":{\"workflow.converter.target.unknownNodeTypeAs\":\""
            + nodeType + "\"}}}";
    }

    /**
     * Converts a one-node mutable list and returns the type of the first converted node.
     */
    static String nodeType(DefaultNodeConvert convert, WorkflowNode node) {
        return convert.convert(new ArrayList<>(List.of(node))).get(0).getNodeType();
    }

    @Test
    void defaultConvertersPassThePackageThroughAndCountIt() {
        TaskContext taskContext = context("{}");
        AbstractConvertFactory factory = new AbstractConvertFactory();
        WorkflowFileResource file = new WorkflowFileResource();
        file.setFileId("f1");
        file.setName("run.sh");
        WorkflowFunctionResource function = new WorkflowFunctionResource();
        function.setFunctionId("u1");
        function.setName("to_day");
        Workflow workflow = new Workflow();
        workflow.setWorkflowId("w1");
        workflow.setWorkflowNodes(List.of(node("n1", "a"), node("n2", "b")));
        workflow.setFiles(List.of(file));
        workflow.setFunctions(List.of(function));
        WorkflowProjectPackage projectPackage = new WorkflowProjectPackage();
        projectPackage.setWorkflowList(List.of(workflow));

        // The package comes back as the same instance. The counts below follow its contents: 1
        // workflow, 2 nodes, 1 file resource and 1 function.
        assertSame(projectPackage, factory.getDefaultConvert(taskContext).convert(projectPackage));
        StatisticOp statistic = taskContext.getStatisticOp();
        assertEquals(1, statistic.getWorkflowSuccessStatisticOp().getAtomicInteger().get());
        assertEquals(2, statistic.getWorkflowNodeTotalStatisticOp().getAtomicInteger().get());
        assertEquals(1, statistic.getWorkflowResourceSuccessStatisticOp().getAtomicInteger().get());
        assertEquals(1, statistic.getWorkflowFunTotalStatisticOp().getAtomicInteger().get());
        // The reader's source file path is copied into the writer datasource.
        assertEquals("/in/package.zip", taskContext.getWriterDatasource().getProperties().get("source-file-path"));

        // The project is built from the writer's project_id and project_name, even when the input
        // is null.
        WorkflowProject project = factory.getProjectConvert(taskContext).convert(null);
        assertEquals("7", project.getProjectId());
        assertEquals("target", project.getName());

        Workflow workflowCopy = factory.getWorkflowConvert(taskContext).convert(workflow);
        // The workflow convert returns a distinct object that is equal to the input.
        assertNotSame(workflow, workflowCopy);
        assertEquals(workflow, workflowCopy);
        assertEquals(file, factory.getFileConvert(taskContext).convert(file));
        assertEquals(function, factory.getFunctionConvert(taskContext).convert(function));
        // With an empty configuration, a node gets type VIRTUAL.
        assertEquals("VIRTUAL", factory.getDefaultNodeConvert(taskContext, workflow)
            .convert(new ArrayList<>(List.of(node("n3", "c")))).get(0).getNodeType());
    }

    @Test
    void nodeRulesMatchAllThenNameOrIdThenPatternThenNormal() {
        // Three rules: "normal" for all remaining nodes, "load_*" as a name pattern, and "n2,
        // by_name" listing an id and a name.
        String rules = "{\"self\":{\"conf\":[" + rule("normal", "NORMAL") + "," + rule("load_*", "PATTERN") + ","
            + rule("n2, by_name", "NAME") + "]}}";
        DefaultNodeConvert convert = new DefaultNodeConvert(context(rules));
        assertEquals("NAME", nodeType(convert, node("n1", "by_name")));
        // The listed id n2 wins over the pattern that the name "load_x" matches.
        assertEquals("NAME", nodeType(convert, node("n2", "load_x")));
        assertEquals("PATTERN", nodeType(convert, node("n3", "load_y")));
        // A node that is neither listed nor matched by the pattern falls to the "normal" rule.
        assertEquals("NORMAL", nodeType(convert, node("n4", "other")));

        // Puts an "all" rule first in the conf array; it wins even over the name listing.
        String withAll = rules.replace("[", "[" + rule("all", "ALL") + ",");
        assertEquals("ALL", nodeType(new DefaultNodeConvert(context(withAll)), node("n1", "by_name")));
    }

    @Test
    void emrNodeScriptIsWrappedAsEmrCode() {
        WorkflowNode node = node("n1", "emr");
        node.setNodeType("EMR_HIVE");
        node.setScript("select 1");
        // For an EMR_HIVE node the script is replaced by EMR code text, which wfNodeAsEmrCode then
        // reads back.
        node.setScript(AbstractNodeConvert.wfToEmrCode(node));

        EmrCode emrCode = AbstractNodeConvert.wfNodeAsEmrCode(node);
        assertEquals(EmrJobType.HIVE_SQL, emrCode.getType());
        assertEquals(List.of("select 1"), emrCode.getProperties().getArguments());
        // The script becomes the only argument, and the launcher memory allocation is "2048".
        assertEquals("2048", emrCode.getLauncher().getAllocationSpec().get("memory"));

        node.setNodeType("SHELL");
        // For a non-EMR type such as SHELL, the script is returned unchanged.
        assertEquals(node.getScript(), AbstractNodeConvert.wfToEmrCode(node));
    }

    @Test
    void configurationHelpersReadEngineAndOwnerMapping() {
        DefaultNodeConvert convert = new DefaultNodeConvert(context("{}"));
        // With no engine configured the target engine is MaxCompute; a conf.settings entry
        // overrides it.
        assertEquals("MaxCompute", convert.getTargetEngineNameStr(context("{}")));
        assertEquals("Hologres", convert.getTargetEngineNameStr(
            context("{\"conf\":{\"settings\":{\"workflow.converter.target.engine.type\":\"Hologres\"}}}")));

        String owners = "[{\"src\":\"a\",\"tgt\":\"b\"}]";
        // The owner map is an array of src/tgt pairs, read at the top level or under "self".
        assertEquals(Map.of("a", "b"), convert.getOwnerMapping(BwmConfiguration.from("{\"owner.map\":" + owners + "}")));
        assertEquals(Map.of("a", "b"),
            convert.getOwnerMapping(BwmConfiguration.from("{\"self\":{\"owner.map\":" + owners + "}}")));
    }

    @Test
    void jobParamReferencesBecomeWorkflowParameters() {
        Map<String, Object> paramMap = new HashMap<>(Map.of("a", "x#{Job.getParam(\"d\")}y-#{Job.getParam(\"e\")}", "n", 3));
        new DefaultNodeConvert(context("{}")).convertParameterValues(paramMap);
        // Each #{Job.getParam("x")} inside a string value becomes ${workflow.x}, and non-string
        // values such as 3 are left unchanged; the map is changed in place.
        assertEquals(Map.of("a", "x${workflow.d}y-${workflow.e}", "n", 3), paramMap);

        DefaultParameterValueConverter converter = new DefaultParameterValueConverter();
        // Text already in ${workflow.x} form does not need conversion.
        assertFalse(converter.needsConversion("${workflow.d}"));
        // A reference with an empty parameter name is returned unchanged.
        assertEquals("#{Job.getParam(\"\")}", converter.convert("#{Job.getParam(\"\")}"));
    }
}
