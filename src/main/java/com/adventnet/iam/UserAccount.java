/*
 * Wraps a copy of an account map and reads role ids, service id and enabled state from it. The
 * numbers are coerced through VO.getLong.
 */
package com.adventnet.iam;

import java.util.HashMap;
import java.util.Map;

/**
 * A user's account in one service, from the keys SERVICE_ID, ZUID, ROLE_IDS, CREATED_TIME and
 * ACCOUNT_STATUS (1 enabled).
 */
public class UserAccount {

	private final Map<String, Object> data = new HashMap<>();

	public UserAccount() {
	}

	public UserAccount(Map<String, Object> data) {
		initialize(data);
	}

	public void initialize(Map<String, Object> data) {
		this.data.putAll(data);
	}

	public String getRoleIds() {
		Object v = data.get("ROLE_IDS");
		return v == null ? null : v.toString();
	}

	public int getServiceId() {
		// A missing or non-numeric SERVICE_ID reads as -1. Likewise a missing ACCOUNT_STATUS reads
		// as -1 and never counts as enabled.
		return (int) VO.getLong(data.get("SERVICE_ID"));
	}

	public boolean isEnabled() {
		return VO.getLong(data.get("ACCOUNT_STATUS")) == 1;
	}
}
