/*
 * Stand-in for the transformer package entity of a workflow: name, owner, parameters as JSON text, resources,
 * functions and nodes. Written from what the library calls.
 */
package com.aliyun.dataworks.migrationx.domain.dataworks.objects.entity;

import java.util.List;

import lombok.Data;

@Data
public class Workflow {

    private String name;

    private String owner;

    private String parameters;

    private List<Resource> resources;

    private List<Function> functions;

    private List<Node> nodes;
}
