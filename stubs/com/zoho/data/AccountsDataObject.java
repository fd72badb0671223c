// Stand-in for the outside data layer's accounts data object: a data object of seed rows, read through the one it wraps.
package com.zoho.data;

import java.util.Iterator;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

public class AccountsDataObject implements DataObject
{
    private final DataObject dataObject;

    public AccountsDataObject(DataObject dataObject)
    {
        this.dataObject = dataObject;
    }

    @Override
    public Iterator<Row> getRows(String table, Row parent) throws Exception
    {
        return dataObject.getRows(table, parent);
    }

    @Override
    public Iterator<Row> getRows(String table, com.adventnet.ds.query.Criteria criteria) throws Exception
    {
        return dataObject.getRows(table, criteria);
    }
}
