/*
 * Carries six URI-related strings: a type, parameters, a home value, a contact-me value, and a
 * subject and body. Every field has a plain getter and setter with no checks or defaults, so an
 * unset field reads as null.
 */
package com.zenrevo.mobile.data;

public class URIInformation {

	private String uriType;
	private String uriParms;
	private String uriHome;
	private String subject;
	private String body;
	private String uriContactMe;

	public String getUriType() {
		return uriType;
	}

	public void setUriType(String uriType) {
		this.uriType = uriType;
	}

	public String getUriParms() {
		return uriParms;
	}

	public void setUriParms(String uriParms) {
		this.uriParms = uriParms;
	}

	public String getUriHome() {
		return uriHome;
	}

	public void setUriHome(String uriHome) {
		this.uriHome = uriHome;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getUriContactMe() {
		return uriContactMe;
	}

	public void setUriContactMe(String uriContactMe) {
		this.uriContactMe = uriContactMe;
	}

}
