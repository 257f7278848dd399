package app.core;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import app.model.trip.DriveInfoField;
import app.util.AppUtils;

/**
 * A driver model to store driver information.
 *
 */
public final class Driver {

    /** Unique id for driver. */
    public long id;
    /** Driver's first name. */
    public String firstName;
    /** Driver's last name. */
    public String lastName;
    /** Driver email. */
    public String email;
    /** Driver telephone number. */
    public String telephone;
    /** Driver gender. */
    public String gender;
    /** Driver age. */
    public String age;
    /** Driver postcode. */
    public String postcode;
    /** Driver google placeID. */
    public String placeId;
    /** Driver address unit number. */
    public String unit;
    /** Driver address streetNumber. */
    public String streetNumber;
    /** Driver address streetName. */
    public String streetName;
    /** Driver address suburb. */
    public String suburb;
    /** Driver address city. */
    public String city;
    /** Driver address state. */
    public String state;
    /** Driver address country. */
    public String country;
    /** Driver license number. */
    public String licenseId;
    /** Value for how good was the sale person **/
    public int salesPersonReviewStars;
    /** Value for car's condition **/
    public int carReviewStars;
    public String source;
    public String extId;
    /** RO number. */
    public String roNumber;
    /** Lead source. */
    public int leadSource;
    /** Url of the document */
    public List<String> driverDocumentUrls;

    /** url of driver license front picture */
    public String licenseFrontImageUrl;
    /** url of driver license back picture */
    public String licenseRearImageUrl;
    /** driver licence number **/
    public String licenceNumber;
    /** Start date. **/
    public Date startDate;
    /** indicates if driver can email/sms */
    public boolean canEmailDriver;
    /** indicates if driver can call */
    public boolean canCallDriver;
    /** Additional driver info. */
    public List<DriveInfoField> additionalDriverInfo;


    /**
     * Parse the  Driver from given JSON.
     *
     * @param jsonDriver : JSON need to be converted to  Driver instance.
     * @return an  Driver instance.
     */
    public static Driver fromJson(JSONObject jsonDriver) {
        // Returns null for null input, not an empty Driver.
        Driver driver = null;
        if (jsonDriver != null) {
            // These keys are unprefixed. DriveInfo fills the same fields from Driver_ keys and
            // never sets licenceNumber, image urls, startDate, source or additionalDriverInfo.
            driver = new Driver();
            driver.id = AppUtils.optLong(jsonDriver, "id");
            driver.firstName = AppUtils.optString(jsonDriver, "firstName");
            driver.lastName = AppUtils.optString(jsonDriver, "lastName");
            driver.email = AppUtils.optString(jsonDriver, "email");
            driver.telephone = AppUtils.optString(jsonDriver, "telephone");
            driver.age = AppUtils.optString(jsonDriver, "age");
            driver.gender = AppUtils.optString(jsonDriver, "gender");
            driver.postcode = AppUtils.optString(jsonDriver, "postcode");
            driver.placeId = AppUtils.optString(jsonDriver, "placeId");
            driver.unit = AppUtils.optString(jsonDriver, "unit");
            driver.streetNumber = AppUtils.optString(jsonDriver, "streetNumber");
            driver.streetName = AppUtils.optString(jsonDriver, "streetName");
            driver.suburb = AppUtils.optString(jsonDriver, "suburb");
            driver.city = AppUtils.optString(jsonDriver, "city");
            driver.state = AppUtils.optString(jsonDriver, "state");
            driver.country = AppUtils.optString(jsonDriver, "country");
            // -1 marks a missing or non-int lead source. It differs from LeadSource.UNKNOWN_ID,
            // which is 0.
            driver.leadSource = -1;
            try {
                driver.leadSource = jsonDriver.getInt("leadSource");
            } catch (Exception e) {}
            driver.licenceNumber = AppUtils.optString(jsonDriver, "licenceNumber");
            driver.roNumber = AppUtils.optString(jsonDriver, "roNumber");
            driver.licenseId = AppUtils.optString(jsonDriver, "licenseId");
            driver.licenseFrontImageUrl = AppUtils.optString(jsonDriver, "licenseFrontImageUrl");
            driver.licenseRearImageUrl = AppUtils.optString(jsonDriver, "licenseRearImageUrl");
            // Only the leading yyyy-MM-dd part is used. Any time after it is ignored. An absent
            // value gives "", which fails to parse and leaves startDate null.
            String startTimestamp = AppUtils.optStringOr(jsonDriver, "startTimestamp", "");
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            driver.startDate = null;
            try {
                driver.startDate = format.parse(startTimestamp);
            } catch (ParseException e) {}
            driver.source = AppUtils.optString(jsonDriver, "source");
            driver.extId = AppUtils.optString(jsonDriver, "extId");
            // This key keeps the DriveInfo-style prefix, unlike the other keys read here.
            driver.driverDocumentUrls = AppUtils.optStringList(jsonDriver, "DriverDocument_urls");
            driver.additionalDriverInfo = DriveInfoField.parseAll(AppUtils.optJSONArray(jsonDriver, "additionalDriverInfo"));
        }

        return driver;
    }


    public final String getFullName()
    {
        // Trimmed so a missing first or last name leaves no stray space.
        return (this.firstName + " " + this.lastName).trim();
    }

    /**
     * Two drivers are equal when both names match ignoring case and they share a telephone or an
     * email. For example, "ann lee" with a blank phone and the same email equals "Ann Lee". This
     * driver's names, telephone and email must be non-null or this throws.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null)
            return false;

        if (!(o instanceof Driver))
            return false;

        Driver inputDriver = (Driver) o;
        boolean isSameFirstName = this.firstName.equalsIgnoreCase(inputDriver.firstName);
        boolean isSameLastName = this.lastName.equalsIgnoreCase(inputDriver.lastName);
        // An empty telephone on this driver never counts as a match, so two drivers without phones
        // must share an email.
        boolean hasSameNumber = !this.telephone.isEmpty() && this.telephone.equalsIgnoreCase(inputDriver.telephone);
        boolean hasSameEmail = !this.email.isEmpty() && this.email.equalsIgnoreCase(inputDriver.email);

        return isSameFirstName && isSameLastName && (hasSameNumber || hasSameEmail);
    }

    @Override
    public String toString() {
        return getFullName();
    }
}
