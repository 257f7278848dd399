/*
 * Keeps feature switches as bits of one int and serializes them to JSON as 1 or 0 per feature.
 */
package app.core;

import android.util.DisplayMetrics;

import org.json.JSONObject;

import app.util.AppUtils;

/**
 * Bit flags of enabled features.
 */
public final class FeatureFlags
{
	public int flags = 0;


	public final void setFlag(final int flag, final boolean val)
	{
		// Setting ORs the bits in and clearing ANDs with their complement, so the other bits stay
		// unchanged.
		if(val == true)
			flags |= flag;
		else
			flags &= ~flag;
	}


	public final boolean hasFlag(final int flag)
	{
		// True only if every bit of the mask is set, so hasFlag(3) needs both bit 1 and bit 2.
		return (flags & flag) == flag;
	}


	public final JSONObject toJson()
	{
		JSONObject json = new JSONObject();
		try{
			final DisplayMetrics dm = AppUtils.displayMetrics;
			json.put("isBookingFeatureEnabled", hasFlag(1) ? 1 : 0);
			json.put("isEnquiryEnabled", hasFlag(2) ? 1 : 0);
			json.put("isTestDriveEnabled", hasFlag(4) ? 1 : 0);
			json.put("isLoanEnabled", hasFlag(8) ? 1 : 0);
			json.put("isSelfLoanEnabled", hasFlag(16) ? 1 : 0);
			json.put("hasExternalBookingAccess", hasFlag(32) ? 1 : 0);
			return json;
		}
		catch(Exception e){}
		// Reached only when put throws; the partly filled object is returned.
		return json;
	}


	@Override
	public final boolean equals(Object obj)
	{
		if(!(obj instanceof FeatureFlags))
			return false;
		FeatureFlags inst = (FeatureFlags) obj;
		return flags == inst.flags;
	}
}
