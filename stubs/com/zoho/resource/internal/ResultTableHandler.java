// Stand-in for the outside resource framework's result table: the rows of an SQL query, each readable as a map of
// its column labels.
package com.zoho.resource.internal;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ResultTableHandler
{
    public List<Object[]> rows;
    private final String[] columns;

    public ResultTableHandler(String[] columns, List<Object[]> rows)
    {
        this.columns = columns;
        this.rows = rows;
    }

    public Map convertToMap(Object[] row)
    {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < columns.length; i++)
        {
            map.put(columns[i], row[i]);
        }
        return map;
    }
}
