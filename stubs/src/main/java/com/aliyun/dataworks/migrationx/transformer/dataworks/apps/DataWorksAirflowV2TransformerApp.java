/*
 * Stand-in for the external transformer app that turns Airflow 2 DAGs into flow-spec workflows.
 * Arguments: -d <source export> -o <output folder> -m <transformer configuration file>. The source is a JSON file
 * (or a folder of them) describing DAGs: {"project", "dags": [{"dag_id", "schedule_interval",
 * "tasks": [{"task_id", "operator", "bash_command" | "sql", "upstream_task_ids": [...]}]}]}. Bash operators become
 * shell nodes, operators with "sql" in their name SQL nodes; a five-field cron or @hourly/@daily/@weekly/@monthly
 * becomes the workflow's trigger. Each DAG becomes one flow-spec file, under the export's project name.
 */
package com.aliyun.dataworks.migrationx.transformer.dataworks.apps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.aliyun.dataworks.client.command.CommandApp;
import com.aliyun.dataworks.migrationx.transformer.dataworks.apps.FlowSpecTransformerSupport.SourceTask;
import com.aliyun.dataworks.migrationx.transformer.dataworks.apps.FlowSpecTransformerSupport.SourceWorkflow;

public class DataWorksAirflowV2TransformerApp extends CommandApp {

    private static final Map<String, String> PRESETS = Map.of("@hourly", "0 * * * *", "@daily", "0 0 * * *",
        "@weekly", "0 0 * * 0", "@monthly", "0 0 1 * *");

    @Override
    public void run(String[] args) throws Exception {
        Map<String, String> options = readOptions(args);
        FlowSpecTransformerSupport.transform(requireOption(options, "m"), requireOption(options, "d"),
            requireOption(options, "o"), this::toWorkflows);
    }

    private List<SourceWorkflow> toWorkflows(JSONObject export) {
        String project = export.getString("project");
        if (project == null) {
            throw new IllegalArgumentException("Airflow export without project");
        }
        return FlowSpecTransformerSupport.objects(export, "dags").stream().map(dag -> toWorkflow(project, dag)).toList();
    }

    private SourceWorkflow toWorkflow(String project, JSONObject dag) {
        List<SourceTask> tasks = new ArrayList<>();
        for (JSONObject task : FlowSpecTransformerSupport.objects(dag, "tasks")) {
            String operator = Objects.requireNonNullElse(task.getString("operator"), "");
            String type = operator.contains("Bash") ? FlowSpecTransformerSupport.SHELL
                : operator.toLowerCase().contains("sql") ? FlowSpecTransformerSupport.SQL : operator;
            String script = task.getString("bash_command") != null ? task.getString("bash_command") : task.getString("sql");
            List<String> upstream = Objects.requireNonNullElse(task.getJSONArray("upstream_task_ids"), new JSONArray())
                .toList(String.class);
            tasks.add(new SourceTask(task.getString("task_id"), task.getString("task_id"), type,
                Objects.requireNonNullElse(script, ""), upstream));
        }
        return new SourceWorkflow(project, dag.getString("dag_id"), toQuartz(dag.getString("schedule_interval")), tasks);
    }

    /**
     * A five-field cron (or preset) as a six-field Quartz cron: seconds first, "?" for the unused day field, and
     * week days counted from 1 (Sunday) instead of 0 (a step after "/" stays as it is). Anything else gives no
     * trigger.
     */
    private static String toQuartz(String schedule) {
        String cron = schedule == null ? null : PRESETS.getOrDefault(schedule.trim(), schedule.trim());
        String[] fields = cron == null ? new String[0] : cron.split("\\s+");
        if (fields.length != 5) {
            return null;
        }
        String weekDay = Pattern.compile("(?<![/\\d])\\d+").matcher(fields[4])
            .replaceAll(match -> String.valueOf(Integer.parseInt(match.group()) % 7 + 1));
        boolean anyWeekDay = "*".equals(fields[4]);
        return String.join(" ", "0", fields[0], fields[1], anyWeekDay ? fields[2] : "?", fields[3],
            anyWeekDay ? "?" : weekDay);
    }
}
