/*
 * Holds the contact, work and profile details of one user as plain text fields, each read and
 * written through its own getter and setter pair. No setter checks, trims or normalizes its value,
 * and no field depends on another, so any subset of them may be filled. The class keeps no links
 * to other objects and does nothing beyond storing values and building its text form.
 */
package com.adventnet.iam;

/**
 * A home or office address of a user.
 */
public class Address {

	/**
	 * Every field starts as null and stays null until its setter is called, so a reader must
	 * handle null for any detail the user never gave.
	 */
	private String streetAddr;
	private String poBox;
	private String city;
	private String state;
	private String country;
	private String postalCode;
	/**
	 * Phone, mobile and fax are free text. No number format is applied here, including the
	 * ISD-code form that IAMUtil.isValidIAMMobileFormat checks.
	 */
	private String phone;
	private String mobile;
	private String fax;
	private String companyName;
	private String jobTitle;
	private String language;
	private String timezone;
	/**
	 * The profile URLs are stored exactly as passed in, with no check that they parse or use a
	 * given scheme.
	 */
	private String websiteUrl;
	private String blogUrl;
	private String linkedinUrl;
	private String flickrUrl;
	private String deliciousUrl;
	private String amazonUrl;

	public String getStreetAddr() { return streetAddr; }
	public void setStreetAddr(String streetAddr) { this.streetAddr = streetAddr; }
	public String getPoBox() { return poBox; }
	public void setPoBox(String poBox) { this.poBox = poBox; }
	public String getCity() { return city; }
	public void setCity(String city) { this.city = city; }
	public String getState() { return state; }
	public void setState(String state) { this.state = state; }
	public String getCountry() { return country; }
	public void setCountry(String country) { this.country = country; }
	public String getPostalCode() { return postalCode; }
	public void setPostalCode(String postalCode) { this.postalCode = postalCode; }
	public String getPhone() { return phone; }
	public void setPhone(String phone) { this.phone = phone; }
	public String getMobile() { return mobile; }
	public void setMobile(String mobile) { this.mobile = mobile; }
	public String getFax() { return fax; }
	public void setFax(String fax) { this.fax = fax; }
	public String getCompanyName() { return companyName; }
	public void setCompanyName(String companyName) { this.companyName = companyName; }
	public String getJobTitle() { return jobTitle; }
	public void setJobTitle(String jobTitle) { this.jobTitle = jobTitle; }
	public String getLanguage() { return language; }
	public void setLanguage(String language) { this.language = language; }
	public String getTimezone() { return timezone; }
	public void setTimezone(String timezone) { this.timezone = timezone; }
	public String getWebsiteUrl() { return websiteUrl; }
	public void setWebsiteUrl(String websiteUrl) { this.websiteUrl = websiteUrl; }
	public String getBlogUrl() { return blogUrl; }
	public void setBlogUrl(String blogUrl) { this.blogUrl = blogUrl; }
	public String getLinkedinUrl() { return linkedinUrl; }
	public void setLinkedinUrl(String linkedinUrl) { this.linkedinUrl = linkedinUrl; }
	public String getFlickrUrl() { return flickrUrl; }
	public void setFlickrUrl(String flickrUrl) { this.flickrUrl = flickrUrl; }
	public String getDeliciousUrl() { return deliciousUrl; }
	public void setDeliciousUrl(String deliciousUrl) { this.deliciousUrl = deliciousUrl; }
	public String getAmazonUrl() { return amazonUrl; }
	public void setAmazonUrl(String amazonUrl) { this.amazonUrl = amazonUrl; }

	@Override
	public String toString() {
		// Lists every field in declaration order as name=value. A field that was never set prints
		// as the word null, so the text always has all nineteen entries.
		return "Address[streetAddr=" + streetAddr + ", poBox=" + poBox + ", city=" + city + ", state=" + state
				+ ", country=" + country + ", postalCode=" + postalCode + ", phone=" + phone + ", mobile=" + mobile
				+ ", fax=" + fax + ", companyName=" + companyName + ", jobTitle=" + jobTitle + ", language=" + language
				+ ", timezone=" + timezone + ", websiteUrl=" + websiteUrl + ", blogUrl=" + blogUrl + ", linkedinUrl=" + linkedinUrl
				+ ", flickrUrl=" + flickrUrl + ", deliciousUrl=" + deliciousUrl + ", amazonUrl=" + amazonUrl + "]";
	}
}
