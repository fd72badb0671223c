/*
 * Builds a user view over a copy of a validated ticket's entries, so every User getter works on
 * it. Two more getters read the ticket string and the idle timeout, both through the same
 * inherited map.
 */
package com.adventnet.iam;

import java.util.Map;

/**
 * A validated ticket: the user's values (User.getData()) plus what the validation added, under the
 * keys ROLES, TICKET, VALIDATED_WITH_TOKEN_PAIR, API_SERVICE_TICKET, DOMAIN, VALIDATED_TIME,
 * CREATED_TIME, IDLE_SESSION_TIMEOUT, MODE_OF_SIGNIN, UNCONFIRMED_USER_EXPIRY_TIME, LAST_AUDITED_TIME.
 */
public class Ticket extends User {

	@SuppressWarnings("unchecked")
	public Ticket(Map data) {
		this.data.putAll(data);
	}

	public String getTicket() {
		return str("TICKET");
	}

	/** -1 when the ticket has no idle timeout. */
	public int getIdleSessionTimeOut() {
		return (int) num("IDLE_SESSION_TIMEOUT", -1);
	}
}
