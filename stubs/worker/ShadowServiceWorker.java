/*
 * Stand-in for the native Go library behind the gomobile-bound classes in src/main/java/worker,
 * which is not available here. It is a set of Robolectric shadows of the native methods the SDK
 * calls (ShadowWorker, ShadowEnviron, ShadowServiceWorker, ShadowContext, ShadowEvent,
 * ShadowApiResponse), registered in src/test/resources/robolectric.properties. All state lives in
 * Java; this file holds the worker's part: stores, stage table, navigation, resources, loopback
 * server, gray release.
 *
 * Stage package. Worker.restoreAssets(dir, prefix) copies the app's assets under prefix to
 * <dir>/<prefix>/ (Bootstrap: DataDir and "madp"). Files under <DataDir>/madp/ are answered by
 * resourceApi for http://127.0.0.1:<port>/<path> and served there by a loopback HTTP server, started
 * on first use; <port> is proxyGetPort(). <DataDir>/madp/stages.json is the stage table:
 *   {
 *     "entry": "home",                        the stage startup() launches
 *     "debug": false,                         isDebugBuild() gives 1 when true
 *     "central": {"app_info": {...}},         getCentralString / getAppInfo (objects as JSON text)
 *     "registry": {"name": "value"},          getRegistryString
 *     "envs": {"sit": {"key": "value"}},      getEnvKeys (["sit"]); switchEnv sets the pairs in Environ
 *     "stages": {
 *       "home": {"module": "weex", "path": "home/index.js", "title": "Home", "next": "main",
 *                "x-fullscreen": "yes"}       each "x-*" key is a param of the stage's Context
 *     },
 *     "gray": {"home": {"url": "gray/home.zip", "file": "home/update.zip", "GrayRelease": {...},
 *              "GrayDownloadFinish": {...}, "GrayDownloadError": {...}}}
 *   }
 * "module" is a Router key ("weex", "web", "translucent", "heightScale", an app module, "openext").
 * "path" is relative to madp/ and becomes the mapped URL; one holding "://" is used as it is.
 * A route is "name" or "name?key=value&...": its query parameters override the stage's params.
 * getMappedUrl: a URL with "://" stays; "/a" is from madp/; "a" is from the folder of the stage's
 * page (of madp/ on the ServiceWorker). getMappedFileUrl(file) gives .../__file<file>, served after.
 *
 * Events (Worker.eventGet() waits up to 100 ms, else null; strings "", ID a running number):
 * - LaunchStage / ReplaceStage: Module, Name = title (else the name), Path = mapped URL of "path",
 *   Tag = stage name, contextGet() = the stage's Context. From startup() (the entry stage),
 *   launchStage, replaceStage (replaces the top of the navigation stack), Context.next() (replaces
 *   with the stage's "next"), handleQRCode(route). shutdown(): LaunchStage with Module "Shutdown",
 *   on which the SDK ends the process.
 * - Toast: Name = "Stage not available: <name>", for a route naming no stage.
 * - Finish: finish() / finishWithReturnValue(v): Tag = the Context's stage (ServiceWorker: the top
 *   stage), IsStageDelete true; finishTo(x): Tag = x, IsStageDelete false. The navigation stack is
 *   cut the same way; v is kept for getReturnValue().
 * - Log: Name = a line of the worker's own log, only while env "OpenLog" is "true".
 * - Reload: reload(). FatalError: fatalError(err, details): ID = err, Name = details; an unreadable
 *   stages.json gives ID "stages".
 * - RecordEvent: Context.recordEvent(key, data): EventID = key, EventData = data.
 * - GrayRelease: handleGray(name), or refreshRepo(name), of a name with a "gray" entry: Name =
 *   {"GrayRelease": <entry.GrayRelease>}. Env "worker_userchoice" is cleared, then awaited: on "yes"
 *   the entry's "url" (relative: from the loopback server) is downloaded to <DataDir>/madp/<file>
 *   ("file" defaults to the url's last segment) while env "worker_downloadpers" advances to "100",
 *   then GrayDownloadFinish; on failure "worker_downloadpers" is set to "-1" (the download stopped),
 *   then GrayDownloadError, and the choice is awaited again (retry);
 *   "no" ends it. Name = {"<command>": <entry.command>} for each.
 * - GetChangeList: in SYNC launch mode (env "launchModel" "sync") startup() queues ID "Start",
 *   loads the table, queues ID "Finish", then launches the entry stage.
 *
 * Other state: secure store in <DataDir>/worker-secure.dat (a JSON object, AES as aesEncrypt,
 * base64); session map; local auth token (random hex); user token "<header>.<payload>.<signature>"
 * whose payload is base64url JSON of the claims (the signature is not checked; checkToken gives 0
 * while a token is set and its "exp" seconds, if any, have not passed); timestamp; a registered
 * CustomEncryptioner, which aesEncrypt then uses instead of AES. Worker.aesEncrypt is
 * AES/ECB/PKCS5Padding with the 16-byte key "MADPWorkerAESKey", result in base64. long results:
 * 0 done, 1 not done (isStageAvailable and isDebugBuild: 1 yes, 0 no). No string result is null.
 * resourceApi(url, method, body, headerJson, needRedirect): for 127.0.0.1 the file with code "200",
 * its content type and header {"Content-Type":[...],"Content-Length":[...]}, or "404" (a folder
 * without its closing slash: "301" to it, unless needRedirect, which gives its index.html); other URLs
 * through HttpURLConnection, following redirects only when needRedirect, "502" when unreachable.
 */
package worker;

import android.net.Uri;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

@Implements(ServiceWorker.class)
public class ShadowServiceWorker {
    static final String HOST = "127.0.0.1";
    /** The worker made last; the loopback server serves its files. */
    static volatile ShadowServiceWorker served;
    private static HttpServer server;

    @RealObject
    ServiceWorker real;
    Environ env;
    CustomEncryptioner encryptioner;
    private final Map<String, String> session = new ConcurrentHashMap<>();
    private JSONObject secure;
    private JSONObject table;
    private final List<String> stack = new ArrayList<>();
    private final Set<String> mappedFiles = ConcurrentHashMap.newKeySet();
    private final String authToken = UUID.randomUUID().toString().replace("-", "");
    private volatile String returnValue = "";
    private volatile String timestamp = "";
    private volatile JSONObject claims;

    @Implementation
    protected static int __NewServiceWorker(Environ e) {
        return ShadowWorker.refnum();
    }

    // ---- stage table and navigation ----

    @Implementation
    protected void startup() {
        boolean sync = "sync".equals(env("launchModel"));
        if (sync) {
            ShadowWorker.queue(withId(ShadowWorker.event("GetChangeList", ""), "Start"));
        }
        boolean loaded = load();
        if (sync) {
            ShadowWorker.queue(withId(ShadowWorker.event("GetChangeList", ""), "Finish"));
        }
        if (loaded) {
            open("LaunchStage", text(table.getString("entry")));
        }
    }

    /** Reads stages.json; an unreadable table gives a FatalError event and an empty table. */
    synchronized boolean load() {
        try (InputStream in = new FileInputStream(new File(root(), "stages.json"))) {
            table = JSON.parseObject(new String(ShadowWorker.read(in), StandardCharsets.UTF_8));
            if (table == null) {
                throw new IOException("empty");
            }
            log("stage table loaded");
            return true;
        } catch (Exception e) {
            table = new JSONObject();
            fatalError("stages", "Cannot read the stage table: " + e.getMessage());
            return false;
        }
    }

    synchronized JSONObject table() {
        if (table == null) {
            load();
        }
        return table;
    }

    JSONObject section(String name) {
        JSONObject section = table().getJSONObject(name);
        return section == null ? new JSONObject() : section;
    }

    /** Queues LaunchStage or ReplaceStage for a route "name?key=value&...". */
    void open(String command, String route) {
        int query = route.indexOf('?');
        String name = query < 0 ? route : route.substring(0, query);
        JSONObject def = section("stages").getJSONObject(name);
        if (def == null) {
            ShadowWorker.queue(ShadowWorker.event("Toast", "Stage not available: " + name));
            return;
        }
        Map<String, String> params = new HashMap<>();
        for (String key : def.keySet()) {
            if (key.startsWith("x-")) {
                params.put(key, text(def.getString(key)));
            }
        }
        if (query >= 0) {
            for (String pair : route.substring(query + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (!pair.isEmpty()) {
                    params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
        }
        String module = text(def.getString("module"));
        String path = text(def.getString("path"));
        Context context = new Context();
        ShadowContext shadow = Shadow.extract(context);
        shadow.worker = this;
        shadow.stage = name;
        shadow.path = path;
        shadow.next = text(def.getString("next"));
        shadow.params = params;
        synchronized (stack) {
            if ("ReplaceStage".equals(command) && !stack.isEmpty()) {
                stack.remove(stack.size() - 1);
            }
            stack.add(name);
        }
        String title = text(def.getString("title"));
        Event event = ShadowWorker.event(command, title.isEmpty() ? name : title);
        event.setModule(module);
        event.setPath("openext".equals(module) ? path : mappedUrl(path, ""));
        event.setTag(name);
        ((ShadowEvent) Shadow.extract(event)).context = context;
        log(command + " " + route);
        ShadowWorker.queue(event);
    }

    /** Queues Finish for tag and cuts the navigation stack above it (and it, when delete). */
    void finishStage(String tag, boolean delete) {
        synchronized (stack) {
            int at = stack.lastIndexOf(tag);
            if (at >= 0) {
                stack.subList(delete ? at : at + 1, stack.size()).clear();
            }
        }
        Event event = ShadowWorker.event("Finish", "");
        event.setTag(tag);
        event.setIsStageDelete(delete);
        ShadowWorker.queue(event);
    }

    @Implementation
    protected void launchStage(String route) {
        open("LaunchStage", text(route));
    }

    @Implementation
    protected void replaceStage(String route) {
        open("ReplaceStage", text(route));
    }

    @Implementation
    protected void finish() {
        finishStage(current(), true);
    }

    @Implementation
    protected void finishTo(String route) {
        finishStage(text(route), false);
    }

    @Implementation
    protected void finishWithReturnValue(String value) {
        returnValue = text(value);
        finish();
    }

    @Implementation
    protected String getReturnValue() {
        return returnValue;
    }

    @Implementation
    protected long navigationGetDepth() {
        synchronized (stack) {
            return stack.size();
        }
    }

    String current() {
        synchronized (stack) {
            return stack.isEmpty() ? "" : stack.get(stack.size() - 1);
        }
    }

    @Implementation
    protected void shutdown() {
        Event event = ShadowWorker.event("LaunchStage", "Shutdown");
        event.setModule("Shutdown");
        ShadowWorker.queue(event);
    }

    @Implementation
    protected void reload() {
        ShadowWorker.queue(ShadowWorker.event("Reload", ""));
    }

    @Implementation
    protected void fatalError(String err, String details) {
        ShadowWorker.queue(withId(ShadowWorker.event("FatalError", details), err));
    }

    @Implementation
    protected long refreshCentral() {
        return load() ? 0 : 1;
    }

    @Implementation
    protected long refreshRepo(String route) {
        if (!load()) {
            return 1;
        }
        gray(text(route));
        return 0;
    }

    @Implementation
    protected String getCentralString(String key) {
        return text(section("central").getString(key));
    }

    // ---- gray release ----

    @Implementation
    protected void handleGray(String repoName, long refreshType) {
        gray(text(repoName));
    }

    /** Starts the gray release of name's "gray" entry; 1 when there is none. */
    long gray(final String name) {
        final JSONObject entry = section("gray").getJSONObject(name);
        if (entry == null) {
            return 1;
        }
        Thread thread = new Thread(() -> {
            String command = "GrayRelease";
            while (true) {
                env.setEnv("worker_userchoice", "");
                ShadowWorker.queue(grayEvent(command, entry));
                String choice;
                while ((choice = env("worker_userchoice")).isEmpty()) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (!"yes".equals(choice)) {
                    return;
                }
                try {
                    download(entry);
                    ShadowWorker.queue(grayEvent("GrayDownloadFinish", entry));
                    return;
                } catch (IOException e) {
                    log("gray download of " + name + " failed: " + e);
                    env.setEnv("worker_downloadpers", "-1");
                    command = "GrayDownloadError";
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return 0;
    }

    private Event grayEvent(String command, JSONObject entry) {
        JSONObject name = new JSONObject();
        JSONObject dialog = entry.getJSONObject(command);
        name.put(command, dialog == null ? new JSONObject() : dialog);
        return ShadowWorker.event(command, name.toJSONString());
    }

    private void download(JSONObject entry) throws IOException {
        String url = text(entry.getString("url"));
        String file = text(entry.getString("file"));
        HttpURLConnection connection = (HttpURLConnection) new URL(mappedUrl(url, "")).openConnection();
        if (connection.getResponseCode() != 200) {
            throw new IOException("HTTP " + connection.getResponseCode());
        }
        long length = connection.getContentLengthLong();
        File dest = new File(root(), file.isEmpty() ? url.substring(url.lastIndexOf('/') + 1) : file);
        dest.getParentFile().mkdirs();
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            long done = 0;
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                done += n;
                if (length > 0) {
                    env.setEnv("worker_downloadpers", String.valueOf(Math.min(99, done * 100 / length)));
                }
            }
        }
        env.setEnv("worker_downloadpers", "100");
    }

    // ---- stores and tokens ----

    @Implementation
    protected String envGet(String variable) {
        return env(variable);
    }

    @Implementation
    protected String sessionGetString(String key) {
        return text(key == null ? null : session.get(key));
    }

    @Implementation
    protected void sessionSetString(String key, String value) {
        session.put(text(key), text(value));
    }

    private File secureFile() {
        return new File(env("DataDir"), "worker-secure.dat");
    }

    @Implementation
    protected synchronized String secureGetString(String key) {
        if (secure == null) {
            secure = new JSONObject();
            try (InputStream in = new FileInputStream(secureFile())) {
                byte[] data = ShadowWorker.aes(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(ShadowWorker.read(in)));
                secure = JSON.parseObject(new String(data, StandardCharsets.UTF_8));
            } catch (Exception e) {
                log("secure store is empty: " + e);
            }
        }
        return text(secure.getString(key));
    }

    @Implementation
    protected synchronized void secureSetString(String key, String value) {
        secureGetString(key);
        secure.put(text(key), text(value));
        byte[] data = ShadowWorker.aes(Cipher.ENCRYPT_MODE, secure.toJSONString().getBytes(StandardCharsets.UTF_8));
        try {
            ShadowWorker.write(secureFile(), Base64.getEncoder().encode(data));
        } catch (IOException e) {
            log("secure store not written: " + e);
        }
    }

    @Implementation
    protected String getAuthToken() {
        return authToken;
    }

    long setToken(String token) {
        try {
            String[] parts = text(token).split("\\.");
            String payload = new String(Base64.getUrlDecoder().decode(parts[parts.length > 1 ? 1 : 0]), StandardCharsets.UTF_8);
            JSONObject parsed = JSON.parseObject(payload);
            if (parsed == null) {
                return 1;
            }
            claims = parsed;
            return 0;
        } catch (RuntimeException e) {
            return 1;
        }
    }

    void clearToken() {
        claims = null;
    }

    long checkToken() {
        JSONObject c = claims;
        boolean expired = c != null && c.containsKey("exp") && c.getLongValue("exp") * 1000 < System.currentTimeMillis();
        return c == null || expired ? 1 : 0;
    }

    String claim(String key) {
        JSONObject c = claims;
        return c == null ? "" : text(c.getString(key));
    }

    String claimKeys() {
        JSONObject c = claims;
        return JSON.toJSONString(c == null ? Collections.emptySet() : c.keySet());
    }

    String getTimestamp() {
        return timestamp;
    }

    void setTimestamp(String value) {
        timestamp = text(value);
    }

    @Implementation
    protected long registryCustomEncryption(CustomEncryptioner encryption, long type) {
        encryptioner = encryption;
        return 0;
    }

    @Implementation
    protected long cancelCustomEncryption() {
        long was = encryptioner == null ? 1 : 0;
        encryptioner = null;
        return was;
    }

    @Implementation
    protected void willWakeup() {
        log("wake up");
    }

    @Implementation
    protected void willSleep() {
        log("sleep");
    }

    // ---- resources, mapped URLs and the loopback server ----

    @Implementation
    protected String proxyGetHost() {
        return HOST;
    }

    @Implementation
    protected long proxyGetPort() {
        synchronized (ShadowServiceWorker.class) {
            if (server == null) {
                try {
                    server = HttpServer.create(new InetSocketAddress(HOST, 0), 0);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                server.createContext("/", exchange -> {
                    ApiResponse answer = served.answer(exchange.getRequestURI().getPath());
                    byte[] body = answer.getBody();
                    exchange.getResponseHeaders().set("Content-Type", answer.getContentType());
                    exchange.sendResponseHeaders(Integer.parseInt(answer.getCode()), body.length == 0 ? -1 : body.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                });
                server.start();
            }
            return server.getAddress().getPort();
        }
    }

    @Implementation
    protected String proxyGetAddress() {
        return HOST + ":" + proxyGetPort();
    }

    @Implementation
    protected String getMappedUrl(String url) {
        return mappedUrl(url, "");
    }

    /** Maps path against madp/ ("/a") or the folder of stagePath ("a"); URLs stay. */
    String mappedUrl(String path, String stagePath) {
        path = text(path);
        if (path.contains("://")) {
            return path;
        }
        String folder = stagePath.contains("://") ? "" : stagePath.substring(0, stagePath.lastIndexOf('/') + 1);
        return "http://" + proxyGetAddress() + "/" + (path.startsWith("/") ? path.substring(1) : folder + path);
    }

    String fileUrl(String file) {
        String path = new File(text(file)).getAbsolutePath();
        mappedFiles.add(path);
        return "http://" + proxyGetAddress() + "/__file" + Uri.encode(path, "/");
    }

    File root() {
        return new File(env("DataDir"), "madp");
    }

    /** The file at a decoded URL path: code "200" with its type and header, or "404". */
    ApiResponse answer(String path) {
        path = text(path);
        String mapped = path.startsWith("/__file/") ? path.substring("/__file".length()) : null;
        File file = mapped == null ? new File(root(), path) : new File(mappedFiles.contains(mapped) ? mapped : "");
        if (file.isDirectory()) {
            file = new File(file, "index.html");
        }
        ApiResponse response = new ApiResponse();
        String type;
        byte[] body;
        try (InputStream in = new FileInputStream(file)) {
            body = ShadowWorker.read(in);
            type = contentType(file.getName());
            response.setCode("200");
        } catch (IOException e) {
            body = ("Not found: " + path).getBytes(StandardCharsets.UTF_8);
            type = "text/plain";
            response.setCode("404");
        }
        JSONObject header = new JSONObject();
        header.put("Content-Type", Collections.singletonList(type));
        header.put("Content-Length", Collections.singletonList(String.valueOf(body.length)));
        response.setContentType(type);
        response.setHeader(header.toJSONString());
        response.setBody(body);
        return response;
    }

    static String contentType(String name) {
        switch (name.substring(name.lastIndexOf('.') + 1).toLowerCase()) {
            case "js":
                return "application/javascript";
            case "json":
                return "application/json";
            case "css":
                return "text/css";
            case "svg":
                return "image/svg+xml";
            default:
                String type = URLConnection.guessContentTypeFromName(name);
                return type == null ? "application/octet-stream" : type;
        }
    }

    @Implementation
    protected ApiResponse resourceApi(String url, String method, String body, String headerJson, boolean needRedirect) {
        url = text(url);
        Uri uri = Uri.parse(url);
        if (HOST.equals(uri.getHost())) {
            // A folder without its closing slash is redirected there, as a file server does; the
            // redirect is followed (the folder's index.html answered) only when needRedirect.
            if (!needRedirect && !text(uri.getPath()).endsWith("/") && new File(root(), text(uri.getPath())).isDirectory()) {
                ApiResponse moved = new ApiResponse();
                moved.setCode("301");
                moved.setHeader(new JSONObject().fluentPut("Location", Collections.singletonList(uri.getPath() + "/")).toJSONString());
                moved.setBody(new byte[0]);
                return moved;
            }
            return answer(uri.getPath());
        }
        ApiResponse response = new ApiResponse();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(needRedirect);
            connection.setRequestMethod(text(method).isEmpty() ? "GET" : method.toUpperCase());
            JSONObject headers = JSON.parseObject(text(headerJson).isEmpty() ? "{}" : headerJson);
            for (String key : headers.keySet()) {
                if (!"X-AuthToken-Local".equals(key)) {
                    connection.setRequestProperty(key, headers.getString(key));
                }
            }
            if (!text(body).isEmpty() && !"GET".equals(connection.getRequestMethod())) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            JSONObject header = new JSONObject();
            for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
                if (field.getKey() != null) {
                    header.put(field.getKey(), field.getValue());
                }
            }
            response.setCode(String.valueOf(code));
            response.setContentType(connection.getContentType());
            response.setHeader(header.toJSONString());
            response.setBody(in == null ? new byte[0] : ShadowWorker.read(in));
        } catch (IOException e) {
            log("resource " + url + " failed: " + e);
            response.setCode("502");
            response.setHeader("{}");
            response.setBody(String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        return response;
    }

    @Implementation
    protected String getDNS(String url) {
        String host = text(url).contains("://") ? text(Uri.parse(url).getHost()) : text(url);
        try {
            return InetAddress.getByName(host).getHostAddress();
        } catch (IOException e) {
            return "";
        }
    }

    // ---- helpers ----

    String env(String key) {
        return env == null ? "" : env.getEnv(key);
    }

    void log(String line) {
        if ("true".equals(env("OpenLog"))) {
            ShadowWorker.queue(ShadowWorker.event("Log", line));
        }
    }

    static String text(String value) {
        return value == null ? "" : value;
    }

    static String sha256(String message) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text(message).getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }

    private static Event withId(Event event, String id) {
        event.setID(id);
        return event;
    }
}
