/*
 * Stands in for the restaurant's web service: the WS* endpoints the app's webservice tasks post to
 * (ws.orders.example, ws.ordering.example, api.ordering.example on 8080), the push-id registration
 * at CommonUtilities.SERVER_URL + "register", the image host of menu, coupon and gift pictures
 * (images.example, web01.menu-images.example on 80) and the geocoder MapUtility asks (maps.google.com
 * on 80). Protocol as in WebServiceTask: form-encoded POST fields whose values are
 * Base64(AES/CBC/PKCS5Padding(JSON)) with the app's key and IV; answers are encrypted the same way.
 * Every answer is computed from the request and the data file; changes stay in memory.
 *
 * Run: java -cp <classes>:json.jar wsstub.WsStub [data.json] [ports]
 * (ports comma-separated; default -Dwsstub.ports, else 8080,80; all on 127.0.0.1)
 */
package wsstub;

import com.sun.net.httpserver.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.regex.*;

import javax.crypto.Cipher;
import javax.crypto.spec.*;
import javax.imageio.ImageIO;

import org.json.*;

import static java.nio.charset.StandardCharsets.*;

/**
 * One handler for every port and host; requests are dispatched by path and handled one at a time.
 */
public class WsStub implements HttpHandler {
    private static final byte[] KEY = "AES_KEY_16_BYTES".getBytes(UTF_8);
    private static final byte[] IV = new byte[16];
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("MM/dd/yyyy");
    /** The form field each endpoint reads its request from. */
    private static final Map<String, String> FIELDS = Map.of("/WSDBUpdate", "DBRequest", "/WSHours", "HoursRequest",
            "/WSTweet", "TweetRequest", "/WSCoupon", "CouponRequest", "/WSRedeem", "RedeemRequest", "/WSGiftCert", "GiftCertRequest",
            "/WSGiftCertRedeem", "GiftCertRedeemRequest", "/WSOrderService", "OrderInfo", "/WSChangePWD", "ChangePWDRequest");

    private final JSONObject data;
    private final int r;
    private final String rid;
    private final List<String> images = new ArrayList<>();
    private final Map<String, JSONObject> orders = new HashMap<>();
    private final Set<String> regIds = new LinkedHashSet<>();
    private int orderSeq;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        String file = args.length > 0 ? args[0] : "stubs/server/data.json";
        String ports = args.length > 1 ? args[1] : System.getProperty("wsstub.ports", "8080,80");
        WsStub stub = new WsStub(new JSONObject(new String(Files.readAllBytes(Paths.get(file)), UTF_8)));
        for (String port : ports.split(",")) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(port.trim())), 0);
            server.createContext("/", stub);
            server.start();
            System.out.println("wsstub: listening on 127.0.0.1:" + port.trim());
        }
    }

    WsStub(JSONObject data) {
        this.data = data;
        r = data.getInt("restaurant_id");
        rid = String.valueOf(r);
        orderSeq = data.optInt("first_order_seq", 1);
        for (Object m : data.getJSONArray("menu"))
            for (Object i : ((JSONObject) m).getJSONArray("items"))
                images.add(URI.create(menuImage(((JSONObject) m).getInt("i_menu_id"), ((JSONObject) i).getInt("i_item_no"))).getPath());
        for (Object c : data.getJSONArray("coupons")) images.add(URI.create(((JSONObject) c).getString("CouponPath")).getPath());
        for (Object g : data.getJSONArray("gifts")) images.add(URI.create(((JSONObject) g).getString("GiftCertPath")).getPath());
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), type = "text/plain";
        int code = 200;
        byte[] body;
        try {
            if (images.contains(path)) {
                body = image(path);
                type = "image/jpeg";
            } else if (path.equals("/maps/api/geocode/json")) {
                body = geocode(form(ex.getRequestURI().getRawQuery())).toString().getBytes(UTF_8);
                type = "application/json";
            } else {
                Map<String, String> form = form(new String(ex.getRequestBody().readAllBytes(), ISO_8859_1));
                if (path.equals("/register")) {
                    String regId = form.getOrDefault("regId", "");
                    if (!regId.isEmpty() && regIds.add(regId)) System.out.println("wsstub: registered push id " + regId);
                    code = regId.isEmpty() ? 400 : 200;
                    body = regId.isEmpty() ? new byte[0] : "OK".getBytes(UTF_8);
                } else {
                    JSONObject out = FIELDS.containsKey(path) ? service(path, form, in(form, FIELDS.get(path))) : null;
                    code = out == null ? 404 : 200;
                    body = out == null ? new byte[0] : aes(Cipher.ENCRYPT_MODE, out.toString().getBytes(UTF_8));
                }
            }
        } catch (Exception e) {
            System.out.println("wsstub: " + path + ": " + e);
            code = 400;
            body = new byte[0];
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
        ex.close();
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + path + " -> " + code);
    }

    /** Answers one decrypted request q; null (no answer) for another restaurant. */
    private JSONObject service(String path, Map<String, String> form, JSONObject q) throws Exception {
        if (!rid.equals(q.has("RestaurantID") ? q.getString("RestaurantID") : q.optString("i_restaurant_id"))) return null;
        JSONArray list = new JSONArray();
        switch (path) {
            case "/WSDBUpdate": return dbUpdate(q.optString("DBRequestVersion"));
            case "/WSHours":
                for (Object h : data.getJSONArray("hours")) list.put(copy(h).put("i_restaurant_id", r));
                return new JSONObject().put("HoursObjs", list);
            case "/WSTweet": {
                JSONObject n = data.getJSONObject("notification");
                boolean show = !LocalDate.now().isAfter(LocalDate.parse(n.getString("d_endDate"), DATE));
                return copy(n).put("i_restaurant_id", rid).put("s_notification", show ? n.getString("s_notification") : "");
            }
            case "/WSCoupon":
                for (Object c : data.getJSONArray("coupons"))
                    if (usable((JSONObject) c)) {
                        JSONObject w = fill(copy(c), "i_restaurant_id", r, "Password", "", "Coupon_Value", 0, "Minimum_Value", 0,
                                "IsLimited", true, "IsSMQCoupon", false, "IsSpecificItemCoupon", false, "i_menu_id", 0, "i_item_id", 0,
                                "i_item_qty", 0, "IsDineIn", false, "IsDelivery", false, "IsTakeOut", false);
                        w.remove("RedeemCode");
                        list.put(w);
                    }
                return new JSONObject().put("Coupons", list);
            case "/WSRedeem": return redeem(q);
            case "/WSGiftCert":
                for (Object g : data.getJSONArray("gifts"))
                    if (usable((JSONObject) g)) {
                        JSONObject w = copy(g).put("i_restaurant_id", rid).put("Password", "");
                        w.remove("RedeemCode");
                        w.remove("Remaining");
                        list.put(w);
                    }
                return new JSONObject().put("GiftCerts", list);
            case "/WSGiftCertRedeem": {
                JSONObject g = find("gifts", "GiftCertID", q.optInt("GiftCertID"));
                if (g == null || !usable(g)) return result(false, "This gift certificate is no longer available.");
                if (!g.getString("RedeemCode").equalsIgnoreCase(q.optString("GiftCertRedeemCode").trim()))
                    return result(false, "Invalid redeem code.");
                g.put("Remaining", g.getInt("Remaining") - 1);
                return result(true, String.format("Gift certificate redeemed: $%.2f", g.getDouble("Amount")));
            }
            case "/WSOrderService": return order(in(form, "ItemInfo").getJSONArray("OrderItem"), q);
            case "/WSChangePWD": {
                JSONObject c = null;
                for (Object o : data.getJSONArray("customers"))
                    if (((JSONObject) o).getString("unique_id").equalsIgnoreCase(q.optString("UniqueID"))) c = (JSONObject) o;
                String msg = "Your password has been changed.";
                if (c == null) msg = "Unknown user.";
                else if (!c.getString("password").equals(q.optString("OldPassword"))) msg = "The old password is incorrect.";
                else if (q.optString("NewPassword").isEmpty()) msg = "The new password must not be empty.";
                else c.put("password", q.getString("NewPassword"));
                return new JSONObject().put("Result", msg.startsWith("Your")).put("ChangePWDMessage", msg);
            }
            default: return null;
        }
    }

    /** The full menu payload when the client's version is older than DATABASE_VERSION, else Result 0. */
    private JSONObject dbUpdate(String client) {
        JSONObject settings = data.getJSONObject("settings");
        String version = settings.getString("DATABASE_VERSION");
        if (client.matches("\\d{8}") && client.compareTo(version) >= 0) return new JSONObject().put("Result", 0);
        JSONArray menus = new JSONArray(), items = new JSONArray(), prices = new JSONArray(), groups = new JSONArray(),
                options = new JSONArray(), hours = new JSONArray(), charges = new JSONArray(), rows = new JSONArray();
        JSONArray menu = data.getJSONArray("menu");
        for (int m = 0; m < menu.length(); m++) {
            JSONObject c = fill(copy(menu.get(m)), "i_restaurant_id", r, "b_active", 1, "t_menu_info", "", "i_seqnum", m + 1);
            JSONArray list = (JSONArray) c.remove("items");
            int menuId = c.getInt("i_menu_id");
            menus.put(c);
            for (int k = 0; k < list.length(); k++) {
                JSONObject i = list.getJSONObject(k);
                String img = menuImage(menuId, i.getInt("i_item_no"));
                items.put(fill(copy(i), "i_restaurant_id", r, "i_menu_id", menuId, "c_item_image", img,
                        "c_item_short_description", i.getString("c_item_name"), "c_item_image_thumbnail", img, "c_item_size", "",
                        "d_item_option_extra", 0, "d_item_size_extra", 0, "b_active_flag", 1, "i_seqnum", k + 1, "i_spicy", 0, "i_popular", 0));
                prices.put(new JSONObject().put("i_restaurant_id", r).put("i_menu_id", menuId).put("i_item_no", i.getInt("i_item_no"))
                        .put("i_price_no", 1).put("c_price_name", "Regular").put("n_price", i.getDouble("n_price")).put("b_active", 1)
                        .put("d_active_date", "2025-01-01"));
            }
        }
        for (Object o : data.getJSONArray("option_groups")) {
            JSONObject g = fill(copy(o), "deletedFlag", 0);
            JSONArray list = (JSONArray) g.remove("options");
            groups.put(g);
            for (int k = 0; k < list.length(); k++)
                options.put(fill(copy(list.get(k)), "i_restaurant_id", r, "opt_groupid", g.getInt("opt_groupid"), "opt_seqnum", k + 1));
        }
        for (Object h : data.getJSONArray("business_hours")) hours.put(fill(copy(h), "i_restaurant_id", r, "i_suspendFlag", 0));
        for (Object c : data.getJSONArray("charges")) charges.put(fill(copy(c), "i_restaurant_id", r));
        for (String name : new TreeSet<>(settings.keySet()))
            rows.put(new JSONObject().put("settingsid", rows.length() + 1).put("i_restaurant_id", r).put("settings_name", name)
                    .put("settings_value", settings.getString(name)).put("settings_alt_value", "").put("deletedflag", 0));
        return new JSONObject().put("Result", 1).put("DBVersion", version).put("MenuObjs", menus).put("MenuItemObjs", items)
                .put("OptionGroupObjs", groups).put("OptionObjs", options).put("PriceObjs", prices)
                .put("BusinessHoursObjs", hours).put("ChargesObjs", charges).put("SettingsObjs", rows);
    }

    /** A coupon is redeemed with its code, or ("In App") with the number of the order it was used in. */
    private JSONObject redeem(JSONObject q) {
        JSONObject c = find("coupons", "CouponID", q.optInt("couponID"));
        if (c == null || !usable(c)) return result(false, "This coupon is no longer available.");
        String orderNo = q.optString("c_order_no");
        JSONObject order = orders.get(orderNo);
        if (!orderNo.isEmpty()) {
            if (order == null || order.getInt("CouponID") != c.getInt("CouponID") || order.getBoolean("redeemed"))
                return result(false, "The coupon was not used in order " + orderNo + ".");
            order.put("redeemed", true);
        } else if (!c.getString("RedeemCode").equalsIgnoreCase(q.optString("RedeemCode").trim())) {
            return result(false, "Invalid redeem code.");
        }
        c.put("Remaining", c.getInt("Remaining") - 1);
        return result(true, "Coupon redeemed. " + c.getInt("Remaining") + " remaining.");
    }

    /** Status 0 with a new order number; 1 for a bad card; 9 for items the restaurant does not sell. */
    private JSONObject order(JSONArray items, JSONObject info) {
        int status = items.length() > 0 ? 0 : 9;
        for (Object o : items) {
            JSONObject it = (JSONObject) o;
            if (menuItem(it.optInt("i_menu_id"), it.optInt("i_item_no")) == null || it.optInt("i_quantity") < 1) status = 9;
        }
        if (status == 0 && !cardOk(info.getJSONObject("PaymentInfo"))) status = 1;
        String orderNo = "";
        if (status == 0) {
            orderNo = String.format("%s-%04d-%03d", LocalDate.now().format(DateTimeFormatter.ofPattern("yyMMdd")), r, orderSeq++);
            orders.put(orderNo, new JSONObject().put("CouponID", info.optInt("CouponID")).put("redeemed", false));
        }
        return new JSONObject().put("sOrderNumber", orderNo).put("sReceiptPath", "").put("status", status);
    }

    /** Luhn, not on the declined list, and an expiry (MM/YY) not before this month. */
    private boolean cardOk(JSONObject pay) {
        String n = pay.optString("CardNumber").replaceAll("[\\s-]", "");
        if (!n.matches("\\d{12,19}") || data.getJSONArray("declined_cards").toList().contains(n)) return false;
        int sum = 0;
        for (int i = 0; i < n.length(); i++) {
            int d = (n.charAt(n.length() - 1 - i) - '0') * (i % 2 + 1);
            sum += d > 9 ? d - 9 : d;
        }
        Matcher m = Pattern.compile("(\\d{1,2})\\s*/?\\s*(\\d{2}|\\d{4})").matcher(pay.optString("Expiration").trim());
        if (sum % 10 != 0 || !m.matches()) return false;
        int month = Integer.parseInt(m.group(1)), year = Integer.parseInt(m.group(2));
        return month >= 1 && month <= 12 && !YearMonth.of(year < 100 ? 2000 + year : year, month).isBefore(YearMonth.now());
    }

    private JSONObject geocode(Map<String, String> query) {
        JSONObject out = new JSONObject().put("status", "ZERO_RESULTS").put("results", new JSONArray());
        // Any non-empty key is accepted here, while the Google Geocoding API also answers
        // REQUEST_DENIED for a key it does not accept.
        if (query.getOrDefault("key", "").isEmpty()) return out.put("status", "REQUEST_DENIED");
        // A missing or empty address ends in ZERO_RESULTS in this stub, whereas the Geocoding API
        // answers INVALID_REQUEST when the query has no address, components or latlng.
        String address = norm(query.getOrDefault("address", ""));
        JSONObject points = data.getJSONObject("geocoder");
        // A result is returned only when a data-file name is equal to the address after norm, so
        // "Main St." matches "main st" but any other spelling gives ZERO_RESULTS; the Geocoding
        // API matches addresses loosely and can return partial matches.
        for (String name : points.keySet())
            if (!address.isEmpty() && norm(name).equals(address)) {
                JSONArray p = points.getJSONArray(name);
                JSONObject location = new JSONObject().put("lat", p.getDouble(0)).put("lng", p.getDouble(1));
                // Each result carries only formatted_address and geometry.location, while the
                // Geocoding API also sends fields such as address_components, place_id and types,
                // which a client gets no value for here.
                out.put("status", "OK").getJSONArray("results")
                        .put(new JSONObject().put("formatted_address", name).put("geometry", new JSONObject().put("location", location)));
            }
        return out;
    }

    /** A plain placeholder JPEG, one solid colour per image path. */
    private byte[] image(String path) throws IOException {
        boolean menu = path.startsWith("/menu/");
        BufferedImage img = new BufferedImage(menu ? 160 : 320, menu ? 120 : 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((images.indexOf(path) * 0.618034f) % 1f, 0.6f, 0.9f));
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    private String menuImage(int menuId, int itemNo) {
        return String.format("http://images.example/menu/%s-%03d-%03d.jpg", rid, menuId, itemNo);
    }

    private JSONObject menuItem(int menuId, int itemNo) {
        JSONObject m = find("menu", "i_menu_id", menuId);
        if (m != null)
            for (Object i : m.getJSONArray("items"))
                if (((JSONObject) i).getInt("i_item_no") == itemNo) return (JSONObject) i;
        return null;
    }

    private JSONObject find(String list, String key, int id) {
        for (Object o : data.getJSONArray(list))
            if (((JSONObject) o).getInt(key) == id) return (JSONObject) o;
        return null;
    }

    /** In date (begin and end days included) and not used up. */
    private static boolean usable(JSONObject o) {
        LocalDate today = LocalDate.now();
        return o.getInt("Remaining") > 0 && !today.isBefore(LocalDate.parse(o.getString("EffBegDate"), DATE))
                && !today.isAfter(LocalDate.parse(o.getString("EffEndDate"), DATE));
    }

    private static JSONObject result(boolean ok, String msg) {
        return new JSONObject().put("IsSuccessful", ok).put("RedeemMsg", msg);
    }

    /** Puts each key/value pair that o does not have yet. */
    private static JSONObject fill(JSONObject o, Object... kv) {
        for (int i = 0; i < kv.length; i += 2)
            if (!o.has((String) kv[i])) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    private static JSONObject copy(Object o) {
        return new JSONObject(o.toString());
    }

    private static String norm(String s) {
        return s.toLowerCase().replaceAll("[^a-z0-9]+", " ").trim();
    }

    private static Map<String, String> form(String s) {
        Map<String, String> map = new HashMap<>();
        for (String pair : s == null ? new String[0] : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        return map;
    }

    private static JSONObject in(Map<String, String> form, String name) throws Exception {
        String value = form.get(name);
        if (value == null) throw new IllegalArgumentException("missing form field " + name);
        return new JSONObject(new String(aes(Cipher.DECRYPT_MODE, value.getBytes(ISO_8859_1)), UTF_8));
    }

    /** Encrypting gives Base64 text; decrypting takes Base64 text (line breaks ignored). */
    private static byte[] aes(int mode, byte[] in) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        return mode == Cipher.ENCRYPT_MODE ? Base64.getEncoder().encode(cipher.doFinal(in))
                : cipher.doFinal(Base64.getMimeDecoder().decode(in));
    }
}
