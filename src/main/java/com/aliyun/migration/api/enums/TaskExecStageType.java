package com.aliyun.migration.api.enums;

/**
 * The stage a task run belongs to: discovery of a source scheduler's projects, or migration of a package.
 */
public enum TaskExecStageType {
    DISCOVERY,
    MIGRATION
}
