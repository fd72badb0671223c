// Stand-in for the outside resource framework's storage transferer: the switch of its thread-local storage of REST
// results, kept as given.
package com.zoho.resource.internal;

import java.util.logging.Logger;

public class StorageTransferer
{
    private static final Logger LOGGER = Logger.getLogger(StorageTransferer.class.getName());
    private static volatile boolean restThreadLocalStorage;

    public static void enableRESTThreadLocalStorage(boolean enable)
    {
        restThreadLocalStorage = enable;
        LOGGER.fine("REST thread-local storage " + (restThreadLocalStorage ? "on" : "off"));
    }
}
