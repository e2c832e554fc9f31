// Stand-in for the app's REST backend, which cannot be had here: the data it keeps in memory, seeded from stubs/seed.json.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

/** All server state. Every access happens while holding the Store's lock (see StubServer). */
class Store {

    static class Level { String code, name; long maxIntegral; }
    static class ThemeType { int id; String title; }
    static class Theme { int id, type; String tag, title, image, banner, description; }

    static class User {
        int id, gender, isfreeze, userType;
        String account, password, md5Password, token, nickName, avatar, birthday = "", bloodType = "保密",
                signature = "", specialMark = "0", thaw_date = "", thaw_time = "", lastLogin, imPassword;
        long integral;
        Map<Integer, String> bindings = new HashMap<>();           // third-party type -> uniqueId
        Set<Integer> followUsers = new LinkedHashSet<>(), followThemes = new LinkedHashSet<>();
        List<Integer> collectedTopics = new ArrayList<>(), collectedVotes = new ArrayList<>();
        Set<String> signins = new TreeSet<>();                      // yyyy-MM-dd
        Map<Integer, String> taskDone = new HashMap<>();            // integral task type -> day done
        long signinAdd;                                             // EXP given by today's sign-in
    }

    static class Topic {
        int id, user, theme, creative, ago;
        String title, content, createdDate, activityTitle;
        List<String> images = new ArrayList<>();
        Set<Integer> likes = new LinkedHashSet<>(), reporters = new LinkedHashSet<>();
        boolean deleted;
    }

    static class Comment {
        int id, target, user, root, parent, replyUser, imageHeight, ago;
        String kind = "topic", content, image, createdDate;
        boolean read, deleted;
    }

    static class Item {
        int id, user;
        String name, phone, title, content;
        List<String> images = new ArrayList<>();
    }

    static class Vote {
        int id, type, startDays, endDays, draftStartDays, draftEndDays;
        String title, image, content, startDate, endDate, draftStartDate, draftEndDate;
        List<Item> items = new ArrayList<>();
        Map<String, Integer> voters = new LinkedHashMap<>();        // voter key (user id or device) -> item id
    }

    static class Klass { int id; String title, imgUrl, shortContent, content; Set<Integer> likes = new LinkedHashSet<>(); }
    static class Special { int id; String title, imgUrl, content; }
    static class SysMsg { int id, user, ago; String title, content, createDate; boolean read, deleted; }
    static class AppVersion { String version, url; }

    static class Seed {
        AppVersion appVersion;
        List<Level> levels;
        List<ThemeType> themeTypes;
        List<Theme> themes;
        List<User> users;
        List<Topic> topics;
        List<Comment> comments;
        List<Vote> votes;
        List<Klass> classes;
        List<Special> specials;
        List<SysMsg> messages;
    }

    static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd");

    final Seed s;
    final Map<String, User> tokens = new HashMap<>();
    final Map<String, byte[]> files = new HashMap<>();   // uploaded images by relative path
    final List<String> userOpinions = new ArrayList<>();
    int seq = 1000;
    /** Host (and port) of the request being handled, for absolute URLs. */
    String host = "127.0.0.1";

    Store(String seedPath) throws Exception {
        try (Reader r = new InputStreamReader(Files.newInputStream(Paths.get(seedPath)), StandardCharsets.UTF_8)) {
            s = new Gson().fromJson(r, Seed.class);
        }
        long now = clock();
        for (User u : s.users) {
            if (u.md5Password == null) u.md5Password = md5(u.password);
            if (u.imPassword == null) u.imPassword = md5(u.account + u.id).substring(0, 12);
            seq = Math.max(seq, u.id + 1);
        }
        for (Topic t : s.topics) {
            if (t.createdDate == null) t.createdDate = time(now - t.ago * 60000L);
            seq = Math.max(seq, t.id + 1);
        }
        for (Comment c : s.comments) {
            if (c.createdDate == null) c.createdDate = time(now - c.ago * 60000L);
            if (c.parent == 0) c.parent = c.root;
            seq = Math.max(seq, c.id + 1);
        }
        for (Vote v : s.votes) {
            if (v.startDate == null) v.startDate = time(now + v.startDays * 86400000L);
            if (v.endDate == null) v.endDate = time(now + v.endDays * 86400000L);
            if (v.type == 2 && v.draftStartDate == null) v.draftStartDate = time(now + v.draftStartDays * 86400000L);
            if (v.type == 2 && v.draftEndDate == null) v.draftEndDate = time(now + v.draftEndDays * 86400000L);
            for (Item i : v.items) seq = Math.max(seq, i.id + 1);
            seq = Math.max(seq, v.id + 1);
        }
        for (SysMsg m : s.messages) {
            if (m.createDate == null) m.createDate = time(now - m.ago * 60000L);
            seq = Math.max(seq, m.id + 1);
        }
    }

    // ---- helpers ----

    static String md5(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static synchronized String time(long ms) { return TIME.format(new Date(ms)); }
    static String now() { return time(clock()); }
    /** Wall-clock time (a Date, so that no test clock stands in for it). */
    static long clock() { return new Date().getTime(); }
    static synchronized String today() { return DAY.format(new Date()); }

    static long millis(String time) {
        try {
            synchronized (Store.class) { return TIME.parse(time).getTime(); }
        } catch (Exception e) {
            return 0;
        }
    }

    String abs(String path) {
        if (path == null || path.isEmpty() || path.startsWith("http:") || path.startsWith("https:")) return path;
        return "http://" + host + "/am-v30/" + path;
    }

    /** Stores decoded base64 image bytes and gives back their relative path. */
    String saveImage(String base64, String dir) {
        byte[] data = java.util.Base64.getMimeDecoder().decode(base64.replace("\\n", "").replace("\\/", "/"));
        String path = "upload/" + dir + "/" + (seq++) + ".jpg";
        files.put(path, data);
        return path;
    }

    /** A new session token; earlier ones stay valid until their Logout. */
    String newToken(User u) {
        u.token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(u.token, u);
        return u.token;
    }

    User user(int id) {
        for (User u : s.users) if (u.id == id) return u;
        return null;
    }

    User byAccount(String account) {
        for (User u : s.users) if (account != null && account.equals(u.account)) return u;
        return null;
    }

    Theme theme(int id) {
        for (Theme t : s.themes) if (t.id == id) return t;
        return null;
    }

    Topic topic(int id) {
        for (Topic t : s.topics) if (t.id == id && !t.deleted) return t;
        return null;
    }

    Comment comment(int id) {
        for (Comment c : s.comments) if (c.id == id && !c.deleted) return c;
        return null;
    }

    Vote vote(int id) {
        for (Vote v : s.votes) if (v.id == id) return v;
        return null;
    }

    Klass klass(int id) {
        for (Klass k : s.classes) if (k.id == id) return k;
        return null;
    }

    /** Frozen now? A thaw time that has passed unfreezes the account. */
    boolean frozen(User u) {
        if (u == null || u.isfreeze != 1) return false;
        String thaw = (u.thaw_date + " " + (u.thaw_time.isEmpty() ? "00:00:00" : u.thaw_time)).trim();
        if (!u.thaw_date.isEmpty() && now().compareTo(thaw) >= 0) {
            u.isfreeze = 0;
            u.thaw_date = "";
            u.thaw_time = "";
        }
        return u.isfreeze == 1;
    }

    Level level(long integral) {
        for (Level l : s.levels) if (integral <= l.maxIntegral) return l;
        return s.levels.get(s.levels.size() - 1);
    }

    /** Adds EXP; a level change leaves a system message. */
    void addIntegral(User u, long add) {
        Level before = level(u.integral);
        u.integral += add;
        Level after = level(u.integral);
        if (after != before) message(u.id, "等级提升", "恭喜你升级为 " + after.name + "！");
    }

    void message(int userId, String title, String content) {
        SysMsg m = new SysMsg();
        m.id = seq++;
        m.user = userId;
        m.title = title;
        m.content = content;
        m.createDate = now();
        s.messages.add(m);
    }

    List<Comment> comments(String kind, int target) {
        List<Comment> out = new ArrayList<>();
        for (Comment c : s.comments) if (!c.deleted && c.kind.equals(kind) && c.target == target) out.add(c);
        return out;
    }

    /** Who a comment is addressed to: the replied user, the parent comment's author, or the topic's author. */
    int recipient(Comment c) {
        if (c.replyUser != 0) return c.replyUser;
        Comment p = null;
        for (Comment x : s.comments) if (x.id == c.parent) p = x;
        if (p != null) return p.user;
        if (!"topic".equals(c.kind)) return 0;
        for (Topic t : s.topics) if (t.id == c.target) return t.user;
        return 0;
    }

    List<Comment> replies(Comment root) {
        List<Comment> out = new ArrayList<>();
        for (Comment c : s.comments) if (!c.deleted && c.root == root.id && c.id != root.id) out.add(c);
        return out;
    }

    /** Topics newest first. */
    List<Topic> topics() {
        List<Topic> out = new ArrayList<>();
        for (Topic t : s.topics) if (!t.deleted) out.add(t);
        Collections.sort(out, (a, b) -> {
            int c = b.createdDate.compareTo(a.createdDate);
            return c != 0 ? c : b.id - a.id;
        });
        return out;
    }

    static <T> List<T> page(List<T> list, int page, int size) {
        int from = Math.max(0, (page - 1) * size), to = Math.min(list.size(), from + Math.max(size, 0));
        return from >= to ? new ArrayList<T>() : new ArrayList<>(list.subList(from, to));
    }

    static int status(String start, String end) {
        if (start == null || end == null) return 0;
        String n = now();
        return n.compareTo(start) < 0 ? 0 : n.compareTo(end) <= 0 ? 1 : 2;
    }

    static float percent(String start, String end) {
        long a = millis(start), b = millis(end), n = clock();
        if (b <= a) return 0;
        return Math.max(0, Math.min(100, (n - a) * 100f / (b - a)));
    }

    // ---- views: JSON shaped as the app's entities read it ----

    /** A JSON object from key, value pairs; null values are left out. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            String k = (String) kv[i];
            Object v = kv[i + 1];
            if (v instanceof JsonElement) o.add(k, (JsonElement) v);
            else if (v instanceof Number) o.addProperty(k, (Number) v);
            else if (v instanceof Boolean) o.addProperty(k, (Boolean) v);
            else if (v != null) o.addProperty(k, v.toString());
        }
        return o;
    }

    static int flag(boolean b) { return b ? 1 : 0; }

    JsonObject signinStatus(User u) {
        boolean signed = u.signins.contains(today());
        Level l = level(u.integral);
        return obj("isSignin", String.valueOf(signed), "memberLevel", obj("code", l.code, "name", l.name, "maxIntegral", l.maxIntegral),
                "totalIntegral", u.integral, "addIntegral", signed ? u.signinAdd : 0);
    }

    JsonObject userView(User u, boolean self) {
        if (u == null) return null;
        frozen(u);
        return obj("id", u.id, "nickName", u.nickName, "avatar", abs(u.avatar != null ? u.avatar : "images/avatar/" + u.id + ".png"),
                "specialMark", u.specialMark, "memberLevel", level(u.integral).code, "gender", u.gender, "birthday", u.birthday,
                "bloodType", u.bloodType, "signature", u.signature, "isfreeze", u.isfreeze, "thaw_date", u.thaw_date,
                "thaw_time", u.thaw_time, "token", self ? u.token : null, "signinStatus", self ? signinStatus(u) : null);
    }

    JsonObject themeView(Theme t, User viewer) {
        if (t == null) return null;
        int follows = 0, count = 0;
        for (User u : s.users) follows += flag(u.followThemes.contains(t.id));
        for (Topic p : s.topics) count += flag(!p.deleted && p.theme == t.id);
        return obj("id", t.id, "title", t.title, "image", abs(t.image != null ? t.image : "images/theme/" + t.id + ".png"),
                "banner", abs(t.banner != null ? t.banner : "images/theme/banner" + t.id + ".png"), "description", t.description,
                "hasFollowed", flag(viewer != null && viewer.followThemes.contains(t.id)), "followCount", follows, "topicCount", count);
    }

    /** Themes grouped by their tag, as the ThemeEntity list {tag, themes[]}. */
    JsonArray themeGroups(List<Theme> themes, User viewer) {
        Map<String, JsonArray> groups = new LinkedHashMap<>();
        for (Theme t : themes) {
            String tag = t.tag == null ? "" : t.tag;
            if (!groups.containsKey(tag)) groups.put(tag, new JsonArray());
            groups.get(tag).add(themeView(t, viewer));
        }
        JsonArray out = new JsonArray();
        for (Map.Entry<String, JsonArray> e : groups.entrySet()) out.add(obj("tag", e.getKey(), "themes", e.getValue()));
        return out;
    }

    JsonArray images(List<String> paths) {
        JsonArray a = new JsonArray();
        for (String p : paths) a.add(obj("path", abs(p), "thumbnailPath", abs(p)));
        return a;
    }

    JsonObject topicView(Topic t, User viewer) {
        if (t == null) return null;
        return obj("id", t.id, "topicId", t.id, "title", t.title, "content", t.content, "createdDate", t.createdDate,
                "user", userView(user(t.user), false), "theme", themeView(theme(t.theme), viewer), "images", images(t.images),
                "praiseCount", t.likes.size(), "commentCount", comments("topic", t.id).size(),
                "hasActed", flag(viewer != null && t.likes.contains(viewer.id)),
                "hasCollected", flag(viewer != null && viewer.collectedTopics.contains(t.id)));
    }

    JsonArray topicList(List<Topic> topics, User viewer) {
        JsonArray a = new JsonArray();
        for (Topic t : topics) a.add(topicView(t, viewer));
        return a;
    }

    JsonObject commentView(Comment c, boolean children) {
        JsonArray a = null;
        if (children) {
            a = new JsonArray();
            for (Comment r : replies(c)) a.add(commentView(r, false));
        }
        return obj("id", c.id, "user", userView(user(c.user), false), "replyUser", userView(user(c.replyUser), false),
                "content", c.content, "createdDate", c.createdDate, "image", c.image == null ? null : abs(c.image),
                "imageHeight", c.imageHeight, "childList", a);
    }

    /** A comment seen from the personal centre (MessageEntity). */
    JsonObject messageView(Comment c, User viewer) {
        Topic t = null;
        for (Topic p : s.topics) if (p.id == c.target) t = p;
        return obj("id", c.id, "user", userView(user(c.user), false), "topic", t == null ? null : topicView(t, viewer),
                "theme", t == null ? null : themeView(theme(t.theme), viewer), "content", c.content, "createDate", c.createdDate);
    }

    JsonObject taskView(Vote v, User viewer) {
        Set<Integer> authors = new LinkedHashSet<>();
        for (Item i : v.items) authors.add(i.user);
        boolean draft = v.type == 2;
        return obj("id", v.id, "title", v.title, "image", abs(v.image != null ? v.image : "images/vote/" + v.id + ".png"),
                "type", v.type, "status", status(v.startDate, v.endDate), "startDate", v.startDate, "endDate", v.endDate,
                "personCount", v.voters.size(), "percent", percent(v.startDate, v.endDate),
                "draftStatus", draft ? status(v.draftStartDate, v.draftEndDate) : null, "draftStartDate", v.draftStartDate,
                "draftEndDate", v.draftEndDate, "draftPersonCount", draft ? authors.size() : null,
                "draftPercent", draft ? percent(v.draftStartDate, v.draftEndDate) : null,
                "hasCollected", flag(viewer != null && viewer.collectedVotes.contains(v.id)));
    }

    JsonArray taskList(List<Vote> votes, User viewer) {
        JsonArray a = new JsonArray();
        for (Vote v : votes) a.add(taskView(v, viewer));
        return a;
    }

    JsonArray userList(List<User> users) {
        JsonArray a = new JsonArray();
        for (User u : users) a.add(userView(u, false));
        return a;
    }
}
