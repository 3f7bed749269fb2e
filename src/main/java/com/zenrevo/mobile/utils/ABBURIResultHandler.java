/*
 * Turns a scanned URI into result-screen actions: it picks a button set from the URI, and on a
 * press it logs usage, then opens a page, composes an email or SMS, dials a service number or
 * shows a map. Product-information URIs get five buttons and other URIs get three. The
 * contact-service flag from the second constructor reroutes presses to a three-button email, SMS
 * and call set. buildEmail and buildSMS write the shared sSubject, sBody, sHome and sImages
 * fields, which handleButtonPress then hands to the share methods, so each build call must come
 * before its share call. Product fields come from splitting the URI on '&', and contact numbers
 * and email options come from the usage tracker's shared preferences.
 */
package com.zenrevo.mobile.utils;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.zenrevo.mobile.data.EmailInfomation;
import com.zenrevo.mobile.data.ProductInformation;
import com.zenrevo.mobile.data.UsageTrackingInformation;
import com.zenrevo.mobile.service.gui.HistoryActivity;
import com.zenrevo.mobile.service.gui.R;
import com.zenrevo.mobile.service.gui.SplashScreen;
import com.google.zxing.client.android.result.ResultHandler;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.URIParsedResult;

import java.util.Locale;

/**
 * Handles URIs, including ones with the otpauth scheme for one-time passcodes.
 *
 */
public final class ABBURIResultHandler extends ResultHandler {
	/**
	 * Scheme prefixes that mark a URI as secure; kept lowercase because areContentsSecure
	 * lowercases the URI before testing each prefix.
	 */
	private static final String[] SECURE_PROTOCOLS = { "otpauth:" };
	/**
	 * Five actions for product-information URIs; its length is also the value handleButtonPress
	 * compares against to choose the product switch.
	 */
	private static final int[] productButtons = {R.string.button_product_detail, R.string.button_product_documents, R.string.button_product_myproduct, R.string.button_contact_service, R.string.button_request_contact};
	/**
	 * Browser, email and SMS actions for any other URI; three entries, the same count as the
	 * contact-service list.
	 */
	private static final int[] uriButtons = {R.string.button_open_browser,R.string.button_share_by_email,R.string.button_share_by_sms};
	public static final int[] buttons_contact_services = {R.string.button_send_via_email,R.string.button_send_via_sms, R.string.button_call_service};
	/**
	 * Set only by the second constructor; when true, presses go to the contact-service actions
	 * even for product URIs.
	 */
	private boolean isContactService = false;
	
	/**
	 * Read from the usage tracker when the handler is created, after the superclass constructor
	 * runs; prefs supplies every setting read in handleButtonPress.
	 */
	String appName = UsageTracker.getApplicationName();
	SharedPreferences prefs = UsageTracker.getSharedPreferences();
	UsageTrackingInformation utInfo = UsageTracker.getUsageTrackingInformation();
	/**
	 * Written by buildEmail and buildSMS and read by handleButtonPress right after; sImages is
	 * assigned only in the product branch of buildEmail, so other branches leave its earlier value
	 * in place.
	 */
	String sSubject, sHome, sBody, sImages;
	
	private Resources res;
	
	/**
	 * Ctor
	 * 
	 * @param activity
	 * @param result
	 */
	public ABBURIResultHandler(Activity activity, ParsedResult result, Resources res) {
		super(activity, result);	
		this.res=res;
	}

	/**
	 * Ctor
	 * 
	 * @param activity
	 * @param result
	 */
	public ABBURIResultHandler(Activity activity, ParsedResult result, boolean isContactService, Resources res) {
		super(activity, result);	
		this.isContactService=isContactService;
		this.res=res;
	}
	
	@Override
	public int getButtonCount() {
		// Casts without a check, so the result must be a URIParsedResult. The marker must appear
		// after position 0, so a URI that starts with it gets the three URI buttons.
		URIParsedResult uriResult = (URIParsedResult) getResult();
		String sURL = uriResult.getURI();
		//if the url is Product Information (pi.aspx), use productButtons
		return (sURL.indexOf("pi.aspx") > 0) ? productButtons.length: uriButtons.length;
	}

	@Override
	public int getButtonText(int index) {
		// Indexes productButtons directly, so callers must keep index below productButtons.length; it does not
		// consult getButtonCount.
		return productButtons[index];
	}
	
	@Override
	public int getABBButtonText(int index) {
		// Indexes uriButtons directly, so valid indexes are 0 to 2.
		return uriButtons[index];
	}
	
	
	//Buttons for the Contact Service screen
	@Override
	public int getContactServicesButtonCount() {
		return buttons_contact_services.length;
	}
	
	@Override
	public int getContactServicesButtonText(int index) {
		return buttons_contact_services[index];
	}
	
	@Override
	public void handleButtonPress(int index) {
		// URI stays null unless the result is a URIParsedResult, and buttonCount then stays 0
		// unless the contact-service flag overrides it.
		String URI = null;
		int buttonCount=0;
		
		if (getResult() instanceof URIParsedResult) {
			URIParsedResult uriResult = (URIParsedResult) getResult();
			URI = uriResult.getURI();
			
			//set default button count 
			buttonCount = getButtonCount();
		}
		//This is a REROUTING CONTACT SERVICE check. It should only be true when accessed from
		//Contact Service Screen
		if (isContactService)
			buttonCount = getContactServicesButtonCount();
		
		
		// Stamps the shared tracking record before any branch logs it, so every tracked button
		// carries the time of this press.
		utInfo.setScannedDatetime(UsageTracker.getCurrentDT());

		// Missing keys read as empty strings, and an empty toEmail or toSMSNumber is passed on as
		// it is.
		String curLocCountry = prefs.getString("current_country","");
		String toEmail = prefs.getString("ContactEmail","");
		String toSMSNumber = prefs.getString("ContactSMS","");
		
		// Only a product-information URI yields 5, because getButtonCount returns productButtons.length
		// for it; case 5 cannot be reached with five buttons.
		if (buttonCount==productButtons.length){
			switch (index) {
			case 0:
				//open Product Detail
				UsageTracker.trackingUsageforButton(appName, "ProductDetail", utInfo);
				openURL(buildURL(URI));
				break;
			case 1:
				//open Product Documents
				UsageTracker.trackingUsageforButton(appName, "ProductDocuments", utInfo);
				openURL(buildDocumentURL(URI, utInfo));
				break;
			case 2:
				//contact me
				UsageTracker.trackingUsageforButton(appName, "Request Contact", utInfo);
				openURL(buildContactMe(URI, utInfo));
				break;
			case 3:				
				UsageTracker.trackingUsageforButton(appName,"ShareViaSMS", utInfo);
				// Each share case builds first because the share call reads the fields that the
				// build has just set.
				buildSMS(URI);
				shareBySMS(sBody);
				break;
			case 4:
				UsageTracker.trackingUsageforButton(appName,"ShareViaEmail", utInfo);
				// The test below reads the sImages value set here; images are attached only when
				// email_options is "1" (the default is "2") and an image path exists.
				buildEmail(URI);
				//check shared_pref to see if we should include images
                  if (sImages != null && sImages.length() > 0 && 
                		  prefs.getString("email_options", "2").equals("1"))
                      shareByEmailWithImages(sSubject, sBody, sImages);
                   else
                      shareByEmail(sSubject, sBody);
				break;
			case 5:
				//Product Location
				UsageTracker.trackingUsageforButton(appName, "Product Location",utInfo);
				openLocationOnMap(URI);
				break;
			}
		} else if (buttonCount==buttons_contact_services.length && isContactService){
					//This is a REROUTING CONTACT SERVICE check. It should only be true when accessed from
					//Contact Service Screen
			switch (index) {
			// With the contact flag set, buttonCount is 3 for any URI; the flag test keeps
			// ordinary three-button URI screens out of this branch.
			case 0:
				//EMAIL Contact Service 
				UsageTracker.trackingUsageforButton(appName, "SendViaEmail",utInfo);
				
				// Without a URI, sBody is forced empty, which selects the generic service-request
				// email to the stored contact address.
				if (URI!=null && !URI.equals(""))
					buildEmail(URI);
				else
					sBody="";
				
				if (sBody.equals(""))
					shareByEmail(toEmail, 
   		 		  				 res.getString(R.string.email_subject_request_service),
									 res.getString(R.string.email_body_request_service_msg2) + ":\n\n\n");
				else 
				{
					// Same image rule as the product share, but the message is addressed to the
					// contact email.
					if (sImages != null && sImages.length() > 0 && 
		                  prefs.getString("email_options", "2").equals("1"))
		                      shareByEmailWithImages(toEmail, sSubject, sBody, sImages);
					else
						shareByEmail(toEmail, sSubject, sBody);
				}

				break;
			case 1:
				//SEND SMS
				UsageTracker.trackingUsageforButton(appName,"SendViaSMS", utInfo);
				
				// Mirrors the email case: no URI means an empty body and a fixed request text.
				if (URI!=null && !URI.equals(""))
					buildSMS(URI);
				else
					sBody="";
				
				// A contact SMS value of "NA" marks SMS as unavailable and shows a message instead
				// of sending.
				if (toSMSNumber!= null && !toSMSNumber.equals("NA"))
				{
					if (sBody.equals(""))
	   					 shareBySMS(toSMSNumber,"This is a Service Request from user:");
					else
						shareBySMS(toSMSNumber, sBody);
				}
				else
					openMessage("SMS is not available for this country.");
				break;
			// Dialing needs LocServDown to be set to anything other than "true"; a missing key
			// counts as down and falls back to performClick.
			case 2:
				//Contact Service
				
				if (!(prefs.getString("LocServDown", "true").equals("true")))
				{
					// The country to match comes from product_flag when flag_type is "product",
					// otherwise from ContactCode; a match with current_country dials ContactLocal,
					// otherwise ContactInternational. E.g. product_flag "US" with current_country
					// "US" dials the local number.
					String flagCountry="";
					if (prefs.getString("flag_type","").equals("product")){
						Log.i("MATCHING PHONE ON:","PRODUCT");
						flagCountry=prefs.getString("product_flag","");
						Log.i("_"+flagCountry+"_","_"+curLocCountry+"_");
					} else {
						Log.i("MATCHING PHONE ON:","DEFAULT");
						Log.i("_"+flagCountry+"_","_"+curLocCountry+"_");
						flagCountry=prefs.getString("ContactCode","");
					}
					
					if (flagCountry.equals(curLocCountry))
						dialPhone(prefs.getString("ContactLocal",""));
					else
						dialPhone(prefs.getString("ContactInternational",""));
				}
				else performClick();
				break;
			}
		} else {
			//browser, email and SMS buttons
			switch (index) {
			// Plain URI actions: index 0 opens the URI (rewritten only for product URIs), 1 emails
			// it, 2 texts it; other indexes do nothing.
			case 0:
				openURL(buildURL(URI));
				break;
			case 1:
				buildEmail(URI);
				shareByEmail(sSubject, sBody);
				break;
			case 2:
				buildSMS(URI);
				shareBySMS(sBody);
				break;
			}
		}
		// Runs after every branch, including indexes that match no case.
		resetFlagType();
	}

	//This method will check if the detail info (history) has location info
	// or if from a previous scan
	//if yes then set get the location (from detail or current location) 
	//then show it on the map using the getDirections()
	private void openLocationOnMap(String uri){
		
		// The shared history item, when set, takes precedence over the current location from the
		// splash screen. If either coordinate is missing, no map opens, and values must parse as
		// doubles or parseDouble throws.
		if (HistoryActivity.SHOW_HISTORY_ITEM == null){
			//From the current location
			String sLat = (SplashScreen.LAT==null)?"":SplashScreen.LAT;
			String sLong = (SplashScreen.LON==null)?"":SplashScreen.LON;
			
			if (!sLat.equals("") && !sLong.equals(""))
				getDirections(Double.parseDouble(sLat),
							  Double.parseDouble(sLong));
		} else {
			//From History
			String sLat = (HistoryActivity.SHOW_HISTORY_ITEM.getLatitude()==null)?"":HistoryActivity.SHOW_HISTORY_ITEM.getLatitude();
			String sLong = (HistoryActivity.SHOW_HISTORY_ITEM.getLongitude()==null)?"":HistoryActivity.SHOW_HISTORY_ITEM.getLongitude();
			
			if (!sLat.equals("") && !sLong.equals(""))
				getDirections(Double.parseDouble(sLat),
							  Double.parseDouble(sLong));
		}		
	}

	private void buildEmail(String URI) 
	{
		sHome = "";
		sSubject = "";
		sBody = "";
		// The branches are tried in order, so a URI holding both markers is treated as a product,
		// and a marker at position 0 does not match.
		if (URI.indexOf("pi.aspx") > 0)
		{
			
			ProductInformation prodInfo = getProductInformation(URI);
			//set the home url
			sHome = "http://qr.acme.example/service/prodDetail.aspx?PN="+ prodInfo.getProduct_number() + "&LC=" + prodInfo.getLangCode();
			//set the subject base on the type
			if (isContactService)
				sSubject = res.getString(R.string.email_subject_request_service) + ": " + prodInfo.getProduct_number();
			else
				sSubject = res.getString(R.string.email_subject_product_information) + ": " + prodInfo.getProduct_number();
			
			// Reads the shared history item without a null check, so this branch requires
			// SHOW_HISTORY_ITEM to be set.
			sImages = (HistoryActivity.SHOW_HISTORY_ITEM.getImage() == null)?"":HistoryActivity.SHOW_HISTORY_ITEM.getImage();
			
			sBody = "<html><body>"+res.getString(R.string.email_body_hello)+", <br><br>";
			if (isContactService)
				sBody += res.getString(R.string.email_body_request_service_msg1) + ":  <br><br>";
			else
				sBody += res.getString(R.string.email_body_product_information_msg1) + ":  <br><br>";
			
			sBody += res.getString(R.string.email_body_product) + ":" + prodInfo.getProduct_number()+"<br>";
			sBody += res.getString(R.string.email_body_serial) + ":"+ prodInfo.getSerial_number()+"<br>";
			sBody += res.getString(R.string.email_body_lot) + ":"+ prodInfo.getLot_number()+"<br>";
			sBody += res.getString(R.string.email_body_mfg_location) + ":"+ prodInfo.getMfg_location()+"<br>";
			
			// "U" in the comment is treated as absent and leaves the notes line out of the body.
			if (HistoryActivity.SHOW_HISTORY_ITEM.getComment() != null 
					&& !HistoryActivity.SHOW_HISTORY_ITEM.getComment().equalsIgnoreCase("U"))
				sBody += res.getString(R.string.email_body_notes) + ":"+
				(HistoryActivity.SHOW_HISTORY_ITEM.getComment() == null?"":HistoryActivity.SHOW_HISTORY_ITEM.getComment()) +"<br><br>";
			
			
			sBody += "<br><a href='http://qr.acme.example/service/EmailPI.aspx" +
					 "?PN=" + prodInfo.getProduct_number() +
					 "&LC=" + prodInfo.getLangCode() +"'>" +
					 res.getString(R.string.email_body_detail) +
					 "</a>";
			
			// Both coordinates must be present and not "U" for the map link; they go into the link
			// as stored.
			if (HistoryActivity.SHOW_HISTORY_ITEM.getLatitude() != null 
					&& !HistoryActivity.SHOW_HISTORY_ITEM.getLatitude().equalsIgnoreCase("U") 
					&& HistoryActivity.SHOW_HISTORY_ITEM.getLongitude() != null
					&& !HistoryActivity.SHOW_HISTORY_ITEM.getLongitude().equalsIgnoreCase("U"))
				sBody += 
					"<br><a href='http://maps.google.com/maps" +
					"?q=" +HistoryActivity.SHOW_HISTORY_ITEM.getLatitude() +  
					',' + HistoryActivity.SHOW_HISTORY_ITEM.getLongitude() +
					"'>" + res.getString(R.string.email_body_location) + "</a>"+
					"<br><br><br>";
			
			sBody += "</body></html>";
		} 
		else if (URI.indexOf("scan.aspx") > 0) 
		{
			sHome = URI;
			// Takes everything after "Source="; empty if the marker is absent.
			String sSrc = (URI.indexOf("Source=") < 0)?"":URI.substring(URI.indexOf("Source=") + 7);
			// E.g. a URI ending "scan.aspx?id=1&Source=Expo" gives sSrc "Expo" and the subject
			// "Information from Expo".
			sSubject = "Information from "+ sSrc;
			sBody = "<html><body>"+res.getString(R.string.email_body_hello)+", <br><br>";
			sBody += "I scanned the QR code on "+sSrc+" using Acme application. Here is the detail information for event: <br><br>";
			sBody += URI;
			sBody += "</body></html>";
		} 
		else if (URI.indexOf("qr.acme.example") == 0) 
		{
			// Reached when the URI begins with the service host itself, without a scheme.
			sSubject = "Information from scaned QR code";
			sBody = "<html><body>"+res.getString(R.string.email_body_hello)+", <br><br>";
			sBody += "I scanned the QR code using Acme application. Here is the detail information for event: <br><br>";
			sBody += URI;
			sBody += "</body></html>";
		} 
		else 
		{
			sSubject = "Information from scaned QR code";
			sBody = "<html><body>"+res.getString(R.string.email_body_hello)+", <br><br>";
			sBody += "I scanned the QR code using Acme application. Here is the detail information for event: <br><br>";
			sBody += URI;
			sBody += "</body></html>";
		}
		
	}
	
	private void buildSMS(String URI) {
		sHome = "";
		sSubject = "";
		sBody = "";
		// Same branch order as buildEmail but with plain-text lines; the product branch does not
		// assign sImages.
		if (URI.indexOf("pi.aspx") > 0) {
			
			ProductInformation prodInfo = getProductInformation(URI);
			sHome = "http://qr.acme.example/service/prodDetail.aspx?PN="+ prodInfo.getProduct_number() + "&LC=" + prodInfo.getLangCode();

			sBody = res.getString(R.string.sms_body_product) + ":" + prodInfo.getProduct_number() + "\n";
			sBody += res.getString(R.string.sms_body_serial) + ":"+ prodInfo.getSerial_number() + "\n";
			sBody += res.getString(R.string.sms_body_lot) + ":"+ prodInfo.getLot_number() + "\n";
			sBody += res.getString(R.string.sms_body_mfg_location) + ":"+ prodInfo.getMfg_location() + "\n\n\n";
		} else if (URI.indexOf("scan.aspx") > 0) {
			sHome = URI;
			String sSrc = (URI.indexOf("Source=") < 0)?"":URI.substring(URI.indexOf("Source=") + 7);
			sBody = "\nHello, \n\n";
			sBody += "I scanned the QR code on "+sSrc+" using Acme application. Here is the detail information for event: \n\n";
			sBody += URI;
		} else if (URI.indexOf("qr.acme.example") == 0) {
			sSubject = "Information from scaned QR code";
			sBody = "Hello, \n\n";
			sBody += "I scanned the QR code using Acme application. Here is the detail information for event: \n\n";
			sBody += URI;
		} else {
			sSubject = "Information from scaned QR code";
			sBody = "Hello, \n\n";
			sBody += "I scanned the QR code using Acme application. Here is the detail information for event: \n\n";
			sBody += URI;
		}

	}	
	
	/**
	 * Non-product URIs come back unchanged; product URIs keep everything from '?' onward on a
	 * tablet or phone detail page. E.g. a query "?PN=7&LC=de" is appended as is.
	 */
	private String buildURL(String URI) {
		String query_string = URI;
		if (URI.indexOf("pi.aspx") > 0)
		{
			if (SplashScreen.IS_TABLET)
				query_string = "http://qr.acme.example/service/EmailPI.aspx" + URI.substring(URI.indexOf("?"));
			else
				query_string = "http://qr.acme.example/service/prodDetail.aspx" + URI.substring(URI.indexOf("?")); 
		}
		return query_string;
	}
	
	private String buildContactMe(String URI, UsageTrackingInformation utInfo){
		// Requires a '?' in the URI, because indexOf gives -1 without one and substring then
		// throws. Each non-empty user field is appended URI-encoded with '@' kept, e.g. "a@b c"
		// becomes "Email=a@b%20c".
		String q_s = URI.substring(URI.indexOf("?"));
		if (q_s != null){
			q_s = "http://qr.acme.example/service/prodContactMe.aspx" + q_s;
			if (utInfo.getUsername() != null && !utInfo.getUsername().equals(""))
				q_s += "&Name=" + Uri.encode(utInfo.getUsername(), "@");
			if (utInfo.getUserPhone() != null && !utInfo.getUserPhone().equals(""))
				q_s += "&Phone=" + Uri.encode(utInfo.getUserPhone(), "@");
			if (utInfo.getUserEmail()!= null && !utInfo.getUserEmail().equals(""))
				q_s += "&Email=" + Uri.encode(utInfo.getUserEmail(), "@");
		}
		return q_s;
	}
	
	private String buildDocumentURL(String URI, UsageTrackingInformation utInfo){
		// Keeps the query from '?' onward on the documents page, with the same '?' requirement as
		// buildContactMe.
		String q_s = URI.substring(URI.indexOf("?"));
		if (q_s != null)
			q_s = "http://qr.acme.example/service/piDocuments.aspx" + q_s;
		return q_s;
	}	
	
	/**
	 * Only the EMAIL_FEEDBACK type fills the result; any other type or null returns an
	 * EmailInfomation with nothing set. The subject joins Build.PRODUCT and Build.MODEL, e.g.
	 * "Feedback on App from p/m".
	 */
	public EmailInfomation buildEmail(String appName, String emailType, String emailFrom, String emailTo, String subject, String body){
		EmailInfomation emailInfo = new EmailInfomation();
		
		//get the device Information
		String deviceName = Build.PRODUCT;
		String deviceModelNumber = Build.MODEL;
		
		String emailSubject="";
		String emailBody = "";

		if (emailType != null && emailType.equals("EMAIL_FEEDBACK")){
			emailSubject = "Feedback on "+ appName + " from " + deviceName + "/" + deviceModelNumber;
			
			emailBody = "<html><body>"+res.getString(R.string.email_body_hello)+", <br><br>";
			emailBody += res.getString(R.string.email_body_send_feedback_msg1)+" \'"+deviceName+"/"+deviceModelNumber+"\' for " + res.getString(R.string.email_body_send_feedback) + ":<br>";
			emailBody += "</body></html>";
			
			//set the result
			emailInfo.setEmailType(emailType);
			emailInfo.setEmailFrom(emailFrom);
			emailInfo.setEmailTo(emailTo);
			emailInfo.setEmailSubject(emailSubject);
			emailInfo.setEmailBody(emailBody);
		} 
		return emailInfo;
	}
	
	@Override
	public int getDisplayTitle() {
		return R.string.result_uri;
	}

	@Override
	public boolean areContentsSecure() {
		URIParsedResult uriResult = (URIParsedResult) getResult();
		// Lowercased with a fixed locale so that "OTPAUTH:" matches as well, whatever the device
		// language.
		String uri = uriResult.getURI().toLowerCase(Locale.ENGLISH);
		for (String secure : SECURE_PROTOCOLS) {
			if (uri.startsWith(secure)) {
				return true;
			}
		}
		return false;
	}

	private ProductInformation getProductInformation(String inParms) {
		ProductInformation prodInfo = new ProductInformation();
		// Splits the whole URI, so the first piece still holds the path and '?' and the key search
		// matches anywhere in it. E.g. "...?PN=12&SN=9" gives product 12, serial 9 and the default
		// language code "en". Each piece sets at most one field, and a repeated key keeps its last
		// value.
		String[] p_list = inParms.split("&");
		for (String item : p_list) {
			if (item.indexOf("PN=") >= 0)
				prodInfo.setProduct_number(item.substring(item.indexOf("PN=")+3, item.length()));
			else if (item.indexOf("SN=") >= 0)
				prodInfo.setSerial_number(item.substring(item.indexOf("SN=")+3, item.length()));
			else if (item.indexOf("LO=") >= 0)
				prodInfo.setLot_number(item.substring(item.indexOf("LO=")+3, item.length()));
			else if (item.indexOf("PL=") >= 0)
				prodInfo.setMfg_location(item.substring(item.indexOf("PL=")+3, item.length()));
			else if (item.indexOf("LC=") >= 0)
				prodInfo.setLangCode(item.substring(item.indexOf("LC=")+3, item.length()));
		}
		
		//set default LC to "en" if doesn't exist
		if (prodInfo.getLangCode() == null || prodInfo.getLangCode().equals(""))
			prodInfo.setLangCode("en");
		
		return prodInfo;
	}

}
