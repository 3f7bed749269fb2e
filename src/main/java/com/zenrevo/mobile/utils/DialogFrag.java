package com.zenrevo.mobile.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class DialogFrag extends DialogFragment {
	AlertDialog.Builder builder;
	SharedPreferences prefs;

	public void onAttach() {
		prefs = getActivity().getSharedPreferences("preferences",
				Context.MODE_PRIVATE);
	}

	public static DialogFrag newInst(String title) {
		DialogFrag dialogFragment = new DialogFrag();
		Bundle args = new Bundle();
		args.putString("title", title);
		dialogFragment.setArguments(args);

		return dialogFragment;

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		prefs = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
		builder = new AlertDialog.Builder(getActivity());

		builder.setMessage("Warning, Location Services are not enabled")
				.setPositiveButton("Enable Now",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								setNetCheckStatus("done");
								Intent gpsOptionsIntent = new Intent(
										android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								startActivity(gpsOptionsIntent);

							}
						})
				.setNegativeButton("Not Now",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								setNetCheckStatus("done");

							}
						});
		// Create the AlertDialog object and return it
		return builder.create();
	}

	public void setNetCheckStatus(String userVar) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("net_check_status", userVar);
		editor.commit();
	}

}
