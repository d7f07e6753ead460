/*
 * Tests the shell-node converters that ShellConvertFactory picks for a target node type. Each
 * conversion builds a TaskContext whose configuration applies a settings object to all nodes. It
 * also builds a workflow with a bizdate custom property and converts one shell node carrying the
 * parameter day=1. The settings switch the output node type, parameter substitution, and
 * Sqoop-to-data-integration conversion. The cases cover resource reference headers, JSON shell
 * tasks with local params and resource lists, EMR code wrapping, and Sqoop import and export
 * parsing.
 */
package com.aliyun.migration.workflow.migration.common.convert.shell2n;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.alibaba.fastjson2.JSONPath;
import com.aliyun.dataworks.common.spec.domain.dw.codemodel.EmrCode;
import com.aliyun.dataworks.common.spec.domain.dw.codemodel.EmrJobType;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowFileResource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.workflow.migration.common.convert.AbstractNodeConvert;
import com.aliyun.migration.workflow.migration.common.convert.datax2di.DataxType;
import com.aliyun.migration.workflow.migration.common.convert.shell2n.component.SqoopCommand;
import com.aliyun.migration.workflow.migration.common.utils.BwmConfiguration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ShellConvertTest {

    /**
     * The factory gets an empty configuration; each test passes its options through the
     * TaskContext instead.
     */
    private final ShellConvertFactory factory = new ShellConvertFactory(BwmConfiguration.from("{}"));

    static TaskContext context(String settings) {
        TaskContext taskContext = new TaskContext();
        // Wraps the settings in a config whose one rule applies to nodes "all", so settings must
        // be a JSON object literal; context("{}") sets no options.
        taskContext.setBwmConfiguration("{\"self\":{\"conf\":[{\"nodes\":\"all\",\"rule\":{\"settings\":" + settings + "}}]}}");
        return taskContext;
    }

    static Workflow workflow() {
        Workflow workflow = new Workflow();
        workflow.setProjectName("proj");
        workflow.setWorkflowName("wf");
        // bizdate=20240101 is the workflow-level value that the replacement cases expect to be
        // substituted for ${bizdate}.
        workflow.setCustomProperties(Map.of("bizdate", "20240101"));
        return workflow;
    }

    static WorkflowNode shellNode(String script) {
        WorkflowNode node = new WorkflowNode();
        node.setNodeId("n1");
        node.setNodeName("load");
        node.setScript(script);
        // A mutable copy, since the converter is expected to merge local params such as x=2 into
        // this map.
        node.setParamMap(new HashMap<>(Map.of("day", "1")));
        return node;
    }

    WorkflowNode convert(String targetType, String settings, WorkflowNode node) {
        // Converts a one-node list and returns its single result.
        return factory.getShellConvert(targetType, context(settings), workflow()).convert(List.of(node)).get(0);
    }

    @Test
    void shellNodeBecomesTargetShellNodeWithResourceReferences() {
        WorkflowNode node = shellNode("sh run.sh ${day}");
        WorkflowFileResource file = new WorkflowFileResource();
        file.setName("run.sh");
        node.setFiles(List.of(file));

        WorkflowNode converted = convert("SHELL", "{\"workflow.converter.shellNodeType\":\"DIDE_SHELL\"}", node);

        assertEquals("DIDE_SHELL", converted.getNodeType());
        // The attached file's name goes into a ##@resource_reference header line placed ahead of
        // the unchanged script.
        assertEquals("##@resource_reference{\"run.sh\"}\nsh run.sh ${day}", converted.getScript());
        assertEquals("wf", converted.getWorkflowName());
    }

    @Test
    void targetTypeOfNoShellScriptTypeGetsTheDefaultConverter() {
        // EMR_HIVE is not a shell script type, so the factory is expected to fall back to
        // DefaultShellConverter.
        assertInstanceOf(DefaultShellConverter.class, factory.getShellConvert("EMR_HIVE", context("{}"), workflow()));
    }

    @Test
    void plainTextKeepsParameterLinesAndJsonShellTaskMergesLocalParams() {
        String settings = "{\"workflow.converter.shellNodeType\":\"PYODPS\",\"shell.script.param.replace.enabled\":true}";
        // With replacement on and target PYODPS, the plain script is expected to gain a leading
        // blank line and a "day=1" line, and then to have ${day} replaced by 1.
        assertEquals("\nday=1\nprint('1')", convert("PYODPS", settings, shellNode("print('${day}')")).getScript());

        // A JSON shell task: rawScript is the script and localParams add x=2. The resource a.py is
        // listed twice but is expected only once in the header.
        String shellTask = "{\"rawScript\":\"print('${day} ${x} ${bizdate} ${none}')\",\"localParams\":[{\"prop\":\"x\","
            + "\"value\":\"2\"}],\"resourceList\":[{\"resourceName\":\"a.py\"},{\"resourceName\":\"a.py\"}]}";
        WorkflowNode converted = convert("PYODPS", settings, shellNode(shellTask));
        // Trace: ${day} becomes 1 from the node map, ${x} becomes 2 from localParams, and
        // ${bizdate} becomes 20240101 from the workflow. ${none} has no value anywhere and is left
        // as written.
        assertEquals("##@resource_reference{\"a.py\"}\nprint('1 2 20240101 ${none}')", converted.getScript());
        assertEquals(Map.of("day", "1", "x", "2"), converted.getParamMap());
    }

    @Test
    void parameterReplacementOnlyWhenSwitchedOn() {
        String script = "select ${day}, '${bizdate}'";
        // Without shell.script.param.replace.enabled the script is expected back unchanged,
        // placeholders included.
        assertEquals(script, convert("ODPS_SQL", "{\"workflow.converter.shellNodeType\":\"ODPS_SQL\"}",
            shellNode(script)).getScript());
        assertEquals("select 1, '20240101'", convert("ODPS_SQL",
            "{\"workflow.converter.shellNodeType\":\"ODPS_SQL\",\"shell.script.param.replace.enabled\":true}",
            shellNode(script)).getScript());
    }

    @Test
    void emrShellTargetWrapsTheScriptAsEmrCode() {
        WorkflowNode converted = convert("EMR_SHELL", "{\"workflow.converter.shellNodeType\":\"EMR_SHELL\"}",
            shellNode("echo hi"));
        // The converted node is read back as EmrCode, with the script expected as the first
        // argument; it is compared after strip so surrounding whitespace does not matter.
        EmrCode emrCode = AbstractNodeConvert.wfNodeAsEmrCode(converted);
        assertEquals(EmrJobType.SHELL, emrCode.getType());
        assertEquals("echo hi", emrCode.getProperties().getArguments().get(0).strip());
    }

    @Test
    void sqoopCommandsBecomeDiJobsWhenSwitchedOn() {
        String sqoopImport = "sqoop import --connect jdbc:mysql://h:3306/sales --table orders --columns id,amount"
            + " --where \"id > 5\" --target-dir /data/orders --fields-terminated-by '\\t' --null-string NA"
            + " --null-non-string 0 --hive-import --hive-database dw --hive-table ods_orders --num-mappers 4";
        // With empty settings the Sqoop command is expected to pass through untouched, even for
        // target DI.
        assertEquals(sqoopImport, convert("DI", "{}", shellNode(sqoopImport)).getScript());

        String enabled = "{\"shell.sqoop.script.convert.enabled\":true}";
        WorkflowNode imported = convert("DI", enabled, shellNode(sqoopImport));
        assertEquals("DI", imported.getNodeType());
        // The job JSON is checked with JSONPath. Step 0 is the reader built from --connect,
        // --table, --columns and --where. Step 1 is the writer built from --target-dir, the
        // delimiter, the null string, and the hive database and table.
        String job = imported.getScript();
        // The generated job is expected to declare extend.mode "code".
        assertEquals("code", JSONPath.eval(job, "$.extend.mode"));
        assertEquals("mysql", JSONPath.eval(job, "$.steps[0].stepType"));
        assertEquals("sales", JSONPath.eval(job, "$.steps[0].parameter.connection[0].datasource"));
        assertEquals("orders", JSONPath.eval(job, "$.steps[0].parameter.connection[0].table"));
        assertEquals(List.of("id", "amount"), JSONPath.eval(job, "$.steps[0].parameter.column"));
        assertEquals("id > 5", JSONPath.eval(job, "$.steps[0].parameter.where"));
        assertEquals("hive", JSONPath.eval(job, "$.steps[1].stepType"));
        assertEquals("/data/orders", JSONPath.eval(job, "$.steps[1].parameter.path"));
        // The shell-quoted '\t' in the command is expected to become a real tab character.
        assertEquals("\t", JSONPath.eval(job, "$.steps[1].parameter.fieldDelimiter"));
        // Only --null-string is checked here; it is expected as the writer's nullFormat "NA".
        assertEquals("NA", JSONPath.eval(job, "$.steps[1].parameter.nullFormat"));
        assertEquals("dw", JSONPath.eval(job, "$.steps[1].parameter.datasource"));
        assertEquals("ods_orders", JSONPath.eval(job, "$.steps[1].parameter.table"));

        // Export reverses the steps: the HDFS export dir becomes the reader and the JDBC database
        // the writer. ${table} resolves to customers from localParams only because replacement is
        // also switched on.
        String sqoopExport = "{\"rawScript\":\"sqoop export --connect jdbc:postgresql://h/crm --table ${table}"
            + " --export-dir /data/customers\",\"localParams\":[{\"prop\":\"table\",\"value\":\"customers\"}]}";
        String exported = convert("DI", "{\"shell.sqoop.script.convert.enabled\":true,"
            + "\"shell.script.param.replace.enabled\":true}", shellNode(sqoopExport)).getScript();
        assertEquals("hdfs", JSONPath.eval(exported, "$.steps[0].stepType"));
        assertEquals("/data/customers", JSONPath.eval(exported, "$.steps[0].parameter.path"));
        assertEquals("postgresql", JSONPath.eval(exported, "$.steps[1].stepType"));
        assertEquals("crm", JSONPath.eval(exported, "$.steps[1].parameter.connection[0].datasource"));
        assertEquals("customers", JSONPath.eval(exported, "$.steps[1].parameter.connection[0].table"));

        // Calls the parser directly: the short option -m 4 placed between long options must not
        // disturb the parsing of --columns and --export-dir.
        String shortOption = new SqoopCommand("sqoop export --connect jdbc:mysql://h/crm --table customers -m 4"
            + " --columns id,name --export-dir /data/c").convertCmdToDiJson().toJSON();
        assertEquals("customers", JSONPath.eval(shortOption, "$.steps[1].parameter.connection[0].table"));
        assertEquals(List.of("id", "name"), JSONPath.eval(shortOption, "$.steps[1].parameter.column"));

        // The database type is taken from the JDBC URL scheme, and an unknown scheme maps to
        // DataxType.DEFAULT.
        assertEquals(DataxType.ORACLE, SqoopCommand.getDatabaseTypeFromUrl("jdbc:oracle:thin:@h:1521:orcl"));
        assertEquals(DataxType.DEFAULT, SqoopCommand.getDatabaseTypeFromUrl("jdbc:unknown://h/x"));
    }
}
