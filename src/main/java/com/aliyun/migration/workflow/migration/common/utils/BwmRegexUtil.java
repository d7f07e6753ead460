package com.aliyun.migration.workflow.migration.common.utils;

import org.springframework.util.PatternMatchUtils;

/**
 * @Description 匹配工具类
 */
public class BwmRegexUtil {

    /**
     * 简单通配符匹配（支持 *）
     *
     * @param str 表达式
     * @param ex  样本
     * @return
     */
    public static boolean match(String str, String ex) {
        // Only * is a wildcard. str is the pattern and ex the text, so "a*" matches "abc".
        return PatternMatchUtils.simpleMatch(str, ex);
    }
}
