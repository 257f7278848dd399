/*
 * Keeps the signed-in user's profile and the dealerships that user belongs to, stored as one JSON
 * string under the "LoggedInUser" key of the "USER" preferences. loadLoggedInUser reads that
 * string once, parses it through the JSONObject constructor and caches the result in the static
 * current field, while save writes the same keys back, so the constructor and save must stay in
 * step. updateFrom merges a partial API response into the cached profile and saves it, and
 * setDealerships replaces the list and keeps the selected dealership id valid. logout clears the
 * cache, the stored string and the app-lock preference. Dealership parses and serializes
 * per-dealership settings, whose feature bits hasPermission queries.
 */
package app.core;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Base64;

import au.com.telvito.App;
import au.com.telvito.R;

import app.util.AppUtils;
import applock.AppLockManager;

import com.newrelic.agent.android.NewRelic;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * User profile of an app user, with the dealerships the user belongs to
 */
@Instrumented
@SuppressWarnings("unused")
public final class UserProfile {

    /**
     * -1 marks an unusable profile: loadLoggedInUser rejects any userId <= 0, which is what the
     * JSONObject constructor leaves when the stored dealerships array is missing or yields no
     * valid dealership.
     */
    public long userId = -1;
    public String authToken = null;
    public int userAccessGroup;
    public String firstName;
    public String lastName;
    public String email;
    public String telephone;
    /**
     * -1 means no rating; parseBasic, the constructor and updateFrom all fall back to -1 when the
     * value is missing.
     */
    public float averageSalesPersonStars = -1;
    /**
     * Base64 text of the image bytes, turned into a Bitmap by decodeProfileImage.
     */
    public String profileImageData;
    public boolean hasLicenseImage;
    public String profileImageUpdateTimestamp;
    public Date licenseExpiryDate;
    /**
     * Persisted and read under the "secondEmail" key.
     */
    public String m_sSecondEmail;
    public String driveReviewEmailMessage;
    /**
     * Set to -1 when the JSON value is present but cannot be read as an int.
     */
    public int mfaMode;
    /**
     * Stays null on profiles from the no-argument constructor or parseBasic; findDealership, save
     * and hasPermission iterate it directly, so they need it non-null.
     */
    public List<Dealership> dealerships;
    /**
     * -1 means no dealership is selected; the constructor and setDealerships reset it to -1 when
     * no valid choice exists.
     */
    public long currentDealershipId;
    public boolean hasActiveSelfLoan;
    public Date selfLoanReturnDate;

    // currently logged in user (or null)
    public static UserProfile current = null;

    // user's full name
    public final String getFullName() {
        // String.format prints a null part as "null", e.g. firstName "Ann" with a null lastName
        // gives "Ann null".
        return String.format("%s %s", firstName, lastName);
    }

    // current selected dealership name
    public final String getCurrentDealershipName() {
        // An id that matches no dealership, such as -1, yields an empty name instead of null.
        Dealership d = findDealership(currentDealershipId);
        if (d == null) return "";
        return d.name;
    }

    // find dealership by id
    public final Dealership findDealership(long id) {
        // Linear scan; with duplicate ids the first dealership in list order wins.
        for (Dealership d : dealerships) {
            if (d.id == id) return d;
        }
        return null;
    }

    // decode profile data
    public final Bitmap decodeProfileImage() {
        // Missing or empty data returns null without attempting a decode.
        if (profileImageData == null || profileImageData.length() <= 0)
            return null;
        try {
            // Malformed Base64 throws IllegalArgumentException, caught below; bytes that are not
            // an image make the decoder return null.
            byte[] data = Base64.decode(profileImageData, Base64.DEFAULT);
            return BitmapFactoryInstrumentation.decodeByteArray(data, 0, data.length);
        } catch (Exception ex) {
            // Any decode failure is logged and reported as no image (null).
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the cached profile when one exists; otherwise it parses the stored JSON, caches the
     * result only if it has a positive userId, and returns null when nothing usable is stored.
     */
    public static UserProfile loadLoggedInUser() {
        if (UserProfile.current != null) return UserProfile.current;
        // The "" default covers a profile that was never saved or was removed by logout.
        String userData = App.getPreferences("USER").getString("LoggedInUser", "");
        if (userData.length() == 0) return null;
        JSONObject o = null;
        try {
            // A parse failure is swallowed and leaves o null; the userId check below then decides
            // the outcome.
            o = new JSONObject(userData);
        } catch (Exception x) {
        }
        UserProfile p = new UserProfile(o);
        // This also catches the constructor's early returns, which leave userId at -1.
        if (p.userId <= 0) return null;
        // Because of this cache, later edits persist only when save is called.
        current = p;
        // Tags monitoring data with the user's email until logout resets it.
        NewRelic.setUserId(p.email);
        return current;
    }

    // save profile
    @SuppressWarnings("deprecation")
    public final void save() {
        // Key names must match what the JSONObject constructor reads, e.g. userId goes out as
        // "auth_idUser" and comes back from "auth_idUser"; parseBasic instead reads the API's
        // "idUser".
        JSONObject json = new JSONObject();
        try {
            json.put("auth_idUser", userId);
            json.put("auth_token", authToken);
            json.put("userAccessGroup", userAccessGroup);
            json.put("firstName", firstName);
            json.put("lastName", lastName);
            json.put("email", email);
            json.put("telephone", telephone);
            json.put("averageSalesPersonStars", averageSalesPersonStars);
            json.put("profileImageData", profileImageData);
            json.put("profileImageUpdateTimestamp", profileImageUpdateTimestamp);
            // A null date puts a null value, which org.json treats as removing the key, so on
            // reload optDate sees the key as absent.
            json.put("licenseExpiryTimestamp", licenseExpiryDate != null ? AppUtils.formatTimestamp(licenseExpiryDate) : null);
            json.put("driveReviewEmailMessage", driveReviewEmailMessage);
            json.put("secondEmail", m_sSecondEmail);
            json.put("mfaMode", mfaMode);
            // Stored as the integer 1 or 0 rather than a JSON boolean.
            json.put("hasLicenseImage", hasLicenseImage ? 1 : 0);

            // dealerships
            JSONArray list = new JSONArray();
            // Each dealership is written through Dealership.toJson, whose keys Dealership.parse
            // reads back.
            for (Dealership d : dealerships) {
                list.put(d.toJson());
            }
            json.put("dealerships", list);

            // current selected dealership
            json.put("currentSelectedDealership", currentDealershipId);
            json.put("hasActiveSelfLoan", hasActiveSelfLoan);
            json.put("selfLoanReturnDate", selfLoanReturnDate != null ? AppUtils.formatTimestamp(selfLoanReturnDate) : null);
        } catch (Exception ex) {
        }
        // Any exception above is swallowed, so whatever fields were already added are still
        // written.
        SharedPreferences.Editor editor = App.getPreferences("USER").edit();
        editor.putString("LoggedInUser", JSONObjectInstrumentation.toString(json));
        // commit writes synchronously; its success result is ignored.
        editor.commit();
    }

    // logout
    public static void logout(){
        // Clearing the cache first makes the next loadLoggedInUser read the removed key and return
        // null.
        UserProfile.current = null;
        SharedPreferences.Editor editor = App.getPreferences("USER").edit();
        editor.remove("LoggedInUser");
        editor.commit();

        // clear the stored application lock setting
        AppLockManager.getInstance();
        // The app-lock setting lives in the separate "APP" preferences under a resource-defined
        // key, so it needs its own editor and commit.
        SharedPreferences.Editor appEditor = App.getPreferences("APP").edit();
        appEditor.remove(App.instance.getString(R.string.pref_applock_key));
        appEditor.commit();

        // Replaces the monitoring user id with "N/A" so later data is not tagged with the old
        // email.
        NewRelic.setUserId("N/A");
    }

    // load basic user profile only from json
    public static UserProfile parseBasic(JSONObject o) {
        // Builds a lightweight profile from an API user object: dealerships stays null, authToken
        // is unset, and userId comes from "idUser", not the stored "auth_idUser".
        UserProfile p = new UserProfile();
        p.userId = AppUtils.optLong(o, "idUser");
        p.firstName = AppUtils.optString(o, "firstName");
        p.lastName = AppUtils.optString(o, "lastName");
        p.email = AppUtils.optString(o, "email");
        p.telephone = AppUtils.optString(o, "telephone");
        p.averageSalesPersonStars = AppUtils.optFloat(o, "averageSalesPersonStars", -1.0f);
        int useraccess;
        try {
            // getInt throws when the key is missing or not numeric, which gives -1.
            useraccess = o.getInt("userAccessGroup");
        } catch (Exception e) {
            useraccess = -1;
        }
        p.userAccessGroup = useraccess;
        return p;
    }

    // list comparator
    public static final Comparator NAME_ORDER =
            new Comparator() {
                // Orders by last name ignoring case, then breaks ties case-sensitively, e.g.
                // "smith" and "Smith" tie at first, then "Smith" sorts first because uppercase
                // letters have lower code points; first names are not compared.
                @Override
                public final int compare(Object a, Object b) {
                    UserProfile o1 = (UserProfile) a;
                    UserProfile o2 = (UserProfile) b;
                    int r = String.CASE_INSENSITIVE_ORDER.compare(o1.lastName, o2.lastName);
                    return (r == 0) ? o1.lastName.compareTo(o2.lastName) : r;
                }
            };

    // load user list
    public static ArrayList parseList(JSONArray array) {
        // A null array gives null rather than an empty list.
        if (array == null) return null;
        ArrayList list = new ArrayList();
        for (int i = 0; i < array.length(); i++) {
            list.add(parseBasic(AppUtils.getJSONObjectAt(array, i)));
        }
        return list;
    }

    // update contents from api request
    public static UserProfile updateFrom(JSONObject o) {
        // Merges into the cached or stored profile, so it expects a logged-in user; only keys
        // present in o change a field, and absent keys keep their old values.
        UserProfile p = loadLoggedInUser();
        if (o == null) return p;
        if (o.has("firstName")) p.firstName = AppUtils.optString(o, "firstName");
        if (o.has("lastName")) p.lastName = AppUtils.optString(o, "lastName");
        if (o.has("telephone")) p.telephone = AppUtils.optString(o, "telephone");
        // A present but non-integer mfaMode becomes -1, while an absent one keeps the old mode.
        if (o.has("mfaMode")) {
            int mode;
            try {
                mode = o.getInt("mfaMode");
            } catch (Exception x) {
                mode = -1;
            }
            p.mfaMode = mode;
        }
        if (o.has("profileImageData")) p.profileImageData = AppUtils.optString(o, "profileImageData");
        if (o.has("profileImageUpdateTimestamp")) p.profileImageUpdateTimestamp = AppUtils.optString(o, "profileImageUpdateTimestamp");
        if (o.has("averageSalesPersonStars")) p.averageSalesPersonStars = AppUtils.optFloat(o, "averageSalesPersonStars", -1);
        if (o.has("licenseExpiryTimestamp")) p.licenseExpiryDate = AppUtils.optDate(o, "licenseExpiryTimestamp");
        if (o.has("hasLicenseImage")) p.hasLicenseImage = AppUtils.optBoolean(o, "hasLicenseImage", false);
        if (o.has("driveReviewEmailMessage")) p.driveReviewEmailMessage = AppUtils.optString(o, "driveReviewEmailMessage");
        if (o.has("secondEmail")) p.m_sSecondEmail = AppUtils.optString(o, "secondEmail");

        // Saving right away keeps the cached profile and the stored JSON in step.
        p.save();
        return p;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public final boolean equals(Object obj) {

        if (obj == null || !(obj instanceof UserProfile)) return false;

        UserProfile other = (UserProfile) obj;
        boolean firstEquals = firstName.equalsIgnoreCase(other.firstName);
        boolean lastEquals = lastName.equalsIgnoreCase(other.lastName);
        // An empty telephone never counts as a match, so two profiles without phones depend on
        // email.
        boolean phoneEquals = (!telephone.isEmpty() && telephone.equalsIgnoreCase(other.telephone));
        boolean emailEquals = (!email.isEmpty() && email.equalsIgnoreCase(other.email));

        return firstEquals && lastEquals && (phoneEquals || emailEquals);
    }

    @Override
    public final String toString() {
        return getFullName();
    }

    /**
     * Settings for one dealership, read by parse from API or stored JSON and written back by
     * toJson under the same keys, so a stored profile round-trips.
     */
    public static final class Dealership {

        // dealership id
        public long id;

        // dealership name
        public String name;

        // dealership logo version
        public int logoVersion;

        // car management
        public boolean disableCarManagement;

        // timezone id
        public String timezone;

        // fuel gauge level entry mode
        public int fuelGaugeLevelEntryMode;

        // drive accompaniment mode
        public int driveAccompanimentMode;

        // captures for forms
        public CaptureRequirements enquirySettings;
        public CaptureRequirements testDriveSettings;
        public CaptureRequirements loanSettings;

        // feature settings
        public FeatureFlags featureSettings;

        // odometer alert levels
        public Coordinate alertSettings;

        // self loan notification schedule
        public DaySchedule selfloanNotificationSettings;

        // camera mode
        public int cameraMode;

        // gets application features
        public final FeatureFlags getFeatureSettings() {
            // Creates empty flags on demand so hasPermission can query a dealership whose settings
            // were never set.
            if (featureSettings == null) featureSettings = new FeatureFlags();
            return featureSettings;
        }

        // parse from json
        public static Dealership parse(JSONObject o) {

            // All three keys are required; a null result makes the profile constructor skip that
            // dealership.
            if (o == null || !o.has("id") || !o.has("name") || !o.has("logoVersion")) return null;

            Dealership d = new Dealership();
            d.id = AppUtils.optLong(o, "id");
            d.name = AppUtils.optString(o, "name");

            int ver;
            try {
                // A non-integer logoVersion becomes -1.
                ver = o.getInt("logoVersion");
            } catch (Exception ex) {
                ver = -1;
            }
            d.logoVersion = ver;
            d.disableCarManagement = AppUtils.optBoolean(o, "bDisableCarManagement", false);
            d.timezone = AppUtils.optString(o, "timezone");
            int mode;
            try {
                // The int mode is reused for several fields; cameraMode and
                // fuelGaugeLevelEntryMode fall back to -1.
                mode = o.getInt("cameraMode");
            } catch (Exception ex) {
                mode = -1;
            }
            d.cameraMode = mode;
            try {
                mode = o.getInt("fuelGaugeLevelEntryMode");
            } catch (Exception ex) {
                mode = -1;
            }
            d.fuelGaugeLevelEntryMode = mode;
            try {
                mode = o.getInt("driveAccompanimentMode");
            } catch (Exception ex) {
                // Unlike the other modes, driveAccompanimentMode falls back to 1.
                mode = 1;
            }
            d.driveAccompanimentMode = mode;

            // form settings
            d.enquirySettings = CaptureRequirements.fromJson(AppUtils.optJSONObject(o, "enquirySettings"));
            d.testDriveSettings = CaptureRequirements.fromJson(AppUtils.optJSONObject(o, "testDriveSettings"));
            d.loanSettings = CaptureRequirements.fromJson(AppUtils.optJSONObject(o, "loanSettings"));

            // feature settings
            JSONObject f = AppUtils.optJSONObject(o, "featureSettings");
            // The flags object is set even when featureSettings is absent, with all bits off then;
            // bits 1, 2, 4, 8, 16 and 32 are the values hasPermission tests, e.g. 8 for
            // isLoanEnabled.
            FeatureFlags feat = new FeatureFlags();
            if (f != null) {
                feat.setFlag(1, AppUtils.optBoolean(f, "isBookingFeatureEnabled", false));
                feat.setFlag(2, AppUtils.optBoolean(f, "isEnquiryEnabled", false));
                feat.setFlag(4, AppUtils.optBoolean(f, "isTestDriveEnabled", false));
                feat.setFlag(8, AppUtils.optBoolean(f, "isLoanEnabled", false));
                feat.setFlag(16, AppUtils.optBoolean(f, "isSelfLoanEnabled", false));
                feat.setFlag(32, AppUtils.optBoolean(f, "hasExternalBookingAccess", false));
            }
            d.featureSettings = feat;

            // odometer alert levels
            JSONObject i = AppUtils.optJSONObject(o, "alertSettings");
            // offsetX holds the level-1 odometer warning in km and offsetY the level-2 warning;
            // both stay 0 when alertSettings is absent.
            Coordinate alerts = new Coordinate();
            if (i != null) {
                alerts.offsetX = AppUtils.optFloat(i, "level1OdometerWarningKm", 0);
                alerts.offsetY = AppUtils.optFloat(i, "level2OdometerWarningKm", 0);
            }
            d.alertSettings = alerts;

            // self loan notification schedule
            JSONObject s = AppUtils.optJSONObject(o, "selfloanNotificationSettings");
            // Times are minutes after midnight, e.g. 540 for 09:00; an unreadable value becomes
            // -1, and days default to off.
            DaySchedule sched = new DaySchedule();
            if (s != null) {
                try {
                    mode = s.getInt("minutesAfterMidnight");
                } catch (Exception e) {
                    mode = -1;
                }
                sched.startMinutes = mode;
                try {
                    mode = s.getInt("selfLoanReturnMinutesAfterMidnight");
                } catch (Exception e) {
                    mode = -1;
                }
                sched.selfLoanReturnMinutes = mode;
                sched.monday = AppUtils.optBoolean(s, "mon", false);
                sched.tuesday = AppUtils.optBoolean(s, "tue", false);
                sched.wednesday = AppUtils.optBoolean(s, "wed", false);
                sched.thursday = AppUtils.optBoolean(s, "thu", false);
                sched.friday = AppUtils.optBoolean(s, "fri", false);
                sched.saturday = AppUtils.optBoolean(s, "sat", false);
                sched.sunday = AppUtils.optBoolean(s, "sun", false);
            }
            d.selfloanNotificationSettings = sched;

            return d;
        }

        // converts dealership to a json object
        public final JSONObject toJson() {

            // Keys mirror parse so that a saved dealership reloads identically.
            JSONObject o = new JSONObject();

            // Any exception stops filling and the partial object is returned; featureSettings,
            // alertSettings and selfloanNotificationSettings are set non-null by parse.
            try {

                o.put("id", id);
                o.put("name", name);
                o.put("logoVersion", logoVersion);
                o.put("timezone", timezone);
                o.put("cameraMode", cameraMode);
                o.put("fuelGaugeLevelEntryMode", fuelGaugeLevelEntryMode);
                o.put("driveAccompanimentMode", driveAccompanimentMode);
                // Stored as 1 or 0, in the same form as hasLicenseImage.
                o.put("bDisableCarManagement", (disableCarManagement) ? 1 : 0);

                // form captures
                o.put("enquirySettings", enquirySettings.toJson());
                o.put("testDriveSettings", testDriveSettings.toJson());
                o.put("loanSettings", loanSettings.toJson());

                // feature settings
                o.put("featureSettings", featureSettings.toJson());

                // odometer alert settings, stored as whole kilometres
                JSONObject alerts = new JSONObject();
                try {
                    // The cast truncates, e.g. 1500.7 km is written as 1500 and reloads as 1500.0.
                    alerts.put("level1OdometerWarningKm", (long) alertSettings.offsetX);
                    alerts.put("level2OdometerWarningKm", (long) alertSettings.offsetY);
                } catch (Exception x) {
                }
                o.put("alertSettings", alerts);

                // self loan notification schedule
                o.put("selfloanNotificationSettings", selfloanNotificationSettings.toJson());

            } catch (Exception x) {
            }

            return o;
        }

        // compare Dealership
        @SuppressWarnings("ConstantConditions")
        @Override
        public final boolean equals(Object object) {
            // instanceof is false for null, so a null argument returns false here.
            if (object instanceof Dealership == false) return false;
            Dealership d = (Dealership) object;

            // id check
            if (id != d.id) return false;

            // name check
            if (!name.equals(d.name)) return false;

            // logo version
            if (logoVersion != d.logoVersion) return false;

            // car management
            if (disableCarManagement != d.disableCarManagement) return false;

            //timezone
            String s1 = (timezone == null) ? "" : timezone;
            // A null timezone and an empty one compare as equal.
            if (!s1.equals((d.timezone == null) ? "" : d.timezone)) return false;

            // camera mode
            if (cameraMode != d.cameraMode) return false;

            // fuel gauge level entry mode
            if (fuelGaugeLevelEntryMode != d.fuelGaugeLevelEntryMode) return false;

            // drive accompaniment mode
            if (driveAccompanimentMode != d.driveAccompanimentMode) return false;

            // enquiry form settings
            if (enquirySettings == null || !enquirySettings.equals(d.enquirySettings)) return false;

            // test drive form settings
            if (testDriveSettings == null || !testDriveSettings.equals(d.testDriveSettings))
                return false;

            // loan form settings
            if (loanSettings == null || !loanSettings.equals(d.loanSettings))
                return false;

            // feature settings
            if (featureSettings == null || !featureSettings.equals(d.featureSettings))
                return false;

            // odometer alert settings
            if (alertSettings == null || !alertSettings.equals(d.alertSettings)) return false;

            // self loan notification settings
            if (selfloanNotificationSettings == null || !selfloanNotificationSettings.equals(d.selfloanNotificationSettings))
                return false;

            // Reached only when every field matched; a null nested settings object on this side
            // makes the result false even if the other's is also null.
            return true;
        }
    }

    /**
     * True when any dealership has the bit, e.g. hasPermission(16) is true if one dealership
     * enables self loans.
     */
    public final boolean hasPermission(int flag){
        for(Dealership d : dealerships){
            if (d.getFeatureSettings().hasFlag(flag)) return true;
        }
        return false;
    }

    /**
     * True when any flag is granted by any dealership; an empty array gives false.
     */
    public final boolean hasAnyPermission(int[] flags){
        for(int f : flags){
            if (hasPermission(f)) return true;
        }
        return false;
    }

    // sets dealerships and ensure id is currently a loaded dealership
    public final void setDealerships(ArrayList list) {
        // we have one dealership regardless
        if (list.size() == 1) {
            // The only dealership is selected automatically, whatever the previous selection was.
            currentDealershipId = ((Dealership) list.get(0)).id;
        } else {
            // assume false
            boolean ok = false;

            // check if dealership wasn't removed from list
            List<Dealership> current = list;
            // Keeps the selection only if its id is still listed, e.g. selected 7 with new ids 3
            // and 5 resets it to -1; an empty list also gives -1.
            for (Dealership d : current) {
                if (d.id == currentDealershipId) {
                    ok = true;
                    break;
                }
            }

            // not an available dealership in list?
            if (!ok) currentDealershipId = -1;
        }
        // Saving persists both the list and the adjusted selection.
        dealerships = list;
        save();
    }

    public UserProfile() {
    }

    // parse a stored profile from json
    public UserProfile(JSONObject o) {

        // Dealerships are parsed before any user field, so a missing array or no valid dealership
        // returns early with userId still -1, which loadLoggedInUser treats as no user.
        JSONArray array = AppUtils.optJSONArray(o, "dealerships");
        if (array == null || array.length() == 0) return;

        /* ---------------------------------- */
        /* dealerships */
        /* ---------------------------------- */

        dealerships = new ArrayList();
        for (int i = 0; i < array.length(); i++) {
            JSONObject user = AppUtils.getJSONObjectAt(array, i);
            if (user == null) continue;
            Dealership d = Dealership.parse(user);
            if (d == null) continue;
            dealerships.add(d);
        }
        if (dealerships.size() == 0) return;

        userId = AppUtils.optLong(o, "auth_idUser");
        authToken = AppUtils.optString(o, "auth_token");

        int useraccess;
        try {
            useraccess = o.getInt("userAccessGroup");
        } catch (Exception e) {
            useraccess = -1;
        }
        userAccessGroup = useraccess;

        firstName = AppUtils.optString(o, "firstName");
        lastName = AppUtils.optString(o, "lastName");
        email = AppUtils.optString(o, "email");
        telephone = AppUtils.optString(o, "telephone");
        averageSalesPersonStars = AppUtils.optFloat(o, "averageSalesPersonStars", -1.0f);
        profileImageData = AppUtils.optString(o, "profileImageData");
        profileImageUpdateTimestamp = AppUtils.optString(o, "profileImageUpdateTimestamp");
        licenseExpiryDate = AppUtils.optDate(o, "licenseExpiryTimestamp");
        m_sSecondEmail = AppUtils.optString(o, "secondEmail");
        driveReviewEmailMessage = AppUtils.optString(o, "driveReviewEmailMessage");
        int mfaMode;
        try {
            mfaMode = o.getInt("mfaMode");
        } catch (Exception x) {
            mfaMode = -1;
        }
        this.mfaMode = mfaMode;
        this.hasLicenseImage = AppUtils.optBoolean(o, "hasLicenseImage", false);

        // check current selected dealership
        if (o.has("currentSelectedDealership")) {
            int id;
            try {
                // Saved from a long but read as an int; an unreadable value becomes -1.
                id = o.getInt("currentSelectedDealership");
            } catch (Exception x) {
                id = -1;
            }
            currentDealershipId = id;
        } else {
            // With no stored selection, a single dealership is chosen automatically and several
            // leave -1.
            currentDealershipId = (dealerships.size() == 1) ? dealerships.get(0).id : -1;
        }
        boolean selfLoan;
        try{
            // A missing or non-boolean value counts as no active self loan.
            selfLoan = o.getBoolean("hasActiveSelfLoan");
        } catch (Exception e) {
            selfLoan = false;
        }
        this.hasActiveSelfLoan = selfLoan;
        this.selfLoanReturnDate = AppUtils.optDate(o, "selfLoanReturnDate");
    }
}
