// Stand-in for the target service SDK's client configuration: endpoint, region and credentials.
package com.aliyun.teaopenapi.models;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class Config {
    private com.aliyun.credentials.Client credential;
    private String endpoint;
    private String regionId;
    private String accessKeyId;
    private String accessKeySecret;
    private String securityToken;
}
