package com.aliyun.migration.spec.domain.dataworks.common;

import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * The script of a workflow, node or resource: its id, its path in the project and its runtime ("command" names the
 * node or resource type).
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ScriptSpec extends SpecObject {

    private String id;

    private String path;

    private String content;

    private Map<String, Object> runtime;
}
