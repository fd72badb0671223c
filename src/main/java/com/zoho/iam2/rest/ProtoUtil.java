/*
 * Resolves services, roles and ISC scopes from the resource store, and issues and checks ISC
 * tickets, user tickets, login history, passwords and TOTP codes. Service names, scope ids and
 * role lists live in static concurrent maps that fill on first read. Only clearCache or
 * clearRolesCache empties them, so a change in the store is seen only after a clear; scope ids
 * also refresh by ticket age. Issuing an ISC ticket resolves every scope id through getScopeID
 * before writing the ticket, then writes one ISCTicketScope record per id. Checking a ticket reads
 * it back and matches its scope records through hasScope, and RestProtoUtil turns every store
 * failure into IAMException.
 */
package com.zoho.iam2.rest;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;

import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.Service;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.accounts.AppConfiguration;
import com.zoho.accounts.AppResource;
import com.zoho.accounts.AppResourceProto;
import com.zoho.accounts.AuditResource;
import com.zoho.accounts.AuditResourceProto;
import com.zoho.accounts.agent.AuthUtil;
import com.zoho.resource.Column;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;

/**
 * Service, role, scope and ticket helpers over the resource store. ISC scopes are named
 * "&lt;service&gt;/&lt;scope&gt;" (a bare scope belongs to this server's own service); an ISC ticket is 32 hex
 * characters and lists its scope ids as ISCTicketScope records. The ISC public key of a service is
 * its AppKeyStore entry labelled by the setting isc.publickey.label ("isc" by default).
 */
public class ProtoUtil {

	private static final Logger LOGGER = Logger.getLogger(ProtoUtil.class.getName());

	/**
	 * Path key standing for any account, user or app account in the URIs built below; it is the
	 * same value RestProtoUtil uses as its wildcard key.
	 */
	private static final String ANY = "_@DOUBLE_SLASH@";

	/**
	 * Shared source of the 16 random bytes behind every ticket that randomToken makes.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Maps a service id to its app name. Only found names are stored, so an unknown id is looked
	 * up again on every call.
	 */
	private static final Map<Integer, String> SERVICE_NAMES = new ConcurrentHashMap<>();
	/**
	 * Maps an org type to the name of the first app whose appaccount.groupname matches it. Misses
	 * are not stored.
	 */
	private static final Map<Integer, String> SERVICE_NAMES_BY_TYPE = new ConcurrentHashMap<>();
	/**
	 * Maps the key "<service lower-cased>/<scope>/<internal>" to {scope id, time of the read in
	 * ms}. A -1 id for a missing scope is stored too, so the store is asked again only when
	 * getScopeID needs a newer entry or the cache is cleared.
	 */
	private static final Map<String, long[]> SCOPE_IDS = new ConcurrentHashMap<>();
	/**
	 * Maps an app name to its roles. An app without roles maps to an empty array, so it is not
	 * read again until clearRolesCache.
	 */
	private static final Map<String, AppResourceProto.App.Role[]> ROLES = new ConcurrentHashMap<>();

	/**
	 * Empties every cache of this class plus the role map in Util; call it after services, scopes
	 * or roles change in the store.
	 */
	public static void clearCache() {
		SERVICE_NAMES.clear();
		SERVICE_NAMES_BY_TYPE.clear();
		SCOPE_IDS.clear();
		clearRolesCache();
	}

	/** Drops the roles of the apps and the role map built from them (Util.getRoleCache). */
	public static void clearRolesCache() {
		ROLES.clear();
		Util.clearRoleCache();
	}

	/** The account of system-wide records. */
	public static String getDefaultZAID() {
		return "system";
	}

	/**
	 * On a cache miss, reads the app by APP_ID. Returns null, without caching, when there is no
	 * such app or the read fails; the failure is only logged.
	 */
	public static String getServiceName(int serviceId) {
		String name = SERVICE_NAMES.get(serviceId);
		if (name == null) {
			try {
				AppResourceProto.App app = AppResource.getAppURI().getQueryString().setCriteria(new Criteria(AppResource.RESOURCE.APP.APP_ID, Integer.valueOf(serviceId))).build().GET();
				if (app != null) {
					name = app.getAppName();
					SERVICE_NAMES.put(serviceId, name);
				}
			} catch (ResourceException e) {
				LOGGER.log(Level.WARNING, "Unable to read service " + serviceId, e);
			}
		}
		return name;
	}

	/** The service owning the org type: the app whose appaccount.groupname names that type. */
	public static String getServiceNameByType(int orgType) {
		String name = SERVICE_NAMES_BY_TYPE.get(orgType);
		if (name != null) {
			return name;
		}
		// An unknown org type value gives null without touching the store or the cache.
		AccountsConstants.OrgType type = AccountsConstants.OrgType.valueOf(orgType, false);
		if (type == null) {
			return null;
		}
		try {
			// A miss reads every app and its setting. The comparison ignores case, and the first
			// matching app wins and is cached.
			AppResourceProto.App[] apps = RestProtoUtil.getAllMessages(AppResource.getAppURI());
			for (AppResourceProto.App app : apps == null ? new AppResourceProto.App[0] : apps) {
				if (type.name().equalsIgnoreCase(AppConfiguration.getConfiguration(app.getAppName(), "appaccount.groupname", null))) {
					SERVICE_NAMES_BY_TYPE.put(orgType, app.getAppName());
					return app.getAppName();
				}
			}
		} catch (IAMException e) {
			LOGGER.log(Level.WARNING, "Unable to read services", e);
		}
		return null;
	}

	/**
	 * Copies the public key of the app's ISC key store entry onto the given service and returns
	 * that same instance. With no entry or no public key, the service comes back unchanged; store
	 * failures surface as IAMException from RestProtoUtil.GET.
	 */
	public static Service loadISCPublicKey(Service service, String appName) throws IAMException {
		String label = AccountsConfiguration.getConfiguration("isc.publickey.label", "isc");
		AppResourceProto.App.AppKeyStore key = RestProtoUtil.GET(AppResource.getAppKeyStoreURI(appName, label));
		if (key != null && key.hasPublicKey()) {
			service.setPublicKey(key.getPublicKey());
		}
		return service;
	}

	/**
	 * Returns the app's roles, read once and cached. Callers scan the array in store order, so the
	 * first role matching a name or zarid is the one returned.
	 */
	private static AppResourceProto.App.Role[] roles(String appName) throws IAMException {
		AppResourceProto.App.Role[] roles = ROLES.get(appName);
		if (roles == null) {
			roles = RestProtoUtil.GETS(AppResource.getRoleURI(appName));
			roles = roles == null ? new AppResourceProto.App.Role[0] : roles;
			ROLES.put(appName, roles);
		}
		return roles;
	}

	public static String getZarid(String appName, String roleName) throws IAMException {
		return getZarid(appName, roleName, false);
	}

	/** The zarid of the app's role of this name (ignoreCase: in any case), or null. */
	public static String getZarid(String appName, String roleName, boolean ignoreCase) throws IAMException {
		if (appName == null || roleName == null) {
			return null;
		}
		for (AppResourceProto.App.Role role : roles(appName)) {
			// With ignoreCase, "Admin" and "ADMIN" both match a role named admin; otherwise only
			// exact equality counts.
			if (ignoreCase ? roleName.equalsIgnoreCase(role.getRoleName()) : roleName.equals(role.getRoleName())) {
				return role.getZarid();
			}
		}
		return null;
	}

	/**
	 * Reverse of getZarid: the zarid must match exactly, and null inputs or an unknown zarid give
	 * null.
	 */
	public static String getRoleName(String appName, String zarid) throws IAMException {
		if (appName == null || zarid == null) {
			return null;
		}
		for (AppResourceProto.App.Role role : roles(appName)) {
			if (zarid.equals(role.getZarid())) {
				return role.getRoleName();
			}
		}
		return null;
	}

	/**
	 * The user's role id in the service: the role of the user's membership in the service's app
	 * account, else the role the user's org role maps to in that app.
	 */
	public static String getUserRoleIds(User user, String serviceName) throws IAMException {
		if (user == null || serviceName == null) {
			return null;
		}
		try {
			// Looks up the membership under the user's account, in any app account of the service,
			// keyed by the user's ZUID.
			AccountsProto.Account.AppAccount.AppAccountService.AccountMember member = Accounts.getAccountMemberURI(user.getZaid(), ANY, serviceName, String.valueOf(user.getZUID())).GET();
			if (member != null && member.hasZarid()) {
				return member.getZarid();
			}
		} catch (ResourceException e) {
			// A failed read counts as no membership: it is logged at FINE and answered from the
			// org role mapping below.
			LOGGER.log(Level.FINE, "No app account membership", e);
		}
		return com.zoho.accounts.internal.util.Util.getAppAccountRoleForOrgRole(user.getUserRole(), serviceName);
	}

	/** The id of the ISC scope, or -1 when the service has none of that name. */
	public static int getScopeID(String scope, String serviceName, boolean internal, long time) throws IAMException {
		if (scope == null) {
			return -1;
		}
		// A prefixed scope overrides the given service, so "crm/read" gives service crm and scope
		// read. A slash at index 0 is not split, so "/read" stays the whole scope.
		int slash = scope.indexOf('/');
		if (slash > 0) {
			serviceName = scope.substring(0, slash);
			scope = scope.substring(slash + 1);
		}
		if (serviceName == null) {
			// With no prefix and no service, the scope belongs to this server's own IAM service.
			serviceName = Util.getIAMServiceName();
		}
		String key = serviceName.toLowerCase() + "/" + scope + "/" + internal;
		long[] cached = SCOPE_IDS.get(key);
		// An entry is reused only when it was read at or after time. getISCTicket passes the
		// ticket's creation time, so a scope read before the ticket was made is read again; time
		// -1 accepts any cached entry.
		if (cached != null && cached[1] >= time) {
			return (int) cached[0];
		}
		try {
			AppResourceProto.App.Scope s = AppResource.getScopeURI(serviceName).getQueryString().setCriteria(new Criteria(AppResource.RESOURCE.SCOPE.SCOPE, scope)
					.and(AppResource.RESOURCE.SCOPE.INTERNAL, Integer.valueOf(ProtoConverterUtil.booleanToInt(internal)))).build().GET();
			// A missing scope gives -1. A scope id that is not a number becomes a Z101
			// IAMException, the same as a store failure.
			int id = s == null ? -1 : Integer.parseInt(s.getScopeId());
			SCOPE_IDS.put(key, new long[] { id, System.currentTimeMillis() });
			return id;
		} catch (ResourceException | NumberFormatException e) {
			throw new IAMException(IAMException.IAMErrorCode.Z101, e);
		}
	}

	public static String generateISCTicket(String zaid, long zuid, String scope, boolean internal, String ip) throws IAMException {
		return generateISCTicket(zaid, zuid, new String[] { scope }, null, internal, ip, null, null);
	}

	/**
	 * Resolves every scope first, so an invalid scope throws INVALID_SCOPE before anything is
	 * written. It then stores the ticket under the user's account (looked up from the ZUID when
	 * zaid is null) and adds one ISCTicketScope record per id. Description, agent and referer go
	 * only to the log.
	 */
	public static String generateISCTicket(String zaid, long zuid, String[] scopes, String description, boolean internal, String ip, String userAgent, String referer) throws IAMException {
		if (scopes == null || scopes.length == 0) {
			throw new IAMException(IAMException.IAMErrorCode.Z101, "INVALID_SCOPE");
		}
		List<Integer> scopeIds = new ArrayList<>();
		for (String scope : scopes) {
			// Time -1 lets any cached scope id be used.
			int id = getScopeID(scope, null, internal, -1);
			if (id == -1) {
				throw new IAMException(IAMException.IAMErrorCode.Z101, "INVALID_SCOPE:" + scope);
			}
			scopeIds.add(id);
		}
		zaid = zaid != null ? zaid : RestProtoUtil.getZAIDFromZUID(zuid);
		// Yields 32 lower-case hex characters from 16 random bytes.
		String ticket = randomToken();
		AgentResourceProto.ZAID.ZUID.ISCTicket.Builder iscTicket = AgentResourceProto.ZAID.ZUID.ISCTicket.newBuilder().setIscTicket(ticket)
				.setZuid(String.valueOf(zuid)).setCreatedTime(System.currentTimeMillis()).setInternal(ProtoConverterUtil.booleanToInt(internal));
		if (ip != null) {
			iscTicket.setIpAddress(ip);
		}
		RestProtoUtil.POST(AgentResource.getISCTicketURI(zaid, zuid), iscTicket.build());
		for (Integer id : scopeIds) {
			RestProtoUtil.POST(AgentResource.getISCTicketScopeURI(zaid, String.valueOf(zuid), ticket), AgentResourceProto.ZAID.ZUID.ISCTicket.ISCTicketScope.newBuilder().setScopeId(id).build());
		}
		LOGGER.log(Level.FINE, "ISC ticket made for {0} ({1}; agent {2}, referer {3})", new Object[] { zuid, description, userAgent, referer });
		return ticket;
	}

	/** The ISC ticket when it is of this kind (internal or not) and holds the scope, else null. */
	public static AgentResourceProto.ZAID.ZUID.ISCTicket getISCTicket(String ticket, int serviceId, String scope, boolean internal) throws IAMException {
		// The ticket is found by its value alone, under any account and user.
		AgentResourceProto.ZAID.ZUID.ISCTicket iscTicket = RestProtoUtil.GET(AgentResource.getISCTicketURI(ANY, ANY, ticket));
		if (iscTicket == null || iscTicket.getInternal() != ProtoConverterUtil.booleanToInt(internal)) {
			return null;
		}
		// With serviceId -1, the service comes from the scope's prefix or this server's own
		// service. The ticket's creation time forces a fresh scope id when the cached one is older
		// than the ticket.
		int scopeId = getScopeID(scope, serviceId == -1 ? null : getServiceName(serviceId), internal, iscTicket.getCreatedTime());
		return scopeId != -1 && hasScope(iscTicket, scopeId) ? iscTicket : null;
	}

	/** An ISC ticket of the user of this kind that holds the scope, or null. */
	public static String getISCTicket(String zaid, long zuid, int scopeId, boolean internal) throws IAMException {
		// A null zaid searches every account, and only tickets of the requested kind are listed.
		// Each ticket costs one scope read in hasScope, and the first in store order that holds
		// the id wins.
		AgentResourceProto.ZAID.ZUID.ISCTicket[] tickets = RestProtoUtil.GETS(AgentResource.getISCTicketURI(zaid == null ? ANY : zaid, zuid).getQueryString()
				.setCriteria(new Criteria(AgentResource.RESOURCE.ISCTICKET.INTERNAL, Integer.valueOf(ProtoConverterUtil.booleanToInt(internal)))).build());
		for (AgentResourceProto.ZAID.ZUID.ISCTicket t : tickets == null ? new AgentResourceProto.ZAID.ZUID.ISCTicket[0] : tickets) {
			if (hasScope(t, scopeId)) {
				return t.getIscTicket();
			}
		}
		return null;
	}

	private static boolean hasScope(AgentResourceProto.ZAID.ZUID.ISCTicket ticket, int scopeId) throws IAMException {
		// Lists the ticket's scope records under any account by its ZUID and value, and compares
		// ids exactly; a ticket without scope records holds no scope.
		AgentResourceProto.ZAID.ZUID.ISCTicket.ISCTicketScope[] scopes = RestProtoUtil.GETS(AgentResource.getISCTicketScopeURI(ANY, ticket.getZuid(), ticket.getIscTicket()));
		for (AgentResourceProto.ZAID.ZUID.ISCTicket.ISCTicketScope s : scopes == null ? new AgentResourceProto.ZAID.ZUID.ISCTicket.ISCTicketScope[0] : scopes) {
			if (s.getScopeId() == scopeId) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A new IAM ticket of the user, kept as one of the user's all-domains tokens, which the agent reads as its user
	 * tickets (validity and address are logged only: the record keeps its creation time).
	 */
	public static String generateUserTicket(long zuid, String ip, long validitySeconds) throws IAMException {
		// The record goes under the account looked up from the ZUID. The ticket value is 32 hex
		// characters, like an ISC ticket.
		String zaid = RestProtoUtil.getZAIDFromZUID(zuid);
		String ticket = randomToken();
		RestProtoUtil.POST(Accounts.getUserAllDomainsTokenURI(zaid, zuid), AccountsProto.Account.User.UserAllDomainsToken.newBuilder().setZaid(zaid).setZuid(String.valueOf(zuid))
				.setToken(ticket).setCreatedTime(System.currentTimeMillis()).build());
		LOGGER.log(Level.FINE, "Ticket made for {0} from {1}, valid {2} s", new Object[] { zuid, ip, validitySeconds });
		return ticket;
	}

	/**
	 * The user's account audits, newest first, as maps (ZUID, SERVICE_NAME, OPERATION_ID, IP_ADDRESS,
	 * USER_AGENT, REFERRER, CREATED_TIME); only those of the operation when it is given.
	 */
	public static List<Map> getLoginHistory(long zuid, String operation, int start, int limit) throws IAMException {
		String table = "ACCOUNTAUDITTEMPLATE";
		// The filter columns are named on the audit template table; when given, the operation name
		// is mapped to its numeric id.
		Criteria criteria = new Criteria(new Column(table, "zuid"), String.valueOf(zuid));
		if (operation != null) {
			criteria = criteria.and(new Column(table, "operation_id"), Integer.valueOf(AccountsConstants.AuditOperation.getOperationId(ProtoConverterUtil.getAuditOperationType(operation))));
		}
		// The store sorts by created_time descending and pages by start and limit.
		AuditResourceProto.AccountAuditTemplate[] audits = RestProtoUtil.GETS(AuditResource.getAccountAuditTemplateURI().getQueryString().setCriteria(criteria)
				.setOrderBy("created_time", false).setLimit(start, limit).build());
		List<Map> history = new ArrayList<>();
		for (AuditResourceProto.AccountAuditTemplate a : audits == null ? new AuditResourceProto.AccountAuditTemplate[0] : audits) {
			Map<String, Object> row = new HashMap<>();
			row.put("ZUID", a.getZuid());
			// Each row costs a cached service-name lookup, which is null when the app is unknown.
			row.put("SERVICE_NAME", getServiceName(a.getAppId()));
			row.put("OPERATION_ID", a.getOperationId());
			row.put("IP_ADDRESS", a.getIpAddress());
			row.put("USER_AGENT", a.getUserAgent());
			row.put("REFERRER", a.getReferrer());
			row.put("CREATED_TIME", a.getCreatedTime());
			history.add(row);
		}
		return history;
	}

	public static boolean verifyPassword(String zaid, long zuid, String password) {
		try {
			// A null password gives false without asking the store. Any exception during the check
			// is logged at FINE and also reported as false.
			return password != null && AuthUtil.verifyPassword(zaid, String.valueOf(zuid), password);
		} catch (Exception e) {
			LOGGER.log(Level.FINE, "Password check failed for " + zuid, e);
			return false;
		}
	}

	/**
	 * Checks a TOTP code (RFC 6238) against the user's secret key (base32, stored encrypted with
	 * "recovery_secret"), accepting the previous, current and next time step.
	 */
	public static boolean validateTOTPCode(AccountsProto.Account.User.UserSecretKey key, String code) throws Exception {
		// A code size or time period of 0 or less falls back to 6 digits or 30 seconds. After
		// trimming, the code must have exactly that many digits, so "12345" fails for a 6-digit
		// key.
		int digits = key.getCodeSize() > 0 ? key.getCodeSize() : 6;
		if (code == null || !code.trim().matches("\\d{" + digits + "}")) {
			return false;
		}
		byte[] secret = new Base32().decode(CryptoUtil.decrypt("recovery_secret", key.getSecretKey()).toUpperCase());
		// Normalises the stored algorithm into a JCE Mac name: "HMAC-SHA1" becomes HmacSHA1 and
		// "sha-256" becomes HmacSHA256. No algorithm means HmacSHA1.
		String algorithm = "Hmac" + (key.hasHmacAlgorithm() ? key.getHmacAlgorithm().toUpperCase().replace("-", "").replace("HMAC", "") : "SHA1");
		// Counts time steps since the epoch: at 95 seconds with a 30-second period, step is 3, so
		// steps 2, 3 and 4 are tried below.
		long step = (System.currentTimeMillis() / 1000) / (key.getTimePeriod() > 0 ? key.getTimePeriod() : 30);
		Mac mac = Mac.getInstance(algorithm);
		mac.init(new SecretKeySpec(secret, algorithm));
		// The code is parsed as a number, so leading zeros do not matter: "012345" is compared as
		// 12345.
		int expected = Integer.parseInt(code.trim());
		for (long s = step - 1; s <= step + 1; s++) {
			// Each step is hashed as an 8-byte big-endian counter.
			byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(s).array());
			// Dynamic truncation: the low 4 bits of the last byte pick where the 4 bytes are read.
			// The top bit is masked so the value is never negative.
			int offset = hash[hash.length - 1] & 0xf;
			int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16) | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
			// Keeps only the last digits; with 6 digits, the value is taken modulo 1000000.
			if (binary % (int) Math.pow(10, digits) == expected) {
				return true;
			}
		}
		return false;
	}

	private static String randomToken() {
		byte[] bytes = new byte[16];
		RANDOM.nextBytes(bytes);
		return HexFormat.of().formatHex(bytes);
	}
}
