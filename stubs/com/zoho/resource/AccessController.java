// Stand-in for the resource framework's access controller hook: holds the controller that
// checks access to resources (null = no check). Subclasses supply the checks.
package com.zoho.resource;

public class AccessController {

    private static volatile AccessController controller;

    public static void setAccessController(AccessController accessController) {
        controller = accessController;
    }
}
