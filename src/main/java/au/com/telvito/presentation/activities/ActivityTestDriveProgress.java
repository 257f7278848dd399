/*
 * Shows the elapsed time, distance and average speed of the drive held by DriveTracker.instance. A
 * self-reposting ProgressTicker refreshes them once a second. onCreate draws once and then posts
 * the first tick; onDestroy removes any pending tick. The finish button opens a confirmation
 * dialog. On OK, a queryDrives request checks that the drive still has status 1, then either opens
 * the end-drive screen or clears the session and reports that the drive is gone.
 */
package au.com.telvito.presentation.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import au.com.telvito.App;
import au.com.telvito.R;

import app.base.BaseActivity;
import app.core.DriveInfo;
import app.core.DriveTracker;
import app.core.UserProfile;
import app.network.ApiRequest;
import app.util.ApiEnvironments;
import app.util.AppUtils;
import app.util.DebugLog;
import app.util.DriveBundles;
import app.util.UnitsPreference;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the progress of the running test drive.
 * 
 * The display is refreshed every second through handler.postDelayed() calls,
 * so the updates run on the main thread.
 * 
 */
public class ActivityTestDriveProgress extends BaseActivity implements View.OnClickListener, DialogInterface.OnClickListener {
	public static final String TAG = ActivityTestDriveProgress.class.getName();

	/**
	 * Created in the constructor, so its Handler binds to the Looper of the thread that builds the
	 * activity.
	 */
	public ProgressTicker progressTicker;
	/**
	 * Kept so onPause can dismiss it. After returning, the user has to tap finish again.
	 */
	public AlertDialog finishDialog = null;

	public ActivityTestDriveProgress() {
		super();

		this.progressTicker = new ProgressTicker();
	}

	@Override
	public void onClick(View view) {
		// %x prints the view id in hexadecimal.
		DebugLog.logDebugFormat(TAG, "View %x onClicked", view.getId());

		switch (view.getId()) {
			case R.id.testdrive_progress_finish_btn:
				// This activity listens to both buttons, and only BUTTON_POSITIVE acts, so Cancel
				// just closes the dialog.
				this.finishDialog = new AlertDialog.Builder(this).setTitle(R.string.testdrive_progress_dialog_title).setMessage(R.string.testdrive_progress_dialog_prompt).setPositiveButton(R.string.ok, this)
						.setNegativeButton(R.string.cancel, this).create();
				this.finishDialog.show();
				break;

			case R.id.actionbar_left_btn:
				finish();
				break;
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		this.screenName = "Test Drive in Progress";

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_testdrive_progress);

		findViewById(R.id.testdrive_progress_finish_btn).setOnClickListener(this);
		findViewById(R.id.actionbar_left_btn).setOnClickListener(this);
		((TextView) findViewById(R.id.actionbar_title)).setText(R.string.testdrive_progress_title);

		// prevents flashing
		refreshProgress();

		// start ticking our UI
		ProgressTicker ticker = this.progressTicker;
		// Checking pendingStart keeps a second loop from being posted. Once it is cleared, run()
		// reposts itself every 1000 ms.
		if (ticker.pendingStart) {
			ticker.handler.postDelayed(ticker, 1000L);
			ticker.pendingStart = false;
		}
	}

	@Override
	public final void onPause() {
		super.onPause();

		if (this.finishDialog != null)
			this.finishDialog.dismiss();
	}

	@Override
	public final void onDestroy() {
		// The ticker reposts itself, so it is stopped when the screen goes.
		progressTicker.handler.removeCallbacks(progressTicker);
		super.onDestroy();
	}

	public final class ProgressTicker implements Runnable {
		public Handler handler;
		/**
		 * True until onCreate posts the first tick. run() reposts only while this is false, so the
		 * loop never starts by itself.
		 */
		public boolean pendingStart = true;

		public ProgressTicker() {
			this.handler = new Handler();
		}

		@Override
		public void run() {
			refreshProgress();

			// recurse
			if (!this.pendingStart)
				this.handler.postDelayed(this, 1000L);
		}
	}

	public final void refreshProgress() {
		DriveTracker tracker = DriveTracker.instance;
		// With no tracker nothing is updated, but the ticker keeps running.
		if (tracker == null)
			return;

		Date now = new Date();
		// Whole seconds since the tracker started. Integer division drops the remainder, so 65,900
		// ms shows as 65.
		long elapsed = (now.getTime() - tracker.startTime) / 1000L;

		AppUtils.setTextViewText(this, R.id.testdrive_progress_time, AppUtils.formatDuration(elapsed));
		// While the tracker is not tracking, -1 is passed in place of the distance. Units are read
		// on every tick, so a unit change shows within a second.
		AppUtils.setTextViewText(this, R.id.testdrive_progress_distance, AppUtils.formatDistance(!tracker.tracking ? -1.0F : tracker.distanceTravelled, UnitsPreference.isMetricUnits() ? "km" : "miles"));
		AppUtils.setTextViewText(this, R.id.testdrive_progress_average_speed, AppUtils.formatDistance(tracker.averageSpeed(), UnitsPreference.isMetricUnits() ? "km/h" : "mph"));
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == AlertDialog.BUTTON_POSITIVE) {

			// Final so the later callback uses this tracker's drive id, even if
			// DriveTracker.instance has changed by then.
			final DriveTracker tracker = DriveTracker.instance;
			if (tracker == null)
				return;

			HashMap<String, Object> args = new HashMap<String, Object>();
			args.put("numDrives", 1);
			// The drive is looked up by the tracker's driveId, and only the first result is
			// used.
			args.put("idDrive", tracker.driveId);

			final Activity activity = this;

			UserProfile user = UserProfile.loadLoggedInUser();

			new ApiRequest("queryDrives", ApiEnvironments.getBaseUrl(), args, user, tracker.dealershipId).execute(new ApiRequest.ApiCallback2(this) {

				@Override
				public void onSuccess(JSONObject response) {
					super.onSuccess(response);

					// find the drive
					DriveInfo drive = null;
					JSONArray driveArray = AppUtils.optJSONArray(response, "results");
					if (driveArray != null) {
						ArrayList<DriveInfo> drives = DriveInfo.fromJsonArray(driveArray);
						if (drives.size() > 0)
							drive = drives.get(0);
					}

					// Status 1 is the only one treated as still running. Any other status, or no
					// matching drive, ends the local session.
					if (drive == null || drive.driveStatus != 1) {
						DriveTracker.clearSession();

						App.instance.notifyListeners(1, tracker.driveId);

						AppUtils.createOkDialogWithListener(ActivityTestDriveProgress.this, "Error completing " + "test drive", "Test drive is no longer in progress, " + "it might have timed out",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// drop out of progress screen
										activity.finish();
									}
								}).show();

					} else {
						// open the overview page for the drive
						activity.finish();

						// finish only schedules this screen's removal, so the end-drive screen can
						// still be started from it right after.
						DriveBundles.openEndDrive(ActivityTestDriveProgress.this, drive);
					}
				}
			});
		}
	}
}
