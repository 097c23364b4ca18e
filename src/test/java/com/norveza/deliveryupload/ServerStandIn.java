/*
 * Runs the server program as a separate Java process for tests and talks to it over HTTP. start
 * writes the day's data into a fresh temporary directory, launches the server on a port it picks
 * itself, and learns the base URL from the server's first output line. call then sends requests as
 * an outside client, and the other helpers build on it to log in, read a crew's day or store a
 * check as another phone would. close kills the process, so every started instance must be closed,
 * which the tests do in their teardown.
 */
package com.norveza.deliveryupload;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;

/** The company's server stand-in (stubs/server), started by a test on a free loopback port. */
public final class ServerStandIn implements AutoCloseable {
    /**
     * Sent by call on every request in the upload-password header; sampleData writes the same
     * constant into the server's data, so the two always agree.
     */
    public static final String UPLOAD_PASSWORD = "subida-test";
    /**
     * Matches the password of the first user in sampleData, which tomasDay uses to log in.
     */
    public static final String TOMAS_PASSWORD = "clave-tomas";

    private final Process process;
    public final String url;
    /** Where the server keeps the photos it receives. */
    public final Path store;

    private ServerStandIn(Process process, String url, Path store) {
        this.process = process;
        this.url = url;
        this.store = store;
    }

    /** A day with several customers of tomas's crew, in both modes, and one of ramiro's. */
    public static String sampleData() {
        // Users map to crews through crewKey, and deliveries are keyed first by the day, here the
        // word today, then by crew key. The first crew gets T-1 in delivery mode with 3 boxes and
        // coordinates and T-2 in shipping mode with 2 boxes; the second crew gets only T-9. The
        // string ends in three closing braces, which the update test relies on when it splices a
        // key in before the last one.
        return "{\"uploadPassword\":\"" + UPLOAD_PASSWORD + "\",\"users\":["
                + "{\"id\":\"tomas\",\"name\":\"Tomas\",\"password\":\"" + TOMAS_PASSWORD + "\",\"crewKey\":\"tomas-arroyo\"},"
                + "{\"id\":\"ramiro\",\"name\":\"Ramiro\",\"password\":\"clave-ramiro\",\"crewKey\":\"ramiro\"}],"
                + "\"deliveries\":{\"today\":{\"tomas-arroyo\":["
                + "{\"deliveryTaskId\":\"T-1\",\"orderId\":\"O-1\",\"rut\":\"76086428-5\",\"customerKey\":\"RUT:76086428-5\",\"company\":\"FERRETERIA ANDES\",\"address\":\"Av. Providencia 1234\",\"comuna\":\"Providencia\",\"latitude\":-33.4263,\"longitude\":-70.617,\"mode\":\"delivery\",\"totalBox\":3,\"scannedBoxes\":[],\"status\":\"pending\",\"updatedAt\":100},"
                + "{\"deliveryTaskId\":\"T-2\",\"orderId\":\"O-2\",\"rut\":\"96790240-3\",\"customerKey\":\"RUT:96790240-3\",\"company\":\"COMERCIAL SUR\",\"mode\":\"shipping\",\"totalBox\":2,\"scannedBoxes\":[],\"status\":\"pending\",\"updatedAt\":200}"
                + "],\"ramiro\":[{\"deliveryTaskId\":\"T-9\",\"orderId\":\"O-9\",\"rut\":\"77654321-8\",\"customerKey\":\"RUT:77654321-8\",\"company\":\"CARNICERIA EL TORO\",\"mode\":\"delivery\",\"totalBox\":3,\"scannedBoxes\":[],\"status\":\"pending\",\"updatedAt\":300}]}}}";
    }

    public static ServerStandIn start(String data) throws IOException {
        return start(data, null, null);
    }

    /** With a file the server offers for download, as its update. */
    public static ServerStandIn start(String data, String download, byte[] bytes) throws IOException {
        // Each start gets its own temporary directory, so the data, downloads and stored photos of
        // one test never reach another.
        Path dir = Files.createTempDirectory("server-stand-in");
        if (download != null) {
            Files.createDirectories(dir.resolve("downloads"));
            Files.write(dir.resolve("downloads").resolve(download), bytes);
        }
        Path dataFile = dir.resolve("data.json");
        Files.writeString(dataFile, data);
        // Runs the java binary of the JVM that runs the tests on the server source file, whose
        // relative path is resolved against the working directory; port 0 lets the server choose a
        // free port.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process process = new ProcessBuilder(java, "../stubs/server/DeliveryServer.java", "--port", "0",
                "--data", dataFile.toString(), "--store", dir.resolve("store").toString())
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Only the first stdout line is read; the text after the "listening on " prefix becomes
        // url.
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String line = out.readLine();
        // A null line means the process ended before printing. Either failure kills the process,
        // so no server is left running, and the exception reports the line that was seen.
        if (line == null || !line.startsWith("listening on ")) {
            process.destroyForcibly();
            throw new IOException("server stand-in did not start: " + line);
        }
        return new ServerStandIn(process, line.substring("listening on ".length()), dir.resolve("store"));
    }

    /** Today's record of tomas's crew as the server holds it. */
    public JSONObject tomasDay() throws Exception {
        // Logs in as the first user to get a bearer token, then asks for that user's crew record
        // for the date given by LocalDate.now.
        JSONObject login = call("POST", "/api/delivery-user-login", "", "{\"userId\":\"tomas\",\"password\":\"" + TOMAS_PASSWORD + "\"}");
        return call("GET", "/api/mobile-daily-delivery?date=" + java.time.LocalDate.now() + "&crew=tomas-arroyo",
                login.getString("token"), null).getJSONObject("record");
    }

    /** The server's check of a task in tomas's day, or null. */
    public JSONObject tomasCheck(String taskId) throws Exception {
        // Searches the record's checks linearly; optString yields an empty string for a check
        // without deliveryTaskId, and that never equals a task id.
        JSONArray checks = tomasDay().getJSONArray("checks");
        for (int i = 0; i < checks.length(); i++) {
            if (taskId.equals(checks.getJSONObject(i).optString("deliveryTaskId"))) return checks.getJSONObject(i);
        }
        return null;
    }

    /** Another phone of tomas's crew checks boxes 1 and 2 of FERRETERIA ANDES on the server. */
    public void checkTwoBoxesOnAnotherPhone() throws Exception {
        checkOnAnotherPhone("T-1", "76086428-5", "FERRETERIA ANDES", 3, "[1,2]");
    }

    /** Another phone of tomas's crew stores today's delivery check of a customer on the server. */
    public void checkOnAnotherPhone(String taskId, String rut, String company, int totalBox, String scannedBoxes) throws Exception {
        // The JSON is spliced from strings without escaping, so the arguments must hold no quotes,
        // and scannedBoxes goes in raw as a JSON array such as [1,2]. The date comes from
        // MainActivity.todayDate, and the request carries only the upload password, with no token.
        String check = "{\"deliveryTaskId\":\"" + taskId + "\",\"crewId\":\"tomas-arroyo\",\"date\":\"" + MainActivity.todayDate()
                + "\",\"mode\":\"delivery\",\"rut\":\"" + rut + "\",\"customerKey\":\"RUT:" + rut + "\","
                + "\"company\":\"" + company + "\",\"totalBox\":" + totalBox + ",\"scannedBoxes\":" + scannedBoxes + ",\"updatedAt\":500}";
        org.junit.Assert.assertTrue(call("POST", "/api/daily-delivery-images", "", check).getBoolean("ok"));
    }

    /** One request to the stand-in, as an outside client: with the upload password, or a token. */
    public JSONObject call(String method, String path, String token, String body) throws IOException, org.json.JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-Norveza-Upload-Password", UPLOAD_PASSWORD);
        // An empty token means no Authorization header is sent; token must not be null, because
        // its length is read.
        if (token.length() > 0) connection.setRequestProperty("Authorization", "Bearer " + token);
        // A null body sends nothing, as for GET; otherwise the body is written as UTF-8 before the
        // response code is read.
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = connection.getResponseCode();
        // Responses with code 400 or higher are read from the error stream and still parsed as
        // JSON, so a refused request returns the server's error object instead of throwing; a body
        // that is not JSON throws JSONException.
        try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Override
    public void close() {
        // Kills the process without waiting for it to end; the temporary directory is left in
        // place.
        process.destroyForcibly();
    }
}
