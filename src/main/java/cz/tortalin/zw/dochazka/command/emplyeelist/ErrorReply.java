/*
 * Reads the data element of an attendance-system reply, the text that comes with a status other
 * than OK.
 */
package cz.tortalin.zw.dochazka.command.emplyeelist;

import cz.tortalin.zw.dochazka.command.DochazkaReply;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Unsuccessful reply, e.g. {@code <reply><status>ERROR</status><data>text</data></reply>}. Other
 * elements of a reply are ignored, so any reply can be read as this one.
 */
@XmlRootElement(name = "reply")
@XmlAccessorType(XmlAccessType.FIELD)
public class ErrorReply extends DochazkaReply {

    /**
     * Stays null when the reply has no data element.
     */
    private String data;

    public String getData() {
        return data;
    }
}
