/*
 * Stand-in for the transformer package entity of a data source: name, type, unique key and connection text. Written
 * from what the library calls.
 */
package com.aliyun.dataworks.migrationx.domain.dataworks.objects.entity;

import lombok.Data;

@Data
public class Datasource {

    private String name;

    private String type;

    private String uniqueKey;

    private String connection;
}
