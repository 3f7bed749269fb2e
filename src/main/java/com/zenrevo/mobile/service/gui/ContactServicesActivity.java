/*
 * Shows a contact-services screen: onCreate builds the action buttons from a barcode result
 * handler, starts a background download of the contact-center list and fills a country spinner
 * from it, while onResume re-checks network and location-provider status each time and shows
 * blocking dialogs. Country choice moves through default SharedPreferences keys (default_country,
 * current_country, product_flag, flag_type, LocServDown), which the download task reads to
 * preselect an entry and the spinner listener writes back. The static resultHandler and ccList are
 * shared by the buttons, the static dialPhone and the spinner listener. The listener is attached
 * only after a successful download, so spinner positions always index the list just published.
 */
package com.zenrevo.mobile.service.gui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenrevo.mobile.data.ContactCenter;
import com.zenrevo.mobile.data.UsageTrackingInformation;
import com.zenrevo.mobile.utils.ContactCenterAdapter;
import com.zenrevo.mobile.utils.DialogFrag;
import com.zenrevo.mobile.utils.InternetFrag;
import com.zenrevo.mobile.utils.UsageTracker;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.result.ResultButtonListener;
import com.google.zxing.client.android.result.ResultHandler;
import com.google.zxing.client.android.result.ResultHandlerFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

public class ContactServicesActivity extends FragmentActivity  {

	/**
	 * Public and static, reassigned on every onCreate, so it refers to the view of the most
	 * recently created instance.
	 */
	public static ListView phoneList;
	boolean firstPass = false;
	/**
	 * Shown, non-cancelable, while there is no connectivity; added under the tag "network" and put
	 * on the back stack.
	 */
	InternetFrag dialog = InternetFrag.newInst("No Network Available");
	/**
	 * Warning shown while the network location provider is not allowed; dismissed once it is.
	 */
	DialogFrag frag = DialogFrag.newInst("Location Disabled");
	ArrayAdapter<String> adapter;
	/**
	 * Static so dialPhone and the button listeners reach it; onCreate always assigns it, either
	 * from the placeholder result or from the history result.
	 */
	static ResultHandler resultHandler = null;
	FragmentManager fragMan;
	FragmentTransaction fragTrans;
	TextView id_country;
	Typeface face_light;
	Typeface face_bold;
	Resources res;
	Spinner spinner1;
	String appName;
	Location lastKnownLocation;
	ContactCenter cc;
	/**
	 * Backing list of the spinner; only onPostExecute replaces it, and only with a non-empty list,
	 * so spinner position i is always entry i here.
	 */
	static ArrayList<ContactCenter> ccList = new ArrayList<ContactCenter>();
	/**
	 * Contact center currently chosen; must be non-null before updateSharedPreferences runs.
	 */
	ContactCenter ccListSelected;
	List<String> countryNames = new ArrayList<String>();
	SharedPreferences prefs;
	/**
	 * Private "pref" file holding the internet_reset and net_check_status flags, kept apart from
	 * the default preferences.
	 */
	SharedPreferences internetCheck;
	UsageTrackingInformation utInfo;
	/**
	 * Last raw response line; written by the task's background thread and returned from
	 * doInBackground.
	 */
	String result = "";
	LocationListener locationListener; 
	LocationManager locationMgr;
	/**
	 * Set when LocServDown flips from "true" to "false"; cleared by onPostExecute after it copies
	 * current_country into default_country.
	 */
	private boolean switchedLocServ = false;
	
	@Override
	public void onStart() {
	  super.onStart();
	  // Analytics screen tracking; paired with activityStop in onStop.
	  EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
	  super.onStop();
	  EasyTracker.getInstance(this).activityStop(this);
	}

	/**
	 * Accepts null because findViewById returns null for an id missing from the current layout.
	 */
	private void setFont(TextView tv)
    {
		if(tv != null) {
			tv.setTypeface(face_light);
		}
    }
	
	/**
	 * Called from onPostExecute after the adapter is set, so picks map onto the freshly published
	 * ccList.
	 */
	public void addListenerOnSpinnerItemSelection() {
		spinner1.setOnItemSelectedListener(new CountryOnItemSelectedListener());
	}
	
	/**
	 * Persists all six fields of the selected contact center in one commit.
	 */
	public void updateSharedPreferences()
	{
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("ContactName", ccListSelected.getName());
		edit.putString("ContactEmail", ccListSelected.getEmail());
		edit.putString("ContactSMS", ccListSelected.getSMS());
		edit.putString("ContactLocal", ccListSelected.getLocPhone());
		edit.putString("ContactInternational", ccListSelected.getIntPhone());
		edit.putString("ContactCode", ccListSelected.getCode());
		edit.commit();
	}
	
	/**
	 * Writes the same code to both keys; used when neither had a value, so both start equal.
	 */
	public void updateEmptyDefaultCountry(String country)
	{
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("default_country", country);
		edit.putString("current_country", country);
		edit.commit();
	}
	
	/**
	 * Values are the strings "true" and "false". Only a change from stored "true" to "false" sets
	 * switchedLocServ, e.g. stored "true" and tf "false" sets the flag and stores "false"; any
	 * other pair just stores tf.
	 */
	public void editLocServAvail(String tf){
		SharedPreferences.Editor edit = prefs.edit();
		if(prefs.getString("LocServDown", "").equals("true") && tf.equals("false"))
		{
			switchedLocServ = true;
		}
		edit.putString("LocServDown", tf);
		edit.commit();
	}
	
	/**
	 * Clearing the flag before the restart keeps the new instance's checkStatus from reloading
	 * again.
	 */
	public void resetInternetFlag(SharedPreferences internetCheck){
    	SharedPreferences.Editor edit = internetCheck.edit();
		edit.putString("internet_reset", "false");
		edit.commit();
	}
	
	public void reloadActivity()
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClassName(this, ContactServicesActivity.class.getName());
		resetInternetFlag(internetCheck);
		startActivity(intent);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	@SuppressLint("WorldWriteableFiles")
    public void onResume() {
        super.onResume();

    	// Runs on every resume, so the dialogs follow status changes made while the screen was
    	// away, for example in system settings.
    	checkStatus();
    }
	
	public void checkStatus()
	{
		// The isAdded guard keeps repeated resumes from stacking a second network dialog.
		if( !isNetworkAvailable() )
		{
			if(!dialog.isAdded())
			{
				fragMan = getSupportFragmentManager();
				fragTrans = fragMan.beginTransaction();
				fragTrans.add(dialog, "network");
				fragTrans.addToBackStack("network");
				dialog.setCancelable(false);
				fragTrans.commit();
			}
		}
		else
		{
			// A "true" reset flag restarts the screen; the location check below still runs for
			// this instance.
			if(internetCheck.getString("internet_reset", "false").equals("true"))
	    	{
				//used to reload the activity after internet flag is true
				reloadActivity();
	    	}
			fragMan = getSupportFragmentManager();
			// The setting is a comma-separated provider list; containing "network" means network
			// location is enabled.
			if(Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED).contains("network"))
			{
				if(frag.isAdded())
				{
					frag.dismiss();
				}
				// Location is back: the warning goes away, LocServDown becomes "false" and the
				// check status is reset.
				editLocServAvail("false");
				resetNetCheckStatus();
			}
			else
			{
				// A "done" status suppresses the warning; the "empty" default means a first run
				// shows it.
				if(!internetCheck.getString("net_check_status", "empty").equals("done"))
				{
					if(!frag.isAdded())
					{
						frag.show(fragMan, "warning");
						// LocServDown "true" makes later spinner picks overwrite default_country.
						editLocServAvail("true");
					}
				}
			}
		}
	}
	
	
    /**
     * Sets net_check_status to "start" so the warning can appear again next time location is off.
     * The list is fetched again only when location was just re-enabled, so the preselection can
     * pick up current_country.
     */
    private void resetNetCheckStatus(){
		SharedPreferences.Editor edit = internetCheck.edit();
		edit.putString("net_check_status", "start");
		edit.commit();
		if(isNetworkAvailable() && switchedLocServ)
        {
        	HttpEventTask myConnection = new HttpEventTask();
    		// A new task each time, since an AsyncTask instance can execute only once.
    		myConnection.execute("http://service-center.example/QRDM/ServiceManager.svc/GetContactCenter");
        }
	}
	
	
	@Override
	@SuppressLint("WorldWriteableFiles")
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_services);
		phoneList = (ListView)findViewById(R.id.phoneList);
		spinner1 = (Spinner) findViewById(R.id.spinner1);
		// Must be assigned here because checkStatus, run from onResume after onCreate, reads it.
		internetCheck = getSharedPreferences("pref",Activity.MODE_PRIVATE);
		// Initialize variables
		
			res = getResources();
			face_light = Typeface.createFromAsset(this.getAssets(),"fonts/ABBNeueHelvetica-Light.ttf");
			face_bold = Typeface.createFromAsset(this.getAssets(),"fonts/ABBNeueHelvetica-Bold.ttf");
			appName = getString(R.string.app_name);
			
			prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// The tracking info is loaded from prefs and installed in UsageTracker, where
			// onPostExecute later reads it back.
			utInfo = UsageTracker.getUsageTrackInformation(prefs);
			UsageTracker.setApplicationName(appName);
			UsageTracker.setSharedPreferences(prefs);
			UsageTracker.setUsageTrackingInformation(utInfo);
			

			// Without connectivity no download starts, and the spinner stays empty until a later
			// fetch.
			if (isNetworkAvailable())
			{
				HttpEventTask myConnection = new HttpEventTask();
				myConnection.execute("http://service-center.example/QRDM/ServiceManager.svc/GetContactCenter");
			}	
		
			// Result handed over by HistoryActivity; null means no scan is to be shown.
			Result show_history = HistoryActivity.SHOW_DATA;
			resultHandler = null; // one left by an earlier opening holds that opening's result and activity
			if(show_history == null) {
		
				// Create some fake data
				long timestamp = System.currentTimeMillis();
				// Placeholder result whose text is a single space; it matches none of the formats
				// below, so only the buttons are built from it.
				show_history = new Result(" ",null,null,BarcodeFormat.QR_CODE,timestamp);		
				resultHandler = ResultHandlerFactory.makeNoQRCodeContactServicesResultHandler(this, show_history, res); 		
		
						
			}
		
			if(show_history!=null) {	
		
				//If resultHandler wasnt made yet then make it from the show_history
				if(resultHandler == null)  {
					resultHandler = ResultHandlerFactory.makeContactServicesResultHandler(this, show_history, res);  
				}	
		
				
				TextView contactservicesTxt = (TextView) findViewById(R.id.csvs);
				setFont(contactservicesTxt);
				
				String scannedText = show_history.getText();
		
				
				id_country = (TextView) findViewById(R.id.id_country_logo);	
				// The country from the tracking info goes into the shared COUNTRY_CODE, with "US"
				// when it is null or empty.
				if(utInfo.getCountry() != null && !utInfo.getCountry().equals(""))
				{
					ResultHandler.COUNTRY_CODE = utInfo.getCountry();
				}
				else 
				{
					ResultHandler.COUNTRY_CODE = "US";
				}
				
				
				// Scanned text is sorted into a URL, a vCard, a vEvent, or other text that may be
				// a semicolon-separated address.
				if(scannedText.indexOf("http://")==0) {
				 	if(scannedText.indexOf("pi.aspx?")>0)
				 	{
				 		int posq = scannedText.indexOf("?");
				 		String pinfo = scannedText.substring(posq+1,scannedText.length());
				 	}
				}
				
				else{
					
					StringBuilder displayResult = new StringBuilder();
		
					// Prefix tests lowercase the row, so "TEL;CELL:" and "tel;cell:" both match,
					// while the value keeps its original case. Each branch strips its prefix by
					// length, e.g. "TEL;CELL:555" with substring(9) gives "555".
					if (scannedText.toLowerCase().indexOf("begin:vcard")==0) {
						
						//Check to see if the information is an VCARD 
						String[] conts = scannedText.split("\n");
							for (int i=0;i<conts.length;i++) {
								String row = conts[i]; 
								// Semicolons in a name become spaces, e.g. "N:Doe;John;;;" gives
								// "Doe John" after trimming.
								if(row.toLowerCase().indexOf("n:")==0) {
									row = row.replaceAll(";", " "); 
									displayResult.append(row.substring(2,row.length()).trim()+"\n");
								
								}
								else if (row.toLowerCase().indexOf("fn:")==0) {
									displayResult.append(row.substring(3,row.length()).trim()+"\n");}
								else if (row.toLowerCase().indexOf("org:")==0) {
									displayResult.append(row.substring(4,row.length()).trim()+"\n");}
								else if (row.toLowerCase().indexOf("title:")==0) {
									displayResult.append(row.substring(6,row.length()).trim()+"\n");}
								else if (row.toLowerCase().indexOf("tel;cell:")==0) {
									displayResult.append(row.substring(9,row.length()).trim()+"\n");}
								else if (row.toLowerCase().indexOf("tel;work:")==0) {
									displayResult.append(row.substring(9,row.length()).trim()+"\n");}
								else if (row.toLowerCase().indexOf("tel;home:")==0) {
									displayResult.append(row.substring(9,row.length()).trim()+"\n");}
								else if (row.toLowerCase().indexOf("tel;work;fax:")==0) {
									displayResult.append(row.substring(13,row.length()).trim()+"\n");}
								else if (row.toLowerCase().indexOf("url;work:")==0) {
									displayResult.append(row.substring(9,row.length()).trim()+"\n");}
								else if (row.toLowerCase().indexOf("url;home:")==0) {
									displayResult.append(row.substring(9,row.length()).trim()+"\n");}
								else if (row.toLowerCase().indexOf("email;internet;work:")==0) {
									displayResult.append(row.substring(20,row.length()).trim()+"\n");}
								else if (row.toLowerCase().indexOf("adr;home:")==0) {
									// Removes the first two semicolons, turns the third into a
									// newline and the rest into spaces. E.g. "ADR;HOME:;;1 Main
									// St;Town" becomes "ADRHOME:\n1 Main St Town"; the removed
									// prefix semicolon shifts the text by one, and the newline now
									// at index 8 is skipped by substring(9).
									row = row.replaceFirst(";", "");
									row = row.replaceFirst(";", "");
									row = row.replaceFirst(";", "\n");
									row = row.replaceAll(";", " ");
									displayResult.append(row.substring(9,row.length()).trim()+"\n");}
								else if (row.toLowerCase().indexOf("adr;work:")==0) {
									row = row.replaceFirst(";", "");
									row = row.replaceFirst(";", "");
									row = row.replaceFirst(";", "\n");
									row = row.replaceAll(";", " ");
									row = row.replaceAll(";", " ");
									displayResult.append(row.substring(9,row.length()).trim()+"\n");}
							}
							displayResult.toString();
		
					
		
					}
					else if (scannedText.toLowerCase().indexOf("begin:vevent")==0) {
						// Keeps the summary, start, end and location values, untrimmed, one per
						// line.
						String[] conts = scannedText.split("\n");
						for (int i=0;i<conts.length;i++) {
							String row = conts[i];
							if(row.toLowerCase().indexOf("summary:")==0) 		//summary
								displayResult.append(row.substring(8,row.length())+"\n");
							else if (row.toLowerCase().indexOf("dtstart:")==0) 	//begin date
								displayResult.append(row.substring(8,row.length())+"\n");
							else if (row.toLowerCase().indexOf("dtend:")==0)  	//end date
								displayResult.append(row.substring(6,row.length())+"\n");
							else if (row.toLowerCase().indexOf("location:")==0) 	//location
								displayResult.append(row.substring(9,row.length())+"\n");
						}
						scannedText = displayResult.toString();
						if(scannedText.split(";").length > 0)
							scannedText.replaceFirst(";", " ");
		
		
		
					}
					else {
						
						//Check to see if it is an alternative address
						
						if(scannedText.split(";").length > 2) {
		
							scannedText = scannedText.replaceFirst(";", "");
							scannedText = scannedText.replaceFirst(";", "");
							scannedText = scannedText.replaceFirst(";", "\n");
							scannedText.replaceAll(";", " ");
		
						}
						
						
					}
		
				 }
		
					
				// Count of buttons the handler offers; the loop below shows only that many rows.
				int buttonCount = resultHandler.getContactServicesButtonCount();
				ViewGroup buttonView = (ViewGroup) findViewById(R.id.result_button_view);
				
		
				buttonView.requestFocus();
		
				// Walks five child rows of the button container, which must have at least five
				// children; only rows 0 to 2 have button views wired to text and listeners.
				for (int x = 0; x < 5; x++ ) {
					
					RelativeLayout buttonRow = (RelativeLayout) buttonView.getChildAt(x);
					
					if (x < buttonCount) {
						buttonRow.setVisibility(View.VISIBLE);
				
						TextView button = null;
						TextView image = null;
						
		
						if (x == 0){
							button = (TextView) findViewById(R.id.btnid0);
							image = (TextView) findViewById(R.id.arrow0);
						}else if (x == 1){ 
							button = (TextView) findViewById(R.id.btnid1);
							image = (TextView) findViewById(R.id.arrow1);
						}else if (x == 2){
							button = (TextView) findViewById(R.id.btnid2);
							image = (TextView) findViewById(R.id.arrow2);
						}
						setFont(button);
						
						if(button != null) {
							button.setText(resultHandler.getContactServicesButtonText(x));
													
							// Text and arrow views share one listener bound to index x, so either
							// runs the handler's action x.
							button.setOnClickListener(new ResultButtonListener(resultHandler, x));
							image.setOnClickListener(new ResultButtonListener(resultHandler, x));
							// A button reading "Back" hides its whole row, even when x is below
							// the count.
							if(button.getText().toString().equals("Back")) {
								buttonRow.setVisibility(View.GONE);
							}
						}
					}
					else { 
						buttonRow.setVisibility(View.GONE);
					
					}
				}			
			}
		
			// Bottom-bar icons and their text labels share the same listeners.
			findViewById(R.id.id_abb_logo).setOnClickListener(abb_mobile);
			findViewById(R.id.scan).setOnClickListener(scanBarcode);
			findViewById(R.id.history).setOnClickListener(history);
			findViewById(R.id.settings).setOnClickListener(authentication);
			findViewById(R.id.scan_t).setOnClickListener(scanBarcode);
			findViewById(R.id.history_t).setOnClickListener(history);
		    findViewById(R.id.settings_t).setOnClickListener(authentication);
		    setFont((TextView)findViewById(R.id.scan_t));
		    setFont((TextView)findViewById(R.id.history_t));
		    setFont((TextView)findViewById(R.id.settings_t));
		    // The "addnewprod" extra equal to "yes" hides the product name; otherwise a non-empty
		    // HistoryActivity.PRODUCT_NAME is shown.
		    String addnew = getIntent().getStringExtra("addnewprod");
		    if(addnew == null) addnew = "";
		    if(addnew.equals("yes"))
		    {
		    	TextView pnm = (TextView) findViewById(R.id.id_prodname);
		    	pnm.setVisibility(View.GONE);
		    }
		    else if(HistoryActivity.PRODUCT_NAME != null && !HistoryActivity.PRODUCT_NAME.equals(""))
		    {
				TextView pnm = (TextView) findViewById(R.id.id_prodname);
		    	pnm.setText(HistoryActivity.PRODUCT_NAME);
		    	setFont(pnm);
		    }		
		}
	

		/**
		 * Check if the network is available
		 * @return true if it is available
		 */
		
		private boolean isNetworkAvailable() {
			    ConnectivityManager connectivityManager 
			          = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			    // A network that is still connecting counts as available.
			    return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
		}
		
		/**
		 * Opens the mobile web site
		 */
		
		public final View.OnClickListener abb_mobile = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each navigation resets the handler's flag type before leaving.
				resultHandler.resetFlagType();
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.mobile_abb)));
				startActivity(intent);
			}
		};
		
		
		private final View.OnClickListener scanBarcode = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Go to scanning area
				resultHandler.resetFlagType();
				// Reads fresh tracking info from prefs at click time rather than using the field
				// loaded in onCreate.
				UsageTrackingInformation utInfo = UsageTracker.getUsageTrackInformation(prefs);
				UsageTracker.trackingUsageforButton(appName, "Scan", utInfo);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setClassName(ContactServicesActivity.this, CaptureActivity.class.getName());
				startActivity(intent);
							
			}
		};
		
		
		private final View.OnClickListener history = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Go to the history list
				resultHandler.resetFlagType();
				UsageTrackingInformation utInfo = UsageTracker.getUsageTrackInformation(prefs);
				UsageTracker.trackingUsageforButton(appName, "History", utInfo);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setClassName(ContactServicesActivity.this, HistoryActivity.class.getName());
				startActivity(intent);
							
			}
		};
		
		private final View.OnClickListener authentication = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Go to the authentication screen
				resultHandler.resetFlagType();
				UsageTrackingInformation utInfo = UsageTracker.getUsageTrackInformation(prefs);
				UsageTracker.trackingUsageforButton(appName, "Settings", utInfo);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setClassName(ContactServicesActivity.this, AuthenticationActivity.class.getName());
				startActivity(intent);
							
			}
		};
		
		
		/**
		 * Opens an e-mail to send feedback about the application
		 */
		
		public final View.OnClickListener feedback = new View.OnClickListener() {

			public void onClick(View v){
				resultHandler.resetFlagType();
				Intent intent = new Intent(Intent.ACTION_SEND, 
						Uri.parse("mailto:"));
				// Subject and body name the device as product/model, e.g. "Feedback on <app name>
				// from <product>/<model>".
				String deviceName = Build.PRODUCT;
				String deviceModel = Build.MODEL;
				String subject = "Feedback on " 
						+ getString(R.string.app_name) 
						+ " from " 
						+ deviceName + "/" + deviceModel;
				String body = "Hello,  \n\n";
				body += "I am using "
						+ deviceName + "/" + deviceModel
						+ " in "
						+ getString(R.string.app_name)
						+ ".";
				body += " Here is my feedback regarding this application:";
				intent.putExtra(Intent.EXTRA_EMAIL, 
						new String[] {getString(R.string.mobile_app_support_email)});
				
				if(subject != null && subject.length() > 0)
					intent.putExtra(Intent.EXTRA_SUBJECT, subject);
				if(body != null &&body.length() > 0)
					intent.putExtra(Intent.EXTRA_TEXT, body);
				
				intent.setType("text/plain");				
				launchIntent(intent);
			}
		};
		
		/**
		 * Starts the given intent, showing an alert if no activity can handle it
		 * @param intent The intent to start
		 */
		
		void launchIntent(Intent intent) {
			if (intent != null) {
				// The flag drops the started activity from the task when the task is reset from
				// the launcher.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				try {
					// When no installed app handles the intent, an OK-only alert is shown instead
					// of letting the exception escape.
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
				
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.app_name);
					builder.setMessage(R.string.msg_intent_failed);
					builder.setPositiveButton(R.string.button_ok, null);
					builder.show();
				}
			}
		}
		
				@Override
				public boolean onKeyDown(int keyCode, KeyEvent event) {
				
					boolean intentSuccess = true;
					
				
					// If the user pushes the back button, go back to the history
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						resultHandler.resetFlagType();
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.setClassName(this, HistoryActivity.class.getName());
						startActivity(intent);
					} else {
						intentSuccess = super.onKeyDown(keyCode, event); 
					}
				
				
					return intentSuccess;
				}
		
		
		
		/**
		 * Stores the default country code
		 * @param countryCode The country code
		 */
					
		public void updateDefaultCountry(String countryCode)
		{
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString("default_country", countryCode);
			edit.commit();
		}
		
		/**
		 * Despite the parameter name, the value is stored under product_flag, read by
		 * onPostExecute when flag_type is "product".
		 */
		public void updateProductFlag(String countryCode)
		{
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString("product_flag", countryCode);
			edit.commit();
		}

		
		/**
		 * Opens a GET connection to the given URL
		 * @param strURL The URL to open
		 * @return The response stream on HTTP 200, otherwise null
		 */
		
		public InputStream OpenHttpConnection(String strURL) throws IOException{

			InputStream inputStream = null;
			int response = -1;

			//Create a new URL object from the given string
			URL url = new URL(strURL);
			URLConnection conn = url.openConnection();

			HttpURLConnection httpConn = (HttpURLConnection) conn;
			httpConn.setRequestMethod("GET");
			httpConn.connect();
			response = httpConn.getResponseCode();

			if (response == HttpURLConnection.HTTP_OK){
				inputStream = httpConn.getInputStream();
			}
			return inputStream;
		}
		
		/**
		 * Downloads the contact center list and fills the country selection list
		 */
		private class HttpEventTask extends AsyncTask<String, Integer, String>{
			// The task fills its own list and hands it to the screen in onPostExecute, on the UI
			// thread with the spinner's new entries, so a pick made meanwhile reads the shown list
			ArrayList<ContactCenter> ccList;
			
			/**
			 * Runs off the UI thread and fills the task's own list, leaving it empty on any
			 * failure so onPostExecute keeps the shown list. The response is expected on its first
			 * line as an array, whose brackets are stripped before ContactCenterAdapter parses it.
			 */
			@Override
			protected String doInBackground(String... urls) {
				//populate ccList to send result to spinner
				ccList = new ArrayList<ContactCenter>();
				
				if(prefs.getString("product_flag", "").equals("")){
					prefs.getString("default_country", "").equals("");
				}
				
				if(isNetworkAvailable())
				{
				
					InputStream response = null;
					try {
						response = OpenHttpConnection("http://service-center.example/QRDM/ServiceManager.svc/GetContactCenter");
				
					
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					// Nothing to parse when the request failed
					if (response == null) {
						// Returns the previous result with an empty list, so onPostExecute changes
						// nothing.
						return result;
					}
					
					BufferedReader bufferedReader = null;
					try{
					bufferedReader =
						new BufferedReader(new InputStreamReader(response, "UTF-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					try{
					// Only the first line of the body is read.
					result = bufferedReader.readLine();
					bufferedReader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					if (result == null) {
						result = "";
						return result;
					}
					
					//Remove the "[" and "]" from the response
					result = result.replace("[", "");
					result = result.replace("]", "");
					
					//Create a new adapter object to get the list of countries and ID's
					ccList = (new ContactCenterAdapter(result)).getList();

					// For a non-English display language, names are replaced with localized names.
					// Entry i of the two resource arrays is paired for each i below the list size,
					// sorted by name in a TreeMap, then each code's contact center is looked up
					// and renamed. E.g. codes {AA, BB} with names {Zed, Alpha} give the order BB
					// "Alpha", then AA "Zed". Names must be distinct and each code must be among
					// the downloaded ones.
					if(!Locale.getDefault().getDisplayLanguage().equals("English"))
					{

							String[] keyCCodes;
							String[] valueCNames;
							keyCCodes = getResources().getStringArray(R.array.country_codes);	//country codes - two letter
							valueCNames = getResources().getStringArray(R.array.country_arrays);//country names - international
							
							LinkedHashMap<String, ContactCenter> ccMap = new LinkedHashMap<String, ContactCenter>();
							TreeMap<String, String> sortedMap = new TreeMap<String, String>();
							HashMap<String, ContactCenter> sortedCC = new HashMap<String, ContactCenter>();
							
							for(int i = 0; i < ccList.size(); i++)
							{
								sortedMap.put((valueCNames[i]), keyCCodes[i]);
								sortedCC.put((ccList.get(i).getCode()), ccList.get(i));
							}
							printSortedMap(sortedMap);
							
							Iterator<String> codes = sortedMap.values().iterator();
							Iterator<String> keys = sortedMap.keySet().iterator();
							int i = 0;
							while(i < ccList.size())
							{	
								String code = codes.next();
								String key = keys.next();
								ccMap.put(code, sortedCC.get(code));
								ccMap.get(code).setName(key);
								i++;
							}
							
							ccList = new ArrayList<ContactCenter>(ccMap.values());
							
					}

				}
				return result;
			}

			/**
			 * Logs each name_code pair under the tag "SORTED MAP" in name order.
			 */
			private void printSortedMap(TreeMap<String, String> map){
				List<String> cc = new ArrayList<String>(map.keySet());
				for(int i = 0; i < map.size(); i++)
     			{
     				Log.i("SORTED MAP", cc.get(i) + "_" + map.get(cc.get(i)));
     			}
			}
			
			private void printHashMap(LinkedHashMap<String, ContactCenter> map){
				List<String> cc = new ArrayList<String>(map.keySet());
				for(int i = 0; i < map.size(); i++)
     			{
     			}
			}
			
			/**
			 * Runs on the UI thread. It publishes the list, then preselects a country:
			 * product_flag when flag_type is "product", else default_country. Missing both, it
			 * takes current_country or "US" and writes it to both keys. E.g. default_country unset
			 * and current_country "FR" preselects the entry coded FR and stores FR as default.
			 */
			@Override
			protected void onPostExecute(String v){
				// Nothing was fetched: the list shown stays
				if (ccList.isEmpty()) {
					return;
				}
				ContactServicesActivity.ccList = ccList;
				int i;
				for(i = 0; i < ccList.size(); i++)
				{
				}
			
				TextView flag = (TextView) findViewById(R.id.id_country_logo);
				int position = 0, resID = 0;
				// Reads the tracking info installed by onCreate and stamps the scan time on it.
				UsageTrackingInformation utInfo = UsageTracker.getUsageTrackingInformation();
				utInfo.setScannedDatetime(UsageTracker.getCurrentDT());		//capture as soon as it hits this activity
				String curLocCountry = "";
				//pick the country to preselect, then match it to the ccList index
				if(prefs.getString("flag_type", "").equals("product")){
					curLocCountry = prefs.getString("product_flag", "");
				}
				else
				{
					if((!prefs.getString("default_country", "empty").equals("empty")))
					{
						// After location was re-enabled, current_country replaces the stored
						// default before it is read.
						if(switchedLocServ)
						{
							switchedLocServ = false;
							updateDefaultCountry(prefs.getString("current_country", ""));
						}
						curLocCountry = prefs.getString("default_country", "");
					}
				}
				
				if(curLocCountry.equals(""))
				{
					if((!prefs.getString("current_country", "empty").equals("empty")))
					{
						curLocCountry = prefs.getString("current_country", "");
					}
					else
					{
						curLocCountry = "US";
						
					}
					updateEmptyDefaultCountry(curLocCountry);
					
				}
				
				// Takes the last entry whose code matches; with no match, position stays 0 and the
				// first entry is used.
				for(i = 0; i < ccList.size(); i++)
				{
					if(ccList.get(i).getCode().equals(curLocCountry))
					{
						position = i;
					}
				}
				// Names are added in list order, so spinner position i shows ccList entry i.
				adapter = new  ArrayAdapter<String>(ContactServicesActivity.this, android.R.layout.simple_spinner_item);
				for(i = 0; i < ccList.size(); i++)
				{
					adapter.add(ccList.get(i).getName());
				}
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);	
				spinner1.setAdapter(adapter);
				
						
				spinner1.setSelection(position);
				
				// The selection is saved here directly, since the listener is attached only
				// afterwards.
				ccListSelected = ccList.get(position);

				// Drawable name comes from the code, e.g. "US" gives "us_flag_m"; an unknown name
				// yields id 0, which clears the background.
				String code = ccListSelected.getCode().toLowerCase() + "_flag_m";
				resID = getResources().getIdentifier(code, "drawable", getPackageName());
				flag.setBackgroundResource(resID);
				updateSharedPreferences();
				addListenerOnSpinnerItemSelection();
			}
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}
			@Override
			protected void onProgressUpdate(Integer... values) {
				super.onProgressUpdate(values);
				
			}
		}
		
		/**
		 * Listener that updates the screen once the spinner item is selected
		 */
		class CountryOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

			/**
			 * pos indexes the static ccList. The pick updates the flag and the saved contact;
			 * while LocServDown is "true" it also becomes default_country, and with flag_type
			 * "product" it becomes product_flag.
			 */
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				int resID = 0;
  				String code = "";
  				TextView flag = (TextView) findViewById(R.id.id_country_logo);
				ccListSelected = ccList.get(pos);
				code = ccListSelected.getCode().toLowerCase() + "_flag_m";
  				resID = getResources().getIdentifier(code, "drawable",   getPackageName());
  				  flag.setBackgroundResource(resID);
				updateSharedPreferences();
					if(prefs.getString("LocServDown", "").equals("true"))
					{
						if(prefs.getString("flag_type", "").equals("product"))
							updateProductFlag(ccListSelected.getCode());
						updateDefaultCountry(ccListSelected.getCode());
					}
					if(prefs.getString("flag_type", "").equals("product"))
					{
						updateProductFlag(ccListSelected.getCode());
					}
					
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		}
		
		/**
		 * Delegates to the handler built by the latest onCreate, so an instance must have been
		 * created first.
		 */
		public static void dialPhone(String chosenNum) {
			
			resultHandler.dialPhone(chosenNum);

		}
		/**
		 * Sets the country that onPostExecute falls back to and copies into default_country after
		 * location comes back.
		 */
		public void updateCurrentCountry(String countryCode)
		{
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString("current_country", countryCode);
			edit.commit();
		}		
}
