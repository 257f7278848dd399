package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Base64;
import java.util.List;

import static server.StandInServer.ApiError;
import static server.StandInServer.Call;
import static server.StandInServer.ERR_EXISTS;
import static server.StandInServer.ERR_NOT_FOUND;
import static server.StandInServer.ERR_PARAM;
import static server.StandInServer.parseStamp;
import static server.StandInServer.stamp;

/**
 * Part of the stand-in server (see StandInServer): the dealership's staff (userAccessGroup 1
 * salesperson, 2 manager), their ratings and stats computed from the drives, and the user's own
 * profile and licence images.
 */
final class StaffActions {
    final StandInServer server;
    final DriveActions drives;
    final AccountActions accounts;

    StaffActions(StandInServer server, AccountActions accounts) {
        this.server = server;
        this.drives = server.drives;
        this.accounts = accounts;
        server.authed("QueryUsers", this::users);
        server.authed("queryUsers", this::users);
        server.authed("createSalesPerson", this::createSalesPerson);
        server.authed("editUser", this::editUser);
        server.authed("getStats", this::stats);
        server.authed("updateUserLicense", this::updateLicense);
        server.authed("deleteUserLicenseImages", call -> profile(call.user.put("hasLicenseImage", 0)
                .put("license_front", JSONObject.NULL).put("license_back", JSONObject.NULL)));
        server.authed("updateUserProfileImage", this::updateProfileImage);
        server.authed("deleteUserProfileImage", call -> profile(call.user.put("profileImageData", "")
                .put("profileImageUpdateTimestamp", stamp(System.currentTimeMillis()))));
    }

    /** A user as UserProfile.parseList reads one, with the rating from the drives. */
    static JSONObject listed(StandInServer server, JSONObject user) throws Exception {
        JSONObject out = new JSONObject();
        for (String key : DriveActions.STAFF_FIELDS) out.put(key, user.opt(key));
        double stars = 0;
        int reviews = 0;
        for (JSONObject drive : server.rows("drives")) {
            if (drive.optLong("idSalesPerson") == user.getLong("idUser") && drive.optInt("driverReviewSalesPersonStars") > 0) {
                stars += drive.optInt("driverReviewSalesPersonStars");
                reviews++;
            }
        }
        return out.put("userAccessGroup", user.optInt("userAccessGroup")).put("averageSalesPersonStars", reviews == 0 ? 0 : stars / reviews);
    }

    /** The staff of the dealership (or the one idUser), by last name. */
    JSONObject users(Call call) throws Exception {
        long dealership = drives.dealership(call).getLong("id");
        java.util.List<JSONObject> found = new java.util.ArrayList<>();
        for (JSONObject user : server.rows("users")) {
            if (StandInServer.dealershipIds(user).contains(dealership) && (!call.data.has("idUser") || call.data.optLong("idUser") == user.getLong("idUser"))) {
                found.add(listed(server, user));
            }
        }
        found.sort((a, b) -> (a.optString("lastName") + a.optString("firstName")).compareToIgnoreCase(b.optString("lastName") + b.optString("firstName")));
        return new JSONObject().put("results", new JSONArray(found));
    }

    static void manager(Call call) throws ApiError {
        if (call.user.optInt("userAccessGroup") != 2) throw new ApiError(ERR_PARAM, "Only a manager can change the dealership's staff");
    }

    /** A manager adds a salesperson, who gets a temporary password by mail. */
    JSONObject createSalesPerson(Call call) throws Exception {
        manager(call);
        long dealership = drives.dealership(call).getLong("id");
        String email = call.need("email");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new ApiError(ERR_PARAM, "Invalid email address " + email);
        if (accounts.findLogin(email) != null) throw new ApiError(ERR_EXISTS, "An account with the email " + email + " already exists");
        String password = server.newToken().substring(0, 8);
        JSONObject user = server.insert("users", new JSONObject().put("idUser", server.nextId("users", "idUser")).put("email", email)
                .put("password", password).put("mustUpdatePassword", 1).put("firstName", call.need("firstName"))
                .put("lastName", call.need("lastName")).put("telephone", call.data.optString("telephone").trim())
                .put("userAccessGroup", 1).put("mfaMode", 0).put("dealershipIds", new JSONArray().put(dealership)));
        server.mail(email, "Welcome", "You were added as a salesperson. Log in with " + email + " and the temporary password " + password + ".");
        return new JSONObject().put("user", listed(server, user));
    }

    /** A manager (or the user themself) changes a staff member's name and phone. */
    JSONObject editUser(Call call) throws Exception {
        JSONObject user = server.row("users", "idUser", call.data.optLong("idUser", -1));
        if (user == null || !StandInServer.dealershipIds(user).contains(drives.dealership(call).getLong("id"))) {
            throw new ApiError(ERR_NOT_FOUND, "No such staff member at this dealership");
        }
        if (user != call.user) manager(call);
        String first = call.need("firstName"), last = call.need("lastName");
        user.put("firstName", first).put("lastName", last).put("telephone", call.data.optString("telephone", user.optString("telephone")).trim());
        return new JSONObject().put("user", listed(server, user));
    }

    /**
     * The dealership's and the user's figures over the drives started between the bounds
     * (yyyy-MM-dd, inclusive); with no dealership asked, over all of the user's dealerships, whose
     * targets add up.
     */
    JSONObject stats(Call call) throws Exception {
        List<Long> dealerships = drives.dealerships(call);
        JSONObject targets = new JSONObject();
        for (long id : dealerships) {
            JSONObject dealership = server.row("dealerships", "id", id);
            for (String key : new String[]{"salesTarget", "testDriveTarget"}) targets.put(key, targets.optInt(key) + dealership.optInt(key));
        }
        long from = call.data.has("dateLowerBound") ? parseStamp(call.data.optString("dateLowerBound") + " 00:00:00") : Long.MIN_VALUE;
        long to = call.data.has("dateUpperBound") ? parseStamp(call.data.optString("dateUpperBound") + " 23:59:59") : Long.MAX_VALUE;
        return new JSONObject().put("dealership", figures(targets, dealerships, -1, from, to))
                .put("user", figures(call.user, dealerships, call.user.getLong("idUser"), from, to));
    }

    JSONObject figures(JSONObject targets, List<Long> dealerships, long user, long from, long to) throws Exception {
        int testDrives = 0, sold = 0, loans = 0, carReviews = 0, staffReviews = 0;
        double carStars = 0, staffStars = 0;
        for (JSONObject drive : server.rows("drives")) {
            long start = DriveActions.time(drive, "startTimestamp");
            int type = drive.optInt("driveType"), status = drive.optInt("driveStatus");
            if (!dealerships.contains(drive.optLong("idDealership")) || user > 0 && drive.optLong("idSalesPerson") != user || start < from || start > to) continue;
            if (type == 1 && status == 2) testDrives++;
            if (type == 1 && status == 2 && !drive.optString("soldDate").isEmpty()) sold++;
            if ((type == 2 || type == 3) && (status == 1 || status == 2)) loans++;
            if (drive.optInt("driverReviewCarStars") > 0) {
                carStars += drive.optInt("driverReviewCarStars");
                carReviews++;
            }
            if (drive.optInt("driverReviewSalesPersonStars") > 0) {
                staffStars += drive.optInt("driverReviewSalesPersonStars");
                staffReviews++;
            }
        }
        return new JSONObject().put("numTotalSalesTarget", targets.optInt("salesTarget")).put("numTotalSalesCompleted", sold)
                .put("numTestDriveTarget", targets.optInt("testDriveTarget")).put("numTotalTestDrives", testDrives)
                .put("conversionRatio", testDrives == 0 ? 0 : 100.0 * sold / testDrives).put("numTotalCarLoans", loans)
                .put("avgDriverReviewCarStars", carReviews == 0 ? 0 : carStars / carReviews)
                .put("avgDriverReviewSalesPersonStars", staffReviews == 0 ? 0 : staffStars / staffReviews);
    }

    JSONObject profile(JSONObject user) throws Exception {
        return new JSONObject().put("user", accounts.profile(user));
    }

    /** The licence's expiry and images (both sides, or one side replacing a kept one). */
    JSONObject updateLicense(Call call) throws Exception {
        JSONObject user = call.user;
        boolean front = call.files.containsKey("license_front") || user.has("license_front") && !user.isNull("license_front");
        boolean back = call.files.containsKey("license_back") || user.has("license_back") && !user.isNull("license_back");
        if (front != back) throw new ApiError(ERR_PARAM, "Both sides of the licence are needed");
        if (call.data.has("licenseExpiryTimestamp")) {
            long expiry = parseStamp(call.data.optString("licenseExpiryTimestamp"));
            if (expiry < 0) throw new ApiError(ERR_PARAM, "Invalid licence expiry");
            user.put("licenseExpiryTimestamp", stamp(expiry));
        }
        for (String side : new String[]{"license_front", "license_back"}) {
            if (call.files.containsKey(side)) user.put(side, server.keepImage(call.files.get(side)));
        }
        return profile(user.put("hasLicenseImage", front ? 1 : 0));
    }

    JSONObject updateProfileImage(Call call) throws Exception {
        StandInServer.Part image = call.files.get("profile_image");
        if (image == null) throw new ApiError(ERR_PARAM, "Missing profile_image");
        return profile(call.user.put("profileImageData", Base64.getEncoder().encodeToString(image.bytes))
                .put("profileImageUpdateTimestamp", stamp(System.currentTimeMillis())));
    }
}
