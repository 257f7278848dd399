/*
 * Parses one flattened JSON drive record into typed fields, reading car, driver and sales-person
 * values from prefixed keys and filling the nested Driver in place. Integer fields read through
 * getInt fall back to a sentinel when the key is missing or unreadable, while optString, optLong
 * and optBoolean supply the rest. describeSchedule then turns the start and end timestamps into a
 * readable range. It chooses how much of the end to show by whether the end is missing or on
 * another day.
 */
package app.core;

import android.graphics.Bitmap;

import au.com.telvito.App;
import au.com.telvito.R;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

import static app.util.AppUtils.formatDate;
import static app.util.AppUtils.optBoolean;
import static app.util.AppUtils.optLong;
import static app.util.AppUtils.optString;
import static app.util.AppUtils.optStringList;
import static app.util.AppUtils.parseDateTime;

public final class Drive {
    public long id;
    public int status;
    public int driveType;
    /**
     * Created eagerly so the constructor can assign driver fields directly without a null check.
     */
    public Driver driver = new Driver();
    public long carId;
    public String carRego;
    public String carMake;
    public String carModel;
    public int carYear;
    public String carColor;
    public String tradePlateReg;
    public long salesPersonId;
    public String salesPersonFirstName;
    public String salesPersonLastName;
    public boolean staffAssignRequired;
    public int overrideStatus;
    public long dealershipId;
    public String startTimestamp;
    public String endTimestamp;
    public String notes;
    /**
     * The JSON constructor does not set the photos or isVerified, so they stay null and false
     * after construction.
     */
    public Bitmap photoFront;
    public Bitmap photoBack;
    public boolean isVerified;

    public Drive(JSONObject obj) {
        id = optLong(obj, "idDrive");

        try {
            obj.getInt("driveType");
        }
        catch (Exception ignored) {
        }

        int j;
        try {
            j = obj.getInt("driveStatus");
        }
        catch (Exception ignored) {
            j = -1;
        }

        status = j;

        // driveType is taken from the car's in-progress drive type, or -1 when that is absent.
        try {
            driveType = obj.getInt("Car_driveTypeInProgress");
        }
        catch (Exception ignored) {
            driveType = -1;
        }

        try {
            obj.getBoolean("Car_accompaniedDriveInProgress");
        }
        catch (Exception ignored) {
        }

        carId = optLong(obj, "Car_idCar");
        carRego = optString(obj, "Car_rego");
        carMake = optString(obj, "Car_make");
        carModel = optString(obj, "Car_model");
        try {
            carYear = obj.getInt("Car_year");
        }
        catch (Exception ignored) {
            carYear = -1;
        }
        carColor = optString(obj, "Car_color");
        tradePlateReg = optString(obj, "tradePlateReg");
        // Driver values come from Driver_-prefixed keys. The licence, document URLs, review stars,
        // RO number and lead source are stored on the same Driver object.
        driver.id = optLong(obj, "Driver_idDriver");
        driver.firstName = optString(obj, "Driver_firstName");
        driver.lastName = optString(obj, "Driver_lastName");
        driver.email = optString(obj, "Driver_email");
        driver.telephone = optString(obj, "Driver_telephone");
        driver.gender = optString(obj, "Driver_gender");
        driver.age = optString(obj, "Driver_age");
        driver.postcode = optString(obj, "Driver_postcode");
        driver.placeId = optString(obj, "Driver_placeId");
        driver.unit = optString(obj, "Driver_unit");
        driver.streetNumber = optString(obj, "Driver_streetNumber");
        driver.streetName = optString(obj, "Driver_streetName");
        driver.suburb = optString(obj, "Driver_suburb");
        driver.city = optString(obj, "Driver_city");
        driver.state = optString(obj, "Driver_state");
        driver.country = optString(obj, "Driver_country");

        driver.licenseId = optString(obj, "DriverLicense_idDriverLicense");

        try {
            obj.getInt("Driver_consentFlags");
        }
        catch (Exception ignored) {
        }

        driver.driverDocumentUrls = optStringList(obj, "DriverDocument_urls");

        // Missing or unreadable review stars become -10, unlike the -1 used for the other integers
        // here.
        try {
            driver.carReviewStars = obj.getInt("driverReviewCarStars");
        }
        catch (Exception ignored) {
            driver.carReviewStars = -10;
        }

        try {
            driver.salesPersonReviewStars = obj.getInt("driverReviewSalesPersonStars");
        }
        catch (Exception ignored) {
            driver.salesPersonReviewStars = -10;
        }

        driver.roNumber = optString(obj, "RONumber");

        try {
            driver.leadSource = obj.getInt("Driver_leadSourceId");
        }
        catch (Exception ignored) {
            driver.leadSource = -1;
        }

        driver.extId = optString(obj, "Driver_extId");
        salesPersonId = optLong(obj, "SalesPerson_idUser");
        salesPersonFirstName = optString(obj, "SalesPerson_firstName");
        salesPersonLastName = optString(obj, "SalesPerson_lastName");
        optString(obj, "SalesPerson_email");
        optString(obj, "SalesPerson_telephone");

        staffAssignRequired = optBoolean(obj, "isStaffAssignRequired", false);

        // With no readable overrideStatus, the field keeps its default of 0 because the catch
        // assigns nothing.
        try {
            overrideStatus = obj.getInt("overrideStatus");
        }
        catch (Exception ignored) {
        }

        optString(obj, "overrideBy");

        dealershipId = optLong(obj, "idDealership");
        optString(obj, "Dealership_name");

        // The timestamps are kept as strings and are only parsed when describeSchedule runs.
        startTimestamp = optString(obj, "startTimestamp");
        endTimestamp = optString(obj, "endTimestamp");

        notes = optString(obj, "driveNotes");
    }

    public final String describeSchedule() {
        // end may come back null and is handled below; start is passed straight to setTime.
        Date start = parseDateTime(startTimestamp);
        Date end = parseDateTime(endTimestamp);

        String str;
        Calendar calendar1 = Calendar.getInstance();
        Calendar calendar2 = Calendar.getInstance();
        calendar1.setTime(start);
        // A missing end prints the app's unknown string, read through App.instance, which must
        // therefore be set when this branch runs.
        if (end == null)
            str = String.format("%s at %s to %s", formatDate(start, "EE d MMM yyyy"), formatDate(start, "h:mma"), App.instance.getResources().getString(R.string.unknown));
        else {
            calendar2.setTime(end);
            // Days are compared by DAY_OF_YEAR. A match shows only the end time, e.g. "<start
            // date> at 9:05AM to 11:30AM"; otherwise the end date is repeated before its time.
            if (calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR))
                str = String.format("%s at %s to %s", formatDate(start, "EE d MMM yyyy"), formatDate(start, "h:mma"), formatDate(end, "h:mma"));
            else
                str = String.format("%s at %s to %s at %s", formatDate(start, "EE d MMM yyyy"), formatDate(start, "h:mma"), formatDate(end, "EE d MMM yyyy"), formatDate(end, "h:mma"));
        }
        return str;
    }
}
