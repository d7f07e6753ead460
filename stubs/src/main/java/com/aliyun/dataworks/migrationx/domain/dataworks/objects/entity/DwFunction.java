/*
 * Stand-in for the transformer package entity of a function of the target service: name, class, command, type and
 * descriptions. Written from what the library calls.
 */
package com.aliyun.dataworks.migrationx.domain.dataworks.objects.entity;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class DwFunction extends Function {

    private String name;

    private String clazz;

    private String command;

    private String type;

    private String arguments;

    private String returnValue;

    private String description;
}
