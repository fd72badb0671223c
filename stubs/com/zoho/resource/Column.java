// Stand-in for the outside resource framework's column reference: a store table (TABLE name) and one of its snake_case columns.
package com.zoho.resource;

public class Column
{
    private final String table;
    private final String column;

    public Column(String table, String column)
    {
        this.table = table;
        this.column = column;
    }

    public String table()
    {
        return table;
    }

    public String column()
    {
        return column;
    }

    @Override
    public String toString()
    {
        return table + "." + column;
    }
}
