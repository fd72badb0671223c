/*
 * Keeps only a partner id, -1 until set. Being Serializable with a fixed version id, it can be
 * written out and read back.
 */
package com.adventnet.iam;

import java.io.Serializable;

/**
 * A partner account (cached by domain or partner id).
 */
public class PartnerAccount implements Serializable {

	private static final long serialVersionUID = 1L;
	private long partnerID = -1;

	public long getPartnerID() { return partnerID; }
	public void setPartnerID(long partnerID) { this.partnerID = partnerID; }
}
