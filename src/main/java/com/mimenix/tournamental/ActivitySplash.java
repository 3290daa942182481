package com.mimenix.tournamental;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The launcher: shows the app's name, restores the saved state unless started with
 * "DontLoadPrefs", then opens the main screen.
 */
public class ActivitySplash extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView textViewName = new TextView(this);
		textViewName.setText(R.string.app_name);
		textViewName.setGravity(Gravity.CENTER);
		setContentView(textViewName);

		if (!getIntent().getBooleanExtra("DontLoadPrefs", false))
			((ApplicationGlobals) getApplicationContext()).loadPrefs();

		startActivity(new Intent(this, ActivityMainNavigationDrawer.class));
		finish();
	}
}
