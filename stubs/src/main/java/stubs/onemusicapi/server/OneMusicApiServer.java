/*
 * Stand-in for the OneMusicAPI web service, which can't be had: a small local server answering
 * release queries (API 20140925) from a data file of albums, and serving their cover images.
 *
 * Start: java -cp <gson jar> stubs/src/main/java/stubs/onemusicapi/server/OneMusicApiServer.java [port] [data dir]
 * (port 8711 and data dir stubs/onemusicapi by default; the data dir holds albums.json and images/).
 */
package stubs.onemusicapi.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class OneMusicApiServer {
    private final HttpServer server;
    private final File dataDir;
    private final JsonArray albums;

    public OneMusicApiServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        this.albums = JsonParser.parseString(new String(Files.readAllBytes(new File(dataDir, "albums.json").toPath()),
                StandardCharsets.UTF_8)).getAsJsonArray();
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/20140925/release", this::release);
        server.createContext("/image/", this::image);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8711;
        File dataDir = new File(args.length > 1 ? args[1] : "stubs/onemusicapi");
        OneMusicApiServer s = new OneMusicApiServer(port, dataDir);
        s.start();
        System.out.println("OneMusicAPI replacement listening on http://127.0.0.1:" + s.getPort() + " with " + s.albums.size() + " albums");
    }

    private void release(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = parse(body);
        double minCertainty = params.containsKey("minCertainty") ? Double.parseDouble(params.get("minCertainty")) : 0;
        int maxCount = params.containsKey("maxResultCount") ? Integer.parseInt(params.get("maxResultCount")) : Integer.MAX_VALUE;
        Set<String> inc = new HashSet<>(List.of(params.getOrDefault("inc", "").split(",")));
        String base = "http://" + ex.getRequestHeaders().getFirst("Host");

        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : albums) {
            JsonObject album = e.getAsJsonObject();
            JsonObject trackMatches = new JsonObject();
            double score = params.containsKey("title") ? tagScore(album, params) : fingerprintScore(album, params, trackMatches);
            if (score >= minCertainty && score > 0) {
                found.add(toRelease(album, score, inc, params, base, trackMatches));
            }
        }
        found.sort((a, b) -> Double.compare(b.get("score").getAsDouble(), a.get("score").getAsDouble()));
        JsonArray result = new JsonArray();
        found.stream().limit(maxCount).forEach(result::add);
        send(ex, 200, "application/json", new Gson().toJson(result).getBytes(StandardCharsets.UTF_8));
    }

    /** Title and artist similarity, plus the share of the query's track names that the album has */
    private static double tagScore(JsonObject album, Map<String, String> params) {
        double title = similarity(params.get("title"), album.get("title").getAsString());
        double artist = similarity(params.getOrDefault("artist", ""), album.get("artist").getAsString());
        Set<String> names = new HashSet<>();
        for (JsonElement t : album.getAsJsonArray("tracks")) {
            names.add(normalise(t.getAsJsonObject().get("title").getAsString()));
        }
        int asked = 0, known = 0;
        for (Map.Entry<String, String> p : params.entrySet()) {
            if (p.getKey().startsWith("track.") && p.getKey().endsWith(".name")) {
                asked++;
                if (names.contains(normalise(p.getValue()))) known++;
            }
        }
        return asked == 0 ? (title + artist) / 2 : 0.4 * title + 0.3 * artist + 0.3 * known / asked;
    }

    /**
     * The share of the query's fingerprints that match one of the album's tracks (by fingerprint
     * prefix, and duration within 2 seconds); each match is noted against the query's track key.
     */
    private static double fingerprintScore(JsonObject album, Map<String, String> params, JsonObject trackMatches) {
        int asked = 0, matched = 0;
        for (Map.Entry<String, String> p : params.entrySet()) {
            if (!(p.getKey().startsWith("track.") && p.getKey().endsWith(".fingerprint"))) continue;
            asked++;
            String key = p.getKey().substring("track.".length(), p.getKey().length() - ".fingerprint".length());
            String duration = params.get("track." + key + ".duration");
            for (JsonElement t : album.getAsJsonArray("tracks")) {
                JsonObject track = t.getAsJsonObject();
                if (!track.has("fingerprint")) continue;
                String fp = track.get("fingerprint").getAsString();
                boolean samePrint = fp.startsWith(p.getValue()) || p.getValue().startsWith(fp);
                boolean sameLength = duration == null || !track.has("duration")
                        || Math.abs(Double.parseDouble(duration) - track.get("duration").getAsDouble()) <= 2;
                if (samePrint && sameLength) {
                    matched++;
                    trackMatches.addProperty(track.get("number").getAsString(), key);
                    break;
                }
            }
        }
        return asked == 0 ? 0 : (double) matched / asked;
    }

    private JsonObject toRelease(JsonObject album, double score, Set<String> inc, Map<String, String> params, String base,
                                 JsonObject trackMatches) {
        JsonObject r = new JsonObject();
        r.addProperty("title", album.get("title").getAsString());
        r.addProperty("artist", album.get("artist").getAsString());
        if (album.has("year")) r.add("year", album.get("year"));
        if (album.has("genres")) r.add("genres", album.get("genres"));
        r.addProperty("score", score);
        if (inc.contains("images") && album.has("images")) {
            JsonArray images = new JsonArray();
            for (JsonElement i : album.getAsJsonArray("images")) {
                JsonObject image = i.getAsJsonObject();
                int w = image.get("width").getAsInt(), h = image.get("height").getAsInt();
                if (w < intParam(params, "minImageWidth", 0) || h < intParam(params, "minImageHeight", 0)
                        || w > intParam(params, "maxImageWidth", Integer.MAX_VALUE) || h > intParam(params, "maxImageHeight", Integer.MAX_VALUE)) {
                    continue;
                }
                JsonObject out = new JsonObject();
                out.addProperty("url", base + "/image/" + image.get("file").getAsString());
                out.addProperty("width", w);
                out.addProperty("height", h);
                images.add(out);
            }
            r.add("images", images);
        }
        JsonArray tracks = new JsonArray();
        for (JsonElement t : album.getAsJsonArray("tracks")) {
            JsonObject track = t.getAsJsonObject();
            JsonObject out = new JsonObject();
            out.addProperty("title", track.get("title").getAsString());
            out.addProperty("artist", track.has("artist") ? track.get("artist").getAsString() : album.get("artist").getAsString());
            out.addProperty("number", track.get("number").getAsString());
            if (inc.contains("trackmatches") && trackMatches.has(track.get("number").getAsString())) {
                JsonObject match = new JsonObject();
                String key = trackMatches.get(track.get("number").getAsString()).getAsString();
                int dot = key.indexOf('.');
                if (dot > 0) {
                    match.addProperty("mediumNumber", key.substring(0, dot));
                    match.addProperty("trackNumber", key.substring(dot + 1));
                } else {
                    match.addProperty("trackNumber", key);
                }
                out.add("match", match);
            }
            tracks.add(out);
        }
        JsonObject medium = new JsonObject();
        medium.addProperty("position", "1");
        medium.addProperty("totalDiscs", "1");
        medium.add("tracks", tracks);
        JsonArray media = new JsonArray();
        media.add(medium);
        r.add("media", media);
        return r;
    }

    private void image(HttpExchange ex) throws IOException {
        String name = new File(ex.getRequestURI().getPath()).getName();
        File f = new File(new File(dataDir, "images"), name);
        if (!f.isFile()) {
            send(ex, 404, "text/plain", ("No image " + name).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = name.toLowerCase(Locale.ROOT).endsWith(".png") ? "image/png" : "image/jpeg";
        send(ex, 200, type, Files.readAllBytes(f.toPath()));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] content) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, content.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(content);
        }
    }

    private static int intParam(Map<String, String> params, String name, int otherwise) {
        return params.containsKey(name) ? Integer.parseInt(params.get(name)) : otherwise;
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static String normalise(String s) {
        return s.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }

    /** 1 for equal names, else the share of words in common */
    private static double similarity(String a, String b) {
        String na = normalise(a), nb = normalise(b);
        if (na.equals(nb)) return 1;
        Set<String> wa = new HashSet<>(List.of(na.split(" "))), wb = new HashSet<>(List.of(nb.split(" ")));
        Set<String> common = new HashSet<>(wa);
        common.retainAll(wb);
        Set<String> all = new HashSet<>(wa);
        all.addAll(wb);
        return all.isEmpty() ? 0 : (double) common.size() / all.size();
    }
}
