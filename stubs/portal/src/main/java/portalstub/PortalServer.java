/*
 * Stand-in for the portal server that the app reaches through so1.sp.smartportal13.Client
 * (portal.example, <phone>.portal.example and <siteID>.portal.example), which cannot be had here.
 * It is not that server: it answers only the requests the app sends, with the parameters and answer
 * fields of Client's Req and Res classes, on a loopback port (JDK com.sun.net.httpserver).
 * Members and Wi-Fi/GPS events come from members.txt and events.txt beside this class; threads,
 * talks, read marks, leaders, notify flags, board posts, push states and stored images live in
 * memory and change with what the app sends. Where the real server would push to other members it
 * queues the push message (the keys ClientManager.setMessage reads) for each receiver; whoever
 * plays the push service takes them with takePushes.
 */
package portalstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Each HTTP exchange runs on the cached thread pool and enters handle. A path that matches a
 * stored image (event images, member photos, talk files, board files) is sent back as raw bytes.
 * Any other request has its query string and its url-encoded or multipart body parsed into a
 * Request, and one of five handlers is picked by path while the instance monitor is held; an
 * unknown path gets 404. A handler rejects a request by throwing Fail, which becomes {"err":n},
 * with status 400 on /member/ paths; answer maps are written out by the small json method.
 * addMember, takePushes and dump take the same monitor, so another thread can add members or take
 * queued pushes while requests are being served.
 */
public class PortalServer {
    public static final String DOMAIN = "portal.example";
    /** Push tags, as ClientManager reads them. */
    static final String PUSH_REQ_TALK = "00003", PUSH_TALK_READ = "00004", PUSH_TALK_INVITE = "00005",
            PUSH_TALK_EXIT = "00006", PUSH_TALK_SET_LEADER = "00007", PUSH_TALK_REMOVE_TALK = "00008";
    /** err values: 1 unknown member or not allowed, 2 missing or bad parameter (Client.ERR_AUTH, ERR_INVAL_ARG). */
    static final int ERR_MEMBER = 1, ERR_ARG = 2, ERR_BOARD = 400;

    static class Member {
        String phone, userid, siteID, name, nickname, photo, recommender, regId = "", deviceId = "";
        int installed, push = 1;
        long joined;
    }

    static class Event {
        String mac, name, url, msg, image;
        long delay;
    }

    /** A talk thread: members with their chat_type (0 member, 1 leader, 2 sub-leader), read marks, notify flags. */
    static class Chat {
        long id;
        boolean group;
        final Map<String, Integer> members = new LinkedHashMap<>();
        final Map<String, Long> read = new HashMap<>();
        final Map<String, Integer> notify = new HashMap<>();
    }

    static class Talk {
        long id, thread, date;
        String sender, body, file;
        int type;
    }

    static class Part {
        String filename;
        byte[] data;
    }

    static class Request {
        String host;
        final Map<String, List<String>> params = new HashMap<>();
        final Map<String, List<Part>> files = new HashMap<>();

        String get(String name) {
            List<String> v = params.get(name);
            return v == null ? null : v.get(0);
        }

        Part file(String name) {
            List<Part> v = files.get(name);
            return v == null ? null : v.get(0);
        }
    }

    static class Fail extends Exception {
        private static final long serialVersionUID = 1L;
        final int err;

        Fail(int err) {
            super("err " + err);
            this.err = err;
        }
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<Member> members = new ArrayList<>();
    private final Map<String, Event> events = new LinkedHashMap<>();
    private final Map<Long, Chat> chats = new LinkedHashMap<>();
    private final TreeMap<Long, Talk> talks = new TreeMap<>();
    private final List<Map<String, Object>> posts = new ArrayList<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final Map<String, List<Map<String, String>>> pushes = new HashMap<>();
    private long nextChat = 1, nextTalk = 1, nextPost = 1;

    private PortalServer(int port) throws IOException {
        for (String[] f : rows("members.txt", 8)) {
            addMember(f[0], f[1], f[2], f[3], f[4], f[5], f[6]);
            members.get(members.size() - 1).installed = Integer.parseInt(f[7]);
            members.get(members.size() - 1).joined = 0;
        }
        for (String[] f : rows("events.txt", 6)) {
            Event e = new Event();
            e.mac = f[0];
            e.name = f[1];
            e.url = f[2];
            e.msg = f[3];
            e.delay = Long.parseLong(f[4]);
            e.image = f[5];
            events.put(e.mac.toLowerCase(), e);
            images.put("/event/img/" + e.image, placeholder(e.image));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    /** Starts the stand-in on 127.0.0.1:port (0 picks a free port; see port()). */
    public static PortalServer start(int port) throws IOException {
        PortalServer s = new PortalServer(port);
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The value for Link.com that points the app here: ".portal.example:<port>". */
    public String com() {
        return "." + DOMAIN + ":" + port();
    }

    /** Adds a member (joined now, app not installed); its photo, if named, gets a placeholder image. */
    public synchronized void addMember(String phone, String userid, String siteID, String name, String nickname,
                                       String photo, String recommender) {
        Member m = new Member();
        m.phone = phone;
        m.userid = userid;
        m.siteID = siteID;
        m.name = name;
        m.nickname = nickname;
        m.photo = photo == null ? "" : photo;
        m.recommender = recommender == null ? "" : recommender;
        m.joined = System.currentTimeMillis();
        members.add(m);
        if (!m.photo.isEmpty()) images.put("/member/photo/" + m.photo, placeholder(m.photo));
    }

    /** Takes (and clears) the push messages queued for a member, given by userid or phone. */
    public synchronized List<Map<String, String>> takePushes(String useridOrPhone) {
        Member m = find(useridOrPhone);
        List<Map<String, String>> l = pushes.remove(m == null ? useridOrPhone : m.userid);
        return l == null ? new ArrayList<Map<String, String>>() : l;
    }

    /** The whole state as JSON: members, threads, talks, board posts. */
    public synchronized String dump() {
        List<Object> ms = new ArrayList<>(), cs = new ArrayList<>(), ts = new ArrayList<>();
        for (Member m : members) {
            Map<String, Object> u = user(m);
            u.put("push", m.push);
            u.put("reg_id", m.regId);
            u.put("device_id", m.deviceId);
            ms.add(u);
        }
        for (Chat c : chats.values())
            ts.add(map("thread_id", c.id, "is_group", c.group ? 1 : 0, "members", c.members, "read", c.read,
                    "notify", c.notify));
        for (Talk t : talks.values())
            cs.add(map("id", t.id, "thread_id", t.thread, "sender", t.sender, "type", t.type, "body", t.body,
                    "path", t.file == null ? "" : t.file, "non_read_cnt", nonRead(t)));
        return json(map("members", ms, "threads", ts, "talks", cs, "posts", posts));
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            synchronized (this) {
                byte[] img = images.get(path);
                if (img != null) {
                    send(ex, 200, path.endsWith(".png") ? "image/png" : path.endsWith(".mp4") ? "video/mp4"
                            : "image/jpeg", img);
                    return;
                }
            }
            Request r = parse(ex);
            int status = 200;
            Map<String, Object> answer;
            try {
                synchronized (this) {
                    switch (path) {
                        case "/member/getrecommend.php": answer = auth(r); break;
                        case "/member/set_state.php": answer = setState(r); break;
                        case "/mobile/req.php": answer = common(r); break;
                        case "/talk/req_talk.php": answer = talk(r); break;
                        case "/board/write.php": answer = writeBoard(r); break;
                        default: send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8)); return;
                    }
                }
            } catch (Fail f) {
                answer = map("err", f.err);
                // These two answers are read as plain text (EntityStringRes), so their failure is the status.
                if (path.startsWith("/member/")) status = 400;
            }
            send(ex, status, "application/json; charset=UTF-8", json(answer).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        OutputStream o = ex.getResponseBody();
        o.write(body);
        o.close();
    }

    /** Query string, then a url-encoded or multipart/form-data body. */
    static Request parse(HttpExchange ex) throws IOException {
        Request r = new Request();
        r.host = ex.getRequestHeaders().getFirst("Host");
        form(r, ex.getRequestURI().getRawQuery());
        byte[] body = readAll(ex.getRequestBody());
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        if (ct != null && ct.toLowerCase().startsWith("multipart/form-data")) {
            String b = param(ct, "boundary");
            if (b == null) throw new IOException("multipart without boundary");
            multipart(r, body, b);
        } else if (body.length > 0) {
            form(r, new String(body, StandardCharsets.ISO_8859_1));
        }
        return r;
    }

    static void form(Request r, String s) throws UnsupportedEncodingException {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8");
            String v = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8");
            add(r.params, k, v);
        }
    }

    /** Splits a multipart/form-data body at its boundary; parts with a filename are files, others text. */
    static void multipart(Request r, byte[] b, String boundary) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(b, delim, 0);
        while (at >= 0) {
            int start = at + delim.length;
            if (start + 1 < b.length && b[start] == '-' && b[start + 1] == '-') break; // closing delimiter
            start += 2; // CRLF after the delimiter
            int next = indexOf(b, delim, start);
            int headEnd = indexOf(b, crlf2, start);
            if (next < 0 || headEnd < 0 || headEnd > next) break;
            String head = new String(b, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(b, headEnd + 4, next - 2); // the CRLF before the next delimiter
            String disposition = header(head, "Content-Disposition"), type = header(head, "Content-Type");
            String name = param(disposition, "name"), filename = param(disposition, "filename");
            if (name != null) {
                if (filename != null) {
                    Part p = new Part();
                    p.filename = filename;
                    p.data = data;
                    add(r.files, name, p);
                } else {
                    String cs = param(type, "charset");
                    add(r.params, name, new String(data, cs == null ? StandardCharsets.UTF_8 : Charset.forName(cs)));
                }
            }
            at = next;
        }
    }

    static String header(String head, String name) {
        for (String line : head.split("\r\n"))
            if (line.regionMatches(true, 0, name + ":", 0, name.length() + 1))
                return line.substring(name.length() + 1).trim();
        return null;
    }

    /** A parameter of a header value: boundary=..., name="...", charset=... */
    static String param(String value, String name) {
        if (value == null) return null;
        Matcher m = Pattern.compile("(?:^|;)\\s*" + name + "=(\"([^\"]*)\"|[^;\\s]*)", Pattern.CASE_INSENSITIVE)
                .matcher(value);
        return m.find() ? (m.group(2) != null ? m.group(2) : m.group(1)) : null;
    }

    static int indexOf(byte[] b, byte[] p, int from) {
        outer:
        for (int i = from; i <= b.length - p.length; i++) {
            for (int j = 0; j < p.length; j++)
                if (b[i + j] != p[j]) continue outer;
            return i;
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) o.write(buf, 0, n);
        return o.toByteArray();
    }

    static <V> void add(Map<String, List<V>> m, String k, V v) {
        List<V> l = m.get(k);
        if (l == null) m.put(k, l = new ArrayList<>());
        l.add(v);
    }

    // ---- member/getrecommend.php, member/set_state.php, mobile/req.php ----

    /** ReqAuth: hp, device_id, reg_id, pkg. A known phone is a member (memberyn 1) and now runs the app. */
    private Map<String, Object> auth(Request r) throws Fail {
        Member m = byPhone(need(r, "hp"));
        if (m == null) return map("memberyn", 0, "smsmemberyn", 0, "temppass", "");
        m.regId = opt(r, "reg_id");
        m.deviceId = opt(r, "device_id");
        m.installed = 1;
        return map("memberyn", 1, "smsmemberyn", 1, "temppass", "", "userid", m.userid, "name", m.name,
                "encrypt_userid", Base64.getUrlEncoder().withoutPadding()
                        .encodeToString(m.userid.getBytes(StandardCharsets.UTF_8)),
                "siteID", m.siteID, "push", m.push);
    }

    /** ReqSetPush: mb_id (userid, or the phone of a non-member login), state 0/1, type 1 (push). */
    private Map<String, Object> setState(Request r) throws Fail {
        Member m = find(need(r, "mb_id"));
        if (m == null) throw new Fail(ERR_MEMBER);
        int state = (int) num(r, "state");
        if ((state != 0 && state != 1) || num(r, "type") != 1) throw new Fail(ERR_ARG);
        m.push = state;
        return map("err", 0, "state", state);
    }

    /** mobile/req.php on <phone>.portal.example: cmd=checkWifiEvent, mac_addr. An unknown mac has no event (empty url). */
    private Map<String, Object> common(Request r) throws Fail {
        if (!"checkWifiEvent".equals(r.get("cmd"))) throw new Fail(ERR_ARG);
        String host = hostName(r), label = host.endsWith("." + DOMAIN) ? host.substring(0, host.length() - DOMAIN.length() - 1) : "";
        if (byPhone(label) == null) throw new Fail(ERR_MEMBER);
        Event e = events.get(need(r, "mac_addr").toLowerCase());
        if (e == null) return map("err", 0, "name", "", "url", "", "msg", "", "delay", 0);
        return map("err", 0, "name", e.name, "url", e.url.startsWith("/") ? base(r) + e.url : e.url, "msg", e.msg,
                "delay", e.delay);
    }

    // ---- talk/req_talk.php ----

    private Map<String, Object> talk(Request r) throws Fail {
        String cmd = need(r, "cmd");
        switch (cmd) {
            case "getReceiverID": {
                Member s = sender(r), o = find(need(r, "siteID"));
                if (o == null) throw new Fail(ERR_MEMBER);
                Chat c = oneToOne(s.userid, o.userid);
                Map<String, Object> a = ok(user(o));
                a.put("chat_type", c == null ? 0 : c.members.get(o.userid));
                a.put("thread_id", c == null ? -1 : c.id);
                return a;
            }
            case "getThreadJoinUsers": {
                Chat c = chat(r, sender(r));
                List<Object> users = new ArrayList<>();
                for (Map.Entry<String, Integer> e : c.members.entrySet()) {
                    Map<String, Object> u = user(find(e.getKey()));
                    u.put("chat_type", e.getValue());
                    users.add(u);
                }
                return map("err", 0, "is_group", c.group ? 1 : 0, "users", users);
            }
            case "getUserInfo": {
                String userid = opt(r, "userid"), siteid = opt(r, "siteid");
                if (userid.isEmpty() && siteid.isEmpty()) throw new Fail(ERR_ARG);
                Member m = find(userid.isEmpty() ? siteid : userid);
                if (m == null) throw new Fail(ERR_MEMBER);
                return ok(user(m));
            }
            case "getUserPhoto": {
                Member m = find(need(r, "userid"));
                if (m == null) throw new Fail(ERR_MEMBER);
                // path is the photo the app already holds; only a different one is sent again.
                boolean send = !m.photo.isEmpty() && !m.photo.equals(opt(r, "path"));
                return map("err", 0, "image", send ? base64(images.get("/member/photo/" + m.photo)) : "",
                        "photo_path", m.photo);
            }
            case "getRecommendees": {
                Member s = sender(r);
                List<Object> users = new ArrayList<>();
                for (Member m : members)
                    if (m.recommender.equals(s.userid)) users.add(user(m));
                return map("err", 0, "users", users, "last", System.currentTimeMillis());
            }
            case "checkUsers": {
                Member s = sender(r);
                num(r, "more");
                long last = num(r, "last");
                StringBuilder removed = new StringBuilder();
                for (String id : csv(opt(r, "userids")))
                    if (find(id) == null) removed.append(removed.length() > 0 ? "," : "").append(id);
                List<Object> fresh = new ArrayList<>();
                for (Member m : members)
                    if (m.recommender.equals(s.userid) && m.joined > last) fresh.add(user(m));
                Map<String, Object> a = map("err", 0, "last", System.currentTimeMillis(), "remove_users", removed.toString());
                if (!fresh.isEmpty()) a.put("new_users", fresh); // none new: the key is left out (ResCheckUsers allows it)
                return a;
            }
            case "checkUsersByPhone": {
                sender(r);
                num(r, "more");
                num(r, "last");
                List<Object> users = new ArrayList<>();
                for (String p : csv(opt(r, "phones"))) {
                    Member m = byPhone(p);
                    if (m != null) users.add(user(m));
                }
                return map("err", 0, "users", users, "last", System.currentTimeMillis());
            }
            case "searchUser": {
                Member s = sender(r);
                String q = need(r, "lookup").toLowerCase();
                List<Object> users = new ArrayList<>();
                for (Member m : members)
                    if (m != s && (phone(m.phone).equals(phone(q)) || m.userid.equalsIgnoreCase(q)
                            || m.siteID.equalsIgnoreCase(q) || m.name.toLowerCase().contains(q)
                            || m.nickname.toLowerCase().contains(q)))
                        users.add(user(m));
                return map("err", 0, "users", users);
            }
            case "sendTalk": return sendTalk(r);
            case "readTalk": {
                Member s = sender(r);
                Chat c = chat(r, s);
                long low = num(r, "low_id"), high = num(r, "high_id");
                if (high < low) throw new Fail(ERR_ARG);
                Long mark = c.read.get(s.userid);
                c.read.put(s.userid, Math.max(mark == null ? 0 : mark, high));
                push(c, s.userid, null, "userid", s.userid, "tag", PUSH_TALK_READ, "thread_id", "" + c.id,
                        "id", "" + high, "low_id", "" + low);
                return map("err", 0);
            }
            case "getNonReadUsers": {
                Chat c = chat(r, sender(r));
                Talk t = talks.get(num(r, "talk_id"));
                if (t == null || t.thread != c.id || !t.sender.equalsIgnoreCase(need(r, "userid"))) throw new Fail(ERR_ARG);
                // comma-separated userids of the members, the author aside, whose read mark is below the talk
                StringBuilder sb = new StringBuilder();
                for (String id : c.members.keySet()) {
                    Long mark = c.read.get(id);
                    if (!id.equals(t.sender) && (mark == null || mark < t.id)) sb.append(sb.length() > 0 ? "," : "").append(id);
                }
                return map("err", 0, "users", sb.toString());
            }
            case "getTalk": {
                long id = num(r, "id"), thread = num(r, "thread_id");
                Talk t = talks.get(id);
                if (t == null || t.thread != thread) // removed or never there: thread_id -1, as ClientManager expects
                    return map("err", 0, "image", "", "str_id", "", "name", "", "nickname", "", "body", "", "type", 0,
                            "non_read_cnt", 0, "path", "", "thread_id", -1);
                Member m = find(t.sender);
                return map("err", 0, "image", t.file == null ? "" : base64(images.get(t.file)), "str_id", t.sender,
                        "name", m.name, "nickname", m.nickname, "body", t.body, "type", t.type,
                        "non_read_cnt", nonRead(t), "path", t.file == null ? "" : base(r) + t.file, "thread_id", t.thread);
            }
            case "inviteToGroupTalk": {
                Member s = sender(r);
                Chat c = chat(r, s);
                List<Member> added = new ArrayList<>();
                for (String id : csv(need(r, "userids"))) {
                    Member m = find(id);
                    if (m == null) throw new Fail(ERR_MEMBER);
                    if (!c.members.containsKey(m.userid) && !added.contains(m)) added.add(m);
                }
                Long last = lastTalk(c);
                for (Member m : added) {
                    c.members.put(m.userid, 0);
                    c.read.put(m.userid, last); // earlier talks are not theirs to read
                }
                c.group = true;
                push(c, s.userid, null, "userid", s.userid, "tag", PUSH_TALK_INVITE, "thread_id", "" + c.id);
                return withNotInstalled(map("err", 0), added);
            }
            case "exitGroupTalk": {
                Member s = sender(r);
                Chat c = chat(r, s);
                Member t = find(need(r, "userid"));
                if (t == null || !c.members.containsKey(t.userid)) throw new Fail(ERR_MEMBER);
                boolean ban = t != s;
                int own = c.members.get(s.userid), their = c.members.get(t.userid);
                if (ban && !(own == 1 || (own == 2 && their == 0))) throw new Fail(ERR_MEMBER);
                Long low = c.read.get(t.userid);
                c.members.remove(t.userid);
                c.read.remove(t.userid);
                c.notify.remove(t.userid);
                String[] msg = {"userid", t.userid, "tag", PUSH_TALK_EXIT, "thread_id", "" + c.id, "ban", ban ? "1" : "0",
                        "low_id", "" + (low == null ? 0 : low)};
                push(c, s.userid, ban ? t.userid : null, msg);
                return map("err", 0, "low_id", low == null ? 0 : low);
            }
            case "setLeader": {
                Member s = sender(r);
                Chat c = chat(r, s);
                Member t = find(need(r, "userid"));
                int set = (int) num(r, "set");
                if (t == null || !c.members.containsKey(t.userid) || c.members.get(s.userid) != 1) throw new Fail(ERR_MEMBER);
                if ((set != 0 && set != 1) || t == s) throw new Fail(ERR_ARG);
                c.members.put(t.userid, set == 1 ? 2 : 0);
                push(c, s.userid, null, "userid", t.userid, "tag", PUSH_TALK_SET_LEADER, "thread_id", "" + c.id,
                        "set", "" + set);
                return map("err", 0);
            }
            case "removeRecentTalk": {
                Member s = sender(r);
                Chat c = chat(r, s);
                Talk t = talks.get(num(r, "id"));
                if (t == null || t.thread != c.id) throw new Fail(ERR_ARG);
                if (!t.sender.equals(s.userid)) throw new Fail(ERR_MEMBER);
                talks.remove(t.id);
                if (t.file != null) images.remove(t.file);
                push(c, s.userid, null, "userid", s.userid, "tag", PUSH_TALK_REMOVE_TALK, "thread_id", "" + c.id,
                        "id", "" + t.id);
                return map("err", 0);
            }
            case "setNotify": {
                Member s = sender(r);
                Chat c = chat(r, s);
                int set = (int) num(r, "set");
                if (set != 0 && set != 1) throw new Fail(ERR_ARG);
                c.notify.put(s.userid, set);
                return map("err", 0);
            }
            default:
                throw new Fail(ERR_ARG);
        }
    }

    /**
     * ReqSendTalk: sender, receiver ("u1|u2"), type (1 text, 3 image, 4 video), id, init, client_id, thread_id
     * (-1 for a new thread), body, and for type 3/4 the multipart "file". A new 1:1 talk joins the existing
     * 1:1 thread of the pair; otherwise a new thread starts with the sender as leader.
     */
    private Map<String, Object> sendTalk(Request r) throws Fail {
        Member s = sender(r);
        int type = (int) num(r, "type");
        long clientId = num(r, "client_id"), thread = num(r, "thread_id");
        Part f = r.file("file");
        String body = opt(r, "body");
        if (type != 1 && type != 3 && type != 4 || (type == 1 ? body.isEmpty() : f == null)) throw new Fail(ERR_ARG);
        Chat c;
        if (thread > 0) {
            c = chat(r, s);
        } else {
            List<Member> to = new ArrayList<>();
            for (String id : need(r, "receiver").split("\\|")) {
                Member m = find(id.trim());
                if (m == null) throw new Fail(ERR_MEMBER);
                if (m != s && !to.contains(m)) to.add(m);
            }
            if (to.isEmpty()) throw new Fail(ERR_ARG);
            c = to.size() == 1 ? oneToOne(s.userid, to.get(0).userid) : null;
            if (c == null) {
                c = new Chat();
                c.id = nextChat++;
                c.members.put(s.userid, 1);
                for (Member m : to) c.members.put(m.userid, 0);
                c.group = to.size() > 1;
                chats.put(c.id, c);
            }
        }
        Talk t = new Talk();
        t.id = nextTalk++;
        t.thread = c.id;
        t.sender = s.userid;
        t.type = type;
        t.body = body;
        t.date = System.currentTimeMillis();
        if (f != null) {
            String n = f.filename == null ? "" : f.filename;
            String ext = n.lastIndexOf('.') > 0 ? n.substring(n.lastIndexOf('.')).toLowerCase() : type == 4 ? ".mp4" : ".jpg";
            t.file = "/talk/threads/" + c.id + "/" + t.id + ext;
            images.put(t.file, f.data);
        }
        talks.put(t.id, t);
        c.read.put(s.userid, t.id);
        push(c, s.userid, null, "userid", s.userid, "tag", PUSH_REQ_TALK, "thread_id", "" + c.id, "id", "" + t.id,
                "message", body, "title", s.name);
        Map<String, Object> a = map("err", 0, "id", t.id, "client_id", clientId, "thread_id", c.id);
        if ("1".equals(r.get("init"))) {
            List<Member> others = new ArrayList<>();
            for (String id : c.members.keySet()) if (!id.equals(s.userid)) others.add(find(id));
            withNotInstalled(a, others);
        }
        return a;
    }

    // ---- board ----

    /**
     * ReqWriteBoard to <site>.portal.example/board/write.php: "board" names the board, an "id" of an existing post
     * there modifies it; every other text field is kept as sent and every file is stored and served. Answers
     * {"err":0,"id":N}; a missing board, an unknown id or a post with nothing in it get err 400.
     */
    private Map<String, Object> writeBoard(Request r) throws Fail {
        String board = need400(r.get("board"));
        Map<String, Object> post = null;
        String id = opt(r, "id");
        if (!id.isEmpty()) {
            for (Map<String, Object> p : posts)
                if (p.get("board").equals(board) && String.valueOf(p.get("id")).equals(id)) post = p;
            if (post == null) throw new Fail(ERR_BOARD);
        }
        boolean content = !r.files.isEmpty();
        for (Map.Entry<String, List<String>> e : r.params.entrySet())
            if (!Arrays.asList("board", "id", "mode", "notice").contains(e.getKey()) && !e.getValue().get(0).trim().isEmpty())
                content = true;
        if (!content) throw new Fail(ERR_BOARD);
        if (post == null) {
            post = map("id", nextPost++, "site", hostName(r).replace("." + DOMAIN, ""), "board", board);
            post.put("images", new ArrayList<Object>());
            posts.add(post);
        }
        for (Map.Entry<String, List<String>> e : r.params.entrySet())
            if (!e.getKey().equals("id")) post.put(e.getKey(), e.getValue().size() == 1 ? e.getValue().get(0) : e.getValue());
        @SuppressWarnings("unchecked") List<Object> urls = (List<Object>) post.get("images");
        for (List<Part> l : r.files.values())
            for (Part p : l) {
                String n = p.filename == null ? "" : p.filename;
                String path = "/board/img/" + post.get("id") + "_" + (urls.size() + 1)
                        + (n.lastIndexOf('.') > 0 ? n.substring(n.lastIndexOf('.')).toLowerCase() : ".jpg");
                images.put(path, p.data);
                urls.add(base(r) + path);
            }
        return map("err", 0, "id", post.get("id"));
    }

    private static String need400(String v) throws Fail {
        if (v == null || v.trim().isEmpty()) throw new Fail(ERR_BOARD);
        return v;
    }

    // ---- state helpers ----

    private Member find(String key) {
        if (key == null || key.isEmpty()) return null;
        for (Member m : members)
            if (m.userid.equalsIgnoreCase(key) || m.siteID.equalsIgnoreCase(key)) return m;
        return byPhone(key);
    }

    private Member byPhone(String phone) {
        for (Member m : members)
            if (!phone(phone).isEmpty() && phone(m.phone).equals(phone(phone))) return m;
        return null;
    }

    /** Local form of a number, as the app's Utils.getPhoneNumber makes it: no dashes, +82 as 0. */
    static String phone(String p) {
        p = p.replace("-", "").trim();
        return p.startsWith("+82") ? "0" + p.substring(3) : p;
    }

    private Member sender(Request r) throws Fail {
        Member m = find(need(r, "sender"));
        if (m == null) throw new Fail(ERR_MEMBER);
        return m;
    }

    /** The thread named by thread_id, which the sender must be in. */
    private Chat chat(Request r, Member s) throws Fail {
        Chat c = chats.get(num(r, "thread_id"));
        if (c == null) throw new Fail(ERR_ARG);
        if (!c.members.containsKey(s.userid)) throw new Fail(ERR_MEMBER);
        return c;
    }

    private Chat oneToOne(String a, String b) {
        for (Chat c : chats.values())
            if (!c.group && c.members.size() == 2 && c.members.containsKey(a) && c.members.containsKey(b)) return c;
        return null;
    }

    private Long lastTalk(Chat c) {
        long last = 0;
        for (Talk t : talks.values()) if (t.thread == c.id) last = t.id;
        return last;
    }

    /** Members other than the sender who have not read the talk yet. */
    private int nonRead(Talk t) {
        Chat c = chats.get(t.thread);
        int n = 0;
        for (String id : c.members.keySet()) {
            Long mark = c.read.get(id);
            if (!id.equals(t.sender) && (mark == null || mark < t.id)) n++;
        }
        return n;
    }

    /** Queues the message for every member of the thread but the sender, and for extra (a banned member) too. */
    private void push(Chat c, String sender, String extra, String... kv) {
        List<String> to = new ArrayList<>(c.members.keySet());
        if (extra != null) to.add(extra);
        for (String id : to) {
            if (id.equals(sender)) continue;
            Map<String, String> m = new LinkedHashMap<>();
            for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
            add(pushes, id, m);
        }
    }

    /** The optional "users" answer: comma-separated userids of the given members who don't run the app. */
    private static Map<String, Object> withNotInstalled(Map<String, Object> a, Collection<Member> ms) {
        StringBuilder sb = new StringBuilder();
        for (Member m : ms) if (m.installed == 0) sb.append(sb.length() > 0 ? "," : "").append(m.userid);
        if (sb.length() > 0) a.put("users", sb.toString());
        return a;
    }

    private static Map<String, Object> user(Member m) {
        return map("userid", m.userid, "siteid", m.siteID, "name", m.name, "nickname", m.nickname, "phone", m.phone,
                "photo_path", m.photo, "installed", m.installed);
    }

    private static Map<String, Object> ok(Map<String, Object> m) {
        Map<String, Object> a = map("err", 0);
        a.putAll(m);
        return a;
    }

    private static String need(Request r, String k) throws Fail {
        String v = r.get(k);
        if (v == null || v.trim().isEmpty()) throw new Fail(ERR_ARG);
        return v.trim();
    }

    private static String opt(Request r, String k) {
        String v = r.get(k);
        return v == null ? "" : v.trim();
    }

    private static long num(Request r, String k) throws Fail {
        try {
            return Long.parseLong(need(r, k));
        } catch (NumberFormatException e) {
            throw new Fail(ERR_ARG);
        }
    }

    private static List<String> csv(String s) {
        List<String> l = new ArrayList<>();
        for (String x : s.split(",")) if (!x.trim().isEmpty()) l.add(x.trim());
        return l;
    }

    private static String hostName(Request r) {
        String h = r.host == null ? "" : r.host.toLowerCase();
        return h.indexOf(':') >= 0 ? h.substring(0, h.indexOf(':')) : h;
    }

    /** http://<the Host the request came to>: URLs of stored images point back here. */
    private static String base(Request r) {
        return "http://" + r.host;
    }

    private static String base64(byte[] b) {
        return b == null ? "" : Base64.getEncoder().encodeToString(b);
    }

    /** A plain one-colour image, its colour taken from the name; png or jpg after the name's ending. */
    static byte[] placeholder(String name) {
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.55f, 0.8f);
        for (int y = 0; y < 96; y++) for (int x = 0; x < 96; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, name.toLowerCase().endsWith(".png") ? "png" : "jpg", o);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return o.toByteArray();
    }

    /** The '|'-separated rows of a data file beside this class; '#' starts a comment line. */
    private static List<String[]> rows(String file, int fields) throws IOException {
        List<String[]> l = new ArrayList<>();
        InputStream in = PortalServer.class.getResourceAsStream(file);
        if (in == null) throw new IOException(file + " not found beside " + PortalServer.class.getName());
        try (BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = br.readLine()) != null; ) {
                if (line.trim().isEmpty() || line.startsWith("#")) continue;
                String[] f = line.split("\\|", -1);
                if (f.length != fields) throw new IOException(file + ": " + fields + " fields expected: " + line);
                l.add(f);
            }
        }
        return l;
    }

    // ---- JSON ----

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String json(Object o) {
        if (o == null) return "null";
        if (o instanceof Number || o instanceof Boolean) return o.toString();
        StringBuilder sb = new StringBuilder();
        if (o instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
                sb.append(sb.length() > 0 ? "," : "").append(json(String.valueOf(e.getKey()))).append(':').append(json(e.getValue()));
            return "{" + sb + "}";
        }
        if (o instanceof Collection) {
            for (Object x : (Collection<?>) o) sb.append(sb.length() > 0 ? "," : "").append(json(x));
            return "[" + sb + "]";
        }
        sb.append('"');
        for (char ch : o.toString().toCharArray()) {
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb.append('"').toString();
    }

    /** java -cp <jar or classes> portalstub.PortalServer <port> */
    public static void main(String[] args) throws IOException {
        PortalServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("portal stand-in on http://127.0.0.1:" + s.port() + " (hosts *" + s.com() + ")");
    }
}
