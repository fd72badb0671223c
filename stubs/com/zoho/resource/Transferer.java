// Stand-in for the outside resource framework's transferer: the carrier of URI calls to a storage. Here every call
// goes straight to the resource store (Store), so the type only names the storage in use and the call methods.
package com.zoho.resource;

public class Transferer
{
    public enum Method
    {
        POST
    }
}
