/*
 * Builds the extras bundles that drive screens are started with, and launches the end-of-drive
 * screen. A drive can be opened directly from a known DriveInfo, or fetched first by id through
 * the drives query API and then opened, or opened as a return from raw values. The three launch
 * paths share the same key names and open on the damage page.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;

import au.com.telvito.R;
import au.com.telvito.presentation.activities.ActivityEndDrive;

import app.core.DriveInfo;
import app.core.UserProfile;
import app.network.ApiRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DriveBundles {

  /**
   * Dates are stored as formatted timestamp strings. Car and drive ids are written only when
   * positive, so 0 or a negative id leaves the key absent rather than stored.
   */
  public static Bundle buildDriveBundle(
        boolean isHistory,
        String purpose,
        long selectedDealershipId,
        String selectedDealershipName,
        @Nullable Date pickupDate,
        @Nullable Date returnDate,
        long carId,
        long driveId) {

    Bundle bundle = new Bundle();
    bundle.putString("purpose", purpose);
    // History entries are updated; anything else is created.
    bundle.putString("crud_action", isHistory ? "crud_update" : "crud_create");
    bundle.putLong("dealership_id", selectedDealershipId);
    bundle.putString("selectedDealershipName", selectedDealershipName);
    if (pickupDate != null) {
      bundle.putString("pickup_date", AppUtils.formatTimestamp(pickupDate));
    }
    if (returnDate != null) {
      bundle.putString("return_date", AppUtils.formatTimestamp(returnDate));
    }
    if (carId > 0) {
      bundle.putLong("car_id", carId);
    }
    if (driveId > 0) {
      bundle.putLong("drive_id", driveId);
    }
    return bundle;
  }

  // ── Fetch drive then launch ActivityEndDrive ──────────────────────────────

  public static void fetchAndOpenDrive(Context context, long dealershipId, long idDrive) {
    HashMap<String, Object> params = new HashMap<>();
    // Asks for a single drive filtered by id, sent with the logged-in user and the given
    // dealership.
    params.put("numDrives", 1);
    params.put("idDrive", idDrive);

    UserProfile currentUser = UserProfile.loadLoggedInUser();
    String driveUrlPrefix = ApiEnvironments.getBaseUrl();
    new ApiRequest("queryDrives", driveUrlPrefix, params, currentUser, dealershipId)
          .execute(
                new ApiRequest.ApiCallback2(context) {
                  @Override
                  public void onSuccess(JSONObject rootNode) {
                    // Base callback handling runs first; a response without a results array, or
                    // with an empty one, opens nothing.
                    super.onSuccess(rootNode);
                    JSONArray drivesJson = AppUtils.optJSONArray(rootNode, "results");
                    if (drivesJson == null) {
                      return;
                    }
                    ArrayList<DriveInfo> allDrives = DriveInfo.fromJsonArray(drivesJson);
                    if (allDrives.size() > 0) {
                      // Only the first result is used.
                      openEndDrive(context, allDrives.get(0));
                    }
                  }
                });
  }

  public static void openEndDrive(Context context, DriveInfo drive) {
    Bundle bundle = new Bundle();
    // drive types 2 and 3 end as a return
    if (drive.carDriveTypeInProgress == 2
          || drive.carDriveTypeInProgress == 3) {
      bundle.putString("purpose", "purpose_return");
      // Only the return branch carries the starting odometer and fuel level.
      bundle.putFloat("start_odometer", drive.startOdometerKm);
      bundle.putInt("start_fuelgauge", drive.startFuelGaugeLevel);
    } else {
      // Type 1 counts as accompanied only when the accompanied flag is set; every other type, and
      // type 1 without the flag, ends unaccompanied.
      if (drive.carDriveTypeInProgress == 1 && drive.carAccompaniedDriveInProgress) {
        bundle.putString("purpose", "purpose_enddrive_accompanied");
      } else {
        bundle.putString("purpose", "purpose_enddrive_unaccompanied");
      }
    }
    // The end screen opens on the damage page, whichever purpose was chosen.
    bundle.putInt("start_page", R.id.startdrive_damage_container);
    bundle.putLong("car_id", drive.carId);
    bundle.putLong("dealership_id", drive.dealershipId);
    bundle.putLong("drive_id", drive.idDrive);
    bundle.putInt("drive_type", drive.carDriveTypeInProgress);
    AppUtils.startActivitySafe(context, ActivityEndDrive.class, bundle);
  }

  /**
   * Same extras as the return branch of openEndDrive, built from raw values, with the drive type
   * fixed at 3.
   */
  public static void openReturnDrive(
        Activity context,
        long dealershipId,
        long idDrive,
        long carId,
        float startOdometer,
        int startFuelLevel) {
    Bundle bundle = new Bundle();
    bundle.putString("purpose", "purpose_return");
    bundle.putFloat("start_odometer", startOdometer);
    bundle.putInt("start_fuelgauge", startFuelLevel);
    bundle.putInt("start_page", R.id.startdrive_damage_container);
    bundle.putLong("car_id", carId);
    bundle.putLong("dealership_id", dealershipId);
    bundle.putLong("drive_id", idDrive);
    bundle.putInt("drive_type", 3);
    AppUtils.startActivitySafe(context, ActivityEndDrive.class, bundle);
  }
}
