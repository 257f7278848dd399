/*
 * Builds one timeline entry from a JSON activity object. The activity type string picks a numeric
 * type. A nested drive object is then parsed into a DriveInfo, and its fields are copied onto this
 * entry's public fields, including the nested driver's name and phone.
 */
package app.core;

import org.json.JSONObject;

import static app.util.AppUtils.formatLongDate;
import static app.util.AppUtils.optJSONObject;
import static app.util.AppUtils.optString;

public final class ActivityEntry {
    public String timeString;
    public int type;
    public boolean isRecorded;
    public boolean isManual;
    public boolean isAutomatic;
    public String summary;
    public long driveId;
    public int driveStatus;
    public long carId;
    public String carRego;
    public String carMake;
    public String carModel;
    public String driverFirstName;
    public String driverLastName;
    public String driverPhone;
    public String startAddress;
    public String endAddress;
    public long durationMillis;
    public String distanceKm;
    public String notes;

    public ActivityEntry(JSONObject obj) {
        String activityType = optString(obj, "activityType");
        // c starts at 65535 as the no-match marker. Each case value is checked again with equals,
        // so only the exact strings "in" and "out" change c.
        char c = 65535;
        switch (activityType.hashCode())
        {
            case 3365:
                if (activityType.equals("in"))
                    c = 0;
                break;
            case 110414:
                if (activityType.equals("out"))
                    c = 1;
                break;
            default:
                break;
        }
        // Only "in" yields 1; "out", an unknown string and a missing value all yield 2. For
        // example, "in" sets c to 0 and type to 1, while "x" leaves c at 65535 and type at 2.
        type = c == 0 ? 1 : 2;

        optString(obj, "timestamp");
        timeString = optString(obj, "timeString");
        JSONObject drjo = optJSONObject(obj, "drive");
        DriveInfo dri = new DriveInfo(drjo);
        driveId = dri.idDrive;
        driveStatus = dri.driveStatus;
        carId = dri.carId;
        carRego = dri.carRego;
        carMake = dri.carMake;
        carModel = dri.carModel;
        formatLongDate(dri.carRegoExpiryDate);
        Driver driver = dri.driver;
        driverFirstName = driver.firstName;
        driverLastName = driver.lastName;
        driverPhone = driver.telephone;
        // Each field is copied from DriveInfo as it stands, so it holds whatever the named
        // DriveInfo field holds.
        startAddress = dri.salesPersonFirstName;
        endAddress = dri.salesPersonLastName;
        durationMillis = dri.dealershipId;
        distanceKm = dri.dealershipName;
        isRecorded = dri.isStaffAssignRequired;
        isManual = dri.overrideStatus;
        notes = dri.overrideBy;
        isAutomatic = dri.isBookingConsideredNoShow;
        summary = dri.carLastKnownLocation;
    }
}
