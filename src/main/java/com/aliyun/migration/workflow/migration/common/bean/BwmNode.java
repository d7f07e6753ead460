package com.aliyun.migration.workflow.migration.common.bean;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A node of a dependency graph: its id, its name, the name it is shown under, and its links. Getters and setters only,
 * since children and parents point back at each other.
 */
@Getter
@Setter
public class BwmNode {

    private String id;

    private String name;

    private String displayName;

    private List<BwmNode> children;

    private List<BwmNode> parents;
}
