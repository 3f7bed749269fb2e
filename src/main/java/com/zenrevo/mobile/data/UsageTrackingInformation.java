package com.zenrevo.mobile.data;

/**
 * What a usage tracking record carries about the device, the user and the scan.
 */
public class UsageTrackingInformation {

	/**
	 * Every field is a string, scan time and coordinates included, and null until set.
	 * CaptureActivity passes them to UsageTracker as they are.
	 */
	private String deviceModel;
	private String scannedDatetime;
	private String username;
	private String userPhone;
	private String userEmail;
	/**
	 * Longitude is declared before latitude, and CaptureActivity's tracking call also passes
	 * longitude first.
	 */
	private String longitude;
	private String latitude;
	private String langCode;
	private String country;

	public String getDeviceModel() {
		return deviceModel;
	}

	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}

	public String getScannedDatetime() {
		return scannedDatetime;
	}

	public void setScannedDatetime(String scannedDatetime) {
		this.scannedDatetime = scannedDatetime;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getUserPhone() {
		return userPhone;
	}

	public void setUserPhone(String userPhone) {
		this.userPhone = userPhone;
	}

	public String getUserEmail() {
		return userEmail;
	}

	public void setUserEmail(String userEmail) {
		this.userEmail = userEmail;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLangCode() {
		return langCode;
	}

	public void setLangCode(String langCode) {
		this.langCode = langCode;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

}
