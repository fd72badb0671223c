// Stand-in for the outside resource framework's resource URI: a path of (TABLE, key column, key) levels from the
// root down to a resource, its message type, and the calls on it, served by the resource store (Store: JDBC on H2).
package com.zoho.resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.protobuf.Message;

public class URI<U extends URI<U, M>, M extends Message> implements Cloneable
{
    final M defaultInstance;
    String[] path;
    private Map<String, Object> attributes = new HashMap<>();
    private Map<String, String> headers = new HashMap<>();
    private AuthHeader authHeader;
    private QueryString<U> queryString;
    private int page;
    private boolean exhausted;

    /**
     * @param path triples (TABLE, key column, key) from the root down to this resource; a null key or
     *             "_@DOUBLE_SLASH@" matches any value, an empty key on POST asks the store for a new id
     */
    public URI(M defaultInstance, String... path)
    {
        if (path.length % 3 != 0)
        {
            throw new IllegalArgumentException("path must hold (TABLE, key column, key) triples: " + String.join("/", path));
        }
        this.defaultInstance = defaultInstance;
        this.path = path.clone();
    }

    @SuppressWarnings("unchecked")
    private U self()
    {
        return (U) this;
    }

    /** a copy of this URI whose path keys are the given ones, as a POST returns it */
    @SuppressWarnings("unchecked")
    U withKeys(String[] keys)
    {
        try
        {
            URI<U, M> copy = (URI<U, M>) clone();
            copy.path = path.clone();
            for (int i = 0; i < keys.length; i++)
            {
                copy.path[3 * i + 2] = keys[i];
            }
            copy.attributes = new HashMap<>(attributes);
            copy.headers = new HashMap<>(headers);
            copy.queryString = null;
            copy.page = 0;
            copy.exhausted = false;
            return (U) copy;
        }
        catch (CloneNotSupportedException e)
        {
            throw new IllegalStateException(e);
        }
    }

    QueryString<U> query()
    {
        return queryString;
    }

    public U addAttribute(String name, Object value)
    {
        attributes.put(name, value);
        return self();
    }

    public Object getAttribute(String name)
    {
        return attributes.get(name);
    }

    public U addHeader(String name, String value)
    {
        headers.put(name, value);
        return self();
    }

    public U setAuthHeader(AuthHeader header)
    {
        this.authHeader = header;
        return self();
    }

    public U addSubResource(String table)
    {
        return addSubResource(table, null);
    }

    public U addSubResource(String table, Criteria criteria)
    {
        getQueryString().subResources.put(table, criteria);
        return self();
    }

    public void setSubResources(List<String> subResources)
    {
        getQueryString().subResources.clear();
        for (String table : subResources)
        {
            getQueryString().subResources.put(table, null);
        }
    }

    public QueryString<U> getQueryString()
    {
        if (queryString == null)
        {
            queryString = new QueryString<>(self());
        }
        return queryString;
    }

    public void setQueryString(QueryString<U> queryString)
    {
        this.queryString = queryString;
        this.page = 0;
        this.exhausted = false;
    }

    /** the key of the resource this URI names (after a POST, the key the store gave it) */
    public String getResourceInstance()
    {
        return path.length == 0 ? null : path[path.length - 1];
    }

    public static String trim_slash(String path)
    {
        if (path == null)
        {
            return null;
        }
        int end = path.length();
        while (end > 0 && path.charAt(end - 1) == '/')
        {
            end--;
        }
        return path.substring(0, end);
    }

    public M GET() throws ResourceException
    {
        List<M> list = Store.read(this, 0, 1);
        return list.isEmpty() ? null : list.get(0);
    }

    public M[] GETS() throws ResourceException
    {
        return toArray(Store.read(this, 0, -1));
    }

    public long COUNT() throws ResourceException
    {
        return Store.count(this);
    }

    public boolean hasNext()
    {
        return !exhausted;
    }

    /** the next page of the resources this URI matches (pages of the limit's size, else of 100), null when none is left */
    public Message[] next() throws ResourceException
    {
        int size = queryString != null && queryString.count > 0 ? queryString.count : 100;
        List<M> list = exhausted ? new ArrayList<>() : Store.read(this, page * size, size);
        page++;
        exhausted = list.size() < size;
        return list.isEmpty() ? null : toArray(list);
    }

    public U POST(M message) throws ResourceException
    {
        return Store.post(this, message);
    }

    public U POST(M[] messages) throws ResourceException
    {
        U last = self();
        for (M message : messages)
        {
            last = Store.post(this, message);
        }
        return last;
    }

    public U PUT(M message) throws ResourceException
    {
        Store.put(this, message);
        return self();
    }

    public U POSTONPUT(M message) throws ResourceException
    {
        return Store.postOnPut(this, message);
    }

    public boolean DELETE() throws ResourceException
    {
        return Store.delete(this);
    }

    @SuppressWarnings("unchecked")
    private M[] toArray(List<M> list)
    {
        return list.toArray((M[]) java.lang.reflect.Array.newInstance(defaultInstance.getClass(), list.size()));
    }

    @Override
    public String toString()
    {
        return String.join("/", path);
    }
}
