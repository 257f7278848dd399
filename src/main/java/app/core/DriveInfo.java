/*
 * Unpacks a flat JSON drive record into one mutable object holding the drive, its car, driver,
 * sales person, dealership and damage reports. Keys carry prefixes such as Car_, Driver_,
 * SalesPerson_ and DamageReportBefore_, and the constructor routes the Driver_ keys into a nested
 * Driver it creates itself. Missing or malformed values fall back to fixed sentinels instead of
 * failing: -1 for most numbers, -10 for review stars, 0 for photo counts and coordinates, and null
 * for unparseable dates. fromJsonArray builds lists of these objects, and the DriveSummary getters
 * expose the car and dealership fields as stored.
 */
package app.core;

import android.text.TextUtils;
import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.AppUtils;

public final class DriveInfo implements DriveSummary
{
	public Driver driver;
	public long idDrive;
	public int   driveType;
	public int   driveStatus;
	public float routeDistance;
	public float averageSpeed;
	public String routePolyline;
	public long carId;
	public int carStatus;
	public int carDriveTypeInProgress;
	public String carRego;
	public Date carRegoExpiryDate;
	public String carVin;
	public String carStockNumber;
	public String carMake;
	public String carModel;
	public int carYear;
	public String carColor;
	public float carOdometerKm;
	public String carLastKnownLocation;
	public String tradePlateRego;

	public long salesPersonId;
	public String salesPersonFirstName;
	public String salesPersonLastName;
	public String salesPersonEmail;
	public String salesPersonTelephone;

	public long dealershipId;
	public String dealershipName;
	public String startTimestamp;
	public String endTimestamp;

	public double startLat;
	public double startLng;
	public String damageBeforeDescription;
	public int    damageBeforePhotoCount;
	public ArrayList damageBeforePhotoIds = null;
	public String damageAfterDescription;
	public int    damageAfterPhotoCount;
	public ArrayList damageAfterPhotoIds = null;

	public String customerDamageBeforeDescription;
	public int    customerDamageBeforePhotoCount;
	public ArrayList customerDamageBeforePhotoIds = null;
	public String customerDamageAfterDescription;
	public int    customerDamageAfterPhotoCount;
	public ArrayList customerDamageAfterPhotoIds = null;

	public float startOdometerKm;
	public int   startFuelGaugeLevel;
	public float endOdometerKm;
	public boolean insuranceWaiverChecked;
	public boolean accompaniedDrive;
	public boolean carAccompaniedDriveInProgress;
	public String purchaseStatus;
	public Date soldDate;
	public boolean isStaffAssignRequired;
	public boolean overrideStatus;
	public String  overrideBy;
	public boolean isBookingConsideredNoShow;

	/**
	 * Set to true only as the constructor's final step, after every field has been assigned.
	 */
	public boolean loaded;

	/**
	 * Checks if the drive has a damage report after the drive
	 */
	public final boolean hasDamageReport()
	{
		// Looks only at the after-drive staff report; the before-drive and customer reports are
		// ignored. A report counts if it has any description text or at least one photo, and
		// damageAfterDescription must be non-null.
		return damageAfterDescription.length() > 0 || damageAfterPhotoCount > 0;
	}

	/**
	 * Each int, boolean and double read has its default assigned just before its own try, so a
	 * missing key or a value of the wrong type leaves only that field at its default.
	 */
	public DriveInfo(JSONObject json)
	{
		// A fresh Driver is created here, so driver is non-null when the constructor returns.
		// Driver fields this JSON does not carry, such as the licence image URLs and startDate,
		// keep their Java defaults.
		this.driver = new Driver();

		this.idDrive         = AppUtils.optLong(  json, "idDrive");
		this.driveStatus     = -1;
		try { this.driveStatus = json.getInt("driveStatus"); } catch (Exception e) {}
		this.driveType       = -1;
		try { this.driveType = json.getInt("driveType"); } catch (Exception e) {}
		// The -1f default passed to optFloat lets callers tell a missing distance or speed from a
		// real zero.
		this.routeDistance   = AppUtils.optFloat( json, "routeDistance", -1f);
		this.averageSpeed    = AppUtils.optFloat( json, "averageSpeed", -1f);
		this.routePolyline   = AppUtils.optString(json, "routePolyline");

		this.carId       = AppUtils.optLong( json, "Car_idCar");
		this.carStatus   = -1;
		try { this.carStatus = json.getInt("Car_carStatus"); } catch (Exception e) {}
		this.carDriveTypeInProgress = -1;
		try { this.carDriveTypeInProgress = json.getInt("Car_driveTypeInProgress"); } catch (Exception e) {}
		this.carRego     = AppUtils.optString( json, "Car_rego");
		String regoExpiry = AppUtils.optStringOr(json, "Car_regoExpiryDate", "");
		// Only the leading yyyy-MM-dd part is parsed, so any trailing time text is ignored. An
		// empty or malformed value throws ParseException and leaves carRegoExpiryDate null.
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
		this.carRegoExpiryDate = null;
		try { this.carRegoExpiryDate = format.parse(regoExpiry); } catch (ParseException e) {}
		this.carVin      = AppUtils.optString( json, "Car_vin");
		this.carStockNumber = AppUtils.optString( json, "Car_stockNumber");
		this.carMake     = AppUtils.optString( json, "Car_make");
		this.carModel    = AppUtils.optString( json, "Car_model");
		this.carYear     = -1;
		try { this.carYear = json.getInt("Car_year"); } catch (Exception e) {}
		this.carColor    = AppUtils.optString( json, "Car_color");
		this.carOdometerKm = AppUtils.optFloat( json, "Car_lastKnownOdometerKm", -1f);
		this.carLastKnownLocation = AppUtils.optString(json, "Car_lastKnownLocation");
		this.tradePlateRego = AppUtils.optString( json, "tradePlateReg");


		this.driver.id = AppUtils.optLong(   json, "Driver_idDriver");
		this.driver.firstName = AppUtils.optString( json, "Driver_firstName");
		this.driver.lastName = AppUtils.optString( json, "Driver_lastName");
		this.driver.email = AppUtils.optString( json, "Driver_email");
		this.driver.telephone = AppUtils.optString( json, "Driver_telephone");
		this.driver.gender = AppUtils.optString( json, "Driver_gender");
		this.driver.age = AppUtils.optString( json, "Driver_age");
		this.driver.postcode = AppUtils.optString( json, "Driver_postcode");
		this.driver.placeId = AppUtils.optString( json, "Driver_placeId");
		this.driver.unit = AppUtils.optString( json, "Driver_unit");
		this.driver.streetNumber = AppUtils.optString( json, "Driver_streetNumber");
		this.driver.streetName = AppUtils.optString( json, "Driver_streetName");
		this.driver.suburb = AppUtils.optString( json, "Driver_suburb");
		this.driver.city = AppUtils.optString( json, "Driver_city");
		this.driver.state = AppUtils.optString( json, "Driver_state");
		this.driver.country = AppUtils.optString( json, "Driver_country");
		this.driver.licenseId = AppUtils.optString( json, "DriverLicense_idDriverLicense");
		// consent flags are read but not stored
		try { json.getInt("Driver_consentFlags"); } catch (Exception e) {}
		// A missing rating is marked with -10 rather than -1, so callers must test for this value
		// before treating the field as a star count.
		this.driver.carReviewStars = -10;
		try { this.driver.carReviewStars = json.getInt("driverReviewCarStars"); } catch (Exception e) {}
		this.driver.salesPersonReviewStars = -10;
		try { this.driver.salesPersonReviewStars = json.getInt("driverReviewSalesPersonStars"); } catch (Exception e) {}
		this.driver.roNumber = AppUtils.optString( json, "RONumber");
		this.driver.leadSource = -1;
		try { this.driver.leadSource = json.getInt("Driver_leadSourceId"); } catch (Exception e) {}
		this.driver.extId = AppUtils.optString( json, "Driver_extId");
		this.driver.driverDocumentUrls = AppUtils.optStringList( json, "DriverDocument_urls");
		// canEmailDriver and canCallDriver start false and only become true when the key holds a
		// value that getBoolean accepts as true.
		this.driver.canEmailDriver = false;
		try { this.driver.canEmailDriver = json.getBoolean("Driver_canEmailDriver"); } catch (Exception e) {}
		this.driver.canCallDriver = false;
		try { this.driver.canCallDriver = json.getBoolean("Driver_canCallDriver"); } catch (Exception e) {}
		
		this.salesPersonId        = (long) AppUtils.optLong( json, "SalesPerson_idUser");
		this.salesPersonFirstName = AppUtils.optString( json, "SalesPerson_firstName");
		this.salesPersonLastName  = AppUtils.optString( json, "SalesPerson_lastName");
		this.salesPersonEmail     = AppUtils.optString( json, "SalesPerson_email");
		this.salesPersonTelephone = AppUtils.optString( json, "SalesPerson_telephone");
		this.dealershipId   = AppUtils.optLong( json, "idDealership");
		this.dealershipName = AppUtils.optString( json, "Dealership_name");
		this.startTimestamp = AppUtils.optString(json, "startTimestamp");
		this.endTimestamp   = AppUtils.optString(json, "endTimestamp");
		// The 0.0 defaults mean a missing start position looks like coordinates 0,0; nothing
		// separately records that the position was absent.
		this.startLat  = 0.0;
		try { this.startLat = json.getDouble("startPositionLat"); } catch (Exception e) {}
		this.startLng  = 0.0;
		try { this.startLng = json.getDouble("startPositionLng"); } catch (Exception e) {}
		this.damageBeforeDescription   = AppUtils.optString  (json, "DamageReportBefore_description");
		// Photo counts default to 0 and are read independently of the photo id lists, so a count
		// and its list size are not compared here.
		this.damageBeforePhotoCount    = 0;
		try { this.damageBeforePhotoCount = json.getInt("DamageReportBefore_damageReportPhotoCount"); } catch (Exception e) {}
		this.damageBeforePhotoIds      = AppUtils.optStringList(json, "DamageReportBefore_idDamageReportPhotos");
		this.damageAfterDescription    = AppUtils.optString  (json, "DamageReportAfter_description");
		this.damageAfterPhotoCount     = 0;
		try { this.damageAfterPhotoCount = json.getInt("DamageReportAfter_damageReportPhotoCount"); } catch (Exception e) {}
		this.damageAfterPhotoIds       = AppUtils.optStringList(json, "DamageReportAfter_idDamageReportPhotos");

		this.customerDamageBeforeDescription = AppUtils.optString  (json, "CustomerVehicleDamageReportBefore_description");
		this.customerDamageBeforePhotoCount  = 0;
		try { this.customerDamageBeforePhotoCount = json.getInt("CustomerVehicleDamageReportBefore_damageReportPhotoCount"); } catch (Exception e) {}
		this.customerDamageBeforePhotoIds    = AppUtils.optStringList(json, "CustomerVehicleDamageReportBefore_idDamageReportPhotos");
		this.customerDamageAfterDescription  = AppUtils.optString  (json, "CustomerVehicleDamageReportAfter_description");
		this.customerDamageAfterPhotoCount   = 0;
		try { this.customerDamageAfterPhotoCount = json.getInt("CustomerVehicleDamageReportAfter_damageReportPhotoCount"); } catch (Exception e) {}
		this.customerDamageAfterPhotoIds     = AppUtils.optStringList(json, "CustomerVehicleDamageReportAfter_idDamageReportPhotos");

		this.startOdometerKm     = AppUtils.optFloat( json, "startOdometerKm", -1f);
		this.startFuelGaugeLevel = 0;
		try { this.startFuelGaugeLevel = json.getInt("startFuelGaugeLevel"); } catch (Exception e) {}
		this.endOdometerKm       = AppUtils.optFloat( json, "endOdometerKm", -1f);
		this.insuranceWaiverChecked   = AppUtils.optBoolean(json, "insuranceWaiverChecked", false);
		this.accompaniedDrive         = AppUtils.optBoolean(json, "accompaniedDrive", false);
		this.carAccompaniedDriveInProgress = AppUtils.optBoolean(json, "Car_accompaniedDriveInProgress", false);
		this.purchaseStatus           = AppUtils.optString( json, "purchaseStatus");
		// Goes through setSoldDate so its null reset and parse-failure logging apply during
		// construction too.
		this.setSoldDate(AppUtils.optString( json, "soldDate"));
		AppUtils.optString( json, "driveNotes");
		this.isStaffAssignRequired    = AppUtils.optBoolean(json, "isStaffAssignRequired", false);
		this.overrideStatus           = AppUtils.optBoolean(json, "overrideStatus", false);
		this.overrideBy               = AppUtils.optString( json, "overrideBy");
		this.isBookingConsideredNoShow= AppUtils.optBoolean(json, "isBookingConsideredNoShow", false);

		this.loaded = true;
	}


	/**
	 * Returns a raw list of DriveInfo. Each array element is parsed, and any whose idDrive is zero
	 * or negative is dropped, so three elements with one lacking a positive id give a list of two.
	 */
	public static ArrayList fromJsonArray(JSONArray json)
	{
		ArrayList list = new ArrayList();
		for(int i=0;i<json.length();i++)
		{
			DriveInfo inst = new DriveInfo(AppUtils.getJSONObjectAt(json, i));
			if (inst.idDrive > 0)
				list.add(inst);
		}
		return list;
	}


	public final String getSalesPersonName()
	{
		// Joins the names with one space and then trims, so an empty last name yields just the
		// first name with no trailing space.
		return (salesPersonFirstName+" "+salesPersonLastName).trim();
	}


	/**
	 * soldDate is reset to null first, so an earlier value does not survive a new call. Null or
	 * empty input skips parsing, and a ParseException is logged with the car id while soldDate
	 * stays null.
	 */
	public final void setSoldDate(String date) {
		this.soldDate = null;
		if(!TextUtils.isEmpty(date)) {
			try {
				this.soldDate = AppUtils.parseIsoDate(date);
			} catch (ParseException e) {
				Log.e("DriveInfo: ", "Sold date of vehicle " + this.carId + " was of invalid length");
			}
		}
	}

	@Override
	public final int getCarStatus()
	{
		// Returns -1 when Car_carStatus was missing or not an int.
		return carStatus;
	}

	@Override
	public final long getDealershipId()
	{
		return dealershipId;
	}

	@Override
	public final Date getCarRegoExpiryDate()
	{
		// Null when Car_regoExpiryDate was absent or not in yyyy-MM-dd form.
		return carRegoExpiryDate;
	}

	@Override
	public final float getCarOdometerKm()
	{
		// Returns -1f when Car_lastKnownOdometerKm was missing, following the default passed to
		// optFloat.
		return carOdometerKm;
	}

	/**
	 * Returns end time of the drive
	 *
	 * @return End time of the drive
	 */
	public final Date getEndTime(){
		// Parses endTimestamp on every call with nothing cached, so a change to the string shows
		// up on the next call.
		return AppUtils.parseDateTime(endTimestamp);
	}

	/**
	 * Returns start time of the drive.
	 *
	 * @return Start time of the drive.
	 */
	public final Date getStartTime(){
		// Like getEndTime, this reparses startTimestamp on each call.
		return AppUtils.parseDateTime(startTimestamp);
	}
}
