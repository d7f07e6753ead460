/*
 * Rewrites each Job.getParam reference inside a parameter value and leaves the surrounding text as
 * it was; for example a=#{Job.getParam("d")}-x becomes a=${workflow.d}-x.
 */
package com.aliyun.migration.workflow.migration.common.convert;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 默认参数转换器，将 #{Job.getParam("param")} 转换为 ${workflow.param}
 */
public class DefaultParameterValueConverter implements ParameterValueConverter {

    private static final Logger log = LoggerFactory.getLogger(DefaultParameterValueConverter.class);
    /**
     * The name group needs at least one character and no double quote, so #{Job.getParam("")} is
     * left unchanged.
     */
    private static final Pattern JOB_GET_PARAM_PATTERN = Pattern.compile("#\\{Job\\.getParam\\(\"([^\"]+)\"\\)\\}");

    @Override
    public String convert(String paramValue) {
        if (StringUtils.isBlank(paramValue)) {
            return paramValue;
        }

        Matcher matcher = JOB_GET_PARAM_PATTERN.matcher(paramValue);
        if (!matcher.find()) {
            // 没有找到匹配项，直接返回原值
            return paramValue;
        }
        // 重置 matcher 指针
        matcher.reset();

        // 重新查找并替换
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String paramName = matcher.group(1);
            String replacement = "${workflow." + paramName + "}";
            // quoteReplacement is required because the replacement starts with ${, which
            // appendReplacement would otherwise read as a named-group reference.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(sb);

        String result = sb.toString();
        if (log.isDebugEnabled()) {
            log.debug("Parameter value converted: {} -> {}", paramValue, result);
        }

        return result;
    }

    @Override
    public boolean needsConversion(String paramValue) {
        if (StringUtils.isBlank(paramValue)) {
            return false;
        }
        return JOB_GET_PARAM_PATTERN.matcher(paramValue).find();
    }
}
