package com.aliyun.migration.workflow.migration.common.convert.utils;

import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Replaces the ${name} references of a script with parameter values. The node's own parameters
 * come first, then the workflow's custom properties, then the global ones; a reference found in
 * none of them is kept as written.
 */
public class ScriptArgsReplace {

    private static final Pattern ARG_PATTERN = Pattern.compile("\\$\\{\\s*([^${}\\s]+)\\s*}");

    public static String replace(String script, Map<String, Object> nodeParams,
            Map<String, Object> workflowCustomProperties, Map<String, Object> globalParams) {
        if (script == null) {
            return null;
        }
        Matcher matcher = ARG_PATTERN.matcher(script);
        StringBuilder sb = new StringBuilder();
        while (matcher.find()) {
            String name = matcher.group(1);
            Object value = Stream.of(nodeParams, workflowCustomProperties, globalParams)
                .filter(params -> params != null && params.get(name) != null)
                .map(params -> params.get(name)).findFirst().orElse(null);
            String replacement = Objects.isNull(value) ? matcher.group() : value.toString();
            matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }
}
