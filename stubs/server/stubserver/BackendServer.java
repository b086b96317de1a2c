/*
 * Serves the app's HTTP API from in-memory state read from a JSON seed file, on a loopback port
 * with a four-thread pool. Apart from the download path, every request goes through handle, which
 * routes while holding the server's lock, so all state is changed under that one lock, and scans()
 * and pdiRecords() read under it too. Version check, login and logout need no session; every other
 * known path first requires vcmobile to equal the phone stored for vcsession. Replies use the
 * resStatus/msg/resData envelope, or Code/Message/Result for app/ paths other than the logistics
 * query. An order's stage comes from which of its dates are set, and it drives status texts,
 * filters and statistics.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

/**
 * Stand-in for the app's back-end server (the HTTP API under Config.apiUrl), which cannot be had.
 * It keeps users, sessions, orders, scans with the logistics records they make, PDI records and
 * hand-delivered order bindings in memory, seeded from seed.json (system property
 * stubserver.seed), and answers every endpoint the app calls from that state. Loopback only.
 */
public class BackendServer {
    /** fstate by stage: an order's stage follows from the latest of its dates that is set. */
    static final String[] STATES = {"未提车", "未离昌", "在途", "已到达", "已回单"};
    /** bscantag 1 = in transit, 2 = reach. */
    static final String[] TAGS = {"", "在途", "到达"};
    static final List<String> KINDS = Arrays.asList("工厂", "承运商", "管理方", "经销商");
    static final Map<String, String> SORT_COLUMNS = new HashMap<>();
    static {
        String[] pairs = {"VCPLINTH", "vcplinth", "VCCARSTYLENAME", "vcstylename", "OUT", "dtout",
                "TARGETCITY", "targetcity", "CURRENTCITY", "currentcity", "DTGETFINISH", "dtgetfinish",
                "DTFOLLOW", "dtcomedate"};
        for (int i = 0; i < pairs.length; i += 2) SORT_COLUMNS.put(pairs[i], pairs[i + 1]);
    }
    static final String SESSION_INVALID = "会话已失效，请重新登录";

    private final HttpServer http;
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();    // session id -> phone
    private final List<JSONObject> orders = new ArrayList<>();
    private final List<JSONObject> records = new ArrayList<>();     // logistics records
    private final int seededRecords;
    private final List<JSONObject> pdi = new ArrayList<>();
    private final Map<String, JSONObject> bindings = new HashMap<>(); // order no -> binding
    private final JSONObject latest;
    private final String notice;

    private BackendServer(int port, JSONObject seed) throws Exception {
        for (JSONObject u : list(seed.getJSONArray("users"))) users.put(u.getString("vcmobile"), u);
        orders.addAll(list(seed.getJSONArray("orders")));
        records.addAll(list(seed.optJSONArray("records")));
        seededRecords = records.size();
        latest = seed.getJSONObject("latestVersion");
        notice = seed.optString("notice");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    public static BackendServer start(int port) {
        try {
            String seed = System.getProperty("stubserver.seed", "stubs/server/seed.json");
            return new BackendServer(port, new JSONObject(new String(Files.readAllBytes(Paths.get(seed)), StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException("server stand-in failed to start: " + e, e);
        }
    }

    public static void main(String[] args) {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        System.out.println("Back-end stand-in listening at " + server.url());
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Scans recorded since start: vcorderno, vcx, vcy, vclocation, bscantag, vcmobile, dtcurrdate, photos. */
    public synchronized List<JSONObject> scans() {
        return new ArrayList<>(records.subList(seededRecords, records.size()));
    }

    /** PDI forms received: vcorderno, vccheck, vcdescribe, vcmobile, dtcreate, photos (part names). */
    public synchronized List<JSONObject> pdiRecords() {
        return new ArrayList<>(pdi);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceFirst("^/+", "").toLowerCase();
        String type = "application/json; charset=utf-8";
        int status = 200;
        byte[] out;
        try {
            Req r = new Req(ex);
            if (path.startsWith("download/")) {
                type = "application/vnd.android.package-archive";
                // The download reply is a one-line text naming the latest version, sent with the
                // APK content type, rather than a package file.
                out = ("APK stand-in of version " + latest.getString("version") + "\n").getBytes(StandardCharsets.UTF_8);
            } else {
                JSONObject answer;
                synchronized (this) {
                    answer = route(path, r);
                }
                if (answer == null) {
                    status = 404;
                    answer = fail(path, "接口不存在: " + path);
                }
                out = answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 500;
            try {
                out = fail(path, "服务器错误: " + e).toString().getBytes(StandardCharsets.UTF_8);
            } catch (Exception e2) {
                out = new byte[0];
            }
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** JSON-body calls answer {Code, Message, Result}, except the logistics query. */
    private static boolean codeStyle(String path) {
        return path.startsWith("app/") && !path.endsWith("orderlogisticquery");
    }

    private static JSONObject fail(String path, String msg) throws Exception {
        return codeStyle(path) ? code(0, msg, new JSONArray()) : res(0, msg, new JSONArray());
    }

    private JSONObject route(String path, Req r) throws Exception {
        switch (path) {
            case "api/checkversion":
                return checkVersion(r);
            case "api/userlogin":
                return login(r);
            case "api/userlogout":
                sessions.values().removeIf(r.s("vcmobile")::equals);
                return res(1, "已退出登录", new JSONArray());
            case "api/checksession": case "api/userqry": case "api/userupdate": case "api/userchangepassword":
            case "api/getshowmsg": case "api/orderquery": case "api/orderquerydetail": case "api/orderqueryts":
            case "api/orderscan": case "api/pdiinfoinsert": case "app/api/orderquerylogistics/orderlogisticquery":
            case "app/api/orderstatistics/orderdetailstatistics":
            case "app/api/orderstatistics/getorderevaluatestatistics": case "app/api/manualorderscan/manualorderscan":
                break;
            default:
                return null;
        }
        String phone = r.s("vcmobile");
        if (phone.isEmpty() || !phone.equals(sessions.get(r.s("vcsession")))) return fail(path, SESSION_INVALID);
        JSONObject user = users.get(phone);
        switch (path) {
            case "api/checksession":
            case "api/userqry":
                return res(1, "", one(userJson(user, null)));
            case "api/userupdate":
                return updateUser(user, r);
            case "api/userchangepassword":
                return changePassword(user, r);
            case "api/getshowmsg":
                return res(1, notice, notice.isEmpty() ? new JSONArray() : one(new JSONObject().put("msg", notice)));
            case "api/orderquery":
                return queryOrders(r);
            case "api/orderquerydetail":
                return orderDetail(r);
            case "api/orderqueryts":
                return ordersByStatus(r);
            case "api/orderscan":
                return orderScan(phone, r);
            case "api/pdiinfoinsert":
                return pdiInsert(phone, r);
            case "app/api/orderquerylogistics/orderlogisticquery":
                return logistics(r);
            case "app/api/orderstatistics/orderdetailstatistics":
                return detailStatistics(r);
            case "app/api/orderstatistics/getorderevaluatestatistics":
                return evaluateStatistics(r);
            default:
                return manualScan(phone, r);
        }
    }

    // region users

    private JSONObject checkVersion(Req r) throws Exception {
        if (r.p.containsKey("unittest-net-connection")) return res(1, "", new JSONArray());
        String version = latest.getString("version");
        int flag = compareVersions(version, r.s("version")) > 0 ? (latest.optBoolean("forced") ? 2 : 1) : 0;
        return res(1, "", one(new JSONObject().put("updateflag", flag).put("version", version)
                .put("url", url() + "download/app-" + version + ".apk")));
    }

    private JSONObject login(Req r) throws Exception {
        JSONObject u = users.get(r.s("vcmobile"));
        if (u == null || !u.getString("password").equals(base64(r.s("vcpassword")))) {
            return res(0, "手机号或密码错误", new JSONArray());
        }
        String session = UUID.randomUUID().toString().replace("-", "");
        sessions.put(session, u.getString("vcmobile"));
        return res(1, "登录成功", one(userJson(u, session)));
    }

    private static JSONObject userJson(JSONObject u, String session) throws Exception {
        JSONObject json = new JSONObject(u.toString());
        json.remove("password");
        if (session != null) json.put("vcsession", session);
        return json;
    }

    /** The app URL-encodes name, number and kind before building the query, so they are decoded once more. */
    private static JSONObject updateUser(JSONObject u, Req r) throws Exception {
        String name = decode(r.s("vcusername")), no = decode(r.s("vcuserno")), kind = decode(r.s("vcuserkind"));
        if (name.isEmpty()) return res(0, "用户名不能为空", new JSONArray());
        if (!KINDS.contains(kind)) return res(0, "用户分类无效: " + kind, new JSONArray());
        u.put("vcusername", name).put("vcuserno", no).put("vcuserkind", kind);
        return res(1, "用户信息已修改", new JSONArray());
    }

    private static JSONObject changePassword(JSONObject u, Req r) throws Exception {
        String newPassword = base64(r.s("vcnewpassword"));
        if (!u.getString("password").equals(base64(r.s("vcoldpassword")))) return res(0, "原密码错误", new JSONArray());
        if (newPassword == null || newPassword.isEmpty()) return res(0, "新密码不能为空", new JSONArray());
        u.put("password", newPassword);
        return res(1, "密码修改成功", new JSONArray());
    }

    // endregion

    // region orders

    private JSONObject queryOrders(Req r) throws Exception {
        String no = decode(r.s("vcorderno")), trans = decode(r.s("vctransno")), vin = decode(r.s("vcplinth"));
        String flag = r.s("stateflag");
        List<JSONObject> found = select(o -> like(o, "vcorderno", no) && like(o, "vctransno", trans)
                && like(o, "vcplinth", vin) && matchesFlag(o, flag));
        JSONArray data = new JSONArray();
        for (JSONObject o : page(found, num(r.s("pagesize"), 15), num(r.s("pageindex"), 1) - 1)) {
            data.put(copy(o, "vcorderno", "vctransno", "vcplinth", "vctransname", "vcstylename", "vcaddress", "kms")
                    .put("fstate", STATES[stage(o)]).put("dtprearrive", o.optString("dtforearrive")));
        }
        return res(1, "", data).put("total", found.size());
    }

    private JSONObject orderDetail(Req r) throws Exception {
        JSONObject o = find(r.s("vcorderno"));
        if (o == null) return res(1, "", new JSONArray()); // no match: the app shows its no-match text
        JSONObject last = lastRecord(o);
        JSONObject detail = copy(o, "vcorderno", "vcname", "vcmobile", "vclicenseno", "vcfleetname", "dtassign",
                "dtget", "dtgetfinish", "dtin", "dtsetdate", "dttempattest", "dtout", "dtforearrive", "dtcomedate", "dtreturn")
                .put("vccomestate", STATES[stage(o)])
                .put("vclocation", last == null ? o.optString("currentcity") : last.optString("vclocation"))
                .put("vcscanmobile", last == null ? "" : last.optString("vcmobile"))
                .put("dtcurrdate", last == null ? "" : last.optString("dtcurrdate"));
        return res(1, "", one(detail));
    }

    /** Groups orders by status and current position; pageindex counts from 0 here. */
    private JSONObject ordersByStatus(Req r) throws Exception {
        List<JSONObject> sorted = new ArrayList<>(orders);
        sorted.sort(Comparator.comparingInt(BackendServer::stage));
        Map<String, JSONObject> groups = new LinkedHashMap<>();
        for (JSONObject o : sorted) {
            String state = STATES[stage(o)], position = o.optString("currentcity");
            JSONObject group = groups.get(state + "|" + position);
            if (group == null) {
                group = new JSONObject().put("fstate", state).put("position", position).put("orders", new JSONArray());
                groups.put(state + "|" + position, group);
            }
            group.getJSONArray("orders").put(copy(o, "vcorderno", "vcplinth"));
        }
        List<JSONObject> all = new ArrayList<>(groups.values());
        return res(1, "", new JSONArray(page(all, num(r.s("pagesize"), 15), num(r.s("pageindex"), 0))))
                .put("total", all.size());
    }

    /** Zero-km scan: bscantag 1 = in transit, 2 = reach; vcorderNo is a comma list; optional photo part. */
    private JSONObject orderScan(String phone, Req r) throws Exception {
        int tag = num(r.s("bscantag"), 0);
        if (tag != 1 && tag != 2) return res(0, "扫描类型无效: " + r.s("bscantag"), new JSONArray());
        List<JSONObject> found = new ArrayList<>();
        List<String> missing = new ArrayList<>();
        for (String no : r.s("vcorderno").split(",")) {
            if (no.trim().isEmpty()) continue;
            JSONObject o = find(no.trim());
            if (o == null) missing.add(no.trim()); else found.add(o);
        }
        if (!missing.isEmpty()) return res(0, "单号不存在: " + String.join(",", missing), new JSONArray());
        if (found.isEmpty()) return res(0, "请输入单号", new JSONArray());
        JSONArray data = new JSONArray();
        for (JSONObject o : found) {
            JSONObject binding = scan(o, phone, tag, r.s("vcx"), r.s("vcy"), r.files);
            data.put(new JSONObject().put("vcorderno", o.getString("vcorderno")).put("iflag", stage(o) >= 3 ? 1 : 0)
                    .put("IsAutoPost", binding.getInt("IsAutoPost")).put("IsUnBind", binding.getInt("IsUnBind"))
                    .put("Interval", binding.getDouble("Interval")));
        }
        return res(1, String.format("%s扫描成功，共 %d 单", TAGS[tag], found.size()), data);
    }

    /** Hand-delivered scan: BScanTag is OrderStatus.ordinal (1 = on the way, 2 = arrival). */
    private JSONObject manualScan(String phone, Req r) throws Exception {
        JSONObject o = find(r.s("vcorderno"));
        if (o == null) return code(0, "订单不存在: " + r.s("vcorderno"), new JSONArray());
        int tag = num(r.s("bscantag"), 0);
        if (tag != 1 && tag != 2) return code(0, "扫描类型无效: " + r.s("bscantag"), new JSONArray());
        boolean wasArrived = stage(o) >= 3;
        JSONObject binding = scan(o, phone, tag, r.s("vcx"), r.s("vcy"), new JSONArray());
        String msg = wasArrived ? "订单已到达，已解除绑定"
                : tag == 2 ? "已确认到达" : String.format("已更新为在途，每 %s 小时自动上传位置", binding.get("Interval"));
        return code(1, msg, one(copy(binding, "vcorderno", "Interval", "IsUnBind", "IsAutoPost")));
    }

    /**
     * Records a scan as a logistics record and moves the order on; an order that had already
     * arrived is not moved again and its binding ends. Returns the order's binding (kept with its
     * interval while the order is on the way).
     */
    private JSONObject scan(JSONObject o, String phone, int tag, String x, String y, JSONArray photos) throws Exception {
        String no = o.getString("vcorderno");
        JSONObject binding = bindings.containsKey(no) ? bindings.get(no)
                : new JSONObject().put("vcorderno", no).put("Interval", o.has("interval") ? o.get("interval") : 1);
        binding.put("vcmobile", phone).put("IsAutoPost", 0).put("IsUnBind", 0);
        if (stage(o) >= 3) {
            bindings.remove(no);
            return binding.put("IsUnBind", 1);
        }
        String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        String dateKey = tag == 2 ? "dtcomedate" : "dtout";
        if (!has(o, dateKey)) o.put(dateKey, now);
        records.add(new JSONObject().put("vcorderno", no).put("dtcurrdate", now).put("vclocation", x + "," + y)
                .put("vcmobile", phone).put("bscantag", TAGS[tag]).put("vcx", x).put("vcy", y).put("photos", photos));
        binding.put("IsAutoPost", tag == 1 ? 1 : 0);
        bindings.put(no, binding);
        return binding;
    }

    private JSONObject pdiInsert(String phone, Req r) throws Exception {
        JSONObject o = find(r.s("vcorderno"));
        if (o == null) return res(0, "订单不存在: " + r.s("vcorderno"), new JSONArray());
        if (!Arrays.asList("1", "2", "3").contains(r.s("vccheck"))) return res(0, "检查结果无效", new JSONArray());
        if (r.s("vcdescribe").isEmpty()) return res(0, "请填写问题描述", new JSONArray());
        int count = r.files.length();
        if (count < 1 || count > 8) return res(0, "请上传1至8张照片", new JSONArray());
        pdi.add(new JSONObject().put("vcorderno", o.getString("vcorderno")).put("vccheck", r.s("vccheck"))
                .put("vcdescribe", r.s("vcdescribe")).put("vcmobile", phone)
                .put("dtcreate", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")))
                .put("photos", r.files));
        return res(1, String.format("PDI信息已提交，共 %d 张照片", count), new JSONArray());
    }

    /** Answers {resStatus, msg, resData} although it is a JSON-body call; newest record first. */
    private JSONObject logistics(Req r) throws Exception {
        JSONObject o = find(r.s("vcorderno"));
        if (o == null) return res(1, "", new JSONArray()); // no match: the app shows its no-match text
        JSONArray data = new JSONArray();
        for (int i = records.size() - 1; i >= 0; i--) {
            if (records.get(i).optString("vcorderno").equals(o.getString("vcorderno"))) {
                data.put(copy(records.get(i), "vcorderno", "dtcurrdate", "vclocation", "vcmobile", "bscantag"));
            }
        }
        return res(1, "", data);
    }

    // endregion

    // region statistics

    /**
     * StatusFlag: "ZT" in transit, "WLC" picked up but not left, "DDWDH" arrived without receipt,
     * "DDYDH" arrived with receipt, or the search screens' 0..3; empty = all. Date bounds
     * (yyyy-MM-dd) apply to the list's own date; PageNumber counts from 1.
     */
    private JSONObject detailStatistics(Req r) throws Exception {
        String flag = r.s("statusflag"), province = r.s("province"), customer = r.s("customerno");
        String[][] bounds = {{"outnanchangestarttime", "outnanchangeendtime", "dtout"},
                {"getfinishstarttime", "getfinishendtime", "dtgetfinish"}, {"followstarttime", "followendtime", "dtcomedate"}};
        List<JSONObject> found = select(o -> {
            if (!matchesFlag(o, flag)) return false;
            if (!province.isEmpty() && !province.equalsIgnoreCase(o.optString("province"))) return false;
            if (!customer.isEmpty() && !customer.equalsIgnoreCase(o.optString("customerno"))) return false;
            for (String[] b : bounds) {
                String day = o.optString(b[2]).length() >= 10 ? o.optString(b[2]).substring(0, 10) : "";
                if (!r.s(b[0]).isEmpty() && (day.isEmpty() || day.compareTo(r.s(b[0])) < 0)) return false;
                if (!r.s(b[1]).isEmpty() && (day.isEmpty() || day.compareTo(r.s(b[1])) > 0)) return false;
            }
            return true;
        });
        Comparator<JSONObject> order = Comparator.comparing(o -> o.optString("vcorderno"));
        Object sort = r.p.get("ordersortexpression");
        if (sort instanceof String && ((String) sort).startsWith("[")) sort = new JSONArray((String) sort);
        if (sort instanceof JSONArray) {
            Comparator<JSONObject> by = null;
            for (JSONObject s : list((JSONArray) sort)) {
                String field = SORT_COLUMNS.get(s.optString("SortColumnName").toUpperCase());
                if (field == null) return code(0, "排序列无效: " + s.optString("SortColumnName"), new JSONArray());
                Comparator<JSONObject> c = Comparator.comparing(o -> o.optString(field));
                if ("desc".equalsIgnoreCase(s.optString("SortType"))) c = c.reversed();
                by = by == null ? c : by.thenComparing(c);
            }
            if (by != null) order = by.thenComparing(order);
        }
        found.sort(order);
        int size = num(r.s("pagesize"), 30), index = num(r.s("pagenumber"), 1) - 1;
        JSONArray rows = new JSONArray();
        int rn = Math.max(0, size * index);
        for (JSONObject o : page(found, size, index)) {
            rows.put(new JSONObject().put("RN", ++rn).put("OrderNo", o.getString("vcorderno"))
                    .put("Vin", o.optString("vcplinth")).put("CarStyle", o.optString("vcstylename"))
                    .put("OutNanChangTime", o.optString("dtout")).put("ZTDays", days(o.optString("dtout")))
                    .put("CurrentCity", o.optString("currentcity")).put("TargetCity", o.optString("targetcity"))
                    .put("GetFinishTime", o.optString("dtgetfinish")).put("WLCDays", days(o.optString("dtgetfinish")))
                    .put("FollowTime", o.optString("dtcomedate")).put("DDWDHDays", days(o.optString("dtcomedate"))));
        }
        return code(1, "", rows);
    }

    /** Rank 0..3 = good, normal, bad, not rated; 4 = total. DDWDH / DDYDH = arrived without / with receipt. */
    private JSONObject evaluateStatistics(Req r) throws Exception {
        String no = r.s("vcorderno"), vin = r.s("vcplinth"), flag = r.s("statusflag");
        int[][] counts = new int[5][2];
        for (JSONObject o : select(o -> like(o, "vcorderno", no) && like(o, "vcplinth", vin) && matchesFlag(o, flag))) {
            int rank = o.optInt("rank", 3), stage = stage(o);
            if (stage < 3) continue;
            counts[Math.min(Math.max(rank, 0), 3)][stage - 3]++;
            counts[4][stage - 3]++;
        }
        JSONArray rows = new JSONArray();
        for (int rank = 0; rank < 5; rank++) {
            rows.put(new JSONObject().put("Rank", rank).put("DDWDH", counts[rank][0]).put("DDYDH", counts[rank][1]));
        }
        return code(1, "", rows);
    }

    // endregion

    // region helpers

    static int stage(JSONObject o) {
        return has(o, "dtreturn") ? 4 : has(o, "dtcomedate") ? 3 : has(o, "dtout") ? 2 : has(o, "dtgetfinish") ? 1 : 0;
    }

    static boolean matchesFlag(JSONObject o, String flag) {
        int s = stage(o);
        switch (flag.toUpperCase()) {
            case "": case "0": return true;
            case "1": return s == 0;
            case "2": return s < 2;
            case "3": return s < 3;
            case "WLC": return s == 1;
            case "ZT": return s == 2;
            case "DDWDH": return s == 3;
            case "DDYDH": return s == 4;
            default: return false;
        }
    }

    private List<JSONObject> select(Predicate<JSONObject> test) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject o : orders) if (test.test(o)) found.add(o);
        return found;
    }

    /** By order number or VIN. */
    private JSONObject find(String key) {
        for (JSONObject o : orders) {
            if (!key.isEmpty() && (key.equalsIgnoreCase(o.optString("vcorderno")) || key.equalsIgnoreCase(o.optString("vcplinth")))) return o;
        }
        return null;
    }

    private JSONObject lastRecord(JSONObject o) {
        for (int i = records.size() - 1; i >= 0; i--) {
            if (records.get(i).optString("vcorderno").equals(o.optString("vcorderno"))) return records.get(i);
        }
        return null;
    }

    static boolean has(JSONObject o, String key) {
        return !o.optString(key).isEmpty();
    }

    static boolean like(JSONObject o, String key, String value) {
        return value.isEmpty() || o.optString(key).toUpperCase().contains(value.toUpperCase());
    }

    static JSONObject copy(JSONObject from, String... keys) throws Exception {
        JSONObject to = new JSONObject();
        for (String k : keys) to.put(k, from.has(k) ? from.get(k) : "");
        return to;
    }

    static <T> List<T> page(List<T> all, int size, int index) {
        if (size <= 0) return all;
        int from = Math.max(0, size * index);
        return from >= all.size() ? Collections.emptyList() : all.subList(from, Math.min(all.size(), from + size));
    }

    static Object days(String date) {
        return date.length() < 10 ? "" : ChronoUnit.DAYS.between(LocalDate.parse(date.substring(0, 10)), LocalDate.now());
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? num(x[i].replaceAll("\\D", ""), 0) : 0, i < y.length ? num(y[i].replaceAll("\\D", ""), 0) : 0);
            if (d != 0) return d;
        }
        return 0;
    }

    static int num(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** The app sends passwords as base64 of their UTF-8 bytes; null when not base64. */
    static String base64(String s) {
        try {
            return new String(Base64.getMimeDecoder().decode(s), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8").trim();
        } catch (Exception e) {
            return s;
        }
    }

    static List<JSONObject> list(JSONArray array) throws Exception {
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) items.add(array.getJSONObject(i));
        return items;
    }

    static JSONArray one(JSONObject item) {
        return new JSONArray().put(item);
    }

    static JSONObject res(int status, String msg, JSONArray data) throws Exception {
        return new JSONObject().put("resStatus", status).put("msg", msg).put("resData", data);
    }

    static JSONObject code(int code, String msg, JSONArray data) throws Exception {
        return new JSONObject().put("Code", code).put("Message", msg).put("Result", data);
    }

    // endregion
}
