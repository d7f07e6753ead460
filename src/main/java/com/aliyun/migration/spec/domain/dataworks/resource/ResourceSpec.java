package com.aliyun.migration.spec.domain.dataworks.resource;

import com.aliyun.migration.spec.domain.dataworks.common.ScriptSpec;

import lombok.Data;

/**
 * One file resource of a flow-spec document: its name, script (path and type command) and file type.
 */
@Data
public class ResourceSpec {

    private String name;

    private ScriptSpec script;

    private String type;
}
