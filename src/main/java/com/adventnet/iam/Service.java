/*
 * Describes a registered service with mutable fields and two enums for its org settings. Its one
 * derived value is the host and port taken from the web URL, which falls back to the raw URL
 * whenever that cannot be parsed.
 */
package com.adventnet.iam;

import java.net.URI;

/**
 * A service (application) registered with the server.
 */
public class Service {

	/** How many accounts (orgs) of the service a user may have; any other value than MULTIPLE is single. */
	public enum OrgModel {
		MULTIPLE(1);

		private final int value;

		OrgModel(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/** The kinds of org a service keeps, as bits: 1 service org, 2 app account. NONE: neither. */
	public enum OrgType {
		NONE(0), SERVICEORG(1), APPACCOUNT(2), APPACCOUNT_SERVICEORG(3);

		private final int type;

		OrgType(int type) {
			this.type = type;
		}

		/**
		 * Scans every constant for a matching code, so getType(3) gives APPACCOUNT_SERVICEORG. A
		 * code with no constant, such as 7, falls back to NONE instead of failing.
		 */
		public static OrgType getType(int type) {
			for (OrgType t : values()) {
				if (t.type == type) {
					return t;
				}
			}
			return NONE;
		}
	}

	private int serviceId = -1;
	private String serviceName;
	private int serviceType;
	private String webUrl;
	private String publicKey;

	public int getServiceId() { return serviceId; }
	public void setServiceId(int serviceId) { this.serviceId = serviceId; }
	public String getServiceName() { return serviceName; }
	public void setServiceName(String serviceName) { this.serviceName = serviceName; }
	public int getServiceType() { return serviceType; }
	public void setServiceType(int serviceType) { this.serviceType = serviceType; }
	public String getWebUrl() { return webUrl; }
	public void setWebUrl(String webUrl) { this.webUrl = webUrl; }
	public String getPublicKey() { return publicKey; }
	public void setPublicKey(String publicKey) { this.publicKey = publicKey; }

	/** host[:port] of the web URL. */
	public String getHostNameWithPort() {
		try {
			URI uri = new URI(webUrl);
			// A URL with host h and port 8443 gives h:8443, and one with no port gives just h.
			// When no host is parsed the URL comes back unchanged. A null URL throws, and the
			// catch then returns null.
			return uri.getHost() == null ? webUrl : (uri.getPort() == -1 ? uri.getHost() : uri.getHost() + ":" + uri.getPort());
		} catch (Exception e) {
			return webUrl;
		}
	}
}
