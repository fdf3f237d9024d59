/*
 * When its view is clicked, it dismisses the activity's managed dialog with id 1.
 */
package se.lorrovio.android.mlg.main;

import android.view.View;

final class DialogOneClickListener implements View.OnClickListener {
	private MakeLookGood activity;
	DialogOneClickListener(MakeLookGood activity) {
		super();
		this.activity = activity;
	}
	public final void onClick(View v) {		
		activity.dismissDialog(1);
	}
}
