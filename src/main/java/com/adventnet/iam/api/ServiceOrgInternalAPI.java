/*
 * Declares one membership check: whether user zuid belongs to service org zsoid of the given type.
 */
package com.adventnet.iam.api;

import com.adventnet.iam.IAMException;

/**
 * Internal API on service orgs (held in Util.serviceOrgAPI).
 */
public interface ServiceOrgInternalAPI {

	boolean isMember(int serviceOrgType, long zsoid, long zuid) throws IAMException;
}
