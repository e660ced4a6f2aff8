/*
 * Contract for reading meal relations, implemented with SQL by BaseCanteenDao.
 */
package cz.tortalin.zw.icant.db;

import java.util.Date;
import java.util.List;

public interface CanteenDao {

    List<Relation> getMealRelations(Integer mealId, int vydejna, Date date, int userId, int kategorie, BaseCanteenDao.RelationType relationType);
}
