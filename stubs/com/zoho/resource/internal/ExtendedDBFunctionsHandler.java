// Stand-in for the outside resource framework's extended database functions (per-column actions such as id
// generation or encryption run around a direct write). The store on H2 declares no such column, so each call only
// records which tables of the data object the write touches.
package com.zoho.resource.internal;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.zoho.resource.Transferer;

public class ExtendedDBFunctionsHandler
{
    private static final Logger LOGGER = Logger.getLogger(ExtendedDBFunctionsHandler.class.getName());

    public static void applyExtendedDBFunctions(Transferer.Method method, DataObject dataObject) throws Exception
    {
        log(method, "before", dataObject);
    }

    public static void applyExtendedDBPostActionFunctions(Transferer.Method method, DataObject dataObject, Object extra) throws Exception
    {
        log(method, "after", dataObject);
    }

    private static void log(Transferer.Method method, String when, DataObject dataObject) throws Exception
    {
        if (LOGGER.isLoggable(Level.FINE))
        {
            StringBuilder tables = new StringBuilder();
            for (Iterator<Row> it = dataObject.getRows((String) null, (Row) null); it.hasNext();)
            {
                tables.append(' ').append(it.next().table());
            }
            LOGGER.log(Level.FINE, "{0} {1}: no extended functions for the tables{2}", new Object[]{method, when, tables});
        }
    }
}
