// Stand-in for the outside data layer's data source of a data space: SQL statements with parameters, over JDBC on the
// space's H2 database.
package com.zoho.data;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

public class DataSourceBean
{
    private final String url;

    DataSourceBean(String url)
    {
        this.url = url;
    }

    public int executeUpdate(String sql, Object[] params) throws Exception
    {
        try (Connection c = DriverManager.getConnection(url); PreparedStatement ps = DBUtil.prepare(c, sql, params))
        {
            return ps.executeUpdate();
        }
    }
}
