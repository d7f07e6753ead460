package com.aliyun.migration.spec.domain.dataworks.common.output;

import com.aliyun.migration.spec.domain.dataworks.common.SpecObject;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * One output of a node or workflow (an entry of "nodeOutputs"): the data other nodes depend on, the name it is
 * shown under and its artifact type.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class NodeOutputSpec extends SpecObject {

    private String data;

    private String refTableName;

    private String artifactType;
}
