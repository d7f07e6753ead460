/*
 * Stand-in for the transformer's copy of the source scheduler's resource reference in a task: the resource name.
 * Written from what the library calls.
 */
package com.aliyun.dataworks.migrationx.domain.dataworks.dolphinscheduler.v3.model;

import lombok.Data;

@Data
public class ResourceInfo {

    private String resourceName;
}
