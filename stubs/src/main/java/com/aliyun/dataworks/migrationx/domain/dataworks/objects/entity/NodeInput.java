/*
 * Stand-in for the transformer package entity of a node input: the upstream output it reads, as "project.node" text.
 * Written from what the library calls.
 */
package com.aliyun.dataworks.migrationx.domain.dataworks.objects.entity;

import lombok.Data;

@Data
public class NodeInput {

    private String data;
}
