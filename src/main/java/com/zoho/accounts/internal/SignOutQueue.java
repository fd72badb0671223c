/*
 * Runs idle-session sign-out checks as tasks on the sign-out executor. Callers enqueue either a
 * Ticket or a user with raw token and ticket string. runTask compares the last access time plus
 * the allowed idle minutes with the audited time. When the session has been idle too long, it
 * deletes the user's all-domains token with account audit excluded. The ticket path reads last
 * access from memcache. The user path reads and writes the static IDLE_TIMEOUT map, which every
 * task shares.
 */
package com.zoho.accounts.internal;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Ticket;
import com.adventnet.iam.TicketManager;
import com.adventnet.iam.User;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.TokenPairManager;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.cache.MemCacheKey;
import com.zoho.accounts.cache.MemCacheUtil;
import com.zoho.accounts.internal.util.Util;
import com.zoho.iam2.rest.IAMTransferer;
import com.zoho.resource.URI;
import com.zoho.resource.task.TaskExecutor;
import com.zoho.resource.task.TaskRunnable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SignOutQueue extends TaskRunnable {
	private static final Logger LOGGER = Logger.getLogger(SignOutQueue.class.getName());

	/**
	 * Maps a ticket string to its last access time in milliseconds, kept as a string; concurrent
	 * because tasks run on executor threads.
	 */
	public static final Map<String, String> IDLE_TIMEOUT = new ConcurrentHashMap<String, String>();
	
	
	Ticket ticket;
	long auditedTime;
	long idleTimeout;
	String rawToken;
	User user;
	String ticketStr;

	/**
	 * runTask takes the ticket branch whenever ticket is non-null, so the user fields are ignored
	 * for this form.
	 */
	SignOutQueue(Ticket ticket, long auditedTime){
		this.ticket = ticket;
		this.auditedTime = auditedTime;
	}
	
	SignOutQueue(User user, String ticket, String rawToken, long auditedTime, long idleTimeout){
		this.rawToken = rawToken;
		this.auditedTime = auditedTime;
		this.idleTimeout = idleTimeout;
		this.user = user;
		this.ticketStr = ticket ;
	}
	/**
	 * A failed submission is only logged, so the caller never learns that the check was skipped.
	 */
	public static void enq(Ticket ticket, long auditedTime) {
		try {
			TaskExecutor.getInstance(TaskExecutor.ExecutorConstants.SignOutExecutor).submitTask(new SignOutQueue(ticket,auditedTime));
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "@@@@AUDITAPIMYSQLIMPL: Exception while initiating thread to cleanup DB ticket", e);
		}
	}
	public static void enq(User user, String ticket, String rawToken, long auditedTime, long idleTimeout) {
		try {
			TaskExecutor.getInstance(TaskExecutor.ExecutorConstants.SignOutExecutor).submitTask(new SignOutQueue(user,ticket,rawToken,auditedTime,idleTimeout));
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "@@@@AUDITAPIMYSQLIMPL: Exception while initiating thread to cleanup DB ticket", e);
		}
	}
	
	public static String getIdleTimeOut(String ticket) {
		return IDLE_TIMEOUT.get(ticket);
	}
	
	/**
	 * Returns true whether or not an entry existed.
	 */
	public static boolean removeIdleTimeOut(String ticket) {
		IDLE_TIMEOUT.remove(ticket);
		return true;
	}
	public static void updateIdleTimeOut(String ticket , String lastAccessTime) {
		IDLE_TIMEOUT.put(ticket, lastAccessTime);
	}
	
	@Override
	public void runTask() {
		if(this.ticket != null) {
			if (this.ticket.getIdleSessionTimeOut() > 0) {
				// For example, a 30-minute timeout gives 1,800,000 ms.
				long allowedIdleTimemsec = ticket.getIdleSessionTimeOut() * 60000L; // calculating the idle time to msec
				try {
					String rawADT = this.ticket.getTicket();
					// Token-pair cookies are reduced to their digest, and other tokens are
					// replaced by their parent token when a token-pair record exists, so the
					// memcache key and the delete use the same token.
					if (AccountsUtil.isTokenPairCookie(rawADT)) {
						TokenPairManager.TokenPairAuthHeader header = TokenPairManager.TokenPairAuthHeader.getInstance(rawADT, null, false);
						if (header != null) {
							rawADT = Util.getDigestADTFromTokenPair(header);
						}
					}
					else {
						AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken tokenPairAuthToken = Accounts
								.getTokenPairAuthTokenURI(ticket.getZaid(), Long.valueOf(ticket.getZUID()), "_@DOUBLE_SLASH@", rawADT)
								.GET();
						if (tokenPairAuthToken != null) {
							rawADT = tokenPairAuthToken.getParent().getToken();
						}
					}
					long lastAccessedTime = IAMUtil
							.getLong(MemCacheUtil.get(MemCacheConstants.TICKET, new MemCacheKey(rawADT + "_lat")));
					// When getLong returns -1, no check or update happens.
					if (lastAccessedTime != -1) {
						// Example: last access 0, timeout 30 minutes, audited at 1,900,000 ms;
						// since 1,800,000 < 1,900,000, the token is deleted.
						if (lastAccessedTime
								+ allowedIdleTimemsec < this.auditedTime) {
							URI authtokenURI = Accounts.getUserAllDomainsTokenURI(ticket.getZaid(),
									Long.valueOf(ticket.getZUID()), rawADT);
							authtokenURI.addAttribute("exclude.account.audit", "true");
							authtokenURI.DELETE();
						}
						else if (this.auditedTime - lastAccessedTime > ((Integer) AccountsConfiguration
								.getConfigurationTyped("validate.time.update.interval", 10)) * 60 * 1000L) {
							IAMTransferer.updateLastAccessTime(rawADT);
						}
					}
				} catch (Exception e) {
					LOGGER.log(Level.WARNING, "@@@@AUDITAPIMYSQLIMPL: Exception while fetching DB ticket",e);
				}
			}
		}
		else if(this.user != null) {
			if(this.idleTimeout > 0) {
				// Both values must be valid, because rawToken keys the delete and ticketStr keys
				// the map.
				if(!IAMUtil.isValid(this.rawToken) || !IAMUtil.isValid(this.ticketStr)) {
					return ;
				}
				long lastAccessedTime = IAMUtil.getLong(getIdleTimeOut(this.ticketStr));
				long allowedIdleTimemsec = this.idleTimeout * 60 * 1000L; // calculating the idle time to msec
				// A ticket with no map entry reads as -1 and falls to the else branch, which
				// records auditedTime as its first access.
				if (lastAccessedTime != -1
						&& lastAccessedTime + allowedIdleTimemsec < this.auditedTime) {
					try {
						URI authtokenURI = Accounts.getUserAllDomainsTokenURI(user.getZaid(), Long.valueOf(user.getZUID()),
								this.rawToken);
						authtokenURI.addAttribute("exclude.account.audit", "true");
						authtokenURI.DELETE();
						// Clearing the cached ticket and the map entry after the delete stops a
						// stale time from triggering another delete.
						TicketManager.clearCache(this.ticketStr);
						removeIdleTimeOut(ticketStr);
					} catch (Exception e) {
						LOGGER.log(Level.WARNING, "@@@@AUDITAPIMYSQLIMPL: Exception while fetching DB ticket",e);
					}
				}
				else {
					updateIdleTimeOut(ticketStr , String.valueOf(auditedTime));
				}
			}
		}
	}
	
	
}
