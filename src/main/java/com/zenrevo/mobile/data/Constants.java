/*
 * Holds shared string constants: vCard property names, plus tag strings for kinds of URI and
 * email. Every member is a public static final String and there are no methods, so callers read
 * the values directly.
 */
package com.zenrevo.mobile.data;

public class Constants {

	/**
	 * Each VCARD_ value is spelled exactly as the vCard property name it stands for, e.g. TEL or
	 * EMAIL.
	 */
	public static final String VCARD_ADR = "ADR";
	public static final String VCARD_AGENT = "AGENT";
	public static final String VCARD_BDAY = "BDAY";
	public static final String VCARD_EMAIL = "EMAIL";
	public static final String VCARD_FN = "FN";
	public static final String VCARD_GEO = "GEO";
	public static final String VCARD_KEY = "KEY";
	public static final String VCARD_LABEL = "LABEL";
	public static final String VCARD_LOGO = "LOGO";
	public static final String VCARD_MAILER = "MAILER";
	public static final String VCARD_N = "N";
	public static final String VCARD_NICKNAME = "NICKNAME";
	public static final String VCARD_NOTE = "NOTE";
	public static final String VCARD_ORG = "ORG";
	public static final String VCARD_PHOTO = "PHOTO";
	public static final String VCARD_REV = "REV";
	public static final String VCARD_ROLE = "ROLE";
	public static final String VCARD_SOUND = "SOUND";
	public static final String VCARD_TEL = "TEL";
	public static final String VCARD_TITLE = "TITLE";
	public static final String VCARD_TZ = "TZ";
	public static final String VCARD_UID = "UID";
	public static final String VCARD_URL = "URL";
	public static final String VCARD_VERSION = "VERSION";
	
	/**
	 * Each URI_ and EMAIL_ value equals its own constant name, so these strings work only as
	 * labels compared by value; changing a value changes what any comparing code matches.
	 */
	public static final String URI_PRODUCT = "URI_PRODUCT";
	public static final String URI_SCAN = "URI_SCAN";
	public static final String URI_OTHER = "URI_OTHER";
	public static final String URI_NONABB = "URI_NONABB";
	
	public static final String EMAIL_FEEDBACK = "EMAIL_FEEDBACK";
	public static final String EMAIL_PRODUCT = "EMAIL_PRODUCT";
	public static final String EMAIL_CONTACT = "EMAIL_CONTACT";
	public static final String EMAIL_EVENT = "EMAIL_EVENT";
	
}
