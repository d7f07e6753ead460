/*
 * Stand-in for the transformer package entity of a resource of the target service, with its local file, folder and
 * object uuid. Written from what the library calls.
 */
package com.aliyun.dataworks.migrationx.domain.dataworks.objects.entity;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class DwResource extends Resource {

    private String localPath;

    private String folder;

    private String dmObjectUuid;
}
