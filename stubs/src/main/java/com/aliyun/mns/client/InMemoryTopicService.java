/*
 * The in-memory queue service behind the queue SDK stand-in: topics by endpoint and name, each keeping the
 * messages published to it and the account that published each. Nothing is sent anywhere.
 */
package com.aliyun.mns.client;

import com.aliyun.mns.model.TopicMessage;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InMemoryTopicService {

    private static final Logger log = LoggerFactory.getLogger(InMemoryTopicService.class);

    private static final Map<String, List<Published>> TOPICS = new ConcurrentHashMap<>();

    /**
     * A message kept on a topic, with the account that published it.
     */
    public record Published(CloudAccount account, TopicMessage message) {
    }

    static TopicMessage publish(CloudAccount account, String topicName, TopicMessage message) {
        message.setMessageId(UUID.randomUUID().toString().replace("-", "").toUpperCase());
        messages(account.getEndpoint(), topicName).add(new Published(account, message));
        log.info("topic {} at {}: message {} published: {}", topicName, account.getEndpoint(), message.getMessageId(), message.getMessageBody());
        return message;
    }

    /**
     * The messages published to the topic so far, oldest first.
     */
    public static List<Published> messages(String endpoint, String topicName) {
        return TOPICS.computeIfAbsent(endpoint + "/" + topicName, key -> new CopyOnWriteArrayList<>());
    }
}
