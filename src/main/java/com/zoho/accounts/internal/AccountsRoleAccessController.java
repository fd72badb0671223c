/*
 * Adds nothing to AccessController; it has only the public no-argument constructor that reflective
 * creation needs.
 */
package com.zoho.accounts.internal;

import com.zoho.resource.AccessController;

/**
 * The server's access controller of resource calls, installed by reflection when
 * enable.api.auth.check is "true" (access.controller.classname names it by default).
 */
public class AccountsRoleAccessController extends AccessController {

	public AccountsRoleAccessController() {
		super();
	}
}
