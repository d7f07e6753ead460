package com.aliyun.migration.api.exception;

/**
 * Thrown by a storage client whose service does not answer its health check.
 */
public class HealthCheckException extends Exception {

    public HealthCheckException(String message) {
        super(message);
    }
}
