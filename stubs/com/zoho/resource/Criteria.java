// Stand-in for the outside resource framework's query criteria: column comparisons joined by and/or, run by the resource store as SQL.
package com.zoho.resource;

public class Criteria
{
    public enum Comparator
    {
        EQUALS, NOT_EQUALS, IN, LESS_EQUALS
    }

    final Column column;
    final Comparator comparator;
    final Object[] values;
    final Criteria left;
    final Criteria right;
    final boolean isAnd;

    public Criteria(Column column, Object value)
    {
        this(column, Comparator.EQUALS, value);
    }

    public Criteria(Column column, Comparator comparator, Object... values)
    {
        this.column = column;
        this.comparator = comparator;
        this.values = values == null ? new Object[]{null} : values;
        this.left = null;
        this.right = null;
        this.isAnd = false;
    }

    private Criteria(Criteria left, Criteria right, boolean isAnd)
    {
        this.column = null;
        this.comparator = null;
        this.values = null;
        this.left = left;
        this.right = right;
        this.isAnd = isAnd;
    }

    public Criteria and(Criteria criteria)
    {
        return new Criteria(this, criteria, true);
    }

    public Criteria and(Column column, Object value)
    {
        return and(new Criteria(column, value));
    }

    public Criteria or(Criteria criteria)
    {
        return new Criteria(this, criteria, false);
    }

    public Criteria or(Column column, Object value)
    {
        return or(new Criteria(column, value));
    }

    public Criteria or(Column column, Criteria.Comparator comparator, Object value)
    {
        return or(new Criteria(column, comparator, value));
    }

    @Override
    public String toString()
    {
        return column == null ? "(" + left + (isAnd ? " AND " : " OR ") + right + ")" : column + " " + comparator + " " + java.util.Arrays.deepToString(values);
    }
}
