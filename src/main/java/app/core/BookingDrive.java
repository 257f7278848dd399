/*
 * Turns one booked drive's JSON record into a serializable value object and builds a one-line
 * vehicle label from it. The constructor reads each key by name. Ids, the drive type and the year
 * fall back to -1 when a key is absent or not a number, and flags fall back to false.
 * describeVehicle then combines the make, model, year and colour with the stock number, VIN and
 * rego read here, so it depends on the constructor having filled those strings.
 */
package app.core;

import android.util.DisplayMetrics;

import java.io.Serializable;
import java.util.List;

import org.json.JSONObject;

import app.util.AppUtils;

public final class BookingDrive implements Serializable
{
	public final int driveType;
	public final String driveTypeTitle;

	/** Registration plate number */
	public String carRego;
	/** Vehicle Identification Number */
	public String carVin;
	public String carStockNumber;

	public String carMake;
	public String carModel;
	public int carYear;
	public String carColor;

	public String integrationName;

	/** Drive planned start time */
	public String startTime;
	/** Drive planned end time */
	public String endTime;

	public final String customerTelephone;
	public final String customerEmail;
	public final String customerFirstName;
	public final String customerLastName;

	/** User telephone number */
	public String userTelephone;
	/** User email */
	public String userEmail;
	/** User first name */
	public String userFirstName;
	/** User last name */
	public String userLastName;

	public String statusTitle;

	/** Title for the booking status. */
	public String bookingStatusTitle;

	public long carId;
	public long userId;
	public boolean enableAddVehicle;
	public String idExternalApiDriveSync;
	public String externalRecordId;

	public final long dealershipId;
	public String updateTimestamp;
	public final boolean canUpdate;
	public final boolean isInUpdateOrCreateState;

	/**
	 * Not assigned by the constructor, so it stays null until a caller sets it.
	 */
	public List<UserProfile> stops;

	/**
	 * Each numeric read sits in its own try, so one missing or malformed key leaves only that
	 * field at its sentinel instead of aborting the whole parse.
	 */
	public BookingDrive(JSONObject json)
	{
		final DisplayMetrics dm = AppUtils.displayMetrics;
		// The local holds the -1 default so the final field can be assigned exactly once after the
		// try, whether or not getInt threw.
		int type = -1;
		try { type = json.getInt("driveType"); } catch (Exception e) {}
		this.driveType      = type;
		this.driveTypeTitle = AppUtils.optString( json, "driveTypeTitle");

		try { json.getInt("status"); } catch (Exception e) {}

		this.carRego        = AppUtils.optString( json, "vehicleRego");
		this.carVin         = AppUtils.optString( json, "vehicleVin");
		this.carStockNumber = AppUtils.optString( json, "vehicleStockNumber");

		this.carMake        = AppUtils.optString( json, "vehicleMake");
		this.carModel       = AppUtils.optString( json, "vehicleModel");
		this.carYear        = -1;
		try { this.carYear = json.getInt("vehicleYear"); } catch (Exception e) {}
		this.carColor       = AppUtils.optString( json, "vehicleColour");
		AppUtils.optLong( json, "integrationId");
		this.integrationName = AppUtils.optString(json, "integrationName");

		this.startTime        = AppUtils.optString(json, "startTime");
		this.endTime          = AppUtils.optString(json, "endTime");

		this.customerTelephone = AppUtils.optString(json, "customerTelephone");
		this.customerEmail     = AppUtils.optString(json, "customerEmail");
		this.customerFirstName = AppUtils.optString(json, "customerFirstName");
		this.customerLastName  = AppUtils.optString(json, "customerLastName");

		this.userTelephone     = AppUtils.optString( json, "staffTelephone");
		this.userEmail         = AppUtils.optString( json, "staffEmail");
		this.userFirstName     = AppUtils.optString( json, "staffFirstName");
		this.userLastName      = AppUtils.optString( json, "staffLastName");

		try { json.getInt("bookingStatus"); } catch (Exception e) {}
		try { json.getInt("status"); } catch (Exception e) {}
		this.statusTitle       = AppUtils.optString(json, "statusTitle");
		this.bookingStatusTitle     = AppUtils.optString(json, "bookingStatusTitle");

		AppUtils.optString( json, "integrationLogoUrl");
		this.enableAddVehicle       = AppUtils.optBoolean(json, "enableAddVehicle", false);
		this.externalRecordId    	= AppUtils.optString( json, "externalRecordId");
		this.idExternalApiDriveSync = AppUtils.optString( json, "idExternalApiDriveSync");

		this.enableAddVehicle    = AppUtils.optBoolean(json, "enableAddVehicle", false);
		this.carId               = -1;
		try { this.carId = json.getLong("idCar"); } catch (Exception e) {}
		this.userId              = -1;
		try { this.userId = json.getLong("idUser"); } catch (Exception e) {}
		this.updateTimestamp     = AppUtils.optString(json, "updateTimestamp");
		long dealership = -1;
		try { dealership = json.getLong("idDealership"); } catch (Exception e) {}
		this.dealershipId        = dealership;
		this.canUpdate           = AppUtils.optBoolean(json, "canUpdate", false);
		this.isInUpdateOrCreateState  = AppUtils.optBoolean(json, "isInUpdateOrCreateState", false);
	}
	
	
	/**
	 * Make "Acme", model "Vista", year 2019, an empty colour, stock number S1, an empty VIN and
	 * rego ABC give "Acme Vista 2019 (S1/ABC)". Every string field is tested with isEmpty, so all
	 * of them must be non-null.
	 */
	public final String describeVehicle(boolean brief)
	{
		String label = this.carMake.isEmpty()  ?  ""  :  this.carMake;
		label += this.carModel.isEmpty() ? "" : " " + this.carModel;
		label += this.carYear < 0 ? "" : " " + this.carYear;
		// An empty colour appends nothing; the ident check below adds the space before "(".
		label += this.carColor.isEmpty() ? "" : " " + this.carColor;

		// Identifiers join in the fixed order stock number, VIN, rego, with "/" only between
		// present ones, so S1 and ABC alone give "S1/ABC".
		String ident = "";
		if(!this.carStockNumber.isEmpty())
			ident += this.carStockNumber;
		if(!this.carVin.isEmpty())
			ident += (ident.isEmpty() ? "" : "/") + this.carVin;
		if(!this.carRego.isEmpty())
			ident += (ident.isEmpty() ? "" : "/") + this.carRego;

		// With a non-empty label, the identifiers go in parentheses after one space, and the space
		// is skipped if the label already ends in one. With an empty label, the bare identifiers
		// become the whole result.
		if(!ident.isEmpty())
			label += (label.isEmpty() || label.endsWith(" ") ? "" : " ") + (label.isEmpty() ? "" : "(") + ident + (label.isEmpty() ? "" : ")");

		// Only the brief form substitutes "N/A"; the full form returns an empty string when no
		// vehicle detail is known.
		if(brief == true  &&  label.isEmpty())
			label = "N/A";
		return label;
	}
}
