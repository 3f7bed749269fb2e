package com.zenrevo.mobile.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.zenrevo.mobile.service.gui.ContactServicesActivity;
import com.zenrevo.mobile.service.gui.HistoryActivity;

// Dialog that cannot be cancelled
public class InternetFrag extends DialogFragment {
	AlertDialog.Builder builder;
	SharedPreferences prefs;

	public void onAttach() {
		prefs = getActivity().getSharedPreferences("preferences",
				Context.MODE_PRIVATE);

	}

	public static InternetFrag newInst(String title) {
		InternetFrag dialogFragment = new InternetFrag();
		Bundle args = new Bundle();
		args.putString("title", title);
		dialogFragment.setArguments(args);
		dialogFragment.setCancelable(false);
		return dialogFragment;

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		prefs = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
		builder = new AlertDialog.Builder(getActivity());

		builder.setMessage("Warning, Network Cannot Be Found")
				.setPositiveButton("Enable Now",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								setInternetFlag();

								Intent wifiOptionsIntent = new Intent(
										android.provider.Settings.ACTION_WIFI_SETTINGS);
								startActivity(wifiOptionsIntent);

							}
						})
				.setNegativeButton("Exit",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								Intent history = new Intent(Intent.ACTION_VIEW);
								history.setClassName(getActivity(),
										HistoryActivity.class.getName());
								startActivity(history);

							}
						});
		// Create the AlertDialog object and return it
		return builder.create();
	}

	public void setInternetFlag() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("internet_reset", "true");
		editor.commit();
		// Go back to the contact services screen
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClassName(getActivity(), ContactServicesActivity.class.getName());
		startActivity(intent);

	}

}
