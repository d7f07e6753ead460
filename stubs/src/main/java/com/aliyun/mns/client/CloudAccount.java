/*
 * Stand-in for the queue service SDK's account: the key pair (and security token) and endpoint a client logs in
 * with. Written from what the library calls.
 */
package com.aliyun.mns.client;

public class CloudAccount {

    private final String accessId;

    private final String accessKey;

    private final String securityToken;

    private final String endpoint;

    public CloudAccount(String accessId, String accessKey, String endpoint) {
        this(accessId, accessKey, null, endpoint);
    }

    public CloudAccount(String accessId, String accessKey, String securityToken, String endpoint) {
        this.accessId = accessId;
        this.accessKey = accessKey;
        this.securityToken = securityToken;
        this.endpoint = endpoint;
    }

    public MNSClient getMNSClient() {
        return new MNSClient(this);
    }

    public String getAccessId() {
        return accessId;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getSecurityToken() {
        return securityToken;
    }

    public String getEndpoint() {
        return endpoint;
    }
}
