// Stand-in for the outside resource framework's primary-storage (cache) transferer. There is one storage here, the
// resource store on H2, so the primary storage is the local one.
package com.zoho.resource.internal;

import com.zoho.resource.Transferer;

public class CacheStorageTransferer
{
    public static Transferer getNewInstance()
    {
        return new LocalTransferer();
    }
}
