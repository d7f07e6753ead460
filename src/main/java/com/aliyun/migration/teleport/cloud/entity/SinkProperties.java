package com.aliyun.migration.teleport.cloud.entity;

import com.aliyun.migration.teleport.cloud.enums.CloudAccessType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Where and how a task's output is sent in the cloud: login, endpoint, region and bucket (or topic).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SinkProperties {

    private CloudAccessType loginType;

    private String accessKeyId;

    private String accessKeySecret;

    private String securityToken;

    /**
     * The key the secret was encrypted with, when it was.
     */
    private String encryptIv;

    private String endpoint;

    private String regionId;

    private String bucket;
}
