/*
 * Stand-in for the external transformer app that turns a DolphinScheduler export into flow-spec workflows.
 * Arguments: -c <transformer configuration file> -s <source export> -t <output folder>. The source is a JSON file
 * (or a folder of them) holding process definitions as DolphinScheduler 2.x/3.x exports them:
 * {"processDefinition": {"code", "name", "projectName"}, "schedule": {"crontab"},
 *  "taskDefinitionList": [{"code", "name", "taskType", "taskParams": {"rawScript" | "sql"}}],
 *  "processTaskRelationList": [{"preTaskCode", "postTaskCode"}]}. Each definition becomes one flow-spec file.
 */
package com.aliyun.dataworks.migrationx.transformer.dataworks.apps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson2.JSONObject;
import com.aliyun.dataworks.client.command.CommandApp;
import com.aliyun.dataworks.migrationx.transformer.dataworks.apps.FlowSpecTransformerSupport.SourceTask;
import com.aliyun.dataworks.migrationx.transformer.dataworks.apps.FlowSpecTransformerSupport.SourceWorkflow;

public class DataWorksDolphinschedulerTransformerApp extends CommandApp {

    @Override
    public void run(String[] args) throws Exception {
        Map<String, String> options = readOptions(args);
        FlowSpecTransformerSupport.transform(requireOption(options, "c"), requireOption(options, "s"),
            requireOption(options, "t"), export -> List.of(toWorkflow(export)));
    }

    private SourceWorkflow toWorkflow(JSONObject export) {
        JSONObject definition = export.getJSONObject("processDefinition");
        if (definition == null || definition.getString("name") == null || definition.getString("projectName") == null) {
            throw new IllegalArgumentException("process definition without name or projectName: " + export);
        }
        List<JSONObject> relations = FlowSpecTransformerSupport.objects(export, "processTaskRelationList");
        List<SourceTask> tasks = new ArrayList<>();
        for (JSONObject task : FlowSpecTransformerSupport.objects(export, "taskDefinitionList")) {
            String code = task.getString("code");
            List<String> upstreamCodes = relations.stream()
                .filter(relation -> code.equals(relation.getString("postTaskCode")))
                .map(relation -> relation.getString("preTaskCode")).toList();
            JSONObject params = Objects.requireNonNullElse(task.getJSONObject("taskParams"), new JSONObject());
            String script = params.getString("rawScript") != null ? params.getString("rawScript") : params.getString("sql");
            tasks.add(new SourceTask(code, task.getString("name"), task.getString("taskType"),
                Objects.requireNonNullElse(script, ""), upstreamCodes));
        }
        JSONObject schedule = export.getJSONObject("schedule");
        String cron = null;
        if (schedule != null && schedule.getString("crontab") != null) {
            // Quartz crontab with a year field: the first six fields are the flow-spec cron.
            String[] fields = schedule.getString("crontab").trim().split("\\s+");
            cron = String.join(" ", Arrays.copyOf(fields, Math.min(6, fields.length)));
        }
        return new SourceWorkflow(definition.getString("projectName"), definition.getString("name"), cron, tasks);
    }
}
