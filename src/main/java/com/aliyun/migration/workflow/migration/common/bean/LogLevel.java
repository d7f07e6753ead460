/*
 * Lowercase log level names, with none alongside info, debug, warn and error.
 */
package com.aliyun.migration.workflow.migration.common.bean;

public enum LogLevel {
    none, info, debug, warn, error
}
