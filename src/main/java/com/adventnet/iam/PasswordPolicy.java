/*
 * Holds one count, 0 until set, which is read and written as given; no range is checked here.
 */
package com.adventnet.iam;

/**
 * The password policy of an auth domain.
 */
public class PasswordPolicy {

	private int numberOfPasswordsToRember;

	public int getNumberOfPasswordsToRember() { return numberOfPasswordsToRember; }
	public void setNumberOfPasswordsToRember(int numberOfPasswordsToRember) { this.numberOfPasswordsToRember = numberOfPasswordsToRember; }
}
