/*
 * Marks a user's cached tickets as stale. It writes the current time under the user's id in a
 * Redis hash in the ephemeral pool, then clears the ticket cache entry of each of the user's
 * all-domain session tokens. Nothing happens when caching is off or zuid is null. Every failure is
 * only logged, so callers never get an exception.
 */
package com.zoho.accounts.messaging;

import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.iam.TicketManager;
import com.adventnet.zoho.BeanProxy;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.cluster.RedisNode;
import com.zoho.resource.redis.JedisPoolUtil;

/**
 * Messages between servers through Redis. A user-ticket-clear message records, in the Redis hash
 * {@value #USER_TICKET_CLEAR}, the time from which the user's cached tickets are stale, and drops
 * the cached entries of the user's sessions.
 */
public class RedisMessageInterface {

	private static final Logger LOGGER = Logger.getLogger(RedisMessageInterface.class.getName());
	static final String USER_TICKET_CLEAR = "iam_user_ticket_clear";

	public static void notifyUserTicketClear(String zuid) {
		if (!BeanProxy.isCacheEnabled() || zuid == null) {
			return;
		}
		try {
			RedisNode node = (RedisNode) JedisPoolUtil.getCorrectNode(JedisPoolUtil.Pools.EPHEMERAL_POOL, USER_TICKET_CLEAR);
			// The time is written before any cache entry is dropped, and a later message for the
			// same user replaces the earlier time in the hash.
			node.hmset(USER_TICKET_CLEAR, Collections.singletonMap(zuid, String.valueOf(System.currentTimeMillis())));
			String zaid = RestProtoUtil.getZAIDFromZUID(zuid);
			if (zaid != null) {
				AccountsProto.Account.User.UserAllDomainsToken[] sessions = Accounts.getUserAllDomainsTokenURI(zaid, zuid).GETS();
				// A null result is treated as no sessions.
				for (AccountsProto.Account.User.UserAllDomainsToken session : sessions == null ? new AccountsProto.Account.User.UserAllDomainsToken[0] : sessions) {
					TicketManager.clearCache(session.getToken());
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Ticket-clear message for user " + zuid + " not sent", e);
		}
	}
}
