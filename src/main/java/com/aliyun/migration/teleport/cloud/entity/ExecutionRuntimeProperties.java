package com.aliyun.migration.teleport.cloud.entity;

import lombok.Data;

/**
 * The runtime section of a run configuration, as submitted with the task. The library carries it without reading
 * any of it.
 */
@Data
public class ExecutionRuntimeProperties {
}
