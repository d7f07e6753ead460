/*
 * Stand-in for the queue service SDK's topic reference: publishing puts the message on the in-memory topic of
 * the account's endpoint. Written from what the library calls.
 */
package com.aliyun.mns.client;

import com.aliyun.mns.model.TopicMessage;

public class CloudTopic {

    private final CloudAccount account;

    private final String topicName;

    CloudTopic(CloudAccount account, String topicName) {
        this.account = account;
        this.topicName = topicName;
    }

    /**
     * Gives the message a new id and keeps it on the topic; returns it.
     */
    public TopicMessage publishMessage(TopicMessage message) {
        return InMemoryTopicService.publish(account, topicName, message);
    }
}
