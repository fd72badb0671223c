/*
 * Carries an enterprise domain's name together with the API key and service name it is tied to, as
 * three independent text fields that start as null.
 */
package com.adventnet.iam;

/**
 * An enterprise (ED) domain with its API key and service.
 */
public class EnterpriseDomain {

	private String apiKey;
	private String domainName;
	private String serviceName;

	public String getApiKey() { return apiKey; }
	public void setApiKey(String apiKey) { this.apiKey = apiKey; }
	public String getDomainName() { return domainName; }
	public void setDomainName(String domainName) { this.domainName = domainName; }
	public String getServiceName() { return serviceName; }
	public void setServiceName(String serviceName) { this.serviceName = serviceName; }
}
