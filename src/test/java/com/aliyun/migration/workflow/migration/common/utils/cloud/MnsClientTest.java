/*
 * Checks that the queue client publishes a callback message as JSON to the endpoint and topic
 * given in its properties. An in-memory topic service captures each message together with the
 * account that sent it.
 */
package com.aliyun.migration.workflow.migration.common.utils.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson2.JSONObject;
import com.aliyun.migration.teleport.cloud.enums.CloudAccessType;
import com.aliyun.mns.client.InMemoryTopicService;

import java.util.List;

import org.junit.jupiter.api.Test;

class MnsClientTest {

    @Test
    void publishesCallbackMessageLoggedInWithClearSecret() {
        CallbackProperties properties = CallbackProperties.builder().loginType(CloudAccessType.STS).accessKeyId("ak").accessKeySecret("sk")
                .securityToken("token").endpoint("mns.test").topicName("callbacks").build().encrypt();
        assertNotEquals("sk", properties.getAccessKeySecret());

        // The client is given the encrypted properties, yet the account checked below still
        // carries the clear secret and the token.
        MnsClient client = new MnsClient(properties);
        client.sendMessage(ExecCallbackMessage.builder().taskUuid("k").instanceUuid("i").isSuccess(true).projectIds(List.of("p1")).build());
        client.close();

        // The in-memory service keeps published messages per endpoint and topic, and get(0) is the
        // first one sent.
        InMemoryTopicService.Published published = InMemoryTopicService.messages("mns.test", "callbacks").get(0);
        JSONObject body = JSONObject.parseObject(published.message().getMessageBody());
        assertEquals("k", body.getString("taskUuid"));
        // The list field arrives as a JSON array that equals the list that was sent.
        assertEquals(List.of("p1"), body.getJSONArray("projectIds"));
        assertEquals("sk", published.account().getAccessKey());
        assertEquals("token", published.account().getSecurityToken());
        assertNull(properties.getEncryptIv());
    }

    @Test
    void blankKeysComeFromTheEnvironment() {
        // No secret is set, so the client takes both the access id and the key from the LHM_DW_AK
        // and LHM_DW_SK environment variables, even though accessKeyId is given.
        MnsClient client = new MnsClient(CallbackProperties.builder().accessKeyId("ak").endpoint("mns.env").topicName("t").build());
        // An empty message is enough, because this test checks only the account.
        client.sendMessage(new ExecCallbackMessage());

        InMemoryTopicService.Published published = InMemoryTopicService.messages("mns.env", "t").get(0);
        assertEquals(System.getenv("LHM_DW_AK"), published.account().getAccessId());
        assertEquals(System.getenv("LHM_DW_SK"), published.account().getAccessKey());
    }
}
