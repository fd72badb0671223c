// Stand-in for the persistence framework's row: its table, its column values and its child rows.
package com.adventnet.persistence;

import java.util.List;
import java.util.Map;

public record Row(String table, Map<String, Object> columns, List<Row> children) {

    /** The value of a column, its name matched regardless of case; null when absent. */
    public Object get(String column) {
        Object value = columns.get(column);
        if (value == null) {
            for (Map.Entry<String, Object> e : columns.entrySet()) {
                if (e.getKey().equalsIgnoreCase(column)) {
                    return e.getValue();
                }
            }
        }
        return value;
    }
}
