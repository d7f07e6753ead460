/*
 * Stand-in for the queue service SDK's client: hands out references to the topics of its account's endpoint, on
 * the in-memory service. Written from what the library calls.
 */
package com.aliyun.mns.client;

public class MNSClient {

    private final CloudAccount account;

    private volatile boolean open = true;

    MNSClient(CloudAccount account) {
        this.account = account;
    }

    public CloudTopic getTopicRef(String topicName) {
        if (!open) {
            throw new IllegalStateException("client closed");
        }
        return new CloudTopic(account, topicName);
    }

    public void close() {
        open = false;
    }
}
