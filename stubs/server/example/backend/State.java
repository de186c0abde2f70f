// Part of the backend stand-in: the in-memory state (drivers, rides, queue zones, wallets, messages, one-time
// codes, reference lists, stored images) and the module/method requests that read and change it.
package example.backend;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class State {
    public static final long OTP_VALIDITY_SECONDS = 300, OTP_REQUEST_WAIT_SECONDS = 60;

    public final Map<String, Driver> drivers = new LinkedHashMap<>();   // by e-mail
    public final Map<Integer, Ride> rides = new LinkedHashMap<>();
    public final Map<Integer, Zone> zones = new LinkedHashMap<>();
    public final Map<String, byte[]> files = new LinkedHashMap<>();     // image paths served by GET
    public final List<JSONObject> messages = new ArrayList<>();
    public final Map<String, String> inbox = new LinkedHashMap<>();     // e-mail address or phone -> last code sent
    public final List<String> banks = List.of("Maybank", "CIMB Bank", "Public Bank", "RHB Bank");
    public final List<String> states = List.of("Kuala Lumpur", "Selangor", "Penang", "Johor");
    public final JSONArray cancelReasons = new JSONArray();
    public int newestYear = 2026;
    public long now = 0;                       // seconds since the epoch; 0 = the real clock
    private final Random random = new Random();
    private int nextDriverId = 200, nextVehicleId = 500;
    int status;                                // the HTTP status of the answer being made

    public static class Driver {
        public int id, vehicleId;
        public String email, name, fullName = "", natId = "", phone = "", status = "new", gender = "Male";
        public boolean emailVerified, phoneVerified, online;
        public JSONObject personal = new JSONObject(), vehicle = new JSONObject();
        public Map<String, String> docs = new LinkedHashMap<>();
        public String photoPath = "", thumbPath = "", deviceToken, rating = "4.5", evp = "", licenceExpiry = "";
        public double lat, lng;
        public float bearing;
        public double caBal, crBal, oldBal;
        public List<JSONObject> transactions = new ArrayList<>();
        public String otpChannel, otpCode;
        public long otpExpiry, nextOtpRequest;
    }

    public static class Ride {
        public int id, driverId;
        public String status = "open", svcName, colorTag, note = "", pickTime, cancelId, cancelledBy;
        public JSONObject origin, dest, passenger, payment;
        public List<double[]> route = new ArrayList<>();
        public int distance, eta;
        public double price, discount, finalFare;
        public long pickUpTime;
        public JSONArray tolls = new JSONArray();
    }

    public static class Zone {
        public final int id;
        public final double lat, lng, radius;
        public final List<Integer> queue = new ArrayList<>();   // driver ids, first in line first

        Zone(int id, double lat, double lng, double radius) {
            this.id = id;
            this.lat = lat;
            this.lng = lng;
            this.radius = radius;
        }
    }

    public State() {
        try {
            seed();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void seed() throws JSONException {
        Driver aiman = driver("driver@example.com", 101, "Aiman", "Aiman Hakim bin Rahman", "active", true, true);
        aiman.natId = "900101145678";
        aiman.phone = "+60123456789";
        aiman.rating = "4.8";
        aiman.evp = "EVP-2025-0101";
        aiman.licenceExpiry = "2027-05-31";
        aiman.vehicle = new JSONObject().put("vType", 1).put("vBrand", 1).put("vModel", 11).put("regNo", "WXY1234")
                .put("vColor", "Silver").put("vYear", "2019");
        aiman.caBal = 120.50;
        aiman.crBal = 35.00;
        aiman.oldBal = 10.00;
        transaction(aiman, 1765000000L, "Ride 9001 fare", 18.40);
        transaction(aiman, 1765100000L, "Commission ride 9001", -2.80);
        Driver siti = driver("driver2@example.com", 102, "Siti", "Siti Aminah binti Yusof", "active", true, true);
        siti.gender = "Female";
        driver("email@example.com", 103, "Farid", "Farid Iskandar", "active", false, false).phone = "+60129876543";
        driver("phone@example.com", 104, "Mei Ling", "Tan Mei Ling", "active", true, false).phone = "+60131234567";
        for (Driver d : drivers.values()) {
            d.photoPath = "images/drivers/" + d.id + ".png";
            files.put(d.photoPath, png(0x1565C0));
        }

        Zone klcc = new Zone(7, 3.1579, 101.7123, 5000);
        klcc.queue.add(102);
        zones.put(klcc.id, klcc);

        ride(9101, "Standard", "#1565C0", 12.50, 0, "Please call when you arrive",
                place("p1", "KLCC", 3.1579, 101.7123, "Jalan Ampang, Kuala Lumpur"),
                place("p2", "Mid Valley Megamall", 3.1185, 101.6770, "Lingkaran Syed Putra, Kuala Lumpur"),
                new double[][]{{3.1579, 101.7123}, {3.1466, 101.7010}, {3.1335, 101.6865}, {3.1185, 101.6770}});
        ride(9102, "Premium", "#6A1B9A", 28.00, 3.00, "",
                place("p3", "Bukit Bintang", 3.1466, 101.7110, "Jalan Bukit Bintang, Kuala Lumpur"),
                place("p4", "KL Sentral", 3.1340, 101.6860, null),
                new double[][]{{3.1466, 101.7110}, {3.1420, 101.7000}, {3.1340, 101.6860}});
        ride(9103, "Standard", "#1565C0", 45.90, 0, null,
                place("p5", "Petaling Jaya", 3.1073, 101.6067, "Jalan Universiti, Petaling Jaya"),
                place("p6", "KLIA2", 2.7456, 101.6865, "Sepang, Selangor"),
                new double[][]{{3.1073, 101.6067}, {2.9900, 101.6500}, {2.7456, 101.6865}});

        cancelReasons.put(new JSONObject().put("id", "1").put("text", "Passenger did not show up"));
        cancelReasons.put(new JSONObject().put("id", "2").put("text", "Passenger asked to cancel"));
        cancelReasons.put(new JSONObject().put("id", "3").put("text", "Vehicle problem"));

        messages.add(new JSONObject().put("id", 1).put("title", "Welcome on board")
                .put("body", "<p>Thank you for driving with us. Read the <a href=\"https://backend.example/guide\">driver guide</a>.</p>")
                .put("date", 1764547200000L));
        messages.add(new JSONObject().put("id", 2).put("title", "Toll refunds")
                .put("body", "<p>Enter <b>every toll</b> you pay during a ride before the drop-off.</p>")
                .put("date", 1765152000000L));
    }

    private Driver driver(String email, int id, String name, String fullName, String status, boolean emailOk, boolean phoneOk) {
        Driver d = new Driver();
        d.email = email;
        d.id = id;
        d.name = name;
        d.fullName = fullName;
        d.status = status;
        d.emailVerified = emailOk;
        d.phoneVerified = phoneOk;
        drivers.put(email, d);
        return d;
    }

    private Ride ride(int id, String svc, String color, double price, double discount, String note,
                      JSONObject origin, JSONObject dest, double[][] route) throws JSONException {
        Ride r = new Ride();
        r.id = id;
        r.svcName = svc;
        r.colorTag = color;
        r.price = price;
        r.discount = discount;
        r.note = note;
        r.origin = origin;
        r.dest = dest;
        for (double[] point : route) r.route.add(point);
        for (int i = 1; i < route.length; i++) r.distance += (int) metres(route[i - 1][0], route[i - 1][1], route[i][0], route[i][1]);
        r.eta = r.distance * 3600 / 30000;   // at 30 km/h
        r.pickUpTime = 1765800000L + id;
        r.pickTime = "Now";
        r.passenger = new JSONObject().put("passengerID", "P" + id).put("passengerName", "Passenger " + id)
                .put("passengerCtcNo", "60120000" + id).put("vPhone", "3.35").put("vLatest", true);
        r.payment = new JSONObject().put("id", 0).put("name", "Cash").put("isCollectable", true);
        rides.put(id, r);
        return r;
    }

    private static JSONObject place(String id, String name, double lat, double lng, String addr) throws JSONException {
        JSONObject place = new JSONObject().put("id", id).put("name", name).put("lat", lat).put("lng", lng);
        if (addr != null) place.put("addr", addr);
        return place;
    }

    private void transaction(Driver d, long date, String description, double amount) throws JSONException {
        d.transactions.add(0, new JSONObject().put("tDate", date).put("tDesc", description).put("tAmount", amount));
    }

    long now() {
        return now != 0 ? now : System.currentTimeMillis() / 1000;
    }

    /** The driver an ID token names (a base64url JSON with uid, email, name, provider, exp); unknown e-mails are new drivers. */
    public Driver driverFor(String token) throws JSONException {
        JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(token), StandardCharsets.UTF_8));
        String email = claims.getString("email");
        Driver d = drivers.get(email);
        if (d == null) {
            d = driver(email, ++nextDriverId, claims.optString("name"), claims.optString("name"), "new", false, false);
        }
        return d;
    }

    JSONObject call(String token, JSONObject req, Map<String, byte[]> files) throws JSONException {
        status = 200;
        Driver d;
        try {
            d = driverFor(token);
        } catch (IllegalArgumentException | JSONException e) {
            return fail("Please sign in again.");
        }
        String method = req.optString("module") + "/" + req.optString("method");
        switch (method) {
            case "driver/syncDriver": return syncDriver(d, req);
            case "dispatch/listRideNearby": return listRideNearby(d, req);
            case "dispatch/updateNotifyMe": return updateNotifyMe(d, req);
            case "dispatch/updateDriverLocation": return updateDriverLocation(d, req);
            case "dispatch/updateRideLocation": return updateRideLocation(d, req);
            case "dispatch/acceptRide": return acceptRide(d, req);
            case "dispatch/pickUpPassenger": return pickUpPassenger(d, req);
            case "dispatch/finishRide": return finishRide(d, req);
            case "cancel/cancelRide": return cancelRide(d, req);
            case "dispatch/getRideHistoryList": return rideHistory(d);
            case "profile/profileInfo": return profile(d);
            case "wallet/getWalletInfo": return walletInfo(d);
            case "wallet/walletTransferToCredit": return transferToCredit(d, req);
            case "driver/getMessages": return ok().put("msgList", new JSONArray(messages));
            case "driver/newDriverBasic": return newDriverBasic(d, req, files);
            case "driver/newDriverPersonal": return newDriverPersonal(d, req);
            case "driver/newVehicle": return newVehicle(d, req);
            case "docs/upload": return uploadDocs(d, req, files);
            case "driver/requestVerificationEmail": return requestCode(d, "email", req.getString("email"));
            case "driver/requestVerificationPhone": return requestCode(d, "phone", req.getString("mobileNo"));
            case "driver/verifyOTPByEmail": return verifyCode(d, "email", req.optString("OTP"));
            case "driver/verifyOTPByPhone": return verifyCode(d, "phone", req.optString("OTP"));
            default: return fail("Unknown request " + method);
        }
    }

    static JSONObject ok() throws JSONException {
        return new JSONObject().put("success", true);
    }

    static JSONObject fail(String message) throws JSONException {
        return new JSONObject().put("success", false).put("message", message);
    }

    // ---- sign-in sync -------------------------------------------------------------------------------------

    JSONObject syncDriver(Driver d, JSONObject req) throws JSONException {
        if (req.has("deviceToken")) d.deviceToken = req.getString("deviceToken");
        JSONObject answer = ok().put("driverID", d.id).put("status", d.status)
                .put("emailVerified", d.emailVerified).put("phoneVerified", d.phoneVerified)
                .put("email", d.email).put("mobileNo", d.phone).put("cancelReasons", cancelReasons);
        if (!"active".equals(d.status)) {
            answer.put("driverBasic", new JSONObject().put("driverSName", d.name).put("driverNatID", d.natId)
                    .put("driverPhone", d.phone).put("driverThumb", d.thumbPath));
        }
        return answer;
    }

    // ---- open rides and the queue -------------------------------------------------------------------------

    JSONObject listRideNearby(Driver d, JSONObject req) throws JSONException {
        d.lat = req.optDouble("lat", d.lat);
        d.lng = req.optDouble("lng", d.lng);
        JSONArray list = new JSONArray();
        for (Ride r : rides.values()) {
            if ("open".equals(r.status)) list.put(rideJson(r, d));
        }
        return ok().put("rideList", list).put("notifyMeStatus", d.online);
    }

    JSONObject updateNotifyMe(Driver d, JSONObject req) throws JSONException {
        d.online = req.getBoolean("notifyMeStatus");
        if (req.has("deviceToken")) d.deviceToken = req.getString("deviceToken");
        Matcher m = Pattern.compile("\\((-?[\\d.]+),(-?[\\d.]+)\\)").matcher(req.optString("currentLocation"));
        if (m.find()) {
            d.lat = Double.parseDouble(m.group(1));
            d.lng = Double.parseDouble(m.group(2));
        }
        for (Zone z : zones.values()) z.queue.remove((Integer) d.id);
        if (!d.online) return ok();
        for (Zone z : zones.values()) {
            if (metres(d.lat, d.lng, z.lat, z.lng) <= z.radius) {
                z.queue.add(d.id);
                return ok().put("queue", new JSONObject().put("qID", z.id).put("qNo", z.queue.size()));
            }
        }
        return ok().put("message", "You are online. You are outside the queue zones, so you are not queued.");
    }

    /** The queue of a zone as the dispatch side publishes it on dispatch/queue/<id>: driver id -> position. */
    public JSONObject queuePositions(int zoneId) throws JSONException {
        JSONObject positions = new JSONObject();
        List<Integer> queue = zones.get(zoneId).queue;
        for (int i = 0; i < queue.size(); i++) positions.put(String.valueOf(queue.get(i)), i + 1);
        return positions;
    }

    JSONObject updateDriverLocation(Driver d, JSONObject req) throws JSONException {
        JSONArray batch = req.optJSONArray("locationData");
        long newest = Long.MIN_VALUE;
        for (int i = 0; batch != null && i < batch.length(); i++) {
            JSONObject fix = new JSONObject(batch.getString(i));
            if (fix.optLong("time") >= newest) {
                newest = fix.optLong("time");
                d.lat = fix.getDouble("lat");
                d.lng = fix.getDouble("lng");
            }
        }
        d.bearing = (float) req.optDouble("currentBearing", d.bearing);
        return ok();
    }

    /** The driver's position on the way to the pick-up of their accepted ride. */
    JSONObject updateRideLocation(Driver d, JSONObject req) throws JSONException {
        if (ownRide(d, req, "accepted") == null) return fail("This ride is not on its way to the pick-up.");
        return updateDriverLocation(d, req);
    }

    // ---- the ride -----------------------------------------------------------------------------------------

    JSONObject rideJson(Ride r, Driver d) throws JSONException {
        JSONObject o = new JSONObject().put("rideID", String.valueOf(r.id)).put("pickTime", r.pickTime)
                .put("pickUpTime", r.pickUpTime).put("svcName", r.svcName).put("rideStatus", r.status)
                .put("rideDistance", r.distance).put("ridePrice", r.price).put("rDiscount", r.discount)
                .put("origin", r.origin).put("dest", r.dest).put("rideETA", r.eta)
                .put("rideRadius", (int) Math.max(1, metres(r.origin.getDouble("lat"), r.origin.getDouble("lng"), r.dest.getDouble("lat"), r.dest.getDouble("lng"))))
                .put("routePath", encode(r.route)).put("paymentInfo", r.payment).put("colorTag", r.colorTag);
        if (r.note != null) o.put("rideNote", r.note);
        if (d.lat != 0 || d.lng != 0) {
            o.put("pickUpDistance", (int) metres(d.lat, d.lng, r.origin.getDouble("lat"), r.origin.getDouble("lng")));
        }
        return o;
    }

    Ride ownRide(Driver d, JSONObject req, String status) throws JSONException {
        Ride r = rides.get(Integer.parseInt(req.getString("rideID")));
        return r != null && r.driverId == d.id && status.equals(r.status) ? r : null;
    }

    JSONObject acceptRide(Driver d, JSONObject req) throws JSONException {
        Ride r = rides.get(Integer.parseInt(req.getString("rideID")));
        if (r == null || !"open".equals(r.status)) return fail("This ride has already been taken by another driver.");
        r.status = "accepted";
        r.driverId = d.id;
        double pickLat = r.origin.getDouble("lat"), pickLng = r.origin.getDouble("lng");
        List<double[]> route = new ArrayList<>();
        route.add(new double[]{d.lat, d.lng});
        route.add(new double[]{d.lat, pickLng});   // along the grid: north-south, then east-west
        route.add(new double[]{pickLat, pickLng});
        int radius = (int) Math.max(1, metres(d.lat, d.lng, pickLat, pickLng));
        int distance = (int) Math.max(1, metres(d.lat, d.lng, d.lat, pickLng) + metres(d.lat, pickLng, pickLat, pickLng));
        return ok().put("passengerInfo", r.passenger).put("OTW_distance", distance).put("OTW_radius", radius)
                .put("OTW_ETA", Math.max(1, distance * 3600 / 30000)).put("driverRoutePath", encode(route));
    }

    JSONObject pickUpPassenger(Driver d, JSONObject req) throws JSONException {
        Ride r = ownRide(d, req, "accepted");
        if (r == null) return fail("This ride is not waiting for its pick-up.");
        r.status = "onboard";
        return ok();
    }

    JSONObject finishRide(Driver d, JSONObject req) throws JSONException {
        Ride r = ownRide(d, req, "onboard");
        if (r == null) return fail("This ride has no passenger on board.");
        r.tolls = req.optJSONArray("tollDetails") != null ? req.getJSONArray("tollDetails") : new JSONArray();
        double tolls = 0;
        for (int i = 0; i < r.tolls.length(); i++) tolls += r.tolls.getJSONObject(i).getDouble("fare");
        r.finalFare = r.price + tolls - r.discount;
        r.status = "complete";
        return ok();
    }

    JSONObject cancelRide(Driver d, JSONObject req) throws JSONException {
        Ride r = ownRide(d, req, "accepted");
        if (r == null) return fail("This ride cannot be cancelled.");
        r.status = "cancel";
        r.cancelId = req.optString("cancelID");
        if ("1".equals(r.cancelId)) status = 202;   // Accepted: a no-show is reviewed before the passenger pays its fee
        r.cancelledBy = "driver";
        d.lat = req.optDouble("lat", d.lat);
        d.lng = req.optDouble("lng", d.lng);
        return ok();
    }

    JSONObject rideHistory(Driver d) throws JSONException {
        JSONArray list = new JSONArray();
        int completed = 0, cancelled = 0;
        List<Ride> own = new ArrayList<>(rides.values());
        java.util.Collections.reverse(own);
        for (Ride r : own) {
            if (r.driverId != d.id || !("complete".equals(r.status) || "cancel".equals(r.status))) continue;
            list.put(rideJson(r, d));
            if ("complete".equals(r.status)) completed++;
            else cancelled++;
        }
        return ok().put("rideHistoryList", list).put("completed", completed).put("cancelled", cancelled);
    }

    // ---- the driver's own screens -------------------------------------------------------------------------

    JSONObject profile(Driver d) throws JSONException {
        if (!"active".equals(d.status)) {   // 202 Accepted: the registration is still being processed
            status = 202;
            return fail("Your registration is still being processed.");
        }
        return ok().put("driverInfo", new JSONObject().put("driverName", d.name).put("driverFullName", d.fullName)
                .put("driverID", d.id).put("driverGender", d.gender).put("driverRating", Double.parseDouble(d.rating))
                .put("carReg", d.vehicle.optString("regNo")).put("carModel", modelName(d.vehicle.optInt("vBrand"), d.vehicle.optInt("vModel")))
                .put("carManufactured", d.vehicle.optString("vYear")).put("carColor", d.vehicle.optString("vColor"))
                .put("drvEVP", d.evp).put("drvLcExpiry", d.licenceExpiry).put("driverImageURL", d.photoPath));
    }

    JSONObject walletInfo(Driver d) throws JSONException {
        return ok().put("driverInfo", new JSONObject().put("driverID", d.id).put("driverName", d.name)
                        .put("driverEmail", d.email).put("driverTel", d.phone))
                .put("caBal", d.caBal).put("crBal", d.crBal).put("oldBal", d.oldBal)
                .put("transList", new JSONArray(d.transactions));
    }

    JSONObject transferToCredit(Driver d, JSONObject req) throws JSONException {
        boolean fromOld = "1".equals(req.getString("sourceWallet"));
        double amount = Double.parseDouble(req.getString("transferAmount"));
        double balance = fromOld ? d.oldBal : d.caBal;
        if (amount <= 0 || amount > balance + 1e-9) return fail("Insufficient balance in the source wallet.");
        if (fromOld) d.oldBal -= amount;
        else d.caBal -= amount;
        d.crBal += amount;
        transaction(d, now(), "Transfer from " + (fromOld ? "old wallet" : "cash wallet"), -amount);
        transaction(d, now(), "Transfer to credit wallet", amount);
        return ok();
    }

    // ---- registration -------------------------------------------------------------------------------------

    JSONObject newDriverBasic(Driver d, JSONObject req, Map<String, byte[]> files) throws JSONException {
        String natId = req.getString("drvNatID");
        for (Driver other : drivers.values()) {
            if (other != d && natId.equals(other.natId)) return new JSONObject().put("success", false)
                    .put("error", "This national ID is already registered.");
        }
        d.name = req.getString("drvName");
        d.natId = natId;
        d.phone = req.getString("drvPhone");
        if (req.optBoolean("updatePhoto")) {
            d.thumbPath = "images/thumbs/" + d.id + ".jpg";
            this.files.put(d.thumbPath, Base64.getMimeDecoder().decode(req.getString("drvPic")));
        }
        if (req.has("deviceToken")) d.deviceToken = req.getString("deviceToken");
        if ("new".equals(d.status)) d.status = "basic";
        JSONObject answer = ok().put("bankList", new JSONArray(banks)).put("stateList", new JSONArray(states));
        if (d.personal.length() > 0) answer.put("driverInfo", new JSONObject(d.personal.toString()).put("gender", d.gender));
        return answer;
    }

    JSONObject newDriverPersonal(Driver d, JSONObject req) throws JSONException {
        for (String key : new String[]{"firstName", "lastName", "address", "city", "district", "state", "bankName", "accNo"}) {
            d.personal.put(key, req.getString(key));
        }
        d.personal.put("postalcode", req.getString("postCode"));
        d.gender = req.getString("drvGender");
        d.fullName = req.getString("firstName") + " " + req.getString("lastName");
        if ("basic".equals(d.status)) d.status = "personal";
        JSONObject models = new JSONObject();
        JSONArray brands = new JSONArray(), colors = new JSONArray();
        for (int brand = 1; brand <= 3; brand++) {
            brands.put(new JSONObject().put("id", brand).put("name", BRANDS[brand - 1]));
            JSONArray list = new JSONArray();
            for (int m = 1; m <= 2; m++) list.put(new JSONObject().put("modelID", brand * 10 + m).put("modelName", modelName(brand, brand * 10 + m)));
            models.put(String.valueOf(brand), list);
        }
        for (String colour : new String[]{"Silver", "White", "Black", "Red"}) colors.put(new JSONObject().put("model", colour).put("color", colour));
        JSONObject answer = ok().put("year", newestYear).put("brands", brands).put("models", models).put("colors", colors)
                .put("vhcTypes", new JSONArray().put(new JSONObject().put("id", 1).put("name", "Sedan"))
                        .put(new JSONObject().put("id", 2).put("name", "MPV")));
        if (d.vehicle.length() > 0) answer.put("vehicleInfo", d.vehicle);
        return answer;
    }

    private static final String[] BRANDS = {"Perodua", "Proton", "Toyota"};
    private static final String[][] MODELS = {{"Myvi", "Bezza"}, {"Saga", "Persona"}, {"Vios", "Innova"}};

    static String modelName(int brand, int model) {
        return brand < 1 || brand > 3 || model % 10 < 1 || model % 10 > 2 ? "" : BRANDS[brand - 1] + " " + MODELS[brand - 1][model % 10 - 1];
    }

    JSONObject newVehicle(Driver d, JSONObject req) throws JSONException {
        String regNo = req.getString("vhcRegNo");
        for (Driver other : drivers.values()) {
            if (other != d && regNo.equalsIgnoreCase(other.vehicle.optString("regNo"))) {
                return new JSONObject().put("success", false).put("error", "This vehicle is already registered.");
            }
        }
        d.vehicle = new JSONObject().put("regNo", regNo).put("vType", req.opt("vhcType")).put("vBrand", req.opt("vhcBrands"))
                .put("vModel", req.optInt("vhcModels")).put("vColor", req.opt("vhcColor")).put("vYear", req.opt("vhcYears"));
        if (d.vehicleId == 0) d.vehicleId = ++nextVehicleId;
        if ("personal".equals(d.status)) d.status = "vehicle";
        JSONObject answer = ok().put("driverID", d.id).put("vehicleID", d.vehicleId);
        if (!d.docs.isEmpty()) answer.put("docs", new JSONObject(d.docs));
        return answer;
    }

    JSONObject uploadDocs(Driver d, JSONObject req, Map<String, byte[]> uploaded) throws JSONException {
        if (!String.valueOf(d.id).equals(req.optString("driverID"))) return fail("This driver cannot upload these documents.");
        for (Map.Entry<String, byte[]> part : uploaded.entrySet()) {
            String name = req.getString(part.getKey());
            String path = "docs/" + d.id + "/" + part.getKey() + name.substring(Math.max(0, name.lastIndexOf('.')));
            files.put(path, part.getValue());
            d.docs.put(part.getKey(), path);
        }
        for (String slot : new String[]{"doc0", "doc1", "doc2", "doc3"}) {
            if (!d.docs.containsKey(slot)) return fail("Please upload the required documents.");
        }
        if ("vehicle".equals(d.status)) d.status = "active";
        return ok();
    }

    // ---- e-mail and phone verification --------------------------------------------------------------------

    JSONObject requestCode(Driver d, String channel, String recipient) throws JSONException {
        if (channel.equals(d.otpChannel) && now() < d.nextOtpRequest) {   // the wait is per channel
            return new JSONObject().put("success", false).put("nextRequestWait", true)
                    .put("nextRequestTime", d.nextOtpRequest).put("nextRequesRcpt", "email".equals(channel) ? d.email : d.phone);
        }
        if ("email".equals(channel)) d.email = recipient;
        else d.phone = recipient;
        d.otpChannel = channel;
        d.otpCode = String.format(Locale.ROOT, "%04d", random.nextInt(10000));
        d.otpExpiry = now() + OTP_VALIDITY_SECONDS;
        d.nextOtpRequest = now() + OTP_REQUEST_WAIT_SECONDS;
        inbox.put(recipient, d.otpCode);
        return ok();
    }

    JSONObject verifyCode(Driver d, String channel, String code) throws JSONException {
        if (!channel.equals(d.otpChannel) || !code.equals(d.otpCode)) {
            return new JSONObject().put("success", false);
        }
        if (now() > d.otpExpiry) return new JSONObject().put("success", false).put("otp_expired", true);
        d.otpCode = null;
        if ("email".equals(channel)) d.emailVerified = true;
        else d.phoneVerified = true;
        return ok().put("phoneVerified", d.phoneVerified);
    }

    // ---- helpers --------------------------------------------------------------------------------------------

    static double metres(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The encoded polyline of the points (precision 1e-5). */
    static String encode(List<double[]> points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            encodeValue(lat - lastLat, out);
            encodeValue(lng - lastLng, out);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static void encodeValue(long value, StringBuilder out) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }

    /** A 16x16 image of one colour. */
    static byte[] png(int rgb) {
        byte[] row = new byte[1 + 16 * 3];
        for (int x = 0; x < 16; x++) {
            row[1 + 3 * x] = (byte) (rgb >> 16);
            row[2 + 3 * x] = (byte) (rgb >> 8);
            row[3 + 3 * x] = (byte) rgb;
        }
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < 16; y++) raw.write(row, 0, row.length);
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        byte[] buffer = new byte[4096];
        int length = deflater.deflate(buffer);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(16).putInt(16).put((byte) 8).put((byte) 2).put(new byte[3]).array());
        chunk(png, "IDAT", java.util.Arrays.copyOf(buffer, length));
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] typeBytes = type.getBytes(StandardCharsets.ISO_8859_1);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array(), 0, 4);
        out.write(typeBytes, 0, 4);
        out.write(data, 0, data.length);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array(), 0, 4);
    }
}
