package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the app's backend, which can't be had: a small working API server on the JDK's
 * HttpServer, speaking the protocol of app.network.ApiRequest. A request is a POST to
 * /apiV4/ACTION whose form field (or multipart part) "data" holds the parameters as JSON, with
 * auth_idUser and auth_token for every action but the login ones; the answer is one JSON object
 * with "code" (0, or a negative API code), "message" and the action's own fields. All state is in
 * memory, seeded from seed.json beside this file. Actions are registered by AccountActions,
 * DriveActions, VehicleActions, BookingActions, StaffActions and DocumentActions; an image answer
 * (Call.reply) goes out as its bytes; /apiV4/files/ID serves the images kept by id.
 */
public final class StandInServer {

    /** Error codes of this server that the app shows only by their message. */
    public static final int ERR_SERVER = -1, ERR_LOGIN = -10001, ERR_PARAM = -10002, ERR_NOT_FOUND = -10003,
            ERR_EXISTS = -10004, ERR_SESSION = -10010;
    public static final String PATH = "/apiV4/";

    /** One action: gets the call, returns its fields or throws ApiError. */
    public interface Action {
        JSONObject run(Call call) throws Exception;
    }

    /** An API error answer: its code, message and any extra fields for the envelope. */
    public static final class ApiError extends Exception {
        public final int code;
        public final JSONObject extra;

        public ApiError(int code, String message) {
            this(code, message, new JSONObject());
        }

        public ApiError(int code, String message, JSONObject extra) {
            super(message);
            this.code = code;
            this.extra = extra;
        }
    }

    /** An uploaded part of a multipart request. */
    public static final class Part {
        public String name, filename, contentType;
        public byte[] bytes;
    }

    /** One request: its action, parameters, uploaded files and (for authed actions) its user. */
    public static final class Call {
        public final String action;
        public JSONObject data = new JSONObject();
        public final Map<String, Part> files = new LinkedHashMap<>();
        public JSONObject user;
        /** Set by an action whose answer is an image rather than JSON. */
        public Part reply;

        Call(String action) {
            this.action = action;
        }

        /** The dealership the request names (-1 when none). */
        public long dealershipId() {
            return data.optLong("idDealership", -1);
        }

        /** A required, non-blank text parameter. */
        public String need(String key) throws ApiError {
            String v = data.optString(key, "").trim();
            if (v.isEmpty()) throw new ApiError(ERR_PARAM, "Missing parameter " + key);
            return v;
        }

        /** A text parameter, or null (no value) where it is missing or JSON null. */
        public String text(String key) {
            return data.isNull(key) ? null : data.optString(key);
        }
    }

    public final JSONObject db;
    public final List<JSONObject> outbox = new ArrayList<>();
    public final Map<String, Long> sessions = new HashMap<>();
    public final Map<String, Part> uploads = new LinkedHashMap<>();
    final Map<String, Action> actions = new HashMap<>();
    final Set<String> open = new HashSet<>();
    final SecureRandom random = new SecureRandom();
    public DriveActions drives;
    HttpServer http;
    ExecutorService executor;

    public StandInServer() throws IOException {
        this(System.getProperty("standin.seed", "stubs/server/seed.json"));
    }

    public StandInServer(String seedPath) throws IOException {
        byte[] seed;
        if (Files.exists(Paths.get(seedPath))) {
            seed = Files.readAllBytes(Paths.get(seedPath));
        } else {
            try (InputStream in = StandInServer.class.getResourceAsStream("seed.json")) {
                if (in == null) throw new IOException("seed not found: " + seedPath);
                seed = in.readAllBytes();
            }
        }
        try {
            db = (JSONObject) resolveTimes(new JSONObject(new String(seed, StandardCharsets.UTF_8)), System.currentTimeMillis());
        } catch (Exception e) {
            throw new IOException("bad seed " + seedPath, e);
        }
        for (JSONObject image : rows("images")) {
            Part part = new Part();
            part.contentType = "image/jpeg";
            part.bytes = java.util.Base64.getDecoder().decode(image.optString("jpeg"));
            uploads.put(String.valueOf(image.optLong("id")), part);
        }
        db.remove("images");
        AccountActions accounts = new AccountActions(this);
        drives = new DriveActions(this);
        new VehicleActions(this);
        new BookingActions(this);
        new StaffActions(this, accounts);
        new DocumentActions(this);
    }

    /** Registers an action that needs a valid session. */
    public void authed(String name, Action action) {
        actions.put(name, action);
    }

    /** Registers an action that needs no session (login, sign-up, password). */
    public void open(String name, Action action) {
        actions.put(name, action);
        open.add(name);
    }

    /** Starts on 127.0.0.1 (port 0: a free one) and returns the base URL the app takes. */
    public synchronized String start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext(PATH, this::handle);
        executor = Executors.newCachedThreadPool();
        http.setExecutor(executor);
        http.start();
        return baseUrl();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + PATH;
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
            http = null;
        }
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = args.length > 1 ? new StandInServer(args[1]) : new StandInServer();
        System.out.println("Stand-in API server at " + server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080));
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(PATH.length());
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (path.startsWith("files/")) {
            Part file;
            synchronized (this) {
                file = uploads.get(path.substring(6));
            }
            send(exchange, file == null ? 404 : 200, file == null ? "text/plain" : file.contentType,
                    file == null ? "not found".getBytes(StandardCharsets.UTF_8) : file.bytes);
            return;
        }
        Call call = new Call(path);
        JSONObject answer;
        int status = 200;
        try {
            // a link's query fields (the texted signature link) count as parameters too
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) parseBody(call, "", query.getBytes(StandardCharsets.UTF_8));
            parseBody(call, exchange.getRequestHeaders().getFirst("Content-Type"), body);
            answer = dispatch(call);
            if (call.reply != null && answer.optInt("code") == 0) {
                log("<- " + call.action + " " + call.reply.bytes.length + " bytes");
                send(exchange, 200, call.reply.contentType, call.reply.bytes);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            answer = new JSONObject();
            try {
                answer.put("code", ERR_SERVER).put("message", "Server error: " + e);
            } catch (org.json.JSONException ignored) {
            }
        }
        log("<- " + call.action + " " + answer.optInt("code") + " " + answer.optString("message"));
        send(exchange, status, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    synchronized JSONObject dispatch(Call call) throws Exception {
        log("-> " + call.action + " " + call.data + (call.files.isEmpty() ? "" : " files " + call.files.keySet()));
        JSONObject answer;
        try {
            Action action = actions.get(call.action);
            if (action == null) throw new ApiError(ERR_SERVER, "Unknown action " + call.action);
            if (!open.contains(call.action)) call.user = authenticate(call);
            answer = action.run(call);
            if (answer == null) answer = new JSONObject();
            answer.put("code", 0).put("message", "OK");
        } catch (ApiError e) {
            answer = e.extra.put("code", e.code).put("message", e.getMessage());
        }
        return answer;
    }

    /** The session's user; a dealership named by the request must be one of the user's. */
    JSONObject authenticate(Call call) throws Exception {
        Long id = sessions.get(call.data.optString("auth_token"));
        JSONObject user = id == null ? null : row("users", "idUser", id);
        if (user == null || id != call.data.optLong("auth_idUser", -1)) {
            throw new ApiError(ERR_SESSION, "Your session has expired, please log in again");
        }
        long dealership = call.dealershipId();
        if (dealership > 0 && !dealershipIds(user).contains(dealership)) {
            throw new ApiError(ERR_PARAM, "No access to dealership " + dealership);
        }
        return user;
    }

    static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Reads "data" (and any other field) from a urlencoded or multipart body. */
    static void parseBody(Call call, String type, byte[] body) throws Exception {
        type = type == null ? "" : type;
        if (type.startsWith("multipart/form-data")) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
            if (!m.find()) throw new ApiError(ERR_PARAM, "multipart without boundary");
            String all = new String(body, StandardCharsets.ISO_8859_1);
            String[] chunks = all.split(Pattern.quote("--" + m.group(1)));
            for (int i = 1; i < chunks.length; i++) {
                String chunk = chunks[i];
                int split = chunk.indexOf("\r\n\r\n");
                if (chunk.startsWith("--") || split < 0) continue;
                String headers = chunk.substring(0, split);
                Part part = new Part();
                part.name = header(headers, "name=\"([^\"]*)\"");
                part.filename = header(headers, "filename=\"([^\"]*)\"");
                part.contentType = header(headers, "(?i)Content-Type:\\s*([^\\r\\n]+)");
                part.bytes = chunk.substring(split + 4, chunk.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                if (part.filename != null) {
                    call.files.put(part.name, part);
                } else {
                    String charset = part.contentType == null ? null : header(part.contentType, "charset=([\\w-]+)");
                    field(call, part.name, new String(part.bytes, charset == null ? StandardCharsets.UTF_8 : Charset.forName(charset)));
                }
            }
        } else if (body.length > 0) {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    field(call, URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
    }

    static void field(Call call, String name, String value) throws Exception {
        if ("data".equals(name)) {
            JSONObject data = new JSONObject(value);
            for (Iterator<String> it = call.data.keys(); it.hasNext(); ) {
                String key = it.next();
                data.put(key, call.data.get(key));
            }
            call.data = data;
        } else {
            call.data.put(name, value);
        }
    }

    static String header(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? m.group(1).trim() : null;
    }

    // ---- data -----------------------------------------------------------------------------

    /** The live rows of a table of the seed (an empty table when it has none). */
    public List<JSONObject> rows(String table) {
        JSONArray array = db.optJSONArray(table);
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) list.add(array.optJSONObject(i));
        return list;
    }

    public JSONObject row(String table, String key, long id) {
        for (JSONObject row : rows(table)) {
            if (row.optLong(key, Long.MIN_VALUE) == id) return row;
        }
        return null;
    }

    public JSONObject insert(String table, JSONObject row) throws Exception {
        if (db.optJSONArray(table) == null) db.put(table, new JSONArray());
        db.getJSONArray(table).put(row);
        return row;
    }

    public long nextId(String table, String key) {
        long max = 0;
        for (JSONObject row : rows(table)) max = Math.max(max, row.optLong(key));
        return max + 1;
    }

    public static List<Long> dealershipIds(JSONObject user) {
        List<Long> ids = new ArrayList<>();
        JSONArray array = user.optJSONArray("dealershipIds");
        for (int i = 0; array != null && i < array.length(); i++) ids.add(array.optLong(i));
        return ids;
    }

    public String newToken() {
        return new java.math.BigInteger(130, random).toString(32);
    }

    /** Keeps an uploaded file and returns the URL it is served at. */
    public String store(Part part) {
        String id = newToken();
        uploads.put(id, part);
        return baseUrl() + "files/" + id;
    }

    /** Keeps an uploaded image under a new numeric id (served at files/ID) and returns the id. */
    public long keepImage(Part part) {
        long id = uploads.size() + 1;
        while (uploads.containsKey(String.valueOf(id))) id++;
        part.contentType = "image/jpeg";
        uploads.put(String.valueOf(id), part);
        return id;
    }

    /** The image kept under this id, or ERR_NOT_FOUND. */
    public Part image(long id) throws ApiError {
        Part part = id > 0 ? uploads.get(String.valueOf(id)) : null;
        if (part == null) throw new ApiError(ERR_NOT_FOUND, "No image " + id);
        return part;
    }

    /** A flag as the app sends it: true, 1 or "1". */
    public static boolean flag(Object value) {
        return Boolean.TRUE.equals(value) || "true".equals(String.valueOf(value)) || "1".equals(String.valueOf(value))
                || value instanceof Number && ((Number) value).intValue() != 0;
    }

    /** The user's name as the app shows staff. */
    public static String name(JSONObject person) {
        return (person.optString("firstName") + " " + person.optString("lastName")).trim();
    }

    /** "Sends" a mail: the stand-in keeps it in the outbox and logs it. */
    public void mail(String to, String subject, String body) throws Exception {
        outbox.add(new JSONObject().put("to", to).put("subject", subject).put("body", body));
        log("mail to " + to + ": " + subject + ": " + body);
    }

    static void log(String line) {
        System.out.println("[stand-in] " + line);
    }

    // ---- times ----------------------------------------------------------------------------

    public static String stamp(long millis) {
        return format(millis, "yyyy-MM-dd HH:mm:ss");
    }

    static String format(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(new Date(millis));
    }

    /** Parses a "yyyy-MM-dd HH:mm:ss" time; -1 when it isn't one. */
    public static long parseStamp(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(text).getTime();
        } catch (Exception e) {
            return -1;
        }
    }

    static final Pattern RELATIVE = Pattern.compile("now([+-]\\d+)([mhd])(?:\\|(.+))?");

    /** Replaces the seed's "now+2h"-style values by times relative to the start. */
    static Object resolveTimes(Object value, long now) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            for (Iterator<String> it = object.keys(); it.hasNext(); ) {
                String key = it.next();
                object.put(key, resolveTimes(object.get(key), now));
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) array.put(i, resolveTimes(array.get(i), now));
        } else if (value instanceof String) {
            Matcher m = RELATIVE.matcher((String) value);
            if (m.matches()) {
                long unit = m.group(2).equals("m") ? 60000L : m.group(2).equals("h") ? 3600000L : 86400000L;
                long at = now + Long.parseLong(m.group(1)) * unit;
                return m.group(3) == null ? stamp(at) : format(at, m.group(3));
            }
        }
        return value;
    }
}
