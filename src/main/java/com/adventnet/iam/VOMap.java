/*
 * A String-keyed HashMap with a fixed serial version id and nothing added.
 */
package com.adventnet.iam;

import java.util.HashMap;

/**
 * Value objects by name.
 */
public class VOMap<T> extends HashMap<String, T> {

	private static final long serialVersionUID = 1L;
}
