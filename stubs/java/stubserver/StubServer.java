// Stand-in for the app's REST backend, which cannot be had here: the HTTP server, its pages, images and the sign-in hosts.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import stubserver.Store.Comment;
import stubserver.Store.Item;
import stubserver.Store.Klass;
import stubserver.Store.Level;
import stubserver.Store.Topic;
import stubserver.Store.User;
import stubserver.Store.Vote;

/**
 * Serves the app's backend paths (/am-v30/api/..., also /am-v27/api/ and /am/api/) from the in-memory Store.
 * Start it with {@link #main} (port, default 8123) or, in tests, with {@link #start()}.
 */
public class StubServer implements HttpHandler {

    private static final Pattern API = Pattern.compile("^/(?:am-v30|am-v27|am)/api/([^/]+)/?(.*)$");
    private static final Random RANDOM = new SecureRandom();
    /** Picture codes handed out and not used yet (the newest last). */
    private static final List<String> PICTURE_CODES = new ArrayList<>();

    static {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
    }

    private final Store st;
    private final Api api;

    StubServer(Store st) {
        this.st = st;
        this.api = new Api(st);
    }

    /** Runs the server on 127.0.0.1 at args[0] (default 8123). */
    public static void main(String[] args) throws Exception {
        int port = serve(args.length > 0 ? Integer.parseInt(args[0]) : 8123, false);
        System.setProperty("stubserver.url", "http://127.0.0.1:" + port);
        System.out.println("[stubserver] serving http://127.0.0.1:" + port + " (seed " + seedPath() + ")");
    }

    /** Starts the server once per JVM on a free loopback port; gives its base URL, e.g. http://127.0.0.1:PORT. */
    public static synchronized String start() {
        String url = System.getProperty("stubserver.url");
        if (url != null) return url;
        try {
            url = "http://127.0.0.1:" + serve(0, true);
        } catch (Exception e) {
            throw new IllegalStateException("stub server did not start", e);
        }
        System.setProperty("stubserver.url", url);
        return url;
    }

    /** The SMS code last "sent" to a phone by UserGetCAPTCHA, or null. */
    public static String lastSmsCode(String phone) {
        return System.getProperty("stubserver.sms." + phone);
    }

    /** The code drawn in the picture last served by GetVerificationCode, or null. */
    public static String lastPictureCode() {
        return System.getProperty("stubserver.picture");
    }

    private static String seedPath() {
        return System.getProperty("stubserver.seed", "stubs/seed.json");
    }

    private static int serve(int port, boolean daemon) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", new StubServer(new Store(seedPath())));
        server.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        }));
        // The dispatcher thread takes the daemon flag of the thread that starts it: from start() the JVM may still end.
        Thread starter = new Thread(server::start);
        starter.setDaemon(daemon);
        starter.start();
        starter.join();
        return server.getAddress().getPort();
    }

    // ---- captcha codes ----

    static synchronized String newPictureCode() {
        String code = String.format("%04d", RANDOM.nextInt(10000));
        PICTURE_CODES.add(code);
        if (PICTURE_CODES.size() > 10) PICTURE_CODES.remove(0);
        System.setProperty("stubserver.picture", code);
        System.out.println("[stubserver] picture code: " + code);
        return code;
    }

    static synchronized boolean usePictureCode(String code) {
        return PICTURE_CODES.remove(code.trim());
    }

    static void sendSms(String phone) {
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        System.setProperty("stubserver.sms." + phone, code);
        System.out.println("[stubserver] SMS code for " + phone + ": " + code);
    }

    static boolean useSms(String phone, String code) {
        String sent = lastSmsCode(phone);
        if (sent == null || !sent.equals(code.trim())) return false;
        System.clearProperty("stubserver.sms." + phone);
        return true;
    }

    // ---- HTTP ----

    private static class Reply {
        final int status;
        final String type;
        final byte[] data;

        Reply(int status, String type, byte[] data) {
            this.status = status;
            this.type = type;
            this.data = data;
        }
    }

    private static Reply json(JsonElement e) {
        return new Reply(200, "application/json;charset=utf-8", e.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply html(String title, String body) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" "
                + "content=\"width=device-width,initial-scale=1\"><title>" + esc(title) + "</title><style>"
                + "body{font-family:sans-serif;margin:12px;color:#333}img{max-width:100%}.c{border-top:1px solid #ddd;padding:6px 0}"
                + ".r{margin-left:16px;color:#666}button{margin:4px}</style></head><body>" + body + "</body></html>";
        return new Reply(200, "text/html;charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply png(byte[] data) {
        return new Reply(200, "image/png", data);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            String host = ex.getRequestHeaders().getFirst("Host");
            synchronized (st) {
                st.host = host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort();
                reply = route(path, query, body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = json(wrap(Api.fail(String.valueOf(e))));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.data.length == 0 ? -1 : reply.data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.data);
        }
    }

    private static JsonObject wrap(JsonObject inner) {
        JsonObject o = new JsonObject();
        o.add("response", inner);
        return o;
    }

    private Reply route(String path, Map<String, String> query, String body) throws Exception {
        Matcher m = API.matcher(path);
        if (m.matches()) {
            String name = m.group(1);
            Api.Req r = new Api.Req();
            if (!m.group(2).isEmpty() || path.endsWith(name + "/")) r.seg.addAll(Arrays.asList(m.group(2).split("/", -1)));
            JsonElement root = parse(body);
            if (root.isJsonObject()) {
                JsonElement req = root.getAsJsonObject().get("request");
                r.body = req != null && req.isJsonObject() ? req.getAsJsonObject() : root.getAsJsonObject();
            }
            for (int i = r.seg.size() - 1; i >= -1 && r.user == null; i--) {
                r.token = i >= 0 ? r.seg.get(i) : r.b("token");
                r.user = st.tokens.get(r.token);
            }
            if (r.user == null) r.token = null;
            Reply page = page(name, r);
            if (page != null) return page;
            Api.Handler h = api.table.get(name);
            if (h != null) return json(wrap(h.handle(r)));
            return new Reply(404, "application/json;charset=utf-8", json(wrap(Api.fail("NO_SUCH_API " + name))).data);
        }
        if (path.equals("/sns/oauth2/access_token")) return weChatToken(query.get("code"));
        if (path.equals("/sns/userinfo")) return weChatUser(query.get("access_token"));
        if (path.equals("/2/users/show.json")) return weiboUser(query.get("uid"));
        // Any revoke request gets {"result":"true"} here, whatever token it carries or lacks.
        // Weibo's revokeoauth2 endpoint takes the access_token to revoke and answers true only for
        // a token it can revoke.
        if (path.equals("/oauth2/revokeoauth2")) {
            JsonObject o = new JsonObject();
            o.addProperty("result", "true");
            return json(o);
        }
        if (path.equals("/mobile") || path.startsWith("/rendavan-mobile-eshop/")) return shop(path, query);
        Matcher file = Pattern.compile("^/(?:am-v30|am-v27|am)/(.+)$").matcher(path);
        if (file.matches() && st.files.containsKey(file.group(1))) {
            return new Reply(200, "image/jpeg", st.files.get(file.group(1)));
        }
        if (path.matches(".*\\.(png|jpg|jpeg|gif|webp)$") || path.startsWith("/images/")) return png(picture(path, null));
        return new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    // ---- bodies and queries ----

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) throws Exception {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    /** Lenient JSON; a key given twice in one object (AddVoteItem_v2's "image") becomes an array of its values. */
    static JsonElement parse(String body) {
        try {
            JsonReader in = new JsonReader(new StringReader(body));
            in.setLenient(true);
            return read(in);
        } catch (Exception e) {
            return JsonNull.INSTANCE;
        }
    }

    private static JsonElement read(JsonReader in) throws IOException {
        switch (in.peek()) {
            case BEGIN_OBJECT: {
                JsonObject o = new JsonObject();
                List<String> repeated = new ArrayList<>();
                in.beginObject();
                while (in.hasNext()) {
                    String key = in.nextName();
                    JsonElement value = read(in), old = o.get(key);
                    if (old == null) {
                        o.add(key, value);
                    } else {
                        if (!repeated.contains(key)) {
                            repeated.add(key);
                            JsonArray a = new JsonArray();
                            a.add(old);
                            o.add(key, a);
                        }
                        o.getAsJsonArray(key).add(value);
                    }
                }
                in.endObject();
                return o;
            }
            case BEGIN_ARRAY: {
                JsonArray a = new JsonArray();
                in.beginArray();
                while (in.hasNext()) a.add(read(in));
                in.endArray();
                return a;
            }
            case BOOLEAN:
                return new JsonPrimitive(in.nextBoolean());
            case NULL:
                in.nextNull();
                return JsonNull.INSTANCE;
            default:
                return new JsonPrimitive(in.nextString());
        }
    }

    // ---- pictures ----

    /** A small solid picture, its colour taken from the key; with text drawn in it when given. */
    static byte[] picture(String key, String text) throws IOException {
        int w = text == null ? 64 : 120, h = text == null ? 64 : 48;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        Random r = new Random(key.hashCode());
        g.setColor(text == null ? new Color(80 + r.nextInt(160), 80 + r.nextInt(160), 80 + r.nextInt(160)) : new Color(0xF4F0E0));
        g.fillRect(0, 0, w, h);
        if (text != null) {
            g.setStroke(new BasicStroke(1));
            for (int i = 0; i < 4; i++) {
                g.setColor(new Color(RANDOM.nextInt(0xFFFFFF)));
                g.drawLine(RANDOM.nextInt(w), RANDOM.nextInt(h), RANDOM.nextInt(w), RANDOM.nextInt(h));
            }
            g.setColor(new Color(0x303060));
            g.setStroke(new BasicStroke(3));
            for (int i = 0; i < text.length(); i++) digit(g, text.charAt(i) - '0', 14 + i * 25, 10, 14, 28);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** Draws a digit from seven strokes, so that no font is needed. */
    private static void digit(Graphics2D g, int d, int x, int y, int w, int h) {
        int[] lit = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
        int m = y + h / 2, b = y + h;
        int[][] seg = {{x, y, x + w, y}, {x + w, y, x + w, m}, {x + w, m, x + w, b}, {x, b, x + w, b}, {x, m, x, b}, {x, y, x, m}, {x, m, x + w, m}};
        for (int i = 0; i < 7; i++) if ((lit[d] >> i & 1) == 1) g.drawLine(seg[i][0], seg[i][1], seg[i][2], seg[i][3]);
    }

    // ---- sign-in hosts: a test identity derived from the code or token given ----

    private Reply weChatToken(String code) {
        JsonObject o = new JsonObject();
        // In this stub, the only argument that is read is code. Every non-empty code other than
        // the text "null" is accepted, and the tokens and openid are built from it, so the same
        // code always gives the same identity. WeChat's /sns/oauth2/access_token also requires
        // appid, secret and grant_type=authorization_code, and it accepts a code only once.
        if (code == null || code.isEmpty() || "null".equals(code)) {
            o.addProperty("errcode", 40029);
            o.addProperty("errmsg", "invalid code");
            return json(o);
        }
        o.addProperty("access_token", "wxat-" + code);
        o.addProperty("expires_in", 7200);
        o.addProperty("refresh_token", "wxrt-" + code);
        o.addProperty("openid", "wxopenid-" + code);
        o.addProperty("scope", "snsapi_userinfo");
        o.addProperty("unionid", "wxunion-" + code);
        return json(o);
    }

    private Reply weChatUser(String token) {
        JsonObject o = new JsonObject();
        // Any token that starts with "wxat-" passes, the openid query parameter is never read, and
        // sex is always 1. WeChat's /sns/userinfo needs both access_token and openid, checks that
        // they belong together, and reports the user's real profile, including fields such as
        // province, city, country and privilege that are not given here.
        if (token == null || !token.startsWith("wxat-")) {
            o.addProperty("errcode", 40001);
            o.addProperty("errmsg", "invalid credential");
            return json(o);
        }
        String code = token.substring(5);
        o.addProperty("openid", "wxopenid-" + code);
        o.addProperty("nickname", "微信用户" + code);
        o.addProperty("sex", 1);
        o.addProperty("headimgurl", st.abs("images/wx/" + code + ".png"));
        o.addProperty("unionid", "wxunion-" + code);
        return json(o);
    }

    private Reply weiboUser(String uid) {
        JsonObject o = new JsonObject();
        // In this stub, only uid is read, and any non-empty uid yields a user whose name is built
        // from it, with gender always "m". Weibo's users/show.json requires an access_token as
        // well, and it answers with the stored profile of that uid or screen_name.
        if (uid == null || uid.isEmpty()) {
            o.addProperty("error", "invalid uid");
            o.addProperty("error_code", 21335);
            return json(o);
        }
        o.addProperty("id", uid);
        o.addProperty("idstr", uid);
        o.addProperty("name", "微博用户" + uid);
        o.addProperty("screen_name", "微博用户" + uid);
        o.addProperty("gender", "m");
        o.addProperty("avatar_large", st.abs("images/wb/" + uid + ".png"));
        return json(o);
    }

    // ---- pages ----

    static String esc(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private String name(int userId) {
        User u = st.user(userId);
        return u == null ? "" : esc(u.nickName);
    }

    /** Comments of a topic, task or class; replyJs builds the reply link (null: none). */
    private String comments(String kind, int target, String replyJs) {
        StringBuilder b = new StringBuilder("<h3>评论</h3>");
        for (Comment c : st.comments(kind, target)) {
            if (c.root != 0) continue;
            b.append(comment(c, "c", replyJs));
            for (Comment r : st.replies(c)) b.append(comment(r, "c r", replyJs));
        }
        return b.toString();
    }

    private String comment(Comment c, String cls, String replyJs) {
        String to = c.replyUser != 0 && c.replyUser != c.user ? " @" + name(c.replyUser) : "";
        String reply = replyJs == null ? "" : " <a href=\"javascript:" + replyJs + "('" + c.user + "','" + c.id + "')\">回复</a>";
        String img = c.image == null ? "" : "<br><img src=\"" + st.abs(c.image) + "\">";
        return "<div class=\"" + cls + "\"><b>" + name(c.user) + "</b>" + to + "：" + c.content + img
                + "<br><small>" + c.createdDate + "</small>" + reply + "</div>";
    }

    private Reply page(String name, Api.Req r) throws IOException {
        String token = r.user == null ? "" : "/" + r.token;
        switch (name) {
            case "GetVerificationCode":
                return png(picture("captcha", newPictureCode()));
            case "goGetTopicInfo": {
                Topic t = st.topic(r.n(0));
                if (t == null) return html("Rendavan", "<p>该帖子已被删除</p>");
                StringBuilder b = new StringBuilder("<h2>" + esc(t.title) + "</h2><p><b>" + name(t.user) + "</b> · "
                        + esc(st.theme(t.theme) == null ? "" : st.theme(t.theme).title) + " · " + t.createdDate + "</p><div>"
                        + t.content + "</div>");
                for (String p : t.images) b.append("<img src=\"").append(st.abs(p)).append("\">");
                b.append("<p>赞 ").append(t.likes.size()).append("</p>").append(comments("topic", t.id, null));
                return html(t.title, b.toString());
            }
            case "goGetVoteInfo":
            case "shareVoteInfo":
                return votePage(st.vote(r.n(0)), r.seg.size() == 3 ? r.s(1) : "", token);
            case "goGetMoehotClassInfo":
            case "shareClassInfo": {
                Klass k = st.klass(r.n(0));
                if (k == null) return html("课堂", "<p>课堂不存在</p>");
                String js = "<script>var TOKEN='" + token + "';function like(){if(!window.rendavan)return;"
                        + "if(!TOKEN){rendavan.showPrompt('0');return;}if(rendavan.getFreeze()=='true')return;"
                        + "var x=new XMLHttpRequest();x.open('GET','/am-v30/api/ActMoehotClass/" + k.id + "'+TOKEN);"
                        + "x.onload=function(){var r=JSON.parse(x.responseText).response;"
                        + "if(r.success){rendavan.showPrompt(r.number==1?'1':'2');location.reload();}};x.send();}"
                        + "function reply(u,c){if(window.rendavan)rendavan.comment(u,c);}"
                        + "function isReplyFinish(f){location.reload();}"
                        + "function pic(){if(window.rendavan)rendavan.headerStatus('1',JSON.stringify([{url:'"
                        + st.abs(k.imgUrl != null ? k.imgUrl : "images/class/" + k.id + ".png") + "'}]));}</script>";
                String b = "<h2>" + esc(k.title) + "</h2><img onclick=\"pic()\" src=\""
                        + st.abs(k.imgUrl != null ? k.imgUrl : "images/class/" + k.id + ".png") + "\"><div>" + k.content
                        + "</div><p><button onclick=\"like()\">赞 " + k.likes.size() + "</button>"
                        + "<button onclick=\"reply('0','0')\">评论</button></p>" + comments("class", k.id, "reply");
                return html(k.title, js + b);
            }
            case "goGetAgreement":
                return html("Rendavan用户协议", "<h2>Rendavan用户协议</h2><p>欢迎使用Rendavan。注册即表示你同意遵守社区规则："
                        + "不发布广告、色情、不友善或盗用的内容。违反规则的账号可能被冻结，到解冻时间后自动恢复。</p>");
            case "goGetAboutRendavan":
                return html("关于Rendavan", "<h2>关于Rendavan</h2><p>Rendavan：发帖、熊窝、任务、课堂与商城的内容社区。</p><p>版本 "
                        + (st.s.appVersion == null ? "" : esc(st.s.appVersion.version)) + "</p>");
            case "goGetIntegralRule": {
                StringBuilder b = new StringBuilder("<h2>经验规则</h2><p>每日签到 +" + Api.SIGNIN_EXP
                        + "，发帖、评论、投稿、投票、分享按次获得经验；每日首次举报 +" + Api.REPORT_EXP + "，首次绑定第三方账号 +"
                        + Api.BIND_EXP + "。</p><table><tr><th>等级</th><th>称谓</th><th>经验</th></tr>");
                long from = 0;
                for (int i = 0; i < st.s.levels.size(); i++) {
                    Level l = st.s.levels.get(i);
                    b.append("<tr><td>Lv").append(i + 1).append("</td><td>").append(esc(l.name)).append("</td><td>")
                            .append(from).append(" - ").append(l.maxIntegral).append("</td></tr>");
                    from = l.maxIntegral + 1;
                }
                return html("经验规则", b.append("</table>").toString());
            }
            default:
                return null;
        }
    }

    private Reply votePage(Vote v, String device, String token) {
        if (v == null) return html("任务", "<p>任务不存在</p>");
        boolean drafting = v.type == 2 && Store.status(v.draftStartDate, v.draftEndDate) == 1;
        int voting = Store.status(v.startDate, v.endDate);
        JsonArray pics = new JsonArray();
        StringBuilder items = new StringBuilder();
        for (Item i : v.items) {
            int votes = 0;
            for (int id : v.voters.values()) if (id == i.id) votes++;
            items.append("<div class=\"c\"><b>").append(esc(i.title)).append("</b> · <a href=\"javascript:author('")
                    .append(i.user).append("')\">").append(esc(i.name != null ? i.name : name(i.user))).append("</a><div>")
                    .append(i.content == null ? "" : i.content).append("</div>");
            for (String p : i.images) {
                JsonObject pic = new JsonObject();
                pic.addProperty("url", st.abs(p));
                pic.addProperty("title", i.title);
                pics.add(pic);
                items.append("<img onclick=\"pic(").append(pics.size()).append(")\" src=\"").append(st.abs(p)).append("\">");
            }
            items.append("<br>票数 ").append(votes);
            if (voting == 1) items.append(" <button onclick=\"doVote(").append(i.id).append(")\">投票</button>");
            items.append("</div>");
        }
        String js = "<script>var TOKEN='" + token + "',DEVICE='" + esc(device) + "',PICS=" + pics + ";"
                + "function ok(){return window.vote&&vote.getFreeze()!='true';}"
                + "function doVote(id){if(!ok())return;var d=vote.vote('1')||DEVICE;var x=new XMLHttpRequest();"
                + "x.open('GET','/am-v30/api/VoteItem/'+id+'/'+d+TOKEN);x.onload=function(){"
                + "var r=JSON.parse(x.responseText).response;if(r.success&&TOKEN)vote.addVoteIntegral();alert(r.message);"
                + "location.reload();};x.send();}"
                + "function pic(i){if(window.vote)vote.headerStatus(''+i,JSON.stringify(PICS));}"
                + "function author(u){if(window.vote)vote.avatar(u);}"
                + "function reply(u,c){if(window.vote)vote.comment(u,c);}</script>";
        String phase = v.type == 2 ? "<p>投稿：" + v.draftStartDate + " 至 " + v.draftEndDate + "</p>" : "";
        String b = "<h2>" + esc(v.title) + "</h2><img src=\"" + st.abs(v.image != null ? v.image : "images/vote/" + v.id + ".png")
                + "\"><div>" + (v.content == null ? "" : v.content) + "</div>" + phase + "<p>投票：" + v.startDate + " 至 "
                + v.endDate + "</p>" + (drafting ? "<button onclick=\"if(window.vote)vote.contribute()\">我要投稿</button>" : "")
                + "<button onclick=\"reply('0','0')\">评论</button>" + items + comments("vote", v.id, "reply");
        return html(v.title, js + b);
    }

    private Reply shop(String path, Map<String, String> query) {
        User u = st.tokens.get(query.containsKey("token") ? query.get("token") : "");
        String who = u == null ? "<p>未登录 <a href=\"javascript:rendavan.enterLogin()\">登录</a></p>"
                : "<p>" + esc(u.nickName) + "，欢迎光临</p>";
        if (path.equals("/mobile")) {
            return html("Rendavan商城", "<h2>Rendavan商城</h2>" + who + "<p>暂无上架商品</p>"
                    + "<p><a href=\"javascript:rendavan.linkToIndex()\">返回首页</a></p>");
        }
        String title = path.endsWith("/personOrder") ? ("6".equals(query.get("type")) ? "待付款" : "3".equals(query.get("type"))
                ? "待发货" : "4".equals(query.get("type")) ? "待收货" : "订单") : path.endsWith("/myRefund") ? "退款/售后"
                : path.endsWith("/myOrder") ? "全部订单" : path.endsWith("/addresslist") ? "收货地址"
                : path.endsWith("/myCollect") ? "商品收藏" : "Rendavan商城";
        return html(title, "<h2>" + title + "</h2>" + who + (u == null ? "" : "<p>暂无记录</p>"));
    }
}
