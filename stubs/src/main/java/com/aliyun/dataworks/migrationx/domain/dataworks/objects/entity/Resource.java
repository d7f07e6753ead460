/*
 * Stand-in for the transformer package entity of a resource: name, type and path. Written from what the library
 * calls.
 */
package com.aliyun.dataworks.migrationx.domain.dataworks.objects.entity;

import lombok.Data;

@Data
public class Resource {

    private String name;

    private String type;

    private String path;
}
