/*
 * Holds an organisation's limits and per-operation role thresholds as mutable state with paired
 * accessors. Both limits start at the largest long, so a comparison against them never trips until
 * a real limit is set.
 */
package com.adventnet.iam;

import java.util.HashMap;
import java.util.Map;

/**
 * The policy of an organisation: its limits (no limit unless set) and, per operation
 * (CHANGE_FULL_NAME, CHANGE_TIMEZONE, SHARE_TO_EXTERNAL ...), the lowest user role allowed to do
 * it (0 member, 1 admin, 2 super admin, 3 nobody); an operation not listed is allowed to everyone.
 */
public class OrgPolicy {

	private long maxAllowedUsers = Long.MAX_VALUE;
	private long maxAllowedGroups = Long.MAX_VALUE;
	private boolean mailClientPwdVerifyOnlyUsingAppPwd;
	/**
	 * getPolicies hands out this same map, so changes made through it change the policy.
	 * setPolicies replaces the map and accepts null as given.
	 */
	private Map<String, Integer> policies = new HashMap<>();

	public long getMaxAllowedUsers() { return maxAllowedUsers; }
	public void setMaxAllowedUsers(long maxAllowedUsers) { this.maxAllowedUsers = maxAllowedUsers; }
	public long getMaxAllowedGroups() { return maxAllowedGroups; }
	public void setMaxAllowedGroups(long maxAllowedGroups) { this.maxAllowedGroups = maxAllowedGroups; }
	public boolean isMailClientPwdVerifyOnlyUsingAppPwd() { return mailClientPwdVerifyOnlyUsingAppPwd; }
	public void setMailClientPwdVerifyOnlyUsingAppPwd(boolean value) { this.mailClientPwdVerifyOnlyUsingAppPwd = value; }
	public Map<String, Integer> getPolicies() { return policies; }
	public void setPolicies(Map<String, Integer> policies) { this.policies = policies; }
}
