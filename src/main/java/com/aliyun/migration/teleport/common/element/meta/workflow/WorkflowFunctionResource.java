/*
 * Carries one user-defined function as plain data: its id, name and owning project, its kind,
 * either a class name or embedded code with its code type, and free-text notes on arguments,
 * return value and usage.
 */
package com.aliyun.migration.teleport.common.element.meta.workflow;

import lombok.Data;

/**
 * A user-defined function of a project or workflow.
 */
@Data
public class WorkflowFunctionResource {

    private String functionId;

    private String name;

    private String projectId;

    private FunctionType functionType;

    private String className;

    private String embeddedCode;

    private String embeddedCodeType;

    private String argumentsDescription;

    private String returnValueDescription;

    private String usageDescription;

    /**
     * What a function does.
     */
    public enum FunctionType {
        MATH,
        AGGREGATE,
        STRING,
        DATE,
        ANALYTIC,
        OTHER
    }
}
