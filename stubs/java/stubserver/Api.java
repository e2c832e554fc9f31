// Stand-in for the app's REST backend, which cannot be had here: one handler per /api/ endpoint.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.Store.Comment;
import stubserver.Store.Item;
import stubserver.Store.Klass;
import stubserver.Store.Special;
import stubserver.Store.SysMsg;
import stubserver.Store.Theme;
import stubserver.Store.Topic;
import stubserver.Store.User;
import stubserver.Store.Vote;

/**
 * Maps each endpoint name to a Handler in table; the constructor fills it through the six
 * registration groups. Every handler reads one Req, reads and changes the shared Store st
 * directly, and returns the inner object built by resp.
 */
class Api {

    /**
     * Experience points added by this class: SIGNIN_EXP on the first Registration of a day,
     * REPORT_EXP on a successful ReportTopic at most once a day (task 7), and BIND_EXP on the
     * first ThirdPartyBinding the user ever makes (task 5).
     */
    static final int SIGNIN_EXP = 5, REPORT_EXP = 2, BIND_EXP = 10;

    interface Handler { JsonObject handle(Req r) throws Exception; }

    /** One request: the path segments after the endpoint name, the body's "request" object, the caller. */
    static class Req {
        /**
         * s(i) gives "" past the end of seg, so n(i) gives 0. For seg ["12"], s(1) is "" and n(1)
         * is 0, so a missing page number reads as 0.
         */
        List<String> seg = new ArrayList<>();
        JsonObject body = new JsonObject();
        /**
         * Stays null for a caller that is not logged in; auth and write check it, and handlers
         * registered with on must handle null themselves.
         */
        User user;
        String token;

        String s(int i) { return i < seg.size() ? seg.get(i) : ""; }
        int n(int i) { return toInt(s(i)); }

        /**
         * Returns the first element of an array, and "" for a missing key, a JSON null or an empty
         * array. An object comes back as its JSON text. {"type":["1","2"]} gives "1"; {"x":{}}
         * gives "{}".
         */
        String b(String key) {
            JsonElement e = body.get(key);
            if (e != null && e.isJsonArray()) e = e.getAsJsonArray().size() == 0 ? null : e.getAsJsonArray().get(0);
            if (e == null || e.isJsonNull()) return "";
            return e.isJsonPrimitive() ? e.getAsString() : e.toString();
        }

        /**
         * Goes through toInt, so a missing or non-numeric value reads as 0.
         */
        int bi(String key) { return toInt(b(key)); }

        /** Values of a key that is an array, or that was repeated in the body. */
        List<String> list(String key) {
            // A single non-array value becomes a one-element list, and a missing or null key gives
            // an empty list, so callers can test isEmpty.
            List<String> out = new ArrayList<>();
            JsonElement e = body.get(key);
            if (e == null || e.isJsonNull()) return out;
            if (!e.isJsonArray()) { out.add(e.getAsString()); return out; }
            // Primitives are taken as strings; any other element is kept as its JSON text.
            for (JsonElement x : e.getAsJsonArray()) out.add(x.isJsonPrimitive() ? x.getAsString() : x.toString());
            return out;
        }
    }

    final Store st;
    final Map<String, Handler> table = new HashMap<>();

    /**
     * Any parse failure gives 0, including null input, whose trim throws inside the try. " 7 "
     * gives 7, while "abc" and "3.5" both give 0.
     */
    static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** The wrapper's inner object: success, message, result, number and any extra wrapper fields. */
    static JsonObject resp(boolean ok, String message, JsonElement result, Object... extra) {
        // The extra pairs are added after the fixed fields, and JsonObject.add replaces an
        // existing key. So ok(null, "number", 3) sends number 3 instead of 0.
        JsonObject o = Store.obj("success", ok, "message", message, "result", result, "number", 0);
        for (Map.Entry<String, JsonElement> e : Store.obj(extra).entrySet()) o.add(e.getKey(), e.getValue());
        return o;
    }

    static JsonObject ok(JsonElement result, Object... extra) { return resp(true, "", result, extra); }
    static JsonObject fail(String message) { return resp(false, message, null); }

    /**
     * If decoding throws, for example on a malformed % sequence, the raw text is returned
     * unchanged. A '+' decodes to a space.
     */
    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /** Why the caller may not write: not logged in, or frozen (the app's freeze toast); null if allowed. */
    String deny(User u) {
        // The null check must come first, so that st.frozen is never called without a user.
        if (u == null) return "ILLEGAL_TOKEN";
        if (st.frozen(u)) return "账号已被冻结，解冻时间：" + u.thaw_date + " " + u.thaw_time;
        return null;
    }

    /** Topics after the paging cursor {beforeTopicId, beforeDateTime}. */
    static List<Topic> after(List<Topic> list, Req r) {
        int id = r.bi("beforeTopicId");
        for (int i = 0; id > 0 && i < list.size(); i++) {
            if (list.get(i).id == id) return new ArrayList<>(list.subList(i + 1, list.size()));
        }
        String before = r.b("beforeDateTime");
        // A beforeDateTime that does not start with four digits and a dash turns the date cursor
        // off and returns the whole list. Dates compare as strings, so both sides must share one
        // format.
        if (!before.matches("\\d{4}-.*")) return list;
        List<Topic> out = new ArrayList<>();
        for (Topic t : list) if (t.createdDate.compareTo(before) < 0) out.add(t);
        return out;
    }

    /**
     * Gives page 1 of size n through Store.page.
     */
    static <T> List<T> first(List<T> list, int n) { return Store.page(list, 1, n); }

    List<Integer> ids(Req r, String key) {
        List<Integer> out = new ArrayList<>();
        // Each value goes through toInt, so a non-numeric id becomes 0.
        for (String s : r.list(key)) out.add(toInt(s));
        return out;
    }

    /**
     * Stores today's date per task number. GetIntegralTaskList and ReportTopic compare it with
     * Store.today, so a task counts as done only on the day it was recorded.
     */
    void done(User u, int task) { u.taskDone.put(task, Store.today()); }

    /** Topics a user may be told about: comments on their topics (type 1) or replies to them (type 2). */
    List<Comment> incoming(User u, int type) {
        List<Comment> out = new ArrayList<>();
        for (Comment c : st.s.comments) {
            if (c.deleted || !"topic".equals(c.kind) || c.user == u.id || st.topic(c.target) == null) continue;
            if (st.recipient(c) != u.id) continue;
            // For type 2 the test is (false) == (c.root == 0), which holds only for a reply, whose
            // root is not 0.
            if (type == 0 || (type == 1) == (c.root == 0)) out.add(c);
        }
        Collections.reverse(out);
        return out;
    }

    JsonObject comment(Req r, String kind, int target, boolean exists) {
        // A missing target fails before any id is taken.
        if (!exists) return fail("评论失败");
        Comment c = new Comment();
        // Ids come from st.seq, one counter shared by users, topics, comments and vote items.
        c.id = st.seq++;
        c.kind = kind;
        c.target = target;
        c.user = r.user.id;
        c.replyUser = r.bi("replyUserId");
        Comment parent = st.comment(r.bi("replyCommentId"));
        // All replies in a thread share the top comment as root. Take root A with id 5: B replying
        // to A gets root 5; C replying to B gets parent B and root B.root, which is 5.
        if (parent != null) {
            c.parent = parent.id;
            c.root = parent.root != 0 ? parent.root : parent.id;
        }
        c.content = decode(r.b("content"));
        if (!r.b("image").isEmpty()) {
            c.image = st.saveImage(r.b("image"), "comment");
            c.imageHeight = r.bi("imageHeight");
        }
        // A comment with blank text and no image is rejected, but it has already used an id from
        // st.seq.
        if (c.content.trim().isEmpty() && c.image == null) return fail("评论内容不能为空");
        // isSofa is true only for a new root comment when st.comments lists no root comment on the
        // target yet. The check runs before c is added, so c does not count itself. The flag is
        // sent as the string "true" or "false".
        boolean sofa = c.root == 0;
        for (Comment x : st.comments(kind, target)) if (x.root == 0) sofa = false;
        c.createdDate = Store.now();
        st.s.comments.add(c);
        return resp(true, "评论成功", null, "isSofa", String.valueOf(sofa));
    }

    /**
     * Takes the counts, like flag, theme and images from st.topicView under the names the activity
     * list uses; startTime is createdDate converted by Store.millis.
     */
    JsonObject campaign(Topic t, User viewer) {
        JsonObject v = st.topicView(t, viewer);
        return Store.obj("id", t.id, "activityTitle", t.activityTitle, "title", t.title, "content", t.content,
                "startTime", Store.millis(t.createdDate), "commentCount", v.get("commentCount"), "praiseCount", v.get("praiseCount"),
                "isLike", v.get("hasActed"), "theme", v.get("theme"), "imgs", v.get("images"));
    }

    /**
     * Compares dotted versions part by part as numbers, with missing or non-numeric parts read as
     * 0. "1.10" against "1.9" gives true, since 10 > 9; "1.0" against "1" is equal and gives
     * false.
     */
    boolean newer(String have, String asked) {
        String[] a = have.split("\\."), b = asked.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? toInt(a[i]) : 0, y = i < b.length ? toInt(b[i]) : 0;
            if (x != y) return x > y;
        }
        return false;
    }

    /**
     * Each group puts its endpoints into table; a name registered twice would keep the later
     * handler.
     */
    Api(Store st) {
        this.st = st;
        accounts();
        experience();
        messages();
        topics();
        themesAndUsers();
        votesAndColumns();
    }

    void on(String name, Handler h) { table.put(name, h); }

    /** An endpoint for a logged-in caller. */
    void auth(String name, Handler h) { on(name, r -> r.user == null ? fail("ILLEGAL_TOKEN") : h.handle(r)); }

    /** An endpoint that writes: refused when logged out or frozen. */
    void write(String name, Handler h) {
        // deny runs on every call, so a freeze takes effect on the next request.
        on(name, r -> {
            String no = deny(r.user);
            return no != null ? fail(no) : h.handle(r);
        });
    }

    // ---- account / session ----
    void accounts() {
        // The account comes from path segment 0; the result is null and the answer is the extra
        // wrapper field "exist".
        on("CheckAccountIsExist", r -> ok(null, "exist", st.byAccount(r.s(0)) != null));
        on("UserGetCAPTCHA", r -> {
            // Segment 1, the picture code, is checked first and is refused with the ILLEGAL_TOKEN
            // message. Only then must segment 0 be "1" followed by ten digits.
            if (!StubServer.usePictureCode(r.s(1))) return fail("ILLEGAL_TOKEN");
            if (!r.s(0).matches("1\\d{10}")) return fail("手机号码格式不正确");
            StubServer.sendSms(r.s(0));
            return resp(true, "验证码已发送", null);
        });
        on("UserRegister", r -> {
            String account = r.b("account");
            // The checks run in this order: empty fields, existing account, then the SMS code. So
            // the code is not checked for an account that already exists.
            if (account.isEmpty() || r.b("md5Password").isEmpty()) return fail("请输入手机号和密码");
            if (st.byAccount(account) != null) return fail("该用户已存在");
            if (!StubServer.useSms(account, r.b("captcha"))) return fail("短信验证码错误");
            User u = new User();
            u.id = st.seq++;
            u.account = account;
            // Passwords are stored in lower case, and every comparison below ignores case.
            u.md5Password = r.b("md5Password").toLowerCase();
            u.nickName = st.level(0).name + u.id;
            // The chat password is the first 12 characters of Store.md5 of the account followed by
            // the new id.
            u.imPassword = Store.md5(account + u.id).substring(0, 12);
            st.s.users.add(u);
            st.message(u.id, "欢迎", "欢迎来到熊窝，" + u.nickName + "！");
            return resp(true, "注册成功", null);
        });
        on("FindPassword", r -> {
            User u = st.byAccount(r.b("account"));
            if (u == null) return fail("该手机未注册");
            if (!StubServer.useSms(u.account, r.b("captcha"))) return fail("短信验证码错误");
            u.md5Password = r.b("newMd5Password").toLowerCase();
            return resp(true, "密码已重置", null);
        });
        on("UserLogin", r -> {
            User u = st.byAccount(r.b("account"));
            // A user whose md5Password is null, as every user made by ThirdPartyLogin starts,
            // always fails here until a password is set.
            if (u == null || u.md5Password == null || !u.md5Password.equalsIgnoreCase(r.b("md5Password"))) {
                return fail("账号或密码错误");
            }
            // st.newToken runs before st.userView, so the view is built after the new token
            // exists.
            st.newToken(u);
            u.lastLogin = Store.now();
            return ok(st.userView(u, true));
        });
        on("ThirdPartyLogin", r -> {
            int type = r.bi("type");
            String uid = r.b("uniqueId");
            // Types 1, 2 and 3 are the three keys of bindings that ShowThirdPartyBinding reports
            // as wx, qq and wb.
            if (uid.isEmpty() || type < 1 || type > 3) return fail("登录失败");
            User u = null;
            // Looks for a user already bound to this uid under this type; if several match, the
            // last one in st.s.users wins.
            for (User x : st.s.users) if (uid.equals(x.bindings.get(type))) u = x;
            if (u == null) {
                u = new User();
                u.id = st.seq++;
                // userType records the login type the account was made with; ThirdPartyBinding
                // refuses to unbind that type.
                u.userType = type;
                u.bindings.put(type, uid);
                u.nickName = r.b("nickName").isEmpty() ? st.level(0).name + u.id : r.b("nickName");
                u.avatar = r.b("avatar").isEmpty() ? null : r.b("avatar");
                u.gender = r.bi("gender");
                if (!r.b("bloodType").isEmpty()) u.bloodType = r.b("bloodType");
                u.signature = r.b("signature");
                u.imPassword = Store.md5(uid + u.id).substring(0, 12);
                st.s.users.add(u);
                st.message(u.id, "欢迎", "欢迎来到熊窝，" + u.nickName + "！");
            }
            st.newToken(u);
            u.lastLogin = Store.now();
            return ok(st.userView(u, true));
        });
        auth("GetAccountInfo", r -> {
            JsonObject o = st.userView(r.user, true);
            // Adds the caller's own token string, which userView does not supply here.
            o.addProperty("token", r.token);
            return ok(o);
        });
        auth("UpdateLoginTime", r -> {
            r.user.lastLogin = Store.now();
            return ok(null);
        });
        auth("Logout", r -> {
            // Only the token of this request is removed, so other sessions of the same user
            // remain.
            st.tokens.remove(r.token);
            return resp(true, "已退出", null);
        });
        auth("GetIMUserByToken", r -> {
            // The IM user name is the numeric user id written as a string.
            return ok(Store.obj("IMUser", Store.obj("userName", String.valueOf(r.user.id), "password", r.user.imPassword)));
        });
        write("UpdateUser", r -> {
            User u = r.user;
            if (!r.b("base64Avatar").isEmpty()) u.avatar = st.saveImage(r.b("base64Avatar"), "avatar");
            // gender, bloodType, signature and birthday change whenever their key is present, even
            // if it is empty. The avatar changes only when non-empty, and nickName only when
            // non-blank after trim. So "signature":"" clears the signature, but "nickName":""
            // keeps the old name.
            if (r.body.has("gender")) u.gender = r.bi("gender");
            if (r.body.has("bloodType")) u.bloodType = r.b("bloodType");
            if (r.body.has("signature")) u.signature = r.b("signature");
            if (r.body.has("birthday")) u.birthday = r.b("birthday");
            if (!r.b("nickName").trim().isEmpty()) u.nickName = r.b("nickName").trim();
            return resp(true, "保存成功", st.userView(u, true));
        });
        write("UpdatePassword", r -> {
            // The old password is compared ignoring case, matching the lower-case form it is
            // stored in.
            if (!r.b("oldMd5Password").equalsIgnoreCase(r.user.md5Password)) return fail("原密码错误");
            r.user.md5Password = r.b("newMd5Password").toLowerCase();
            return resp(true, "密码修改成功", null);
        });
        on("GetAPPVersion", r -> {
            // Segment 1 is the client's version. The url is "" when no version is stored or the
            // stored one is not newer.
            boolean update = st.s.appVersion != null && newer(st.s.appVersion.version, r.s(1));
            return ok(null, "url", update ? st.abs(st.s.appVersion.url) : "");
        });
        write("UploadUserOpinion", r -> {
            if (r.b("opinion").trim().isEmpty()) return fail("请输入信息");
            // Feedback is kept as "<user id>: <text>".
            st.userOpinions.add(r.user.id + ": " + r.b("opinion"));
            return resp(true, "反馈成功", null);
        });
        auth("ShowThirdPartyBinding", r -> {
            Map<Integer, String> b = r.user.bindings;
            return ok(Store.obj("userType", r.user.userType, "wx", Store.flag(b.containsKey(1)), "qq", Store.flag(b.containsKey(2)),
                    "wb", Store.flag(b.containsKey(3))));
        });
        // Segment 0 is the uid and segment 1 the type; the answer is bindable's result and nothing
        // is stored.
        write("JudgeThirdPartyBinding_v2", r -> bindable(r.user, r.s(0), r.n(1)));
        write("ThirdPartyBinding", r -> {
            User u = r.user;
            int type = r.n(1);
            // A segment 2 of 2 unbinds; any other value binds. An unbind fails for the account's
            // own userType and for a type that is not bound.
            if (r.n(2) == 2) {
                if (type == u.userType || !u.bindings.containsKey(type)) return fail("解绑失败");
                u.bindings.remove(type);
                return resp(true, "解绑成功", null);
            }
            JsonObject check = bindable(u, r.s(0), type);
            // bindable's failure object is returned unchanged, so the client sees its message.
            if (!check.get("success").getAsBoolean()) return check;
            u.bindings.put(type, r.s(0));
            // The binding reward is given once for the account's whole life, because task 5 is
            // never cleared, unlike the daily tasks.
            if (!u.taskDone.containsKey(5)) {
                done(u, 5);
                st.addIntegral(u, BIND_EXP);
            }
            return resp(true, "绑定成功", null);
        });
    }

    JsonObject bindable(User u, String uid, int type) {
        // Rejects a type outside 1 to 3, an empty uid, and the literal text "null".
        if (type < 1 || type > 3 || uid.isEmpty() || "null".equals(uid)) return fail("绑定失败");
        if (u.bindings.containsKey(type)) return fail("已绑定");
        // One uid per type may belong to at most one user.
        for (User x : st.s.users) if (x != u && uid.equals(x.bindings.get(type))) return fail("该账号已绑定其他用户");
        return ok(null);
    }

    // ---- experience / sign-in ----
    void experience() {
        auth("GetSigninStatus", r -> ok(st.signinStatus(r.user)));
        auth("Registration", r -> {
            User u = r.user;
            // signins behaves as a set here: add is false when today is already in it, so only the
            // first call of a day adds SIGNIN_EXP and records task 1.
            boolean first = u.signins.add(Store.today());
            if (first) {
                u.signinAdd = SIGNIN_EXP;
                st.addIntegral(u, SIGNIN_EXP);
                done(u, 1);
            }
            JsonObject o = st.signinStatus(u);
            o.addProperty("isSignin", String.valueOf(!first));   // "true": signed in before this call
            return ok(o);
        });
        auth("GetMonthSignin", r -> {
            Calendar c = Calendar.getInstance();
            // Matches sign-in dates by the "yyyy-MM" prefix, so Store.today must use the same
            // year-month form.
            String month = String.format("%04d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1);
            JsonObject o = Store.obj("year", c.get(Calendar.YEAR), "month", c.get(Calendar.MONTH) + 1);
            // Calendar.add also rolls the year back, so in the first month of a year
            // lastMonthDateList holds the last month of the year before.
            c.add(Calendar.MONTH, -1);
            String last = String.format("%04d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1);
            JsonArray now = new JsonArray(), before = new JsonArray();
            for (String d : r.user.signins) {
                if (d.startsWith(month)) now.add(d);
                else if (d.startsWith(last)) before.add(d);
            }
            o.add("signinDateList", now);
            o.add("lastMonthDateList", before);
            return ok(o);
        });
        auth("GetIntegralTaskList", r -> {
            JsonArray a = new JsonArray();
            for (int type = 1; type <= 7; type++) {
                String day = r.user.taskDone.get(type);
                // Task 5 counts as done if the user has any binding or ever got the binding
                // reward. Every other task counts only if it was recorded today.
                boolean isDone = type == 5 ? !r.user.bindings.isEmpty() || day != null : Store.today().equals(day);
                a.add(Store.obj("integralTask", Store.obj("type", type, "status", String.valueOf(isDone))));
            }
            return ok(a);
        });
        auth("IntegralSave", r -> {
            // The amount comes from the client; a negative value is raised to 0, so -3 adds
            // nothing.
            long add = Math.max(0, r.bi("integral"));
            int task = r.n(1) == 7 ? 6 : r.n(1);   // IntegralSave 2 post, 3 comment, 4 contribute, 5 vote, 7 share
            // Segment 1 names the task and 7 is mapped to 6. Tasks 2, 3, 4 and 6 are recorded for
            // the day, and 5 is not.
            if (task >= 2 && task <= 6 && task != 5) done(r.user, task);
            st.addIntegral(r.user, add);
            JsonObject o = st.signinStatus(r.user);
            o.addProperty("addIntegral", add);
            return ok(o);
        });
    }

    // ---- counters / messages ----
    void messages() {
        auth("MyActionCounts_v2", r -> {
            int praise = 0, topics = 0;
            for (Topic t : st.topics()) {
                if (t.user != r.user.id) continue;
                topics++;
                // The praise count sums the likes on every topic of the caller that st.topics
                // returns.
                praise += t.likes.size();
            }
            return ok(Store.obj("praiseCount", praise, "followThemeCount", r.user.followThemes.size(), "TopicsCount", topics));
        });
        auth("MyMessageCounts", r -> {
            return ok(Store.obj("newsCount", unreadSystem(r.user), "commentCount", unreadComments(r.user),
                    "collectionCount", r.user.collectedTopics.size() + r.user.collectedVotes.size()));
        });
        auth("SystemMessageUnRead_v2", r -> ok(null, "number", unreadSystem(r.user)));
        auth("MyCommentUnRead_v2", r -> ok(null, "number", unreadComments(r.user)));
        auth("MyCommentRead_v2", r -> {
            // Marks every incoming comment as read, not just one page.
            for (Comment c : incoming(r.user, 0)) c.read = true;
            return ok(null);
        });
        auth("MyCommentMessages_v2", r -> {
            JsonArray a = new JsonArray();
            // Segment 0 is the type passed to incoming; segments 1 and 2 are page and size.
            for (Comment c : Store.page(incoming(r.user, r.n(0)), r.n(1), r.n(2))) a.add(st.messageView(c, r.user));
            return ok(a);
        });
        on("MessageCenter_v2", r -> {
            // A caller who is not logged in gets an empty list instead of a failure.
            if (r.user == null) return ok(new JsonArray());
            List<SysMsg> mine = new ArrayList<>();
            // Inserting at index 0 puts the newest message first.
            for (SysMsg m : st.s.messages) if (m.user == r.user.id && !m.deleted) mine.add(0, m);
            JsonArray a = new JsonArray();
            for (SysMsg m : Store.page(mine, r.n(0), r.n(1))) {
                a.add(Store.obj("id", m.id, "title", m.title, "content", m.content, "createDate", m.createDate));
                // Only the messages on the returned page are marked read, so unreadSystem falls
                // only by what the client was shown.
                m.read = true;
            }
            return ok(a);
        });
        auth("MessageCenterDelete_v2", r -> {
            List<Integer> ids = ids(r, "messageIds");
            // Only the caller's own messages are touched; they are flagged deleted and stay in the
            // list.
            for (SysMsg m : st.s.messages) if (m.user == r.user.id && ids.contains(m.id)) m.deleted = true;
            return resp(true, "删除成功", null);
        });
    }

    int unreadSystem(User u) {
        int n = 0;
        for (SysMsg m : st.s.messages) if (m.user == u.id && !m.deleted && !m.read) n++;
        return n;
    }

    int unreadComments(User u) {
        int n = 0;
        for (Comment c : incoming(u, 0)) if (!c.read) n++;
        return n;
    }

    // ---- topics ----
    void topics() {
        // A segment 0 of 1 lists st.topics in order and any other value lists hot(). The cursor in
        // the body is applied next, then the first segment-1 items are kept.
        on("GetNewOrHotTopics_v2", r -> ok(st.topicList(first(after(r.n(0) == 1 ? st.topics() : hot(), r), r.n(1)), r.user)));
        on("FreshGetNewTopics_v2", r -> {
            List<Topic> out = new ArrayList<>();
            // Keeps topics created after segment 0, compared as strings.
            for (Topic t : st.topics()) if (t.createdDate.compareTo(r.s(0)) > 0) out.add(t);
            return ok(st.topicList(out, r.user));
        });
        on("GetHotTopics_v2", r -> ok(st.topicList(first(hot(), r.n(0)), r.user)));
        on("GetTopicsByFollowThemes", r -> {
            List<Topic> out = new ArrayList<>();
            for (Topic t : st.topics()) {
                // A caller who is logged out or follows no theme sees every topic.
                if (r.user == null || r.user.followThemes.isEmpty() || r.user.followThemes.contains(t.theme)) out.add(t);
            }
            return ok(st.topicList(Store.page(out, r.n(1), r.n(2)), r.user));
        });
        auth("GetUserTopics_v2", r -> {
            List<Topic> out = new ArrayList<>();
            for (Topic t : st.topics()) if (r.user.followUsers.contains(t.user)) out.add(t);
            return ok(st.topicList(first(after(out, r), r.n(0)), r.user));
        });
        on("GetTopicInfo", r -> {
            Topic t = st.topic(r.n(0));
            return t == null ? fail("该帖子已被删除") : ok(st.topicView(t, r.user));
        });
        on("GetTopicComments_v2", r -> {
            List<Comment> roots = new ArrayList<>();
            // Only root comments are paged; their replies are fetched with GetMoreComment_v2.
            for (Comment c : st.comments("topic", r.n(0))) if (c.root == 0) roots.add(c);
            JsonArray a = new JsonArray();
            for (Comment c : Store.page(roots, r.n(1), r.n(2))) a.add(st.commentView(c, true));
            return ok(a);
        });
        on("GetMoreComment_v2", r -> {
            Comment root = st.comment(r.n(0));
            if (root == null) return fail("该评论已被删除");
            JsonArray a = new JsonArray();
            // Returns every reply up to the end of the requested page, not only that page: page 2
            // of size 10 gives the first 20 replies.
            for (Comment c : first(st.replies(root), r.n(1) * r.n(2))) a.add(st.commentView(c, false));
            return ok(Store.obj("topicComment", st.commentView(root, false), "replyList", a));
        });
        write("CommentTopic", r -> comment(r, "topic", r.bi("topicId"), st.topic(r.bi("topicId")) != null));
        write("ActTopic", r -> {
            Topic t = st.topic(r.n(0));
            if (t == null) return fail("该帖子已被删除");
            // Action 1 likes and 3 unlikes; any other value fails.
            if (r.n(1) == 1) t.likes.add(r.user.id);
            else if (r.n(1) == 3) t.likes.remove(r.user.id);
            else return fail("操作失败");
            return ok(null);
        });
        write("CollectTopic", r -> {
            // Boxing id as Integer makes remove(Object) delete by value, not by index. Removing
            // first means re-collecting moves the topic to the front without a duplicate, and
            // uncollecting never fails.
            Integer id = r.n(0);
            r.user.collectedTopics.remove(id);
            if (r.n(1) == 1) {
                if (st.topic(id) == null) return fail("该帖子已被删除");
                r.user.collectedTopics.add(0, id);
            }
            return ok(null);
        });
        write("ReportTopic", r -> {
            Topic t = st.topic(r.n(0));
            // Segment 3 is the reason and must be 1 to 5; users may not report their own topic.
            if (t == null || t.user == r.user.id || r.n(3) < 1 || r.n(3) > 5) return fail("举报失败");
            // reporters rejects a repeat report by the same user.
            if (!t.reporters.add(r.user.id)) return fail("您已举报过该贴");
            if (!Store.today().equals(r.user.taskDone.get(7))) {
                done(r.user, 7);
                st.addIntegral(r.user, REPORT_EXP);
            }
            return resp(true, "举报成功，感谢您的反馈", null);
        });
        write("PublishTopic", r -> {
            Theme theme = st.theme(r.bi("themeId"));
            // Theme and title are checked before an id is taken, so a rejected topic uses no id.
            if (theme == null) return fail("请选择帖子熊窝");
            if (r.b("title").trim().isEmpty()) return fail("请输入帖子标题");
            Topic t = new Topic();
            t.id = st.seq++;
            t.user = r.user.id;
            t.theme = theme.id;
            t.title = r.b("title");
            // Only content is URL-decoded; the title is stored as sent.
            t.content = decode(r.b("content"));
            JsonElement images = r.body.get("images");
            if (images != null && images.isJsonArray()) {
                for (JsonElement e : images.getAsJsonArray()) {
                    // Each image may be a plain string or an object with an "image" key; empty
                    // ones are skipped.
                    JsonElement img = e.isJsonObject() ? e.getAsJsonObject().get("image") : e;
                    if (img != null && !img.getAsString().isEmpty()) t.images.add(st.saveImage(img.getAsString(), "topic"));
                }
            }
            t.createdDate = Store.now();
            st.s.topics.add(t);
            return resp(true, "发布成功", st.topicView(t, r.user));
        });
        on("SearchTopics_v2", r -> {
            // An empty key matches every topic, user and theme, since contains("") is true. Only
            // the topics are paged, by cursor and segment 1.
            String key = r.s(0).toLowerCase();
            List<Topic> topics = new ArrayList<>();
            for (Topic t : st.topics()) {
                if ((t.title + " " + t.content).toLowerCase().contains(key)) topics.add(t);
            }
            List<User> users = new ArrayList<>();
            for (User u : st.s.users) if (u.nickName != null && u.nickName.toLowerCase().contains(key)) users.add(u);
            List<Theme> themes = new ArrayList<>();
            for (Theme t : st.s.themes) if (t.title.toLowerCase().contains(key)) themes.add(t);
            JsonArray a = new JsonArray();
            for (Theme t : themes) a.add(st.themeView(t, r.user));
            return ok(Store.obj("topics", st.topicList(first(after(topics, r), r.n(1)), r.user), "users", st.userList(users), "themes", a));
        });
        auth("GetCollectedTopics", r -> {
            List<Topic> out = new ArrayList<>();
            // collectedTopics keeps the most recent first, so this list does too; topics st.topic
            // no longer returns are left out.
            for (int id : r.user.collectedTopics) if (st.topic(id) != null) out.add(st.topic(id));
            return ok(st.topicList(Store.page(out, r.n(0), r.n(1)), r.user));
        });
        auth("MyPublishTopics", r -> {
            List<Topic> out = new ArrayList<>();
            for (Topic t : st.topics()) if (t.user == r.user.id) out.add(t);
            return ok(st.topicList(Store.page(out, r.n(1), r.n(2)), r.user));
        });
        write("DeleteMyTopics_v2", r -> {
            // The body key is spelled "topiceIds", and clients must send that exact name.
            List<Integer> ids = ids(r, "topiceIds");
            // Only the caller's topics are flagged deleted; they stay in st.s.topics.
            for (Topic t : st.s.topics) if (t.user == r.user.id && ids.contains(t.id)) t.deleted = true;
            return resp(true, "删除成功", null);
        });
        auth("MyComment_v2", r -> {
            List<Comment> mine = new ArrayList<>();
            for (Comment c : st.s.comments) {
                // Inserting at index 0 puts the newest comment first; only comments on topics
                // st.topic still returns are listed.
                if (!c.deleted && c.user == r.user.id && "topic".equals(c.kind) && st.topic(c.target) != null) mine.add(0, c);
            }
            JsonArray a = new JsonArray();
            for (Comment c : Store.page(mine, r.n(0), r.n(1))) a.add(st.messageView(c, r.user));
            return ok(a);
        });
        write("DeleteMyComment_v2", r -> {
            List<Integer> ids = ids(r, "commentIds");
            // Soft-deletes the caller's comments of any kind, not only comments on topics.
            for (Comment c : st.s.comments) if (c.user == r.user.id && ids.contains(c.id)) c.deleted = true;
            return resp(true, "删除成功", null);
        });
        on("GetTopicsByTheme", r -> {
            List<Topic> out = new ArrayList<>();
            for (Topic t : st.topics()) if (t.theme == r.n(0)) out.add(t);
            return ok(st.topicList(Store.page(out, r.n(1), r.n(2)), r.user));
        });
    }

    /** Topics by likes and comments, newest first among equals. */
    List<Topic> hot() {
        List<Topic> list = st.topics();
        final Map<Integer, Integer> score = new HashMap<>();
        // Each like counts 2 and each comment 1: 3 likes and 4 comments score 10. Scores are
        // computed once so the comparator does not count comments on every comparison.
        for (Topic t : list) score.put(t.id, t.likes.size() * 2 + st.comments("topic", t.id).size());
        List<Topic> out = new ArrayList<>(list);
        // Collections.sort is stable, so topics with equal scores keep the order st.topics gave
        // them.
        Collections.sort(out, (a, b) -> score.get(b.id) - score.get(a.id));
        return out;
    }

    // ---- themes, users ----
    void themesAndUsers() {
        on("GetThemes_v2", r -> ok(st.themeGroups(st.s.themes, r.user)));
        on("GetThemeType", r -> {
            JsonArray a = new JsonArray();
            for (Store.ThemeType t : st.s.themeTypes) a.add(Store.obj("id", t.id, "title", t.title));
            return ok(a);
        });
        on("GetThemeByType_v2", r -> {
            List<Theme> out = new ArrayList<>();
            for (Theme t : st.s.themes) if (t.type == r.n(0)) out.add(t);
            return ok(st.themeGroups(out, r.user));
        });
        // Unlike MyFollowThemes below, this endpoint accepts a caller who is not logged in;
        // followed(null) gives an empty list.
        on("MyFollowThemes_v2", r -> ok(st.themeGroups(followed(r.user), r.user)));
        auth("MyFollowThemes", r -> {
            JsonArray a = new JsonArray();
            for (Theme t : Store.page(followed(r.user), r.n(0), r.n(1))) a.add(st.themeView(t, r.user));
            return ok(a);
        });
        on("SearchTheme_v2", r -> {
            String key = r.b("keyword").toLowerCase();
            JsonArray a = new JsonArray();
            // A segment 0 of 1 searches only the caller's followed themes; the keyword comes from
            // the body, not the path.
            for (Theme t : r.n(0) == 1 ? followed(r.user) : st.s.themes) {
                if (t.title.toLowerCase().contains(key)) a.add(st.themeView(t, r.user));
            }
            return ok(a);
        });
        on("GetThemeInfo_v2", r -> {
            Theme t = st.theme(r.n(0));
            return t == null ? fail("熊窝不存在") : ok(st.themeView(t, r.user));
        });
        write("FollowThemes_v2", r -> {
            // A body "type" of "1" follows; any other value unfollows. Unknown theme ids are
            // skipped when following, but are still removed when unfollowing.
            boolean follow = "1".equals(r.b("type"));
            for (int id : ids(r, "themeIds")) {
                if (!follow) r.user.followThemes.remove(id);
                else if (st.theme(id) != null) r.user.followThemes.add(id);
            }
            return ok(null);
        });
        write("FollowTheme", r -> {
            if (st.theme(r.n(0)) == null) return fail("熊窝不存在");
            // A segment 1 of 1 follows and any other value unfollows; the theme must exist either
            // way.
            if (r.n(1) == 1) r.user.followThemes.add(r.n(0));
            else r.user.followThemes.remove(r.n(0));
            return ok(null);
        });
        auth("MyFollowUsers_v2", r -> {
            List<User> out = new ArrayList<>();
            for (int id : r.user.followUsers) if (st.user(id) != null) out.add(st.user(id));
            return ok(st.userList(Store.page(out, r.n(0), r.n(1))));
        });
        write("FollowUser_v2", r -> {
            // Users cannot follow themselves or an unknown id; only a follow returns a message.
            if (st.user(r.n(0)) == null || r.n(0) == r.user.id) return fail("操作失败");
            if (r.n(1) == 1) r.user.followUsers.add(r.n(0));
            else r.user.followUsers.remove(r.n(0));
            return r.n(1) == 1 ? resp(true, "关注成功", null) : ok(null);
        });
        auth("MyFans_v2", r -> {
            List<User> out = new ArrayList<>();
            // Fans are found by scanning every user's followUsers for the caller.
            for (User u : st.s.users) if (u.followUsers.contains(r.user.id)) out.add(u);
            return ok(st.userList(Store.page(out, r.n(0), r.n(1))));
        });
        on("GetAuthorInfo", r -> {
            User u = st.user(r.n(0));
            if (u == null) return fail("用户不存在");
            return ok(st.userView(u, false));
        });
    }

    List<Theme> followed(User u) {
        List<Theme> out = new ArrayList<>();
        // A null user gives an empty list, and followed ids that st.theme no longer returns are
        // dropped.
        if (u != null) for (int id : u.followThemes) if (st.theme(id) != null) out.add(st.theme(id));
        return out;
    }

    // ---- votes, column ----
    void votesAndColumns() {
        on("GetVotes", r -> ok(st.taskList(Store.page(st.s.votes, r.n(0), r.n(1)), r.user)));
        on("GetVoteInfo", r -> {
            Vote v = st.vote(r.n(0));
            return v == null ? fail("任务不存在") : ok(st.taskView(v, r.user));
        });
        write("CollectVote", r -> {
            Integer id = r.n(0);
            // Unlike CollectTopic, the vote must exist even to uncollect.
            if (st.vote(id) == null) return fail("任务不存在");
            r.user.collectedVotes.remove(id);
            if (r.n(1) == 1) r.user.collectedVotes.add(0, id);
            return ok(null);
        });
        auth("GetCollectedVotes", r -> {
            List<Vote> out = new ArrayList<>();
            for (int id : r.user.collectedVotes) if (st.vote(id) != null) out.add(st.vote(id));
            return ok(st.taskList(Store.page(out, r.n(0), r.n(1)), r.user));
        });
        auth("MyJoinedVotes", r -> {
            List<Vote> out = new ArrayList<>();
            for (Vote v : st.s.votes) {
                // A user has joined a vote who voted under key "u" plus their id or who submitted
                // an item to it.
                boolean joined = v.voters.containsKey("u" + r.user.id);
                for (Item i : v.items) joined |= i.user == r.user.id;
                if (joined) out.add(v);
            }
            return ok(st.taskList(Store.page(out, r.n(0), r.n(1)), r.user));
        });
        write("AddVoteItem_v2", r -> {
            Vote v = st.vote(r.bi("voteId"));
            // Only votes of type 2 take submissions, and only while Store.status of the draft
            // window is 1.
            if (v == null || v.type != 2) return fail("投稿失败！");
            if (Store.status(v.draftStartDate, v.draftEndDate) != 1) return fail("当前不在投稿时间内");
            List<String> images = r.list("image");
            if (images.isEmpty()) return fail("请上传投稿图片");
            boolean first = true;
            // first stays true only if none of the vote's items belongs to the caller; it is sent
            // as ifAddIntegral.
            for (Item i : v.items) first &= i.user != r.user.id;
            Item item = new Item();
            item.id = st.seq++;
            item.user = r.user.id;
            item.name = r.b("name");
            item.phone = r.b("phone");
            item.title = r.b("title");
            item.content = decode(r.b("content"));
            for (String img : images) item.images.add(st.saveImage(img, "vote"));
            v.items.add(item);
            return resp(true, "投稿成功", null, "ifAddIntegral", String.valueOf(first));
        });
        write("CommentVote_v2", r -> comment(r, "vote", r.bi("voteId"), st.vote(r.bi("voteId")) != null));
        on("VoteItem", r -> {
            Vote v = null;
            // Finds the vote holding the item whose id is segment 0; if several match, the last
            // wins.
            for (Vote x : st.s.votes) for (Item i : x.items) if (i.id == r.n(0)) v = x;
            if (v == null) return fail("作品不存在");
            // Only logged-in callers are checked for a freeze, and fail(deny(...)) sends the
            // freeze message.
            if (r.user != null && st.frozen(r.user)) return fail(deny(r.user));
            if (Store.status(v.startDate, v.endDate) != 1) return fail("当前不在投票时间内");
            // A logged-in caller votes under "u" plus their id, any other caller under "d" plus
            // segment 1. One key may vote once per vote, whichever item it picks.
            String voter = r.user != null ? "u" + r.user.id : "d" + r.s(1);
            if (v.voters.containsKey(voter)) return fail("您已经投过票了");
            v.voters.put(voter, r.n(0));
            return resp(true, "投票成功", null);
        });
        on("getActivityTopic", r -> {
            JsonArray a = new JsonArray();
            List<Topic> out = new ArrayList<>();
            // Only topics with a non-null activityTitle are listed.
            for (Topic t : st.topics()) if (t.activityTitle != null) out.add(t);
            for (Topic t : Store.page(out, r.n(0), r.n(1))) a.add(campaign(t, r.user));
            return ok(a);
        });
        on("getTopicCreative", r -> {
            JsonArray a = new JsonArray();
            for (Special sp : Store.page(st.s.specials, r.n(0), r.n(1))) a.add(special(sp));
            return ok(a);
        });
        on("getTopicCreativeInfo", r -> {
            JsonArray a = new JsonArray();
            for (Special sp : st.s.specials) if (sp.id == r.n(0)) a.add(special(sp));
            // A found special is still sent as a one-element array.
            return a.size() == 0 ? fail("专题不存在") : ok(a);
        });
        on("getCreativeTopic", r -> {
            List<Topic> out = new ArrayList<>();
            for (Topic t : st.topics()) if (t.creative == r.n(0)) out.add(t);
            return ok(st.topicList(Store.page(out, r.n(1), r.n(2)), r.user));
        });
        on("getMoehotClass", r -> {
            JsonArray a = new JsonArray();
            for (Klass k : Store.page(st.s.classes, r.n(0), r.n(1))) {
                // Without imgUrl, the image path is built from the id, "images/class/<id>.png",
                // and passed through st.abs.
                a.add(Store.obj("id", k.id, "title", k.title, "imgUrl", st.abs(k.imgUrl != null ? k.imgUrl : "images/class/" + k.id + ".png"),
                        "shortContent", k.shortContent));
            }
            return ok(a);
        });
        write("commentTopicMoehotClass", r -> comment(r, "class", r.bi("topicMoehotClassId"), st.klass(r.bi("topicMoehotClassId")) != null));
        write("ActMoehotClass", r -> {
            Klass k = st.klass(r.n(0));
            if (k == null) return fail("课堂不存在");
            // Toggles: add is false when the user already liked the class, and the like is then
            // removed. The wrapper number is 1 after a like and 2 after an unlike.
            boolean like = k.likes.add(r.user.id);
            if (!like) k.likes.remove(r.user.id);
            return ok(null, "number", like ? 1 : 2);
        });
    }

    JsonObject special(Special sp) {
        // Without imgUrl, the image path is built from the id as "images/special/<id>.png".
        return Store.obj("id", sp.id, "title", sp.title, "imgUrl", st.abs(sp.imgUrl != null ? sp.imgUrl : "images/special/" + sp.id + ".png"),
                "content", sp.content);
    }
}
