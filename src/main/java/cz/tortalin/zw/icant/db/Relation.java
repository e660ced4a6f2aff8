/*
 * Holds one link between a main meal and a dependent meal, with a maximum count, an ordered
 * relation count, an automatic flag and a strategy. The constructor fixes all values, and
 * afterward they can only be read.
 */
package cz.tortalin.zw.icant.db;

import java.util.Arrays;

public class Relation{

    private final Integer mainMeal;
    private final Integer dependentMeal;
    /**
     * The only non-final field, yet only the constructor assigns it, so the false default is
     * always replaced.
     */
    private boolean auto = false;
    private final Integer maxCount;
    private final Integer orderedRelationCount;
    private final CanteenItemList.RelationStrategy strategy;

    public Relation(int mainChod, int relationChod, boolean auto, int count, int orderedRelationCount, int strategy) {
        this.mainMeal = mainChod;
        this.dependentMeal = relationChod;
        this.auto = auto;
        this.maxCount = count;
        this.orderedRelationCount = orderedRelationCount;
        // Picks the first RelationStrategy whose value equals the given int. If none matches,
        // Optional.get throws NoSuchElementException and no Relation is created.
        this.strategy = Arrays.stream(CanteenItemList.RelationStrategy.values()).filter(p -> p.getValue().intValue() == strategy).findFirst().get();
    }

    /**
     * Getters unbox the Integer fields to int. The constructor fills them from primitives, so they
     * are never null.
     */
    public int getMainMeal() {
        return mainMeal;
    }

    public int getDependentMeal() {
        return dependentMeal;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public boolean isAuto() {
        return auto;
    }

    public int getOrderedRelationCount() {
        return orderedRelationCount;
    }

    public CanteenItemList.RelationStrategy getStrategy() {
        return strategy;
    }
}
