/*
 * Holds a user's preferences as mutable fields with paired accessors. Only isTFAEnabled derives
 * anything, and it reads the status field alone, never the preferred option.
 */
package com.adventnet.iam;

import com.zoho.accounts.AccountsConstants;

/**
 * Preferences of a user. TFA status 1 is two-factor authentication on.
 */
public class UserPreference {

	/**
	 * Starts at -1 until set, while the other int fields here start at 0, except the TFA option.
	 */
	private long zuid = -1;
	private String dateFormat;
	private String theme;
	private String userFonts;
	private int newsLetterSubscription;
	private int photoViewPermission;
	/**
	 * Starts at the SMS option from AccountsConstants. A new preference therefore has an option
	 * set even while the status below is still 0 and TFA reads as off.
	 */
	private int tfaPrefOption = AccountsConstants.TFAPrefOption.ENABLE_TFA_SMS;
	private int userTFAStatus;
	private boolean passwordExpiryNotificationEnabled;
	private boolean userPhotoExist;

	public UserPreference() {
	}

	public long getZUID() { return zuid; }
	public void setZUID(long zuid) { this.zuid = zuid; }
	public String getDateFormat() { return dateFormat; }
	public void setDateFormat(String dateFormat) { this.dateFormat = dateFormat; }
	public String getTheme() { return theme; }
	public void setTheme(String theme) { this.theme = theme; }
	public String getUserFonts() { return userFonts; }
	public void setUserFonts(String userFonts) { this.userFonts = userFonts; }
	public int getNewsLetterSubscription() { return newsLetterSubscription; }
	public void setNewsLetterSubscription(int value) { this.newsLetterSubscription = value; }
	public int getPhotoViewPermission() { return photoViewPermission; }
	public void setPhotoViewPermission(int photoViewPermission) { this.photoViewPermission = photoViewPermission; }
	public int getTFAPrefOption() { return tfaPrefOption; }
	public void setTFAPrefOption(int tfaPrefOption) { this.tfaPrefOption = tfaPrefOption; }
	public int getUserTFAStatus() { return userTFAStatus; }
	public void setUserTFAStatus(int userTFAStatus) { this.userTFAStatus = userTFAStatus; }
	public boolean isPasswordExpiryNotificationEnabled() { return passwordExpiryNotificationEnabled; }
	public void setPasswordExpiryNotificationEnabled(boolean value) { this.passwordExpiryNotificationEnabled = value; }
	public boolean isUserPhotoExist() { return userPhotoExist; }
	public void setUserPhotoExist(boolean userPhotoExist) { this.userPhotoExist = userPhotoExist; }

	public boolean isTFAEnabled() {
		// Only the value 1 counts as on; the default 0 and any other code read as off.
		return userTFAStatus == 1;
	}
}
