/*
 * Parses a contact-center record from a JSON-like string into six values: name, country code,
 * email, international phone, local phone and SMS number. Both constructors run ccParse, which
 * fills contactCenterValues, then copy its result into the fields that the getters return; the
 * second constructor also replaces the default language code "eng".
 */
package com.zenrevo.mobile.data;

import android.util.Log;

import java.util.regex.Pattern;

public class ContactCenter {
	// 0
	private String ccName = "ContactCenterName";
	// 1
	private String countryCode = "CountryCode";
	// 2
	private String email = "Email";
	// 3
	private String internationalPhone = "InternationalPhone";
	// 4
	private String localPhone = "LocalPhone";
	// 5
	private String smsPhone = "SMS";
	
	/**
	 * Field initializers run top to bottom, so this array holds the six key strings above; its
	 * order is the order ccParse expects the keys in the input.
	 */
	private String [] contactCenterKey = {this.ccName,this.countryCode,this.email,this.internationalPhone,this.localPhone,this.smsPhone};
	/**
	 * ccParse sizes its result from this length, so it must stay at six, one slot per key.
	 */
	private String [] contactCenterValues ={"","","","","",""};
	
	private String name = "";
	private String code = "";
	private String mail = "";
	private String intPhone = "";
	private String locPhone = "";
	private String sms ="";
	private String languageCode="eng";

	public ContactCenter(String contactCenter) {
		contactCenterValues = ccParse(contactCenter);
		this.name = contactCenterValues[0];
		this.code = contactCenterValues[1];
		this.mail = contactCenterValues[2];
		this.intPhone = contactCenterValues[3];
		this.locPhone = contactCenterValues[4];
		this.sms = contactCenterValues[5];
	}

	public ContactCenter(String contactCenter,String lanCode) {
		contactCenterValues = ccParse(contactCenter);
		this.name = contactCenterValues[0];
		this.code = contactCenterValues[1];
		this.mail = contactCenterValues[2];
		this.intPhone = contactCenterValues[3];
		this.locPhone = contactCenterValues[4];
		this.sms = contactCenterValues[5];
		this.languageCode = lanCode;
	}

	/**
	 * Strips colons, quotes and braces, then for each key in order deletes the key text and takes
	 * everything before the next comma as its value. For example
	 * {"ContactCenterName":"Help","CountryCode":"44",...} becomes
	 * ContactCenterNameHelp,CountryCode44,...; deleting the first key leaves
	 * Help,CountryCode44,..., the value is Help, and dropping "Help," puts the next pair at the
	 * front. The last key has no comma after it, so the remainder is its value. A null argument
	 * throws NullPointerException.
	 */
	public String[] ccParse(String contactCenter) {
		String [] returningArray = new String[contactCenterValues.length];
		String workingOn = "";
		
		//1) Remove all ":", "\"", "{" and "}" from string
		String cCenter = contactCenter.replace(":", "").replace("\"", "").replace("{", "").replace("}", "");
		
		for(int i =0;i<contactCenterKey.length;i++){
//2)			Remove every occurrence of the key "contactCenterKey[i]", leaving its value at the start
			cCenter = cCenter.replace(contactCenterKey[i], "");
//3)			Cut the string up to the first comma. If no comma is found, the rest of the string is the value
			if(cCenter.contains(",")){
			int cutUpTo = cCenter.indexOf(",");
			returningArray[i] = cCenter.substring(0, cutUpTo + 1);
			contactCenterValues[i] = cCenter.substring(0, cutUpTo + 1);
			workingOn = returningArray[i];
//4)			Remove comma from Return Array Element
			returningArray[i] = returningArray[i].replace(",", "");
			contactCenterValues[i] = contactCenterValues[i].replace(",", "");
			}else{
				returningArray[i] = cCenter;
				contactCenterValues[i] = cCenter;	
				}
//5)			Remove the consumed part from the working string
			cCenter = cCenter.replaceFirst(Pattern.quote(workingOn),"");
		}
		Log.i("Contact Center","" + this.toString());
		return returningArray; 
	}

	@Override
	public String toString() {
		String returnString = "";
		// Joins the values with no separator, so Help and 44 print as Help44.
		for(int i=0;i<contactCenterValues.length;i++){
			returnString += contactCenterValues[i];
		}
		return returnString;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public String getLanguageCode() {
		return languageCode;
	}
	
	public void setLanguageCode(String lanCode) {
		this.languageCode = lanCode;
	}

	public String getCode() {
		return code;
	}

	public String getEmail() {
		return mail;
	}

	public String getIntPhone() {
		return intPhone;
	}

	public String getLocPhone() {
		return locPhone;
	}

	public String getSMS() {
		return sms;
	}

}
