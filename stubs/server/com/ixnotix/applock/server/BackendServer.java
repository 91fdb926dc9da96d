// Stand-in for AppLock's backend (the real host is never contacted): an HTTP server on 127.0.0.1 that answers
// the app's requests from the files in its data folder (config, themes, wallpapers) and the state it writes.
package com.ixnotix.applock.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * A stand-in for the app's backend, whose real host can't be had here. Endpoints (relative to the base URL
 * {@code http://127.0.0.1:<port>/}):
 * <ul>
 * <li>{@code POST awstart} — start-up config from {@code config.json} (read per request); {@code is_update}
 * computed from {@code app_version} against the config's {@code latest_version_name}.</li>
 * <li>{@code POST awsaveemail} — stores {@code device_id → email_id} in {@code emails.json}.</li>
 * <li>{@code POST awalokfp} — appends the recovery-code mail it would send to {@code outbox.jsonl}.</li>
 * <li>{@code GET pack/AppLockThemeGlobe.txt} — the catalogue of {@code themes.json}, image URLs made absolute.</li>
 * <li>{@code POST awimages} — pages of wallpaper ids (base names of {@code wallpapers/*.jpg}) not in {@code except}.</li>
 * <li>{@code GET awfile/<token><id>1234567890/<W>x<H>/center/wallpaper.jpg} — the wallpaper (or theme preview
 * from {@code previews/}) scaled and center-cropped to W×H (H = 0 keeps the aspect ratio).</li>
 * <li>{@code POST crashreport/errorcrashreport.php} — stores the report as {@code crash/<n>.json}.</li>
 * </ul>
 * Use {@link #start(File)} (null = a fresh temp copy of the default data folder {@code stubs/server-data}),
 * {@link #getBaseUrl()}, {@link #stop()}; {@link BackendHost} points the app at it.
 */
public final class BackendServer {

    /** System property naming the default data folder (else {@code stubs/server-data} is searched upwards). */
    private static final String DATA_DIR_PROPERTY = "applock.server.data";
    public static final String THEMES_PATH = "pack/AppLockThemeGlobe.txt";
    private static final String CRASH_PATH = "crashreport/errorcrashreport.php";
    /** Suffix the app appends to the wallpaper id in awfile URLs. */
    private static final String FILE_ID_SUFFIX = "1234567890";

    private static final Pattern SAFE_ID = Pattern.compile("[A-Za-z0-9_-]+");
    private static final int MAX_SIDE = 4096;

    private final File dataDir;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    private final Object fileLock = new Object();
    private final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    private final Set<String> seenTokens = Collections.synchronizedSet(new HashSet<String>());
    private volatile Map<String, String> lastStartParams;

    private HttpServer server;
    private ExecutorService executor;
    private volatile String baseUrl;

    /** A server over {@code dataDir} as it is (its state files are written there). */
    private BackendServer(File dataDir) {
        if (dataDir == null) {
            throw new IllegalArgumentException("dataDir");
        }
        this.dataDir = dataDir.getAbsoluteFile();
    }

    /** A server over a fresh temp copy of the default data folder. */
    private BackendServer() throws IOException {
        File copy = Files.createTempDirectory("applock-server").toFile();
        copyTree(findDefaultDataDir().toPath(), copy.toPath());
        this.dataDir = copy;
        TempDirs.register(copy);
    }

    /** Starts a server on a free port: over {@code dataDir}, or over a temp copy of the defaults when null. */
    public static BackendServer start(File dataDir) throws IOException {
        BackendServer s = dataDir == null ? new BackendServer() : new BackendServer(dataDir);
        s.start();
        return s;
    }

    /** Binds 127.0.0.1 on a free port and starts answering; returns the base URL (with the trailing '/'). */
    private synchronized String start() throws IOException {
        if (server != null) {
            return baseUrl;
        }
        if (!dataDir.isDirectory()) {
            throw new IOException("data folder missing: " + dataDir);
        }
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 16);
        final AtomicInteger n = new AtomicInteger();
        executor = Executors.newFixedThreadPool(4, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "applock-backend-" + n.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        });
        s.setExecutor(executor);
        s.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                dispatch(exchange);
            }
        });
        s.start();
        server = s;
        baseUrl = "http://127.0.0.1:" + s.getAddress().getPort() + "/";
        return baseUrl;
    }

    /** Stops answering (idempotent). The data folder and the accessors stay usable. */
    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    /** {@code http://127.0.0.1:<port>/}, or null before {@link #start()}. */
    public String getBaseUrl() {
        return baseUrl;
    }

    public File getDataDir() {
        return dataDir;
    }

    // ------------------------------------------------------------------ accessors for tests

    /** {@code emails.json}: device_id → e-mail (awsaveemail). */
    public Map<String, String> getStoredEmails() {
        Map<String, String> out = new LinkedHashMap<>();
        synchronized (fileLock) {
            JsonObject o = readObject(new File(dataDir, "emails.json"));
            for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                out.put(e.getKey(), asString(e.getValue(), ""));
            }
        }
        return out;
    }

    /** {@code outbox.jsonl}: the recovery-code mails (awalokfp), oldest first. */
    public List<OutboxEntry> getOutbox() {
        List<OutboxEntry> out = new ArrayList<>();
        synchronized (fileLock) {
            File f = new File(dataDir, "outbox.jsonl");
            if (!f.isFile()) {
                return out;
            }
            try {
                for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                    if (line.trim().isEmpty()) {
                        continue;
                    }
                    JsonObject o = JsonParser.parseString(line).getAsJsonObject();
                    out.add(new OutboxEntry(str(o, "to"), str(o, "code")));
                }
            } catch (IOException | RuntimeException e) {
                throw new IllegalStateException("unreadable outbox " + f, e);
            }
        }
        return out;
    }

    /** The newest outbox entry, or null. */
    public OutboxEntry getLastOutboxEntry() {
        List<OutboxEntry> all = getOutbox();
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /** {@code crash/<n>.json}, in order of n: the posted params of each crash report. */
    public List<Map<String, String>> getCrashReports() {
        List<Map<String, String>> out = new ArrayList<>();
        synchronized (fileLock) {
            for (File f : crashFiles()) {
                JsonObject o = readObject(f);
                Map<String, String> m = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                    m.put(e.getKey(), asString(e.getValue(), ""));
                }
                out.add(m);
            }
        }
        return out;
    }

    /** The params of the last awstart request, or null when none came. */
    public Map<String, String> getLastStartParams() {
        Map<String, String> p = lastStartParams;
        return p == null ? null : Collections.unmodifiableMap(p);
    }

    /** Every request answered so far, oldest first. */
    public List<RecordedRequest> getRequests() {
        return new ArrayList<>(requests);
    }

    /** Requests to one endpoint path (e.g. {@code "awimages"}; awfile requests are recorded as {@code "awfile"}). */
    public List<RecordedRequest> getRequests(String path) {
        List<RecordedRequest> out = new ArrayList<>();
        for (RecordedRequest r : requests) {
            if (r.path.equals(path)) {
                out.add(r);
            }
        }
        return out;
    }

    public void clearRequests() {
        requests.clear();
    }

    /** Sets one key of {@code config.json} (Number, Boolean, String, a String[]/List for {@code new_theme}, or null to remove). */
    public void setConfig(String key, Object value) {
        synchronized (fileLock) {
            File f = new File(dataDir, "config.json");
            JsonObject o = readObject(f);
            if (value == null) {
                o.remove(key);
            } else {
                o.add(key, gson.toJsonTree(value));
            }
            writeAtomically(f, prettyGson().toJson(o) + "\n");
        }
    }

    /** Ids of the wallpapers the server holds (base names of {@code wallpapers/*.jpg}), sorted. */
    public List<String> getWallpaperIds() {
        return listIds(new File(dataDir, "wallpapers"));
    }

    // ------------------------------------------------------------------ dispatch

    private void dispatch(HttpExchange ex) throws IOException {
        try {
            String rawPath = ex.getRequestURI().getRawPath();
            String path = rawPath == null ? "" : rawPath;
            while (path.startsWith("/")) {
                path = path.substring(1);
            }
            String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            Map<String, String> params = new LinkedHashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            byte[] body = readAll(ex.getRequestBody());
            if (body.length > 0) {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            }
            String id = params.get("id");
            if (id != null && !id.isEmpty() && !id.equals("null")) {
                seenTokens.add(id);
            }
            String recordPath = path.startsWith("awfile/") ? "awfile" : path;
            requests.add(new RecordedRequest(recordPath, rawPath, params));
            log(method + " /" + path + " " + params.keySet());

            if (path.equals("awstart")) {
                handleStart(ex, params);
            } else if (path.equals("awsaveemail")) {
                handleSaveEmail(ex, params);
            } else if (path.equals("awalokfp")) {
                handleForgotMail(ex, params);
            } else if (path.equals(THEMES_PATH)) {
                handleThemes(ex);
            } else if (path.equals("awimages")) {
                handleImages(ex, params);
            } else if (path.startsWith("awfile/")) {
                handleFile(ex, path.substring("awfile/".length()), method.equals("HEAD"));
            } else if (path.equals(CRASH_PATH)) {
                handleCrash(ex, params);
            } else {
                JsonObject o = new JsonObject();
                o.addProperty("statuscode", 0);
                o.addProperty("error", "no such endpoint: /" + path);
                sendJson(ex, 404, o);
            }
        } catch (Exception e) {
            log("error " + e);
            try {
                JsonObject o = new JsonObject();
                o.addProperty("statuscode", 0);
                o.addProperty("error", String.valueOf(e));
                sendJson(ex, 500, o);
            } catch (Exception ignored) {
                // the response was already started
            }
        } finally {
            ex.close();
        }
    }

    // ------------------------------------------------------------------ awstart

    private void handleStart(HttpExchange ex, Map<String, String> params) throws IOException {
        lastStartParams = new LinkedHashMap<>(params);
        JsonObject config;
        synchronized (fileLock) {
            config = readObject(new File(dataDir, "config.json"));
        }
        appendLine("devices.log", stamp() + " device_id=" + nz(params.get("device_id"))
                + " device_token=" + nz(params.get("device_token"))
                + " app_version=" + nz(params.get("app_version")));

        String latestName = asString(config.get("latest_version_name"), "1.0");
        String appVersion = nz(params.get("app_version"));
        int isUpdate = appVersion.equals(latestName) ? 0 : 1;

        JsonObject meta = new JsonObject();
        meta.addProperty("rotate_data", asInt(config.get("rotate_data"), 0));
        meta.addProperty("show_progress", asInt(config.get("show_progress"), 0));
        meta.addProperty("interstitial_position", asString(config.get("interstitial_position"), "11"));
        meta.addProperty("direct_position", asString(config.get("direct_position"), "5"));
        meta.addProperty("rotate_position", asString(config.get("rotate_position"), "4"));
        meta.addProperty("show_ad_after_days", asString(config.get("show_ad_after_days"), "0"));
        meta.addProperty("theme_list", asString(config.get("theme_list"), "com.ixnotix.applock.theme"));
        meta.addProperty("ignore_theme_list", asString(config.get("ignore_theme_list"), ""));
        meta.addProperty("current_theme_version", asString(config.get("current_theme_version"), "1"));
        meta.addProperty("is_update", isUpdate);
        meta.addProperty("current_app_version", asInt(config.get("latest_version_code"), 1));
        meta.addProperty("update_app_url", asString(config.get("update_app_url"), ""));
        meta.add("new_theme", promoThemes(config));

        JsonObject o = new JsonObject();
        o.addProperty("statuscode", asInt(config.get("statuscode"), 1));
        o.addProperty("disabled_ad", asInt(config.get("disabled_ad"), 0));
        o.add("meta_values", meta);
        sendJson(ex, 200, o);
    }

    /** The config's {@code new_theme} ids resolved against the catalogue: [{image, name, id}]. */
    private JsonArray promoThemes(JsonObject config) {
        JsonArray out = new JsonArray();
        JsonElement wanted = config.get("new_theme");
        if (wanted == null || !wanted.isJsonArray()) {
            return out;
        }
        JsonArray catalogue = themeCatalogue();
        for (JsonElement w : wanted.getAsJsonArray()) {
            String id = asString(w, "");
            for (JsonElement t : catalogue) {
                JsonObject theme = t.getAsJsonObject();
                if (id.equals(str(theme, "id"))) {
                    JsonObject p = new JsonObject();
                    p.addProperty("image", str(theme, "image"));
                    p.addProperty("name", str(theme, "name"));
                    p.addProperty("id", id);
                    out.add(p);
                    break;
                }
            }
        }
        return out;
    }

    // ------------------------------------------------------------------ awsaveemail / awalokfp

    private void handleSaveEmail(HttpExchange ex, Map<String, String> params) throws IOException {
        String email = nz(params.get("email_id")).trim();
        JsonObject o = new JsonObject();
        if (email.isEmpty()) {
            o.addProperty("statuscode", 0);
            sendJson(ex, 200, o);
            return;
        }
        synchronized (fileLock) {
            File f = new File(dataDir, "emails.json");
            JsonObject emails = readObject(f);
            emails.addProperty(nz(params.get("device_id")), email);
            writeAtomically(f, prettyGson().toJson(emails) + "\n");
        }
        o.addProperty("statuscode", 1);
        sendJson(ex, 200, o);
    }

    private void handleForgotMail(HttpExchange ex, Map<String, String> params) throws IOException {
        String email = nz(params.get("email_id")).trim();
        String code = nz(params.get("code")).trim();
        JsonObject o = new JsonObject();
        if (email.isEmpty() || code.isEmpty()) {
            o.addProperty("statuscode", 0);
            sendJson(ex, 200, o);
            return;
        }
        JsonObject mail = new JsonObject();
        mail.addProperty("to", email);
        mail.addProperty("code", code);
        mail.addProperty("device_id", nz(params.get("device_id")));
        mail.addProperty("time", stamp());
        appendLine("outbox.jsonl", gson.toJson(mail));
        o.addProperty("statuscode", 1);
        sendJson(ex, 200, o);
    }

    // ------------------------------------------------------------------ theme catalogue

    private void handleThemes(HttpExchange ex) throws IOException {
        JsonObject o = new JsonObject();
        o.add("data", themeCatalogue());
        sendJson(ex, 200, o);
    }

    /** {@code themes.json}'s entries with relative image paths made absolute against this server. */
    private JsonArray themeCatalogue() {
        JsonObject file;
        synchronized (fileLock) {
            file = readObject(new File(dataDir, "themes.json"));
        }
        JsonArray out = new JsonArray();
        JsonElement data = file.get("data");
        if (data == null || !data.isJsonArray()) {
            return out;
        }
        String token = token();
        for (JsonElement e : data.getAsJsonArray()) {
            if (!e.isJsonObject()) {
                continue;
            }
            JsonObject src = e.getAsJsonObject();
            JsonObject t = new JsonObject();
            t.addProperty("id", str(src, "id"));
            t.addProperty("name", str(src, "name"));
            String image = str(src, "image").replace("{token}", token);
            if (!image.isEmpty() && !image.matches("(?i)^[a-z][a-z0-9+.-]*://.*")) {
                while (image.startsWith("/")) {
                    image = image.substring(1);
                }
                image = baseUrl + image;
            }
            t.addProperty("image", image);
            t.addProperty("type", str(src, "type"));
            out.add(t);
        }
        return out;
    }

    // ------------------------------------------------------------------ awimages

    private void handleImages(HttpExchange ex, Map<String, String> params) throws IOException {
        int len = 10;
        try {
            len = Integer.parseInt(nz(params.get("len")).trim());
        } catch (NumberFormatException ignored) {
            // keep 10
        }
        len = Math.max(1, Math.min(len, 100));
        Set<String> except = new HashSet<>();
        for (String s : nz(params.get("except")).split(",")) {
            if (!s.trim().isEmpty()) {
                except.add(s.trim());
            }
        }
        // "start" is recorded (getRequests) but does not offset: the app puts every id it got into "except".
        JsonArray data = new JsonArray();
        for (String id : getWallpaperIds()) {
            if (data.size() >= len) {
                break;
            }
            if (except.contains(id)) {
                continue;
            }
            JsonObject item = new JsonObject();
            item.addProperty("id", id);
            item.addProperty("name", displayName(id));
            data.add(item);
        }
        JsonObject o = new JsonObject();
        o.add("data", data);
        sendJson(ex, 200, o);
    }

    private static String displayName(String id) {
        StringBuilder sb = new StringBuilder();
        boolean up = true;
        for (char c : id.toCharArray()) {
            if (c == '_' || c == '-') {
                sb.append(' ');
                up = true;
            } else {
                sb.append(up ? Character.toUpperCase(c) : c);
                up = false;
            }
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ awfile

    private void handleFile(HttpExchange ex, String rest, boolean head) throws IOException {
        String[] seg = rest.split("/");
        String key = urlDecode(seg[0]);
        File source = resolveImage(key);
        if (source == null) {
            JsonObject o = new JsonObject();
            o.addProperty("statuscode", 0);
            o.addProperty("error", "no such image");
            sendJson(ex, 404, o);
            return;
        }
        int w = 0;
        int h = 0;
        if (seg.length > 1) {
            String[] wh = seg[1].toLowerCase(Locale.ROOT).split("x");
            try {
                w = Integer.parseInt(wh[0].trim());
                h = wh.length > 1 ? Integer.parseInt(wh[1].trim()) : 0;
            } catch (NumberFormatException e) {
                w = 0;
                h = 0;
            }
        }
        BufferedImage img = ImageIO.read(source);
        if (img == null) {
            throw new IOException("not an image: " + source);
        }
        BufferedImage out = scaleCenterCrop(img, w, h);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (!ImageIO.write(out, "jpg", bytes)) {
            throw new IOException("no JPEG writer");
        }
        byte[] b = bytes.toByteArray();
        ex.getResponseHeaders().set("Content-Type", "image/jpeg");
        if (head) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(b.length));
            ex.sendResponseHeaders(200, -1);
            return;
        }
        ex.sendResponseHeaders(200, b.length);
        OutputStream os = ex.getResponseBody();
        os.write(b);
        os.flush();
    }

    /**
     * {@code <token><id>1234567890} → the file: the suffix is stripped, then a known app token prefix (the
     * config's {@code token}, or any {@code id} the app sent); failing that, the longest held id the rest ends with.
     */
    private File resolveImage(String key) {
        if (key.endsWith(FILE_ID_SUFFIX)) {
            key = key.substring(0, key.length() - FILE_ID_SUFFIX.length());
        }
        List<String> candidates = new ArrayList<>();
        List<String> tokens = new ArrayList<>();
        tokens.add(token());
        synchronized (seenTokens) {
            tokens.addAll(seenTokens);
        }
        for (String t : tokens) {
            if (!t.isEmpty() && key.startsWith(t) && key.length() > t.length()) {
                candidates.add(key.substring(t.length()));
            }
        }
        candidates.add(key);
        File wallpapers = new File(dataDir, "wallpapers");
        File previews = new File(dataDir, "previews");
        for (String id : candidates) {
            if (!SAFE_ID.matcher(id).matches()) {
                continue;
            }
            for (File dir : new File[]{wallpapers, previews}) {
                File f = new File(dir, id + ".jpg");
                if (f.isFile()) {
                    return f;
                }
            }
        }
        String best = null;
        File bestFile = null;
        for (File dir : new File[]{wallpapers, previews}) {
            for (String id : listIds(dir)) {
                if (key.endsWith(id) && (best == null || id.length() > best.length())) {
                    best = id;
                    bestFile = new File(dir, id + ".jpg");
                }
            }
        }
        return bestFile;
    }

    /**
     * Scales {@code src} so it covers W×H and crops the centre; {@code h <= 0} keeps the aspect ratio at width W,
     * {@code w <= 0} keeps the source width. Plain pixel arithmetic (no Graphics2D), so nothing AWT-global is touched.
     */
    private static BufferedImage scaleCenterCrop(BufferedImage src, int w, int h) {
        int sw = src.getWidth();
        int sh = src.getHeight();
        if (w <= 0) {
            w = sw;
        }
        w = Math.min(w, MAX_SIDE);
        double scale;
        if (h <= 0) {
            scale = (double) w / sw;
            h = Math.max(1, (int) Math.round(sh * scale));
            h = Math.min(h, MAX_SIDE);
        } else {
            h = Math.min(h, MAX_SIDE);
            scale = Math.max((double) w / sw, (double) h / sh);
        }
        double offX = (sw - w / scale) / 2.0;
        double offY = (sh - h / scale) / 2.0;
        int[] in = src.getRGB(0, 0, sw, sh, null, 0, sw);
        int[] out = new int[w * h];
        int n = Math.max(1, Math.min(8, (int) Math.ceil(1.0 / scale)));
        double step = 1.0 / (scale * n);
        for (int y = 0; y < h; y++) {
            double sy0 = offY + y / scale + step / 2;
            for (int x = 0; x < w; x++) {
                double sx0 = offX + x / scale + step / 2;
                int r = 0;
                int g = 0;
                int b = 0;
                for (int j = 0; j < n; j++) {
                    int py = clamp((int) (sy0 + j * step), sh);
                    int row = py * sw;
                    for (int i = 0; i < n; i++) {
                        int p = in[row + clamp((int) (sx0 + i * step), sw)];
                        r += (p >> 16) & 0xff;
                        g += (p >> 8) & 0xff;
                        b += p & 0xff;
                    }
                }
                int c = n * n;
                out[y * w + x] = ((r / c) << 16) | ((g / c) << 8) | (b / c);
            }
        }
        BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        dst.setRGB(0, 0, w, h, out, 0, w);
        return dst;
    }

    private static int clamp(int v, int size) {
        return v < 0 ? 0 : (v >= size ? size - 1 : v);
    }

    // ------------------------------------------------------------------ crash reports

    private void handleCrash(HttpExchange ex, Map<String, String> params) throws IOException {
        JsonObject o = new JsonObject();
        if (!params.containsKey("stacktrace")) {
            o.addProperty("statuscode", 0);
            sendJson(ex, 200, o);
            return;
        }
        JsonObject report = new JsonObject();
        for (Map.Entry<String, String> e : params.entrySet()) {
            report.addProperty(e.getKey(), e.getValue());
        }
        report.addProperty("received", stamp());
        synchronized (fileLock) {
            File dir = new File(dataDir, "crash");
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            int next = 1;
            for (File f : crashFiles()) {
                next = Math.max(next, crashNumber(f) + 1);
            }
            writeAtomically(new File(dir, next + ".json"), prettyGson().toJson(report) + "\n");
        }
        o.addProperty("statuscode", 1);
        sendJson(ex, 200, o);
    }

    private List<File> crashFiles() {
        File[] files = new File(dataDir, "crash").listFiles();
        List<File> out = new ArrayList<>();
        if (files == null) {
            return out;
        }
        for (File f : files) {
            if (crashNumber(f) > 0) {
                out.add(f);
            }
        }
        Collections.sort(out, (a, b) -> Integer.compare(crashNumber(a), crashNumber(b)));
        return out;
    }

    private static int crashNumber(File f) {
        String name = f.getName();
        if (!name.matches("[0-9]{1,9}\\.json")) {
            return -1;
        }
        return Integer.parseInt(name.substring(0, name.length() - 5));
    }

    // ------------------------------------------------------------------ helpers

    private String token() {
        JsonObject config;
        synchronized (fileLock) {
            config = readObject(new File(dataDir, "config.json"));
        }
        return asString(config.get("token"), "");
    }

    private static List<String> listIds(File dir) {
        List<String> ids = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files == null) {
            return ids;
        }
        for (File f : files) {
            String name = f.getName();
            if (f.isFile() && name.endsWith(".jpg")) {
                String id = name.substring(0, name.length() - 4);
                if (SAFE_ID.matcher(id).matches()) {
                    ids.add(id);
                }
            }
        }
        Collections.sort(ids);
        return ids;
    }

    private void sendJson(HttpExchange ex, int status, JsonElement body) throws IOException {
        byte[] b = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        OutputStream os = ex.getResponseBody();
        os.write(b);
        os.flush();
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(urlDecode(k), urlDecode(v));
        }
    }

    private static String urlDecode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int r;
        while ((r = in.read(buf)) != -1) {
            out.write(buf, 0, r);
        }
        return out.toByteArray();
    }

    private static JsonObject readObject(File f) {
        if (!f.isFile()) {
            return new JsonObject();
        }
        try {
            String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            if (text.trim().isEmpty()) {
                return new JsonObject();
            }
            JsonElement e = JsonParser.parseString(text);
            if (!e.isJsonObject()) {
                throw new IllegalStateException(f + " is not a JSON object");
            }
            return e.getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("unreadable " + f, e);
        }
    }

    private void writeAtomically(File f, String text) {
        try {
            File tmp = new File(f.getParentFile(), "." + f.getName() + ".tmp");
            Files.write(tmp.toPath(), text.getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new IllegalStateException("cannot write " + f, e);
        }
    }

    private void appendLine(String name, String line) throws IOException {
        synchronized (fileLock) {
            Files.write(new File(dataDir, name).toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND, StandardOpenOption.WRITE);
        }
    }

    private void log(String line) {
        try {
            appendLine("server.log", stamp() + " " + line);
        } catch (IOException ignored) {
            // logging is best effort
        }
    }

    private static Gson prettyGson() {
        return new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();
    }

    private static String stamp() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static String str(JsonObject o, String key) {
        return asString(o.get(key), "");
    }

    /** A JSON value as a String ("11" for 11 or 11.0 or "11"); {@code def} when absent or null. */
    private static String asString(JsonElement e, String def) {
        if (e == null || e instanceof JsonNull) {
            return def;
        }
        if (e.isJsonPrimitive()) {
            JsonPrimitive p = e.getAsJsonPrimitive();
            if (p.isNumber()) {
                double d = p.getAsDouble();
                if (d == Math.rint(d) && !Double.isInfinite(d)) {
                    return String.valueOf((long) d);
                }
            }
            return p.getAsString();
        }
        return e.toString();
    }

    /** A JSON value as an int (11 for 11, "11" or true→1); {@code def} when absent or not numeric. */
    private static int asInt(JsonElement e, int def) {
        if (e == null || e instanceof JsonNull || !e.isJsonPrimitive()) {
            return def;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) {
            return p.getAsBoolean() ? 1 : 0;
        }
        try {
            return (int) Math.round(Double.parseDouble(p.getAsString().trim()));
        } catch (NumberFormatException ex) {
            return def;
        }
    }

    // ------------------------------------------------------------------ default data folder

    /**
     * The default data folder: the {@value #DATA_DIR_PROPERTY} property, else {@code stubs/server-data} found
     * from the working directory or from this class's location upwards.
     */
    private static File findDefaultDataDir() throws IOException {
        String prop = System.getProperty(DATA_DIR_PROPERTY);
        if (prop != null && !prop.isEmpty()) {
            File f = new File(prop);
            if (new File(f, "config.json").isFile()) {
                return f;
            }
            throw new IOException(DATA_DIR_PROPERTY + " has no config.json: " + f);
        }
        List<File> starts = new ArrayList<>();
        starts.add(new File(System.getProperty("user.dir", ".")).getAbsoluteFile());
        try {
            java.security.CodeSource cs = BackendServer.class.getProtectionDomain().getCodeSource();
            if (cs != null && cs.getLocation() != null) {
                starts.add(new File(cs.getLocation().toURI()).getAbsoluteFile());
            }
        } catch (URISyntaxException | SecurityException | IllegalArgumentException ignored) {
            // only the working directory is searched
        }
        for (File start : starts) {
            for (File d = start; d != null; d = d.getParentFile()) {
                File candidate = new File(d, "stubs" + File.separator + "server-data");
                if (new File(candidate, "config.json").isFile()) {
                    return candidate;
                }
            }
        }
        throw new IOException("stubs/server-data not found from " + starts
                + " (set -D" + DATA_DIR_PROPERTY + "=<folder>)");
    }

    private static void copyTree(final Path from, final Path to) throws IOException {
        Files.walkFileTree(from, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                Files.createDirectories(to.resolve(from.relativize(dir).toString()));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.copy(file, to.resolve(from.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /** Temp data folders, deleted when the JVM exits. */
    private static final class TempDirs {
        private static final List<File> DIRS = new CopyOnWriteArrayList<>();

        static {
            Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
                @Override
                public void run() {
                    for (File d : DIRS) {
                        deleteTree(d);
                    }
                }
            }, "applock-backend-cleanup"));
        }

        static void register(File dir) {
            DIRS.add(dir);
        }

        private static void deleteTree(File f) {
            File[] kids = f.listFiles();
            if (kids != null) {
                for (File k : kids) {
                    deleteTree(k);
                }
            }
            //noinspection ResultOfMethodCallIgnored
            f.delete();
        }
    }

    // ------------------------------------------------------------------ value types

    /** One mail of {@code outbox.jsonl}: the recovery code sent to an address. */
    public static final class OutboxEntry {
        public final String to;
        public final String code;

        OutboxEntry(String to, String code) {
            this.to = to;
            this.code = code;
        }
    }

    /** One request the server answered: endpoint path, decoded query + form params. */
    public static final class RecordedRequest {
        /** Endpoint path without the leading '/' ({@code "awfile"} for every awfile request). */
        private final String path;
        public final String rawPath;
        public final Map<String, String> params;

        RecordedRequest(String path, String rawPath, Map<String, String> params) {
            this.path = path;
            this.rawPath = rawPath;
            this.params = Collections.unmodifiableMap(new LinkedHashMap<>(params));
        }
    }
}
