/*
 * Cleans up names: replaces every character other than a letter, digit, underscore, common CJK
 * character or dot with an underscore, and shortens long names by keeping their end.
 */
package com.aliyun.migration.workflow.migration.common.utils;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 名称校验与处理工具类
 */
public class BwmNameValidateUtil {
    /**
     * @Description 将名称中字母、数字、下划线、中文和点以外的字符替换为下划线
     */
    public static String toValidName(String tableName) {
        //中文也是可校验成功的名称。
        //空格、tab等其他字符均逐个替换为下划线“_”
        tableName = tableName.replaceAll("[^a-zA-Z0-9_\\u4e00-\\u9fa5.]", "_");
        return tableName;
    }

    /**
     * Keeps the last maxLength characters, so "workflow_abc" with 3 gives "abc"; null, blank and
     * already short names are returned unchanged.
     */
    public static String shortNameByCutHead(String name, int maxLength) {
        if (StringUtils.isBlank(name)) {
            return name;
        }
        if (name.length() <= maxLength) {
            return name;
        }
        return name.substring(name.length() - maxLength , name.length());
    }
}
