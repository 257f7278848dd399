package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import static server.StandInServer.ApiError;
import static server.StandInServer.Call;
import static server.StandInServer.ERR_EXISTS;
import static server.StandInServer.ERR_LOGIN;
import static server.StandInServer.ERR_NOT_FOUND;
import static server.StandInServer.ERR_PARAM;

/**
 * Part of the stand-in server (see StandInServer): login, sign-up, passwords and the user's
 * profile, over the seeded users and dealerships.
 */
final class AccountActions {
    static final int MFA_REQUIRED = -10058, MFA_WRONG = -10059, PASSWORD_EXPIRED = -10067;
    static final long MFA_VALID_MILLIS = 10 * 60 * 1000;
    static final String[] PROFILE_TEXT = {"firstName", "lastName", "telephone", "secondEmail", "driveReviewEmailMessage"};

    final StandInServer server;
    /** Login codes sent to MFA users: user id to code and its expiry. */
    final Map<Long, String> mfaCodes = new HashMap<>();
    final Map<Long, Long> mfaExpiry = new HashMap<>();

    AccountActions(StandInServer server) {
        this.server = server;
        server.open("auth", this::auth);
        server.open("signUp", this::signUp);
        server.open("resetPassword", this::resetPassword);
        server.open("updatePassword", this::updatePassword);
        server.authed("getUserProfile", call -> new JSONObject().put("user", profile(call.user))
                .put("textRecognitionInfo", server.db.optJSONObject("textRecognitionInfo")));
        server.authed("updateUserProfile", this::updateUserProfile);
    }

    JSONObject findLogin(String username) {
        for (JSONObject user : server.rows("users")) {
            if (username.equalsIgnoreCase(user.optString("email")) || username.equalsIgnoreCase(user.optString("username"))) {
                return user;
            }
        }
        return null;
    }

    /** The user whose username and password match, or ERR_LOGIN. */
    JSONObject checkPassword(Call call, String passwordKey) throws ApiError {
        JSONObject user = findLogin(call.data.optString("username", "").trim());
        if (user == null || !user.optString("password").equals(call.data.optString(passwordKey))) {
            throw new ApiError(ERR_LOGIN, "Invalid username or password");
        }
        return user;
    }

    JSONObject auth(Call call) throws Exception {
        JSONObject user = checkPassword(call, "password");
        long id = user.getLong("idUser");
        if (user.optInt("mustUpdatePassword") != 0) {
            throw new ApiError(PASSWORD_EXPIRED, "Your password has expired, please choose a new one");
        }
        if (user.optInt("mfaMode") == 1) {
            String code = call.data.optString("mfaToken", "").trim();
            if (code.isEmpty()) {
                code = String.format("%06d", server.random.nextInt(1000000));
                mfaCodes.put(id, code);
                mfaExpiry.put(id, System.currentTimeMillis() + MFA_VALID_MILLIS);
                server.mail(user.optString("email"), "Your login code", "Your login code is " + code);
                throw new ApiError(MFA_REQUIRED, "A login code was sent to your email address", new JSONObject()
                        .put("messageTitle", "Multi Factor Authentication")
                        .put("messageText", "Enter the code we sent to " + user.optString("email") + ":")
                        .put("failureText", "That code is not correct or has expired. Please try again.")
                        .put("inputHint", "Login code").put("inputMode", "numeric").put("showResendButton", false));
            }
            if (!code.equals(mfaCodes.get(id)) || System.currentTimeMillis() > mfaExpiry.get(id)) {
                throw new ApiError(MFA_WRONG, "The login code is not correct or has expired");
            }
            mfaCodes.remove(id);
        }
        String token = server.newToken();
        server.sessions.put(token, id);
        JSONArray dealerships = new JSONArray();
        for (long dealershipId : StandInServer.dealershipIds(user)) {
            dealerships.put(server.row("dealerships", "id", dealershipId));
        }
        return profile(user).put("auth_idUser", id).put("auth_token", token).put("dealerships", dealerships)
                .put("textRecognitionInfo", server.db.optJSONObject("textRecognitionInfo"));
    }

    /** What the app reads of a user (UserProfile's keys); the self loan from the user's open drives. */
    JSONObject profile(JSONObject user) throws Exception {
        JSONObject p = new JSONObject();
        for (String key : new String[]{"firstName", "lastName", "email", "telephone", "userAccessGroup", "mfaMode", "secondEmail",
                "driveReviewEmailMessage", "profileImageData", "profileImageUpdateTimestamp", "licenseExpiryTimestamp"}) {
            p.put(key, user.opt(key));
        }
        p.put("hasLicenseImage", user.optInt("hasLicenseImage"));
        long id = user.getLong("idUser");
        double stars = 0;
        int reviews = 0;
        p.put("hasActiveSelfLoan", false);
        for (JSONObject drive : server.rows("drives")) {
            if (drive.optLong("idSalesPerson") != id) continue;
            if (drive.optInt("driverReviewSalesPersonStars") > 0) {
                stars += drive.optInt("driverReviewSalesPersonStars");
                reviews++;
            }
            if (drive.optInt("driveType") == 3 && drive.optInt("driveStatus") == 1) {
                p.put("hasActiveSelfLoan", true).put("selfLoanReturnDate", drive.optString("endTimestamp"));
            }
        }
        return p.put("averageSalesPersonStars", reviews == 0 ? 0 : stars / reviews);
    }

    JSONObject signUp(Call call) throws Exception {
        String email = call.need("userEmail"), password = call.need("password");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new ApiError(ERR_PARAM, "Invalid email address " + email);
        if (password.length() < 6) throw new ApiError(ERR_PARAM, "The password must have at least 6 characters");
        if (findLogin(email) != null) throw new ApiError(ERR_EXISTS, "An account with the email " + email + " already exists");
        JSONObject group = null;
        String code = call.data.optString("groupSignupCode", "").trim();
        for (JSONObject g : server.rows("groups")) {
            if (!code.isEmpty() && code.equalsIgnoreCase(g.optString("signupCode"))) group = g;
        }
        if (!code.isEmpty() && group == null) throw new ApiError(ERR_PARAM, "Unknown dealer group code " + code);
        if (group == null) {
            group = server.insert("groups", new JSONObject().put("idDealershipGroup", server.nextId("groups", "idDealershipGroup"))
                    .put("name", call.need("dealershipName")));
        }
        JSONObject dealership = new JSONObject(server.db.getJSONObject("newDealership").toString())
                .put("id", server.nextId("dealerships", "id")).put("idDealershipGroup", group.getLong("idDealershipGroup"))
                .put("name", call.need("dealershipName")).put("timezone", call.need("timezone"))
                .put("idCountry", call.data.optInt("idCountry")).put("telephone", call.data.optString("dealershipTelephone"))
                .put("referralMethod", call.data.optInt("referralMethod"));
        for (String key : new String[]{"address1", "address2", "suburb", "state", "postcode"}) {
            dealership.put(key, call.data.optString(key));
        }
        server.insert("dealerships", dealership);
        JSONObject user = server.insert("users", new JSONObject().put("idUser", server.nextId("users", "idUser"))
                .put("email", email).put("password", password).put("firstName", call.need("firstName"))
                .put("lastName", call.need("lastName")).put("telephone", call.data.optString("userTelephone"))
                .put("userAccessGroup", 2).put("mfaMode", 0).put("dealershipIds", new JSONArray().put(dealership.getLong("id"))));
        server.mail(email, "Welcome", "Your account for " + dealership.getString("name") + " is ready. Log in with " + email + ".");
        return new JSONObject().put("idUser", user.getLong("idUser")).put("idDealership", dealership.getLong("id"));
    }

    /** Sets a temporary password, mailed to the user, that must be changed at the next login. */
    JSONObject resetPassword(Call call) throws Exception {
        JSONObject user = findLogin(call.need("email"));
        if (user == null) throw new ApiError(ERR_NOT_FOUND, "There is no account with this email address");
        String temporary = server.newToken().substring(0, 8);
        user.put("password", temporary).put("mustUpdatePassword", 1);
        server.mail(user.optString("email"), "Password reset", "Your temporary password is " + temporary
                + ". You will be asked to choose a new one when you log in.");
        return new JSONObject();
    }

    JSONObject updatePassword(Call call) throws Exception {
        JSONObject user = checkPassword(call, "password");
        user.put("password", newPassword(call, user)).put("mustUpdatePassword", 0);
        return new JSONObject();
    }

    static String newPassword(Call call, JSONObject user) throws ApiError {
        String password = call.data.optString("newPassword");
        if (password.trim().length() < 6) throw new ApiError(ERR_PARAM, "The new password must have at least 6 characters");
        if (password.equals(user.optString("password"))) throw new ApiError(ERR_PARAM, "The new password must differ from the old one");
        return password;
    }

    /** Updates the fields sent (names, phone, recovery email, review message, password, licence). */
    JSONObject updateUserProfile(Call call) throws Exception {
        JSONObject user = call.user;
        String password = call.data.has("newPassword") ? newPassword(call, user) : null;
        for (String key : PROFILE_TEXT) {
            if (key.endsWith("Name") && call.data.has(key) && call.data.optString(key).trim().isEmpty()) {
                throw new ApiError(ERR_PARAM, "Missing parameter " + key);
            }
        }
        for (String key : PROFILE_TEXT) {
            if (call.data.has(key)) user.put(key, call.data.optString(key).trim());
        }
        if (password != null) user.put("password", password);
        if (call.data.has("licenseExpiryTimestamp")) user.put("licenseExpiryTimestamp", call.data.optString("licenseExpiryTimestamp"));
        for (String side : new String[]{"license_front", "license_back"}) {
            if (call.files.containsKey(side)) user.put(side, server.store(call.files.get(side))).put("hasLicenseImage", 1);
        }
        return new JSONObject().put("user", profile(user));
    }
}
