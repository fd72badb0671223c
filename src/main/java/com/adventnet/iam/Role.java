/*
 * Pairs a numeric role id, 0 until set, with its name, both held as plain mutable fields.
 */
package com.adventnet.iam;

/**
 * A role of a service.
 */
public class Role {

	private int roleId;
	private String roleName;

	public int getRoleId() { return roleId; }
	public void setRoleId(int roleId) { this.roleId = roleId; }
	public String getRoleName() { return roleName; }
	public void setRoleName(String roleName) { this.roleName = roleName; }
}
