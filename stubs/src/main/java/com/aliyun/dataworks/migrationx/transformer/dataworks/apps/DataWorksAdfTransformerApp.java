/*
 * Stand-in for the external transformer app that turns Azure Data Factory pipelines into flow-spec workflows.
 * Arguments: -c <transformer configuration file> -s <source export> -t <output folder>. The source is a JSON file
 * (or a folder of them): {"factory", "pipelines": [{"name", "properties": {"activities": [{"name", "type",
 * "dependsOn": [{"activity"}], "typeProperties": {...}}]}}]}. "Script" activities become SQL nodes (their
 * scripts' texts), "Custom" activities shell nodes (their command); pipelines carry no schedule. Each pipeline
 * becomes one flow-spec file, under the factory's name as project.
 */
package com.aliyun.dataworks.migrationx.transformer.dataworks.apps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import com.alibaba.fastjson2.JSONObject;
import com.aliyun.dataworks.client.command.CommandApp;
import com.aliyun.dataworks.migrationx.transformer.dataworks.apps.FlowSpecTransformerSupport.SourceTask;
import com.aliyun.dataworks.migrationx.transformer.dataworks.apps.FlowSpecTransformerSupport.SourceWorkflow;

public class DataWorksAdfTransformerApp extends CommandApp {

    @Override
    public void run(String[] args) throws Exception {
        Map<String, String> options = readOptions(args);
        FlowSpecTransformerSupport.transform(requireOption(options, "c"), requireOption(options, "s"),
            requireOption(options, "t"), this::toWorkflows);
    }

    private List<SourceWorkflow> toWorkflows(JSONObject export) {
        String factory = export.getString("factory");
        if (factory == null) {
            throw new IllegalArgumentException("Data Factory export without factory");
        }
        return FlowSpecTransformerSupport.objects(export, "pipelines").stream()
            .map(pipeline -> new SourceWorkflow(factory, pipeline.getString("name"), null, toTasks(pipeline))).toList();
    }

    private List<SourceTask> toTasks(JSONObject pipeline) {
        JSONObject properties = Objects.requireNonNullElse(pipeline.getJSONObject("properties"), new JSONObject());
        List<SourceTask> tasks = new ArrayList<>();
        for (JSONObject activity : FlowSpecTransformerSupport.objects(properties, "activities")) {
            JSONObject typeProperties = Objects.requireNonNullElse(activity.getJSONObject("typeProperties"),
                new JSONObject());
            String type = activity.getString("type");
            String script = "";
            if ("Script".equals(type)) {
                type = FlowSpecTransformerSupport.SQL;
                script = FlowSpecTransformerSupport.objects(typeProperties, "scripts").stream()
                    .map(part -> part.getString("text")).filter(Objects::nonNull).collect(Collectors.joining(";\n"));
            } else if ("Custom".equals(type)) {
                type = FlowSpecTransformerSupport.SHELL;
                script = Objects.requireNonNullElse(typeProperties.getString("command"), "");
            }
            List<String> upstream = FlowSpecTransformerSupport.objects(activity, "dependsOn").stream()
                .map(depend -> depend.getString("activity")).toList();
            tasks.add(new SourceTask(activity.getString("name"), activity.getString("name"), type, script, upstream));
        }
        return tasks;
    }
}
