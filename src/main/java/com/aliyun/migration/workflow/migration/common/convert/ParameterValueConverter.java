package com.aliyun.migration.workflow.migration.common.convert;

/**
 * 参数值转换器接口
 */
public interface ParameterValueConverter {

    /**
     * 转换参数值
     * @param paramValue 原始参数值
     * @return 转换后的参数值
     */
    String convert(String paramValue);

    /**
     * 判断该参数值是否需要转换
     * @param paramValue 参数值
     * @return 是否需要转换
     */
    default boolean needsConversion(String paramValue) {
        // Any non-empty value, whitespace included, counts as needing conversion unless an
        // implementation narrows this rule.
        return paramValue != null && !paramValue.isEmpty();
    }
}
