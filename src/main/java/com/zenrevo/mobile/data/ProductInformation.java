/*
 * Holds a product's number, serial number, lot number, manufacturing location, language code,
 * comments and image list as plain strings. Five getters turn a null field into an empty string
 * and store it, so they never return null; getComments and getImageList return the field as set
 * and may return null.
 */
package com.zenrevo.mobile.data;

public class ProductInformation {


	private String product_number;
	private String serial_number;
	private String lot_number;
	private String mfg_location;
	private String langCode;
	private String comments;
	private String imageList;

	public String getProduct_number() {
		// The empty string is written back to the field, so later reads see "" rather than null
		// until a setter stores null again.
		if(this.product_number == null){
			this.product_number = "";
		}
		return product_number;
	}


	public void setProduct_number(String product_number) {
		this.product_number = product_number;
	}


	public String getSerial_number() {
		if(this.serial_number == null){
			this.serial_number = "";
		}
		return serial_number;
	}


	public void setSerial_number(String serial_number) {
		this.serial_number = serial_number;
	}


	public String getLot_number() {
		if(this.lot_number == null){
			this.lot_number = "";
		}
		return lot_number;
	}


	public void setLot_number(String lot_number) {
		this.lot_number = lot_number;
	}


	public String getMfg_location() {
		if( this.mfg_location == null){
			this.mfg_location = "";
		}
		return mfg_location;
	}


	public void setMfg_location(String mfg_location) {
		this.mfg_location = mfg_location;
	}


	public String getLangCode() {
		if(this.langCode == null){
			this.langCode = "";
		}
		return langCode;
	}


	public void setLangCode(String langCode) {
		this.langCode = langCode;
	}


	public String getComments() {
		return comments;
	}


	public void setComments(String comments) {
		this.comments = comments;
	}


	public String getImageList() {
		return imageList;
	}


	public void setImageList(String imageList) {
		this.imageList = imageList;
	}

}
