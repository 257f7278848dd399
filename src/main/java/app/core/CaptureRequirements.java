/*
 * Holds per-capture flags saying which customer and vehicle details must be collected, plus two
 * integer modes and two confirmation switches. fromJson builds an instance from a JSON object,
 * toJson writes it back with every boolean as 1 or 0, and equals compares two instances field by
 * field. All fields are public and mutable, so callers may also set them directly after
 * construction.
 */
package app.core;

import org.json.JSONObject;

import app.util.AppUtils;

public final class CaptureRequirements {
    /**
     * These defaults apply both to a bare constructor call and to fromJson with a null argument.
     * In that null case even emailRequired and telephoneRequired stay false, unlike a non-null
     * JSON object that simply lacks those keys.
     */
    public boolean postcodeRequired = false;
    public boolean licenceNumberRequired = false;
    public boolean roNumberRequired = false;
    public boolean emailRequired = false;
    public boolean telephoneRequired = false;
    public boolean ageRequired = false;
    public boolean genderRequired = false;
    public boolean leadSourceRequired = false;
    /**
     * Derived, not read from JSON: fromJson sets it to postcodeRequired OR addressRequired, and
     * toJson does not write it, so it is rebuilt on each parse.
     */
    public boolean postcodeOrAddressRequired = false;
    public boolean addressRequired = false;
    public boolean odometerRequired = false;
    public boolean returnLocationRequired = false;
    public boolean fuelRequired = false;
    public boolean selfLicenseImageRequired = false;
    public boolean customerVehicleDamageReportRequired = false;

    /**
     * Integer modes passed through as given; fromJson leaves 0 when the key is absent or not
     * readable as an int.
     */
    public int additionalDriverDocumentsMode = 0;
    public int driverLicenceImageMode = 0;

    public boolean verbalConfirmation = false;
    public boolean remoteSignature = false;

    /**
     * Returns a new instance every time, never null. Each flag is read through
     * AppUtils.optBoolean, with the third argument as the fallback for that key.
     */
    static public CaptureRequirements fromJson (JSONObject json) {
        CaptureRequirements requirements = new CaptureRequirements ();
        if (json != null) {
            requirements.licenceNumberRequired = AppUtils.optBoolean (json, "licenceNumberRequired", false);
            requirements.roNumberRequired = AppUtils.optBoolean (json, "roNumberRequired", false);
            // Email and telephone fall back to true, so a JSON object that omits them still
            // requires both; every other flag falls back to false.
            requirements.emailRequired = AppUtils.optBoolean (json, "emailRequired", true);
            requirements.telephoneRequired = AppUtils.optBoolean (json, "telephoneRequired", true);
            requirements.ageRequired = AppUtils.optBoolean (json, "ageRequired", false);
            requirements.genderRequired = AppUtils.optBoolean (json, "genderRequired", false);
            requirements.leadSourceRequired = AppUtils.optBoolean (json, "leadSourceRequired", false);
            requirements.postcodeRequired = AppUtils.optBoolean (json, "postcodeRequired", false);
            // Read into a local first so the combined flag can be computed here: for example,
            // postcodeRequired false and addressRequired true give postcodeOrAddressRequired true.
            boolean addressRequired = AppUtils.optBoolean (json, "addressRequired", false);
            requirements.postcodeOrAddressRequired = requirements.postcodeRequired || addressRequired;
            requirements.addressRequired = AppUtils.optBoolean (json, "addressRequired", false);
            requirements.odometerRequired = AppUtils.optBoolean (json, "odometerRequired", false);
            requirements.fuelRequired = AppUtils.optBoolean (json, "fuelRequired", false);
            requirements.returnLocationRequired = AppUtils.optBoolean (json, "returnLocationRequired", false);
            requirements.customerVehicleDamageReportRequired = AppUtils.optBoolean (json, "customerVehicleDamageReportRequired", false);
            requirements.selfLicenseImageRequired = AppUtils.optBoolean (json, "selfLicenseImageRequired", false);
            requirements.verbalConfirmation = AppUtils.optBoolean (json, "verbalConfirmation", false);
            requirements.remoteSignature = AppUtils.optBoolean (json, "remoteSignature", false);
            // getInt throws a JSONException for a missing key or a non-numeric value, and the
            // empty catch keeps the 0 set here.
            int optionHolder = 0;
            try {
                optionHolder = json.getInt ("additionalDriverDocumentsMode");
            } catch (Exception ex) {}
            requirements.additionalDriverDocumentsMode = optionHolder;
            // Reset so that a failed read of the second mode cannot inherit the first mode's
            // value.
            optionHolder = 0;
            try {
                optionHolder = json.getInt ("driverLicenceImageMode");
            } catch (Exception ex) {}
            requirements.driverLicenceImageMode = optionHolder;
        }
        return requirements;
    }

    @Override
    public boolean equals (Object other) {
        // Any other type, including null, yields false. The comparison uses the combined
        // postcodeOrAddressRequired rather than postcodeRequired itself.
        if (other instanceof CaptureRequirements) {
            final CaptureRequirements test = (CaptureRequirements)other;
            return (
                emailRequired == test.emailRequired &&
                telephoneRequired == test.telephoneRequired &&
                ageRequired == test.ageRequired &&
                genderRequired == test.genderRequired &&
                leadSourceRequired == test.leadSourceRequired &&
                postcodeOrAddressRequired == test.postcodeOrAddressRequired &&
                addressRequired == test.addressRequired &&
                licenceNumberRequired == test.licenceNumberRequired &&
                roNumberRequired == test.roNumberRequired &&
                odometerRequired == test.odometerRequired &&
                fuelRequired == test.fuelRequired &&
                returnLocationRequired == test.returnLocationRequired &&
                selfLicenseImageRequired == test.selfLicenseImageRequired &&
                customerVehicleDamageReportRequired == test.customerVehicleDamageReportRequired &&
                additionalDriverDocumentsMode == test.additionalDriverDocumentsMode &&
                verbalConfirmation == test.verbalConfirmation &&
                remoteSignature == test.remoteSignature
            );
        } else return false;
    }

    /**
     * Booleans go out as 1 or 0 rather than JSON true or false, and both modes go out as plain
     * ints. postcodeOrAddressRequired is left out because fromJson derives it. The catch swallows
     * any JSONException from put and still returns the object built so far.
     */
    public final JSONObject toJson () {
        JSONObject json = new JSONObject ();
        try {
            json.put ("licenceNumberRequired", licenceNumberRequired ? 1 : 0);
            json.put ("roNumberRequired", roNumberRequired ? 1 : 0);
            json.put ("genderRequired", genderRequired ? 1 : 0);
            json.put ("emailRequired", emailRequired ? 1 : 0);
            json.put ("telephoneRequired", telephoneRequired ? 1 : 0);
            json.put ("ageRequired", ageRequired ? 1 : 0);
            json.put ("postcodeRequired", postcodeRequired ? 1 : 0);
            json.put ("addressRequired", addressRequired ? 1 : 0);
            json.put ("leadSourceRequired", leadSourceRequired ? 1 : 0);
            json.put ("odometerRequired", odometerRequired ? 1 : 0);
            json.put ("fuelRequired", fuelRequired ? 1 : 0);
            json.put ("returnLocationRequired", returnLocationRequired ? 1 : 0);
            json.put ("customerVehicleDamageReportRequired", customerVehicleDamageReportRequired ? 1 : 0);
            json.put ("selfLicenseImageRequired", selfLicenseImageRequired ? 1 : 0);
            json.put ("verbalConfirmation", verbalConfirmation ? 1 : 0);
            json.put ("remoteSignature", remoteSignature ? 1 : 0);
            json.put ("additionalDriverDocumentsMode", additionalDriverDocumentsMode);
            json.put ("driverLicenceImageMode", driverLicenceImageMode);
        } catch (Exception ex) {}
        return json;
    }
}
