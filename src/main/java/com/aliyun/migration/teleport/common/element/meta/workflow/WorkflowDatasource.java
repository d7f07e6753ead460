package com.aliyun.migration.teleport.common.element.meta.workflow;

import java.util.Map;

import lombok.Data;

/**
 * A data source a project's nodes use.
 */
@Data
public class WorkflowDatasource {

    private String datasourceId;

    private String name;

    private String type;

    private Map<String, Object> customProperties;
}
