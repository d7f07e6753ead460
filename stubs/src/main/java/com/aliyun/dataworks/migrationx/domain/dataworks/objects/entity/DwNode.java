/*
 * Stand-in for the transformer package entity of a node of the target service, with its script, parameters and
 * schedule. Written from what the library calls.
 */
package com.aliyun.dataworks.migrationx.domain.dataworks.objects.entity;

import java.util.Date;

import com.aliyun.dataworks.migrationx.domain.dataworks.objects.types.RerunMode;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class DwNode extends Node {

    private String folder;

    private String description;

    private String owner;

    private String type;

    private String code;

    private String origin;

    private String parameter;

    private RerunMode rerunMode;

    private Integer priority;

    private String cronExpress;

    private Date startEffectDate;

    private Date endEffectDate;
}
