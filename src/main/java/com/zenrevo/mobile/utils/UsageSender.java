package com.zenrevo.mobile.utils;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

public class UsageSender extends Thread {
	BufferedReader in = null;
	private final static int SLEEP_TIME = 60 * 10;

	public void run() {
		String readString;
		int j, size;

		while (true) {

			//TRACKER
			DataStorage dsTracker = new DataStorage(""
					+ Environment.getExternalStorageDirectory());
			if (dsTracker.hasHistoryData(".tracker")) {
				int chunk = 0, i = 0;
				chunk = dsTracker.getSavedDataVector().size();

				// check if size of list has reached the threshold
				if (chunk >= DataStorage.MAX_RECORDS) {
					// iterate upto the size of the files fetched from the
					// folder; always take the first remaining file

					j = 0;
					size = dsTracker.getSavedDataVector().size();
					while (j < size && i < size) {
						File currentFile = null;
						FileInputStream fileIS = null;

					
						try {
							currentFile = dsTracker.readNextFile(i);

							if (currentFile == null) {
								j++;
								continue;
							}
							fileIS = new FileInputStream(
									currentFile);
							BufferedReader buf = new BufferedReader(
									new InputStreamReader(fileIS));

							
							if ((readString = buf.readLine()) != null) {

								URL url = new URL(readString);

								in = new BufferedReader(new InputStreamReader(
										url.openStream()));

								String inputLine;
								while ((inputLine = in.readLine()) != null) {
								
									Log.i("ReturnFromTracker",inputLine);

								}
								// Close the streams

								buf.close();
								fileIS.close();
								currentFile.delete();// Will Delete the File
								in.close();
							}
						} catch (MalformedURLException e) {
							Log.i("send usage data failure:", "Can't connect to web server in this moment.");
							break; // break the loop
						} catch (IOException e) {
							// not sent: keep the file for a later round
							break;
						} catch (Exception e) {
							if (currentFile != null)
								currentFile.delete();//delete it, anyway
							// any other exceptions, ignore
						} finally {
							try {
								if (fileIS != null)
									fileIS.close();
							} catch (IOException e) {
							}
						}
						
						j++;
						try {
							sleep(1000 * 2);
						} catch (InterruptedException e) {
							// Do nothing
						}

					}
				}
			}


			try {
				sleep(SLEEP_TIME);
			} catch (InterruptedException e) {
				// Do nothing
			}

		}
	}
}
