/*
 * Stand-in for the transformer package entity of a function: object uuid and function type. Written from what the
 * library calls.
 */
package com.aliyun.dataworks.migrationx.domain.dataworks.objects.entity;

import lombok.Data;

@Data
public class Function {

    private String dmObjectUuid;

    private String functionType;
}
