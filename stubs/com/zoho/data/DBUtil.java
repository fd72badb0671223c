// Stand-in for the outside data layer's database utility, on the databases of the resource store (the JDBC URL of each
// AccountsService.Space): SQL with parameters, result tables, seed rows written straight into the store's tables, and
// messages made from seed rows.
package com.zoho.data;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.EnumValueDescriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.Message;
import com.zoho.accounts.internal.AccountsService;
import com.zoho.resource.URI;
import com.zoho.resource.internal.ResultTableHandler;

public class DBUtil
{
    /** writes every row of the data object, its nested rows included, into the store table named by the row's table */
    public static void addToPersistence(String spaceName, DataObject dataObject) throws Exception
    {
        try (Connection c = DriverManager.getConnection(url(spaceName)))
        {
            for (Iterator<Row> it = dataObject.getRows((String) null, (Row) null); it.hasNext();)
            {
                persist(c, it.next(), Map.of());
            }
        }
    }

    public static DataSourceBean getDataSourceBean(String space)
    {
        return new DataSourceBean(url(space));
    }

    /** the row as a message of the table's type: the URI's message or one nested in (or around) it */
    public static Message getMessage(String table, Row row, URI uri, Object extra) throws Exception
    {
        Descriptor d = find(messageOf(uri.getClass()), table);
        if (d == null)
        {
            throw new IllegalArgumentException("no message for table " + table + " near " + uri);
        }
        DynamicMessage.Builder b = DynamicMessage.newBuilder(d);
        for (FieldDescriptor f : d.getFields())
        {
            Object v = f.isRepeated() || f.getJavaType() == FieldDescriptor.JavaType.MESSAGE ? null : row.get(f.getName());
            if (v != null)
            {
                b.setField(f, value(f, v));
            }
        }
        return b.build();
    }

    public static ResultTableHandler getResultTable(String space, String sql, boolean flag, Object[] params) throws Exception
    {
        try (Connection c = DriverManager.getConnection(url(space)); PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery())
        {
            String[] columns = new String[rs.getMetaData().getColumnCount()];
            for (int i = 0; i < columns.length; i++)
            {
                columns[i] = rs.getMetaData().getColumnLabel(i + 1);
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next())
            {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < row.length; i++)
                {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
                if (ResultTableProcessor.maxAllowedCells > 0 && (long) rows.size() * columns.length > ResultTableProcessor.maxAllowedCells)
                {
                    throw new SQLException("result table passes " + ResultTableProcessor.maxAllowedCells + " cells: " + sql);
                }
            }
            return new ResultTableHandler(columns, rows);
        }
    }

    static PreparedStatement prepare(Connection c, String sql, Object[] params) throws SQLException
    {
        PreparedStatement ps = c.prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++)
        {
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }

    /** the JDBC URL of a data space, named by its value, default value or constant; IAMDB's for any other name */
    private static String url(String space)
    {
        for (AccountsService.Space s : AccountsService.Space.values())
        {
            if (s.name().equalsIgnoreCase(space) || s.getDefaultValue().equalsIgnoreCase(space) || s.getValue().equalsIgnoreCase(space))
            {
                return s.getJdbcUrl();
            }
        }
        return AccountsService.Space.IAMDB.getJdbcUrl();
    }

    /**
     * Merges a seed row into its table (made, or given the columns it lacks, as text columns). A nested row also
     * carries the key columns of its enclosing row: those the store keeps for that table, else all its columns.
     */
    private static void persist(Connection c, Row row, Map<String, Object> inherited) throws SQLException
    {
        String table = q(row.table());
        Map<String, Object> values = new LinkedHashMap<>(inherited);
        row.columns().forEach((k, v) -> values.put(k.toLowerCase(), v));
        if (values.isEmpty())
        {
            return;
        }
        List<String> marks = new ArrayList<>();
        List<String> cols = new ArrayList<>();
        for (String col : values.keySet())
        {
            cols.add(q(col));
            marks.add("?");
        }
        execute(c, "CREATE TABLE IF NOT EXISTS " + table + " (" + cols.get(0) + " VARCHAR)");
        for (String col : cols)
        {
            execute(c, "ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + col + " VARCHAR");
        }
        List<String> keys = storeKeys(c, row.table());
        List<String> keyCols = new ArrayList<>();
        Map<String, Object> forChildren = keys == null ? values : new LinkedHashMap<>();
        for (String k : keys == null ? values.keySet() : keys)
        {
            if (values.containsKey(k))
            {
                keyCols.add(q(k));
                if (keys != null)
                {
                    forChildren.put(k, values.get(k));
                }
            }
        }
        String sql = "MERGE INTO " + table + " (" + String.join(", ", cols) + ")" + (keyCols.isEmpty() ? "" : " KEY (" + String.join(", ", keyCols) + ")")
                + " VALUES (" + String.join(", ", marks) + ")";
        try (PreparedStatement ps = prepare(c, sql, values.values().toArray()))
        {
            ps.executeUpdate();
        }
        for (Row child : row.children())
        {
            persist(c, child, forChildren);
        }
    }

    /** the key columns the resource store keeps for a table, or null when it knows none */
    private static List<String> storeKeys(Connection c, String table) throws SQLException
    {
        try (PreparedStatement ps = prepare(c, "SELECT 1 FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC' AND TABLE_NAME = 'RESOURCE_META'", null);
                ResultSet rs = ps.executeQuery())
        {
            if (!rs.next())
            {
                return null;
            }
        }
        try (PreparedStatement ps = prepare(c, "SELECT KEYS FROM RESOURCE_META WHERE TBL = ?", new Object[]{table.toUpperCase()}); ResultSet rs = ps.executeQuery())
        {
            return rs.next() ? Arrays.asList(rs.getString(1).split(",")) : null;
        }
    }

    private static void execute(Connection c, String sql) throws SQLException
    {
        try (PreparedStatement ps = c.prepareStatement(sql))
        {
            ps.executeUpdate();
        }
    }

    private static String q(String identifier)
    {
        return "\"" + identifier.toUpperCase() + "\"";
    }

    /** the message type M of a URI class extending URI<U, M> */
    private static Descriptor messageOf(Class<?> type) throws ReflectiveOperationException
    {
        for (Class<?> k = type; k != null && k != Object.class; k = k.getSuperclass())
        {
            Type t = k.getGenericSuperclass();
            if (t instanceof ParameterizedType && ((ParameterizedType) t).getRawType() == URI.class)
            {
                Type m = ((ParameterizedType) t).getActualTypeArguments()[1];
                return (Descriptor) ((Class<?>) m).getMethod("getDescriptor").invoke(null);
            }
        }
        throw new IllegalArgumentException("no message type on " + type.getName());
    }

    /** the message named like the table: d, one nested in d, or one nested in a message enclosing d */
    private static Descriptor find(Descriptor d, String table)
    {
        for (Descriptor around = d; around != null; around = around.getContainingType())
        {
            Descriptor found = nested(around, table);
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    private static Descriptor nested(Descriptor d, String table)
    {
        if (d.getName().equalsIgnoreCase(table))
        {
            return d;
        }
        for (Descriptor n : d.getNestedTypes())
        {
            Descriptor found = nested(n, table);
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    private static Object value(FieldDescriptor f, Object v)
    {
        String s = String.valueOf(v).trim();
        switch (f.getJavaType())
        {
            case INT:
                return v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(s);
            case LONG:
                return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(s);
            case FLOAT:
                return Float.valueOf(s);
            case DOUBLE:
                return Double.valueOf(s);
            case BOOLEAN:
                return "true".equalsIgnoreCase(s) || "1".equals(s);
            case BYTE_STRING:
                return v instanceof byte[] ? ByteString.copyFrom((byte[]) v) : ByteString.copyFromUtf8(s);
            case ENUM:
                EnumValueDescriptor e = s.matches("-?\\d+") ? f.getEnumType().findValueByNumber(Integer.parseInt(s)) : f.getEnumType().findValueByName(s);
                return e != null ? e : f.getEnumType().getValues().get(0);
            default:
                return String.valueOf(v);
        }
    }
}
