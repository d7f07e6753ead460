package com.aliyun.migration.teleport.common.constants;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The status codes of the meta and scheduling checks, each with a description.
 */
@Getter
@AllArgsConstructor
public enum TeleportMetaStatusCode {
    META_PARAM_ERROR("meta parameter error"),
    CRON_EXPRESSION_ERROR("invalid cron expression"),
    CRON_FREQUENCY_ERROR("cron runs more often than once a minute");

    private final String description;
}
