package app.main.core.ui.live.models;

/**
 * A message on the class's channel, sent as JSON: its type (CHAT, PARTICIPANT_CONNECTED, ALLOW_/STOP_CHAT_MESSAGES,
 * ALLOW_/STOP_RAISE_HAND, STOP_BROADCAST, SESSION_ENDED, POLL_CREATED), the sender, and a text (the chat text,
 * or the poll as JSON).
 */
public class ClsPlusRtmModel {
    private String messageId;
    private long timestamp;
    private String type;
    private String userId;
    private String userName;
    private String message;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
