// Stand-in for the persistence framework's query column: a column of a table.
package com.adventnet.ds.query;

public record Column(String table, String column) {

    public static Column getColumn(String table, String column) {
        return new Column(table, column);
    }
}
