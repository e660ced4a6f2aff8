/*
 * Maps a month-results reply: the konto it belongs to and one Result per result element, each
 * pairing an oscislo with its hodnota.
 */
package cz.tortalin.zw.dochazka.command.monthresult;

import cz.tortalin.zw.dochazka.command.DochazkaReply;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Month results of one account, e.g. {@code <reply><status>OK</status><konto>STRAVNE</konto>
 * <result><oscislo>1001</oscislo><hodnota>19</hodnota></result>...</reply>}.
 */
@XmlRootElement(name = "reply")
@XmlAccessorType(XmlAccessType.FIELD)
public class MonthResultReply extends DochazkaReply {

    private String konto;

    /**
     * Starts empty, so a reply with no result elements yields an empty list, not null.
     */
    @XmlElement(name = "result")
    private List<Result> results = new ArrayList<>();

    public String getKonto() {
        return konto;
    }

    public List<Result> getResults() {
        return results;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Result {

        /** Osobní číslo. */
        private String oscislo;
        /**
         * BigDecimal keeps decimal values such as 19.5 exact. A missing hodnota element stays
         * null.
         */
        private BigDecimal hodnota;

        public String getOscislo() {
            return oscislo;
        }

        public BigDecimal getHodnota() {
            return hodnota;
        }
    }
}
