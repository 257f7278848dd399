/*
 * Checks model rules under Robolectric without any server or screen: each test builds its objects
 * from JSONObject or JSONArray literals, then asserts what the model prints, which flags it keeps
 * through a toJson and fromJson or parse round trip, and how many rows VehicleListAdapter holds
 * after repeated rebuilds.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.adapters.VehicleListAdapter;
import app.util.AppUtils;

/**
 * The date, schedule and settings rules of the models that the jobs rest on, and the vehicle list's
 * sections.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    @Test
    public void todayHasAServerDateStamp() {
        // The assertion needs the stamp that the no-argument constructor fills in to be in a form
        // that AppUtils.parseDateTime turns into a value.
        DayActivities today = new DayActivities();
        assertNotNull(AppUtils.parseDateTime(today.dateStamp));
        assertNotNull(today.displayDate);
    }

    @Test
    public void timeRangeShowsATwelveHourClock() throws Exception {
        TimeRange range = new TimeRange(new JSONObject().put("fromTimestamp", "2024-03-05 14:30:00").put("toTimestamp", "2024-03-05 15:30:00"));
        // 14:30 from fromTimestamp must print as 2:30PM at the end of the text. Upper-casing first
        // means the check passes whatever case the text uses for "at" and "pm", and the full text
        // is the failure message.
        assertTrue(range.toString(), range.toString().toUpperCase().endsWith(" AT 2:30PM"));
    }

    @Test
    public void captureRequirementsKeepTheirOwnFlags() throws Exception {
        CaptureRequirements postcode = CaptureRequirements.fromJson(new JSONObject().put("postcodeRequired", 1).put("selfLicenseImageRequired", 1));
        // Only addressRequired is given here, so postcodeRequired must stay false while
        // postcodeOrAddressRequired turns true.
        CaptureRequirements address = CaptureRequirements.fromJson(new JSONObject().put("addressRequired", 1));
        assertTrue(postcode.postcodeRequired);
        assertFalse(address.postcodeRequired);
        assertTrue(address.postcodeOrAddressRequired);

        // The round trip through toJson must not let the combined flag turn into postcodeRequired
        // on reload.
        CaptureRequirements reloaded = CaptureRequirements.fromJson(address.toJson());
        assertFalse(reloaded.postcodeRequired);
        assertTrue(CaptureRequirements.fromJson(postcode.toJson()).selfLicenseImageRequired);
    }

    @Test
    public void dealershipKeepsItsTimezone() throws Exception {
        UserProfile.Dealership dealership = UserProfile.Dealership.parse(new JSONObject().put("id", 7).put("name", "North").put("logoVersion", 1).put("timezone", "Australia/Perth"));
        // The timezone has to survive toJson and parse unchanged, because it is the only field
        // checked after the round trip.
        assertEquals("Australia/Perth", UserProfile.Dealership.parse(dealership.toJson()).timezone);
    }

    /** A flat list, as the end-drive vehicle page shows, is rebuilt on each pick and search. */
    @Test
    public void flatVehicleListKeepsItsVehiclesWhenRebuilt() throws Exception {
        // The true argument gives the flat list that the method's comment describes.
        VehicleListAdapter list = new VehicleListAdapter(true);
        list.vehicles = Car.parseCars(new JSONArray().put(new JSONObject().put("idCar", 1).put("make", "Mazda"))
                .put(new JSONObject().put("idCar", 2).put("make", "Toyota")));
        list.regroup();
        // A second regroup over the same two cars must still give two rows, not four, so
        // rebuilding neither duplicates nor drops vehicles.
        list.regroup();
        assertEquals(2, list.getCount());
    }
}
