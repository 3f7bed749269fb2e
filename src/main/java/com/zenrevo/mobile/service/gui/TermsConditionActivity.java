/*
 * Shows the terms and conditions page in a WebView, with a bottom bar that leads to the scanner,
 * history and settings screens. onCreate sets up the fonts, the preferences and the click
 * handlers, then loads the terms URL through an inner client that keeps links inside the view and
 * swaps in a local error page when loading fails. Each time the activity resumes, it shows a
 * no-network dialog if there is no connection. It also checks an "internet_reset" flag in the
 * "pref" preferences file; when the flag is set, it clears it and returns to the authentication
 * screen. Analytics start and stop are tied to onStart and onStop.
 */
package com.zenrevo.mobile.service.gui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.zenrevo.mobile.data.UsageTrackingInformation;
import com.zenrevo.mobile.utils.InternetFrag;
import com.zenrevo.mobile.utils.UsageTracker;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.zxing.client.android.CaptureActivity;

@SuppressLint("SetJavaScriptEnabled")
public class TermsConditionActivity extends FragmentActivity 
{	
	/**
	 * tcURL stays null until onCreate assigns the fixed terms address and loads it into mWebView.
	 */
	WebView mWebView;
	String tcURL = null;
	
	/**
	 * Keeps navigation and load failures inside this activity's WebView instead of handing them to
	 * another app.
	 */
	private class TermsWebViewClient extends WebViewClient 
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{			
			// Loading the URL here and returning true keeps a followed link in the same view, so a
			// tap on a link never opens an outside browser.
			view.loadUrl(url);
			return true;
		}
		
		/**
		 * Replaces the failed page with a generated HTML summary of the error code, description
		 * and failing URL.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
		{
			StringBuffer summary = new StringBuffer("<html><HEAD><STYLE type='text/css'>");
			summary.append(".error_header {color: #ffffff;font-family: sans-serif;letter-spacing: 3px;left: 20px;font-weight: bold}");
			summary.append(".detail {color: #000000;font-family: sans-serif;letter-spacing: 3px}</STYLE></HEAD>");
			summary.append("<body><CENTER><TABLE border='0' cellpadding='6' cellspacing='0' width='100%'>");
			summary.append("<TR><TD width='100%' nowrap colspan='2'><IMG border='0' src='abb_logo_transparent.gif' width='220' height='50'></TD></TR>");
			summary.append("<TR><TD height='30' nowrap bgcolor='#000000' class='error_header' width='20%' colspan='2'>Error</TD></TR>");
			summary.append("<TR><TD class='detail' width='10%' nowrap>Error Code:</TD><TD class='detail' width='90%'>"+errorCode+"</TD></TR>");
			// String.valueOf turns a null description into the text "null" before encoding, and
			// htmlEncode escapes characters such as < and & so the text cannot break the markup.
			summary.append("<TR><TD class='detail' width='10%' nowrap>Description:</TD><TD class='detail' width='90%'>"+TextUtils.htmlEncode(String.valueOf(description))+"</TD></TR>");
			summary.append("<TR><TD class='detail' width='10%' nowrap>URL:</TD><TD class='detail' width='90%'>"+TextUtils.htmlEncode(String.valueOf(failingUrl))+"</TD></TR>");
			summary.append("</TABLE></CENTER></body></html>");
			
			// The asset base URL lets the relative logo image in the error page resolve from the
			// app's bundled html folder.
			view.loadDataWithBaseURL("file:///android_asset/html/", summary.toString(), "text/html", "UTF-8", null);
		}
	}
	/**
	 * prefs holds the app's default shared preferences; the usage tracker and editLocServAvail
	 * read and write it.
	 */
	SharedPreferences prefs;
	String appName;
	/**
	 * Both faces are loaded in onCreate, but setFont applies only face_light.
	 */
	Typeface face_light, face_bold;
	/**
	 * Skips a null view, so a layout that lacks one of the labels does not crash onCreate.
	 */
	private void setFont(TextView tv)
	{
		if (tv != null)
			tv.setTypeface(face_light);
	}
	@Override
	public void onStart()
    {
	    super.onStart();
	    // Must pair with activityStop in onStop so analytics can measure the time this screen is
	    // visible.
	    EasyTracker.getInstance(this).activityStart(this);
    }

	@Override
    public void onStop()
    {
    	super.onStop();
    	EasyTracker.getInstance(this).activityStop(this);
    }
	/**
	 * Stores the given string under "LocServDown" in the default preferences; commit writes
	 * synchronously before returning.
	 */
	public void editLocServAvail(String tf) {
    	Log.i("Switched LocServ", "4");
    	SharedPreferences.Editor edit = this.prefs.edit();
        edit.putString("LocServDown", tf);
        edit.commit();
    }
	/**
	 * Writes "false" to "internet_reset" in whichever preferences object is passed in, so the
	 * redirect in onResume is not repeated.
	 */
	public void resetInternetFlag(SharedPreferences internetCheck) {
    	SharedPreferences.Editor edit = internetCheck.edit();
    	edit.putString("internet_reset", "false");
        edit.commit();
    }
	// Check for an internet connection
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// Counts a network that is still connecting as available, and a missing active network as
		// unavailable.
		return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
	}
	@Override
	@SuppressLint("WorldWriteableFiles")
	public void onResume(){
		super.onResume();
		// The "network" tag check stops a second copy of the dialog being stacked when the
		// activity resumes while one is already showing.
		if(!this.isNetworkAvailable() && getSupportFragmentManager().findFragmentByTag("network") == null){
			InternetFrag dialog = InternetFrag.newInst("No Network Available");
			FragmentManager fragMan = getSupportFragmentManager();
	        FragmentTransaction fragTrans = fragMan.beginTransaction();
	        fragTrans.add(dialog, "network");
	        fragTrans.addToBackStack("network");
	        // Making the dialog non-cancelable means the user cannot dismiss it with back or an
	        // outside tap.
	        dialog.setCancelable(false);
	        fragTrans.commit();
		}
		// This is the separate "pref" file, not the default preferences held in prefs.
		SharedPreferences internetCheck = this.getSharedPreferences("pref", Context.MODE_PRIVATE);
	    Log.i("CSA","Resuming" + internetCheck.getString("internet_reset", "missing"));
	    // The "false" default means a missing key never triggers the redirect; only the exact
	    // string "true" does.
	    if(internetCheck.getString("internet_reset", "false").equals("true")){
	    	Log.i("CSA", "Reset");
	    	Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(this, AuthenticationActivity.class.getName());
			// The flag is cleared before the authentication screen starts, so coming back here
			// later does not redirect again.
			this.resetInternetFlag(internetCheck);
			Log.i("CSA","Resuming" + internetCheck.getString("internet_reset", "missing"));			
			startActivity(intent);
	    }
	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		face_light = Typeface.createFromAsset(getAssets(), "fonts/ABBNeueHelvetica-Light.ttf");
		face_bold = Typeface.createFromAsset(getAssets(), "fonts/ABBNeueHelvetica-Bold.ttf");
		setContentView(R.layout.terms_conditions);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		appName = getString(R.string.app_name);

        tcURL = "http://qr.vendor.example/service/Android_ServiceEULA.html";
				
		mWebView = (WebView) findViewById(R.id.webView_tc);
		// JavaScript is enabled for the terms page; the class-level SuppressLint covers this
		// setting.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.loadUrl(tcURL);
		mWebView.setWebViewClient(new TermsWebViewClient());
		
		// Each bottom-bar icon and its text label share one listener, so tapping either does the
		// same thing.
		findViewById(R.id.id_abb_logo).setOnClickListener(abb_mobile);
		findViewById(R.id.scan).setOnClickListener(scanBarcode);
		findViewById(R.id.history).setOnClickListener(history);
		findViewById(R.id.settings).setOnClickListener(authentication);
		findViewById(R.id.scan_t).setOnClickListener(scanBarcode);
		findViewById(R.id.history_t).setOnClickListener(history);
		findViewById(R.id.settings_t).setOnClickListener(authentication);
		
				
		setFont((TextView)findViewById(R.id.title_tc));
		setFont((TextView)findViewById(R.id.scan_t));
		setFont((TextView)findViewById(R.id.history_t));
		setFont((TextView)findViewById(R.id.settings_t));
	}
	
	/**
	 * Opens the link stored in the mobile_abb string resource with whatever app handles
	 * ACTION_VIEW for it.
	 */
	public final OnClickListener abb_mobile = new OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.mobile_abb)));
			startActivity(intent);
		}
	};
	
	/**
	 * Each navigation listener first records a usage event named by its button label, then starts
	 * the target screen by class name.
	 */
	public final OnClickListener scanBarcode = new OnClickListener() {
		public void onClick(View v) {
			UsageTrackingInformation utInfo = UsageTracker.getUsageTrackInformation(prefs);
			UsageTracker.trackingUsageforButton(appName,
					"Scan", utInfo);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(TermsConditionActivity.this, CaptureActivity.class.getName());
			startActivity(intent);
		}
	};
	
	public final OnClickListener history = new OnClickListener() {
		public void onClick(View v) {
			UsageTrackingInformation utInfo = UsageTracker.getUsageTrackInformation(prefs);
			UsageTracker.trackingUsageforButton(appName,
					"History", utInfo);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(TermsConditionActivity.this, HistoryActivity.class.getName());
			startActivity(intent);
		}
	};
	
	public final OnClickListener authentication = new OnClickListener() {
		public void onClick(View v) {
			UsageTrackingInformation utInfo = UsageTracker.getUsageTrackInformation(prefs);
			UsageTracker.trackingUsageforButton(appName,
					"Settings", utInfo);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(TermsConditionActivity.this, AuthenticationActivity.class.getName());
			startActivity(intent);
		}
	};
	
	/**
	 * Ignores a null intent. If no activity can handle the intent, it shows an OK-only alert
	 * instead of letting ActivityNotFoundException escape.
	 */
	void launchIntent(Intent intent) {
		if (intent != null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException ignored) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.app_name);
				builder.setMessage(R.string.msg_intent_failed);
				builder.setPositiveButton(R.string.button_ok, null);
				builder.show();
			}
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Back opens the authentication screen, and the key event is still passed to the default
		// handling afterwards.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) 
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(this, AuthenticationActivity.class.getName());
			startActivity(intent);
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Only delegates to the superclass and adds no behaviour of its own.
	 */
	@Override
	public void onContentChanged() {
		super.onContentChanged();
	}
}
