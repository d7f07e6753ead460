/*
 * Publishes execution callback messages to one MNS topic. The constructor decrypts the supplied
 * properties, fills in missing keys from environment variables, defaults the login type to AK, and
 * builds an MNSClient for either AK or STS access. sendMessage then serializes a message into a
 * Base64 topic message and publishes it, wrapping any failure in a BwmException. close releases
 * the underlying client.
 */
package com.aliyun.migration.workflow.migration.common.utils.cloud;

import com.alibaba.fastjson2.JSONObject;
import com.aliyun.migration.api.exception.BwmException;
import com.aliyun.migration.api.exception.BwmServiceErrorCode;
import com.aliyun.migration.teleport.cloud.enums.CloudAccessType;
import com.aliyun.mns.client.CloudAccount;
import com.aliyun.mns.client.CloudTopic;
import com.aliyun.mns.client.MNSClient;
import com.aliyun.mns.model.Base64TopicMessage;
import com.aliyun.mns.model.TopicMessage;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MnsClient {

    private static final Logger log = LoggerFactory.getLogger(MnsClient.class);

    private MNSClient client;

    private String topicName;

    public MnsClient(CallbackProperties properties) {
        // Decryption runs before init, so init sees the decrypted key values; it also changes the
        // caller's properties object in place.
        properties.decrypt();
        client = init(properties);
        this.topicName = properties.getTopicName();
    }

    private MNSClient init(CallbackProperties prop) {
        if (prop == null) {
            throw BwmException.asBwmException(BwmServiceErrorCode.MNS_ERROR);
        }
        // When either key is blank, both are replaced from the environment, even a key that was
        // already set.
        if (StringUtils.isBlank(prop.getAccessKeyId()) || StringUtils.isBlank(prop.getAccessKeySecret())) {
            String env_ak = System.getenv("LHM_DW_AK");
            String env_sk = System.getenv("LHM_DW_SK");
            prop.setAccessKeyId(env_ak);
            prop.setAccessKeySecret(env_sk);
        }

        if (prop.getLoginType() == null) {
            prop.setLoginType(CloudAccessType.AK);
        }

        // AK builds the account from key id, secret and endpoint; STS also passes the security
        // token, and any other login type fails with MNS_ERROR.
        switch (prop.getLoginType()) {
            case AK: {
                CloudAccount account = new CloudAccount(prop.getAccessKeyId(), prop.getAccessKeySecret(), prop.getEndpoint());
                return account.getMNSClient();
            }
            case STS: {
                CloudAccount account = new CloudAccount(prop.getAccessKeyId(), prop.getAccessKeySecret(), prop.getSecurityToken(), prop.getEndpoint());
                return account.getMNSClient();
            }
            default: {
                throw BwmException.asBwmException(BwmServiceErrorCode.MNS_ERROR);
            }
        }
    }

    public void close() {
        if (client != null) {
            client.close();
        }
    }

    public void sendMessage(ExecCallbackMessage callbackMessage) {
        // The topic reference is looked up again on every send from the name stored at
        // construction.
        CloudTopic topic = client.getTopicRef(topicName);
        TopicMessage msg = new Base64TopicMessage();
        try {
            // The whole message is serialized, including projectIds, unlike simpleMessage.
            msg.setMessageBody(JSONObject.toJSONString(callbackMessage));
            TopicMessage publishResultMsg = topic.publishMessage(msg);
            log.info("[MNS] publish message to {}, id:{}", topicName, publishResultMsg.getMessageId());
        } catch (Exception e) {
            log.error("[MNS] publish message to {} error", topicName, e);
            // The cause is logged here but not attached to the thrown exception, so the log is the
            // only record of what failed.
            throw BwmException.asBwmException(BwmServiceErrorCode.MNS_ERROR);
        }
    }
}
