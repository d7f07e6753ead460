package com.aliyun.migration.teleport.common.element.meta.workflow;

import java.util.Map;

import lombok.Data;

/**
 * A file resource of a project or workflow, kept at {@code path}.
 */
@Data
public class WorkflowFileResource {

    private String fileId;

    private String name;

    private String fileType;

    private String folder;

    private String path;

    private String projectId;

    private Map<String, Object> customProperties;
}
