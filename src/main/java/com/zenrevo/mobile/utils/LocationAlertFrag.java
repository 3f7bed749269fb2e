package com.zenrevo.mobile.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;

import com.zenrevo.mobile.service.gui.ContactServicesActivity;

public class LocationAlertFrag extends DialogFragment {
	SharedPreferences prefs = PreferenceManager
			.getDefaultSharedPreferences(ContactServicesActivity.phoneList
					.getContext());
	String chosenNum = "";

	public static LocationAlertFrag newInst(String title, String intN,
			String locN) {
		LocationAlertFrag dialogFragment = new LocationAlertFrag();
		Bundle args = new Bundle();
		args.putString("title", title);
		dialogFragment.setArguments(args);
		args.putString("intNum", intN);
		args.putString("localNum", locN);
		return dialogFragment;

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		final String localNum = this.getArguments().getString("localNum");
		final String intNum = this.getArguments().getString("intNum");
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setMessage(
				"Device location unknown, please select phone number to dial.")
				.setPositiveButton("Local: " + localNum,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								updatePhoneType(localNum);
								chosenNum = localNum;

							}
						})
				.setNegativeButton(
						"International: " + intNum,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								updatePhoneType(intNum);
								chosenNum = intNum;

							}
						});
		// Create the AlertDialog object and return it
		return builder.create();
	}

	public void onDetach() {
		super.onDetach();

		if (!"".equals(chosenNum))
			ContactServicesActivity.dialPhone(chosenNum);
	}

	public void updatePhoneType(String userVar) {

		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("Phone", userVar);
		editor.commit();

	}

	public String getChosenNum() {
		return this.chosenNum;
	}

}
