package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Base64;

import static server.StandInServer.ApiError;
import static server.StandInServer.Call;
import static server.StandInServer.ERR_NOT_FOUND;
import static server.StandInServer.ERR_PARAM;
import static server.StandInServer.stamp;

/**
 * Part of the stand-in server (see StandInServer): the images the app downloads (damage photos,
 * licences, the dealership logo) answered as their JPEG bytes, and remote signatures: the
 * customer gets a text message with a link, signs (signRemoteSignature, the page's action, with
 * the code from the message) and the app fetches the signature.
 */
final class DocumentActions {
    final StandInServer server;
    final DriveActions drives;

    DocumentActions(StandInServer server) {
        this.server = server;
        this.drives = server.drives;
        server.authed("damageReportImage", this::damagePhoto);
        server.authed("driveLicenseImage", this::driveLicence);
        server.authed("getImage", this::driverLicence);
        server.authed("dealershipLogo", call -> reply(call, drives.dealership(call).optLong("logoImage", -1)));
        server.authed("createRemoteSignature", this::createRemoteSignature);
        server.authed("getRemoteSignature", this::getRemoteSignature);
        server.open("signRemoteSignature", this::sign);
    }

    JSONObject reply(Call call, long image) throws ApiError {
        call.reply = server.image(image);
        return null;
    }

    /** A damage photo of one of the user's dealerships' drives. */
    JSONObject damagePhoto(Call call) throws Exception {
        long id = call.data.optLong("idDamageReportPhoto", -1);
        for (JSONObject drive : server.rows("drives")) {
            if (!StandInServer.dealershipIds(call.user).contains(drive.optLong("idDealership"))) continue;
            for (String report : DriveActions.DAMAGE) {
                for (String when : new String[]{"Before_", "After_"}) {
                    JSONArray photos = drive.optJSONArray(report + when + "idDamageReportPhotos");
                    for (int i = 0; photos != null && i < photos.length(); i++) {
                        if (photos.optLong(i) == id) return reply(call, id);
                    }
                }
            }
        }
        throw new ApiError(ERR_NOT_FOUND, "No damage photo " + id);
    }

    /** imageType 1 is the front of the licence, 2 the back. */
    static String side(Call call) throws ApiError {
        int type = call.data.optInt("imageType");
        if (type != 1 && type != 2) throw new ApiError(ERR_PARAM, "Invalid imageType " + type);
        return type == 1 ? "_licenseFront" : "_licenseRear";
    }

    /** The licence of a drive's customer. */
    JSONObject driveLicence(Call call) throws Exception {
        JSONObject drive = drives.drive(call, call.data.optLong("idDrive", -1));
        JSONObject driver = server.row("drivers", "idDriver", drive.optLong("idDriver"));
        return reply(call, driver == null ? -1 : driver.optLong(side(call), -1));
    }

    /** A customer's licence by its id (DriverLicense_idDriverLicense, Driver.licenseId). */
    JSONObject driverLicence(Call call) throws Exception {
        JSONObject driver = server.row("drivers", "idDriver", call.data.optLong("imageId", -1));
        if (driver == null || !StandInServer.dealershipIds(call.user).contains(driver.optLong("idDealership"))) {
            throw new ApiError(ERR_NOT_FOUND, "No licence " + call.data.opt("imageId"));
        }
        return reply(call, driver.optLong(side(call), -1));
    }

    /** Texts the customer's mobile a link and a code to sign with; the app polls getRemoteSignature. */
    JSONObject createRemoteSignature(Call call) throws Exception {
        String mobile = call.need("mobileNumber").replaceAll("[\\s()-]", "");
        if (!mobile.matches("\\+?\\d{8,15}")) throw new ApiError(ERR_PARAM, "Invalid mobile number " + call.data.optString("mobileNumber"));
        long dealership = drives.dealership(call).getLong("id");
        String code = String.format("%06d", server.random.nextInt(1000000));
        JSONObject signature = server.insert("remoteSignatures", new JSONObject()
                .put("idRemoteSignature", server.nextId("remoteSignatures", "idRemoteSignature")).put("idDealership", dealership)
                .put("driveType", call.data.optInt("driveType")).put("mobileNumber", mobile).put("code", code)
                .put("createTimestamp", stamp(System.currentTimeMillis())).put("signTimestamp", "").put("imageType", "").put("imageData", ""));
        server.mail("sms:" + mobile, "Signature request", "Please sign at " + server.baseUrl() + "signRemoteSignature?idRemoteSignature="
                + signature.getLong("idRemoteSignature") + " with the code " + code);
        return new JSONObject().put("remoteSignature", new JSONObject().put("idRemoteSignature", signature.getLong("idRemoteSignature")));
    }

    JSONObject getRemoteSignature(Call call) throws Exception {
        JSONObject signature = server.row("remoteSignatures", "idRemoteSignature", call.data.optLong("idRemoteSignature", -1));
        if (signature == null || !StandInServer.dealershipIds(call.user).contains(signature.optLong("idDealership"))) {
            throw new ApiError(ERR_NOT_FOUND, "There is no such signature request");
        }
        JSONObject out = new JSONObject();
        for (String key : new String[]{"idRemoteSignature", "signTimestamp", "imageType", "imageData"}) out.put(key, signature.get(key));
        return new JSONObject().put("remoteSignature", out);
    }

    /** The customer's signature page: idRemoteSignature and code, the image as the part "signature". */
    JSONObject sign(Call call) throws Exception {
        JSONObject signature = server.row("remoteSignatures", "idRemoteSignature", call.data.optLong("idRemoteSignature", -1));
        if (signature == null || !signature.optString("code").equals(call.data.optString("code"))) {
            throw new ApiError(ERR_NOT_FOUND, "This signature link is not valid");
        }
        StandInServer.Part image = call.files.get("signature");
        if (image == null) throw new ApiError(ERR_PARAM, "Missing signature");
        signature.put("signTimestamp", stamp(System.currentTimeMillis())).put("imageType", "jpeg")
                .put("imageData", Base64.getEncoder().encodeToString(image.bytes));
        return new JSONObject();
    }
}
