/*
 * Models one dealership car and parses lists of them from JSON arrays, where -1 or null stands for
 * values that are missing or unreadable. fromDrive builds a lighter Car from a Drive and fills
 * only identity and drive-in-progress fields. NAME_ORDER and displayName give a make-and-model
 * sort, and toString adds the rego for display. The overridden getters expose status, dealership,
 * rego expiry and odometer through DriveSummary.
 */
package app.core;

import android.text.TextUtils;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import static app.util.AppUtils.getJSONObjectAt;
import static app.util.AppUtils.optBoolean;
import static app.util.AppUtils.optFloat;
import static app.util.AppUtils.optLong;
import static app.util.AppUtils.optString;
import static app.util.AppUtils.optStringOr;

public final class Car implements Serializable,DriveSummary {
    /**
     * Sorts by displayName ignoring case and breaks ties case-sensitively, so "Audi A4" comes
     * before "audi a4" because 'A' (65) is less than 'a' (97). Elements must be Car instances or
     * the casts throw ClassCastException.
     */
    public static Comparator NAME_ORDER = new Comparator() {
        @Override
        public final int compare(Object obj1, Object obj2) {
            Car car = (Car) obj1;
            Car car2 = (Car) obj2;
            int result = String.CASE_INSENSITIVE_ORDER.compare(car.displayName(), car2.displayName());
            return result == 0 ? car.displayName().compareTo(car2.displayName()) : result;
        }
    };
    public long carId;
    public int status;
    public long dealershipId;
    public String rego;
    public Date regoExpiry;
    public String vin;
    public String stockNumber;
    public String make;
    public String model;
    public int year;
    public String color;
    public boolean tradePlateUsed;
    public long driveInProgressId;
    public int driveTypeInProgress;
    /**
     * -1 marks these readings as unknown. fromDrive leaves them at -1, and parseCars writes -1
     * when the JSON lacks them.
     */
    public float driveStartOdometerKm = -1.0F;
    public int driveStartFuelLevel = -1;
    public int lastKnownFuelLevel = -1;
    public boolean accompaniedDriveInProgress;
    public boolean available;
    public float odometerKm;
    public String lastKnownLocation;

    public static Car fromDrive(Drive drive) {
        Car c = new Car();
        c.carId = drive.carId;
        c.driveInProgressId = drive.id;
        c.driveTypeInProgress = drive.driveType;
        // Falls back to the trade plate when the car has no rego, and tradePlateUsed below records
        // exactly that case.
        c.rego = drive.carRego != null ? drive.carRego : drive.tradePlateReg;
        c.color = drive.carColor;
        c.model = drive.carModel;
        c.make = drive.carMake;
        c.year = drive.carYear;
        c.dealershipId = drive.dealershipId;
        c.tradePlateUsed = drive.carRego == null;
        // -1 matches the fallback parseCars passes for lastKnownOdometerKm.
        c.odometerKm = -1;
        c.lastKnownLocation = null;
        return c;
    }

    @Override
    public final String toString() {
        // TextUtils.isEmpty treats both null and "" as empty, giving "ABC123, Toyota Corolla" with
        // a rego and "Toyota Corolla" without. A null make or model prints as "null".
        if (!TextUtils.isEmpty(rego))
            return String.format("%s, %s %s", rego, make, model);
        else
            return String.format("%s %s", make, model);
    }

    public static ArrayList parseCars(JSONArray ca) {
        ArrayList list = new ArrayList();
        int len = ca.length();
        for (int i = 0; i < len; ++i) {
            JSONObject cobj = getJSONObjectAt(ca, i);
            Car car = new Car();
            car.carId = optLong(cobj, "idCar");

            int k;
            // Any exception from getInt, such as a missing key or a non-numeric value, gives -1. k
            // is reassigned in each such block, so no earlier value carries over.
            try {
                k = cobj.getInt("carStatus");
            }
            catch (Exception ignored) {
                k = -1;
            }

            car.status = k;
            car.dealershipId = optLong(cobj, "Dealership_idDealership");
            car.rego = optString(cobj, "rego");
            // A missing regoExpiry becomes "", which fails to parse and leaves regoExpiry null, as
            // does any other text that throws ParseException.
            String expiry = optStringOr(cobj, "regoExpiry", "");
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            Date expiryDate = null;
            try {
                expiryDate = format.parse(expiry);
            }
            catch (ParseException ignored) {
            }
            car.regoExpiry = expiryDate;
            car.stockNumber = optString(cobj, "stockNumber");
            car.vin = optString(cobj, "vin");
            car.make = optString(cobj, "make");
            car.model = optString(cobj, "model");

            try {
                k = cobj.getInt("year");
            }
            catch (Exception ignored) {
                k = -1;
            }

            car.year = k;
            car.color = optString(cobj, "color");
            car.tradePlateUsed = optBoolean(cobj, "isTradePlateUsed", false);
            car.driveInProgressId = optLong(cobj, "idDriveInProgress");

            try {
                k = cobj.getInt("driveTypeInProgress");
            }
            catch (Exception ignored) {
                k = -1;
            }

            car.driveTypeInProgress = k;
            car.driveStartOdometerKm = optFloat(cobj, "driveInProgressStartOdometerKm", -1);

            try {
                k = cobj.getInt("driveInProgressStartFuelGaugeLevel");
            }
            catch (Exception ignored) {
                k = -1;
            }

            car.driveStartFuelLevel = k;

            try {
                k = cobj.getInt("lastKnownFuelGaugeLevel");
            }
            catch (Exception ignored) {
                k = -1;
            }

            car.lastKnownFuelLevel = k;
            // Unlike tradePlateUsed, these two flags pass true as the fallback for a missing key.
            car.accompaniedDriveInProgress = optBoolean(cobj, "accompaniedDriveInProgress", true);
            car.available = optBoolean(cobj, "isAvailable", true);
            car.odometerKm = optFloat(cobj, "lastKnownOdometerKm", -1);
            car.lastKnownLocation = optString(cobj, "lastKnownLocation");
            list.add(car);
        }
        return list;
    }

    public final String displayName() {
        return String.format("%s %s", make, model);
    }

    /**
     * These getters return the parsed fields unchanged for the DriveSummary interface.
     */
    @Override
    public int getCarStatus() {
        return status;
    }

    @Override
    public long getDealershipId() {
        return dealershipId;
    }

    @Override
    public Date getCarRegoExpiryDate() {
        return regoExpiry;
    }

    @Override
    public float getCarOdometerKm() {
        return odometerKm;
    }
}
