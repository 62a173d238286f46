package kd.swc.hsbp.common.util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;

/** Stand-in for the sibling module's raw SQL helper, over the stand-in database. */
public class SWCDbUtil {

    public static DataSet queryDataSet(String algoKey, String route, String sql, Object[] params) {
        try (PreparedStatement statement = DB.connection().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            List<Row> rows = new ArrayList<>();
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    Map<String, Object> values = new LinkedHashMap<>();
                    for (int column = 1; column <= resultSet.getMetaData().getColumnCount(); column++) {
                        values.put(resultSet.getMetaData().getColumnLabel(column), resultSet.getObject(column));
                    }
                    rows.add(new Row(values));
                }
            }
            return new DataSet(rows);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs an update on the stand-in database; a trailing ";" is dropped. */
    public static int update(String route, String sql, Object[] params) {
        try (PreparedStatement statement = DB.connection().prepareStatement(sql.trim().replaceAll(";$", ""))) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
