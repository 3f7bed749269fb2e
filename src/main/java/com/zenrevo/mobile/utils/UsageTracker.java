/*
 * Builds usage-tracking records and stores them through DataStorage. At class load a device id is
 * read from a stored "devuid" file. Failing that, it is made from a timestamp plus a random number
 * and written out. getUsageTrackInformation gathers the device model, user details from
 * preferences, the current time, location and locale into a UsageTrackingInformation. The two
 * tracking methods turn such values into one $-separated record via getParmsList, prefix it with a
 * tracking URL and write it to a "tracker" file on a background thread.
 */
package com.zenrevo.mobile.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zenrevo.mobile.data.UsageTrackingInformation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class UsageTracker {
    /**
     * These three fields are only held for callers through the getters and setters at the end. The
     * tracking methods take their own parameters, and their appName parameter shadows this field.
     */
    public static String appName;
    public static SharedPreferences prefs;
    public static UsageTrackingInformation utInfo;
    static Random random = new Random();
    /**
     * Evaluated once at class load, so sDateTime is the load time as 14 digits and is reused by
     * both id-generation branches below.
     */
    static Format formatter = new SimpleDateFormat("yyyyMMddHHmmss");
    static Date date = new Date();
    static String sDateTime = formatter.format(date);
    /**
     * Assigned only by the static block below; getParmsList starts every record with this value.
     */
    static String DEVICE_UID;
    static {
        if(DEVICE_UID == null ||DEVICE_UID.equals("")){
            DataStorage ds = new DataStorage(Environment
                    .getExternalStorageDirectory() + "");
            // A stored id is reused, so the device keeps the same id across runs instead of
            // getting a new random one.
            if (ds.hasHistoryData("devuid")) {
                File current = ds.readNextFile(0);
                // If history exists but no file comes back, a new id is generated and written, the
                // same as when there is no history at all.
                if (current == null) {
                    // Fourteen timestamp digits plus 1 to 9 random digits give 15 to 23 chars, so
                    // zeros are always appended on the right. For example, a random value of 12345
                    // gives 19 chars plus 5 zeros to reach 24.
                    DEVICE_UID = paddingString(sDateTime
                            + Integer.toString(random.nextInt(1000000000)), 24,
                            '0', false);
                    DataStorage.writeTrackFileToLocal("devuid", DEVICE_UID);
                } else {

                    try {
                        FileInputStream fileIS = new FileInputStream(current);
                        BufferedReader buf = new BufferedReader(
                                new InputStreamReader(fileIS));

                        // Only the first line of the file is taken as the id; an empty file leaves
                        // DEVICE_UID unset.
                        String device_uid = buf.readLine();
                        if (device_uid != null) {
                            DEVICE_UID = device_uid;
                        }
                        buf.close();
                        fileIS.close();
                    } catch (Exception e) {
                        // On any read error the stored file is deleted and DEVICE_UID stays unset
                        // for this process.
                        if (current != null) {
                            current.delete();
                        }

                    }

                }

            } else {
                DEVICE_UID = paddingString(sDateTime
                        + Integer.toString(random.nextInt(1000000000)), 24,
                        '0', false);
                DataStorage.writeTrackFileToLocal("devuid", DEVICE_UID);
            }
        }
    }

    /**
     * Each call starts its own thread, so records from calls made close together may be written in
     * any order. All twelve values are concatenated as text, and a null one appears as "null".
     */
    public static void trackingUsage(final String category, final String url, final String scannedDt,
                                     final String appName, final String deviceTypeModel, final String userName,
                                     final String userPhone, final String userEmail, final String longitude, final String latitude,
                                     final String language, final String country ) {
        Runnable checkTracker = new Runnable() {

            @Override
            public void run() {

                String parmList = getParmsList(category,url,scannedDt,appName,deviceTypeModel,userName,
                        userPhone,userEmail,longitude,latitude,language,country);
                Log.i("--------saving string",category);
                // getParmsList has already replaced spaces, so this replace changes nothing
                // further. The full URL is what gets stored under the "tracker" name.
                parmList = "http://qr.vendor.example/Mobile/UsageTracking.aspx?PARMS="+parmList.replace(" ","_");
                DataStorage.writeTrackFileToLocal("tracker", parmList);
            }
        };
        new Thread(checkTracker).start();
    }

    /**
     * Follows the same flow as trackingUsage, but takes the scan time, user, location and locale
     * from utInfo and passes category as both category and url. A name such as "Scan" therefore
     * fails the http checks and lands in the Button-Clicked branch, giving "$Button-Clicked$Scan".
     */
    public static void trackingUsageforButton(final String appName, final String category,
                                              final UsageTrackingInformation utInfo) {
        Runnable checkTracker = new Runnable() {

            @Override
            public void run() {

                String parmList = getParmsList(category,category,utInfo.getScannedDatetime(),appName,
                        utInfo.getDeviceModel(),utInfo.getUsername(),utInfo.getUserPhone(),utInfo.getUserEmail(),
                        utInfo.getLongitude(),utInfo.getLatitude(),utInfo.getLangCode(),utInfo.getCountry());
                Log.i("--------saving string",category);
                parmList = "http://qr.vendor.example/Mobile/UsageTracking.aspx?PARMS="+parmList.replace(" ","_");
                DataStorage.writeTrackFileToLocal("tracker", parmList);
            }
        };
        new Thread(checkTracker).start();
    }

    private static String getParmsList(String category, String url, String scannedDt, String appName, String deviceModel, String userName, String userPhone, String userEmail, String longitude, String latitude, String language, String country) {
        String returnString = "";

        // A null appName is replaced by a fixed default name, so the last field is never "null".
        if(appName ==null){
            appName = "VendorService";
        }
        returnString = DEVICE_UID;
        if(url.indexOf("http://")==0 && url.indexOf("pi.aspx")>0){
            String[] sArray = url.split("&");
            String prodNum  ="";
            for(String x :sArray){
                prodNum = getProductNumber(x);
                if(!"".equals(prodNum))
                    break;
            }

            returnString = returnString+"$Product$";
            returnString = returnString+ prodNum;
        } else if(url.indexOf("http://")==0 && url.indexOf("pi.aspx")==-1){
            if(url.indexOf("http://")==0 && url.indexOf("vendor.example")>0){
                returnString = returnString+"$WebSite$";
                returnString = returnString+ url.substring(url.indexOf(":")+3);
            } else {
                returnString = returnString+"$WebSite$"+"None Vendor URL";
            }

        } else if(category.equals("ADDRESSBOOK")){
            returnString = returnString+"$vCard$"+"vCard";
        } else if(category.equals("CALENDAR")){
            // Keeps only the text of url before its first comma; a url with no comma is kept
            // whole.
            returnString = returnString+"$vEvent$"+url.split(",", 2)[0];
        } else if(category.equals("Scan")|| category.equals("History")|| category.equals("Settings")|| category.equals("ProductDetails")
                || category.equals("ContactMe")|| category.equals("ShareViaEmail")|| category.equals("SendHistoryData")|| category.equals("SendFeedback")
                || category.equals("ClearHistoryData")	|| category.equals("ShareViaSMS")){
            returnString = returnString+"$Button-Clicked$"+category;
        } else {
            returnString = returnString+"$Other$"+"Text Content";
        }
        // The ten fields follow in this order: time, name, phone, email, model, longitude,
        // latitude, language, country, app. A record therefore looks like
        // UID$Kind$detail$time$…$app, with twelve $ separators.
        returnString = returnString+"$"+ scannedDt;
        returnString = returnString+"$"+ userName;
        returnString = returnString+"$"+ userPhone;
        returnString = returnString+"$"+ userEmail;
        returnString = returnString+"$"+ deviceModel;
        returnString = returnString+"$"+ longitude;
        returnString = returnString+"$"+ latitude;
        returnString = returnString+"$"+ language;
        returnString = returnString+"$"+ country;
        returnString = returnString+"$"+ appName;
        // Spaces anywhere, including inside user-entered values, become underscores, so the record
        // has no spaces when put into the query string.
        returnString = returnString.replace(" ","_");

        return returnString;
    }

    /**
     * Returns s unchanged when it is null or already n or more chars long. Otherwise it adds n
     * minus length copies of c on the chosen side, so ("7", 3, '0', true) gives "007".
     */
    static String paddingString(String s, int n, char c, boolean paddingLeft) {
        if (s == null)
            return s;
        int add = n - s.length();
        if(add <= 0)
            return s;
        StringBuffer str = new StringBuffer(s);
        char[] ch = new char[add];
        Arrays.fill(ch, c);
        if(paddingLeft)
            str.insert(0, ch);
        else
            str.append(ch);
        return str.toString();
    }
    // Extracts the product number following "PN=", or "" if absent
    private static String getProductNumber(String s){
        String returnString ="";
        if(s.indexOf("PN=")>=0)
            returnString = s.substring(s.indexOf("PN=")+3, s.length());
        return returnString;
    }
    /**
     * Builds a fresh snapshot on each call. The "deviceuid" preference is only logged, never
     * stored in the result, and the application name is left unset.
     */
    public static UsageTrackingInformation getUsageTrackInformation(
            Context context) {
        UsageTrackingInformation utInfo = new UsageTrackingInformation();

        // Geting location information
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        // Element 0 is taken as longitude and element 1 as latitude; each stays "U" when missing
        // or empty.
        String[] location = DataStorage.getLocation();

        // Getting Values from Shared preferences
        String deviceUID = prefs
                .getString("deviceuid", "NA");
        // The model string joins the device model and OS release, such as MODEL_Android_RELEASE;
        // it is the same on every call for one device.
        String deviceTypeModel = Build.MODEL + "_Android_"
                + Build.VERSION.RELEASE;
        String userName = prefs.getString("cusername", "NA");
        String userPhone = prefs.getString("phonenumber","NA");
        String userEmail = prefs.getString("email","NA");

        // Getting Scanned datetime
        Format formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        String sDateTime = formatter.format(date);

        // Getting Longitude and Latitude
        String longitude = "U";
        String latitude = "U";

        // Getting Language and Country Code
        String language = "en";
        String country = "US";
        // The locale values replace the "en"/"US" defaults whenever they are non-null.
        String langC = Locale.getDefault().getLanguage();
        String countryC = Locale.getDefault().getCountry();
        if(langC != null) {
            language = langC;
        }
        if(countryC != null) {
            country = countryC;
        }

        if(location != null && !(location[0].equals(""))) {
            longitude = location[0];
        }
        if(location !=null && location.length > 1 &&!(location[1].equals(""))) {
            latitude = location[1];
        }

        Log.i("Device UID",deviceUID);
        Log.i("Device Model",deviceTypeModel);
        Log.i("Scanned Datetime",sDateTime);
        // Only whether a coordinate is known is logged, not its value.
        Log.i("longitude",longitude.equals("U") ? "unknown" : "known");
        Log.i("latitude",latitude.equals("U") ? "unknown" : "known");

        utInfo.setDeviceModel(deviceTypeModel);
        utInfo.setScannedDatetime(sDateTime);
        utInfo.setUsername(userName);
        utInfo.setUserPhone(userPhone);
        utInfo.setUserEmail(userEmail);
        utInfo.setLongitude(longitude);
        utInfo.setLatitude(latitude);
        utInfo.setLangCode(language);
        utInfo.setCountry(country);
        return utInfo;
    }

    /**
     * Identical to the Context overload, except the caller supplies the preferences instead of the
     * Context's default preferences.
     */
    public static UsageTrackingInformation getUsageTrackInformation(
            SharedPreferences prefs) {
        UsageTrackingInformation utInfo = new UsageTrackingInformation();

        // Geting location information
        String[] location = DataStorage.getLocation();

        // Getting Values from Shared preferences
        String deviceUID = prefs.getString("deviceuid", "NA");
        String deviceTypeModel = Build.MODEL + "_Android_"
                + Build.VERSION.RELEASE;
        String userName = prefs.getString("cusername", "NA");
        String userPhone = prefs.getString("phonenumber","NA");
        String userEmail = prefs.getString("email","NA");

        // Getting Scanned datetime
        Format formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        String sDateTime = formatter.format(date);

        // Getting Longitude and Latitude
        String longitude = "U";
        String latitude = "U";

        // Getting Language and Country Code
        String language = "en";
        String country = "US";
        String langC = Locale.getDefault().getLanguage();
        String countryC = Locale.getDefault().getCountry();
        if(langC != null) {
            language = langC;
        }
        if(countryC != null) {
            country = countryC;
        }

        if(location != null && !(location[0].equals(""))) {
            longitude = location[0];
        }
        if(location !=null && location.length > 1 &&!(location[1].equals(""))) {
            latitude = location[1];
        }

        Log.i("Device UID",deviceUID);
        Log.i("Device Model",deviceTypeModel);
        Log.i("Scanned Datetime",sDateTime);
        Log.i("longitude",longitude.equals("U") ? "unknown" : "known");
        Log.i("latitude",latitude.equals("U") ? "unknown" : "known");

        utInfo.setDeviceModel(deviceTypeModel);
        utInfo.setScannedDatetime(sDateTime);
        utInfo.setUsername(userName);
        utInfo.setUserPhone(userPhone);
        utInfo.setUserEmail(userEmail);
        utInfo.setLongitude(longitude);
        utInfo.setLatitude(latitude);
        utInfo.setLangCode(language);
        utInfo.setCountry(country);
        return utInfo;
    }
    public static String getCurrentDT(){
        // Creating a formatter per call means no SimpleDateFormat, which is not thread-safe, is
        // shared. The pattern matches the scanned-datetime field.
        Format formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        String sCurrentDT = formatter.format(date);
        return sCurrentDT;
    }


    public static String getApplicationName() {
        return appName;
    }

    public static void setApplicationName(String applicationName) {
        appName = applicationName;
    }

    /**
     * prefs and utInfo are plain static slots. They are null until the matching setter is called,
     * and the last call to each setter wins.
     */
    public static SharedPreferences getSharedPreferences() {
        return prefs;
    }
    public static void setSharedPreferences(SharedPreferences sPrefs) {
        prefs = sPrefs;
    }
    public static UsageTrackingInformation getUsageTrackingInformation() {
        return utInfo;
    }
    public static void setUsageTrackingInformation(UsageTrackingInformation uti) {
        utInfo = uti;
    }

}
