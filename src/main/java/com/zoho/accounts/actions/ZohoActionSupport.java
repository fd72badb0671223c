/*
 * Base class that keeps the current request and response for subclasses, filled through the
 * setters of Struts' ServletRequestAware and ServletResponseAware interfaces.
 */
package com.zoho.accounts.actions;

import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts2.ActionSupport;
import org.apache.struts2.action.ServletRequestAware;
import org.apache.struts2.action.ServletResponseAware;

/** Base of the server's Struts actions: Struts hands each action its request and response. */
public class ZohoActionSupport extends ActionSupport implements ServletRequestAware, ServletResponseAware, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so they are not serialized with the action; a deserialized action has both null
	 * until they are set again.
	 */
	protected transient HttpServletRequest request;
	protected transient HttpServletResponse response;

	public ZohoActionSupport() {
	}

	@Override
	public void withServletRequest(HttpServletRequest request) {
		this.request = request;
	}

	@Override
	public void withServletResponse(HttpServletResponse response) {
		this.response = response;
	}
}
