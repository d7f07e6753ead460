/*
 * Stand-in for the transformer package entity of the whole result: its project. Written from what the library calls.
 */
package com.aliyun.dataworks.migrationx.domain.dataworks.objects.entity;

import lombok.Data;

@Data
public class DataWorksPackage {

    private DwProject dwProject;
}
