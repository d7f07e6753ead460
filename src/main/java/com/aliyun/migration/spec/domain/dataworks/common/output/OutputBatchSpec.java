package com.aliyun.migration.spec.domain.dataworks.common.output;

import java.util.List;

import com.aliyun.migration.spec.domain.dataworks.common.SpecObject;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * The "outputs" or "inputs" of a node or workflow.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class OutputBatchSpec extends SpecObject {

    private List<NodeOutputSpec> nodeOutputs;
}
