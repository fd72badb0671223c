// Stand-in for the outside resource framework's exception, thrown by the resource store.
package com.zoho.resource;

public class ResourceException extends Exception
{
    private static final long serialVersionUID = 1L;

    public enum ResourceErrorCode
    {
        /** the store failed: database error, unreadable message */
        Z101,
        /** the request cannot be served: no such resource, missing key, unknown table */
        Z102
    }

    private final ResourceErrorCode code;

    public ResourceException(ResourceErrorCode code, String message)
    {
        super(code + ": " + message);
        this.code = code;
    }

    public ResourceException(ResourceErrorCode code, Throwable cause)
    {
        super(code + ": " + cause, cause);
        this.code = code;
    }

    public ResourceException.ResourceErrorCode getErrorCodeObj()
    {
        return code;
    }
}
