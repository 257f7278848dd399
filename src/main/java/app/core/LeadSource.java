/*
 * Holds a lead source id and description, built either directly or from JSON.
 */
package app.core;

import android.util.Log;

import org.json.JSONObject;

public final class LeadSource
{
	public static final int UNKNOWN_ID   = 0;
	public int id;
	public String description;

	public LeadSource(final int id, String description)
	{
		this.id = id;
		this.description = description;
	}


	public LeadSource(JSONObject json)
	{
		try
		{
			this.id = json.getInt("id");
			this.description = json.getString("description");
		}
		catch(Exception e)
		{
			Log.e("o","Given JSON object was not a lead source!");
			// Unparseable input is marked with id -10, which differs from UNKNOWN_ID 0, and the
			// failure is logged.
			this.id = -10;
			this.description = "Error - Corrupted source";
		}
	}
}
