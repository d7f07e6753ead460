package com.aliyun.migration.spec.domain.dataworks.common.dependency;

import com.aliyun.migration.spec.domain.dataworks.common.SpecObject;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * One upstream of a dependency entry: the output depended on, its shown name and the dependency type.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class DependSpec extends SpecObject {

    private String type;

    private String output;

    private String refTableName;
}
