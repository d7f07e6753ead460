package com.aliyun.migration.teleport.common.element.meta.workflow;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * When a workflow or node is scheduled: its cron, cycle type and the time span it is in effect.
 */
@Data
public class WorkflowTrigger {

    private String cron;

    private String type;

    private LocalDateTime startTime;

    private LocalDateTime endTime;
}
