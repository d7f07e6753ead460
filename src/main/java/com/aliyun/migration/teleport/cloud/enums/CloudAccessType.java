package com.aliyun.migration.teleport.cloud.enums;

/**
 * How a cloud client logs in: with an access key pair, or with a temporary key pair and its security token.
 */
public enum CloudAccessType {
    AK,
    STS
}
