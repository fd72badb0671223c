// Stand-in for the server framework's bean lookup: the beans of com.adventnet.mfw.bean.BeanUtil,
// null (logged) when there is none of that name.
package com.adventnet.zoho;

import java.util.logging.Level;
import java.util.logging.Logger;

public class BeanUtil {

    private static final Logger LOGGER = Logger.getLogger(BeanUtil.class.getName());

    public static Object lookup(String name) {
        try {
            return com.adventnet.mfw.bean.BeanUtil.lookup(name);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "No bean " + name, e);
            return null;
        }
    }
}
