package app.core;

import java.util.Date;

/**
 * Read-only view of a drive. Values keep DriveInfo's defaults, such as -1 or a null date.
 */
public interface DriveSummary
{
	/** Car status */
	int getCarStatus();
	/** Id of the dealership. */
	long getDealershipId();
	/** Registration expiry date. */
	Date getCarRegoExpiryDate();
	/** Last known odometer reading in km. */	
	float getCarOdometerKm();
}
