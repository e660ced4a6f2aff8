/*
 * Maps an employee-list reply to objects with JAXB field access. Each repeated employee element
 * becomes one Employee in document order, and its child elements are bound to the fields of the
 * same name.
 */
package cz.tortalin.zw.dochazka.command.emplyeelist;

import cz.tortalin.zw.dochazka.command.DochazkaReply;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Employee list, e.g. {@code <reply><status>OK</status><employee><oscislo>1001</oscislo>
 * <jmeno>Jan</jmeno><prijmeni>Novák</prijmeni><strvskup>CAF</strvskup><aktivni>1</aktivni>
 * </employee>...</reply>}.
 */
@XmlRootElement(name = "reply")
@XmlAccessorType(XmlAccessType.FIELD)
public class EmployeeReply extends DochazkaReply {

    /**
     * Starts as an empty list, so a reply without employee elements gives an empty list rather
     * than null. The getter returns this list itself, not a copy.
     */
    @XmlElement(name = "employee")
    private List<Employee> employees = new ArrayList<>();

    public List<Employee> getEmployees() {
        return employees;
    }

    /**
     * A static nested class with the implicit no-argument constructor, so JAXB can instantiate it
     * and fill the fields by element name.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Employee {

        /** Osobní číslo. */
        private String oscislo;
        private String jmeno;
        private String prijmeni;
        /** Skupina zaměstnance. */
        private String strvskup;
        /** 1 or true for an active employee. */
        private boolean aktivni;

        public String getOscislo() {
            return oscislo;
        }

        public String getJmeno() {
            return jmeno;
        }

        public String getPrijmeni() {
            return prijmeni;
        }

        public String getStrvskup() {
            return strvskup;
        }

        public boolean isAktivni() {
            return aktivni;
        }
    }
}
