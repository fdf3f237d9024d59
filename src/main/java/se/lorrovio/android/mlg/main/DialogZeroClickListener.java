/*
 * When its view is clicked, it dismisses the activity's managed dialog with id 0.
 */
package se.lorrovio.android.mlg.main;

import android.view.View;

final class DialogZeroClickListener implements View.OnClickListener {
	private MakeLookGood activity;
	DialogZeroClickListener(MakeLookGood activity) {
		super();
		this.activity = activity;
	}
	public final void onClick(View v) {
		activity.dismissDialog(0);
	}
}
