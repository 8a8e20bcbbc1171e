/*
 * Stand-in for the meeting server the SDK and the plug-in talk to: the meeting REST API under /ClientAPI/
 * (also reachable under /n1/api/ClientAPI/), /createToken/ for the RTC conference server, the RTMP-to-WebRTC
 * gateway /rtc/v1/*, the document API, the upload, chunked-upload, zip and download endpoints, and the
 * /h5/*.html and /im/speaker pages the WebViews load. A small HTTP server (JDK com.sun.net.httpserver) on
 * 127.0.0.1 at a port chosen at start; meetings, devices and seed files come from a data file chosen by the
 * caller (stubs/meetingserver/meetings.json is one); every answer is computed from that data and from what
 * was posted. In the data file, "{base}" stands for the server's base URL and "{host}" for 127.0.0.1:port.
 */
package meetingserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import rtc.RoomRegistry;

public final class MeetingServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    private static final String JSON = "application/json;charset=utf-8";
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final class Stored {
        final String name, type;
        final byte[] data;

        Stored(String name, String type, byte[] data) {
            this.name = name;
            this.type = type == null || type.isEmpty() || type.contains("*") ? typeOf(name) : type;
            this.data = data;
        }
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final String fileName;

        Reply(int status, String type, byte[] body, String fileName) {
            this.status = status;
            this.type = type;
            this.body = body;
            this.fileName = fileName;
        }
    }

    /** One chunked upload: the files announced by init and the chunks received so far. */
    private static final class Task {
        final String id;
        final long chunkSize;
        final String createTime;
        final List<Map<String, Object>> files = new ArrayList<>();
        final Map<String, Map<Integer, byte[]>> chunks = new HashMap<>();

        Task(String id, long chunkSize, String createTime) {
            this.id = id;
            this.chunkSize = chunkSize;
            this.createTime = createTime;
        }
    }

    private final HttpServer server;
    private final ExecutorService pool;
    private final String baseUrl;
    private final String host;
    private final JsonObject data;
    private final Map<String, JsonObject> meetings = new LinkedHashMap<>();
    private final Map<String, List<Map<String, Object>>> documents = new HashMap<>();
    private final Map<String, Map<String, Object>> chairmanSettings = new HashMap<>();
    private final Map<String, Stored> seeded = new HashMap<>();
    private final Map<String, Stored> stored = new HashMap<>();
    private final Map<String, Map<String, Object>> offers = new HashMap<>();
    private final Map<String, Map<String, Object>> playSessions = new HashMap<>();
    private final Map<String, Task> tasks = new HashMap<>();
    private final Map<String, Map<String, Object>> resources = new HashMap<>();
    private final Map<String, List<String>> ptzCommands = new HashMap<>();
    private int nextId = 1;

    private MeetingServer(File dataFile) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        host = "127.0.0.1:" + server.getAddress().getPort();
        baseUrl = "http://" + host;
        String text = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
        data = JsonParser.parseString(text.replace("{base}", baseUrl).replace("{host}", host)).getAsJsonObject();
        for (JsonElement e : array(data, "meetings")) {
            JsonObject m = e.getAsJsonObject();
            meetings.put(str(m, "serial"), m);
            List<Map<String, Object>> docs = new ArrayList<>();
            documents.put(str(m, "serial"), docs);
            for (JsonElement d : array(m, "documents")) {
                JsonObject doc = d.getAsJsonObject();
                docs.add(addDocument(str(doc, "filename"), null, seedBytes(doc)));
            }
        }
        for (JsonElement e : array(data, "files")) {
            JsonObject f = e.getAsJsonObject();
            String path = str(f, "path");
            seeded.put(path, new Stored(path.substring(path.lastIndexOf('/') + 1), str(f, "type"), seedBytes(f)));
        }
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "meeting-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on 127.0.0.1 at a free port with the meetings of {@code dataFile}. */
    public static MeetingServer start(File dataFile) throws IOException {
        return new MeetingServer(dataFile);
    }

    /** http://127.0.0.1:PORT, with no trailing slash: the url handed to WySdk.init and the upload urls. */
    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** The PTZ commands (param texts) posted for one device, in order. */
    public synchronized List<String> ptzCommands(String device) {
        return new ArrayList<>(ptzCommands.getOrDefault(device, new ArrayList<>()));
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] body = readAll(ex.getRequestBody());
            Request r = new Request(ex.getRequestMethod(), ex.getRequestURI().getRawQuery(),
                    ex.getRequestHeaders().getFirst("Content-Type"), body);
            String path = ex.getRequestURI().getPath();
            synchronized (this) {
                reply = route(path, r);
            }
        } catch (RuntimeException e) {
            reply = text(500, "text/plain;charset=utf-8", String.valueOf(e));
        }
        if (reply.fileName != null) {
            ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + reply.fileName + "\"");
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(String path, Request r) {
        String p = path.startsWith("/n1/api/ClientAPI/") ? path.substring("/n1/api".length()) : path;
        if (p.length() > 1 && p.endsWith("/")) p = p.substring(0, p.length() - 1);
        switch (p) {
            case "/ClientAPI/getmeeting": return getMeeting(r);
            case "/ClientAPI/checkMeetingSig": return checkMeetingSig(r);
            case "/ClientAPI/getMeetingChairmanVersion": return getChairmanVersion(r);
            case "/ClientAPI/updateMeetingChairmanVersion": return updateChairmanVersion(r);
            case "/ClientAPI/getStreamResolution": return getStreamResolution(r);
            case "/ClientAPI/continuousMove": return continuousMove(r);
            case "/ClientAPI/queryMeetingScene": return queryMeetingScene(r);
            case "/ClientAPI/v2/queryUrlByEquNumberForWebrtc": return queryDevice(r);
            case "/ClientAPI/XFUrl": return asrUrl();
            case "/ClientAPI/getmeetingfile": return getMeetingFiles(r);
            case "/ClientAPI/delmeetingfile": return deleteMeetingFile(r);
            case "/ClientAPI/uploadDocument": return uploadDocument(r);
            case "/createToken": return createToken(r);
            case "/rtc/v1/get-sdp": return getSdp(r);
            case "/rtc/v1/playext": return playExt(r);
            case "/rtc/v1/unplay": return unplay(r);
            case "/upload/materials": return uploadMaterials(r);
            case "/upload/idcard": return uploadIdCard(r);
            case "/res/add": return addResource(r);
            case "/res/upload": return uploadResource(r);
            case "/res/del": return deleteResources(r);
            case "/im/imRecord/upload/v2/init": return initChunks(r);
            case "/im/imRecord/upload/v2/chunk": return uploadChunk(r);
            case "/download/zip": return zip(r);
            case "/h5/phone.html": return page("Whiteboard", "JSWhitePadInterface");
            case "/h5/remark.html":
            case "/h5/remarkV2.html": return page("Video remark", "JSVideoMarkInterface");
            default:
                if (p.startsWith("/im/speaker")) return page("Speakers", "JSMDTInterface");
                Stored file = find(path);
                if (file == null) return json(404, map("code", 404, "msg", "not found: " + path));
                return new Reply(200, file.type, file.data, null);
        }
    }

    // ---- meetings ----

    private Reply getMeeting(Request r) {
        JsonObject m = meetings.get(r.p("serial"));
        return m == null ? json(map("result", "1001")) : json(meetingReply(m));
    }

    /** Any of pwd or sig must match the attendee password, the chairman password or the signature. */
    private Reply checkMeetingSig(Request r) {
        JsonObject m = meetings.get(r.p("serial"));
        if (m == null) return json(map("result", "1001"));
        String pwd = r.p("pwd"), sig = r.p("sig");
        boolean ok = isEmpty(pwd) && isEmpty(sig) ? !"1".equals(str(m, "passwordrequired")) : matches(m, pwd) || matches(m, sig);
        return ok ? json(meetingReply(m)) : json(map("result", "1002"));
    }

    private static boolean matches(JsonObject m, String value) {
        return !isEmpty(value) && (value.equals(str(m, "confuserpwd")) || value.equals(str(m, "chairmanpwd")) || value.equals(str(m, "sig")));
    }

    private Map<String, Object> meetingReply(JsonObject m) {
        JsonObject bean = m.deepCopy();
        bean.remove("documents");
        bean.remove("scene");
        bean.remove("chairmanVersion");
        JsonObject turn = data.has("turn") ? data.getAsJsonObject("turn") : new JsonObject();
        return map("result", "0", "meeting", bean, "docServer", baseUrl, "mediaServer", baseUrl,
                "turnUrls", str(turn, "urls"), "turnUsername", str(turn, "username"), "turnCredential", str(turn, "credential"));
    }

    private Map<String, Object> chairman(String serial) {
        return chairmanSettings.computeIfAbsent(serial, s -> {
            String version = str(meetings.get(s), "chairmanVersion");
            return map("chairmanVersion", version == null ? "0" : version);
        });
    }

    private Reply getChairmanVersion(Request r) {
        JsonObject m = meetings.get(r.p("serial"));
        if (m == null) return json(map("result", "1001"));
        if (!String.valueOf(r.p("chairmanPwd")).equals(str(m, "chairmanpwd"))) return json(map("result", "1002"));
        Map<String, Object> reply = map("result", "0", "serial", str(m, "serial"));
        reply.putAll(chairman(str(m, "serial")));
        return json(reply);
    }

    private Reply updateChairmanVersion(Request r) {
        JsonObject m = meetings.get(r.p("serial"));
        if (m == null) return json(map("result", "1001"));
        Map<String, Object> settings = chairman(str(m, "serial"));
        for (String key : new String[]{"chairmanVersion", "autoAudio", "autoSpeaker", "autoRaiseHand",
                "globalSynchronize", "manualSynchronize", "autoRecord", "userid"}) {
            if (r.p(key) != null) settings.put(key, r.p(key));
        }
        return json(map("result", "0", "chairmanVersion", settings.get("chairmanVersion")));
    }

    private Reply queryMeetingScene(Request r) {
        JsonObject body = r.json();
        String room = str(body, "operationRoomId");
        if (isEmpty(room)) room = str(body, "roomId");
        JsonObject m = meetingByRoom(room);
        if (m == null) return json(map("code", 1001, "msg", "meeting not found: " + room, "data", null));
        if (!m.has("scene")) return json(map("code", 1004, "msg", "no scene for meeting " + room, "data", null));
        JsonObject scene = m.getAsJsonObject("scene").deepCopy();
        scene.addProperty("roomId", str(m, "roomid"));
        scene.addProperty("serial", str(m, "serial"));
        return json(map("code", 0, "msg", "ok", "data", scene));
    }

    private JsonObject meetingByRoom(String room) {
        if (isEmpty(room)) return null;
        for (JsonObject m : meetings.values()) {
            if (room.equals(str(m, "serial")) || room.equals(str(m, "roomid"))) return m;
        }
        return null;
    }

    /** The RTC conference server's token, for a room one of the meetings holds. */
    private Reply createToken(Request r) {
        JsonObject body = r.json();
        String room = str(body, "room");
        JsonObject m = meetingByRoom(room);
        if (m == null || !room.equals(str(m, "roomid"))) return text(404, "text/plain;charset=utf-8", "room not found: " + room);
        JsonElement properties = body.get("properties");
        String props = properties == null || properties.isJsonNull() ? null
                : properties.isJsonPrimitive() ? properties.getAsString() : properties.toString();
        String token = RoomRegistry.issueToken(room, str(body, "userId"), str(body, "role"), props);
        return text(200, "text/plain;charset=utf-8", token);
    }

    private Reply asrUrl() {
        String url = str(data, "asrUrl");
        return json(isEmpty(url) ? map("code", 1, "msg", "no ASR server configured", "data", null) : map("code", 0, "msg", "ok", "data", url));
    }

    // ---- cameras: PTZ, RTMP devices and the gateway ----

    /** A GetProfiles query (type given) answers result as a string; a move (no type) as a number. */
    private Reply continuousMove(Request r) {
        String device = r.p("usbProductId");
        boolean query = !isEmpty(r.p("type"));
        JsonObject d = null;
        for (JsonElement e : array(data, "ptzDevices")) {
            if (String.valueOf(str(e.getAsJsonObject(), "id")).equals(device)) d = e.getAsJsonObject();
        }
        if (d == null) return json(map("result", query ? "1" : (Object) 1, "msg", "no PTZ device " + device));
        ptzCommands.computeIfAbsent(device, k -> new ArrayList<>()).add(r.p("param"));
        if (!query) return json(map("result", 0, "msg", "ok"));
        List<Object> profiles = new ArrayList<>();
        for (JsonElement token : array(d, "profiles")) {
            profiles.add(map("@attributes", map("token", token.getAsString(), "fixed", "true"), "Name", token.getAsString()));
        }
        Map<String, Object> envelope = map("Body", map("GetProfilesResponse", map("Profiles", profiles)));
        return json(map("result", "0", "data", map("Envelope", envelope)));
    }

    private JsonObject rtmpDevice(String field, String value) {
        for (JsonElement e : array(data, "rtmpDevices")) {
            JsonObject d = e.getAsJsonObject();
            String v = "key".equals(field) ? keyOf(str(d, "pullUrl")) : str(d, field);
            if (value != null && value.equals(v)) return d;
        }
        return null;
    }

    /** The device key the SDK derives from a stream url: its last path segment. */
    private static String keyOf(String streamUrl) {
        return streamUrl == null ? null : streamUrl.substring(streamUrl.lastIndexOf('/') + 1);
    }

    private Reply queryDevice(Request r) {
        String number = str(r.json(), "equNumber");
        JsonObject d = rtmpDevice("equNumber", number);
        if (d == null) return json(map("code", 1, "msg", "device not found: " + number, "data", null));
        return json(map("code", 0, "msg", "ok", "data", map("equNumber", number, "name", str(d, "name"),
                "pushUrl", str(d, "pushUrl"), "pullUrl", str(d, "pullUrl"))));
    }

    private String[] gateway() {
        JsonObject g = data.has("gateway") ? data.getAsJsonObject("gateway") : new JsonObject();
        String external = str(g, "external"), internal = str(g, "internal");
        return new String[]{external == null ? "127.0.0.1" : external, internal == null ? "127.0.0.1" : internal};
    }

    /** A stream that is not live (or unknown) has no "video" yet: the SDK waits and asks again. */
    private Reply getStreamResolution(Request r) {
        String name = r.p("streamName");
        JsonObject d = rtmpDevice("key", name);
        String[] g = gateway();
        Map<String, Object> reply = map("result", "0", "apiUrl", baseUrl, "external2internal", g[0] + "=>" + g[1], "streamName", name);
        if (d != null && !(d.has("live") && !d.get("live").getAsBoolean())) {
            reply.put("video", map("width", d.get("width").getAsInt(), "height", d.get("height").getAsInt()));
        }
        return json(reply);
    }

    /**
     * The gateway's offer for a device's stream, with fresh ICE credentials, ssrc and cname. The gateway's
     * failures are HTTP errors with a JSON body: the SDK reads "sdp" from every 200 reply.
     */
    private Reply getSdp(Request r) {
        String url = str(r.json(), "streamurl");
        JsonObject d = rtmpDevice("pullUrl", url);
        if (d == null) return json(400, map("code", 400, "msg", "unknown stream: " + url));
        String ufrag = token(8), pwd = token(24), cname = token(16);
        int ssrc = 1 + RANDOM.nextInt(Integer.MAX_VALUE - 1);
        String sdp = "v=0\r\no=- " + (1000000L + RANDOM.nextInt(1000000)) + " 2 IN IP4 127.0.0.1\r\ns=" + keyOf(url) + "\r\nt=0 0\r\n"
                + "a=group:BUNDLE 0\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\n"
                + "a=ice-ufrag:" + ufrag + "\r\na=ice-pwd:" + pwd + "\r\na=setup:actpass\r\na=mid:0\r\na=sendonly\r\na=rtcp-mux\r\n"
                + "a=rtpmap:96 H264/90000\r\na=fmtp:96 level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f\r\n"
                + "a=imageattr:96 send [x=" + d.get("width").getAsInt() + ",y=" + d.get("height").getAsInt() + "]\r\n"
                + "a=ssrc:" + ssrc + " cname:" + cname + "\r\n";
        Map<String, Object> offer = map("sdp", sdp, "ufrag", ufrag, "pwd", pwd, "cname", cname, "ssrc", ssrc);
        offers.put(url, offer);
        Map<String, Object> reply = map("code", 0, "streamurl", url);
        reply.putAll(offer);
        return json(reply);
    }

    /** Takes the client's answer for an offered stream and answers with the gateway's sdp and candidate. */
    private Reply playExt(Request r) {
        JsonObject body = r.json();
        String url = str(body, "streamurl");
        Map<String, Object> offer = offers.get(url);
        if (offer == null) return json(400, map("code", 400, "msg", "no offer for " + url));
        if (!offer.get("ufrag").equals(str(body, "ufrag")) || !offer.get("pwd").equals(str(body, "pwd"))) {
            return json(400, map("code", 400, "msg", "ice credentials do not match the offer"));
        }
        String answer = str(body, "sdp");
        Matcher m = Pattern.compile("a=ice-ufrag:(\\S+)").matcher(answer == null ? "" : answer);
        if (!m.find()) return json(400, map("code", 400, "msg", "answer sdp without ice-ufrag"));
        String sessionId = offer.get("ufrag") + ":" + m.group(1);
        playSessions.put(sessionId, map("streamurl", url, "answer", answer, "clientip", str(body, "clientip")));
        String sdp = offer.get("sdp") + "a=candidate:0 1 udp 2130706431 " + gateway()[0] + " " + server.getAddress().getPort()
                + " typ host generation 0\r\na=end-of-candidates\r\n";
        return json(map("code", 0, "sessionid", sessionId, "sdp", sdp, "streamurl", url));
    }

    private Reply unplay(Request r) {
        String id = str(r.json(), "sessionid");
        Map<String, Object> session = id == null ? null : playSessions.remove(id);
        if (session == null) return json(404, map("code", 404, "msg", "no session " + id));
        return json(map("code", 0, "sessionid", id, "streamurl", session.get("streamurl")));
    }

    // ---- documents ----

    private Map<String, Object> addDocument(String fileName, String type, byte[] bytes) {
        String id = store(fileName, type, bytes);
        int dot = fileName.lastIndexOf('.');
        String ext = dot < 0 ? "bin" : fileName.substring(dot + 1).toLowerCase();
        int pages = 1;
        if (ext.equals("pdf")) {
            Matcher m = Pattern.compile("/Type\\s*/Page(?![A-Za-z])").matcher(new String(bytes, StandardCharsets.ISO_8859_1));
            for (pages = 0; m.find(); ) pages++;
            pages = Math.max(pages, 1);
        }
        return map("fileid", id, "filename", fileName, "filetype", ext, "swfpath", "/files/" + id + "/doc." + ext,
                "pagenum", String.valueOf(pages), "isDynamicPPT", 0, "downloadpath", urlOf(id),
                "size", bytes.length, "uploadtime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
    }

    private Reply getMeetingFiles(Request r) {
        List<Map<String, Object>> docs = documents.get(r.p("serial"));
        return json(docs == null ? map("result", "1001") : map("result", "0", "meetingfile", docs));
    }

    private Reply deleteMeetingFile(Request r) {
        List<Map<String, Object>> docs = documents.get(r.p("serial"));
        if (docs == null) return json(map("result", "1001"));
        for (Map<String, Object> doc : docs) {
            if (doc.get("fileid").equals(r.p("fileid"))) {
                docs.remove(doc);
                stored.remove(r.p("fileid"));
                return json(map("result", "0", "fileid", r.p("fileid")));
            }
        }
        return json(map("result", "1003"));
    }

    private Reply uploadDocument(Request r) {
        List<Map<String, Object>> docs = documents.get(r.p("serial"));
        if (docs == null) return json(map("result", "1001"));
        if (r.files.isEmpty()) return json(map("result", "1003"));
        Request.Part part = r.files.get(0);
        Map<String, Object> doc = addDocument(part.fileName, part.type, part.data);
        docs.add(doc);
        Map<String, Object> reply = map("result", "0");
        reply.putAll(doc);
        return json(reply);
    }

    // ---- uploads and downloads ----

    private Reply uploadMaterials(Request r) {
        List<Object> files = new ArrayList<>();
        for (Request.Part part : r.files) {
            if (part.name.startsWith("materialFiles[")) {
                String id = store(part.fileName, part.type, part.data);
                files.add(map("field", part.name, "name", part.fileName, "size", part.data.length, "url", urlOf(id)));
            }
        }
        if (files.isEmpty()) return json(map("code", 1, "msg", "no materialFiles[i] part"));
        Map<String, Object> fields = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> e : r.fields.entrySet()) fields.put(e.getKey(), e.getValue().get(0));
        return json(map("code", 0, "msg", "ok", "data", map("roomId", r.p("roomId"), "files", files, "fields", fields)));
    }

    private Reply uploadIdCard(Request r) {
        Request.Part part = r.file("materialFile");
        if (part == null) return json(map("code", 1, "msg", "no materialFile part"));
        String id = store(part.fileName, part.type, part.data);
        return json(map("code", 0, "msg", "ok", "data", map("type", r.p("type"), "name", part.fileName,
                "size", part.data.length, "url", urlOf(id))));
    }

    private Reply addResource(Request r) {
        String uuid = r.p("uuid");
        if (isEmpty(uuid) || resources.containsKey(uuid)) return json(map("code", 1, "msg", "uuid missing or taken: " + uuid));
        resources.put(uuid, map("uuid", uuid, "createId", r.p("createId"), "status", "added"));
        return json(map("code", 0, "msg", "ok", "data", resources.get(uuid)));
    }

    private Reply uploadResource(Request r) {
        Map<String, Object> res = resources.get(r.p("uuid"));
        Request.Part part = r.file("materialFile");
        if (res == null || part == null) return json(map("code", 1, "msg", "unknown uuid or no materialFile part"));
        String id = store(part.fileName, part.type, part.data);
        res.putAll(map("status", "uploaded", "fileId", id, "name", part.fileName, "size", part.data.length, "url", urlOf(id)));
        return json(map("code", 0, "msg", "ok", "data", res));
    }

    private Reply deleteResources(Request r) {
        List<String> deleted = new ArrayList<>();
        for (String uuid : r.all("uuidList[]")) {
            Map<String, Object> res = resources.remove(uuid);
            if (res == null) continue;
            if (res.get("fileId") != null) stored.remove(res.get("fileId"));
            deleted.add(uuid);
        }
        return json(map("code", deleted.isEmpty() ? 1 : 0, "msg", deleted.isEmpty() ? "nothing deleted" : "ok", "data", deleted));
    }

    private Reply initChunks(Request r) {
        long chunkSize = data.has("chunkSize") ? data.get("chunkSize").getAsLong() : 3L * 1024 * 1024;
        Task task = new Task(token(16), chunkSize, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        int count = r.p("fileCount") == null ? 0 : Integer.parseInt(r.p("fileCount"));
        for (int i = 0; i < count; i++) {
            String name = r.p("files[" + i + "].fileName"), size = r.p("files[" + i + "].fileSize");
            if (isEmpty(name) || isEmpty(size)) return json(map("success", false, "code", 1, "message", "files[" + i + "] incomplete"));
            long bytes = Long.parseLong(size);
            int chunks = (int) Math.max(1, (bytes + chunkSize - 1) / chunkSize);
            task.files.add(map("fileId", token(12), "fileName", name, "fileSize", bytes, "uploadedBytes", 0L,
                    "status", "INIT", "uploadTaskId", task.id, "totalChunks", chunks, "uploadedChunks", 0));
        }
        if (task.files.isEmpty()) return json(map("success", false, "code", 1, "message", "no files"));
        tasks.put(task.id, task);
        return json(map("success", true, "code", 0, "message", "ok", "data", taskData(task)));
    }

    /** Keeps one chunk; when the last one is in, assembles the file and serves it under its url. */
    private Reply uploadChunk(Request r) {
        Task task = tasks.get(r.p("uploadTaskId"));
        Map<String, Object> file = null;
        if (task != null) for (Map<String, Object> f : task.files) if (f.get("fileId").equals(r.p("fileId"))) file = f;
        Request.Part part = r.file("file");
        if (file == null || part == null) return json(map("success", false, "code", 1, "message", "unknown task or file, or no file part"));
        int total = (Integer) file.get("totalChunks");
        int index = Integer.parseInt(r.p("chunkIndex"));
        long size = (Long) file.get("fileSize");
        long expected = Math.min(task.chunkSize, size - index * task.chunkSize);
        if (index < 0 || index >= total || !String.valueOf(total).equals(r.p("totalChunks")) || part.data.length != expected) {
            return json(map("success", false, "code", 2, "message", "chunk " + index + " of " + r.p("totalChunks") + " with " + part.data.length + " bytes does not fit"));
        }
        Map<Integer, byte[]> chunks = task.chunks.computeIfAbsent((String) file.get("fileId"), k -> new HashMap<>());
        chunks.put(index, part.data);
        long received = 0;
        for (byte[] c : chunks.values()) received += c.length;
        file.put("uploadedChunks", chunks.size());
        file.put("uploadedBytes", received);
        file.put("status", "UPLOADING");
        if (chunks.size() == total && file.get("url") == null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int i = 0; i < total; i++) out.write(chunks.get(i), 0, chunks.get(i).length);
            String id = store((String) file.get("fileName"), part.type, out.toByteArray());
            file.put("status", "COMPLETED");
            file.put("url", urlOf(id));
        }
        return json(map("success", true, "code", 0, "message", "ok", "data", taskData(task)));
    }

    private static Map<String, Object> taskData(Task task) {
        long size = 0, received = 0;
        boolean done = true;
        for (Map<String, Object> f : task.files) {
            size += (Long) f.get("fileSize");
            received += (Long) f.get("uploadedBytes");
            done &= "COMPLETED".equals(f.get("status"));
        }
        String status = done ? "COMPLETED" : received > 0 ? "UPLOADING" : "INIT";
        return map("createTime", task.createTime, "createId", 0, "status", status,
                "overallProgress", size == 0 ? 100 : (int) (received * 100 / size), "uploadTaskId", task.id,
                "chunkSize", task.chunkSize, "files", task.files);
    }

    /** Zips the stored files named in fileUrl (comma-separated urls or paths of this server). */
    private Reply zip(Request r) {
        JsonObject body = r.json();
        String name = str(body, "patientName"), urls = str(body, "fileUrl");
        if (isEmpty(urls)) return json(400, map("code", 1, "msg", "no fileUrl"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String url : urls.split(",")) {
                String path = url.trim().startsWith(baseUrl) ? url.trim().substring(baseUrl.length()) : url.trim();
                Stored file = find(java.net.URI.create(path).getPath());
                if (file == null) return json(404, map("code", 404, "msg", "not found: " + url));
                zip.putNextEntry(new ZipEntry(file.name));
                zip.write(file.data);
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new Reply(200, "application/zip", bytes.toByteArray(), (isEmpty(name) ? "files" : name) + ".zip");
    }

    private static Reply page(String title, String bridge) {
        String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>\n"
                + "<body><h3>" + title + "</h3><div id=\"content\"></div>\n"
                + "<script>if (window." + bridge + " && " + bridge + ".initCompleted) " + bridge + ".initCompleted();</script>\n"
                + "</body></html>\n";
        return text(200, "text/html;charset=utf-8", html);
    }

    // ---- storage ----

    private String store(String name, String type, byte[] bytes) {
        String id = String.valueOf(nextId++);
        stored.put(id, new Stored(name, type, bytes));
        return id;
    }

    private String urlOf(String id) {
        return baseUrl + "/files/" + id + "/" + URLEncoder.encode(stored.get(id).name, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** A seeded file by its path, or a stored one under /files/ID/ANY-NAME. */
    private Stored find(String path) {
        if (seeded.containsKey(path)) return seeded.get(path);
        if (!path.startsWith("/files/")) return null;
        String rest = path.substring("/files/".length());
        int slash = rest.indexOf('/');
        return stored.get(slash < 0 ? rest : rest.substring(0, slash));
    }

    private static byte[] seedBytes(JsonObject seed) {
        if (seed.has("png")) return png(64, 64, Integer.parseInt(str(seed, "png").substring(1), 16));
        if (seed.has("base64")) return Base64.getDecoder().decode(str(seed, "base64"));
        return String.valueOf(str(seed, "text")).getBytes(StandardCharsets.UTF_8);
    }

    /** A solid-colour RGB PNG (avatars). */
    private static byte[] png(int width, int height, int rgb) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0);
            for (int x = 0; x < width; x++) {
                raw.write(rgb >> 16 & 0xff);
                raw.write(rgb >> 8 & 0xff);
                raw.write(rgb & 0xff);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) packed.write(buffer, 0, deflater.deflate(buffer));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        chunk(out, "IHDR", new byte[]{(byte) (width >> 24), (byte) (width >> 16), (byte) (width >> 8), (byte) width,
                (byte) (height >> 24), (byte) (height >> 16), (byte) (height >> 8), (byte) height, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", packed.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) {
        byte[] head = type.getBytes(StandardCharsets.ISO_8859_1);
        CRC32 crc = new CRC32();
        crc.update(head);
        crc.update(body);
        writeInt(out, body.length);
        out.write(head, 0, 4);
        out.write(body, 0, body.length);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16 & 0xff);
        out.write(v >>> 8 & 0xff);
        out.write(v & 0xff);
    }

    // ---- helpers ----

    private static String typeOf(String name) {
        String type = name == null ? null : URLConnection.guessContentTypeFromName(name.toLowerCase());
        if (type == null && name != null && name.toLowerCase().endsWith(".mp4")) type = "video/mp4";
        return type == null ? "application/octet-stream" : type;
    }

    private static String token(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return sb.toString();
    }

    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) m.put((String) keyValues[i], keyValues[i + 1]);
        return m;
    }

    private static String str(JsonObject o, String key) {
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) return null;
        JsonElement e = o.get(key);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static JsonArray array(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static Reply json(Object body) {
        return json(200, body);
    }

    private static Reply json(int status, Object body) {
        return text(status, JSON, GSON.toJson(body));
    }

    private static Reply text(int status, String type, String body) {
        return new Reply(status, type, body.getBytes(StandardCharsets.UTF_8), null);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
