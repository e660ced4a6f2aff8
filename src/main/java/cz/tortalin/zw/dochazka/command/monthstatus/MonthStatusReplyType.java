/*
 * Maps the reply describing one month, exposing mesic, rok and stav exactly as the system sent
 * them.
 */
package cz.tortalin.zw.dochazka.command.monthstatus;

import cz.tortalin.zw.dochazka.command.DochazkaReply;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Status of one month, e.g. {@code <reply><status>OK</status><mesic>3</mesic><rok>2024</rok>
 * <stav>closed</stav></reply>}; stav is closed or open.
 */
@XmlRootElement(name = "reply")
@XmlAccessorType(XmlAccessType.FIELD)
public class MonthStatusReplyType extends DochazkaReply {

    /**
     * Integer rather than int, so a missing element stays null instead of silently becoming 0.
     */
    private Integer mesic;
    private Integer rok;
    private String stav;

    public Integer getMesic() {
        return mesic;
    }

    public Integer getRok() {
        return rok;
    }

    public String getStav() {
        return stav;
    }
}
