/*
 * Shows a one-button alert on the given context; the error variant uses the R.string.error title.
 * Each call builds and shows a new dialog.
 */
package com.lanrevel.magcast.helpers;

import android.app.AlertDialog;
import android.content.Context;

import com.altaren.bcdjbfdigbffei.R;

public class MCAlertDialog {

	public static void showErrorWithText(String text, Context context) {
		showAlert(context.getString(R.string.error), text, context);
	}

	public static void showAlert(String title, String message, Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		// A null listener means the OK button only dismisses the dialog.
		builder.setPositiveButton(context.getString(R.string.ok), null);

		AlertDialog alert = builder.create();
		alert.show();
	}
}
