/*
 * Stand-in for the queue service SDK's topic message whose body travels Base64-encoded. The in-memory service
 * keeps the body as set, so this differs from TopicMessage only by its kind.
 */
package com.aliyun.mns.model;

public class Base64TopicMessage extends TopicMessage {
}
