/*
 * Stand-in for the transformer package entity of a project: name, data sources and workflows. Written from what the
 * library calls.
 */
package com.aliyun.dataworks.migrationx.domain.dataworks.objects.entity;

import java.util.List;

import lombok.Data;

@Data
public class DwProject {

    private String name;

    private List<Datasource> datasources;

    private List<Workflow> workflows;
}
