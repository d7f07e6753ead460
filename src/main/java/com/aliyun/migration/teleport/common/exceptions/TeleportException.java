package com.aliyun.migration.teleport.common.exceptions;

import com.aliyun.migration.teleport.common.constants.TeleportMetaStatusCode;

import lombok.Getter;

/**
 * The unchecked exception of the meta and scheduling checks, carrying one of the status codes.
 */
@Getter
public class TeleportException extends RuntimeException {

    private final TeleportMetaStatusCode statusCode;

    public TeleportException(TeleportMetaStatusCode statusCode) {
        this(statusCode, statusCode.getDescription());
    }

    public TeleportException(TeleportMetaStatusCode statusCode, String message) {
        super(statusCode.name() + ": " + message);
        this.statusCode = statusCode;
    }
}
