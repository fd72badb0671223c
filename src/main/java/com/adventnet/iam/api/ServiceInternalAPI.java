/*
 * Declares the operations on registered services. They cover creating and deleting a service,
 * changing one setting at a time, adding roles, and reading services, roles, partner accounts and
 * deployment details. Every call that changes something returns a boolean and may throw
 * IAMException. Most reads declare no checked exception.
 */
package com.adventnet.iam.api;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.PartnerAccount;
import com.adventnet.iam.Role;
import com.adventnet.iam.Service;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Internal API on the registered services and their roles (held in Util.SERVICEAPI).
 */
public interface ServiceInternalAPI {

	boolean addRole(String serviceName, String rName, String rDesc, boolean def) throws IAMException;
	boolean addService(String serviceName, String displayName, String serDesc, String url, String homePage, boolean allowRegistration, boolean autoRegistration, boolean isPublic, boolean isLoginNameNeeded, int serviceType, String roUrl, int orgModel, int orgType, int serviceOrgType, int appaccType, String app_code, String internalServer, int serviceValue) throws IAMException;
	boolean allowRegistration(String serviceName, boolean allowRegistration) throws IAMException;
	boolean changeDescription(String serviceName, String serDesc) throws IAMException;
	boolean changeDisplayName(String serviceName, String displayName) throws IAMException;
	boolean changeHomePage(String serviceName, String homePage) throws IAMException;
	boolean changeURL(String serviceName, String url) throws IAMException;
	boolean deleteService(String serviceName) throws IAMException;
	boolean enableAutoRegistration(String serviceName, boolean autoRegistration) throws IAMException;
	String getAccountsDeployment();
	Collection<Service> getAllServices();
	ArrayList<Service> getAllServicesByOrder();
	PartnerAccount getPartnerAccount(String domainNameOrPartnerID);
	Role getRole(int roleId);
	String getRoleNames(String roleIds);
	/**
	 * Finds a service by its name; the overload below finds one by numeric id.
	 */
	Service getService(String serviceName);
	Service getService(int serviceId);
	boolean isAgentCacheEnabled(String serviceName) throws IAMException;
	boolean isTrustedIP(String ipAddress) throws IAMException;
	boolean setPublic(String serviceName, boolean isPublic) throws IAMException;
	boolean updateKeyStore(String serviceName, String label, String key) throws IAMException;
	/**
	 * Takes the same settings in the same order as addService, preceded by the id of the service
	 * to change. When a setting is added, keep the two parameter lists aligned.
	 */
	boolean updateService(int serviceId, String serviceName, String displayName, String serDesc, String url, String homePage, boolean allowRegistration, boolean autoRegistration, boolean isPublic, boolean isLoginNameNeeded, int serviceType, String roUrl, int orgModel, int orgType, int serviceOrgType, int appAccOrgType, String app_code, String internalServer, int serviceValue) throws IAMException;
	boolean updateServiceOrder(int serviceId, int serviceOrder) throws IAMException;
}
