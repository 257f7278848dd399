package au.com.telvito.presentation.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import au.com.telvito.R;

import app.base.BaseActivity;

/**
 * Shown when the user starts a test drive while the gps fix is weak
 * 
 */
public class ActivityWeakGps extends BaseActivity {

	/**
	 * RESULT_OK is returned only through the continue button. Leaving by back keeps the default
	 * RESULT_CANCELED.
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_view_startdrive_starthint);

		findViewById(R.id.continue_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setResult(RESULT_OK, new Intent());
				finish();
			}
		});
	}
}
