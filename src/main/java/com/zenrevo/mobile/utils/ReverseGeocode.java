package com.zenrevo.mobile.utils;

import android.location.Address;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReverseGeocode {
	public static String getFromLocation(double lat, double lon,
			int maxResults) {
	    
		String url = "https://maps.googleapis.com/maps/api/geocode/json?latlng="+lat+","+lon+"&sensor=false";
		
		String returnAddressString ="";
		List<Address> matches = new ArrayList<Address>();
		HttpClient client = new DefaultHttpClient();
		
		Log.d("ReverseGeocode", url); 
		try {
	        HttpGet get = new HttpGet(url);
	        HttpResponse response = client.execute(get);
	        HttpEntity entity = response.getEntity();
	        BufferedReader br = new BufferedReader(new InputStreamReader(entity.getContent()));

	        
	        String buff = null;
	        while ((buff = br.readLine()) != null) {
	        	returnAddressString += buff;
	        }
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	    client.getConnectionManager().shutdown();

	    Log.d("ReverseGeocode", returnAddressString + " result(s)");

	    JSONArray array = null;
	    JSONObject object = null;
		try {
			object = new JSONObject(returnAddressString);
			array = object.getJSONArray("results");
		} catch (JSONException e) {
			
			Log.i("exception", "json");
		}

	    
	    
	    // Only a country read from the results is returned; "" when there is none.
	    returnAddressString = "";
	    if (array == null)
	        return returnAddressString;
	    Log.d("ReverseGeocode", array.length() + " result(s)");
	    for (int i=0; i<array.length() && i < maxResults; i++) {
	        Address temp = new Address(Locale.getDefault());
	        
			
			try {
				JSONObject jsl = array.getJSONObject(i);
				
				Log.i("jsl", jsl.toString());
				
			try {
				String f= jsl.getString("types");
				Log.i("jsl2", f);
			} catch (JSONException e) {
				
				e.printStackTrace();
			}

			
			
			try {
				String s= jsl.getString("formatted_address");
				Log.i("jsl3", s);
				
				// keep the last comma-separated part (the country)
				returnAddressString = s.substring(s.lastIndexOf(",") + 1, s.length());
				returnAddressString = returnAddressString.trim();
				
				Log.i("RESULTS", returnAddressString);
			} catch (JSONException e) {
				
				e.printStackTrace();
			}
			
			try {
				String sf= jsl.getString("address_components");
				Log.i("jsl4", sf);
			} catch (JSONException e) {
				
				e.printStackTrace();
			}

			} catch (JSONException e) {
				
				e.printStackTrace();
			}
	        
	    }
	    
	    return returnAddressString;
	}
}
