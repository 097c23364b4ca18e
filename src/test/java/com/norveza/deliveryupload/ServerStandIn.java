package com.norveza.deliveryupload;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** The company's server stand-in (stubs/server), started by a test on a free loopback port. */
public final class ServerStandIn implements AutoCloseable {
    public static final String UPLOAD_PASSWORD = "subida-test";
    public static final String TOMAS_PASSWORD = "clave-tomas";

    private final Process process;
    public final String url;

    private ServerStandIn(Process process, String url) {
        this.process = process;
        this.url = url;
    }

    /** A day with several customers of tomas's crew, in both modes. */
    public static String sampleData() {
        return "{\"uploadPassword\":\"" + UPLOAD_PASSWORD + "\",\"users\":["
                + "{\"id\":\"tomas\",\"name\":\"Tomas\",\"password\":\"" + TOMAS_PASSWORD + "\",\"crewKey\":\"tomas-arroyo\"},"
                + "{\"id\":\"ramiro\",\"name\":\"Ramiro\",\"password\":\"clave-ramiro\",\"crewKey\":\"ramiro\"}],"
                + "\"deliveries\":{\"today\":{\"tomas-arroyo\":["
                + "{\"deliveryTaskId\":\"T-1\",\"orderId\":\"O-1\",\"rut\":\"76086428-5\",\"customerKey\":\"RUT:76086428-5\",\"company\":\"FERRETERIA ANDES\",\"mode\":\"delivery\",\"totalBox\":3,\"scannedBoxes\":[],\"status\":\"pending\",\"updatedAt\":100},"
                + "{\"deliveryTaskId\":\"T-2\",\"orderId\":\"O-2\",\"rut\":\"96790240-3\",\"customerKey\":\"RUT:96790240-3\",\"company\":\"COMERCIAL SUR\",\"mode\":\"shipping\",\"totalBox\":2,\"scannedBoxes\":[],\"status\":\"pending\",\"updatedAt\":200}"
                + "],\"ramiro\":[]}}}";
    }

    public static ServerStandIn start(String data) throws IOException {
        Path dir = Files.createTempDirectory("server-stand-in");
        Path dataFile = dir.resolve("data.json");
        Files.writeString(dataFile, data);
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process process = new ProcessBuilder(java, "../stubs/server/DeliveryServer.java", "--port", "0",
                "--data", dataFile.toString(), "--store", dir.resolve("store").toString())
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String line = out.readLine();
        if (line == null || !line.startsWith("listening on ")) {
            process.destroyForcibly();
            throw new IOException("server stand-in did not start: " + line);
        }
        return new ServerStandIn(process, line.substring("listening on ".length()));
    }

    @Override
    public void close() {
        process.destroyForcibly();
    }
}
