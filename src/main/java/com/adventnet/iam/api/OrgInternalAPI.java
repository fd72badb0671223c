/*
 * Declares the lookups on an organisation, most keyed by its zoid: the org itself, its policy, its
 * groups and the counts of its groups and of its users in a given status. Two more look up or test
 * a domain by name. Every call may fail with IAMException.
 */
package com.adventnet.iam.api;

import com.adventnet.iam.Group;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.Org;
import com.adventnet.iam.OrgDomain;
import com.adventnet.iam.OrgPolicy;
import java.util.List;

/**
 * Internal API on organisations: the org, its domains, policy, users and groups (held in Util.ORGAPI).
 */
public interface OrgInternalAPI {

	List<Group> getAllOrgGroups(long zoid) throws IAMException;
	Org getOrg(long zoid) throws IAMException;
	OrgDomain getOrgDomain(String domain) throws IAMException;
	long getOrgGroupsCount(long zoid) throws IAMException;
	OrgPolicy getOrgPolicy(long zoid) throws IAMException;
	long getOrgUsersCount(long zoid, int status) throws IAMException;
	boolean isOrgDomainExist(String domain) throws IAMException;
}
