/*
 * Displays one previously scanned code picked from the history list and offers actions for it.
 * onCreate reads the chosen Result and HistoryItem from static fields of HistoryActivity. It then
 * shows either a product table (for http links containing "pi.aspx?"), the raw link, or a
 * reformatted vCard, vEvent or semicolon-separated text, and builds up to five action rows from a
 * ResultHandler. Most actions end in resultHandler.handleButtonPress with a fixed index or open a
 * popup dialog. Contact Service takes the item's coordinates, reverse geocodes them in a
 * background task when online, and passes the resulting country code to updateProductFlag, which
 * saves it in the shared preferences before opening ContactServicesActivity.
 */
package com.zenrevo.mobile.service.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.zenrevo.mobile.data.UsageTrackingInformation;
import com.zenrevo.mobile.utils.UsageTracker;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.zxing.Result;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.history.HistoryItem;
import com.google.zxing.client.android.result.ResultButtonListener;
import com.google.zxing.client.android.result.ResultHandler;
import com.google.zxing.client.android.result.ResultHandlerFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HistoryViewActivity extends Activity {

	/**
	 * Holds the last view filled by showProductField; it is reassigned for each recognised field
	 * so the setFont call at the end of that method styles the view just written.
	 */
	TextView content;
	SharedPreferences prefs;
	ResultHandler resultHandler;
	/**
	 * Taken from HistoryActivity in onCreate; contactservices reads its latitude and longitude
	 * strings.
	 */
	HistoryItem show_history_item;
	String appName;
	Resources res;
	Typeface face_light,face_bold;
	/**
	 * Loaded once in onCreate and passed to the tracking calls of the result and dialog listeners;
	 * the bottom-bar listeners load their own fresh copy from prefs instead.
	 */
	UsageTrackingInformation utInfo;
	/**
	 * Lets the anonymous listeners own dialogs, where "this" would be the listener rather than the
	 * activity.
	 */
	final Context context = this;	 
	/**
	 * Written by ReverseGeocodingTask in the background and read in its onPostExecute; it keeps
	 * the value from an earlier run when a later geocode finds nothing.
	 */
	String country="";
	private Button share_information_btn;

		/**
		 * Starts and stops analytics activity tracking in step with the activity becoming visible
		 * and hidden.
		 */
		@Override 
	    public void onStart() {
		 super.onStart();
		 EasyTracker.getInstance(this).activityStart(this);  
		}
		
		@Override 
	    public void onStop() {
		 super.onStop();
		 EasyTracker.getInstance(this).activityStop(this);  
		}

	/**
	 * The null check lets callers pass findViewById results directly, including views that a
	 * layout may not contain.
	 */
	private void setFont(TextView tv){
		if(tv != null){
			tv.setTypeface(face_light);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.history_view);
		
		// Resources, fonts and preferences are loaded first because the result handler and every
		// setFont call below depend on them.
		res = getResources();
		face_light = Typeface.createFromAsset(getAssets(), "fonts/ABBNeueHelvetica-Light.ttf");
		face_bold  = Typeface.createFromAsset(getAssets(), "fonts/ABBNeueHelvetica-Bold.ttf");
		appName = getString(R.string.app_name);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// UsageTracker is configured with its static name, preferences and tracking info here,
		// before any listener can call trackingUsageforButton.
		utInfo = UsageTracker.getUsageTrackInformation(prefs);
		UsageTracker.setApplicationName(appName);
		UsageTracker.setSharedPreferences(prefs);
		UsageTracker.setUsageTrackingInformation(utInfo);
	
		// The selection comes from static fields set by HistoryActivity; when no result is set,
		// only the bottom bar below is wired and resultHandler stays null, which is why the
		// listeners test it before use.
		Result show_history = HistoryActivity.SHOW_DATA;
		show_history_item = HistoryActivity.SHOW_HISTORY_ITEM;
		
		if(show_history!=null){
			resultHandler = ResultHandlerFactory.makeHistoryViewResultHandler(this, show_history, res);
			TextView contentsTextView = (TextView)findViewById(R.id.contents_text_view);
			setFont(contentsTextView);
			TableLayout contentsTableView = (TableLayout)findViewById(R.id.table_product_view);
			ImageView barcodeImageView = (ImageView)findViewById(R.id.barcode_image_view);
			
			boolean is_product_info=false;
			
			String scannedText=show_history.getText();
			
			if (scannedText.indexOf("http://") == 0) { // only http links
				if (scannedText.indexOf("pi.aspx?") > 0) {
					scannedText=scannedText.substring(scannedText.indexOf("?")+1,scannedText.length());
					is_product_info=true;
					for (String item : scannedText.split("&")) {
						showProductField(item);
					}          
			    	//setting font for every textview in table view
					setFont((TextView)findViewById(R.id.lbl_product));
					setFont((TextView)findViewById(R.id.lbl_lot));
					setFont((TextView)findViewById(R.id.lbl_location));
					setFont((TextView)findViewById(R.id.lbl_snum));
			    		    	
			    		contentsTableView.setVisibility(View.VISIBLE);
			    		barcodeImageView.setVisibility(View.GONE);
			    		contentsTextView.setVisibility(View.GONE);
			    		
				 } else {
					 barcodeImageView.setVisibility(View.GONE);
					 contentsTextView.setText(scannedText);
					 contentsTextView.setVisibility(View.VISIBLE);
			    	 contentsTableView.setVisibility(View.GONE); 
			    	 // Non-product results set the static ResultHandler.COUNTRY_CODE to "US"; the
			    	 // product branch leaves it as it was.
			    	 ResultHandler.COUNTRY_CODE="US"; // in case a link other than a product info page is scanned
				 }
			} else {
				ResultHandler.COUNTRY_CODE="US";
				String sName = "";
		    	contentsTableView.setVisibility(View.GONE); 
		    	barcodeImageView.setVisibility(View.GONE);
		    	contentsTextView.setVisibility(View.VISIBLE);
		    	
		    	StringBuilder displayResult = new StringBuilder();
		    	
		    	// vCard text is rebuilt from only the recognised lines: each line is compared
		    	// case-insensitively by prefix, the prefix is cut off and the value trimmed, which
		    	// also removes a trailing carriage return left by splitting CRLF text on "\n"
		    	// alone.
		    	if(scannedText.toLowerCase().indexOf("begin:vcard") == 0){
		    		for(String row : scannedText.split("\n")){
		    			if(row.toLowerCase().indexOf("n:") == 0){
		    				// Name parts become spaces: "N:Doe;John;;;" becomes "N:Doe John   ",
		    				// and cutting two characters and trimming gives "Doe John".
		    				row = row.replaceAll(";", " ");
		    				displayResult.append(row.substring(2, row.length()).trim()+"\n");
		    				sName = row.substring(2, row.length()).trim();
		    			} else if(row.toLowerCase().indexOf("fn:") == 0){
		    				// FN is used only when no N line came before it; if FN precedes N,
		    				// both names are shown.
		    				if(sName == null || sName.equals("")){
		    					displayResult.append(row.substring(3, row.length()).trim()+"\n");
		    				}
		    			}else if(row.toLowerCase().indexOf("org:") == 0){
		    				displayResult.append(row.substring(4, row.length()).trim()+"\n");
		    			}else if(row.toLowerCase().indexOf("title:") == 0){
		    				displayResult.append(row.substring(6, row.length()).trim()+"\n");
		    			}else if(row.toLowerCase().indexOf("tel:") == 0){
		    				displayResult.append(row.substring(4, row.length()).trim()+"\n");
		    			}else if(row.toLowerCase().indexOf("tel;cell:") == 0){
		    				displayResult.append(row.substring(9, row.length()).trim()+"\n");
		    			}else if(row.toLowerCase().indexOf("tel;work:") == 0){
		    				displayResult.append(row.substring(9, row.length()).trim()+"\n");
		    			}else if(row.toLowerCase().indexOf("tel;home:") == 0){
		    				displayResult.append(row.substring(9, row.length()).trim()+"\n");
		    			}else if(row.toLowerCase().indexOf("tel;work;fax:") == 0){
		    				displayResult.append(row.substring(13, row.length()).trim()+"\n");
		    			}else if(row.toLowerCase().indexOf("url;work:") == 0){
		    				displayResult.append(row.substring(9, row.length()).trim()+"\n");
		    			}else if(row.toLowerCase().indexOf("url;home:") == 0){
		    				displayResult.append(row.substring(9, row.length()).trim()+"\n");
		    			}else if(row.toLowerCase().indexOf("email;internet;work:") == 0){
		    				displayResult.append(row.substring(20, row.length()).trim()+"\n");
		    			}else if(row.toLowerCase().indexOf("email:") == 0){
		    				displayResult.append(row.substring(6, row.length()).trim()+"\n");
		    			}else if(row.toLowerCase().indexOf("adr:") == 0){
		    				// The first two semicolons are dropped, the third becomes a line break
		    				// and the rest become spaces: "ADR:;;1 Main St;Springfield;IL;62701"
		    				// turns into "1 Main St" and "Springfield IL 62701" on two lines.
		    				row = row.replaceFirst(";", "");
		    				row = row.replaceFirst(";", "");
		    				row = row.replaceFirst(";", "\n");
		    				row = row.replaceAll(";", " ");
		    				displayResult.append(row.substring(4, row.length()).trim()+"\n");
		    			}else if(row.toLowerCase().indexOf("adr;home:") == 0){
		    				// The home and work variants cut their nine-character prefix first,
		    				// then reshape the value the same way as the plain ADR line.
		    				row = row.substring(9, row.length());
		    				row = row.replaceFirst(";", "");
		    				row = row.replaceFirst(";", "");
		    				row = row.replaceFirst(";", "\n");
		    				row = row.replaceAll(";", " ");
		    				displayResult.append(row.trim()+"\n");
		    			}else if(row.toLowerCase().indexOf("adr;work:") == 0){
		    				row = row.substring(9, row.length());
		    				row = row.replaceFirst(";", "");
		    				row = row.replaceFirst(";", "");
		    				row = row.replaceFirst(";", "\n");
		    				row = row.replaceAll(";", " ");
		    				row = row.replaceAll(";", " ");
		    				displayResult.append(row.trim()+"\n");
		    			}
		    		}
		    		scannedText=displayResult.toString();
		    	}else if(scannedText.toLowerCase().indexOf("begin:vevent") == 0){
		    		for(String row : scannedText.split("\n")){
		    			if(row.toLowerCase().indexOf("summary:") == 0){
		    				displayResult.append(row.substring(8, row.length()) +"\n");
		    			}else if(row.toLowerCase().indexOf("dtstart:") == 0){
		    				displayResult.append(row.substring(8, row.length())+"\n");
		    			}else if(row.toLowerCase().indexOf("dtend:") == 0){
		    				displayResult.append(row.substring(6, row.length())+"\n");
		    			}else if(row.toLowerCase().indexOf("location:") == 0){
		    				displayResult.append(row.substring(9, row.length())+"\n");
		    			}
		    		}
		    		scannedText = displayResult.toString();
		    		// replaceFirst turns only the first semicolon of the collected text into a
		    		// space and leaves the text unchanged if it has none.
		    		if(scannedText.split(";").length > 0){
		    			scannedText = scannedText.replaceFirst(";", " ");
		    		}
		    	}else{
		    		// Any other text with more than two semicolon-separated parts is reshaped like
		    		// an address, e.g. ";;Main St;City;ST" becomes "Main St", then "City ST" on
		    		// the next line.
		    		if(scannedText.split(";").length > 2){
		    			scannedText = scannedText.replaceFirst(";", "");
		    			scannedText = scannedText.replaceFirst(";", "");
		    			scannedText = scannedText.replaceFirst(";", "\n");
		    			scannedText = scannedText.replaceAll(";", " ");
		    		}
		    	}
		    	
		    	contentsTextView.setText(scannedText);
		    	contentsTextView.setVisibility(View.VISIBLE);
		    	contentsTableView.setVisibility(View.GONE);
			 }
	    	
	    	// Five rows are expected in result_button_view; row x shows the handler's button x,
	    	// and rows at or beyond buttonCount are hidden.
	    	int buttonCount = resultHandler.getButtonCount();
			
			ViewGroup buttonView = (ViewGroup) findViewById(R.id.result_button_view);
			buttonView.requestFocus();
			for (int x = 0; x < 5; x++) {
			  RelativeLayout buttonRow = (RelativeLayout) buttonView.getChildAt(x);
		      if (x < buttonCount) {
		        buttonRow.setVisibility(View.VISIBLE);
		        TextView button = null,image = null;
		        // The same index x picks the row's label and arrow views, so tapping either one
		        // fires the same listener.
		        if(x==0){
		        	button = (TextView) findViewById(R.id.btnid0);
		        	image = (TextView) findViewById(R.id.arrow0);
		        }else if(x==1){
		        	button = (TextView) findViewById(R.id.btnid1);
		        	image = (TextView) findViewById(R.id.arrow1);
		        }else if(x==2){
		        	button = (TextView) findViewById(R.id.btnid2);
		        	image = (TextView) findViewById(R.id.arrow2);
		        }else if(x==3){
		        	button = (TextView) findViewById(R.id.btnid3);
		        	image = (TextView) findViewById(R.id.arrow3);
		        }else if(x==4){
		        	button = (TextView) findViewById(R.id.btnid4);
		        	image = (TextView) findViewById(R.id.arrow4);
		        }else if(x==5){
		        	button = (TextView) findViewById(R.id.btnid5);
		        	image = (TextView) findViewById(R.id.arrow5);
		        }else if(x==6){
		        	button = (TextView) findViewById(R.id.btnid6);
		        	image = (TextView) findViewById(R.id.arrow6);
		        }else if(x==7){
		        	button = (TextView) findViewById(R.id.btnid7);
		        	image = (TextView) findViewById(R.id.arrow7);
		        }

		        setFont(button);
		        if(button != null){
			        // For product results the listener is chosen by comparing the label to string
			        // resources, so a handler label must match one of them exactly; otherwise a
			        // ResultButtonListener for index x is used.
			        if(is_product_info){		        		
			        	button.setText(resultHandler.getButtonText(x));
			        	if(button.getText().toString().equals(getString(R.string.button_product_documents))){
			            	button.setOnClickListener(productdocument);
			            	image.setOnClickListener(productdocument);
			            }else if(button.getText().toString().equals(getString(R.string.button_contact_service))){
			            	button.setOnClickListener(contactservices);
			            	image.setOnClickListener(contactservices);
			            }else if(button.getText().toString().equals(getString(R.string.button_share_information))){
			            	button.setOnClickListener(shareinfo);
			            	image.setOnClickListener(shareinfo);
			            }else if(button.getText().toString().equals(getString(R.string.button_product_myproduct))){
			            	button.setOnClickListener(myproduct);
			            	image.setOnClickListener(myproduct);
			            }else if(button.getText().toString().equals(getString(R.string.button_request_contact))){
			            	button.setOnClickListener(requestcontact);
			            	image.setOnClickListener(requestcontact);
			            }
			            else{
			            	button.setOnClickListener(new ResultButtonListener(resultHandler, x));
			            	image.setOnClickListener(new ResultButtonListener(resultHandler, x));
			            }
			        }else{
			        	button.setText(resultHandler.getABBButtonText(x));
			        	button.setOnClickListener(new ResultButtonListener(resultHandler, x));
			        	image.setOnClickListener(new ResultButtonListener(resultHandler, x));
			        }
			        // A row labelled exactly "Back" is hidden even though it counts toward
			        // buttonCount.
			        if(button.getText().toString().equals("Back")){
			        	buttonRow.setVisibility(View.GONE);
			        }
		        }
		      } else {
		        buttonRow.setVisibility(View.GONE);
		      }
		    }
		}
		// The logo and bottom-bar icons and labels are wired whether or not a result was shown,
		// and each icon shares its listener with its label.
		findViewById(R.id.id_abb_logo).setOnClickListener(abb_mobile);
		findViewById(R.id.scan).setOnClickListener(scanBarcode);
		findViewById(R.id.history).setOnClickListener(history);
		findViewById(R.id.settings).setOnClickListener(authentication);
		findViewById(R.id.scan_t).setOnClickListener(scanBarcode);
		findViewById(R.id.history_t).setOnClickListener(history);
		findViewById(R.id.settings_t).setOnClickListener(authentication);
		// setting font for the bottom bar labels
		setFont((TextView)findViewById(R.id.scan_t));
		setFont((TextView)findViewById(R.id.history_t));
		setFont((TextView)findViewById(R.id.settings_t));
		share_information_btn = (Button)findViewById(R.id.share_information);
		share_information_btn.setOnClickListener(shareinfo);
	}
   
	/**
	 * Stores the value under "Phone" with commit, which writes synchronously.
	 */
	public void updatePhoneType(String phone){
		Editor editor = prefs.edit();
	    editor.putString("Phone",phone);
	    editor.commit();
	}
    
	/**
	 * Opens the address held in the mobile_abb string resource with whatever app handles
	 * ACTION_VIEW for it.
	 */
	public final OnClickListener abb_mobile = new View.OnClickListener(){
		public void onClick(View view){
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.mobile_abb)));
            startActivity(intent);
    	}
    };
	
    /**
     * Builds a new share dialog on each click; the email and SMS entries map to handler button
     * indexes 4 and 3.
     */
    private final View.OnClickListener shareinfo = new View.OnClickListener(){
    	public void onClick(View view){
    		UsageTracker.trackingUsageforButton(appName, "Share Information", utInfo);
    		final Dialog dialog = new Dialog(context,R.style.dialogBackgroundStyle);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.share_information);
			setFont((TextView)dialog.findViewById(R.id.title_action_share_info)); // setting font for title
			TextView dialogButtonShareEmail = (TextView) dialog.findViewById(R.id.tshareemail); // share by e-mail
			setFont(dialogButtonShareEmail);
			dialogButtonShareEmail.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v){
					// The image question is asked only while "email_options" is "2" (also the
					// value when it is unset) and the selected history item has an image;
					// otherwise the email share runs at once.
					if(prefs.getString("email_options", "2").equals("2") && HistoryActivity.SHOW_HISTORY_ITEM!=null && HistoryActivity.SHOW_HISTORY_ITEM.getImage()!=null){
						dialog.dismiss();
						emailOption();
					}else{
						if(resultHandler!=null)resultHandler.handleButtonPress(4);
					}
					dialog.dismiss();
				}
			});
			TextView dialogButtonShareSMS = (TextView) dialog.findViewById(R.id.tsharesms); // share by SMS
			setFont(dialogButtonShareSMS);
			dialogButtonShareSMS.setOnClickListener(new OnClickListener(){
			    @Override
				public void onClick(View v){
			    	if(resultHandler!=null)resultHandler.handleButtonPress(3);
					dialog.dismiss();
				}
			});
			Button dialogButtonCancel = (Button) dialog.findViewById(R.id.tcancel); // cancel button
			setFont(dialogButtonCancel);
			dialogButtonCancel.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v){
					dialog.dismiss();
				}
			});
			dialog.show();
    	}
    };
    
    /**
     * Builds the product popup: location calls handler button 5, while images and notes open
     * ProductImageGalleryActivity and AddCommentActivity, with CLEAR_TOP so an existing instance
     * is brought forward and the activities above it are closed.
     */
    private final View.OnClickListener myproduct = new View.OnClickListener(){
    	public void onClick(View view){
    		UsageTracker.trackingUsageforButton(appName, "My Product", utInfo);
    		final Dialog dialog= new Dialog(context,R.style.dialogBackgroundStyle);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.product_information_popup);
			setFont((TextView)dialog.findViewById(R.id.title_action_product_info)); // setting font for title
			TextView productlocation = (TextView) dialog.findViewById(R.id.id_productlocation); // product location
			setFont(productlocation);
			productlocation.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
					UsageTracker.trackingUsageforButton(appName, "Product Location", utInfo);		
			    	if(resultHandler!=null)resultHandler.handleButtonPress(5);
					dialog.dismiss();
				}
			});
			TextView productimage = (TextView) dialog.findViewById(R.id.id_productimage); // product images
			setFont(productimage);
			productimage.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v){
					UsageTracker.trackingUsageforButton(appName, "Product Images", utInfo);
					Intent productimageIntent=new Intent(Intent.ACTION_VIEW);
					productimageIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					productimageIntent.setClassName(HistoryViewActivity.this, ProductImageGalleryActivity.class.getName());
					startActivity(productimageIntent);
			        dialog.dismiss();
				}
			});
			TextView comment = (TextView) dialog.findViewById(R.id.id_comment); // product notes
			setFont(comment);
			comment.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v){
					UsageTracker.trackingUsageforButton(appName, "Product Notes", utInfo);
					Intent productcomment = new Intent(Intent.ACTION_VIEW);
					productcomment.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					productcomment.setClassName(HistoryViewActivity.this, AddCommentActivity.class.getName());
		    		startActivity(productcomment);
		    		dialog.dismiss();
				}
			});
			Button dialogButtonCancel = (Button) dialog.findViewById(R.id.tcancel); // cancel button
			setFont(dialogButtonCancel);
			dialogButtonCancel.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v){
					dialog.dismiss();
				}
			});
			dialog.show();
    	}
    };
    
    /**
     * Product documents and request contact map to handler button indexes 1 and 2.
     */
    private final View.OnClickListener productdocument=new View.OnClickListener(){
	    public void onClick(View view){
	    	UsageTracker.trackingUsageforButton(appName, "Product Document", utInfo);
	    	if(resultHandler!=null)resultHandler.handleButtonPress(1);
	    }
    };
    
    private final View.OnClickListener requestcontact=new View.OnClickListener(){
	    public void onClick(View view){
	    	UsageTracker.trackingUsageforButton(appName, "Request Contact", utInfo);
	    	if(resultHandler!=null)resultHandler.handleButtonPress(2);
	    }
    };   
    
    /**
     * The coordinates are stored as strings, so a null or non-numeric value makes parseDouble
     * throw before any lookup starts; the "network" provider name only labels the Location object.
     */
    private final View.OnClickListener contactservices=new View.OnClickListener(){
	    public void onClick(View view){
	    	UsageTracker.trackingUsageforButton(appName, "Contact Service", utInfo);
	    	Location loc = new Location("network");
	    	Log.i("LAT,LONG 2",show_history_item.getLatitude()+"_"+show_history_item.getLongitude());
	    	loc.setLatitude(Double.parseDouble(show_history_item.getLatitude()));
	    	loc.setLongitude(Double.parseDouble(show_history_item.getLongitude()));
	    	currentLocation(loc);
	    }
    };
    
    /**
     * Both paths end in updateProductFlag: online, through the geocoding task's onPostExecute;
     * offline, with the last saved "product_flag", which defaults to "US".
     */
    public void currentLocation(Location location){
    	if(isNetworkAvailable()){
			ReverseGeocodingTask grt = new ReverseGeocodingTask(this);
			grt.execute(location);
		}else{
			String country_code = prefs.getString("product_flag", "US");
    		updateProductFlag(country_code);
		}
    }
 	
	/**
	 * A connection that is still being set up already counts as available.
	 */
	private boolean isNetworkAvailable() {// check  whether data connection is available or not
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Activity.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
	}
    
    /**
     * Both keys are committed synchronously before ContactServicesActivity starts, so that
     * activity can read the country and "flag_type" set to "product".
     */
    public void updateProductFlag(String code){//update country flag
    	Log.i("HVA CC","+"+code+"+");
    	Editor editor = prefs.edit();
    	editor.putString("product_flag",code);
    	editor.putString("flag_type", "product");
    	editor.commit();
    	Intent flagIntent=new Intent(Intent.ACTION_VIEW);
		flagIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		flagIntent.setClassName(HistoryViewActivity.this, ContactServicesActivity.class.getName());
		startActivity(flagIntent);
    }
    
    /**
     * Finds the country code for the first geocoder match. Network errors are only logged; with no
     * country found, onPostExecute falls back as it does without network location.
     */
    private class ReverseGeocodingTask extends AsyncTask<Location, Void, Void> {//reverse geocodes the location to find its country
		Context mContext;
		
		public ReverseGeocodingTask(Context context) {
			super();
			mContext = context;
		}
		@Override
		protected Void doInBackground(Location... params) {
			Geocoder geocoder = new Geocoder(HistoryViewActivity.this,Locale.getDefault());
			Location loc = params[0];
			List<Address> addresses = null;
			Map<String, String> countries = new HashMap<String, String>();
			for (String countryCode : Locale.getISOCountries()) {
			    Locale l = new Locale("", countryCode);
			    countries.put(l.getDisplayCountry(), countryCode);
			}
			try {
				// Up to three matches are requested but only the first is used; an IOException is
				// only printed, leaving addresses null so the task returns without setting
				// country.
				addresses = geocoder.getFromLocation(loc.getLatitude(),loc.getLongitude(), 3);
				if (addresses != null) {
					addresses.size();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			if (addresses == null || addresses.size() == 0) {
				return null;
			}			
			// getCountryCode can return null, which onPostExecute treats like a missing country.
			country= addresses.get(0).getCountryCode();
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			// onPostExecute runs on the main thread after doInBackground has finished, so it sees
			// the country written there; the provider setting is a comma-separated list searched
			// for the substring "network".
			String s = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		    // The geocoded country is used only while network location is an allowed provider and
		    // the geocoder found a country. Otherwise the code falls back to "default_country", or "US" when that setting is
		    // "none" or missing.
		    if (s.contains("network") && country != null && !country.equals("")) {
		       updateProductFlag(country);
		    }else{
		    	country = prefs.getString("default_country", "none");
				if(country.equals("none")){
					country = "US";
				}
				updateProductFlag(country);
		    }
		}
	}
	
    /**
     * Composes a feedback email to the support address from resources, putting the device product
     * and model in both the subject and the body, and sends it through launchIntent so a missing
     * mail app shows an alert instead of crashing.
     */
    public final View.OnClickListener feedback=new View.OnClickListener(){
    	public void onClick(View view){
    		UsageTracker.trackingUsageforButton(appName, "Feedback", utInfo);
    		Intent intent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
    		
    		String deviceName = Build.PRODUCT;
    		String deviceModel = Build.MODEL;
       	    String subject="Feedback on "+getString(R.string.app_name)+" from "+deviceName+"/"+deviceModel;
       	    String body="Hello,  \n\n"; 
       	    body+="I am using "+deviceName+"/"+deviceModel+" in "+getString(R.string.app_name)+".";
       	    body+=" Here is my feedback regarding this application:";
    		String address = getString(R.string.mobile_app_support_email);
    		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
    		if (subject != null && subject.length() > 0) {
    			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
    		}
    		if (body != null && body.length() > 0) {
    			intent.putExtra(Intent.EXTRA_TEXT, body);
    		}
    		intent.setType("text/plain");
    		launchIntent(intent);
    	}
    };

    /**
     * A null intent is ignored; EXCLUDE_FROM_RECENTS keeps the launched activity out of the
     * recent-apps list.
     */
    void launchIntent(Intent intent) {//starts the intent, showing an alert if no activity can handle it
		if (intent != null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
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
    /**
     * Each bottom-bar listener reloads tracking info from prefs before tracking the tap; this one
     * opens the scanner.
     */
    private final View.OnClickListener scanBarcode=new View.OnClickListener(){
        public void onClick(View view){
        	UsageTrackingInformation utInfo = UsageTracker.getUsageTrackInformation(prefs);
    		UsageTracker.trackingUsageforButton(appName, "Scan", utInfo);
        	Intent menu_scan=new Intent(Intent.ACTION_VIEW);
			menu_scan.setClassName(HistoryViewActivity.this, CaptureActivity.class.getName());
			startActivity(menu_scan);
        }
    };
    /**
     * Opens the history list without CLEAR_TOP, unlike the Back key in onKeyDown.
     */
    private final View.OnClickListener history=new View.OnClickListener(){
        public void onClick(View view){
        	UsageTrackingInformation utInfo = UsageTracker.getUsageTrackInformation(prefs);
    		UsageTracker.trackingUsageforButton(appName, "History", utInfo);
        	Intent intent=new Intent(Intent.ACTION_VIEW);
			intent.setClassName(HistoryViewActivity.this, HistoryActivity.class.getName());
			startActivity(intent);
        }
    };
    /**
     * The settings icon and label open AuthenticationActivity.
     */
    private final View.OnClickListener authentication=new View.OnClickListener(){
        public void onClick(View view){
        	UsageTrackingInformation utInfo = UsageTracker.getUsageTrackInformation(prefs);
    		UsageTracker.trackingUsageforButton(appName, "Settings", utInfo);
        	Intent intent=new Intent(Intent.ACTION_VIEW);
			intent.setClassName(HistoryViewActivity.this, AuthenticationActivity.class.getName());
			startActivity(intent);
        }
    };
    


	/**
	 * Asks whether the item's image may be attached; either answer stores "1" or "0", so the share
	 * dialog stops asking, and then runs the email share through handler button 4.
	 */
	private void emailOption(){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        builder.setIcon(R.drawable.alert_dialog_icon);
        builder.setTitle(R.string.notice);
        builder.setMessage(R.string.dialog_email_attach_image);
        builder.setInverseBackgroundForced(true);
        builder.setPositiveButton(R.string.dialog_email_option_allow,new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog,int which){
            	updateEmailOption("1");
            	if(resultHandler!=null)resultHandler.handleButtonPress(4);
				onResume();
            }
        });
        builder.setNegativeButton(R.string.dialog_email_option_not_allow,new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog,int which){
                updateEmailOption("0");
                if(resultHandler!=null)resultHandler.handleButtonPress(4);
				onResume();
            }
        });
        builder.show();
    }

    /**
     * Any value other than "1" or "0" stores "2", which makes the share dialog ask again.
     */
    private void updateEmailOption(String option){
		Editor editor = prefs.edit();
		if(option.equals("1")){
			editor.putString("email_options", "1");
			editor.commit();
		}else if (option.equals("0")){
			editor.putString("email_options", "0");
			editor.commit();
		}else {
			editor.putString("email_options", "2");
			editor.commit();
		}
	}

	/**
	 * Each key is searched anywhere in the pair, in the order PN, SN, LT, LO, PL, and the value is
	 * everything after the first match's three-character key, e.g. "PN=ABC-1" shows "ABC-1";
	 * values are shown as written, without URL decoding.
	 */
	private void showProductField(String s){
		if(s.indexOf("PN=") >= 0){			
			content = (TextView)findViewById(R.id.txt_product);
			content.setText(s.substring(s.indexOf("PN=") + 3, s.length()));
			// The product name is also kept in a static field for other screens, and the gallery's
			// image selection is cleared so it does not carry over from an earlier product.
			HistoryActivity.PRODUCT_NAME=s.substring(s.indexOf("PN=") + 3, s.length());
			ProductImageGalleryActivity.SELECT_IMAGE_IDS_NAMES = ""; // reset the image gallery selection
		}else if(s.indexOf("SN=") >= 0){
			content = (TextView)findViewById(R.id.txt_snum);
			content.setText(s.substring(s.indexOf("SN=") + 3, s.length()));
		}else if(s.indexOf("LT=") >= 0){
			content = (TextView)findViewById(R.id.txt_lot);
			content.setText(s.substring(s.indexOf("LT=") + 3, s.length()));
		}else if(s.indexOf("LO=") >= 0){
			// LT and LO both fill the lot field, so whichever pair comes later in the query wins.
			content = (TextView)findViewById(R.id.txt_lot);
			content.setText(s.substring(s.indexOf("LO=") + 3, s.length()));
		}else if(s.indexOf("PL=") >= 0){
			content = (TextView)findViewById(R.id.txt_location);
			content.setText(s.substring(s.indexOf("PL=") + 3, s.length()));
		}
		setFont(content);
	}
	
	/**
	 * Back is consumed and reopens the history list with CLEAR_TOP instead of finishing this
	 * screen; every other key gets the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event){
	  	boolean returnValue=true;
	  	if (keyCode == KeyEvent.KEYCODE_BACK) {//back button returns to the history list
	  		Intent history=new Intent(Intent.ACTION_VIEW);
			history.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			history.setClassName(HistoryViewActivity.this, HistoryActivity.class.getName());
			startActivity(history);
	    } else{
	    	returnValue = super.onKeyDown(keyCode, event);
	    }
	    return returnValue;
	}
}
