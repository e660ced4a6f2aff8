/*
 * Carries one templated mail. The subject, the receiver and the map of template values are fixed
 * at construction, while the template name and the queue's message id are set afterwards.
 */
package cz.tortalin.zw.icant.mailing;

import java.util.Map;

/**
 * A mail to one member, made from a template and its data.
 */
public class PrivateMailMessage {

    private final String subject;
    /**
     * The map is stored as passed in, so later changes the caller makes to it show through
     * getBody.
     */
    private final Map<String, Object> body;
    private final String receiver;
    private String template;
    private long messageId;

    public PrivateMailMessage(String subject, Map<String, Object> body, String receiver) {
        this.subject = subject;
        this.body = body;
        this.receiver = receiver;
    }

    public String getSubject() {
        return subject;
    }

    public Map<String, Object> getBody() {
        return body;
    }

    public String getReceiver() {
        return receiver;
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public long getMessageId() {
        return messageId;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }
}
