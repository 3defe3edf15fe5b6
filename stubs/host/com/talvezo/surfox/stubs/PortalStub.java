package com.talvezo.surfox.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the portal server the app talks to, used by the tests and the README's start
 * command. It is not the real server: it replaces it with the few paths the app's request classes
 * call, keeps everything in memory and starts from the seed file portal-seed.json (stubs/data).
 * <p>
 * Every request needs HTTP Basic credentials of a known user (else 401) and a "Surfox-API/n" tag
 * in the User-Agent with n at least {@link #API_VERSION} (else 426). Each stored item is stamped
 * with the time of its last change; a sync from a timestamp serves what changed after it.
 */
public class PortalStub {

    /** The API version the app sends; older ones are refused. */
    public static final int API_VERSION = 2;

    private static final Pattern API_TAG = Pattern.compile("Surfox-API/(\\d+)");
    private static final Color[] COLORS = {new Color(0x3366AA), new Color(0xAA6633), new Color(0x33AA66),
            new Color(0x8844AA), new Color(0xAAAA33)};

    private final int mPort;
    private HttpServer mServer;
    private volatile boolean mDown;
    private volatile boolean mRefuseUploads;
    private volatile int mApiVersion = API_VERSION;
    private long mLastStamp;

    private final Map<String, String> mUsers = new HashMap<>();
    private final JsonArray mAccounts;
    /** Entity name to (id to stored item); the key order is the order a sync applies them in. */
    private final Map<String, Map<String, Stored>> mEntities = new LinkedHashMap<>();
    private final Map<String, byte[]> mImages = new HashMap<>();
    private final List<JsonObject> mNotifications = new ArrayList<>();
    /** "entity-id" of each item received by upload, once per time it was sent. */
    private final List<String> mReceived = new ArrayList<>();

    private static class Stored {
        JsonObject json;
        long stamp;
    }

    public PortalStub(int port) {
        mPort = port;
        InputStream in = PortalStub.class.getResourceAsStream("/portal-seed.json");
        JsonObject seed = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement user : seed.getAsJsonArray("users")) {
            mUsers.put(user.getAsJsonObject().get("name").getAsString(), user.getAsJsonObject().get("password").getAsString());
        }
        mAccounts = seed.getAsJsonArray("accounts");
        int n = 0;
        for (Map.Entry<String, JsonElement> entity : seed.getAsJsonObject("entities").entrySet()) {
            mEntities.put(entity.getKey(), new LinkedHashMap<String, Stored>());
            for (JsonElement item : entity.getValue().getAsJsonArray()) {
                JsonObject json = item.getAsJsonObject();
                put(entity.getKey(), json);
                if (json.has("imageURL")) {
                    // Solid colour pictures, as large as the item says (project images) or small.
                    int width = json.has("width") ? json.get("width").getAsInt() : 300;
                    int height = json.has("height") ? json.get("height").getAsInt() : 200;
                    mImages.put(json.get("id").getAsString(), solidJpeg(width, height, COLORS[n++ % COLORS.length]));
                }
            }
        }
    }

    public static void main(String[] args) throws IOException {
        PortalStub stub = new PortalStub(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        stub.start();
        System.out.println(stub.getBaseUrl());
    }

    public void start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), mPort), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** While down, every request is answered 503. */
    public void setDown(boolean down) {
        mDown = down;
    }

    /** While set, uploads of synced items are answered 500. */
    public void setRefuseUploads(boolean refuse) {
        mRefuseUploads = refuse;
    }

    /** Refuses API versions older than the given one from now on, as a portal with a newer API. */
    public void setApiVersion(int version) {
        mApiVersion = version;
    }

    public synchronized void addUser(String name, String password) {
        mUsers.put(name, password);
    }

    /** Changes an item's status (e.g. DELETED) and stamps it, so the next sync serves it. */
    public synchronized void setStatus(String entity, String id, String status) {
        Stored stored = mEntities.get(entity).get(id);
        stored.json.addProperty("status", status);
        stored.stamp = tick();
    }

    /** Copies of the stored items of an entity, seeded and received. */
    public synchronized List<JsonObject> items(String entity) {
        List<JsonObject> result = new ArrayList<>();
        for (Stored stored : mEntities.get(entity).values()) {
            result.add(stored.json.deepCopy());
        }
        return result;
    }

    /** "entity-id" of each item received by upload, in order, repeats included. */
    public synchronized List<String> received() {
        return new ArrayList<>(mReceived);
    }

    /** The bodies of the notification requests received. */
    public synchronized List<JsonObject> notifications() {
        return new ArrayList<>(mNotifications);
    }

    /** The image bytes kept for an item id, or null. */
    public synchronized byte[] image(String id) {
        return mImages.get(id);
    }

    /** A new stamp, later than every stamp and sync timestamp handed out before. */
    private long tick() {
        mLastStamp = Math.max(System.currentTimeMillis(), mLastStamp + 1);
        return mLastStamp;
    }

    private void put(String entity, JsonObject json) {
        Stored stored = new Stored();
        stored.json = json;
        stored.stamp = tick();
        mEntities.get(entity).put(json.get("id").getAsString(), stored);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (mDown) {
                reply(exchange, 503, "text/plain", "Service Unavailable");
                return;
            }
            Matcher tag = API_TAG.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("User-Agent")));
            if (!tag.find() || Integer.parseInt(tag.group(1)) < mApiVersion) {
                reply(exchange, 426, "text/plain", "Upgrade Required");
                return;
            }
            if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
                reply(exchange, 401, "text/plain", "Unauthorized");
                return;
            }
            route(exchange);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private synchronized boolean authorized(String header) {
        if (header == null || !header.startsWith("Basic ")) return false;
        String[] pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        return pair.length == 2 && pair[1].equals(mUsers.get(pair[0]));
    }

    private void route(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        Map<String, String> query = query(uri.getRawQuery());

        if (method.equals("GET") && path.equals("/rest/login")) {
            reply(exchange, 200, "text/plain", "OK");
        } else if (method.equals("GET") && path.equals("/rest/accounts/list/")) {
            reply(exchange, 200, "application/json", mAccounts.toString());
        } else if (method.equals("GET") && path.equals("/rest/sync")) {
            reply(exchange, 200, "application/json", syncUpdate(Long.parseLong(query.get("from"))));
        } else if (method.equals("GET") && path.startsWith("/rest/sync/data/")) {
            String to = query.get("to");
            reply(exchange, 200, "application/json", syncData(path.substring("/rest/sync/data/".length()),
                    Long.parseLong(query.get("from")), to != null ? Long.parseLong(to) : Long.MAX_VALUE));
        } else if (method.equals("POST") && path.equals("/rest/sync/data") && mRefuseUploads) {
            reply(exchange, 500, "text/plain", "Internal Server Error");
        } else if (method.equals("POST") && path.equals("/rest/sync/data")) {
            receiveEntities(multipart(exchange));
            reply(exchange, 200, "text/plain", "OK");
        } else if (method.equals("POST") && path.startsWith("/rest/projects/addimage/")) {
            String json = addProjectImage(path.substring("/rest/projects/addimage/".length()), multipart(exchange));
            reply(exchange, 200, "application/json", json);
        } else if (method.equals("POST") && path.equals("/rest/tests/notify")) {
            JsonObject body = new JsonParser().parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            synchronized (this) {
                mNotifications.add(body);
            }
            reply(exchange, 200, "text/plain", "OK");
        } else if (method.equals("GET") && path.startsWith("/rest/images/")) {
            byte[] image = image(path.substring("/rest/images/".length()));
            if (image == null) {
                reply(exchange, 404, "text/plain", "Not Found");
            } else {
                String size = query.get("sizeToFit");
                reply(exchange, 200, "image/jpeg", size != null ? fitWidth(image, Integer.parseInt(size)) : image);
            }
        } else {
            reply(exchange, 404, "text/plain", "Not Found");
        }
    }

    /** What sync/SyncUpdate reads: the server timestamp and the changed count per entity. */
    private synchronized String syncUpdate(long from) {
        mLastStamp = Math.max(System.currentTimeMillis(), mLastStamp);
        JsonArray entities = new JsonArray();
        for (Map.Entry<String, Map<String, Stored>> entity : mEntities.entrySet()) {
            int count = 0;
            for (Stored stored : entity.getValue().values()) {
                if (stored.stamp > from) count++;
            }
            JsonObject counted = new JsonObject();
            counted.addProperty("name", entity.getKey());
            counted.addProperty("updateCount", count);
            entities.add(counted);
        }
        JsonObject update = new JsonObject();
        update.addProperty("schemaVersion", "1");
        update.addProperty("tstamp", mLastStamp);
        update.add("entities", entities);
        return update.toString();
    }

    private synchronized String syncData(String entity, long from, long to) {
        JsonArray items = new JsonArray();
        if (mEntities.containsKey(entity)) {
            for (Stored stored : mEntities.get(entity).values()) {
                if (stored.stamp > from && stored.stamp <= to) items.add(stored.json.deepCopy());
            }
        }
        JsonObject data = new JsonObject();
        data.add("update", items);
        return data.toString();
    }

    /** The upload of UpSyncTransaction: an "entities" field and a "projectImage-<id>" part per file. */
    private synchronized void receiveEntities(Map<String, Part> parts) {
        for (Part part : parts.values()) {
            if (part.name.startsWith("projectImage-")) {
                mImages.put(part.name.substring("projectImage-".length()), part.data);
            }
        }
        Part entities = parts.get("entities");
        JsonArray update = new JsonParser().parse(entities.text()).getAsJsonObject().getAsJsonArray("update");
        for (JsonElement item : update) {
            JsonObject json = item.getAsJsonObject();
            if ("NEW".equals(json.get("status").getAsString())) json.addProperty("status", "ACTIVE");
            String entity = json.get("@entity").getAsString();
            mReceived.add(entity + "-" + json.get("id").getAsString());
            if (parts.containsKey(entity + "-" + json.get("id").getAsString())) {
                json.addProperty("imageURL", "images/" + json.get("id").getAsString());
            }
            put(entity, json);
        }
    }

    /** UploadImageRequest: stores a new project image and answers it in the form Jackson reads. */
    private synchronized String addProjectImage(String projectId, Map<String, Part> parts) throws IOException {
        byte[] data = parts.get("imageUpload").data;
        BufferedImage picture = ImageIO.read(new ByteArrayInputStream(data));
        String id = "pi-up-" + tick();
        mImages.put(id, data);

        JsonObject project = new JsonObject();
        project.addProperty("@entity", "project");
        project.addProperty("id", projectId);
        JsonObject json = new JsonObject();
        json.addProperty("@entity", "projectImage");
        json.addProperty("id", id);
        json.addProperty("status", "ACTIVE");
        json.addProperty("name", parts.containsKey("fileName") ? parts.get("fileName").text() : id);
        json.addProperty("imageURL", "images/" + id);
        json.addProperty("width", picture.getWidth());
        json.addProperty("height", picture.getHeight());
        json.add("project", project);
        put("projectImage", json);

        JsonObject answer = json.deepCopy();
        answer.remove("@entity");
        answer.remove("project");
        answer.addProperty("type", "projectImage");
        return answer.toString();
    }

    private static class Part {
        String name;
        String contentType;
        byte[] data;

        String text() {
            Matcher charset = Pattern.compile("charset=([^;\\s]+)").matcher(String.valueOf(contentType));
            return new String(data, charset.find() ? Charset.forName(charset.group(1)) : StandardCharsets.UTF_8);
        }
    }

    /** Splits a multipart/form-data body into its parts by field name. */
    private static Map<String, Part> multipart(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = type.substring(type.indexOf("boundary=") + "boundary=".length()).split(";")[0].replace("\"", "").trim();
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, Part> parts = new LinkedHashMap<>();

        // The first delimiter has no leading CRLF; the body is read as if it had one.
        int start = indexOf(body, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), 0) + delimiter.length - 2;
        while (start < body.length && !(body[start] == '-' && body[start + 1] == '-')) {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int end = indexOf(body, delimiter, headersEnd);
            Part part = new Part();
            for (String header : new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1).split("\r\n")) {
                String lower = header.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(header);
                    if (name.find()) part.name = name.group(1);
                } else if (lower.startsWith("content-type:")) {
                    part.contentType = header.substring("content-type:".length()).trim();
                }
            }
            part.data = Arrays.copyOfRange(body, headersEnd + 4, end);
            parts.put(part.name, part);
            start = end + delimiter.length;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> result = new HashMap<>();
        if (raw == null) return result;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            result.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return result;
    }

    private static void reply(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        reply(exchange, status, contentType + "; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) exchange.getResponseBody().write(body);
    }

    private static byte[] solidJpeg(int width, int height, Color color) {
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.dispose();
        return jpeg(picture);
    }

    /** Scales the picture down to the given width, keeping its proportions (the sizeToFit query). */
    private static byte[] fitWidth(byte[] image, int width) throws IOException {
        BufferedImage picture = ImageIO.read(new ByteArrayInputStream(image));
        if (width <= 0 || width >= picture.getWidth()) return image;
        int height = Math.max(1, picture.getHeight() * width / picture.getWidth());
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scaled.createGraphics();
        g.drawImage(picture, 0, 0, width, height, null);
        g.dispose();
        return jpeg(scaled);
    }

    private static byte[] jpeg(BufferedImage picture) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(picture, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
