// Stand-in for the persistence framework's data object: a tree of rows read from seed data.
// getRows(table, parent): the child rows of that table under parent (parent null = top-level rows).
// getRows(table, criteria): the rows of that table anywhere in the tree whose own row or nearest
// enclosing row of the criteria's table matches it (criteria null = every row of the table).
// Table and column names match regardless of case.
package com.adventnet.persistence;

import java.util.Iterator;

import com.adventnet.ds.query.Criteria;

public interface DataObject {

    Iterator<Row> getRows(String table, Row parent) throws Exception;

    Iterator<Row> getRows(String table, Criteria criteria) throws Exception;
}
