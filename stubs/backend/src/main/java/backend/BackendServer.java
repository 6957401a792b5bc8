// Stand-in for the app's backend, which can't be had here: the HTTP API under /smart-camera/
// (accounts, community, live, RTMP, device records) and the socket.io server of the live rooms.
// State is kept in memory; fixed configuration comes from backend.json; what a person does on the
// real server (reviewing live applications, posting notices) is typed on this server's console.
package backend;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.multipart.Attribute;
import io.netty.handler.codec.http.multipart.DefaultHttpDataFactory;
import io.netty.handler.codec.http.multipart.FileUpload;
import io.netty.handler.codec.http.multipart.HttpPostRequestDecoder;
import io.netty.handler.codec.http.multipart.InterfaceHttpData;

import javax.imageio.ImageIO;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import static java.nio.charset.StandardCharsets.UTF_8;

public class BackendServer {
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    static final String HELP = "commands: approve <phone> | reject <phone> | ban <phone> | notice <phone> <title> | <content>";
    static final String LOGIN = "请先登录";
    static final Random RND = new Random();

    static class Fail extends RuntimeException {
        final int code;
        Fail(int code, String message) { super(message); this.code = code; }
    }

    static class User {
        int id, live; // live application: 0 none, 1 under review, 2 approved, 3 rejected, 4 banned
        String phone, password, token, nickName, birthday, userImg = "", createTime = now();
        Integer gender;
        Set<Integer> follows = new LinkedHashSet<>();
        Map<String, String> apply;
        List<Notice> notices = new ArrayList<>();
        List<Rtmp> rtmps = new ArrayList<>();
    }

    static class Post {
        int id, userId, type;
        String content, contentType, position, createTime = now();
        List<String> files = new ArrayList<>(), thumbs = new ArrayList<>();
        Set<Integer> likes = new HashSet<>();
    }

    static class Comment {
        int id, userId, dynamicId, parent, root, beCommentUser;
        String content, time = now();
    }

    static class Notice {
        int id, isRead;
        String title, content, createTime = now();
    }

    static class Rtmp {
        String id, title, secret, streamAddress, status = "0";
    }

    static class Room {
        String id, typeId, url;
        int userId;
        boolean online = true;
        List<Map<String, Object>> comments = new ArrayList<>();
    }

    final JsonObject cfg = JsonParser.parseReader(new InputStreamReader(
            BackendServer.class.getResourceAsStream("/backend.json"), UTF_8)).getAsJsonObject();
    final Path dir = Files.createTempDirectory("backend-files");
    final Map<String, String> codes = new HashMap<>();
    final Map<String, User> users = new LinkedHashMap<>(), tokens = new HashMap<>();
    final List<Post> posts = new ArrayList<>();
    final List<Comment> comments = new ArrayList<>();
    final Map<String, Room> rooms = new LinkedHashMap<>();
    final List<Map<String, Object>> views = new ArrayList<>(), devices = new ArrayList<>(), feedback = new ArrayList<>();
    int seq;
    SocketIOServer io;

    BackendServer() throws IOException {}

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        int ioPort = args.length > 1 ? Integer.parseInt(args[1]) : 18084;
        BackendServer b = new BackendServer();
        Configuration c = new Configuration();
        c.setPort(ioPort);
        b.io = new SocketIOServer(c);
        // a client joins the room named by its liveId query; live comments go to it as event "comment" (a LiveComment)
        b.io.addConnectListener(client -> {
            String id = client.getHandshakeData().getSingleUrlParam("liveId");
            if (id != null) client.joinRoom(id);
        });
        b.io.start();
        HttpServer http = HttpServer.create(new InetSocketAddress(httpPort), 0);
        http.createContext("/smart-camera/", b::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        System.out.println("backend API http://127.0.0.1:" + httpPort + "/smart-camera/  socket.io http://127.0.0.1:" + ioPort + "/");
        System.out.println("app: -Djunyucamera.backend=http://127.0.0.1:" + httpPort + "/ -Djunyucamera.socketio=http://127.0.0.1:" + ioPort + "/");
        System.out.println(HELP);
        b.console();
    }

    void console() throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+", 3);
            synchronized (this) {
                User u = w.length > 1 ? users.get(w[1]) : null;
                if (u == null) {
                    System.out.println(w.length > 1 ? "no user " + w[1] : HELP);
                } else if (w[0].equals("notice") && w.length > 2) {
                    String[] tc = w[2].split("\\|", 2);
                    Notice n = new Notice();
                    n.id = ++seq;
                    n.title = tc[0].trim();
                    n.content = tc.length > 1 ? tc[1].trim() : "";
                    u.notices.add(n);
                    System.out.println("notice " + n.id + " sent to " + u.phone);
                } else {
                    int s = Arrays.asList("approve", "reject", "ban").indexOf(w[0]);
                    if (s < 0) System.out.println(HELP);
                    else System.out.println(u.phone + " live status " + (u.live = s + 2));
                }
            }
        }
    }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/smart-camera/".length());
        if (path.startsWith("files/")) {
            Path f = dir.resolve(Paths.get(path).getFileName());
            if (Files.isRegularFile(f)) send(ex, 200, URLConnection.guessContentTypeFromName(f.toString()), Files.readAllBytes(f));
            else send(ex, 404, "text/plain", "not found".getBytes(UTF_8));
            return;
        }
        Map<String, String> p = new HashMap<>();
        List<FileUpload> files = new ArrayList<>();
        new QueryStringDecoder(ex.getRequestURI().toString()).parameters().forEach((k, v) -> p.put(k, v.get(0)));
        ByteBuf body = Unpooled.buffer();
        while (body.writeBytes(ex.getRequestBody(), 8192) > 0) ;
        if (body.isReadable()) {
            DefaultFullHttpRequest req = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, "/", body);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null) req.headers().set("Content-Type", type);
            for (InterfaceHttpData d : new HttpPostRequestDecoder(new DefaultHttpDataFactory(false), req, UTF_8).getBodyHttpDatas()) {
                if (d instanceof FileUpload) files.add((FileUpload) d);
                else p.put(d.getName(), ((Attribute) d).getValue());
            }
        }
        Map<String, Object> reply;
        synchronized (this) {
            try {
                Object data = api(path, p, files, tokens.get(ex.getRequestHeaders().getFirst("front-token")),
                        "http://" + ex.getRequestHeaders().getFirst("Host") + "/smart-camera/");
                reply = m("code", 200, "message", "操作成功", "success", true, "data", data);
            } catch (RuntimeException e) {
                reply = m("code", e instanceof Fail ? ((Fail) e).code : 500, "message", e instanceof Fail ? e.getMessage() : e.toString(),
                        "success", false, "data", null);
            }
        }
        send(ex, 200, "application/json;charset=UTF-8", GSON.toJson(reply).getBytes(UTF_8));
    }

    Object api(String path, Map<String, String> p, List<FileUpload> files, User u, String base) throws IOException {
        String phone = p.get("phone");
        switch (path) {
            case "front/user/sendVerifyCode":
                codes.put(phone, String.format("%06d", RND.nextInt(1000000)));
                System.out.println("SMS code for " + phone + ": " + codes.get(phone));
                return null;
            case "front/user/register": {
                if (users.containsKey(phone)) throw fail("该手机号已注册");
                checkCode(phone, p.get("verify"));
                User n = new User();
                n.id = users.size() + 1;
                n.phone = phone;
                n.password = p.get("password");
                n.nickName = "用户" + phone.substring(Math.max(0, phone.length() - 4));
                users.put(phone, n);
                return null;
            }
            case "front/user/doLogin": {
                User x = users.get(phone);
                if (x == null || !x.password.equals(p.get("password"))) throw fail("手机号或密码错误");
                return login(x);
            }
            case "front/user/loginWithVerifyCode":
                checkCode(phone, p.get("verify"));
                return login(user(phone));
            case "front/user/forgetPassword":
                user(phone);
                checkCode(phone, p.get("verification"));
                user(phone).password = p.get("password");
                return null;
            case "front/systemSetup/getUserProtocol": return cfg.get("agreement");
            case "front/user/getAboutUs": return m("aboutUs", cfg.get("aboutUs"), "phone", cfg.get("phone"));
            case "front/dynamicCategory/getCategory": return cfg.get("categories");
            case "front/live/getLiveTypeList": return cfg.get("liveTypes");
            case "front/live/isNeedLive": return cfg.get("showLive");
            case "front/dynamic/list": {
                int type = num(p, "type", 0), of = num(p, "followId", 0);
                boolean follow = num(p, "isFollow", 0) == 1, mine = num(p, "isShare", 0) == 1;
                if ((follow || mine) && u == null) throw new Fail(401, LOGIN);
                List<Post> l = new ArrayList<>();
                for (int i = posts.size() - 1; i >= 0; i--) {
                    Post d = posts.get(i);
                    if ((type == 0 || d.type == type) && (of == 0 || d.userId == of)
                            && (!follow || u.follows.contains(d.userId)) && (!mine || d.userId == u.id)) l.add(d);
                }
                return page(l, p).stream().map(d -> detail(d, u)).collect(Collectors.toList());
            }
            case "front/dynamic/findById": return detail(post(num(p, "dynamicId", 0)), u);
            case "front/dynamic/addRecord":
                views.add(m("dynamicId", post(num(p, "dynamicId", 0)).id, "userId", u == null ? null : u.id, "time", now()));
                System.out.println("view of post " + p.get("dynamicId") + " by " + (u == null ? "guest" : u.phone));
                return null;
            case "front/dynamicComment/listPage": {
                int id = post(num(p, "dynamicId", 0)).id;
                List<Comment> l = new ArrayList<>();
                for (int i = comments.size() - 1; i >= 0; i--)
                    if (comments.get(i).dynamicId == id && comments.get(i).root == 0) l.add(comments.get(i));
                return page(l, p).stream().map(c -> review(c, replies(c.id))).collect(Collectors.toList());
            }
            case "front/dynamicComment/getChildReview": {
                Comment c = comment(num(p, "commentId", 0));
                return review(c, page(replies(c.id), p));
            }
            case "front/deviceUseRecord/add":
                devices.add(m("deviceId", p.get("deviceId"), "location", p.get("location"), "usbId", p.get("usbId"),
                        "usbVersion", p.get("usbVersion"), "userId", u == null ? null : u.id, "inTime", now(), "outTime", null));
                return null;
            case "front/deviceUseRecord/pullOut":
                for (Map<String, Object> r : devices)
                    if (Objects.equals(p.get("deviceId"), r.get("deviceId")) && r.get("outTime") == null) r.put("outTime", now());
                return null;
            case "front/live/getLiveList":
                return page(rooms.values().stream().filter(r -> r.online && (isBlank(p.get("typeId")) || p.get("typeId").equals(r.typeId)))
                        .collect(Collectors.toList()), p).stream().map(r -> live(r, u)).collect(Collectors.toList());
            case "front/live/getLiveComment":
                return m("likesNum", "0", "commentList", room(p.get("liveId")).comments);
        }
        if (u == null) throw new Fail(401, LOGIN);
        switch (path) {
            case "front/user/getUser": return loginUser(u);
            case "front/user/uploadFile":
                if (files.isEmpty()) throw fail("没有文件");
                return save(files.get(0), base);
            case "front/user/replenishUserInfo":
                u.birthday = p.get("birthday");
                if (p.containsKey("gender")) u.gender = num(p, "gender", 0);
                u.userImg = p.getOrDefault("image", "");
                u.nickName = p.get("nickName");
                return null;
            case "front/user/doFollow": {
                int id = byId(num(p, "userId", 0)).id;
                if (id == u.id) throw fail("不能关注自己");
                if (u.follows.add(id)) return "1";
                u.follows.remove(id);
                return "0";
            }
            case "front/user/getFollowList":
                return page(new ArrayList<>(u.follows), p).stream().map(this::byId)
                        .map(x -> m("image", x.userImg, "nickName", x.nickName, "userId", x.id)).collect(Collectors.toList());
            case "front/user/share": return base + "front/dynamic/findById?dynamicId=" + post(num(p, "dynamicId", 0)).id;
            case "front/user/noticeNum": return (int) u.notices.stream().filter(n -> n.isRead == 0).count();
            case "front/user/getNoticeList": {
                List<Notice> l = new ArrayList<>(u.notices);
                Collections.reverse(l);
                return page(l, p);
            }
            case "front/user/getNoticeInfo":
                for (Notice n : u.notices) if (String.valueOf(n.id).equals(p.get("id"))) { n.isRead = 1; return n; }
                throw fail("通知不存在");
            case "front/feedback/add":
                feedback.add(m("userId", u.id, "content", p.get("content"), "images", p.get("images"), "time", now()));
                System.out.println("feedback from " + u.phone + ": " + p.get("content") + " " + p.get("images"));
                return null;
            case "front/dynamic/publishDynamic": {
                Post d = new Post();
                d.id = posts.size() + 1;
                d.userId = u.id;
                d.content = p.get("content");
                d.type = num(p, "dynamicType", 0);
                d.position = p.get("position");
                for (FileUpload f : files) {
                    d.files.add(save(f, base));
                    d.thumbs.add(thumb(d.files.get(d.files.size() - 1)));
                }
                d.contentType = d.files.isEmpty() ? null : p.get("fileType");
                posts.add(d);
                return null;
            }
            case "front/dynamic/doLikes": {
                Post d = post(num(p, "dynamicId", 0));
                if (d.likes.add(u.id)) return 1;
                d.likes.remove(u.id);
                return 0;
            }
            case "front/dynamicComment/comment": {
                Comment to = num(p, "beCommentId", 0) > 0 ? comment(num(p, "beCommentId", 0)) : null;
                Comment c = new Comment();
                c.id = comments.size() + 1;
                c.userId = u.id;
                c.content = p.get("comment");
                c.dynamicId = to != null ? to.dynamicId : post(num(p, "dynamicId", 0)).id;
                c.parent = to == null ? 0 : to.id;
                c.root = to == null ? 0 : to.root == 0 ? to.id : to.root;
                c.beCommentUser = num(p, "beCommentUser", to == null ? 0 : to.userId);
                comments.add(c);
                return null;
            }
            case "front/rtmpSetUp/getRTMPList": return u.rtmps;
            case "front/rtmpSetUp/add": {
                Rtmp r = new Rtmp();
                r.id = String.valueOf(++seq);
                r.streamAddress = p.get("address");
                r.secret = p.get("secret");
                r.title = p.get("title");
                u.rtmps.add(r);
                return null;
            }
            case "front/rtmpSetUp/startUsing":
                if (u.rtmps.stream().noneMatch(r -> r.id.equals(p.get("rtmpId")))) throw fail("推流地址不存在");
                for (Rtmp r : u.rtmps) r.status = r.id.equals(p.get("rtmpId")) ? "1" : "0";
                return null;
            case "front/rtmpSetUp/query": return u.rtmps.stream().filter(r -> r.status.equals("1")).findFirst().orElse(null);
            case "front/rtmpSetUp/setTitle": inUse(u).title = p.get("title"); return null;
            case "front/rtmpSetUp/setRtmpName": inUse(u).secret = p.get("name"); return null;
            case "front/rtmpSetUp/setRtmpUrl": inUse(u).streamAddress = p.get("url"); return null;
            case "front/live/commitApply":
                u.apply = new HashMap<>(p);
                u.live = 1;
                System.out.println("live application from " + u.phone + " (" + p.get("name") + "): approve|reject|ban " + u.phone);
                return null;
            case "front/live/openLive": {
                if (u.live != 2) return m("status", u.live, "banReason", u.live == 4 ? "封禁" : null, "liveStatus", 1);
                rooms.values().forEach(o -> o.online &= o.userId != u.id);
                Room r = new Room();
                r.id = String.valueOf(++seq);
                r.userId = u.id;
                r.typeId = p.get("categoryId");
                r.url = "rtmp://" + base.replaceAll("^http://([^/:]+).*$", "$1") + ":1935/live/" + r.id;
                rooms.put(r.id, r);
                return live(r, u);
            }
            case "front/live/finishLive": {
                Room r = room(p.get("liveId"));
                if (r.userId != u.id) throw fail("不是你的直播");
                r.online = false;
                return null;
            }
            case "front/live/comment": {
                Room r = room(p.get("liveId"));
                Map<String, Object> c = m("content", p.get("content"), "headPic", u.userImg, "nickName", u.nickName, "userId", u.id);
                r.comments.add(c);
                io.getRoomOperations(r.id).sendEvent("comment", c);
                return null;
            }
        }
        throw new Fail(404, "no endpoint " + path);
    }

    void checkCode(String phone, String code) {
        if (code == null || !code.equals(codes.get(phone))) throw fail("验证码错误");
        codes.remove(phone);
    }

    Map<String, Object> login(User x) {
        x.token = UUID.randomUUID().toString();
        tokens.put(x.token, x);
        return loginUser(x);
    }

    Map<String, Object> loginUser(User x) {
        return m("createTime", x.createTime, "dateOfBirth", x.birthday, "gender", x.gender, "isDelete", 0, "nickName", x.nickName,
                "phone", x.phone, "state", 0, "token", x.token, "username", x.phone, "userImg", x.userImg);
    }

    Map<String, Object> detail(Post d, User u) {
        User a = byId(d.userId);
        List<Map<String, Object>> images = new ArrayList<>();
        for (int i = 0; i < d.files.size(); i++) images.add(m("origin", d.files.get(i), "thumbnail", d.thumbs.get(i)));
        return m("comments", (int) comments.stream().filter(c -> c.dynamicId == d.id).count(), "content", d.content,
                "contentType", d.contentType, "createTime", d.createTime, "id", d.id,
                "isFollow", u == null ? Integer.valueOf(0) : u.id == d.userId ? null : u.follows.contains(d.userId) ? 1 : 0,
                "isRefined", 0, "likes", d.likes.size(), "nickName", a.nickName, "pictureOrVideo", String.join(",", d.files),
                "state", 0, "type", d.type, "userId", d.userId, "userPic", a.userImg,
                "isLike", u != null && d.likes.contains(u.id) ? 1 : 0, "position", d.position, "imageResult", images);
    }

    Map<String, Object> review(Comment c, List<Comment> children) {
        User a = byId(c.userId);
        User b = users.values().stream().filter(x -> x.id == c.beCommentUser).findFirst().orElse(null);
        return m("beCommentUser", String.valueOf(c.beCommentUser), "beCommentUserName", b == null ? null : b.nickName,
                "children", children == null ? null : children.stream().map(k -> review(k, null)).collect(Collectors.toList()),
                "commentId", c.id, "commentNum", replies(c.id).size(), "commentTime", c.time, "commentUser", c.userId,
                "commentUserName", a.nickName, "commentUserPic", a.userImg, "content", c.content, "dynamicId", c.dynamicId,
                "isRecommend", 0, "isRoofPlacement", 0, "isShield", 0, "replyCommentId", c.parent);
    }

    Map<String, Object> live(Room r, User viewer) {
        User h = byId(r.userId);
        return m("headPic", h.userImg, "isFollow", viewer != null && viewer.follows.contains(h.id) ? "1" : "0", "likes", "0",
                "liveId", r.id, "liveUrl", r.url, "nickName", h.nickName,
                "picture", h.apply != null && !isBlank(h.apply.get("picture")) ? h.apply.get("picture") : h.userImg,
                "status", h.live, "typeId", r.typeId, "userId", String.valueOf(h.id), "level", "1", "liveStatus", r.online ? 0 : 1);
    }

    List<Comment> replies(int root) {
        return comments.stream().filter(c -> c.root == root).collect(Collectors.toList());
    }

    Rtmp inUse(User u) {
        for (Rtmp r : u.rtmps) if (r.status.equals("1")) return r;
        Rtmp r = new Rtmp();
        r.id = String.valueOf(++seq);
        r.status = "1";
        u.rtmps.add(r);
        return r;
    }

    String save(FileUpload f, String base) throws IOException {
        String name = f.getFilename(), ext = name.contains(".") ? name.substring(name.lastIndexOf('.')) : "";
        Path file = dir.resolve(UUID.randomUUID() + ext);
        Files.write(file, f.get());
        return base + "files/" + file.getFileName();
    }

    String thumb(String url) throws IOException {
        Path file = dir.resolve(url.substring(url.lastIndexOf('/') + 1));
        BufferedImage img = ImageIO.read(file.toFile());
        if (img == null || img.getWidth() <= 240) return url;
        int h = Math.max(1, img.getHeight() * 240 / img.getWidth());
        BufferedImage t = new BufferedImage(240, h, BufferedImage.TYPE_INT_RGB);
        t.getGraphics().drawImage(img.getScaledInstance(240, h, Image.SCALE_SMOOTH), 0, 0, null);
        ImageIO.write(t, "jpg", dir.resolve("t_" + file.getFileName() + ".jpg").toFile());
        return url.substring(0, url.lastIndexOf('/') + 1) + "t_" + file.getFileName() + ".jpg";
    }

    User user(String phone) {
        if (!users.containsKey(phone)) throw fail("用户不存在");
        return users.get(phone);
    }

    User byId(int id) {
        for (User x : users.values()) if (x.id == id) return x;
        throw fail("用户不存在");
    }

    Post post(int id) {
        if (id < 1 || id > posts.size()) throw fail("动态不存在");
        return posts.get(id - 1);
    }

    Comment comment(int id) {
        if (id < 1 || id > comments.size()) throw fail("评论不存在");
        return comments.get(id - 1);
    }

    Room room(String id) {
        if (!rooms.containsKey(id)) throw fail("直播间不存在");
        return rooms.get(id);
    }

    static <T> List<T> page(List<T> l, Map<String, String> p) {
        int n = num(p, "pageNum", 1), s = num(p, "pageSize", 10);
        return l.subList(Math.min(l.size(), (n - 1) * s), Math.min(l.size(), n * s));
    }

    static int num(Map<String, String> p, String key, int def) {
        return isBlank(p.get(key)) || p.get(key).equals("null") ? def : Integer.parseInt(p.get(key));
    }

    static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    static Fail fail(String message) {
        return new Fail(500, message);
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
        return map;
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
