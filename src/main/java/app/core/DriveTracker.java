/*
 * Records location fixes during a test drive, logs each accepted fix to a private file and keeps a
 * running distance in the TEST_DRIVE preferences. A tracker is published through the static
 * instance field, which the constructor does not set; isActive and clearSession depend on that
 * field. The constructor registers the object as a LocationListener, and onLocationChanged
 * filters, logs and accumulates each fix. clearSession removes the saved session keys, deletes the
 * log file, stops updates and cancels the alarm built by alarmIntent.
 */
package app.core;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.JsonWriter;

import androidx.core.content.ContextCompat;

import au.com.telvito.App;
import au.com.telvito.presentation.system.BroadcastReceiverAlarm;

import com.newrelic.agent.android.NewRelic;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public final class DriveTracker implements LocationListener {
    /**
     * One accepted fix. speed is as reported by Location, in metres per second, and time is the
     * fix's UTC time in milliseconds.
     */
    public static final class LocationSample {
        public double latitude;
        public double longitude;
        public long time;
        public float speed;
        public LocationSample (double latitude, double longitude, long time, float speed) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.time = time;
            this.speed = speed;
        }
        public LocationSample (Location location) {
            this.latitude = location.getLatitude ();
            this.longitude = location.getLongitude ();
            this.time = location.getTime ();
            this.speed = location.getSpeed ();
        }
    }

    /**
     * The single live tracker, or null when no drive session is open.
     */
    public static DriveTracker instance = null;
    public static boolean isActive () { return instance != null; }
    /**
     * Builds the same PendingIntent on each call, with request code 0 and the same action and
     * class, so the cancel in clearSession matches the alarm set with it. FLAG_IMMUTABLE is only
     * available from API 23, hence the version branch.
     */
    public static PendingIntent alarmIntent () {
        // Explicit: from API 26 an implicit broadcast does not reach a receiver of the manifest.
        final Intent intent = new Intent ("au.com.telvito.TestDriveAlarm").setClass (App.instance, BroadcastReceiverAlarm.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final int flagImmutable = PendingIntent.FLAG_IMMUTABLE;
            return PendingIntent.getBroadcast (App.instance, 0, intent, flagImmutable);
        } else return PendingIntent.getBroadcast (App.instance, 0, intent, 0);
    }

    public long driveId;
    public long dealershipId;
    public boolean tracking;
    public float distanceTravelled;

    public LocationManager locationManager = null;
    public List<LocationSample> samples = new ArrayList<> ();

    public FileOutputStream logStream = null;
    public long startTime;

    /**
     * A null logStream opens a fresh log, and a null samples list keeps the empty list. Passing
     * both lets a session resume with its earlier samples and its open stream.
     */
    public DriveTracker (long driveId, long dealershipId, boolean tracking, long startTime, float distanceTravelled, FileOutputStream logStream, ArrayList samples) {
        this.startTime = startTime;
        this.driveId = driveId;
        this.dealershipId = dealershipId;
        this.tracking = tracking;
        this.distanceTravelled = distanceTravelled;

        if (tracking) {
            // Before API 23, location permission is granted at install, so the runtime check
            // applies only from M onward. Without permission, no updates are requested.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission (App.instance, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                try {
                    locationManager = (LocationManager)App.instance.getSystemService (Context.LOCATION_SERVICE);
                    // GPS is preferred and network is the fallback, each at most every 2000 ms or
                    // 2 m of movement. If neither provider is enabled, nothing is registered,
                    // though locationManager is still set.
                    if (locationManager.isProviderEnabled("gps")) locationManager.requestLocationUpdates("gps", 2000, 2.0f, this);
                    else if (locationManager.isProviderEnabled("network")) locationManager.requestLocationUpdates("network", 2000, 2.0f, this);
                } catch (Exception ex) {
                    NewRelic.recordHandledException (ex);
                }
            }
        }

        this.logStream = logStream;
        if (this.logStream == null) {
            try {
                // MODE_PRIVATE without MODE_APPEND truncates any existing file of this name. On
                // failure logStream stays null and samples are simply not logged.
                this.logStream = App.instance.openFileOutput ("TestDriveLocations", Context.MODE_PRIVATE);
            } catch (FileNotFoundException ex) {}
        }

        if (samples != null) this.samples = samples;
    }

    /**
     * Does nothing without a live instance. The stream is closed before the file is deleted, and
     * updates are removed before instance is cleared, so the listener stops receiving fixes.
     */
    public static void clearSession () {
        if (!isActive()) return;

        SharedPreferences.Editor editor = App.getPreferences ("TEST_DRIVE").edit();
        editor.remove ("driveId");
        editor.remove ("dealershipId");
        editor.remove ("collectLocations");
        editor.remove ("startTime");
        editor.remove ("distanceTravelled");
        editor.commit();

        try {
            if (instance.logStream != null) instance.logStream.close ();
        } catch (IOException ex) {}
        File filesFolder = App.instance.getFilesDir();
        File logFile = new File (filesFolder, "TestDriveLocations");
        logFile.delete();

        if (instance.locationManager != null) {
            instance.locationManager.removeUpdates (instance);
            instance.locationManager = null;
        }
        instance = null;
        AlarmManager alarmManager = (AlarmManager)App.instance.getSystemService (Context.ALARM_SERVICE);
        alarmManager.cancel (alarmIntent());
    }

    /**
     * Returns -1 when tracking is off and 0 with no samples; otherwise it returns the mean sample
     * speed times 3600. For speeds of 10 and 20 m/s the mean is 15 and the result is 54000, which
     * is metres per hour.
     */
    public final float averageSpeed () {
        if (!tracking) return -1;
        if (samples.size() == 0) return 0;

        float speed = 0;
        for (LocationSample sample: samples) speed += sample.speed;
        speed = speed / ((float)samples.size());

        return speed * 3600;
    }

    @Override
    public void onLocationChanged (Location location) {
        // Taken before the new fix is added, so it is the previous sample that distance is
        // measured from.
        final LocationSample lastSample = samples.size() > 0 ? samples.get(samples.size() - 1) : null;
        // Only fixes with a reported accuracy radius above 0 and at most 20 m are kept. Location
        // reports 0 when it has no accuracy, so those fixes are dropped. Rejected fixes are
        // neither logged nor counted.
        if (location.getAccuracy() > 0 && location.getAccuracy() <= 20) {
            final LocationSample newSample = new LocationSample(location);
            samples.add(newSample);

            if (logStream != null) {
                // log the sample
                String jsonString = "";
                StringWriter stringWriter = new StringWriter();
                try {
                    JsonWriter writer = new JsonWriter ( stringWriter );
                    writer.beginObject();
                    writer.name ("lat").value(newSample.latitude);
                    writer.name ("lng").value(newSample.longitude);
                    writer.name ("time").value(newSample.time);
                    writer.name ("speed").value(newSample.speed);
                    writer.endObject();
                    writer.close();
                } catch (IOException ex) {}
                // Writes one object with lat, lng, time and speed per line, so the file can be
                // read back line by line. flush pushes each line out at once.
                jsonString = stringWriter.toString() + "\n";
                try {
                    logStream.write (jsonString.getBytes());
                    logStream.flush ();
                } catch (IOException ex) {
                    NewRelic.recordHandledException (ex);
                }
            }

            // The first accepted fix adds no distance. Each later fix adds the straight-line
            // metres from the previous sample: two fixes 15 m apart raise distanceTravelled by 15.
            // The total is committed at once, so it is on disk before the next fix.
            if (lastSample != null) {
                final float[] results = new float[1];
                Location.distanceBetween (lastSample.latitude, lastSample.longitude, newSample.latitude, newSample.longitude, results);
                distanceTravelled += results[0];
                final SharedPreferences.Editor editor = App.getPreferences ("TEST_DRIVE").edit();
                editor.putFloat("distanceTravelled", distanceTravelled);
                editor.commit();
            }
        }
    }
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}
    @Override
    public void onProviderEnabled(String provider) {}
    @Override
    public void onProviderDisabled(String provider) {}
}
