/*
 * Stand-in for the app's server, on 127.0.0.1 only. It answers the requests the app makes (app
 * definition, APK, page feeds, comments, image.php, events, sign-in, push tokens, the shop's
 * customers and sales) from the files in the data folder; "$BASE" in a moblet file stands for
 * http://127.0.0.1:<port>. The carrier subscription and the card payment are billing stand-ins
 * that answer unpaid; only a test may call setPaid(true).
 * Run: java stubs/server/src/mobi/jalvato/server/StubServer.java
 * Settings: port = property stub.port or env STUB_PORT (8765), data folder = stub.data or
 * STUB_DATA (stubs/server/data).
 */
package mobi.jalvato.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;

/**
 * Requests go through handle, which merges the query and any POST form body into one map. Images,
 * video redirects and data-folder files are answered without locking, and every other route runs
 * under the server's lock, which guards the in-memory events, users, tokens, comments, customers,
 * sales and shared id counter. SecurityException, IllegalArgumentException and other exceptions
 * become 403, 400 and 500 replies. Feed pages list posted comments before the file's items. A new
 * sale returns the public half of an RSA key pair made at start, and payment decrypts the card
 * data with the private half and discards the result.
 */
public final class StubServer {
    private static final List<String> FEEDS = List.of("ulist", "ugallery", "upurchase");
    private static final Pattern MOBLET = Pattern.compile("/moblets/(\\w+)/(?:(post)/(\\d+)|(\\d+)\\.json)");
    private static final Pattern SIZE = Pattern.compile("(\\d*)(?:x(\\d+))?");

    private record Res(int code, String type, byte[] body) {
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private final Path data;
    private final String base;
    private final KeyPair keys;
    private volatile boolean paid;
    private int nextId = 1;

    private final List<Map<String, String>> events = new ArrayList<>();
    private final Map<Integer, Map<String, String>> users = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> pushTokens = new LinkedHashMap<>();
    private final Map<String, List<Map<String, Object>>> comments = new HashMap<>();
    private final Map<String, Map<String, String>> customers = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> sales = new LinkedHashMap<>();
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    private StubServer(int port, Path dataDir) throws Exception {
        data = dataDir.toAbsolutePath().normalize();
        if (!Files.isDirectory(data)) {
            throw new IllegalArgumentException("no data folder " + data);
        }
        System.setProperty("java.awt.headless", "true");
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        keys = gen.generateKeyPair();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        pool = Executors.newCachedThreadPool();
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Serves dataDir on 127.0.0.1:port (0 picks a free port). */
    public static StubServer start(int port, Path dataDir) throws Exception {
        return new StubServer(port, dataDir);
    }

    public static void main(String[] args) throws Exception {
        StubServer s = start(Integer.parseInt(setting("stub.port", "STUB_PORT", "8765")),
                Paths.get(setting("stub.data", "STUB_DATA", "stubs/server/data")));
        System.out.println("Stand-in server on " + s.base + ", data " + s.data);
    }

    private static String setting(String property, String env, String fallback) {
        String v = System.getProperty(property, System.getenv(env));
        return (v == null || v.isEmpty()) ? fallback : v;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** Billing answers unpaid unless a test sets it to paid. */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    /** The query of each event, in order. */
    public synchronized List<Map<String, String>> getEvents() {
        return List.copyOf(events);
    }

    /** Sign-ins by mobile_user_id: name, email, phone. */
    public synchronized Map<Integer, Map<String, String>> getUsers() {
        return Map.copyOf(users);
    }

    /** Push tokens: platform, app_id. */
    public synchronized Map<String, Map<String, String>> getPushTokens() {
        return Map.copyOf(pushTokens);
    }

    /** Sales by sale_id: the fields the app sent, and status. */
    public synchronized Map<String, Map<String, String>> getSales() {
        return Map.copyOf(sales);
    }

    /** Comments posted to a feed such as "ulist/1001", newest first. */
    public synchronized List<Map<String, Object>> getComments(String feed) {
        return List.copyOf(comments.getOrDefault(feed, List.of()));
    }

    private void handle(HttpExchange ex) throws IOException {
        Res r;
        try {
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            boolean post = ex.getRequestMethod().equals("POST");
            if (post) {
                q.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            String path = ex.getRequestURI().getPath();
            if (path.equals("/media/image.php")) {
                r = image(q);
            } else if (path.equals("/media/video.php")) {
                // The external player is sent to the video itself
                loopback(param(q, "url"));
                ex.getResponseHeaders().set("Location", param(q, "url"));
                r = text(302, param(q, "url"));
            } else if (path.matches("/(static|download)/.*|/apps/\\d+\\.json")) {
                r = file(path.substring(1));
            } else {
                synchronized (this) {
                    r = route(post, path, q);
                }
            }
        } catch (SecurityException e) {
            r = text(403, e.getMessage());
        } catch (IllegalArgumentException e) {
            r = text(400, e.getMessage());
        } catch (Exception e) {
            r = text(500, e.toString());
        }
        boolean empty = r.code == 204 || ex.getRequestMethod().equals("HEAD");
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.code, empty ? -1 : r.body.length);
        if (!empty) {
            ex.getResponseBody().write(r.body);
        }
        ex.close();
    }

    private Res route(boolean post, String path, Map<String, String> q) throws Exception {
        Matcher m = MOBLET.matcher(path);
        if (m.matches()) {
            return (m.group(2) == null) ? moblet(m.group(1), m.group(4), q) : comment(m.group(1), m.group(3), q);
        } else if (path.equals("/apps/signin")) {
            return signIn(q);
        } else if (path.equals("/metrics")) {
            return event(q);
        } else if (path.matches("/sdp/\\w+")) {
            return subscription(path.substring(5), q);
        } else if (!path.equals("/push/device") && !path.startsWith("/upurchase/")) {
            return text(404, "not found");
        } else if (!post) {
            return text(405, "POST only");
        }
        return path.startsWith("/push/") ? pushToken(q) : checkout(path.substring(11), q);
    }

    // The feed of a page type, paged for ulist, ugallery and upurchase
    private Res moblet(String type, String id, Map<String, String> q) throws IOException {
        Map<String, Object> d = cast(readJson("moblets/" + type + "/" + id + ".json"));
        if (d == null) {
            return text(404, "no moblet " + type + "/" + id);
        } else if (type.equals("umap")) {
            // The map image is cut to the size the app asks for
            Map<String, Object> map = cast(d.get("map"));
            int w = intParam(q, "width", 0), h = intParam(q, "height", 0);
            String image = String.valueOf(map.get("imageUrl"));
            if (w > 0 && h > 0 && image.startsWith(base + "/")) {
                map.put("imageUrl", base + "/media/image.php?url=" + URLEncoder.encode(image, StandardCharsets.UTF_8)
                        + "&size=" + w + "x" + h + "&crop=true");
            }
            return json(200, d);
        } else if (!FEEDS.contains(type)) {
            return json(200, d);
        }
        int page = intParam(q, "page", 1);
        if (page < 1) {
            return text(400, "page must be 1 or more");
        }
        int size = ((Number) d.getOrDefault("pageSize", 10L)).intValue();
        List<Object> all = new ArrayList<>(comments.getOrDefault(type + "/" + id, List.of()));
        all.addAll(cast(d.get("items")));
        int from = Math.min(all.size(), (page - 1) * size), to = Math.min(all.size(), from + size);
        List<Object> items = new ArrayList<>();
        for (Object item : all.subList(from, to)) {
            items.add(Map.of("item", item));
        }
        return json(200, Map.of("isLastPage", to >= all.size(), "items", items,
                "isRefreshable", Boolean.TRUE.equals(d.get("isRefreshable")),
                "postable", Boolean.TRUE.equals(d.get("postable"))));
    }

    // A comment posted to a feed that takes comments; posted comments come first in the feed
    private Res comment(String type, String id, Map<String, String> q) throws IOException {
        Map<String, Object> d = FEEDS.contains(type) ? cast(readJson("moblets/" + type + "/" + id + ".json")) : null;
        if (d == null) {
            return text(404, "no feed " + type + "/" + id);
        } else if (!Boolean.TRUE.equals(d.get("postable"))) {
            return json(403, Map.of("error", "this feed takes no comments"));
        } else if (param(q, "content").isBlank()) {
            return json(400, Map.of("error", "content is blank"));
        }
        Map<String, Object> item = Map.of("type", 1, "layout", 1, "title", param(q, "user"),
                "description", param(q, "content"));
        comments.computeIfAbsent(type + "/" + id, k -> new ArrayList<>()).add(0, item);
        return json(200, Map.of());
    }

    // An event: recorded, and printed to stdout
    private Res event(Map<String, String> q) {
        if (param(q, "type").isEmpty()) {
            return text(400, "type is required");
        }
        events.add(Map.copyOf(q));
        StringBuilder b = new StringBuilder("event");
        for (String key : List.of("type", "page_id", "page_index", "moblet_code", "url", "info")) {
            if (q.containsKey(key)) {
                b.append(' ').append(key).append('=').append(q.get(key));
            }
        }
        System.out.println(b);
        return text(204, "");
    }

    // Sign-in: one user id per e-mail address
    private Res signIn(Map<String, String> q) {
        String email = param(q, "email");
        if (email.isBlank() && param(q, "name").isBlank()) {
            return json(400, Map.of("error", "name or email is required"));
        }
        Integer id = null;
        for (Map.Entry<Integer, Map<String, String>> e : users.entrySet()) {
            if (!email.isBlank() && email.equalsIgnoreCase(e.getValue().get("email"))) {
                id = e.getKey();
            }
        }
        id = (id == null) ? nextId++ : id;
        users.put(id, Map.of("name", param(q, "name"), "email", email, "phone", param(q, "phone")));
        return json(200, Map.of("mobile_user_id", id));
    }

    // A device's push token
    private Res pushToken(Map<String, String> q) {
        String token = param(q, "token");
        if (token.isBlank()) {
            return json(200, Map.of("error", "token is missing"));
        }
        pushTokens.put(token, Map.of("platform", param(q, "platform"), "app_id", param(q, "app_id")));
        return json(200, Map.of());
    }

    // E16: billing stand-in, unpaid unless a test called setPaid(true)
    private Res subscription(String op, Map<String, String> q) {
        Map<String, Object> reply = new HashMap<>();
        if (op.equals("userMsisdn")) {
            // The carrier tells the number from the network; loopback has none
            return json(200, Map.of("user_msisdn", ""));
        } else if (!List.of("check", "create", "cancel").contains(op)) {
            return text(404, "not found");
        } else if (param(q, "prod_id").isEmpty()) {
            return json(400, Map.of("error", "prod_id is missing"));
        }
        // A number the app never sent is not subscribed; a cancelled one stays cancelled until it subscribes again
        String msisdn = param(q, "msisdn");
        if (op.equals("cancel")) {
            cancelled.add(msisdn);
        } else if (op.equals("create")) {
            cancelled.remove(msisdn);
        }
        reply.put("status", msisdn.isEmpty() ? 1 : cancelled.contains(msisdn) ? -3 : paid ? 0 : 4);
        if (op.equals("check")) {
            reply.put("msg_app_main", "Subscribe to get full access");
        }
        if (paid && !op.equals("cancel")) {
            reply.put("subscription_date", LocalDate.now().toString());
        }
        return json(200, reply);
    }

    // The shop's checkout: customer sign-in and sign-up, a new sale, and its card payment
    private Res checkout(String op, Map<String, String> q) throws Exception {
        Map<String, Object> errors = new LinkedHashMap<>();
        Map<String, Object> reply = new HashMap<>();
        if (op.equals("customers/sign_in")) {
            Map<String, String> c = customers.get(param(q, "email").toLowerCase());
            if (c == null || !c.get("password").equals(param(q, "password"))) {
                return fail(error(errors, "email", "Invalid e-mail or password"));
            }
            reply = Map.of("name", c.get("name"), "most_recent_contact", c.get("contact_value"),
                    "document_number", c.get("document_number"), "customer_id", c.get("customer_id"));
        } else if (op.equals("customers/sign_up")) {
            // Login data alone (no name) come back with the blank customer fields
            String email = param(q, "email").toLowerCase(), password = param(q, "password");
            if (email.isBlank()) {
                error(errors, "email", "can't be blank");
            } else if (customers.containsKey(email)) {
                error(errors, "email", "has already been taken");
            }
            if (password.isEmpty()) {
                error(errors, "password", "can't be blank");
            } else if (!password.equals(param(q, "password_confirmation"))) {
                error(errors, "password", "doesn't match confirmation");
            }
            blank(q, errors, "name", "name");
            blank(q, errors, "contact_value", "customer_contacts.contact_value");
            blank(q, errors, "document_number", "document_number");
            blank(q, errors, "birth_date", "birth_date");
            if (!errors.isEmpty()) {
                return fail(errors);
            }
            Map<String, String> c = new HashMap<>(q);
            c.put("customer_id", String.valueOf(nextId++));
            customers.put(email, Map.copyOf(c));
            reply.put("customer_id", c.get("customer_id"));
        } else if (op.equals("sales/new_single_simple")) {
            blank(q, errors, "street", "customer_address.street");
            blank(q, errors, "number", "customer_address.number");
            blank(q, errors, "zip_code", "customer_address.zip_code");
            blank(q, errors, "customer_id", "customer_id");
            String[] shop = new String[1];
            Map<String, Object> product = product(param(q, "product_id"), shop);
            if (product == null) {
                error(errors, "product_id", "not found");
            } else if (!"true".equals(String.valueOf(product.get("available_to_sell")))) {
                error(errors, "product_id", "is not available");
            }
            if (!errors.isEmpty()) {
                return fail(errors);
            }
            Map<String, String> sale = new HashMap<>(q);
            reply.put("sale_id", String.valueOf(nextId++));
            reply.put("total_price", String.valueOf(product.get("price")));
            reply.put("moblet_shop_id", shop[0]);
            reply.forEach((k, v) -> sale.put(k, (String) v));
            sale.put("status", "new");
            sales.put(sale.get("sale_id"), sale);
            reply.put("moip_public_key", "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder(64,
                    new byte[] {'\n'}).encodeToString(keys.getPublic().getEncoded()) + "\n-----END PUBLIC KEY-----");
        } else if (op.equals("sales/integrator_payment_method/moip/create_and_pay_sale")) {
            Map<String, String> sale = sales.get(param(q, "sale_id"));
            if (sale == null) {
                return fail(error(errors, "sale_id", "not found"));
            } else if (!sale.get("moblet_shop_id").equals(param(q, "moblet_shop_id"))) {
                return fail(error(errors, "moblet_shop_id", "does not match the sale"));
            }
            try {
                // The card data were encrypted with the sale's public key
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
                cipher.doFinal(Base64.getMimeDecoder().decode(param(q, "credit_card_hash")));
            } catch (Exception e) {
                return fail(error(errors, "credit_card", "Invalid card data"));
            }
            sale.put("status", paid ? "paid" : "declined");
            if (!paid) {
                return fail(error(errors, "payment", "Card declined"));
            }
            Map<String, Object> shop = cast(readJson("moblets/upurchase/" + sale.get("moblet_shop_id") + ".json"));
            Map<String, Object> seller = cast(shop.get("seller"));
            reply.put("seller_name", seller.get("name"));
            reply.put("seller_email", seller.get("email"));
        } else {
            return text(404, "not found");
        }
        return json(200, Map.of("success", "true", "data_response", reply));
    }

    /** The product with this id in the shop feeds; shop[0] gets the shop's instance id. */
    private Map<String, Object> product(String id, String[] shop) throws IOException {
        try (Stream<Path> files = Files.list(data.resolve("moblets/upurchase"))) {
            for (Path f : (Iterable<Path>) files.sorted()::iterator) {
                shop[0] = f.getFileName().toString().replace(".json", "");
                Map<String, Object> feed = cast(readJson("moblets/upurchase/" + f.getFileName()));
                for (Object item : (List<?>) feed.get("items")) {
                    if (id.equals(String.valueOf(((Map<?, ?>) item).get("id")))) {
                        return cast(item);
                    }
                }
            }
        }
        return null;
    }

    private static void blank(Map<String, String> q, Map<String, Object> errors, String name, String key) {
        if (param(q, name).isBlank()) {
            error(errors, key, "can't be blank");
        }
    }

    private static Map<String, Object> error(Map<String, Object> errors, String key, String message) {
        errors.put(key, List.of(message));
        return errors;
    }

    private static Res fail(Map<String, Object> errors) {
        return json(200, Map.of("success", "false", "data_response", Map.of("errors", errors)));
    }

    // The image named by url, scaled to size W, WxH or xH; fitted, never enlarged with
    // limited_size, filling the box and cut to it with crop
    private Res image(Map<String, String> q) throws Exception {
        Matcher m = SIZE.matcher(param(q, "size"));
        if (param(q, "url").isEmpty() || !m.matches()) {
            return text(400, "url and size (W, WxH or xH) are required");
        }
        int w = m.group(1).isEmpty() ? 0 : Integer.parseInt(m.group(1));
        int h = (m.group(2) == null) ? 0 : Integer.parseInt(m.group(2));
        if ((w < 1 && h < 1) || w > 4096 || h > 4096) {
            return text(400, "size out of range");
        }
        byte[] src = fetch(param(q, "url"));
        if (src == null) {
            return text(404, "no image at " + param(q, "url"));
        }
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(src));
        if (img == null) {
            return text(415, "not an image");
        }
        // A JPEG stays a JPEG, anything else becomes a PNG
        boolean jpeg = src[0] == (byte) 0xFF && src[1] == (byte) 0xD8, crop = "true".equals(q.get("crop")) && w > 0 && h > 0;
        int sw = img.getWidth(), sh = img.getHeight();
        double sx = (double) w / sw, sy = (double) h / sh;
        double s = (crop || w < 1 || h < 1) ? Math.max(sx, sy) : Math.min(sx, sy);
        if ("true".equals(q.get("limited_size"))) {
            s = Math.min(s, 1);
        }
        int dw = Math.max(1, (int) Math.round(sw * s)), dh = Math.max(1, (int) Math.round(sh * s));
        int ow = crop ? Math.min(w, dw) : dw, oh = crop ? Math.min(h, dh) : dh;
        BufferedImage out = new BufferedImage(ow, oh, jpeg ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(img, (ow - dw) / 2, (oh - dh) / 2, dw, dh, null);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(out, jpeg ? "jpeg" : "png", bytes);
        return new Res(200, jpeg ? "image/jpeg" : "image/png", bytes.toByteArray());
    }

    /** A data-folder name, this server's /static/ file, or a GET of another loopback URL. */
    private byte[] fetch(String url) throws IOException {
        URI u = URI.create(url);
        if (u.getScheme() == null) {
            return read(u.getPath());
        }
        loopback(url);
        if (url.startsWith(base + "/static/")) {
            return read(u.getPath().substring(1));
        }
        HttpURLConnection c = (HttpURLConnection) u.toURL().openConnection(Proxy.NO_PROXY);
        c.setConnectTimeout(5000);
        c.setReadTimeout(10000);
        try (InputStream in = c.getInputStream()) {
            return in.readNBytes(8 << 20);
        } catch (IOException e) {
            return null;
        }
    }

    private static void loopback(String url) {
        URI u = URI.create(url);
        if (!"http".equals(u.getScheme()) || !List.of("127.0.0.1", "localhost").contains(u.getHost())) {
            throw new SecurityException("only http URLs on 127.0.0.1 are served");
        }
    }

    private byte[] read(String name) throws IOException {
        Path f = data.resolve(name).normalize();
        return (f.startsWith(data) && Files.isRegularFile(f)) ? Files.readAllBytes(f) : null;
    }

    /** A data file as parsed JSON with $BASE replaced, or null when there is no such file. */
    private Object readJson(String name) throws IOException {
        byte[] b = read(name);
        return (b == null) ? null : Json.parse(new String(b, StandardCharsets.UTF_8).replace("$BASE", base));
    }

    private Res file(String name) throws IOException {
        byte[] b = read(name);
        if (b == null) {
            return text(404, "no file " + name);
        }
        String type = Map.of("png", "image/png", "jpg", "image/jpeg", "html", "text/html; charset=utf-8",
                "json", "application/json; charset=utf-8", "apk", "application/vnd.android.package-archive")
                .getOrDefault(name.substring(name.lastIndexOf('.') + 1), "application/octet-stream");
        return new Res(200, type, b);
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        for (String pair : (raw == null || raw.isEmpty()) ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    (kv.length < 2) ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return q;
    }

    private static String param(Map<String, String> q, String name) {
        return q.getOrDefault(name, "");
    }

    private static int intParam(Map<String, String> q, String name, int fallback) {
        String v = param(q, name);
        if (v.isEmpty()) {
            return fallback;
        } else if (!v.matches("-?\\d{1,9}")) {
            throw new IllegalArgumentException(name + " must be a number");
        }
        return Integer.parseInt(v);
    }

    @SuppressWarnings("unchecked")
    private static <T> T cast(Object o) {
        return (T) o;
    }

    private static Res json(int code, Object o) {
        StringBuilder b = new StringBuilder();
        Json.write(b, o);
        return new Res(code, "application/json; charset=utf-8", b.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Res text(int code, String s) {
        return new Res(code, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    /** Minimal JSON: objects become LinkedHashMaps, arrays ArrayLists, numbers Long or Double. */
    static final class Json {
        private static final String ESCAPES = "\"\\/\b\f\n\r\t";
        private static final String LETTERS = "\"\\/bfnrt";
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String s) {
            Json j = new Json(s);
            Object o = j.value();
            j.expect((char) 0);
            return o;
        }

        /** The next character that is not white space, or 0 past the end; always moves on by one. */
        private char next() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            char c = (i < s.length()) ? s.charAt(i) : 0;
            i++;
            return c;
        }

        private void expect(char c) {
            if (next() != c) {
                throw new IllegalArgumentException("bad JSON at " + i);
            }
        }

        private Object value() {
            char c = next();
            if (c == '{' || c == '[') {
                Map<String, Object> m = new LinkedHashMap<>();
                List<Object> l = new ArrayList<>();
                char end = (c == '{') ? '}' : ']';
                if (next() != end) {
                    i--;
                    do {
                        if (c == '{') {
                            expect('"');
                            String key = string();
                            expect(':');
                            m.put(key, value());
                        } else {
                            l.add(value());
                        }
                    } while (next() == ',');
                    i--;
                    expect(end);
                }
                return (c == '{') ? m : l;
            } else if (c == '"') {
                return string();
            }
            int start = --i;
            while (i < s.length() && "+-.eE0123456789truefalsn".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            String t = s.substring(start, i);
            if (t.equals("true") || t.equals("false")) {
                return Boolean.valueOf(t);
            } else if (t.equals("null")) {
                return null;
            }
            return t.matches("-?\\d+") ? (Object) Long.valueOf(t) : (Object) Double.valueOf(t);
        }

        private String string() {
            StringBuilder b = new StringBuilder();
            for (char c = s.charAt(i++); c != '"'; c = s.charAt(i++)) {
                if (c == '\\') {
                    c = s.charAt(i++);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(s.substring(i, i += 4), 16);
                    } else if (LETTERS.indexOf(c) >= 0) {
                        c = ESCAPES.charAt(LETTERS.indexOf(c));
                    }
                }
                b.append(c);
            }
            return b.toString();
        }

        static void write(StringBuilder b, Object o) {
            if (o instanceof Map<?, ?> || o instanceof Collection<?>) {
                boolean map = o instanceof Map<?, ?>;
                b.append(map ? '{' : '[');
                String sep = "";
                for (Object e : map ? ((Map<?, ?>) o).entrySet() : (Collection<?>) o) {
                    b.append(sep);
                    sep = ",";
                    if (map) {
                        write(b, String.valueOf(((Map.Entry<?, ?>) e).getKey()));
                        b.append(':');
                        e = ((Map.Entry<?, ?>) e).getValue();
                    }
                    write(b, e);
                }
                b.append(map ? '}' : ']');
            } else if (o instanceof String) {
                b.append('"');
                for (char c : ((String) o).toCharArray()) {
                    int k = ESCAPES.indexOf(c);
                    if (k >= 0 && c != '/') {
                        b.append('\\').append(LETTERS.charAt(k));
                    } else if (c < 0x20) {
                        b.append(String.format("\\u%04x", (int) c));
                    } else {
                        b.append(c);
                    }
                }
                b.append('"');
            } else {
                b.append(o);
            }
        }
    }
}
