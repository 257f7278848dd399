package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static server.StandInServer.ApiError;
import static server.StandInServer.Call;
import static server.StandInServer.ERR_NOT_FOUND;
import static server.StandInServer.ERR_PARAM;
import static server.StandInServer.flag;
import static server.StandInServer.parseStamp;
import static server.StandInServer.stamp;

/**
 * Part of the stand-in server (see StandInServer): bookings (drives with status 4), the agenda
 * computed from them and the running drives, and the booking requests that come from outside
 * (status 1 pending, 2 accepted, 3 rejected), which turn into bookings when accepted.
 */
final class BookingActions {
    static final int TAKEN = -10070, EXTERNAL_PAGE_SIZE = 10;
    static final String[] STATUS_TITLES = {"All", "Pending", "Accepted", "Rejected"};

    final StandInServer server;
    final DriveActions drives;

    BookingActions(StandInServer server) {
        this.server = server;
        this.drives = server.drives;
        server.authed("QueryAgenda", this::agenda);
        server.authed("CreateBooking", call -> save(call, null));
        server.authed("UpdateBooking", call -> save(call, booking(call)));
        server.authed("CancelBooking", this::cancel);
        server.authed("queryExternalBookingRequests", this::externalRequests);
        server.authed("getExternalBookingRequest", this::externalRequest);
        server.authed("acceptBookingRequest", this::accept);
        server.authed("rejectBookingRequest", this::reject);
    }

    /**
     * One object per day of the period: the drives of the type (loans with self loans) leaving
     * ("out") and coming back ("in") that day, and how many cars (of carMake/carModel when given)
     * are free the whole day. Days without entries are left out unless a make and model are asked.
     */
    JSONObject agenda(Call call) throws Exception {
        long dealership = drives.dealership(call).getLong("id");
        int driveType = call.data.optInt("driveType", 1);
        long from = parseStamp(call.need("fromTimestamp")), to = parseStamp(call.need("toTimestamp"));
        String make = call.data.optString("carMake").trim(), model = call.data.optString("carModel").trim();
        if (from < 0 || to <= from) throw new ApiError(ERR_PARAM, "Invalid period");
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(from);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        JSONArray results = new JSONArray();
        for (; day.getTimeInMillis() < to; day.add(Calendar.DAY_OF_MONTH, 1)) {
            long start = day.getTimeInMillis(), end = start + 24 * DriveActions.HOUR;
            List<JSONObject> entries = new ArrayList<>();
            for (JSONObject drive : server.rows("drives")) {
                int type = drive.optInt("driveType"), status = drive.optInt("driveStatus");
                if (drive.optLong("idDealership") != dealership || status == 3 || !(type == driveType || driveType == 2 && type == 3)) continue;
                String[] ends = {"startTimestamp", "out", "endTimestamp", "in"};
                for (int i = 0; i < ends.length; i += 2) {
                    long at = DriveActions.time(drive, ends[i]);
                    if (at >= start && at < end && at >= from && at < to) {
                        entries.add(new JSONObject().put("activityType", ends[i + 1]).put("timestamp", stamp(at))
                                .put("timeString", StandInServer.format(at, "HH:mm")).put("drive", drives.driveJson(drive)));
                    }
                }
            }
            entries.sort((a, b) -> a.optString("timestamp").compareTo(b.optString("timestamp")));
            int available = 0;
            for (JSONObject car : server.rows("cars")) {
                if (car.optLong("Dealership_idDealership") == dealership && car.optInt("carStatus") != 5 && !flag(car.opt("isEnquiryOnly"))
                        && (make.isEmpty() || make.equalsIgnoreCase(car.optString("make")))
                        && (model.isEmpty() || model.equalsIgnoreCase(car.optString("model")))
                        && drives.conflicts(car.getLong("idCar"), start, end, -1).isEmpty()) available++;
            }
            if (!entries.isEmpty() || !make.isEmpty()) {
                results.put(new JSONObject().put("dateStamp", stamp(start)).put("activities", new JSONArray(entries))
                        .put("cars", new JSONObject().put("available", available)));
            }
        }
        JSONArray dealerships = new JSONArray();
        for (long id : StandInServer.dealershipIds(call.user)) dealerships.put(server.row("dealerships", "id", id));
        return new JSONObject().put("results", results).put("dealerships", dealerships);
    }

    JSONObject booking(Call call) throws ApiError {
        JSONObject booking = drives.drive(call, call.data.optLong("idDrive", -1));
        if (booking.optInt("driveStatus") != 4) throw new ApiError(ERR_PARAM, "This booking has already started or was cancelled");
        return booking;
    }

    /**
     * CreateBooking, or UpdateBooking of the given booking with the fields sent: the car must be
     * free for the period (-10035 with suggestions, unless overrideConflict on a booking).
     */
    JSONObject save(Call call, JSONObject booking) throws Exception {
        long dealership = booking != null ? booking.getLong("idDealership") : drives.dealership(call).getLong("id");
        JSONObject drive = booking != null ? booking : new JSONObject().put("idDrive", server.nextId("drives", "idDrive"))
                .put("idDealership", dealership).put("driveType", call.data.optInt("driveType", 1)).put("driveStatus", 4)
                .put("idSalesPerson", 0).put("isStaffAssignRequired", 0);
        if (drive.optInt("driveType") < 1 || drive.optInt("driveType") > 3) throw new ApiError(ERR_PARAM, "Invalid driveType");
        long from = call.data.has("startTimestamp") ? parseStamp(call.data.optString("startTimestamp")) : DriveActions.time(drive, "startTimestamp");
        long to = call.data.has("endTimestamp") ? parseStamp(call.data.optString("endTimestamp")) : DriveActions.time(drive, "endTimestamp");
        long idCar = call.data.optLong("idCar", drive.optLong("idCar"));
        JSONObject car = server.row("cars", "idCar", idCar);
        if (idCar > 0 && (car == null || car.optLong("Dealership_idDealership") != dealership)) throw new ApiError(ERR_PARAM, "Unknown vehicle");
        if (car != null && car.optInt("carStatus") == 5) throw new ApiError(ERR_PARAM, "The vehicle is marked as sold");
        long staff = call.data.optLong("SalesPerson_idUser", drive.optLong("idSalesPerson"));
        JSONObject user = server.row("users", "idUser", staff);
        if (staff > 0 && (user == null || !StandInServer.dealershipIds(user).contains(dealership))) throw new ApiError(ERR_PARAM, "Unknown staff member");
        boolean override = flag(call.data.opt("overrideConflict"));
        drives.checkSchedule(idCar, from, to, drive.getLong("idDrive"), override);
        drives.keepValues(call, drive);
        boolean newDriver = booking == null || call.data.has("firstName") || call.data.has("idDriver");
        if (newDriver) drive.put("idDriver", drives.driver(call, dealership, drive.optLong("idDriver", -1)).getLong("idDriver"));
        Object assign = call.data.has("isStaffAssignRequired") ? call.data.opt("isStaffAssignRequired") : call.data.opt("isStaffAssignedRequired");
        if (assign != null) drive.put("isStaffAssignRequired", flag(assign) ? 1 : 0);
        if (call.data.has("driveNotes")) drive.put("driveNotes", call.data.optString("driveNotes"));
        if (override && !drives.conflicts(idCar, from, to, drive.getLong("idDrive")).isEmpty()) {
            drive.put("overrideStatus", 1).put("overrideBy", StandInServer.name(call.user));
        }
        JSONArray documents = drives.photos(call, "driver_document", "driverDocumentPhotoIds");
        if (documents.length() > 0 || call.data.has("driverDocumentPhotoIds[0]")) drive.put("_documents", documents);
        drive.put("idCar", Math.max(idCar, 0)).put("idSalesPerson", Math.max(staff, 0))
                .put("startTimestamp", stamp(from)).put("endTimestamp", stamp(to));
        if (booking == null) server.insert("drives", drive);
        return new JSONObject().put("idDrive", drive.getLong("idDrive")).put("result", drives.driveJson(drive))
                .putOpt("nextBooking", idCar > 0 ? drives.nextBooking(drive) : null);
    }

    JSONObject cancel(Call call) throws Exception {
        booking(call).put("driveStatus", 3);
        return new JSONObject().put("idDrive", call.data.optLong("idDrive"));
    }

    // ---- booking requests from outside ----------------------------------------------------

    /** A request as BookingDrive reads it, with its car and staff joined in. */
    JSONObject request(JSONObject row) throws Exception {
        JSONObject out = new JSONObject(row.toString()).put("statusTitle", STATUS_TITLES[row.optInt("status")]);
        JSONObject car = server.row("cars", "idCar", row.optLong("idCar"));
        if (car != null) {
            out.put("vehicleRego", car.optString("rego")).put("vehicleVin", car.optString("vin")).put("vehicleStockNumber", car.optString("stockNumber"))
                    .put("vehicleMake", car.optString("make")).put("vehicleModel", car.optString("model")).put("vehicleYear", car.optInt("year"))
                    .put("vehicleColour", car.optString("color"));
        }
        JSONObject staff = server.row("users", "idUser", row.optLong("idUser"));
        if (staff != null) {
            out.put("staffFirstName", staff.optString("firstName")).put("staffLastName", staff.optString("lastName"))
                    .put("staffEmail", staff.optString("email")).put("staffTelephone", staff.optString("telephone"));
        }
        JSONObject booking = server.row("drives", "idDrive", row.optLong("idDrive", -1));
        if (booking != null) {
            String[] titles = {"", "In progress", "Completed", "Cancelled", "Booked"};
            out.put("bookingStatus", booking.optInt("driveStatus")).put("bookingStatusTitle", titles[booking.optInt("driveStatus")]);
        }
        return out.put("canUpdate", row.optInt("status") == 1 ? 1 : 0).put("isInUpdateOrCreateState", 0)
                .put("enableAddVehicle", car == null && !row.optString("vehicleMake").isEmpty() ? 1 : 0);
    }

    JSONObject externalRow(Call call) throws ApiError {
        JSONObject row = server.row("externalBookingRequests", "idExternalApiDriveSync", call.data.optLong("idExternalApiDriveSync", -1));
        if (row == null || !StandInServer.dealershipIds(call.user).contains(row.optLong("idDealership"))) {
            throw new ApiError(ERR_NOT_FOUND, "There is no such booking request");
        }
        return row;
    }

    /** One page of the dealership's requests with the status asked (pending by default; 0 all), newest first. */
    JSONObject externalRequests(Call call) throws Exception {
        long dealership = call.data.optLong("dealershipId", -1) > 0 ? call.data.optLong("dealershipId") : drives.dealership(call).getLong("id");
        if (!StandInServer.dealershipIds(call.user).contains(dealership)) throw new ApiError(ERR_PARAM, "No access to dealership " + dealership);
        String status = call.data.optString("search_status_with_title", "1");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject row : server.rows("externalBookingRequests")) {
            if (row.optLong("idDealership") == dealership && (status.equals("0") || status.equals(row.optString("status")))) found.add(row);
        }
        found.sort((a, b) -> b.optString("updateTimestamp").compareTo(a.optString("updateTimestamp")));
        int page = Math.max(0, call.data.optInt("search_currentPage", 0));
        JSONArray results = new JSONArray();
        for (int i = page * EXTERNAL_PAGE_SIZE; i < found.size() && i < (page + 1) * EXTERNAL_PAGE_SIZE; i++) results.put(request(found.get(i)));
        JSONObject options = new JSONObject();
        for (int i = 0; i < STATUS_TITLES.length; i++) options.put(String.valueOf(i), STATUS_TITLES[i]);
        return new JSONObject().put("results", results).put("totalCount", found.size())
                .put("filterData", new JSONObject().put("search_status_with_title",
                        new JSONObject().put("fieldTitle", "Status").put("options", options).put("currentValue", status)))
                .put("queryOptions", new JSONObject().put("pageSize", EXTERNAL_PAGE_SIZE));
    }

    /** The request with the staff of its dealership to pick from. */
    JSONObject externalRequest(Call call) throws Exception {
        JSONObject row = externalRow(call);
        JSONArray staff = new JSONArray();
        for (JSONObject user : server.rows("users")) {
            if (StandInServer.dealershipIds(user).contains(row.optLong("idDealership"))) staff.put(StaffActions.listed(server, user));
        }
        return new JSONObject().put("result", request(row)).put("users", new JSONObject().put("results", staff));
    }

    /**
     * Turns a pending request into a booking for its (or the picked, or a newly added) car and
     * customer; a taken car gives -10070, overridable when only bookings are in the way.
     */
    JSONObject accept(Call call) throws Exception {
        JSONObject row = externalRow(call);
        if (row.optInt("status") != 1) throw new ApiError(ERR_PARAM, "This request was already " + STATUS_TITLES[row.optInt("status")].toLowerCase());
        long from = parseStamp(call.data.optString("startTime", row.optString("startTime")));
        long to = parseStamp(call.data.optString("endTime", row.optString("endTime")));
        long dealership = row.getLong("idDealership");
        JSONObject car = server.row("cars", "idCar", call.data.optLong("idCar", row.optLong("idCar")));
        if (flag(call.data.opt("addVehicle"))) car = null;
        else if (car == null || car.optLong("Dealership_idDealership") != dealership) throw new ApiError(ERR_PARAM, "Pick a vehicle first");
        long user = call.data.optLong("idUser", row.optLong("idUser"));
        if (user > 0 && server.row("users", "idUser", user) == null) throw new ApiError(ERR_PARAM, "Unknown staff member");
        if (car != null) {
            try {
                drives.checkSchedule(car.getLong("idCar"), from, to, -1, flag(call.data.opt("override")));
            } catch (ApiError e) {
                if (e.code != DriveActions.CONFLICT) throw e;
                throw new ApiError(TAKEN, "The vehicle is not available at this time", new JSONObject().put("isOverridable", e.extra.optInt("canOverride")));
            }
        } else {
            car = server.insert("cars", new JSONObject().put("idCar", server.nextId("cars", "idCar")).put("Dealership_idDealership", dealership)
                    .put("rego", row.optString("vehicleRego")).put("vin", row.optString("vehicleVin")).put("stockNumber", row.optString("vehicleStockNumber"))
                    .put("make", row.optString("vehicleMake")).put("model", row.optString("vehicleModel")).put("year", row.optInt("vehicleYear", -1))
                    .put("color", row.optString("vehicleColour")).put("carStatus", 1).put("lastKnownOdometerKm", 0).put("lastKnownLocation", ""));
        }
        JSONObject driver = server.insert("drivers", new JSONObject().put("idDriver", server.nextId("drivers", "idDriver")).put("idDealership", dealership)
                .put("firstName", row.optString("customerFirstName")).put("lastName", row.optString("customerLastName"))
                .put("email", row.optString("customerEmail")).put("telephone", row.optString("customerTelephone")));
        JSONObject booking = server.insert("drives", new JSONObject().put("idDrive", server.nextId("drives", "idDrive"))
                .put("idDealership", dealership).put("idCar", car.getLong("idCar")).put("idDriver", driver.getLong("idDriver"))
                .put("idSalesPerson", Math.max(user, 0)).put("isStaffAssignRequired", user > 0 ? 0 : 1)
                .put("driveType", row.optInt("driveType", 1)).put("driveStatus", 4).put("startTimestamp", stamp(from)).put("endTimestamp", stamp(to))
                .put("driveNotes", "Booking request " + row.optString("externalRecordId") + " from " + row.optString("integrationName")));
        if (!drives.conflicts(car.getLong("idCar"), from, to, booking.getLong("idDrive")).isEmpty()) {
            booking.put("overrideStatus", 1).put("overrideBy", StandInServer.name(call.user));
        }
        row.put("status", 2).put("idCar", car.getLong("idCar")).put("idUser", Math.max(user, 0)).put("idDrive", booking.getLong("idDrive"))
                .put("startTime", stamp(from)).put("endTime", stamp(to)).put("updateTimestamp", stamp(System.currentTimeMillis()));
        return new JSONObject().put("result", request(row));
    }

    JSONObject reject(Call call) throws Exception {
        JSONObject row = externalRow(call);
        if (row.optInt("status") != 1) throw new ApiError(ERR_PARAM, "This request was already " + STATUS_TITLES[row.optInt("status")].toLowerCase());
        row.put("status", 3).put("updateTimestamp", stamp(System.currentTimeMillis()));
        return new JSONObject().put("result", request(row));
    }
}
