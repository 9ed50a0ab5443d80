// Stand-in for the brand's API server (not available here): a small HTTP server on loopback
// (127.0.0.1, a free port) that answers the app's JSON POSTs by their "action", from its own data
// file api-data.json (pools, their nodes, the init flags and split-tunnel policy, the SKUs) and from
// what each device has sent (its tier and expiry, its open session). It also serves the pools' flag
// placeholders (flags/<n>.png, one solid shape and the pool's short name each), whose own addresses the
// init reply gives as flagImageUrl. Started in-process by the start command and by the tests.
package apistandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class ApiServer {

    private static class Device {
        final int id;
        int tier = 1;
        String productID;
        long expiry;
        boolean inSession;

        Device(int id) {
            this.id = id;
        }
    }

    private final HttpServer server;
    private final JSONObject data;
    private final List<JSONObject> requests = new ArrayList<>();
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, Object> initFields = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private int nextDeviceId = 1, nextSessionId = 1, nextNode;
    private Integer nodePort;
    private int initStatus = 200;
    private String initBody;

    private ApiServer() throws IOException {
        try (InputStream in = ApiServer.class.getResourceAsStream("api-data.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", this::handle);
        server.createContext("/flags/", this::flag);
    }

    public static ApiServer start() throws IOException {
        ApiServer api = new ApiServer();
        api.server.start();
        return api;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The JSON bodies received so far, newest last. */
    public synchronized List<JSONObject> requests() {
        return new ArrayList<>(requests);
    }

    // ---- for tests: set the world up ----

    public void setDeviceTier(String deviceId, int tier) {
        setDeviceTier(deviceId, tier, null);
    }

    /** Tier 2 or 3 runs for 30 days from now; productID is what init reports in purchaseObj. */
    public synchronized void setDeviceTier(String deviceId, int tier, String productID) {
        Device d = device(deviceId);
        d.tier = tier;
        d.productID = productID;
        d.expiry = tier > 1 ? System.currentTimeMillis() + 30L * 24 * 3600 * 1000 : 0;
    }

    /** Every node answers with this port from now on (e.g. a closed one). */
    public synchronized void setNodePort(int port) {
        nodePort = port;
    }

    /** init answers with this HTTP status (200 again to answer normally). */
    public synchronized void setInitStatus(int httpCode) {
        initStatus = httpCode;
    }

    /** init answers 200 with this raw text (null to answer normally). */
    public synchronized void setInitBody(String raw) {
        initBody = raw;
    }

    /** Sets a top-level field of every init reply (a JSONArray/JSONObject/value), or drops it when null. */
    public synchronized void setInitField(String name, Object value) {
        initFields.put(name, value);
    }

    // ---- the API ----

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            requests.add(request);
            String action = request.optString("action");
            if (action.equals("init") && initStatus != 200) {
                status = initStatus;
                reply = "{\"success\":false}";
            } else if (action.equals("init") && initBody != null) {
                reply = initBody;
            } else {
                reply = answer(action, request, exchange).toString();
            }
        } catch (JSONException e) {
            status = 400;
            reply = "{\"success\":false}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private JSONObject answer(String action, JSONObject request, HttpExchange exchange) throws JSONException {
        Device device = device(request.optString("deviceID"));
        switch (action) {
            case "init":
                return init(device, exchange);
            case "getPremiumUserpass":
                return userPass(device, request);
            case "getSSNode":
                return ssNode(device, request);
            case "successConnectCall":
                device.inSession = true;
                return success(true);
            case "failedConnectCall":
            case "disconnectCall":
                device.inSession = false;
                return success(true);
            case "keepAlive":
                return success(true);
            case "subscribeDeviceToPremium":
                return success(subscribe(device, request));
            default:
                return success(false);
        }
    }

    private JSONObject init(Device device, HttpExchange exchange) throws JSONException {
        if (device.tier > 1 && device.expiry < System.currentTimeMillis()) {
            device.tier = 1;
            device.productID = null;
            device.expiry = 0;
        }
        JSONObject reply = new JSONObject(data.getJSONObject("init").toString());
        JSONArray pools = new JSONArray(data.getJSONArray("pools").toString());
        for (int i = 0; i < pools.length(); i++) {
            pools.getJSONObject(i).remove("nodes");
            pools.getJSONObject(i).remove("maintenance");
            pools.getJSONObject(i).put("flagImageUrl", baseUrl() + pools.getJSONObject(i).getString("flagImageUrl"));
        }
        reply.put("initPoolsArray", pools);
        reply.put("isFreeOrTrialOrPremium", device.tier);
        if (device.tier == 3) {
            JSONObject purchase = new JSONObject();
            if (device.productID != null) {
                purchase.put("productID", device.productID);
            }
            reply.put("purchaseObj", purchase);
        }
        reply.put("expiryDate", device.expiry == 0 ? "" : dateFormat.format(device.expiry));
        reply.put("intPkDeviceID", device.id);
        reply.put("userRequestSourceIPv4", exchange.getRemoteAddress().getAddress().getHostAddress());
        for (Map.Entry<String, Object> field : initFields.entrySet()) {
            if (field.getValue() == null) {
                reply.remove(field.getKey());
            } else {
                reply.put(field.getKey(), field.getValue());
            }
        }
        return reply;
    }

    /** GET of a flag file that a pool of the data file names (its flagImageUrl there), as image/png; 404 for others. */
    private void flag(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        byte[] bytes = null;
        JSONArray pools = data.optJSONArray("pools");
        for (int i = 0; i < pools.length(); i++) {
            if (path.equals(pools.optJSONObject(i).optString("flagImageUrl"))) {
                try (InputStream in = ApiServer.class.getResourceAsStream(path)) {
                    bytes = in.readAllBytes();
                }
                break;
            }
        }
        if (bytes == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }

    /** OpenConnect credentials for the pool asked for; a session still open is ended first. */
    private JSONObject userPass(Device device, JSONObject request) throws JSONException {
        JSONObject pool = allowedPool(device, request);
        if (pool == null) {
            return success(false);
        }
        if (device.inSession) {
            device.inSession = false;
            return new JSONObject().put("resetSessionAndStartOver", true).put("resetSessionMessage", "");
        }
        JSONObject node = node(pool);
        int session = nextSessionId++;
        JSONObject reply = new JSONObject()
                .put("username", "u" + device.id + "s" + session)
                .put("password", secret())
                .put("maxSessionTimeMilliSeconds", data.getInt("maxSessionTimeMilliSeconds"))
                .put("nodeIP", node.getString("nodeIP"))
                .put("nodePort", port(node))
                .put("intPkAppLegSessionID", session);
        if (pool.optBoolean("maintenance")) {
            reply.put("forceSelectFirstRoute", true);
        }
        return reply;
    }

    /** A Shadowsocks node of the pool asked for, with a fresh password. */
    private JSONObject ssNode(Device device, JSONObject request) throws JSONException {
        JSONObject pool = allowedPool(device, request);
        if (pool == null) {
            return success(false);
        }
        JSONObject node = node(pool);
        return new JSONObject()
                .put("nodeIP", node.getString("nodeIP"))
                .put("nodePort", port(node))
                .put("password", secret())
                .put("security", data.getString("ssMethod"))
                .put("maxSessionTimeMilliSeconds", data.getInt("maxSessionTimeMilliSeconds"));
    }

    /** The receipt must name a purchase token and one of the SKUs; the device then becomes premium. */
    private boolean subscribe(Device device, JSONObject request) throws JSONException {
        JSONObject receipt = request.optJSONObject("googleSubscriptionReceiptObj");
        JSONObject skuMonths = data.getJSONObject("skuMonths");
        if (receipt == null || receipt.optString("purchaseToken").isEmpty() || !skuMonths.has(receipt.optString("productId"))) {
            return false;
        }
        Calendar expiry = Calendar.getInstance();
        expiry.add(Calendar.MONTH, skuMonths.getInt(receipt.getString("productId")));
        device.tier = 3;
        device.productID = receipt.getString("productId");
        device.expiry = expiry.getTimeInMillis();
        return true;
    }

    /** The data file's pool named by userSelectedPoolObj, or null when unknown or above the device's tier. */
    private JSONObject allowedPool(Device device, JSONObject request) throws JSONException {
        JSONObject selected = request.optJSONObject("userSelectedPoolObj");
        JSONArray pools = data.getJSONArray("pools");
        for (int i = 0; selected != null && i < pools.length(); i++) {
            JSONObject pool = pools.getJSONObject(i);
            if (pool.getInt("listPlaceNumber") == selected.optInt("listPlaceNumber")) {
                return pool.getInt("isFreeOrTrialOrPremium") == 3 && device.tier == 1 ? null : pool;
            }
        }
        return null;
    }

    private JSONObject node(JSONObject pool) throws JSONException {
        JSONArray nodes = pool.getJSONArray("nodes");
        return nodes.getJSONObject(nextNode++ % nodes.length());
    }

    /** nodePort 0 in the data file means this server's own port. */
    private int port(JSONObject node) throws JSONException {
        if (nodePort != null) {
            return nodePort;
        }
        int port = node.getInt("nodePort");
        return port == 0 ? server.getAddress().getPort() : port;
    }

    private Device device(String deviceId) {
        return devices.computeIfAbsent(deviceId, id -> new Device(nextDeviceId++));
    }

    private String secret() {
        byte[] bytes = new byte[12];
        random.nextBytes(bytes);
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02x", b));
        }
        return text.toString();
    }

    private static JSONObject success(boolean success) throws JSONException {
        return new JSONObject().put("success", success);
    }
}
