/*
 * Shared part of the transformer-app stand-ins (it stands in for no class of its own): reads a source export and the
 * transformer configuration, and writes one flow-spec JSON file per source workflow, named "<project>_<workflow>",
 * with its nodes, scripts, trigger, outputs and one dependency entry per upstream link. Ids are derived from the
 * names, so the same source always gives the same ids.
 */
package com.aliyun.dataworks.migrationx.transformer.dataworks.apps;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.JSONWriter;
import org.apache.commons.io.FileUtils;

final class FlowSpecTransformerSupport {

    static final String SHELL = "SHELL";

    static final String SQL = "SQL";

    /**
     * A task of a source workflow; type is SHELL, SQL or the source's own type, upstreamKeys name other tasks'
     * keys in the same workflow.
     */
    record SourceTask(String key, String name, String type, String script, List<String> upstreamKeys) {
    }

    /**
     * A source workflow; cron is a six-field Quartz expression, or null for none.
     */
    record SourceWorkflow(String projectName, String name, String cron, List<SourceTask> tasks) {
    }

    private FlowSpecTransformerSupport() {
    }

    /**
     * Reads the configuration's settings and the source export, turns each JSON value of the export into its
     * workflows and writes their flow-spec files into the output folder.
     */
    static void transform(String configPath, String sourcePath, String outputPath,
        Function<JSONObject, List<SourceWorkflow>> workflowsOf) throws IOException {
        JSONObject settings = readSettings(configPath);
        List<SourceWorkflow> workflows = new ArrayList<>();
        for (Object value : readSource(sourcePath)) {
            workflows.addAll(workflowsOf.apply((JSONObject) value));
        }
        writeFlowSpecs(workflows, settings, outputPath);
    }

    /**
     * The JSON values of a source export: the file itself, or every .json file of a folder; a top-level array gives
     * its elements.
     */
    private static List<Object> readSource(String path) throws IOException {
        File source = new File(path);
        if (!source.exists()) {
            throw new IOException("source not found: " + path);
        }
        List<File> files = new ArrayList<>();
        if (source.isDirectory()) {
            files.addAll(FileUtils.listFiles(source, new String[] {"json"}, true));
        } else {
            files.add(source);
        }
        List<Object> values = new ArrayList<>();
        for (File file : files) {
            Object value = JSON.parse(FileUtils.readFileToString(file, StandardCharsets.UTF_8));
            if (value instanceof JSONArray) {
                values.addAll((JSONArray) value);
            } else if (value != null) {
                values.add(value);
            }
        }
        return values;
    }

    /**
     * The objects of the array under the key, none when the key is missing.
     */
    static List<JSONObject> objects(JSONObject parent, String key) {
        JSONArray array = parent.getJSONArray(key);
        return array == null ? new ArrayList<>() : array.toList(JSONObject.class);
    }

    /**
     * The "settings" of the transformer configuration file, empty when there are none.
     */
    private static JSONObject readSettings(String configPath) throws IOException {
        JSONObject config = JSON.parseObject(FileUtils.readFileToString(new File(configPath), StandardCharsets.UTF_8));
        JSONObject settings = config == null ? null : config.getJSONObject("settings");
        return settings == null ? new JSONObject() : settings;
    }

    /**
     * The target node type of a source task type: shell tasks take the configured shell node type, SQL tasks the
     * SQL type of the configured engine, anything else the configured type for unknown nodes.
     */
    private static String nodeType(String sourceType, JSONObject settings) {
        if (SHELL.equals(sourceType)) {
            return settings.getString("workflow.converter.shellNodeType") == null ? "DIDE_SHELL"
                : settings.getString("workflow.converter.shellNodeType");
        }
        if (SQL.equals(sourceType)) {
            String engine = settings.getString("workflow.converter.target.engine.type");
            return engine == null || "MaxCompute".equalsIgnoreCase(engine) ? "ODPS_SQL" : "EMR_HIVE";
        }
        return settings.getString("workflow.converter.target.unknownNodeTypeAs") == null ? "VIRTUAL"
            : settings.getString("workflow.converter.target.unknownNodeTypeAs");
    }

    private static void writeFlowSpecs(List<SourceWorkflow> workflows, JSONObject settings, String outputPath)
        throws IOException {
        for (SourceWorkflow workflow : workflows) {
            String workflowName = workflow.projectName() + "_" + workflow.name();
            Map<String, String> nodeIds = new LinkedHashMap<>();
            Map<String, String> nodeNames = new LinkedHashMap<>();
            workflow.tasks().forEach(task -> {
                nodeIds.put(task.key(), idOf(workflowName + "/" + task.key()));
                nodeNames.put(task.key(), task.name());
            });
            JSONArray nodes = new JSONArray();
            JSONArray dependencies = new JSONArray();
            for (SourceTask task : workflow.tasks()) {
                String nodeId = nodeIds.get(task.key());
                nodes.add(JSONObject.of("id", nodeId, "name", task.name(),
                    "script", JSONObject.of("path", workflowName + "/" + task.name(), "content", task.script(),
                        "runtime", JSONObject.of("command", nodeType(task.type(), settings))),
                    "outputs", outputsOf(nodeId, task.name())));
                task.upstreamKeys().stream().filter(nodeIds::containsKey).distinct().forEach(upstream ->
                    dependencies.add(JSONObject.of("nodeId", nodeId, "depends", JSONArray.of(JSONObject.of(
                        "type", "Normal", "output", nodeIds.get(upstream), "refTableName", nodeNames.get(upstream))))));
            }
            String workflowId = idOf(workflowName);
            JSONObject spec = JSONObject.of("id", workflowId, "name", workflowName,
                "script", JSONObject.of("path", workflowName, "runtime", JSONObject.of("command", "WORKFLOW")));
            if (workflow.cron() != null) {
                spec.put("trigger", JSONObject.of("type", "Scheduler", "cron", workflow.cron()));
            }
            spec.put("outputs", outputsOf(workflowId, workflowName));
            spec.put("nodes", nodes);
            spec.put("dependencies", dependencies);
            JSONObject document = JSONObject.of("version", "1.1.0", "kind", "CycleWorkflow",
                "spec", JSONObject.of("workflows", JSONArray.of(spec)));
            File file = new File(outputPath, workflowName.replaceAll("[^A-Za-z0-9_.-]", "_") + ".json");
            FileUtils.writeStringToFile(file, document.toJSONString(JSONWriter.Feature.PrettyFormat),
                StandardCharsets.UTF_8);
        }
    }

    private static JSONObject outputsOf(String id, String name) {
        return JSONObject.of("nodeOutputs",
            JSONArray.of(JSONObject.of("data", id, "artifactType", "NodeOutput", "refTableName", name)));
    }

    private static String idOf(String seed) {
        return String.valueOf(UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).getMostSignificantBits()
            & Long.MAX_VALUE);
    }
}
