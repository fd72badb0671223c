// Stand-in for the outside resource framework's message representations: a message as JSON text.
package com.zoho.resource;

import com.google.protobuf.Message;
import com.googlecode.protobuf.format.JsonFormat;

public class Representation
{
    public static String toJSONString(Message message)
    {
        return JsonFormat.printToString(message);
    }
}
