package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import static server.StandInServer.ApiError;
import static server.StandInServer.Call;
import static server.StandInServer.ERR_NOT_FOUND;
import static server.StandInServer.ERR_PARAM;
import static server.StandInServer.flag;
import static server.StandInServer.parseStamp;
import static server.StandInServer.stamp;

/**
 * Part of the stand-in server (see StandInServer): the drives (test drives 1, loans 2, self loans
 * 3, enquiries 4; status 1 running, 2 done, 3 cancelled, 4 booked) as the feed and the drive
 * screens read them, starting and ending them, and the car schedule every booking is checked
 * against. Internal fields of a row start with "_" and are never sent.
 */
final class DriveActions {
    static final int PAGE_SIZE = 20, CONFLICT = -10035, NOT_IN_PROGRESS = -10038, OPEN_SELF_LOAN = -10050;
    static final long HOUR = 3600000L;
    static final String[] STAFF_FIELDS = {"idUser", "firstName", "lastName", "email", "telephone"};
    static final String[] DRIVER_FIELDS = {"firstName", "lastName", "email", "telephone", "licenceNumber", "placeId", "unit",
            "streetNumber", "streetName", "suburb", "city", "state", "country", "postcode", "age", "gender", "extId"};
    static final String[] DAMAGE = {"DamageReport", "CustomerVehicleDamageReport"};

    final StandInServer server;

    DriveActions(StandInServer server) {
        this.server = server;
        server.authed("queryDrives", this::queryDrives);
        server.authed("canProceedWithCreateDrive", this::canProceed);
        server.authed("getCreateActivityOptions", call -> options(call, call.data.optInt("driveType", 1)));
        server.authed("getRecentDrivers", this::recentDrivers);
        server.authed("createDrive", call -> startDrive(call, null));
        server.authed("StartDriveFromBooking", call -> startDrive(call, drive(call, call.data.optLong("idDrive"))));
        server.authed("getEndDriveOptions", this::endDriveOptions);
        server.authed("endDrive", this::endDrive);
        server.authed("cancelDrive", this::cancelDrive);
        server.authed("createEnquiry", this::createEnquiry);
        server.authed("UpdateDriveEndTimestamp", this::updateEndTimestamp);
        server.authed("ReassignDriveStaff", this::reassignStaff);
    }

    /**
     * The drives of the request's dealership (or of all the user's), newest first, one page of
     * numDrives from offset; idDrive or idDrives pick given drives.
     */
    JSONObject queryDrives(Call call) throws Exception {
        Set<Long> wanted = new HashSet<>();
        if (call.data.has("idDrive")) wanted.add(call.data.optLong("idDrive"));
        JSONArray ids = call.data.optJSONArray("idDrives");
        for (int i = 0; ids != null && i < ids.length(); i++) wanted.add(ids.optLong(i));
        List<Long> dealerships = dealerships(call);
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject drive : server.rows("drives")) {
            if (dealerships.contains(drive.optLong("idDealership")) && (wanted.isEmpty() || wanted.contains(drive.optLong("idDrive")))) {
                found.add(drive);
            }
        }
        found.sort((a, b) -> {
            int order = b.optString("startTimestamp").compareTo(a.optString("startTimestamp"));
            return order != 0 ? order : Long.compare(b.optLong("idDrive"), a.optLong("idDrive"));
        });
        int offset = Math.max(0, call.data.optInt("offset", 0));
        int size = call.data.optInt("numDrives", PAGE_SIZE);
        JSONArray results = new JSONArray();
        for (int i = offset; i < found.size() && i < offset + size; i++) results.put(driveJson(found.get(i)));
        return new JSONObject().put("results", results).put("totalCount", found.size());
    }

    List<Long> dealerships(Call call) {
        return call.dealershipId() > 0 ? List.of(call.dealershipId()) : StandInServer.dealershipIds(call.user);
    }

    /** The request's dealership, or the user's first one. */
    JSONObject dealership(Call call) throws ApiError {
        JSONObject dealership = server.row("dealerships", "id", dealerships(call).isEmpty() ? -1 : dealerships(call).get(0));
        if (dealership == null) throw new ApiError(ERR_PARAM, "No dealership");
        return dealership;
    }

    /** A drive of one of the user's dealerships, or ERR_NOT_FOUND. */
    JSONObject drive(Call call, long id) throws ApiError {
        JSONObject drive = server.row("drives", "idDrive", id);
        if (drive == null || !StandInServer.dealershipIds(call.user).contains(drive.optLong("idDealership"))) {
            throw new ApiError(ERR_NOT_FOUND, "There is no drive " + id);
        }
        return drive;
    }

    /** A drive as DriveInfo reads it: its own fields with its car, driver, staff, dealership and extra fields joined in. */
    JSONObject driveJson(JSONObject drive) throws Exception {
        JSONObject out = new JSONObject();
        prefixed(out, "", drive, "idCar");
        out.remove("idDriver");
        out.remove("idSalesPerson");
        JSONObject car = server.row("cars", "idCar", drive.optLong("idCar"));
        if (car != null) {
            prefixed(out, "Car_", car, "Dealership_idDealership");
            out.put("Car_regoExpiryDate", car.optString("regoExpiry"));
        }
        JSONObject driver = server.row("drivers", "idDriver", drive.optLong("idDriver"));
        if (driver != null) {
            prefixed(out, "Driver_", driver, "idDealership");
            out.put("Driver_canEmailDriver", !driver.optString("email").isEmpty());
            out.put("Driver_canCallDriver", !driver.optString("telephone").isEmpty());
            if (driver.has("_licenseFront")) out.put("DriverLicense_idDriverLicense", driver.optString("idDriver"));
        }
        out.put("DriverDocument_urls", documentUrls(drive));
        JSONObject staff = server.row("users", "idUser", drive.optLong("idSalesPerson"));
        for (int i = 0; staff != null && i < STAFF_FIELDS.length; i++) {
            out.put("SalesPerson_" + STAFF_FIELDS[i], staff.opt(STAFF_FIELDS[i]));
        }
        JSONObject dealership = server.row("dealerships", "id", drive.optLong("idDealership"));
        out.put("Dealership_name", dealership == null ? "" : dealership.optString("name"));
        for (String report : DAMAGE) {
            for (String when : new String[]{"Before_", "After_"}) {
                JSONArray photos = drive.optJSONArray(report + when + "idDamageReportPhotos");
                out.put(report + when + "damageReportPhotoCount", photos == null ? 0 : photos.length());
            }
        }
        out.put("additionalDriveInfo", additionalInfo(drive, -1));
        return out.put("additionalVehicleInfo", vehicleInfo(drive.optLong("idCar")));
    }

    JSONArray documentUrls(JSONObject drive) {
        JSONArray urls = new JSONArray();
        JSONArray documents = drive.optJSONArray("_documents");
        for (int i = 0; documents != null && i < documents.length(); i++) urls.put(server.baseUrl() + "files/" + documents.optLong(i));
        return urls;
    }

    static void prefixed(JSONObject out, String prefix, JSONObject from, String skip) throws Exception {
        for (Iterator<String> it = from.keys(); it.hasNext(); ) {
            String key = it.next();
            if (!key.equals(skip) && !key.startsWith("_")) out.put(prefix + key, from.get(key));
        }
    }

    // ---- schedule -----------------------------------------------------------------------------

    static long time(JSONObject drive, String key) {
        return parseStamp(drive.optString(key));
    }

    /** When the drive gives its car back: a running drive holds it at least until now. */
    static long busyUntil(JSONObject drive) {
        long end = time(drive, "endTimestamp");
        return drive.optInt("driveStatus") == 1 ? Math.max(end, System.currentTimeMillis()) : end;
    }

    /** The running and booked drives of the car that overlap from..to, but the excluded one. */
    List<JSONObject> conflicts(long idCar, long from, long to, long excluded) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject drive : server.rows("drives")) {
            int status = drive.optInt("driveStatus");
            if (idCar > 0 && drive.optLong("idCar") == idCar && drive.optLong("idDrive") != excluded && (status == 1 || status == 4)
                    && time(drive, "startTimestamp") < to && busyUntil(drive) > from) {
                found.add(drive);
            }
        }
        found.sort((a, b) -> Long.compare(time(a, "startTimestamp"), time(b, "startTimestamp")));
        return found;
    }

    /**
     * The schedule answer as ApiResponse reads it: status 0 when the car is free; else 1 with the
     * first conflicting drive, the flags (a booking, not a running drive, can be overridden; one
     * booking that begins after the start lets the drive go on until then), and the two nearest
     * free periods of the same length.
     */
    JSONObject schedule(long idCar, long from, long to, long excluded) throws Exception {
        List<JSONObject> conflicts = conflicts(idCar, from, to, excluded);
        JSONObject answer = new JSONObject().put("status", conflicts.isEmpty() ? 0 : 1).put("conflictCount", conflicts.size());
        if (conflicts.isEmpty()) return answer;
        boolean bookings = true;
        for (JSONObject drive : conflicts) bookings &= drive.optInt("driveStatus") == 4;
        JSONObject first = conflicts.get(0);
        long now = System.currentTimeMillis(), length = to - from;
        List<Long> starts = new ArrayList<>();
        for (JSONObject drive : server.rows("drives")) {
            if (drive.optLong("idCar") != idCar || drive.optLong("idDrive") == excluded) continue;
            if (time(drive, "startTimestamp") - length >= now) starts.add(time(drive, "startTimestamp") - length);
            if (busyUntil(drive) >= from) starts.add(busyUntil(drive));
        }
        starts.sort((a, b) -> Long.compare(Math.abs(a - from), Math.abs(b - from)));
        JSONArray free = new JSONArray();
        for (long start : starts) {
            if (free.length() < 2 && conflicts(idCar, start, start + length, excluded).isEmpty()) {
                free.put(new JSONObject().put("fromTimestamp", stamp(start)).put("toTimestamp", stamp(start + length)));
            }
        }
        return answer.put("canOverride", bookings ? 1 : 0).put("reauth", bookings ? 1 : 0).put("canRetry", free.length() > 0 ? 1 : 0)
                .put("canContinue", conflicts.size() == 1 && bookings && time(first, "startTimestamp") > from ? 1 : 0)
                .put("noShow", first.optInt("driveStatus") == 4 && time(first, "startTimestamp") < now ? 1 : 0)
                .put("drive", driveJson(first)).put("firstSuggestion", free.optJSONObject(0)).put("secondSuggestion", free.optJSONObject(1));
    }

    /** Refuses a car taken in from..to with -10035 and the schedule answer, unless overridden. */
    void checkSchedule(long idCar, long from, long to, long excluded, boolean override) throws Exception {
        if (from < 0 || to < 0 || to <= from) throw new ApiError(ERR_PARAM, "The end time must be after the start time");
        JSONObject schedule = schedule(idCar, from, to, excluded);
        if (schedule.getInt("status") != 0 && !(override && schedule.optInt("canOverride") == 1)) {
            throw new ApiError(CONFLICT, "The vehicle is not available at this time", schedule);
        }
    }

    /** The car's next booking within three hours after the drive ends, for the app's notice. */
    JSONObject nextBooking(JSONObject drive) throws Exception {
        JSONObject next = null;
        long end = time(drive, "endTimestamp");
        for (JSONObject other : server.rows("drives")) {
            long start = time(other, "startTimestamp");
            if (other.optLong("idCar") == drive.optLong("idCar") && other != drive && other.optInt("driveStatus") == 4
                    && start >= end && start < end + 3 * HOUR && (next == null || start < time(next, "startTimestamp"))) {
                next = other;
            }
        }
        return next == null ? null : driveJson(next);
    }

    // ---- forms --------------------------------------------------------------------------------

    static boolean forType(JSONObject row, int driveType) {
        return driveType < 1 || (row.optInt("driveTypes", 15) & (1 << (driveType - 1))) != 0;
    }

    /** The dealership's rows of a seed table that apply to the drive type. */
    JSONArray forDealership(String table, long dealership, int driveType) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject row : server.rows(table)) {
            if (row.optLong("idDealership") == dealership && forType(row, driveType)) out.put(row);
        }
        return out;
    }

    /** What a new drive's form is built from: consents, legal texts, consent rules and extra fields. */
    JSONObject options(Call call, int driveType) throws Exception {
        long id = dealership(call).getLong("id");
        return new JSONObject().put("consents", forDealership("consents", id, driveType))
                .put("textConsents", forDealership("textConsents", id, driveType))
                .put("fieldsOptions", forDealership("consentRules", id, driveType))
                .put("additionalDriveInfoFields", forDealership("additionalFields", id, driveType));
    }

    /** The credit check (bSufficient) with the form options, the terms and, for a booking, its drive. */
    JSONObject canProceed(Call call) throws Exception {
        JSONObject dealership = dealership(call);
        int driveType = call.data.optInt("driveType", 1);
        JSONObject answer = options(call, driveType).put("bSufficient", dealership.optInt("credit") > 0 ? 1 : 0)
                .put("testDriveTermConditionsAsHtml", dealership.optString("testDriveTerms"))
                .put("carLoanTermConditionsAsHtml", dealership.optString("carLoanTerms"))
                .put("bInsuranceWaiverEnabled", driveType == 2 && dealership.has("insuranceWaiver") ? 1 : 0)
                .put("insuranceWaiverTextAsHtml", dealership.optString("insuranceWaiver"));
        JSONObject selfLoan = dealership.optJSONObject("selfLoanConfirmation");
        if (selfLoan != null) answer.put("selfLoanConfirmationOptions", selfLoan);
        if (call.data.optLong("idDrive") > 0) answer.put("drive", driveJson(drive(call, call.data.optLong("idDrive"))));
        return answer;
    }

    /** The values of the extra fields kept on a drive, as DriveInfoField reads them (category -1: all). */
    JSONArray additionalInfo(JSONObject drive, int category) throws Exception {
        JSONArray out = new JSONArray();
        JSONObject values = drive.optJSONObject("_values");
        for (Iterator<String> it = values == null ? null : values.keys(); it != null && it.hasNext(); ) {
            String id = it.next();
            JSONObject field = server.row("additionalFields", "idAdditionalDriveInfoField", Long.parseLong(id));
            if (field == null || category >= 0 && field.optInt("category") != category) continue;
            String raw = values.optString(id), shown = raw;
            if (field.optInt("type") == 2) shown = flag(raw) ? "Yes" : "No";
            JSONArray items = field.getJSONObject("options").optJSONArray("items");
            for (int i = 0; items != null && i < items.length(); i++) {
                if (items.getJSONObject(i).optString("value").equals(raw)) shown = items.getJSONObject(i).optString("text");
            }
            out.put(new JSONObject().put("idAdditionalDriveInfoField", field.getLong("idAdditionalDriveInfoField"))
                    .put("value", new JSONObject().put("rawValue", raw).put("fieldTitle", field.optString("title"))
                            .put("humanReadableValue", shown).put("fieldOrder", field.optInt("order"))
                            .put("fieldCategory", field.optInt("category")).toString()));
        }
        return out;
    }

    /** The vehicle fields (category 1) last recorded for the car. */
    JSONArray vehicleInfo(long idCar) throws Exception {
        JSONObject latest = null;
        for (JSONObject drive : server.rows("drives")) {
            if (drive.optLong("idCar") == idCar && drive.has("_values")
                    && (latest == null || drive.optString("startTimestamp").compareTo(latest.optString("startTimestamp")) > 0)) {
                latest = drive;
            }
        }
        return latest == null ? new JSONArray() : additionalInfo(latest, 1);
    }

    /** Keeps the request's extra field values on the drive, checking the required ones the dealership has. */
    void keepValues(Call call, JSONObject drive) throws Exception {
        JSONObject sent = call.data.optJSONObject("additionalDriveInfoFieldsValues");
        JSONObject values = drive.optJSONObject("_values") != null ? drive.getJSONObject("_values") : new JSONObject();
        for (Iterator<String> it = sent == null ? null : sent.keys(); it != null && it.hasNext(); ) {
            String id = it.next();
            if (server.row("additionalFields", "idAdditionalDriveInfoField", Long.parseLong(id)) == null) {
                throw new ApiError(ERR_PARAM, "Unknown additional field " + id);
            }
            values.put(id, String.valueOf(sent.get(id)));
        }
        drive.put("_values", values);
    }

    // ---- customers ----------------------------------------------------------------------------

    /** The customer of a new drive: the picked one (idDriver, else the booking's) updated with what was sent, or a new one. */
    JSONObject driver(Call call, long dealership, long bookedId) throws Exception {
        long picked = call.data.optLong("idDriver", -1);
        JSONObject driver = server.row("drivers", "idDriver", picked > 0 ? picked : bookedId);
        String email = call.data.optString("email").trim();
        if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new ApiError(ERR_PARAM, "Invalid email address " + email);
        if (driver == null) {
            if (call.data.optString("firstName").trim().isEmpty() && call.data.optString("lastName").trim().isEmpty()) {
                throw new ApiError(ERR_PARAM, "Missing parameter firstName");
            }
            driver = server.insert("drivers", new JSONObject().put("idDriver", server.nextId("drivers", "idDriver")).put("idDealership", dealership));
        }
        for (String key : DRIVER_FIELDS) {
            if (call.data.has(key) && !call.data.isNull(key)) driver.put(key, call.data.optString(key).trim());
        }
        if (call.data.optLong("leadSourceId", -1) > 0) driver.put("leadSourceId", call.data.optLong("leadSourceId"));
        Long front = upload(call, "driver_license_front"), back = upload(call, "driver_license_back");
        if (front != null && back != null) driver.put("_licenseFront", front).put("_licenseRear", back);
        return driver;
    }

    /** Keeps one uploaded part as an image; null when it was not sent. */
    Long upload(Call call, String part) {
        return call.files.containsKey(part) ? server.keepImage(call.files.get(part)) : null;
    }

    /** The photos of a list: those already on the server by their ids[i], the new ones from the parts part[i]. */
    JSONArray photos(Call call, String part, String ids) {
        JSONArray kept = new JSONArray();
        for (int i = 0; call.files.containsKey(part + "[" + i + "]") || call.data.has(ids + "[" + i + "]"); i++) {
            long id = call.data.optLong(ids + "[" + i + "]", -1);
            Long photo = id > 0 && server.uploads.containsKey(String.valueOf(id)) ? Long.valueOf(id) : upload(call, part + "[" + i + "]");
            if (photo != null) kept.put(photo);
        }
        return kept;
    }

    /** The dealership's customers who had a drive of the type, matching the keyword, most recent first. */
    JSONObject recentDrivers(Call call) throws Exception {
        long dealership = dealership(call).getLong("id");
        int driveType = call.data.optInt("driveType", 0);
        String keyword = call.data.optString("keyword").trim().toLowerCase();
        List<JSONObject> latest = new ArrayList<>();
        List<Long> seen = new ArrayList<>();
        List<JSONObject> drives = server.rows("drives");
        drives.sort((a, b) -> b.optString("startTimestamp").compareTo(a.optString("startTimestamp")));
        for (JSONObject drive : drives) {
            JSONObject driver = server.row("drivers", "idDriver", drive.optLong("idDriver"));
            if (driver == null || drive.optLong("idDealership") != dealership || seen.contains(driver.getLong("idDriver"))
                    || driveType > 0 && drive.optInt("driveType") != driveType) continue;
            String text = (StandInServer.name(driver) + " " + driver.optString("email") + " " + driver.optString("telephone")).toLowerCase();
            if (!text.contains(keyword)) continue;
            seen.add(driver.getLong("idDriver"));
            JSONObject out = new JSONObject();
            prefixed(out, "", driver, "idDriver");
            JSONObject source = server.row("leadSources", "id", driver.optLong("leadSourceId", -1));
            out.put("id", driver.getLong("idDriver")).put("leadSource", driver.optInt("leadSourceId", -1))
                    .put("startTimestamp", drive.optString("startTimestamp").substring(0, 10))
                    .put("source", source == null ? "" : source.optString("description"))
                    .put("DriverDocument_urls", documentUrls(drive)).put("additionalDriverInfo", additionalInfo(drive, 0));
            if (driver.has("_licenseFront")) {
                out.put("licenseId", driver.optString("idDriver"))
                        .put("licenseFrontImageUrl", server.baseUrl() + "files/" + driver.optLong("_licenseFront"))
                        .put("licenseRearImageUrl", server.baseUrl() + "files/" + driver.optLong("_licenseRear"));
            }
            latest.add(out);
        }
        return new JSONObject().put("results", new JSONArray(latest.subList(0, Math.min(10, latest.size()))));
    }

    // ---- start, end, cancel -------------------------------------------------------------------

    /**
     * createDrive, or StartDriveFromBooking for the given booking: checks the credit, an open self
     * loan (-10050) and the car's schedule (-10035), stores the drive with its customer, photos,
     * documents and signature, and marks the car out.
     */
    JSONObject startDrive(Call call, JSONObject booking) throws Exception {
        JSONObject dealership = dealership(call);
        int driveType = call.data.optInt("driveType", 1);
        long now = System.currentTimeMillis(), end = parseStamp(call.data.optString("endTimestamp"));
        if (driveType < 1 || driveType > 3) throw new ApiError(ERR_PARAM, "Invalid driveType " + driveType);
        if (booking != null && booking.optInt("driveStatus") != 4) throw new ApiError(ERR_PARAM, "This booking can no longer be started");
        if (dealership.optInt("credit") <= 0) throw new ApiError(ERR_PARAM, "Your dealership has run out of credit");
        JSONObject car = server.row("cars", "idCar", call.data.optLong("idCar", booking == null ? -1 : booking.optLong("idCar")));
        if (car == null || car.optLong("Dealership_idDealership") != dealership.getLong("id")) throw new ApiError(ERR_PARAM, "Unknown vehicle");
        if (car.optInt("carStatus") == 5) throw new ApiError(ERR_PARAM, "The vehicle is marked as sold");
        for (JSONObject open : server.rows("drives")) {
            if (driveType == 3 && open.optInt("driveType") == 3 && open.optInt("driveStatus") == 1
                    && open.optLong("idSalesPerson") == call.user.getLong("idUser")) {
                JSONObject other = server.row("cars", "idCar", open.optLong("idCar"));
                throw new ApiError(OPEN_SELF_LOAN, "You already have a vehicle on self loan", new JSONObject()
                        .put("carDesc", "Return " + (other == null ? "the vehicle" : (other.optString("rego") + " " + other.optString("make") + " " + other.optString("model")).trim()))
                        .put("idDealership", open.optLong("idDealership")).put("idDrive", open.optLong("idDrive"))
                        .put("idCar", open.optLong("idCar")).put("startOdometerKm", open.optDouble("startOdometerKm", -1))
                        .put("startFuelGaugeLevel", open.optInt("startFuelGaugeLevel", -1)));
            }
        }
        if (end < 0) end = now + HOUR;
        checkSchedule(car.getLong("idCar"), now, end, booking == null ? -1 : booking.getLong("idDrive"), flag(call.data.opt("overrideConflict")));
        JSONObject drive = booking != null ? booking : new JSONObject().put("idDrive", server.nextId("drives", "idDrive"));
        keepValues(call, drive);
        if (driveType != 3) drive.put("idDriver", driver(call, dealership.getLong("id"), drive.optLong("idDriver", -1)).getLong("idDriver"));
        drive.put("idDealership", dealership.getLong("id")).put("idCar", car.getLong("idCar")).put("idSalesPerson", call.user.getLong("idUser"))
                .put("driveType", driveType).put("driveStatus", 1).put("accompaniedDrive", flag(call.data.opt("accompaniedDrive")) ? 1 : 0)
                .put("startTimestamp", stamp(now)).put("endTimestamp", stamp(end))
                .put("startOdometerKm", call.data.optDouble("startOdometerKm", car.optDouble("lastKnownOdometerKm", 0)))
                .put("startFuelGaugeLevel", call.data.optInt("startFuelGaugeLevel", car.optInt("lastKnownFuelGaugeLevel")))
                .put("acceptedConsents", call.data.optString("acceptedConsents"))
                .put("insuranceWaiverChecked", flag(call.data.opt("insuranceWaiverChecked")) ? 1 : 0)
                .put("driverRemoteSignature", call.data.optInt("driverRemoteSignature"))
                .put("driverVerbalConfirmation", call.data.optInt("driverVerbalConfirmation"));
        for (String key : new String[]{"tradePlateReg", "RONumber", "startPositionLat", "startPositionLng"}) {
            if (call.data.has(key)) drive.put(key, call.data.get(key));
        }
        drive.put("DamageReportBefore_description", call.text("damageReportBeforeDesc"))
                .put("DamageReportBefore_idDamageReportPhotos", photos(call, "damage_photo_before", "damageReportPhotoIds"))
                .put("CustomerVehicleDamageReportBefore_description", call.text("customerVehicleDRBeforeDesc"))
                .put("CustomerVehicleDamageReportBefore_idDamageReportPhotos",
                        photos(call, "customer_vehicle_damage_photo_before", "customerVehicleDamageReportPhotoIds"))
                .put("_documents", photos(call, "driver_document", "driverDocumentPhotoIds"));
        Long signature = upload(call, "driver_signature");
        if (signature != null) drive.put("_signature", signature);
        if (booking == null) server.insert("drives", drive);
        car.put("carStatus", driveType == 1 ? 2 : 7).put("driveTypeInProgress", driveType).put("idDriveInProgress", drive.getLong("idDrive"))
                .put("accompaniedDriveInProgress", drive.getInt("accompaniedDrive"))
                .put("driveInProgressStartOdometerKm", drive.get("startOdometerKm")).put("driveInProgressStartFuelGaugeLevel", drive.get("startFuelGaugeLevel"))
                .put("lastKnownOdometerKm", drive.get("startOdometerKm")).put("lastKnownFuelGaugeLevel", drive.get("startFuelGaugeLevel"));
        dealership.put("credit", dealership.optInt("credit") - 1);
        return new JSONObject().put("idDrive", drive.getLong("idDrive")).putOpt("nextBooking", nextBooking(drive));
    }

    /** The drive to end with the extra fields of its dealership for its type. */
    JSONObject endDriveOptions(Call call) throws Exception {
        JSONObject drive = drive(call, call.data.optLong("idDrive", -1));
        return new JSONObject().put("drive", driveJson(drive))
                .put("additionalDriveInfoFields", forDealership("additionalFields", drive.optLong("idDealership"), drive.optInt("driveType")));
    }

    /** Closes a running drive (-10038 when it is not running) and gives its car back. */
    JSONObject endDrive(Call call) throws Exception {
        JSONObject drive = drive(call, call.data.optLong("idDrive", -1));
        if (drive.optInt("driveStatus") != 1) throw new ApiError(NOT_IN_PROGRESS, "This drive is no longer in progress");
        double odometer = call.data.optDouble("endOdometerKm", -1);
        if (call.data.has("endOdometerKm") && odometer < drive.optDouble("startOdometerKm", 0)) {
            throw new ApiError(ERR_PARAM, "The end odometer is below the start odometer");
        }
        JSONObject car = server.row("cars", "idCar", drive.optLong("idCar"));
        drive.put("driveStatus", 2).put("endTimestamp", stamp(System.currentTimeMillis()))
                .put("DamageReportAfter_description", call.text("damageReportAfterDesc"))
                .put("DamageReportAfter_idDamageReportPhotos", photos(call, "damage_photo_after", "damageReportPhotoIds"))
                .put("CustomerVehicleDamageReportAfter_description", call.text("customerVehicleDRAfterDesc"))
                .put("CustomerVehicleDamageReportAfter_idDamageReportPhotos",
                        photos(call, "customer_vehicle_damage_photo_after", "customerVehicleDamageReportPhotoIds"));
        if (odometer >= 0) drive.put("endOdometerKm", odometer);
        if (call.data.has("endFuelGaugeLevel")) drive.put("endFuelGaugeLevel", call.data.optInt("endFuelGaugeLevel"));
        if (!call.data.isNull("driveNotes")) drive.put("driveNotes", call.data.optString("driveNotes"));
        if (call.data.has("returnLocation")) drive.put("returnLocation", call.data.optString("returnLocation"));
        JSONArray route = call.data.optJSONArray("route");
        if (route != null) {
            List<double[]> points = new ArrayList<>();
            for (int i = 0; i < route.length(); i++) {
                JSONObject p = route.optJSONObject(i);
                if (p != null) points.add(new double[]{p.optDouble("latitude", p.optDouble("lat")), p.optDouble("longitude", p.optDouble("lng"))});
            }
            double distance = call.data.optDouble("routeDistance", -1);
            drive.put("routePolyline", polyline(points)).put("routeDistance", distance >= 0 ? distance : length(points))
                    .put("averageSpeed", call.data.optDouble("averageSpeed", -1));
        }
        Long signature = upload(call, "driver_signature");
        if (signature != null) drive.put("_returnSignature", signature);
        keepValues(call, drive);
        if (car != null) {
            release(car);
            if (odometer >= 0) car.put("lastKnownOdometerKm", odometer);
            if (drive.has("endFuelGaugeLevel")) car.put("lastKnownFuelGaugeLevel", drive.getInt("endFuelGaugeLevel"));
            if (drive.has("returnLocation")) car.put("lastKnownLocation", drive.getString("returnLocation"));
        }
        return new JSONObject().put("idDrive", drive.getLong("idDrive"));
    }

    /** Cancels a booked or running drive; a running one gives its car back. */
    JSONObject cancelDrive(Call call) throws Exception {
        JSONObject drive = drive(call, call.data.optLong("idDrive", -1));
        int status = drive.optInt("driveStatus");
        if (status != 1 && status != 4) throw new ApiError(NOT_IN_PROGRESS, "This drive can no longer be cancelled");
        drive.put("driveStatus", 3);
        JSONObject car = server.row("cars", "idCar", drive.optLong("idCar"));
        if (status == 1 && car != null && car.optLong("idDriveInProgress") == drive.getLong("idDrive")) release(car);
        return new JSONObject().put("idDrive", drive.getLong("idDrive"));
    }

    /** The car is back in stock, with no drive in progress. */
    static void release(JSONObject car) throws Exception {
        for (String key : new String[]{"driveTypeInProgress", "idDriveInProgress", "accompaniedDriveInProgress",
                "driveInProgressStartOdometerKm", "driveInProgressStartFuelGaugeLevel"}) car.remove(key);
        car.put("carStatus", 1);
    }

    /** An enquiry on a stock car (type 4) or a non-stock one (type 5), with its customer and photos. */
    JSONObject createEnquiry(Call call) throws Exception {
        long dealership = dealership(call).getLong("id");
        JSONObject car = server.row("cars", "idCar", call.data.optLong("idCar", -1));
        if (car == null || car.optLong("Dealership_idDealership") != dealership) throw new ApiError(ERR_PARAM, "Unknown vehicle");
        String now = stamp(System.currentTimeMillis());
        JSONObject drive = new JSONObject();
        keepValues(call, drive);
        server.insert("drives", drive.put("idDrive", server.nextId("drives", "idDrive"))
                .put("idDealership", dealership).put("idCar", car.getLong("idCar")).put("idSalesPerson", call.user.getLong("idUser"))
                .put("idDriver", driver(call, dealership, -1).getLong("idDriver")).put("driveType", car.optInt("carStatus") == 6 ? 5 : 4).put("driveStatus", 2)
                .put("startTimestamp", now).put("endTimestamp", now).put("acceptedConsents", call.data.optString("acceptedConsents"))
                .put("_documents", photos(call, "driver_document", "driverDocumentPhotoIds")));
        if (call.data.has("driveNotes")) drive.put("driveNotes", call.data.optString("driveNotes"));
        return new JSONObject().put("idDrive", drive.getLong("idDrive"));
    }

    /** Moves a running or booked drive's return time, if the car is free until then. */
    JSONObject updateEndTimestamp(Call call) throws Exception {
        JSONObject drive = drive(call, call.data.optLong("idDrive", -1));
        long end = parseStamp(call.need("endTimestamp"));
        checkSchedule(drive.optLong("idCar"), time(drive, "startTimestamp"), end, drive.getLong("idDrive"), false);
        drive.put("endTimestamp", stamp(end));
        return new JSONObject().put("result", driveJson(drive));
    }

    /** A manager gives the drive to another staff member of its dealership. */
    JSONObject reassignStaff(Call call) throws Exception {
        JSONObject drive = drive(call, call.data.optLong("idDrive", -1));
        JSONObject staff = server.row("users", "idUser", call.data.optLong("idUser", -1));
        if (call.user.optInt("userAccessGroup") != 2) throw new ApiError(ERR_PARAM, "Only a manager can reassign drives");
        if (staff == null || !StandInServer.dealershipIds(staff).contains(drive.optLong("idDealership"))) {
            throw new ApiError(ERR_NOT_FOUND, "No such staff member at this dealership");
        }
        drive.put("idSalesPerson", staff.getLong("idUser")).put("isStaffAssignRequired", 0);
        JSONObject user = new JSONObject();
        for (String key : STAFF_FIELDS) user.put(key, staff.opt(key));
        return new JSONObject().put("user", user.put("userAccessGroup", staff.optInt("userAccessGroup")));
    }

    // ---- routes -------------------------------------------------------------------------------

    /** Google's encoded polyline of the points (1e-5 degrees). */
    static String polyline(List<double[]> points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            encode(lat - lastLat, out);
            encode(lng - lastLng, out);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    static void encode(long value, StringBuilder out) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }

    /** The route's length in metres. */
    static double length(List<double[]> points) {
        double metres = 0;
        for (int i = 1; i < points.size(); i++) {
            double[] a = points.get(i - 1), b = points.get(i);
            double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
            double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
            metres += 2 * 6371000 * Math.asin(Math.sqrt(h));
        }
        return metres;
    }
}
