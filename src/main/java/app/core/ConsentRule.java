/*
 * Reads one consent rule from JSON, pairing a field kind with its consent combinations.
 */
package app.core;

import org.json.JSONObject;

public final class ConsentRule {

	public FieldKind field;
	public PatternList consentCombinations;


	/**
	 * valueOf throws when "name" matches no FieldKind constant, and the catch then leaves both
	 * fields null. A missing "consentCombinations" array leaves only that field null.
	 */
	public ConsentRule (JSONObject json) {
		try {
			field = FieldKind.valueOf(json.optString("name"));
			consentCombinations = new PatternList(json.getJSONArray("consentCombinations"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public enum FieldKind {
		driverRoNumber,
		driverLicenceNumber,
		driverFirstName,
		driverLastName,
		driverEmail,
		driverPhone,
		driverLicenceImage,
		driverGender,
		driverAge,
		driverLeadSource,
		driverAddressUnit,
		driverAddressStreetNumber,
		driverAddressStreetName,
		driverAddressSuburb,
		driverAddressCity,
		driverAddressState,
		driverAddressCountry,
		driverAddressPlaceId,
		driverAddressPostCode,
		driverAdditionalDocuments,
		driveLocations,
	}
}
