/*
 * Application subclass that does process-wide startup in onCreate and then watches the whole
 * process's lifecycle to show the lock screen again. onCreate sets the static instance first,
 * because getPreferences and the package lookups read it. It then starts NewRelic, registers a
 * notification channel, deletes stale temp files and sets up analytics. It also stores the version
 * code when that changes, and rebuilds a saved test drive if no tracker is active. skipResumeCheck
 * is set last, so the observer ignores the resume that follows launch and only checks time away on
 * later resumes.
 */
package au.com.telvito;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.pm.PackageInfoCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import app.core.DriveTracker;
import app.util.Analytics;
import app.util.ApiEnvironments;
import app.util.AppUtils;

import applock.AppLockManager;

import au.com.telvito.applock.ActivityLock;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.newrelic.agent.android.NewRelic;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONObject;

public class App extends MultiDexApplication {
	/**
	 * Set in onCreate; the static helpers below dereference it, so they must not run before the
	 * Application is created.
	 */
	public static App instance;
	public ApiEnvironments dataStore;
	/**
	 * True from the end of onCreate until the observer handles its first ON_RESUME; while it is
	 * true, the lock check is skipped.
	 */
	public boolean skipResumeCheck;
	@Override
	public final void onCreate() {
		super.onCreate();

		MultiDex.install(this);
		instance = this;

		NewRelic.withApplicationToken(getString(R.string.new_relic_token)).start(this);

		// Notification channels only exist from Android O (API 26), so older devices skip this.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String description = "Self-Loan Reminder";
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			NotificationChannel channel = new NotificationChannel(
					"NOTIFICATION_CHANNEL_SELFLOAN", "Self-Loan",
					NotificationManager.IMPORTANCE_DEFAULT);
			channel.setDescription(description);
			notificationManager.createNotificationChannel(channel);
		}

		Date now = new Date();
		File cache = getDir("ddstatetemp", 0);
		for(File f : cache.listFiles()) {
			long diff = now.getTime() - f.lastModified();
			// 1000 * 60 * 60 = 3,600,000 ms; a file last modified 2 hours ago gives a diff of
			// 7,200,000 and is deleted, while a future timestamp gives a negative diff and is
			// kept.
			if(diff > 1000 * 60 * 60) {
				// older than 1h
				try{
					f.delete();
				} catch (Exception ex) {
					NewRelic.recordHandledException(ex);
				}
			}
		}

		dataStore = new ApiEnvironments();

		// track analytics
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
		Analytics.tracker = analytics.newTracker("UA-00000000-0");
		// With dry run off, hits are actually sent rather than only logged.
		analytics.setDryRun(false);

		// if app's version has changed
		// comparing version code stored in preferences to the one defined in gradle files
		SharedPreferences appPreferences = getPreferences("APP");
		// The -1 default means a first launch never matches the installed code, so the code is
		// written then.
		int oldVersionCode = appPreferences.getInt("versionCode", -1);
		PackageInfo packageInfo;
		try {
			PackageManager pm = instance.getPackageManager();
			packageInfo = pm != null ? pm.getPackageInfo(instance.getPackageName(), 0) : null;
		} catch (PackageManager.NameNotFoundException exception) {
			packageInfo = null;
		}
		// The int cast keeps the low 32 bits of the long version code; if the lookup failed, 0 is
		// used.
		int newVersionCode = packageInfo == null ? 0 : (int) PackageInfoCompat.getLongVersionCode(packageInfo);
		// For example, stored 41 and installed 42 differ, so 42 is written; equal codes skip the
		// write.
		if (oldVersionCode != newVersionCode) {
			// if the version code has changed
			// need to update version code stored in preferences to the new one
			SharedPreferences.Editor editor = appPreferences.edit();
			PackageInfo updatedInfo;
			try {
				PackageManager pm = instance.getPackageManager();
				updatedInfo = pm != null ? pm.getPackageInfo(instance.getPackageName(), 0) : null;
			} catch (PackageManager.NameNotFoundException exception) {
				updatedInfo = null;
			}
			newVersionCode = updatedInfo == null ? 0 : (int) PackageInfoCompat.getLongVersionCode(updatedInfo);
			editor.putInt("versionCode", newVersionCode);
			// commit writes synchronously, so onCreate waits for the write to finish.
			editor.commit();
		}

		// When no drive is running in this process, a drive persisted by an earlier process is
		// resumed from preferences and the locations file.
		if(!DriveTracker.isActive()){
			SharedPreferences testPrefs = getPreferences("TEST_DRIVE");
			long id = testPrefs.getLong("driveId", -1);
			long dealershipId = testPrefs.getLong("dealershipId", -1);
			boolean simple = testPrefs.getBoolean("collectLocations", false);
			long startTime = testPrefs.getLong("startTime", 0);
			float distance = testPrefs.getFloat("distanceTravelled", 0.0f);

			// Missing keys yield -1, -1 and 0, so a tracker is only rebuilt when all three were
			// actually saved.
			if(id > 0 && dealershipId > 0 && startTime > 0) {
				ArrayList<DriveTracker.LocationSample> locations = new ArrayList<>();

				InputStreamReader inputStreamReader;
				try {
					// Each line holds one JSON object; reading stops at the first line that fails
					// to parse, and the samples read before it are kept.
					FileInputStream fis = instance.openFileInput("TestDriveLocations");
					inputStreamReader = new InputStreamReader(fis);
					BufferedReader reader = new BufferedReader(inputStreamReader);
					String line;
					while ((line = reader.readLine()) != null) {
						JSONObject object = null;
						try {
							object = new JSONObject(line);
						}catch (Exception e){
							break;
						}
						double latitute;
						try{
							latitute = object.getDouble("lat");
						} catch (Exception e) {
							latitute = 0.0d;
						}
						double longitude;
						try{
							longitude = object.getDouble("lng");
						} catch (Exception e) {
							longitude = 0.0d;
						}
						long time;
						try{
							time = object.getLong("time");
						} catch (Exception e) {
							time = 0l;
						}
						// Missing lat, lng or time fall back to 0 through the catches above; speed
						// defaults to 0 through optFloat.
						float speed = AppUtils.optFloat(object,"speed", 0.0f);
						locations.add(new DriveTracker.LocationSample(latitute, longitude, time, speed));
					}
					reader.close();
					inputStreamReader.close();
				} catch (IOException e) { }

				FileOutputStream fos;
				try {
					// Opening the same file in append mode lets new samples extend the ones just
					// loaded; if it cannot be opened, the tracker gets a null stream.
					fos = instance.openFileOutput("TestDriveLocations", Context.MODE_APPEND);
				} catch (FileNotFoundException e) {
					fos = null;
				}

				DriveTracker.instance = new DriveTracker(id,dealershipId,simple,startTime,distance,fos,locations);
			}
		}
		// Set after all startup work, so the resume that follows launch does not bring up the lock
		// screen.
		skipResumeCheck = true;
		// ProcessLifecycleOwner reports events for the app as a whole, not for single activities.
		ProcessLifecycleOwner.get().getLifecycle().addObserver(new ForegroundLifecycleObserver());
	}

	public static SharedPreferences getPreferences(String key) {
		SharedPreferences preferences = instance.getSharedPreferences(key, Context.MODE_PRIVATE);
		return preferences;
	}

	public static String getAppVersionName() {
		PackageInfo pInfo = null;
		try {
			PackageManager pm = App.instance.getPackageManager();
			if (pm != null)
				pInfo = pm.getPackageInfo(App.instance.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException exception) {
			// eat exception
		}
		// Returns an empty string when the package manager is unavailable or the lookup fails.
		return pInfo == null ? "" : pInfo.versionName;
	}

	public interface AppListener {
		void onEvent2(int eventCode);

		void onStart2();
		void onEventCode(int eventCode);
	}
	public ArrayList<AppListener> listeners = new ArrayList<AppListener>();

	/**
	 * Forwards eventCode through onEvent2 to each listener in registration order; the list must
	 * not change during the loop, or the iterator throws ConcurrentModificationException.
	 */
	public final void notifyListeners(int eventCode, long idIn) {
		for (Iterator it = listeners.iterator(); it.hasNext(); ) {
			AppListener listener = (AppListener) it.next();
			listener.onEvent2(eventCode);
		}
	}

	public class ForegroundLifecycleObserver implements LifecycleObserver {
		@OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
		public void onAppCreated() {

		}

		@OnLifecycleEvent(Lifecycle.Event.ON_START)
		public void onAppStarted() {

		}

		@OnLifecycleEvent(Lifecycle.Event.ON_STOP)
		public void onAppStopped() {

		}

		@OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
		public void onAppPaused() {
			// onAppResumed subtracts this stamp to measure how long the app was away.
			AppLockManager.getInstance().lastPauseTime = System.currentTimeMillis();
		}

		@OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
		public void onAppResumed() {
			if (!App.this.skipResumeCheck) {
				AppLockManager lockManager = AppLockManager.getInstance();
				Context context = App.instance;
				if (AppLockManager.isAppLockEnabled(context)) {
					// lock again after a minute in the background, or if the clock went backwards
					double secondsAway = (System.currentTimeMillis() - lockManager.lastPauseTime) / 1000.0;
					if (secondsAway < 0.0 || secondsAway >= 60) {
						Intent intent = new Intent(context, ActivityLock.class);
						// NEW_TASK is needed because the start comes from the Application context;
						// SINGLE_TOP reuses a lock screen already on top instead of stacking
						// another.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						context.startActivity(intent);
					}
				}
			}
			// Cleared on every resume, so only the first resume after launch skips the check.
			App.this.skipResumeCheck = false;
		}
	}
}
