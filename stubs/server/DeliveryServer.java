/*
 * Stand-in for the company's delivery server, which can't be had here. A small HTTP server on the
 * JDK alone (com.sun.net.httpserver) that answers the app's requests from what it stores: the
 * users, the upload password and each day's deliveries from a plain JSON data file beside it
 * (data.json; a day keyed "today" is the server's own date), and everything the app sends (checks, photos, sticker locations, transport
 * preferences and depot defaults), kept while it runs. It listens on loopback only.
 *
 *   java stubs/server/DeliveryServer.java [--port 8788] [--data stubs/server/data.json] [--store DIR]
 *
 * The first line it prints is "listening on http://127.0.0.1:<port>"; --port 0 picks a free port.
 * Photos go under --store (default: a new folder in the system's temp folder).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

public final class DeliveryServer {
    static final long SESSION_MILLIS = 12L * 60 * 60 * 1000;
    /** The app refuses photos over 8 MiB itself; the server leaves a little slack. */
    static final int MAX_IMAGE_BYTES = 10 * 1024 * 1024;
    static final int MAX_ADDRESS_LENGTH = 300;

    final Path dataDir;
    final Path store;
    final String uploadPassword;
    final Map<String, Object> update;
    final Map<String, Map<String, Object>> users = new LinkedHashMap<>();
    /** Lower-cased crew key or alias to the crew key. */
    final Map<String, String> crews = new HashMap<>();
    final Map<String, Map<String, Object>> sessions = new HashMap<>();
    /** "date|crew" to task key to the stored check. */
    final Map<String, Map<String, Map<String, Object>>> checks = new LinkedHashMap<>();
    final Set<String> processedEvents = new HashSet<>();
    final Set<String> photoKeys = new HashSet<>();
    final Map<String, Map<String, Object>> stickerLocations = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> stickerEvents = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> customerPrefs = new HashMap<>();
    final Map<String, Map<String, Object>> depotDefaults = new HashMap<>();
    /** Depot key to address to [use count, cities]. */
    final Map<String, Map<String, AddressUse>> depotAddresses = new HashMap<>();
    final SecureRandom random = new SecureRandom();
    long lastNow;

    static final class AddressUse {
        int count;
        final Set<String> cities = new LinkedHashSet<>();
    }

    static final class HttpError extends RuntimeException {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    @SuppressWarnings("unchecked")
    DeliveryServer(Path dataFile, Path store) throws IOException {
        this.dataDir = dataFile.toAbsolutePath().getParent();
        this.store = store;
        Map<String, Object> data = (Map<String, Object>) Json.parse(Files.readString(dataFile));
        uploadPassword = str(data.get("uploadPassword"));
        update = data.get("update") instanceof Map ? (Map<String, Object>) data.get("update") : new LinkedHashMap<>();
        for (Object item : list(data.get("users"))) {
            Map<String, Object> user = (Map<String, Object>) item;
            String crewKey = str(user.get("crewKey"));
            users.put(str(user.get("id")), user);
            crews.put(crewKey.toLowerCase(Locale.ROOT), crewKey);
            for (Object alias : list(user.get("crewAliases"))) crews.put(str(alias).toLowerCase(Locale.ROOT), crewKey);
        }
        Map<String, Object> deliveries = data.get("deliveries") instanceof Map ? (Map<String, Object>) data.get("deliveries") : Map.of();
        for (Map.Entry<String, Object> day : deliveries.entrySet()) {
            for (Map.Entry<String, Object> crew : ((Map<String, Object>) day.getValue()).entrySet()) {
                for (Object check : list(crew.getValue())) {
                    Map<String, Object> copy = new LinkedHashMap<>((Map<String, Object>) check);
                    String key = taskKey(copy);
                    String date = day.getKey().equals("today") ? LocalDate.now().toString() : day.getKey();
                    if (key != null) day(date, crewOf(crew.getKey())).put(key, copy);
                    learn(copy);
                }
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = 8788;
        Path data = Path.of("stubs/server/data.json");
        Path store = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
            else if (args[i].equals("--data")) data = Path.of(args[i + 1]);
            else if (args[i].equals("--store")) store = Path.of(args[i + 1]);
        }
        if (store == null) store = Files.createTempDirectory("delivery-server-");
        DeliveryServer server = new DeliveryServer(data, store);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", server::handle);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
        System.out.println("listening on http://127.0.0.1:" + http.getAddress().getPort());
        System.out.flush();
    }

    // ---- dispatch ----

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        int status = 200;
        Object reply;
        try {
            if (method.equals("GET") && path.startsWith("/downloads/")) {
                download(ex, path.substring("/downloads/".length()));
                return;
            }
            synchronized (this) {
                reply = route(ex, method, path);
            }
        } catch (HttpError e) {
            status = e.status;
            reply = error(e.getMessage());
        } catch (RuntimeException e) {
            status = 400;
            reply = error(e.getMessage() == null ? e.toString() : e.getMessage());
        }
        System.err.println(method + " " + ex.getRequestURI() + " -> " + status);
        send(ex, status, "application/json; charset=utf-8", Json.write(reply).getBytes(StandardCharsets.UTF_8));
    }

    Object route(HttpExchange ex, String method, String path) throws IOException {
        Map<String, String> query = query(ex);
        switch (method + " " + path) {
            case "POST /api/delivery-user-login":
                return login(jsonBody(ex));
            case "GET /api/mobile-daily-delivery":
                return dailyDelivery(ex, query);
            case "POST /api/daily-delivery-images": {
                String type = header(ex, "Content-Type");
                if (type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) return uploadPhoto(ex, type);
                requireCredential(ex, null);
                Map<String, Object> body = jsonBody(ex);
                String action = str(body.get("action"));
                if (action.equals("reset-check")) return resetCheck(body);
                if (action.equals("delete-check")) return deleteCheck(body);
                return upsertCheck(ex, body);
            }
            case "POST /api/sticker-locations":
                requireCredential(ex, null);
                return syncStickers(jsonBody(ex));
            case "POST /api/daily-delivery-transport-preferences":
                requireCredential(ex, null);
                return savePreference(jsonBody(ex));
            case "POST /api/daily-delivery-transport-depot-default":
                requireCredential(ex, null);
                return saveDepotDefault(jsonBody(ex));
            case "GET /api/daily-delivery-transport-options":
                requireCredential(ex, null);
                return transportOptions(query);
            case "GET /api/daily-delivery-transport-profile":
                requireCredential(ex, null);
                return transportProfile(query);
            case "GET /api/mobile-app-version":
                requireCredential(ex, null);
                return appVersion(ex);
            default:
                throw new HttpError(404, "unknown endpoint " + method + " " + path);
        }
    }

    // ---- credentials ----

    Map<String, Object> session(HttpExchange ex) {
        String authorization = header(ex, "Authorization");
        if (!authorization.startsWith("Bearer ")) return null;
        Map<String, Object> session = sessions.get(authorization.substring(7).trim());
        if (session == null || num(session.get("expiresAt")) <= System.currentTimeMillis()) return null;
        return session;
    }

    /** The upload password (header or form field) or a live session token. */
    void requireCredential(HttpExchange ex, String formPassword) {
        String given = header(ex, "X-Norveza-Upload-Password");
        if (given.isEmpty() && formPassword != null) given = formPassword;
        if (given.equals(uploadPassword) && !uploadPassword.isEmpty()) return;
        if (session(ex) != null) return;
        throw new HttpError(401, "Unauthorized: invalid upload password");
    }

    // ---- E1 login, E2 today's deliveries ----

    Object login(Map<String, Object> body) {
        Map<String, Object> user = users.get(str(body.get("userId")));
        if (user == null || !str(body.get("password")).equals(str(user.get("password")))) {
            throw new HttpError(401, "invalid user or password");
        }
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) token.append(String.format("%02x", b));
        long expiresAt = System.currentTimeMillis() + SESSION_MILLIS;
        Map<String, Object> session = new LinkedHashMap<>();
        session.put("userId", user.get("id"));
        session.put("crewKey", user.get("crewKey"));
        session.put("expiresAt", expiresAt);
        sessions.put(token.toString(), session);
        Map<String, Object> shown = new LinkedHashMap<>();
        shown.put("id", user.get("id"));
        shown.put("crewKey", user.get("crewKey"));
        shown.put("name", str(user.get("name")));
        return ok("token", token.toString(), "expiresAt", expiresAt, "user", shown);
    }

    Object dailyDelivery(HttpExchange ex, Map<String, String> query) {
        Map<String, Object> session = session(ex);
        if (session == null) throw new HttpError(401, "Unauthorized: session expired, log in again");
        String date = query.getOrDefault("date", "");
        if (date.isEmpty()) throw new HttpError(400, "missing date");
        String crew = query.getOrDefault("crew", "");
        return ok("record", record(date, crewOf(crew.isEmpty() ? str(session.get("crewKey")) : crew)));
    }

    Map<String, Object> record(String date, String crew) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> stored : day(date, crew).values()) {
            Map<String, Object> check = new LinkedHashMap<>(stored);
            check.put("syncState", "synced");
            Map<String, Object> depot = depotDefaults.get(depotKey(str(check.get("transportDepotName")), str(check.get("transportRoute"))));
            if ("shipping".equals(check.get("mode")) && !truthy(check.get("transportAddressOverrideSet")) && depot != null) {
                check.put("transportAddress", depot.get("address"));
                check.put("transportAddressSource", "transport-depot-default");
                check.put("transportAddressLocked", true);
            }
            Map<String, Object> pref = customerPrefs.get(customerKey(check));
            if (pref != null) {
                check.put("historicalTransportRoute", pref.get("route"));
                check.put("historicalTransportDepotName", pref.get("depotName"));
            }
            list.add(check);
        }
        list.sort(Comparator.comparingLong((Map<String, Object> c) -> num(c.get("updatedAt"))).reversed());
        long updatedAt = 0;
        for (Map<String, Object> check : list) updatedAt = Math.max(updatedAt, num(check.get("serverUpdatedAt")));
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("date", date);
        record.put("crew", crew);
        record.put("crewKey", crew);
        record.put("checks", list);
        record.put("updatedAt", updatedAt);
        record.put("serverTime", System.currentTimeMillis());
        return record;
    }

    // ---- E3 checks: upsert, reset, delete ----

    Object upsertCheck(HttpExchange ex, Map<String, Object> incoming) {
        String key = taskKey(incoming);
        if (key == null) throw new HttpError(400, "missing task key");
        String date = str(incoming.get("date"));
        if (date.isEmpty()) date = LocalDate.now().toString();
        String crew = crewOf(str(incoming.get("crewId")));
        if (crew.isEmpty() && session(ex) != null) crew = crewOf(str(session(ex).get("crewKey")));
        String eventId = str(incoming.get("eventId"));
        if (!eventId.isEmpty() && !processedEvents.add(eventId)) return ok("record", record(date, crew), "duplicate", true);
        String resetId = str(incoming.get("clientResetEventId"));
        if (!resetId.isEmpty() && processedEvents.add(resetId)) reset(date, crew, incoming);

        Map<String, Map<String, Object>> day = day(date, crew);
        Map<String, Object> stored = day.get(key);
        if (stored != null && completed(stored) && !completed(incoming) && !sameDevice(stored, incoming)) {
            return ok("record", record(date, crew), "syncConflict", conflict(stored));
        }
        if (stored == null || num(incoming.get("updatedAt")) >= num(stored.get("updatedAt"))) {
            Map<String, Object> check = new LinkedHashMap<>(incoming);
            if (stored != null) {
                for (String flag : new String[] {"boxPhotoUploaded", "envelopePhotoUploaded", "photoUploaded"}) {
                    if (truthy(stored.get(flag))) check.put(flag, true);
                }
                if (stored.get("photos") != null && check.get("photos") == null) check.put("photos", stored.get("photos"));
            }
            check.put("serverUpdatedAt", now());
            day.put(key, check);
            learn(check);
        }
        return ok("record", record(date, crew));
    }

    Object resetCheck(Map<String, Object> body) {
        String date = str(body.get("date"));
        String crew = crewOf(str(body.get("crewId")));
        String eventId = str(body.get("eventId"));
        if (eventId.isEmpty() || processedEvents.add(eventId)) reset(date, crew, body);
        return ok("record", record(date, crew));
    }

    /** Drops the customer's open (not completed, no exception) checks of that day and mode. */
    void reset(String date, String crew, Map<String, Object> target) {
        String customer = customerKey(target);
        String rut = str(target.get("rut"));
        String mode = str(target.get("mode"));
        day(date, crew).values().removeIf(check -> !completed(check) && !exception(check)
                && (customer.equals(customerKey(check)) || (!rut.isEmpty() && rut.equalsIgnoreCase(str(check.get("rut")))))
                && (mode.isEmpty() || mode.equals(str(check.get("mode")))));
    }

    Object deleteCheck(Map<String, Object> body) {
        String date = str(body.get("date"));
        String batchKey = str(body.get("batchKey")).toUpperCase(Locale.ROOT);
        String rut = str(body.get("rut"));
        for (Map.Entry<String, Map<String, Map<String, Object>>> day : checks.entrySet()) {
            if (!day.getKey().startsWith(date + "|")) continue;
            Map<String, Object> check = day.getValue().get(batchKey);
            if (check != null && (rut.isEmpty() || rut.equalsIgnoreCase(str(check.get("rut"))))) {
                day.getValue().remove(batchKey);
                return ok("record", record(date, day.getKey().substring(date.length() + 1)));
            }
        }
        throw new HttpError(404, "check not found");
    }

    Map<String, Object> conflict(Map<String, Object> stored) {
        Map<String, Object> conflict = new LinkedHashMap<>();
        conflict.put("type", "completed-elsewhere");
        conflict.put("messageZh", "该客户已被另一台手机完成，已自动刷新。");
        conflict.put("messageEs", "Este cliente ya fue completado en otro teléfono; se actualizó automáticamente.");
        conflict.put("check", stored);
        for (String field : new String[] {"company", "rut", "customerKey", "mode", "completedAt"}) conflict.put(field, stored.get(field));
        conflict.put("completedBy", stored.get("deliveryOperator") != null ? stored.get("deliveryOperator") : stored.get("operator"));
        return conflict;
    }

    static boolean sameDevice(Map<String, Object> a, Map<String, Object> b) {
        String deviceA = str(a.get("deviceId"));
        String deviceB = str(b.get("deviceId"));
        if (!deviceA.isEmpty() && !deviceB.isEmpty()) return deviceA.equals(deviceB);
        return str(a.get("operator")).equals(str(b.get("operator")));
    }

    /** What later profile and options answers use: the customer's last mode and depot, the depot's addresses. */
    void learn(Map<String, Object> check) {
        String depotName = str(check.get("transportDepotName"));
        String address = str(check.get("transportAddress"));
        if ("shipping".equals(check.get("mode")) && !depotName.isEmpty() && !address.isEmpty()) {
            AddressUse use = depotAddresses.computeIfAbsent(depotKey(depotName, str(check.get("transportRoute"))), k -> new LinkedHashMap<>())
                    .computeIfAbsent(address, k -> new AddressUse());
            use.count++;
            if (!str(check.get("comuna")).isEmpty()) use.cities.add(str(check.get("comuna")));
        }
    }

    // ---- E4 photos ----

    Object uploadPhoto(HttpExchange ex, String contentType) throws IOException {
        int at = contentType.indexOf("boundary=");
        if (at < 0) throw new HttpError(400, "missing multipart boundary");
        byte[] body = readBody(ex, MAX_IMAGE_BYTES + 256 * 1024);
        Map<String, String> fields = new LinkedHashMap<>();
        byte[] image = Multipart.parse(body, contentType.substring(at + 9).replace("\"", "").trim(), fields);
        requireCredential(ex, fields.get("uploadPassword"));
        if (!"upload".equals(fields.get("action"))) throw new HttpError(400, "unsupported action");
        if (image == null || image.length == 0) throw new HttpError(400, "empty image");
        if (image.length > MAX_IMAGE_BYTES) throw new HttpError(413, "Image is larger than 8MB");
        if (!isImage(image)) throw new HttpError(400, "invalid image");
        String date = fields.getOrDefault("date", "");
        String driver = fields.getOrDefault("driverName", "");
        String fileName = fields.getOrDefault("fileName", "photo.jpg");
        String dedupe = fields.getOrDefault("clientEventId", "") + "|" + date + "|" + driver + "|" + fileName;
        if (!photoKeys.add(dedupe)) return ok("fileName", fileName, "size", image.length, "duplicate", true);

        String folder = safeName(driver.isEmpty() ? fields.getOrDefault("crewId", "unknown") : driver);
        Path file = store.resolve(safeName(date)).resolve(folder).resolve(safeName(fileName));
        Files.createDirectories(file.getParent());
        Files.write(file, image);

        Map<String, Object> reply = ok("fileName", fileName, "size", image.length, "duplicate", false);
        Map<String, Object> check = photoCheck(date, fields);
        if (check != null) {
            String type = "envelope".equals(fields.get("photoType")) ? "envelope" : "box";
            check.put(type + "PhotoUploaded", true);
            if (truthy(check.get("boxPhotoUploaded")) && truthy(check.get("envelopePhotoUploaded"))) check.put("photoUploaded", true);
            List<Object> photos = new ArrayList<>(list(check.get("photos")));
            Map<String, Object> photo = new LinkedHashMap<>();
            photo.put("fileName", fileName);
            photo.put("photoType", type);
            photo.put("size", image.length);
            photo.put("storedPath", file.toString());
            photo.put("receivedAt", now());
            photos.add(photo);
            check.put("photos", photos);
            check.put("serverUpdatedAt", now());
            Map<String, Object> sender = new HashMap<>(fields);
            if (completed(check) && !sameDevice(check, sender)) reply.put("syncConflict", conflict(check));
        }
        return reply;
    }

    /** The check a delivery photo belongs to: by crew and task, else by task on any crew, else by RUT and mode. */
    Map<String, Object> photoCheck(String date, Map<String, String> fields) {
        if (!fields.getOrDefault("note", "").startsWith("delivery-check-photo")) return null;
        String task = fields.getOrDefault("taskId", "").toUpperCase(Locale.ROOT);
        Map<String, Object> found = task.isEmpty() ? null : day(date, crewOf(fields.getOrDefault("crewId", ""))).get(task);
        for (Map.Entry<String, Map<String, Map<String, Object>>> day : checks.entrySet()) {
            if (found != null || !day.getKey().startsWith(date + "|")) continue;
            found = day.getValue().get(task);
            for (Map<String, Object> check : day.getValue().values()) {
                if (found == null && !fields.getOrDefault("rut", "").isEmpty() && fields.get("rut").equalsIgnoreCase(str(check.get("rut")))
                        && fields.getOrDefault("mode", "").equals(str(check.get("mode")))) found = check;
            }
        }
        return found;
    }

    static boolean isImage(byte[] b) {
        boolean jpeg = b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8 && (b[2] & 0xff) == 0xff;
        boolean png = b.length > 8 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
        boolean webp = b.length > 12 && b[0] == 'R' && b[1] == 'I' && b[2] == 'F' && b[3] == 'F'
                && b[8] == 'W' && b[9] == 'E' && b[10] == 'B' && b[11] == 'P';
        return jpeg || png || webp;
    }

    // ---- E5 sticker locations ----

    Object syncStickers(Map<String, Object> body) {
        long now = now();
        long lastSyncAt = num(body.get("lastSyncAt"));
        boolean includeTaken = truthy(body.get("includeTaken"));
        for (Object item : list(body.get("records"))) {
            Map<String, Object> incoming = cast(item);
            String tax = str(incoming.get("taxNo")).trim().toUpperCase(Locale.ROOT);
            String position = str(incoming.get("shelfPosition")).trim().toUpperCase(Locale.ROOT);
            if (tax.isEmpty() || position.isEmpty()) continue;
            Map<String, Object> stored = stickerLocations.get(tax + "|" + position);
            boolean newer = stored == null || num(incoming.get("updatedAt")) >= num(stored.get("updatedAt"))
                    || (num(incoming.get("takenAt")) > 0 && num(stored.get("takenAt")) == 0);
            if (!newer) continue;
            Map<String, Object> record = new LinkedHashMap<>(incoming);
            record.put("taxNo", tax);
            record.put("shelfPosition", position);
            record.remove("clientUpdatedAt");
            if (stored != null) {
                Map<String, Object> before = new LinkedHashMap<>(stored);
                before.remove("serverChangedAt");
                if (before.equals(record)) continue;
            }
            record.put("serverChangedAt", now);
            stickerLocations.put(tax + "|" + position, record);
        }
        Set<String> sent = new HashSet<>();
        for (Object item : list(body.get("events"))) {
            Map<String, Object> event = new LinkedHashMap<>(cast(item));
            String tax = str(event.get("taxNo")).trim().toUpperCase(Locale.ROOT);
            String position = str(event.get("shelfPosition")).trim().toUpperCase(Locale.ROOT);
            String key = str(event.get("syncKey"));
            if (key.isEmpty()) key = tax + "|" + position + "|" + str(event.get("action")) + "|" + num(event.get("eventAt")) + "|" + str(event.get("deviceId"));
            sent.add(key);
            if (stickerEvents.containsKey(key)) continue;
            event.put("syncKey", key);
            event.put("serverReceivedAt", now);
            stickerEvents.put(key, event);
            Map<String, Object> location = stickerLocations.get(tax + "|" + position);
            long eventAt = num(event.get("eventAt"));
            if ("DOWN".equals(event.get("action")) && location != null && num(location.get("takenAt")) == 0
                    && eventAt > num(location.get("updatedAt"))) {
                location.put("takenAt", eventAt);
                location.put("serverChangedAt", now);
            }
        }
        List<Object> records = new ArrayList<>();
        for (Map<String, Object> record : stickerLocations.values()) {
            long takenAt = num(record.get("takenAt"));
            if (num(record.get("serverChangedAt")) > lastSyncAt && (includeTaken || takenAt == 0 || takenAt > lastSyncAt)) records.add(record);
        }
        List<Object> events = new ArrayList<>();
        for (Map<String, Object> event : stickerEvents.values()) {
            if (num(event.get("serverReceivedAt")) > lastSyncAt && !sent.contains(str(event.get("syncKey")))) events.add(event);
        }
        return ok("records", records, "events", events, "serverTime", now);
    }

    // ---- E6..E9 transport ----

    Object savePreference(Map<String, Object> body) {
        String mode = str(body.get("mode"));
        if (!mode.equals("delivery") && !mode.equals("shipping")) throw new HttpError(400, "mode must be delivery or shipping");
        String key = customerKey(body);
        if (key.isEmpty()) throw new HttpError(400, "missing customer");
        Map<String, Object> pref = new LinkedHashMap<>(body);
        pref.put("customerKey", key);
        pref.put("updatedAt", now());
        customerPrefs.put(key, pref);
        String address = str(body.get("address"));
        if (mode.equals("shipping") && !address.isEmpty()) {
            depotAddresses.computeIfAbsent(depotKey(str(body.get("depotName")), str(body.get("route"))), k -> new LinkedHashMap<>())
                    .computeIfAbsent(address, k -> new AddressUse()).count++;
        }
        return ok("preference", pref);
    }

    Object saveDepotDefault(Map<String, Object> body) {
        String depotName = str(body.get("depotName")).trim();
        String route = str(body.get("route")).trim();
        String address = str(body.get("address")).trim();
        if (depotName.isEmpty() && route.isEmpty()) throw new HttpError(400, "missing depot name");
        if (address.isEmpty()) throw new HttpError(400, "missing address");
        if (address.length() > MAX_ADDRESS_LENGTH) throw new HttpError(400, "address longer than 300 characters");
        String key = depotKey(depotName, route);
        Map<String, Object> depot = new LinkedHashMap<>();
        depot.put("route", route);
        depot.put("depotName", depotName);
        depot.put("address", address);
        depot.put("updatedBy", str(body.get("updatedBy")));
        depot.put("updatedAt", now());
        depotDefaults.put(key, depot);
        // The server keeps only this address for the depot.
        Map<String, AddressUse> addresses = depotAddresses.computeIfAbsent(key, k -> new LinkedHashMap<>());
        AddressUse kept = addresses.getOrDefault(address, new AddressUse());
        addresses.clear();
        addresses.put(address, kept);
        return ok("depot", depot);
    }

    Object transportOptions(Map<String, String> query) {
        Map<String, Object> params = new HashMap<>(query);
        String key = customerKey(params);
        Map<String, Object> pref = customerPrefs.get(key);
        Map<String, Object> last = latestCheck(key, "shipping");
        String depotName = first(query.get("depotName"), query.get("depot"), query.get("transportDepotName"));
        String route = first(query.get("route"), query.get("transportRoute"));
        if (depotName.isEmpty() && route.isEmpty() && pref != null) {
            depotName = str(pref.get("depotName"));
            route = str(pref.get("route"));
        }
        if (depotName.isEmpty() && route.isEmpty() && last != null) {
            depotName = str(last.get("transportDepotName"));
            route = str(last.get("transportRoute"));
        }
        String depotKey = depotKey(depotName, route);
        Map<String, Object> depot = depotKey.isEmpty() ? null : depotDefaults.get(depotKey);
        Map<String, AddressUse> uses = depotAddresses.getOrDefault(depotKey, Map.of());
        List<String> ordered = new ArrayList<>();
        if (depot != null) ordered.add(str(depot.get("address")));
        List<Map.Entry<String, AddressUse>> byUse = new ArrayList<>(uses.entrySet());
        byUse.sort((a, b) -> b.getValue().count - a.getValue().count);
        for (Map.Entry<String, AddressUse> use : byUse) ordered.add(use.getKey());
        if (pref != null && !str(pref.get("address")).isEmpty()) ordered.add(str(pref.get("address")));
        List<Object> options = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (String address : ordered) {
            if (address.isBlank() || !seen.add(address.trim().toLowerCase(Locale.ROOT))) continue;
            Map<String, Object> option = new LinkedHashMap<>();
            option.put("address", address);
            option.put("cities", uses.containsKey(address) ? new ArrayList<>(uses.get(address).cities) : List.of());
            options.add(option);
        }
        String selected = depot != null ? str(depot.get("address")) : options.isEmpty() ? "" : str(cast(options.get(0)).get("address"));
        return ok("route", route, "depotName", depotName, "options", options, "selectedAddress", selected,
                "selectedSource", depot != null ? "transport-depot-default" : "history",
                "defaultSaved", depot != null, "needsDepotName", depotName.isEmpty());
    }

    Object transportProfile(Map<String, String> query) {
        String key = customerKey(new HashMap<>(query));
        Map<String, Object> pref = customerPrefs.get(key);
        Map<String, Object> latest = latestCheck(key, null);
        Map<String, Object> shipping = latestCheck(key, "shipping");
        String mode = pref == null ? "" : str(pref.get("mode"));
        String historical = latest == null ? "" : str(latest.get("mode"));
        String route = pref != null ? str(pref.get("route")) : shipping == null ? "" : str(shipping.get("transportRoute"));
        String depotName = pref != null ? str(pref.get("depotName")) : shipping == null ? "" : str(shipping.get("transportDepotName"));
        return ok("customerKey", key, "mode", mode, "historicalMode", historical, "suggestedMode", mode.isEmpty() ? historical : mode,
                "route", route, "depotName", depotName, "source", pref != null ? "preference" : latest != null ? "history" : "none");
    }

    Map<String, Object> latestCheck(String customer, String mode) {
        Map<String, Object> latest = null;
        for (Map<String, Map<String, Object>> day : checks.values()) {
            for (Map<String, Object> check : day.values()) {
                if (customer.isEmpty() || !customer.equals(customerKey(check)) || (mode != null && !mode.equals(check.get("mode")))) continue;
                if (latest == null || num(check.get("updatedAt")) >= num(latest.get("updatedAt"))) latest = check;
            }
        }
        return latest;
    }

    // ---- E10 update ----

    Object appVersion(HttpExchange ex) {
        String file = str(update.get("file"));
        String base = "http://" + header(ex, "Host");
        return ok("versionCode", num(update.get("versionCode")), "versionName", str(update.get("versionName")),
                "fileName", file, "apkUrl", file.isEmpty() ? "" : base + "/downloads/" + file);
    }

    void download(HttpExchange ex, String name) throws IOException {
        Path file = dataDir.resolve("downloads").resolve(safeName(name));
        if (!Files.isRegularFile(file)) {
            send(ex, 404, "application/json; charset=utf-8", Json.write(error("file not found")).getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(file));
    }

    // ---- helpers ----

    Map<String, Map<String, Object>> day(String date, String crew) {
        return checks.computeIfAbsent(date + "|" + crew, k -> new LinkedHashMap<>());
    }

    String crewOf(String crew) {
        String trimmed = crew.trim();
        return crews.getOrDefault(trimmed.toLowerCase(Locale.ROOT), trimmed.toLowerCase(Locale.ROOT));
    }

    static String taskKey(Map<String, Object> check) {
        String id = first(str(check.get("deliveryTaskId")), str(check.get("taskId")), str(check.get("batchKey")));
        if (!id.isEmpty()) return id.toUpperCase(Locale.ROOT);
        String fallback = str(check.get("customerKey")) + "|" + str(check.get("mode")) + "|" + str(check.get("orderId"));
        return fallback.equals("||") ? null : fallback.toUpperCase(Locale.ROOT);
    }

    static String customerKey(Map<String, Object> map) {
        String key = str(map.get("customerKey")).trim();
        if (!key.isEmpty()) return key;
        String rut = str(map.get("rut")).trim();
        if (!rut.isEmpty()) return "RUT:" + rut.toUpperCase(Locale.ROOT);
        return str(map.get("company")).trim().toLowerCase(Locale.ROOT);
    }

    static String depotKey(String depotName, String route) {
        return (depotName.trim().isEmpty() ? route : depotName).trim().toLowerCase(Locale.ROOT);
    }

    static boolean completed(Map<String, ?> check) {
        return truthy(check.get("completed")) || "completed".equals(check.get("status"));
    }

    static boolean exception(Map<String, Object> check) {
        return truthy(check.get("exception")) || "exception".equals(check.get("status"));
    }

    /** Server time in ms, strictly increasing so that "changed since" answers never miss a change. */
    long now() {
        lastNow = Math.max(System.currentTimeMillis(), lastNow + 1);
        return lastNow;
    }

    static String safeName(String name) {
        String safe = name.replaceAll("[^A-Za-z0-9._-]", "_");
        return safe.isEmpty() || safe.startsWith(".") ? "_" + safe : safe;
    }

    static String first(String... values) {
        for (String value : values) if (value != null && !value.trim().isEmpty()) return value.trim();
        return "";
    }

    static String str(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    static long num(Object value) {
        if (value instanceof Number) return ((Number) value).longValue();
        try {
            return value == null ? 0 : Long.parseLong(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static boolean truthy(Object value) {
        return Boolean.TRUE.equals(value) || "true".equals(value);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> cast(Object value) {
        if (!(value instanceof Map)) throw new HttpError(400, "expected a JSON object");
        return (Map<String, Object>) value;
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object value) {
        return value instanceof List ? (List<Object>) value : List.of();
    }

    static Map<String, Object> ok(Object... pairs) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("ok", true);
        for (int i = 0; i + 1 < pairs.length; i += 2) reply.put((String) pairs[i], pairs[i + 1]);
        if (!reply.containsKey("serverTime")) reply.put("serverTime", System.currentTimeMillis());
        return reply;
    }

    static Map<String, Object> error(String message) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("ok", false);
        reply.put("error", message);
        return reply;
    }

    static String header(HttpExchange ex, String name) {
        String value = ex.getRequestHeaders().getFirst(name);
        return value == null ? "" : value.trim();
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> query = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    static byte[] readBody(HttpExchange ex, int limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[64 * 1024];
        try (InputStream in = ex.getRequestBody()) {
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                if (out.size() > limit) throw new HttpError(413, "Image is larger than 8MB");
            }
        }
        return out.toByteArray();
    }

    static Map<String, Object> jsonBody(HttpExchange ex) throws IOException {
        String text = new String(readBody(ex, 8 * 1024 * 1024), StandardCharsets.UTF_8);
        try {
            return cast(Json.parse(text));
        } catch (IllegalArgumentException e) {
            throw new HttpError(400, "invalid JSON: " + e.getMessage());
        }
    }

    static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** multipart/form-data: text fields into the map, the bytes of the "image" part returned. */
    static final class Multipart {
        static byte[] parse(byte[] body, String boundary, Map<String, String> fields) {
            byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            byte[] image = null;
            int at = indexOf(body, delimiter, 0);
            while (at >= 0) {
                int start = at + delimiter.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
                int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                int next = indexOf(body, delimiter, headersEnd < 0 ? start : headersEnd);
                if (headersEnd < 0 || next < 0) throw new HttpError(400, "malformed multipart body");
                String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
                byte[] content = Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, next - 2));
                String name = attribute(headers, "name");
                if (headers.contains("filename=")) {
                    if ("image".equals(name)) image = content;
                } else if (name != null) {
                    fields.put(name, new String(content, StandardCharsets.UTF_8));
                }
                at = next;
            }
            return image;
        }

        static String attribute(String headers, String key) {
            int at = headers.indexOf("; " + key + "=\"");
            if (at < 0) return null;
            int start = at + key.length() + 4;
            return headers.substring(start, headers.indexOf('"', start));
        }

        static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
                return i;
            }
            return -1;
        }
    }

    /** Just enough JSON: objects keep their order, whole numbers are longs. */
    static final class Json {
        final String s;
        int i;

        Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.space();
            if (json.i != text.length()) throw new IllegalArgumentException("trailing text at " + json.i);
            return value;
        }

        void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        Object value() {
            space();
            if (i >= s.length()) throw new IllegalArgumentException("unexpected end");
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                space();
                if (s.charAt(i) == '}') {
                    i++;
                    return map;
                }
                while (true) {
                    space();
                    String key = string();
                    space();
                    expect(':');
                    map.put(key, value());
                    space();
                    if (s.charAt(i) == ',') {
                        i++;
                        continue;
                    }
                    expect('}');
                    return map;
                }
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                space();
                if (s.charAt(i) == ']') {
                    i++;
                    return list;
                }
                while (true) {
                    list.add(value());
                    space();
                    if (s.charAt(i) == ',') {
                        i++;
                        continue;
                    }
                    expect(']');
                    return list;
                }
            }
            if (c == '"') return string();
            if (s.startsWith("true", i)) {
                i += 4;
                return true;
            }
            if (s.startsWith("false", i)) {
                i += 5;
                return false;
            }
            if (s.startsWith("null", i)) {
                i += 4;
                return null;
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String number = s.substring(start, i);
            if (number.isEmpty()) throw new IllegalArgumentException("unexpected '" + c + "' at " + start);
            if (number.matches("-?\\d+") && number.length() < 19) return Long.parseLong(number);
            return Double.parseDouble(number);
        }

        void expect(char c) {
            if (i >= s.length() || s.charAt(i) != c) throw new IllegalArgumentException("expected '" + c + "' at " + i);
            i++;
        }

        String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            while (true) {
                if (i >= s.length()) throw new IllegalArgumentException("unterminated string");
                char c = s.charAt(i++);
                if (c == '"') return out.toString();
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': out.append('\n'); break;
                    case 't': out.append('\t'); break;
                    case 'r': out.append('\r'); break;
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'u': out.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: out.append(e);
                }
            }
        }

        static String write(Object value) {
            StringBuilder out = new StringBuilder();
            write(value, out);
            return out.toString();
        }

        static void write(Object value, StringBuilder out) {
            if (value == null || value instanceof Boolean || value instanceof Number) {
                out.append(value);
            } else if (value instanceof Map) {
                out.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    if (!first) out.append(',');
                    first = false;
                    write(String.valueOf(entry.getKey()), out);
                    out.append(':');
                    write(entry.getValue(), out);
                }
                out.append('}');
            } else if (value instanceof List) {
                out.append('[');
                for (int k = 0; k < ((List<?>) value).size(); k++) {
                    if (k > 0) out.append(',');
                    write(((List<?>) value).get(k), out);
                }
                out.append(']');
            } else {
                out.append('"');
                for (char c : String.valueOf(value).toCharArray()) {
                    if (c == '"' || c == '\\') out.append('\\').append(c);
                    else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                    else out.append(c);
                }
                out.append('"');
            }
        }
    }
}
