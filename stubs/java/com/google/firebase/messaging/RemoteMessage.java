// Stand-in for Firebase Cloud Messaging's RemoteMessage (Google's servers): one push message, built by whoever delivers it.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final String from;
    private final String to;
    private final String messageId;
    private final String messageType;
    private final long sentTime;
    private final Map<String, String> data;
    private final Notification notification;

    /** A null data map is read as empty; a null notification makes a data-only message. */
    public RemoteMessage(String from, String to, String messageId, String messageType, long sentTime,
                         Map<String, String> data, Notification notification) {
        // The real class has no such constructor; the library builds messages from a Bundle or a
        // Builder.
        this.from = from;
        this.to = to;
        this.messageId = messageId;
        this.messageType = messageType;
        this.sentTime = sentTime;
        this.data = data == null ? new HashMap<String, String>() : data;
        this.notification = notification;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getMessageType() {
        return messageType;
    }

    public long getSentTime() {
        return sentTime;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;

        /**
         * The real Notification cannot be built by app code.
         */
        public Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
