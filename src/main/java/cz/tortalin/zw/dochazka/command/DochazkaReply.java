/*
 * Base of the JAXB-mapped replies of the attendance system. Each subclass adds its own elements
 * and inherits the status field and the success check.
 */
package cz.tortalin.zw.dochazka.command;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Common part of every reply of the attendance system. All replies share the root element
 * {@code <reply>} and start with a status, e.g. {@code <reply><status>OK</status>...</reply>}, so any
 * reply can also be read as {@link cz.tortalin.zw.dochazka.command.emplyeelist.ErrorReply}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class DochazkaReply {

    public static final String STATUS_OK = "OK";

    private String status;

    public String getStatus() {
        return status;
    }

    /**
     * True only for exactly OK. Case matters, and a reply with no status element (null) counts as
     * failed.
     */
    public boolean isStatusSuccessful() {
        return STATUS_OK.equals(status);
    }
}
