/*
 * Holds one message with its text, type and display window. The id and content are fixed at
 * construction, while confirmed and requiresConfirmation are set afterwards through setters.
 */
package cz.tortalin.zw.icant.db;

import java.util.Date;

/**
 * A message from the canteen to its members.
 */
public class Message {

    private final int id;
    private final String message;
    private final int messageType;
    private final String messageTxt;
    private final Date showFrom;
    private final Date showTill;
    /**
     * confirmed is null until setConfirmed is called. requiresConfirmation is false by default.
     */
    private Date confirmed;
    private boolean requiresConfirmation;

    public Message(int id, String message, int messageType, String messageTxt, Date showFrom, Date showTill) {
        this.id = id;
        this.message = message;
        this.messageType = messageType;
        this.messageTxt = messageTxt;
        this.showFrom = showFrom;
        this.showTill = showTill;
    }

    public int getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public int getMessageType() {
        return messageType;
    }

    public String getMessageTxt() {
        return messageTxt;
    }

    public Date getShowFrom() {
        return showFrom;
    }

    public Date getShowTill() {
        return showTill;
    }

    public Date getConfirmed() {
        return confirmed;
    }

    public void setConfirmed(Date confirmed) {
        this.confirmed = confirmed;
    }

    public boolean isRequiresConfirmation() {
        return requiresConfirmation;
    }

    public void setRequiresConfirmation(boolean requiresConfirmation) {
        this.requiresConfirmation = requiresConfirmation;
    }
}
