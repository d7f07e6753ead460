package com.aliyun.migration.spec.domain.dataworks.common.dependency;

import java.util.List;

import com.aliyun.migration.spec.domain.dataworks.common.SpecObject;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * An entry of a workflow's "dependencies": the node and the outputs it depends on.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class NodeDependencySpec extends SpecObject {

    private String nodeId;

    private List<DependSpec> depends;
}
