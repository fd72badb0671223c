/*
 * Manages users who sign in through an outside identity provider. Each open id is stored twice: as
 * an OpenId record in the user's account under the permalink of the open id, and as a SystemOpenId
 * record in the agent lookup resource. getOpenId and getEmail read the lookup record first and
 * build an equivalent one from the account data when it is absent; addOpenId writes both. The
 * creating and updating methods end by re-reading the user with all sub-resources.
 * authenticateAndGetLoginURL then signs that user in with either a token-pair ticket or an IAM
 * ticket and cookie.
 */
package com.zoho.accounts.internal;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Service;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.accounts.AppConfiguration;
import com.zoho.accounts.PhotoUtil;
import com.zoho.accounts.TokenPairManager;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.iam2.rest.ProtoToZliteUtil;
import com.zoho.iam2.rest.ProtoUtil;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.Criteria;

/**
 * Users of outside identity providers: their open id links (OpenId records of the default auth
 * domain, keyed by the permalink of the open id), their accounts and their sign-in.
 */
public class OpenIDUtil {

	private static final Logger LOGGER = Logger.getLogger(OpenIDUtil.class.getName());

	/**
	 * Passed in place of the account and user ids when a lookup is not made under one known
	 * account.
	 */
	private static final String ANY = "_@DOUBLE_SLASH@";

	/**
	 * 5 × 1024 × 1024 = 5,242,880 bytes.
	 */
	private static final int MAX_PHOTO_BYTES = 5 * 1024 * 1024;

	/**
	 * The open id link of any user, or null: the agent lookup record, else the link kept in the
	 * user's account.
	 */
	public static AgentResourceProto.ZAID.ZUID.SystemOpenId getOpenId(String openId) throws Exception {
		if (openId == null) {
			return null;
		}
		AgentResourceProto.ZAID.ZUID.SystemOpenId lookup = AgentResource.getSystemOpenIdURI(ANY, ANY, openId).GET();
		if (lookup != null) {
			return lookup;
		}
		// The record is keyed by a value computed from the open id, so the stored open id must
		// equal the requested one exactly; otherwise the result is null.
		AccountsProto.Account.AuthDomain.OpenId link = Accounts.getOpenIdURI(ANY, AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME, AccountsUtil.computeAutoPermaLink(openId)).GET();
		if (link == null || !openId.equals(link.getOpenId())) {
			return null;
		}
		// Rebuilds a lookup-shaped record from the account link, with the parent account id
		// derived from the zuid, so callers get the same type from either source. The email is
		// copied only when the link has one.
		AgentResourceProto.ZAID.ZUID.SystemOpenId.Builder found = AgentResourceProto.ZAID.ZUID.SystemOpenId.newBuilder().setOpenId(openId).setZuid(link.getZuid())
				.setIdp(link.getIdp()).setParent(AgentResourceProto.ZAID.ZUID.newBuilder().setZuid(link.getZuid()).setZaid(RestProtoUtil.getZAIDFromZUID(link.getZuid())));
		if (link.hasEmailId()) {
			found.setEmailId(link.getEmailId());
		}
		return found.build();
	}

	/** The email record of any user, or null: the agent lookup record, else the user's email. */
	public static AgentResourceProto.ZAID.ZUID.Email getEmail(String email) throws Exception {
		if (email == null) {
			return null;
		}
		String emailId = email.toLowerCase();
		AgentResourceProto.ZAID.ZUID.Email lookup = AgentResource.getEmailURI(ANY, ANY).getQueryString().setCriteria(new Criteria(AgentResource.RESOURCE.EMAIL.EMAIL_ID, emailId)).build().GET();
		if (lookup != null) {
			return lookup;
		}
		AccountsProto.Account.User.UserEmail userEmail = Accounts.getUserEmailURI(ANY, ANY, emailId).GET();
		if (userEmail == null) {
			return null;
		}
		// The user id comes from the email's parent user, and the account id is derived from it
		// again.
		String zuid = userEmail.getParent().getZuid();
		return AgentResourceProto.ZAID.ZUID.Email.newBuilder().setEmailId(emailId).setZuid(zuid)
				.setParent(AgentResourceProto.ZAID.ZUID.newBuilder().setZuid(zuid).setZaid(RestProtoUtil.getZAIDFromZUID(zuid))).build();
	}

	/** Links the open id to the user, in the user's account and in the agent lookup records. */
	public static void addOpenId(String zaid, String zuid, String email, String openId, int idp) throws Exception {
		AccountsProto.Account.AuthDomain.OpenId.Builder record = AccountsProto.Account.AuthDomain.OpenId.newBuilder().setOpenId(openId).setZuid(zuid).setIdp(idp);
		AgentResourceProto.ZAID.ZUID.SystemOpenId.Builder lookup = AgentResourceProto.ZAID.ZUID.SystemOpenId.newBuilder().setOpenId(openId).setZuid(zuid).setIdp(idp);
		if (email != null) {
			record.setEmailId(email);
			lookup.setEmailId(email);
		}
		// The account record is written before the lookup record. If the second write throws, the
		// exception propagates, and getOpenId can still find the link through its account-record
		// fallback.
		Accounts.getOpenIdURI(zaid, AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME, AccountsUtil.computeAutoPermaLink(openId)).POSTONPUT(record.build());
		AgentResource.getSystemOpenIdURI(zaid, zuid, openId).POSTONPUT(lookup.build());
	}

	/** Writes the open id links of a user that moved to the account zaid. */
	public static void addOpenIdInMigrationMode(String zaid, String zuid, AccountsProto.Account.AuthDomain.OpenId[] openIds) {
		if (openIds == null) {
			return;
		}
		// Each open id is moved on its own. A failure is logged and the rest still run, so this
		// method never throws for one bad link.
		for (AccountsProto.Account.AuthDomain.OpenId openId : openIds) {
			try {
				// hasEmailId keeps the empty default of an unset proto field from being copied as
				// an email.
				addOpenId(zaid, zuid, openId.hasEmailId() ? openId.getEmailId() : null, openId.getOpenId(), openId.getIdp());
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Unable to move open id of " + zuid, e);
			}
		}
	}

	public static AccountsProto.Account.User getUserWithSubResource(String zaid, String zuid) throws Exception {
		// Every creating or updating method here returns the user in this form.
		return ProtoToZliteUtil.toUserWithAllSubResources(Accounts.getUserURI(zaid, zuid));
	}

	/**
	 * Creates the user of an outside identity provider, in the org zaid or else in a new personal
	 * account, with the open id linked, and returns it with its sub-resources.
	 */
	public static AccountsProto.Account.User addNewOpenIDUser(String zaid, String email, String firstName, String lastName, String displayName, String openId, String language,
			String country, String timezone, Locale locale, String ip, String referrer, int idp, boolean emailVerified, Map<String, String> details) throws Exception {
		// Checked before anything is written: an invalid email, or an email that already belongs
		// to a user, is rejected.
		if (!IAMUtil.isValidEmailId(email)) {
			throw new IAMException(IAMException.IAMErrorCode.U104);
		}
		if (Util.USERAPI.getUser(email) != null) {
			throw new IAMException(IAMException.IAMErrorCode.U106);
		}
		String name = IAMUtil.isValid(firstName) ? firstName : IAMUtil.isValid(displayName) ? displayName : email.substring(0, email.indexOf('@'));
		// The display name defaults to the chosen first name. The email is stored lower-cased as
		// the primary email, marked verified only when the provider said so.
		AccountsProto.Account.User.Builder user = AccountsProto.Account.User.newBuilder().setFirstName(name).setDisplayName(IAMUtil.isValid(displayName) ? displayName : name)
				.setIdp(idp).setUserStatus(1).setUserRole(0)
				.addUserEmail(AccountsProto.Account.User.UserEmail.newBuilder().setEmailId(email.toLowerCase()).setIsPrimary(true).setIsVerified(emailVerified));
		// A last name equal to the chosen first name is dropped, so a provider that repeats one
		// name in both fields doesn't produce that name twice.
		if (IAMUtil.isValid(lastName) && !lastName.equals(name)) {
			user.setLastName(lastName);
		}
		// Explicit language and country win over the locale's values. Both are stored lower-cased,
		// so a locale of en_US gives "en" and "us".
		String lang = IAMUtil.isValid(language) ? language : locale != null ? locale.getLanguage() : null;
		if (IAMUtil.isValid(lang)) {
			user.setLanguageCode(lang.toLowerCase());
		}
		String countryCode = IAMUtil.isValid(country) ? country : locale != null ? locale.getCountry() : null;
		if (IAMUtil.isValid(countryCode)) {
			user.setCountryCode(countryCode.toLowerCase());
		}
		if (IAMUtil.isValid(timezone)) {
			user.setTimezone(timezone);
		}
		if (IAMUtil.isValid(ip)) {
			user.setRegistrationIpAddress(ip);
		}
		if (IAMUtil.isValid(referrer)) {
			user.setReferrer(referrer);
		}
		String zuid;
		// With an org id, the user is added to that org. Otherwise a personal account is created
		// around the user, and the new zuid is read back from that account.
		if (zaid != null) {
			zuid = RestProtoUtil.POST(Accounts.getUserURI(zaid), user.build()).getResourceInstance();
		} else {
			AccountsProto.Account account = AccountsProto.Account.newBuilder().setAccountName(name).setIsEnabled(true)
					.setAccountType(AccountsConstants.AccountType.PERSONAL.toString()).addUser(user).build();
			zaid = RestProtoUtil.POST(Accounts.getAccountURI(), account).getResourceInstance();
			// The new account was built with only this user, so reading its user gives the new
			// zuid.
			AccountsProto.Account.User created = zaid == null ? null : RestProtoUtil.GET(Accounts.getUserURI(zaid));
			zuid = created == null ? null : created.getZuid();
		}
		// A missing id means a POST returned no resource instance, and nothing is linked.
		if (zaid == null || zuid == null) {
			throw new IAMException(IAMException.IAMErrorCode.Z101, "user not created");
		}
		// The link carries the email only when the provider verified it.
		addOpenId(zaid, zuid, emailVerified ? email.toLowerCase() : null, openId, idp);
		LOGGER.log(Level.INFO, "Federated user {0} created in {1} ({2} details)", new Object[] { zuid, zaid, details == null ? 0 : details.size() });
		return getUserWithSubResource(zaid, zuid);
	}

	/**
	 * Links a new open id that carries a tenant id to the existing user of that email, filling in
	 * names the user lacks; null when no user has the email.
	 */
	public static AccountsProto.Account.User updateOpenIdDetails(String email, String openId, String tenantId, String firstName, String middleName, String lastName, int idp) throws Exception {
		// No valid email, or no user for it, gives null with nothing written.
		User user = IAMUtil.isValid(email) ? Util.USERAPI.getUser(email) : null;
		if (user == null) {
			return null;
		}
		String zuid = String.valueOf(user.getZUID());
		// The link is written before the names are filled in, so it stays even if the name update
		// below throws.
		addOpenId(user.getZaid(), zuid, email, openId, idp);
		AccountsProto.Account.User.Builder names = AccountsProto.Account.User.newBuilder();
		if (!IAMUtil.isValid(user.getFirstName()) && IAMUtil.isValid(firstName)) {
			// Names are filled only where the user has none. A middle name is appended to the
			// first, so "First" and "Middle" give "First Middle".
			names.setFirstName(IAMUtil.isValid(middleName) ? firstName + " " + middleName : firstName);
		}
		if (!IAMUtil.isValid(user.getLastName()) && IAMUtil.isValid(lastName)) {
			names.setLastName(lastName);
		}
		// The PUT is skipped when there is nothing to fill, and it carries only the missing
		// fields.
		if (names.hasFirstName() || names.hasLastName()) {
			RestProtoUtil.PUT(Accounts.getUserURI(user.getZaid(), zuid), names.build());
		}
		LOGGER.log(Level.FINE, "Open id of tenant {0} linked to {1}", new Object[] { tenantId, zuid });
		return getUserWithSubResource(user.getZaid(), zuid);
	}

	/**
	 * The provider's email of an open id changed: the link takes the new email, which is added to
	 * the user as a verified secondary email when the user lacks it.
	 */
	public static AccountsProto.Account.User updateOpenIDEmail(String zaid, String zuid, String newEmail, String oldEmail, String openId, int idp) throws Exception {
		// Nothing is written when the new email is missing or equals the old one ignoring case;
		// the user is still returned.
		if (IAMUtil.isValid(newEmail) && !newEmail.equalsIgnoreCase(oldEmail)) {
			String email = newEmail.toLowerCase();
			AccountsProto.Account.User.UserEmail existing = Accounts.getUserEmailURI(zaid, zuid, email).GET();
			// The email is added only when neither this user nor any other user holds it. The link
			// below is updated either way.
			if (existing == null && Util.USERAPI.getEmail(email) == null) {
				RestProtoUtil.POST(Accounts.getUserEmailURI(zaid, IAMUtil.getLong(zuid)),
						AccountsProto.Account.User.UserEmail.newBuilder().setEmailId(email).setIsPrimary(false).setIsVerified(true).build());
			}
			if (IAMUtil.isValid(openId)) {
				// Rewrites the existing link with the new email.
				addOpenId(zaid, zuid, email, openId, idp);
			}
		}
		return getUserWithSubResource(zaid, zuid);
	}

	/** Moves the user into the org zaid with the given role, keeping its open id links. */
	public static AccountsProto.Account.User migrateUserToOrg(String zaid, String zuid, int userRole) throws IAMException {
		try {
			String oldZaid = RestProtoUtil.getZAIDFromZUID(zuid);
			AccountsProto.Account.User user = ProtoToZliteUtil.toUserWithAllSubResources(Accounts.getUserURI(oldZaid, zuid));
			if (user == null) {
				throw new IAMException(IAMException.IAMErrorCode.U101);
			}
			// A user already in the target org is returned unchanged, with no writes.
			if (zaid.equals(oldZaid)) {
				return user;
			}
			// The user's links are read before the user and the links are deleted, so they can be
			// written again under the new account.
			AccountsProto.Account.AuthDomain.OpenId[] openIds = Accounts.getOpenIdURI(oldZaid, AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME).getQueryString()
					.setCriteria(new Criteria(Accounts.RESOURCE.OPENID.ZUID, zuid)).build().GETS();
			String mode = AccountsConstants.Header.USER_MIGRATION_MODE.getValue();
			RestProtoUtil.DELETE(Accounts.getUserURI(oldZaid, zuid).addHeader(mode, "true"));
			// The user is deleted from the old account and posted to the new one, both with the
			// migration-mode header. The post copies the full read above, with the parent cleared
			// and the new role set. The same zuid is then used for the new links.
			RestProtoUtil.POST(Accounts.getUserURI(zaid).addHeader(mode, "true"), AccountsProto.Account.User.newBuilder().mergeFrom(user).clearParent().setUserRole(userRole).build());
			// The old account's open id records and the user's lookup records are removed before
			// the links are rewritten under zaid.
			Accounts.getOpenIdURI(oldZaid, AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.OPENID.ZUID, zuid)).build().DELETE();
			AgentResource.getSystemOpenIdURI(oldZaid, zuid, null).DELETE();
			// Link failures here are only logged per open id and do not undo the move.
			addOpenIdInMigrationMode(zaid, zuid, openIds);
			return getUserWithSubResource(zaid, zuid);
		} catch (IAMException e) {
			// An IAMException passes through unchanged; any other failure becomes Z101.
			throw e;
		} catch (Exception e) {
			throw new IAMException(IAMException.IAMErrorCode.Z101, e);
		}
	}

	/** Downloads the picture (5 MB at most) and makes it the user's photo. */
	public static void changeUserPhoto(String zaid, String zuid, String pictureUrl) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(pictureUrl).openConnection();
		int timeout = Integer.parseInt(AccountsConfiguration.getConfiguration("connection.timeout", "3000"));
		con.setConnectTimeout(timeout);
		con.setReadTimeout(timeout);
		try (InputStream in = con.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) != -1;) {
				// Checked before each write, so the buffer never exceeds the cap. With 5,242,000
				// bytes held, a further 8192-byte read gives 5,250,192 and throws.
				if (out.size() + n > MAX_PHOTO_BYTES) {
					throw new IAMException(IAMException.IAMErrorCode.Z101, "photo too large");
				}
				out.write(buf, 0, n);
			}
			// The upload happens only after the whole download succeeded within the cap.
			CSPersistenceAPIImpl.uploadProfilePhoto(new PhotoUtil.PhotoRequestInfo(zuid, PhotoUtil.Type.USER), out.toByteArray(), -1, false, true);
		} finally {
			con.disconnect();
		}
		LOGGER.log(Level.FINE, "Photo of {0} in {1} set from the provider", new Object[] { zuid, zaid });
	}

	public static String authenticateAndGetLoginURL(HttpServletRequest request, HttpServletResponse response, AccountsProto.Account.User user, String serviceName, String serviceUrl,
			String idpDomain) throws ServletException {
		try {
			// Uses the request's servlet context and skips the user-status check; checked
			// exceptions other than ServletException are wrapped in one.
			return authenticateAndGetLoginURL(request, response, user, serviceName, serviceUrl, idpDomain, request.getServletContext(), false);
		} catch (ServletException e) {
			throw e;
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}

	/**
	 * Signs the user in and returns the URL that hands the sign-in to the service: a temporary
	 * token-pair ticket for the service's /oauthorize when the service uses token pairs
	 * (enable.tokenpair), else an IAM ticket, also set as the IAM cookie. The ticket is left in the
	 * request attribute "ticket". With checkStatus an inactive user or account gets null.
	 */
	public static String authenticateAndGetLoginURL(HttpServletRequest request, HttpServletResponse response, AccountsProto.Account.User user, String serviceName, String serviceUrl,
			String idpDomain, ServletContext context, boolean checkStatus) throws Exception {
		if (user == null) {
			return null;
		}
		String zuid = user.getZuid();
		// The account id comes from the user's parent when present, and is otherwise derived from
		// the zuid.
		String zaid = user.hasParent() ? user.getParent().getZaid() : RestProtoUtil.getZAIDFromZUID(zuid);
		if (checkStatus) {
			User u = Util.USERAPI.getUser(IAMUtil.getLong(zuid));
			// A missing, closed or inactive user stops the sign-in before any ticket is issued.
			if (u == null || u.isClosed() || !u.isActive()) {
				LOGGER.log(Level.WARNING, "Sign-in of inactive user {0} through {1} refused", new Object[] { zuid, idpDomain });
				return null;
			}
		}
		Service service = IAMUtil.isValid(serviceName) ? Util.SERVICEAPI.getService(serviceName) : null;
		if (!IAMUtil.isValid(serviceUrl)) {
			// Without a service URL, the service's web URL is used, or the IAM URL when no service
			// is named.
			serviceUrl = service != null ? service.getWebUrl() : Util.getIAMURL();
		}
		// No service means token pair. A named service uses token pair unless its enable.tokenpair
		// setting is something other than "true".
		boolean tokenPair = service == null || "true".equalsIgnoreCase(AppConfiguration.getConfiguration(serviceName, "enable.tokenpair", "true"));
		String ticket = null;
		if (tokenPair) {
			TokenPairManager.TokenPairAuthHeader header = Authenticator.generateAccountsTokenPair(request, zaid, zuid, null, new AuthenticationParams(request), -1);
			String digestAdt = header == null ? null : com.zoho.accounts.internal.util.Util.getDigestADTFromTokenPair(header);
			if (digestAdt != null) {
				// The temporary ticket is generated for the domain of the service URL.
				ticket = Authenticator.checkAndGenerateTokenPairAuthToken(zaid, zuid, digestAdt, AccountsInternalConst.TokenPairAuthoTokenType.TEMPORARY, IAMUtil.getDomain(serviceUrl));
			}
		}
		// Falls back to an IAM ticket when token pair is off or produced no ticket. tokenPair is
		// reset so that the authorize URL below is built for the IAM ticket.
		if (ticket == null) {
			tokenPair = false;
			ticket = ProtoUtil.generateUserTicket(IAMUtil.getLong(zuid), IAMUtil.getRemoteUserIPAddress(request), AccountsConfiguration.MINIMUM_TICKET_VALIDITY_DAYS.daysToSeconds());
			// The cookie is set only for the IAM ticket; the token-pair path sets none here.
			IAMUtil.addCookie(response, (String) AccountsConfiguration.IAM_COOKIE_NAME.getValue(), ticket, (String) AccountsConfiguration.COOKIE_DOMAIN.getValue(), -1, request.isSecure(), true);
		}
		request.setAttribute("ticket", ticket);
		String url = com.zoho.accounts.internal.util.Util.getOAuthorizeUrl(serviceName, serviceUrl, tokenPair, false);
		// Either kind of ticket is appended as the ticket parameter of the authorize URL.
		return IAMUtil.appendParam(url, "ticket", ticket);
	}
}
