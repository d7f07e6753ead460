/*
 * Holds cloud access settings for a callback sink, converts them to SinkProperties, and encrypts
 * or decrypts the access key secret in place with an AES-256 key kept in encryptIv.
 */
package com.aliyun.migration.workflow.migration.common.utils.cloud;

import com.aliyun.migration.teleport.cloud.entity.SinkProperties;
import com.aliyun.migration.teleport.cloud.enums.CloudAccessType;
import com.aliyun.migration.teleport.common.utils.PasswordUtil;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.springframework.util.StringUtils;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class CallbackProperties {

    // 登录类型 AK AK&STS
    private CloudAccessType loginType;
    // ak
    private String accessKeyId;
    // sk
    private String accessKeySecret;
    // token
    private String securityToken;
    // sk的加密向量
    private String encryptIv;
    // endpoint
    private String endpoint;
    // region id
    private String regionId;
    // 消息队列的话题名
    private String topicName;

    public SinkProperties toSinkProperties() {
        // The topic name is passed as the sink's bucket.
        return SinkProperties.builder()
                .loginType(loginType)
                .accessKeyId(accessKeyId)
                .accessKeySecret(accessKeySecret)
                .securityToken(securityToken)
                .encryptIv(encryptIv)
                .endpoint(endpoint)
                .regionId(regionId)
                .bucket(topicName)
                .build();
    }

    /**
     * 加密
     */
    public CallbackProperties encrypt() {
        try {
            // A new key is made on each call, so calling encrypt twice encrypts the ciphertext
            // again.
            this.encryptIv = PasswordUtil.getSecretKeyBase64();
            PasswordUtil.EncryptEntity encryptEntity = PasswordUtil.encryptWithAes256(this.accessKeySecret, this.encryptIv);
            // Assigned only after encryption succeeds, so on failure the secret stays as it was
            // and encryptIv is null.
            this.accessKeySecret = encryptEntity.getEncryptContent();
        } catch (Exception e) {
            // 加密失败，置空向量
            this.encryptIv = null;
        }

        // Returns this so the call can be chained.
        return this;
    }

    public void decrypt() {
        // Runs only when encryptIv has text; clearing it afterward makes a second call do nothing.
        if (StringUtils.hasText(this.encryptIv)) {
            this.accessKeySecret = PasswordUtil.decryptWithAes256(this.accessKeySecret, this.encryptIv);
            this.encryptIv = null;
        }
    }
}
