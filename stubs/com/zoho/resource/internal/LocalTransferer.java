// Stand-in for the outside resource framework's local transferer: URI calls served on this machine, by the resource
// store (com.zoho.resource.Store) over the H2 database.
package com.zoho.resource.internal;

import com.zoho.resource.Transferer;

public class LocalTransferer extends Transferer
{
}
