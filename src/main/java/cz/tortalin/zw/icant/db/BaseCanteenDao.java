/*
 * Reads meal relations from ic_meal_relation with plain JDBC, through the template that
 * Application sets up. For each relation it also counts how many of the main meal the user already
 * has on the given date.
 */
package cz.tortalin.zw.icant.db;

import java.util.Date;
import java.util.List;

import org.springframework.jdbc.core.support.JdbcDaoSupport;

/**
 * Meal relations from ic_meal_relation; a servery or category id of 0 there means every one.
 */
public class BaseCanteenDao extends JdbcDaoSupport implements CanteenDao {

    public enum RelationType {
        DEPENDENT
    }

    /**
     * The relations in which mealId is the dependent meal, each with how many of its main meal the
     * user ordered (valid orders) on that date.
     */
    @Override
    public List<Relation> getMealRelations(Integer mealId, int vydejna, Date date, int userId, int kategorie, RelationType relationType) {
        // The correlated subquery sums kusu of the user's orders of main_meal_id on that date with
        // Platne >= 0. IFNULL turns "no orders" into 0. For example, two orders of 1 and 2 kusu
        // give ordered = 3.
        String sql = "SELECT main_meal_id, dependent_meal_id, auto, max_count, strategy, "
                + "(SELECT IFNULL(SUM(kusu), 0) FROM tobjednavky WHERE Stravnik_Id = ? AND datum = ? AND chod_id = main_meal_id AND Platne >= 0) AS ordered "
                + "FROM ic_meal_relation WHERE dependent_meal_id = ? AND (vydejna_id = ? OR vydejna_id = 0) AND (kategorie_id = ? OR kategorie_id = 0)";
        // Arguments bind in the order of the question marks: userId and date feed the subquery,
        // then mealId, vydejna and kategorie. The date is passed as java.sql.Date, so only the day
        // reaches the query.
        return getJdbcTemplate().query(sql, (rs, rowNum) -> new Relation(rs.getInt("main_meal_id"), rs.getInt("dependent_meal_id"),
                rs.getBoolean("auto"), rs.getInt("max_count"), rs.getInt("ordered"), rs.getInt("strategy")),
                userId, new java.sql.Date(date.getTime()), mealId, vydejna, kategorie);
    }
}
