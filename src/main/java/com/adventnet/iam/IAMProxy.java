/*
 * Gives callers one shared instance whose getters hand out the API implementations held in Util.
 * It reads Util's fields on every call, so a later change there is seen at once. It also reports
 * which service the current request belongs to and which host tickets are made for.
 */
package com.adventnet.iam;

import com.adventnet.iam.api.AuthDomainInternalAPI;
import com.adventnet.iam.api.AuthInternalAPI;
import com.adventnet.iam.api.ServiceInternalAPI;
import com.adventnet.iam.api.UserInternalAPI;
import com.adventnet.iam.internal.Util;

/**
 * Entry to the internal APIs of this server (the implementations set in com.adventnet.iam.internal.Util).
 */
public class IAMProxy {

	/**
	 * Set from outside; nothing in this class assigns it.
	 */
	public static AuditAPI auditAPI;

	private static final IAMProxy INSTANCE = new IAMProxy();

	public static IAMProxy getInstance() {
		return INSTANCE;
	}

	public UserInternalAPI getUserAPI() {
		return Util.USERAPI;
	}

	public AuthInternalAPI getAuthAPI() {
		return Util.AUTHAPI;
	}

	public ServiceInternalAPI getServiceAPI() {
		return Util.SERVICEAPI;
	}

	public AuthDomainInternalAPI getAuthDomainAPI() {
		return Util.authDomainAPI;
	}

	/** The service of the current request, else this server's own service. */
	public String getCurrentServiceName() {
		Service service = Util.getCurrentService();
		return service != null ? service.getServiceName() : Util.getIAMServiceName();
	}

	public static String getIAMServerURL() {
		return Util.getIAMURL();
	}

	/** The domain API tickets are created for: the domain of this server. */
	public static String getAPITicketDomain() {
		// The host comes lower-cased from IAMUtil.getDomain. It is null when the server URL is
		// blank or cannot be parsed.
		return IAMUtil.getDomain(getIAMServerURL());
	}
}
