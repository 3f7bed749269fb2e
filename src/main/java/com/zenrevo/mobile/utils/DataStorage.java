package com.zenrevo.mobile.utils;

import android.location.Location;
import android.os.Environment;
import android.util.Log;

import com.zenrevo.mobile.service.gui.SplashScreen;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Vector;

public class DataStorage {
	protected File path;

	protected File file;

	protected File currentFile = null;

	protected String dir = "/sdcard/ABBService/";

	private String[] fList = null;

	private Vector<File> tList = null;

	public static String LOCAL_PATH = Environment
			.getExternalStorageDirectory() + "";

	public static int MAX_RECORDS = 10;

	public Vector<File> getSavedDataVector() {
		return this.tList;
	}

	public void setSavedDataVector(Vector<File> v) {
		this.tList = v;
	}

	public DataStorage(String dir) {
		this.path = new File(dir);
		this.dir = dir;
		if (!this.path.isDirectory() ) {
			this.path.mkdirs();
		}
	}

	public boolean hasHistoryData(String lastReadName) {
		return hasHistoryData(lastReadName, false);
	}

	public boolean hasHistoryData(String lastReadName,
			boolean isCheckHistoryData) {
		boolean result = false;
		if (lastReadName == null) {
			fList = path.list(new FilenameFilter() {

				@Override
				public boolean accept(File d, String name) {// select files
															// by their
															// extension

					return name.endsWith(".phone");
				}

			});
		} else {

			fList = path.list(new FilenameFilter() {

				@Override
				public boolean accept(File d, String name) {// select files
															// by their
															// suffix
					return name.endsWith(lastReadName);
				}

			});
		}
		if (fList != null) {
			SortClass v[] = new SortClass[fList.length];

			int k = 0;
			int count = 0;
			for (int i = 0; i < v.length; i++) {
				try {
					File tempFile = new File(path.getAbsolutePath()
							+ File.separator + fList[i]);
					if (tempFile != null) {
						v[k] = new SortClass(tempFile);
						k++;
					}

				} catch (Exception e) {
				}
			}
			Arrays.sort(v);
			tList = new Vector<File>(v.length);
			k = 0;
			count = 0;
			// collect the sorted files, up to MAX_RECORDS unless the whole history is checked
			for (int i = 0; i < v.length; i++) {
				try {
					File tempFile = v[i].getFile();
					if (tempFile != null) {
						tList.add(k, tempFile);
						count++;
						k++;
					}
				} catch (Exception e) {
				}

				if (!isCheckHistoryData) {
					if (count == MAX_RECORDS) {
						break;
					}
				}

			}
			if (count > 0) {
				result = true;
			}

		}
		return result;
	}

	public File readNextFile(int i) {

		File temp = null;
		try {
			temp = tList.remove(i);
			currentFile = temp;
		} catch (Exception e) {

		}
		return temp;
	}

	// Orders files by last modification time, oldest first
	private class SortClass implements Comparable<Object> {
		File file1 = null;

		long lastModified;

		public SortClass(File file) {
			if (file == null) {
				lastModified = 0;
			} else {
				lastModified = file.lastModified();
				file1 = file;
			}
		}

		public File getFile() {
			return file1;
		}

		@Override
		public int compareTo(Object o) {
			int flag = 1;
			SortClass k = (SortClass) o;
			if (k.getFile() != null) {
				if (lastModified < k.lastModified) {
					flag = -1;
				} else if (lastModified > k.lastModified) {
					flag = 1;
				} else {
					flag = 0;
				}
			}
			return flag;

		}
	}

	public void cleanHistory() {
		// List the files in the local service folder

		File[] listOfFiles = path.listFiles();

		for (int i = 0; listOfFiles != null && i < listOfFiles.length; i++) {
			if (listOfFiles[i].isFile()) {
				File file = listOfFiles[i];
				if (file.getName().endsWith(".phone")
						|| file.getName().endsWith(".url")
						|| file.getName().endsWith(".email")) {
					// delete history files of the known types
					Log.i("clean file-----> ", file.getName());
					file.delete();
				}
			}
		}
	}

	public static void writeTrackFileToLocal(String path, String content) {

		path = LOCAL_PATH.trim() + "/" + System.currentTimeMillis() + "."
				+ path;
		BufferedWriter out = null;

		try {
			File file = new File(path);
			out = new BufferedWriter(new FileWriter(file));
			out.write(content);
			out.close();
		} catch (IOException e) {

			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e1) {
			}

			Log.e("save track data. err: ", e.getMessage());
		}

	}


	public static void writeLocationToLocal(String path, Location loc) {

		path = LOCAL_PATH.trim() + "/" + System.currentTimeMillis() + "."
				+ path;
		BufferedWriter out = null;

		if (loc != null) {

			double longitude = loc.getLongitude();
			double latitude = loc.getLatitude();

			String lon = Double.toString(longitude);
			String lat = Double.toString(latitude);
			SplashScreen.LAT = lat;
			SplashScreen.LON = lon;
			try {
				File file = new File(path);
				out = new BufferedWriter(new FileWriter(file));
				out.write(lon + "X" + lat);
				out.close();
			} catch (IOException e) {

				try {
					if (out != null) {
						out.close();
					}
				} catch (IOException e1) {
				}

				Log.e("save track data. err: ", e.getMessage());
			}

		}

	}

	/**
	 * Update the current location
	 */
	public static void CreateOrUpdateLocation(Location loc) {

		// delete old location file
		DataStorage dsLocation = new DataStorage(""
				+ Environment.getExternalStorageDirectory());
		if (dsLocation.hasHistoryData("curLocation")) {

			File currentLoc = dsLocation.readNextFile(0);
			currentLoc.delete();
		}

		writeLocationToLocal("curLocation", loc);

	}

	/**
	 * Get the current location
	 */
	public static String[] getLocation() {
		String[] sLocation;
		String sLoc = "";

		DataStorage dsLocation = new DataStorage(""
				+ Environment.getExternalStorageDirectory());
		if (dsLocation.hasHistoryData("curLocation")) {

			File currentLoc = dsLocation.readNextFile(0);

			if (currentLoc != null) {
				FileInputStream fileIS = null;
				try {
					fileIS = new FileInputStream(currentLoc);
					BufferedReader buf = new BufferedReader(
							new InputStreamReader(fileIS));
					String readString = buf.readLine();
					if (readString != null) {
						sLoc = readString;

					}

					buf.close();
					fileIS.close();
				} catch (Exception e) {
					try {
						if (fileIS != null) {
							fileIS.close();
						}
					} catch (IOException e1) {
					}
					if (currentLoc != null) {
						currentLoc.delete();
					}
				}
			}
		}
		sLocation = sLoc.split("X");
		return sLocation;
	}

	/**
	 * Get the longitude of the current location
	 */
	public static String getLongitude() {
		String sLongitude = "U";

		if (DataStorage.getLocation() != null) {
			if (DataStorage.getLocation()[0] != null
					&& !DataStorage.getLocation()[0].equals("")) {
				sLongitude = DataStorage.getLocation()[0];
			}
		}

		return sLongitude;

	}

	public static String getLatitude() {
		String sLatitude = "U";
		if (DataStorage.getLocation() != null
				&& DataStorage.getLocation().length > 1) {
			if (DataStorage.getLocation()[1] != null) {
				sLatitude = DataStorage.getLocation()[1];
			}
		}

		return sLatitude;

	}

}
