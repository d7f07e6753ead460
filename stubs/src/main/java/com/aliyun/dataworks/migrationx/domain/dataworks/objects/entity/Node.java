/*
 * Stand-in for the transformer package entity of a node: name, object uuid and inputs (outputs of upstream nodes;
 * empty unless set).
 * Written from what the library calls.
 */
package com.aliyun.dataworks.migrationx.domain.dataworks.objects.entity;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class Node {

    private String name;

    private String dmObjectUuid;

    private List<NodeInput> inputs = new ArrayList<>();
}
