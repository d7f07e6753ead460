/*
 * Enumerates the failure codes that BwmException carries; BwmException's factory without a message
 * uses the code's description as its message text.
 */
package com.aliyun.migration.api.exception;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The error codes the library throws, each with a description.
 */
@Getter
@AllArgsConstructor
public enum BwmServiceErrorCode {
    PLUGIN_INIT_ERROR("plugin init error"),
    FILE_NOT_FOUND("file not found"),
    WORKFLOW_PACKAGE_NOT_FOUND("workflow package not found"),
    NOT_SUPPORTED("not supported"),
    CREATE_WORKFLOW_BASE_FAILED("create workflow failed"),
    CREATE_RESOURCE_FAILED("create resource failed"),
    CREATE_FUN_FAILED("create function failed"),
    NODE_WRITE_FAILED("node write failed"),
    NODE_UPDATE_FAILED("node update failed"),
    META_FILE_SAVE_FAILED("meta file save failed"),
    META_FILE_UPLOAD_FAILED("meta file upload failed"),
    MNS_ERROR("message service error"),
    DATA_WORKS_CLIENT_ERROR("target service client error"),
    LIST_DW_RESOURCE_ERROR("list target service resource error");

    /**
     * Only the message body uses this text, because the constant name leads every BwmException
     * message, so renaming a constant changes every message that carries it.
     */
    private final String description;
}
