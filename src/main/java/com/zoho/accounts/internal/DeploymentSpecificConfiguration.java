/*
 * Resolves a setting per deployment by prefixing the key with the deployment name; a JVM system
 * property of that full name overrides the shared configuration.
 */
package com.zoho.accounts.internal;

import com.zoho.accounts.AccountsConfiguration;

/**
 * Settings of this deployment. The deployment name is the system property iam.deployment
 * ("local" by default); a key is read as the system property &lt;deployment&gt;.&lt;key&gt;, then as the
 * configuration of that name, then the caller's default.
 */
public class DeploymentSpecificConfiguration {

	public static String getDeployment() {
		return System.getProperty("iam.deployment", "local");
	}

	public static String getConfiguration(String key, String defaultValue) {
		// For deployment "local" and key "x", both sources are read under the name "local.x".
		String name = getDeployment() + "." + key;
		String value = System.getProperty(name);
		return value != null ? value : AccountsConfiguration.getConfiguration(name, defaultValue);
	}
}
