/*
 * Stand-in for the queue service SDK's topic message: a body and the id the service gives it when published.
 * Written from what the library calls.
 */
package com.aliyun.mns.model;

public class TopicMessage {

    private String messageId;

    private String messageBody;

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getMessageBody() {
        return messageBody;
    }

    public void setMessageBody(String messageBody) {
        this.messageBody = messageBody;
    }
}
