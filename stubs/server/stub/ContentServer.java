/*
 * Stand-in for the servers the app talks to, which cannot be had here: the content server
 * (files.example, editor.example) and the Google directions service. One small HTTP server on
 * 127.0.0.1 that computes every answer from the files of one folder and from the request:
 * - getxmlversion.aspx reqXml=<guide id>: "<newest n of the files <id>_vr_<n>.xml>;<its size>"
 *   (a plain file name such as guides.xml: "0;<its size>")
 * - downloadxml.aspx, download.aspx, downloadImage.aspx reqFile=<name> downloadFrom=<offset>: the
 *   file from that offset
 * - getfilesize.aspx reqFile=<name>: the file's size
 * - maps/api/directions/json?origin=<lat>N,<lon>E&destination=...&mode=walking|driving: a straight
 *   route between the two places, with its great-circle length (in metres below a kilometre, as
 *   "850 m"); walks are found up to 50 km, drives up to 1000 km, longer ones have no route.
 * Unknown files answer 404 with an empty body. The last Authorization header of a form request is
 * kept for the tests. Files go out at about 200 KB/s, as over a mobile network, so that a
 * download takes a while.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContentServer {

    private static final double EARTH_RADIUS_KM = 6371.0;
    private static final double LONGEST_WALK_KM = 50;
    private static final double LONGEST_DRIVE_KM = 1000;
    private static final int CHUNK_BYTES = 8192;
    private static final long CHUNK_MILLIS = 40;

    private final File folder;
    private final HttpServer server;
    private volatile String lastAuthorization;

    public ContentServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        HttpHandler download = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> form = readForm(exchange);
                File file = find(form.get("reqFile"));
                String from = form.get("downloadFrom");
                sendFile(exchange, file, from == null ? 0 : Long.parseLong(from));
            }
        };
        server.createContext("/downloadxml.aspx", download);
        server.createContext("/download.aspx", download);
        server.createContext("/downloadImage.aspx", download);
        server.createContext("/getxmlversion.aspx", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                sendText(exchange, newestVersion(readForm(exchange).get("reqXml")));
            }
        });
        server.createContext("/getfilesize.aspx", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                File file = find(readForm(exchange).get("reqFile"));
                sendText(exchange, file == null ? null : Long.toString(file.length()));
            }
        });
        server.createContext("/maps/api/directions/json", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                sendText(exchange, directions(parseForm(exchange.getRequestURI().getRawQuery())));
            }
        });
    }

    public void start() {
        server.start();
    }

    /** The Authorization header of the last form request, or null when it had none. */
    public String lastAuthorization() {
        return lastAuthorization;
    }

    public void stop() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    /** A file directly in the folder, or null. */
    private File find(String name) {
        if (name == null || name.contains("/") || name.contains("\\")) {
            return null;
        }
        File file = new File(folder, name);
        return file.isFile() ? file : null;
    }

    private String newestVersion(String guideId) {
        if (guideId == null) {
            return null;
        }
        Pattern pattern = Pattern.compile(Pattern.quote(guideId) + "_vr_(\\d+)\\.xml");
        int newest = -1;
        File newestFile = null;
        for (String name : folder.list()) {
            Matcher matcher = pattern.matcher(name);
            if (matcher.matches() && Integer.parseInt(matcher.group(1)) > newest) {
                newest = Integer.parseInt(matcher.group(1));
                newestFile = new File(folder, name);
            }
        }
        if (newestFile == null) {
            File plain = find(guideId);
            return plain == null ? null : "0;" + plain.length();
        }
        return newest + ";" + newestFile.length();
    }

    private static String directions(Map<String, String> query) {
        double[] origin = parsePlace(query.get("origin"));
        double[] destination = parsePlace(query.get("destination"));
        double km = greatCircleKm(origin, destination);
        double longest = "walking".equals(query.get("mode")) ? LONGEST_WALK_KM : LONGEST_DRIVE_KM;
        if (km > longest) {
            return "{\"status\":\"ZERO_RESULTS\",\"routes\":[]}";
        }
        String polyline = encodePolyline(new double[][] { origin, destination });
        // Legs here have no duration, unlike the real directions service.
        return "{\"status\":\"OK\",\"routes\":[{\"overview_polyline\":{\"points\":\"" + polyline.replace("\\", "\\\\")
                + "\"},\"legs\":[{\"distance\":{\"text\":\"" + (km < 1 ? Math.round(km * 1000) + " m" : String.format(Locale.US, "%,.1f km", km)) + "\",\"value\":"
                + Math.round(km * 1000) + "}}]}]}";
    }

    /** "49.19N,16.6E" as {lat, lon}; the sign of the number gives the hemisphere. */
    private static double[] parsePlace(String place) {
        String[] parts = place.split(",");
        return new double[] { Double.parseDouble(parts[0].substring(0, parts[0].length() - 1)),
                Double.parseDouble(parts[1].substring(0, parts[1].length() - 1)) };
    }

    private static double greatCircleKm(double[] from, double[] to) {
        double dLat = Math.toRadians(to[0] - from[0]);
        double dLon = Math.toRadians(to[1] - from[1]);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(from[0])) * Math.cos(Math.toRadians(to[0])) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.sqrt(a));
    }

    /** The encoded-polyline format: deltas in 1e-5 degrees, 5-bit chunks offset by 63. */
    private static String encodePolyline(double[][] points) {
        StringBuilder result = new StringBuilder();
        long lastLat = 0, lastLon = 0;
        for (double[] point : points) {
            long lat = Math.round(point[0] * 1e5);
            long lon = Math.round(point[1] * 1e5);
            encodeValue(lat - lastLat, result);
            encodeValue(lon - lastLon, result);
            lastLat = lat;
            lastLon = lon;
        }
        return result.toString();
    }

    private static void encodeValue(long value, StringBuilder result) {
        long rest = value < 0 ? ~(value << 1) : value << 1;
        while (rest >= 0x20) {
            result.append((char) ((0x20 | (rest & 0x1f)) + 63));
            rest >>= 5;
        }
        result.append((char) (rest + 63));
    }

    private Map<String, String> readForm(HttpExchange exchange) throws IOException {
        lastAuthorization = exchange.getRequestHeaders().getFirst("Authorization");
        InputStream body = exchange.getRequestBody();
        return parseForm(new String(body.readAllBytes(), StandardCharsets.UTF_8));
    }

    private static Map<String, String> parseForm(String encoded) {
        Map<String, String> form = new HashMap<String, String>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return form;
    }

    private static void sendText(HttpExchange exchange, String text) throws IOException {
        if (text == null) {
            sendNotFound(exchange);
            return;
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream os = exchange.getResponseBody();
        os.write(bytes);
        os.close();
    }

    private static void sendFile(HttpExchange exchange, File file, long from) throws IOException {
        if (file == null || from > file.length()) {
            sendNotFound(exchange);
            return;
        }
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        try {
            long length = file.length() - from;
            exchange.sendResponseHeaders(200, length == 0 ? -1 : length);
            raf.seek(from);
            OutputStream os = exchange.getResponseBody();
            byte[] buffer = new byte[CHUNK_BYTES];
            int read;
            while ((read = raf.read(buffer)) != -1) {
                os.write(buffer, 0, read);
                os.flush();
                try {
                    Thread.sleep(CHUNK_MILLIS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            os.close();
        } finally {
            raf.close();
        }
    }

    private static void sendNotFound(HttpExchange exchange) throws IOException {
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
    }
}
