/*
 * Value object for an allergen. Equality and hashing use only cislo and pismeno, so two instances
 * with different ids but the same pair count as one in sets and maps.
 */
package cz.tortalin.zw.icant.db;

import java.util.Objects;

/**
 * An allergen; two allergens are equal when number and letter match, whatever the id.
 */
public class Alergen {

    private final Integer id;
    private final int cislo;
    private final String pismeno;

    public Alergen(Integer id, int cislo, String pismeno) {
        this.id = id;
        this.cislo = cislo;
        this.pismeno = pismeno;
    }

    public Integer getId() {
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof Alergen)) return false;
        Alergen other = (Alergen) obj;
        // Objects.equals also treats two null pismeno values as equal. hashCode uses the same two
        // fields, which keeps equal allergens in the same hash bucket.
        return cislo == other.cislo && Objects.equals(pismeno, other.pismeno);
    }

    @Override
    public int hashCode() {
        return Objects.hash(cislo, pismeno);
    }
}
