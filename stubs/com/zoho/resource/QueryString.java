// Stand-in for the outside resource framework's query string of a URI: criteria, order, limit and sub-resources, run by the resource store.
package com.zoho.resource;

import java.util.LinkedHashMap;
import java.util.Map;

@SuppressWarnings("rawtypes")
public class QueryString<U extends URI>
{
    private final U uri;
    Criteria criteria;
    String orderBy;
    boolean ascending = true;
    int start;
    int count = -1;
    final Map<String, Criteria> subResources = new LinkedHashMap<>();

    QueryString(U uri)
    {
        this.uri = uri;
    }

    public QueryString<U> addSubResource(String table)
    {
        subResources.put(table, null);
        return this;
    }

    @SuppressWarnings("unchecked")
    public U build()
    {
        uri.setQueryString(this);
        return uri;
    }

    public QueryString<U> setCriteria(Criteria criteria)
    {
        this.criteria = criteria;
        return this;
    }

    public QueryString<U> setLimit(int start, int count)
    {
        this.start = start;
        this.count = count;
        return this;
    }

    public QueryString<U> setOrderBy(String column, boolean ascending)
    {
        this.orderBy = column;
        this.ascending = ascending;
        return this;
    }
}
