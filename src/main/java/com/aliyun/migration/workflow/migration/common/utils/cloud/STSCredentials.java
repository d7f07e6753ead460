package com.aliyun.migration.workflow.migration.common.utils.cloud;

import lombok.Data;

/**
 * Temporary credentials an object store hands out for direct access to its objects.
 */
@Data
public class STSCredentials {
    private String accessKeyId;
    private String accessKeySecret;
    private String securityToken;
    private String expiration;
}
