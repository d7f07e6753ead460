/*
 * Wraps a service error code in an unchecked exception, built only through the two static
 * factories, whose message is prefixed with the code's constant name.
 */
package com.aliyun.migration.api.exception;

import lombok.Getter;

/**
 * The library's unchecked exception, carrying one of the service error codes.
 */
@Getter
public class BwmException extends RuntimeException {

    private final BwmServiceErrorCode errorCode;

    private BwmException(BwmServiceErrorCode errorCode, String message) {
        // With FILE_NOT_FOUND and no message given, the text reads "FILE_NOT_FOUND: file not
        // found".
        super(errorCode.name() + ": " + message);
        this.errorCode = errorCode;
    }

    public static BwmException asBwmException(BwmServiceErrorCode errorCode) {
        return new BwmException(errorCode, errorCode.getDescription());
    }

    public static BwmException asBwmException(BwmServiceErrorCode errorCode, String message) {
        return new BwmException(errorCode, message);
    }
}
