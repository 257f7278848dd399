package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import static server.StandInServer.ApiError;
import static server.StandInServer.Call;
import static server.StandInServer.ERR_EXISTS;
import static server.StandInServer.ERR_NOT_FOUND;
import static server.StandInServer.ERR_PARAM;
import static server.StandInServer.flag;
import static server.StandInServer.parseStamp;

/**
 * Part of the stand-in server (see StandInServer): the dealership's cars (carStatus 1 available,
 * 2 on a test drive, 5 sold, 7 on loan) with their availability from the drives' schedule, trade
 * plates, lead sources, and selling a car.
 */
final class VehicleActions {
    final StandInServer server;
    final DriveActions drives;

    VehicleActions(StandInServer server) {
        this.server = server;
        this.drives = server.drives;
        server.authed("queryCars", call -> cars(call, System.currentTimeMillis(), System.currentTimeMillis() + 60000, false));
        server.authed("QueryCarsForPeriod", call -> cars(call, parseStamp(call.need("fromTimestamp")), parseStamp(call.need("toTimestamp")), false));
        server.authed("GetBookableCars", call -> cars(call, System.currentTimeMillis(), System.currentTimeMillis() + DriveActions.HOUR, true));
        server.authed("createCar", this::createCar);
        server.authed("CheckCarSchedule", this::checkSchedule);
        server.authed("queryTradePlatesWithExpiry", this::tradePlates);
        server.authed("queryLeadSources", this::leadSources);
        server.authed("createSoldCar", this::sell);
        server.authed("resetSoldCar", this::resetSale);
    }

    /**
     * The dealership's stock cars (or the one idCar), each isAvailable when it is free from..to
     * (queryCars: free now; the wizard checks the drive's own period with CheckCarSchedule);
     * bookable leaves out the sold ones. The dealership's stock feed status goes in "integration".
     */
    JSONObject cars(Call call, long from, long to, boolean bookable) throws Exception {
        JSONObject dealership = drives.dealership(call);
        JSONArray results = new JSONArray();
        for (JSONObject car : server.rows("cars")) {
            if (car.optLong("Dealership_idDealership") != dealership.getLong("id") || flag(car.opt("isEnquiryOnly"))
                    || call.data.has("idCar") && car.optLong("idCar") != call.data.optLong("idCar")
                    || bookable && car.optInt("carStatus") == 5) continue;
            boolean free = car.optInt("carStatus") != 5 && drives.conflicts(car.getLong("idCar"), from, to, -1).isEmpty();
            results.put(new JSONObject(car.toString()).put("isAvailable", free ? 1 : 0));
        }
        return new JSONObject().put("results", results).putOpt("integration", dealership.optJSONObject("stockIntegration"));
    }

    JSONObject createCar(Call call) throws Exception {
        long dealership = drives.dealership(call).getLong("id");
        String make = call.need("make"), model = call.need("model");
        String rego = call.data.optString("rego").trim(), vin = call.data.optString("vin").trim();
        int year = call.data.optInt("year", -1);
        if (year != -1 && (year < 1900 || year > 2100)) throw new ApiError(ERR_PARAM, "Invalid year " + call.data.opt("year"));
        for (JSONObject car : server.rows("cars")) {
            if (car.optLong("Dealership_idDealership") == dealership && !flag(car.opt("isEnquiryOnly"))
                    && (!rego.isEmpty() && rego.equalsIgnoreCase(car.optString("rego")) || !vin.isEmpty() && vin.equalsIgnoreCase(car.optString("vin")))) {
                throw new ApiError(ERR_EXISTS, "A vehicle with this rego or VIN is already in stock");
            }
        }
        String expiry = call.data.optString("regoExpiry").trim();
        if (!expiry.isEmpty() && !expiry.matches("\\d{4}-\\d{2}-\\d{2}")) throw new ApiError(ERR_PARAM, "Invalid rego expiry " + expiry);
        JSONObject car = server.insert("cars", new JSONObject().put("idCar", server.nextId("cars", "idCar")).put("Dealership_idDealership", dealership)
                .put("rego", rego.toUpperCase()).put("regoExpiry", expiry).put("vin", vin.toUpperCase())
                .put("stockNumber", call.data.optString("stockNumber").trim()).put("make", make).put("model", model).put("year", year)
                .put("color", call.data.optString("color").trim()).put("carStatus", flag(call.data.opt("isEnquiryOnly")) ? 6 : 1).put("lastKnownOdometerKm", 0) // 6: non-stock
                .put("lastKnownFuelGaugeLevel", -1).put("lastKnownLocation", "").put("isEnquiryOnly", flag(call.data.opt("isEnquiryOnly")) ? 1 : 0));
        return new JSONObject(car.toString()).put("isAvailable", 1);
    }

    /** Whether the car is free for the period, with its latest damage report and vehicle fields. */
    JSONObject checkSchedule(Call call) throws Exception {
        JSONObject car = server.row("cars", "idCar", call.data.optLong("idCar", -1));
        if (car == null || !drives.dealerships(call).contains(car.optLong("Dealership_idDealership"))) {
            throw new ApiError(ERR_NOT_FOUND, "Unknown vehicle");
        }
        long from = parseStamp(call.need("fromTimestamp")), to = parseStamp(call.need("toTimestamp"));
        if (from < 0 || to <= from) throw new ApiError(ERR_PARAM, "The end time must be after the start time");
        JSONObject answer = drives.schedule(car.getLong("idCar"), from, to, call.data.optLong("excluded_idDrive", -1));
        if (flag(call.data.opt("includeLatestDamageReports"))) {
            JSONObject latest = null;
            for (JSONObject drive : server.rows("drives")) {
                for (String when : new String[]{"After_", "Before_"}) {
                    JSONArray photos = drive.optJSONArray("DamageReport" + when + "idDamageReportPhotos");
                    String text = drive.optString("DamageReport" + when + "description");
                    if (drive.optLong("idCar") == car.getLong("idCar") && (photos != null && photos.length() > 0 || !text.isEmpty())
                            && (latest == null || drive.optString("startTimestamp").compareTo(latest.optString("at")) > 0)) {
                        latest = new JSONObject().put("at", drive.optString("startTimestamp")).put("DamageReport_description", text)
                                .put("DamageReport_idDamageReportPhotos", photos == null ? new JSONArray() : photos);
                    }
                }
            }
            if (latest != null) answer.put("latestDamageReport", latest);
        }
        return answer.put("additionalVehicleInfo", drives.vehicleInfo(car.getLong("idCar")));
    }

    /** The plates by label: status 1 when free (0 with the drive using it), expiry as dd/MM/yyyy. */
    JSONObject tradePlates(Call call) throws Exception {
        long dealership = drives.dealership(call).getLong("id");
        JSONObject plates = new JSONObject();
        for (JSONObject plate : server.rows("tradePlates")) {
            if (plate.optLong("idDealership") != dealership) continue;
            JSONObject out = new JSONObject().put("status", 1).put("expiryDate", plate.optString("expiryDate"));
            for (JSONObject drive : server.rows("drives")) {
                if (drive.optInt("driveStatus") == 1 && plate.optString("label").equals(drive.optString("tradePlateReg"))) {
                    out.put("status", 0).put("activeDrive", drives.driveJson(drive));
                }
            }
            plates.put(plate.optString("label"), out);
        }
        return new JSONObject().put("tradePlates", plates);
    }

    JSONObject leadSources(Call call) throws Exception {
        return new JSONObject().put("leadSources", drives.forDealership("leadSources", drives.dealership(call).getLong("id"), 0));
    }

    /** Records the outcome of a test drive; a sale marks the car sold. */
    JSONObject sell(Call call) throws Exception {
        JSONObject drive = drives.drive(call, call.data.optLong("idDrive", -1));
        String type = call.need("soldCarType"), date;
        try {
            // answered in the seed's form, which the app reads
            date = StandInServer.format(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ENGLISH).parse(call.need("soldDate")).getTime(),
                    "yyyy-MM-dd'T'HH:mm:ssZ");
        } catch (ParseException e) {
            throw new ApiError(ERR_PARAM, "Invalid soldDate " + call.data.optString("soldDate"));
        }
        if (drive.optInt("driveStatus") != 2) throw new ApiError(ERR_PARAM, "Only a finished drive can be sold");
        drive.put("purchaseStatus", type).put("soldDate", date);
        JSONObject car = server.row("cars", "idCar", drive.optLong("idCar"));
        if (car != null && type.toLowerCase().contains("sold") && !type.toLowerCase().contains("not")) car.put("carStatus", 5);
        return new JSONObject().put("soldCarType", type).put("soldDate", date);
    }

    /** A manager takes a sale back: the drive has no purchase status and its car is in stock again. */
    JSONObject resetSale(Call call) throws Exception {
        JSONObject drive = drives.drive(call, call.data.optLong("idDrive", -1));
        if (call.user.optInt("userAccessGroup") != 2) throw new ApiError(ERR_PARAM, "Only a manager can reset a sale");
        drive.put("purchaseStatus", "").put("soldDate", "");
        JSONObject car = server.row("cars", "idCar", drive.optLong("idCar"));
        if (car != null && car.optInt("carStatus") == 5) car.put("carStatus", 1);
        return new JSONObject().put("result", drives.driveJson(drive));
    }
}
