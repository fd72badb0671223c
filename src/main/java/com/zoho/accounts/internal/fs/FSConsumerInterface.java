/*
 * Contract for one provider: getResponseFromProvider makes the call and returns the reply text,
 * and getDataMap turns that text into the user's details.
 */
package com.zoho.accounts.internal.fs;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.adventnet.iam.IAMException;
import com.zoho.accounts.AccountsConstants;

/**
 * Plug-in of one federated sign-in provider: fetches the provider's reply and reads the user's
 * details out of it (keys as FSConsumerUtil.OAUTH_*).
 */
public interface FSConsumerInterface {

	String getResponseFromProvider(String tokenUrl, String requestParams, int timeout, HttpServletRequest request, HttpServletResponse response) throws IAMException;

	Map<String, String> getDataMap(String providerResponse);

	AccountsConstants.IdentityProvider getIdentityProvider();
}
