// A stand-in for the service's server, written for this project, for tests and runs.
// StubServer: the HTTP plumbing (parsing requests, sessions, answers), the routing and main.
// It listens on port 80 of the address "localhost" resolves to; runs pass
// -Djdk.net.hosts.file=stubs/hosts so the app's host names resolve to it too.
// The IMH sign-in page is GET / on host enterprise-imh.socialhub.example (the form posts to POST /).
// The URL shortener answers on host api.bit.ly: /shorten, /expand and /<code> (a redirect).
// POST /stub/reset re-seeds the state and /stub/ping answers; reset() uses them when another
// class loader's copy of this class holds the port.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each request is parsed into a Call, then, under the class lock that guards the State and the
 * sessions map, given its agent from the _cotweet_session cookie and routed: shortener host,
 * sign-in page, stub controls, stored files, /agent_sessions, then /api/ paths, where a Basic
 * header is tried if the cookie gave no agent. Signing in by the form or by /agent_sessions mints
 * a fresh session cookie. JSON answers are rewritten afterwards so /-rooted picture and media
 * paths become absolute for the Host asked; NotFound becomes 404 and any other failure becomes 400
 * with the exception text.
 */
public final class StubServer {
    static final Path SEED = Paths.get("stubs/server/seed.json");
    static final String IMH_HOST = "enterprise-imh.socialhub.example";
    static final String SHORTENER_HOST = "api.bit.ly";

    private static HttpServer server;
    /** True when another class loader's copy of this class already serves port 80. */
    private static boolean elsewhere;
    private static State state;
    /** Session id (the _cotweet_session cookie) to agent id; kept across reset(). */
    private static final Map<String, Integer> sessions = new HashMap<>();

    private StubServer() {
    }

    /**
     * Starts the server once; later calls do nothing. If the port is taken by this server loaded in
     * another class loader, that one is used, and reset() asks it over HTTP.
     */
    public static synchronized void start() {
        if (server != null || elsewhere) {
            return;
        }
        try {
            if (state == null) {
                state = new State(readSeed());
            }
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), 80), 50);
            s.createContext("/", StubServer::handle);
            s.setExecutor(Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }));
            s.start();
            server = s;
        } catch (BindException e) {
            if (!ask("/stub/ping")) {
                throw new UncheckedIOException(e);
            }
            elsewhere = true;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Puts the state back as the seed file has it. */
    public static synchronized void reset() {
        if (elsewhere && !ask("/stub/reset")) {
            throw new IllegalStateException("the running stand-in server did not reset");
        }
        state = new State(readSeed());
    }

    /** Posts to the running server; true when it answers 200. */
    private static boolean ask(String path) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://localhost" + path).openConnection();
            c.setRequestMethod("POST");
            boolean ok = c.getResponseCode() == 200;
            c.disconnect();
            return ok;
        } catch (IOException e) {
            return false;
        }
    }

    public static String seedEmail() {
        return account().optString("email");
    }

    public static String seedPassword() {
        return account().optString("password");
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Stand-in server listening on port 80 of localhost");
        Thread.currentThread().join();
    }

    private static JSONObject account() {
        try {
            return readSeed().getJSONArray("accounts").getJSONObject(0);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject readSeed() {
        try {
            return new JSONObject(Files.readString(SEED));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalStateException("bad seed file " + SEED, e);
        }
    }

    // ---- one request ----

    /** What the server reads from a request. */
    static final class Call {
        String method;
        String host;
        String path;
        String[] parts;
        final Map<String, String> params = new HashMap<>();
        final Map<String, String> cookies = new HashMap<>();
        byte[] file;
        String fileType;
        String auth;
        Integer agent;
        JSONObject context;

        String get(String name) {
            return params.get(name);
        }

        long num(String name) {
            String v = params.get(name);
            return v == null || v.isEmpty() ? 0 : Long.parseLong(v.trim());
        }
    }

    /** What the server answers. */
    static final class Answer {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        final Map<String, List<String>> headers = new HashMap<>();

        Answer(int status, JSONObject json) {
            this.status = status;
            this.body = json.toString().getBytes(StandardCharsets.UTF_8);
        }

        Answer(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        Answer header(String name, String value) {
            headers.computeIfAbsent(name, k -> new java.util.ArrayList<>()).add(value);
            return this;
        }
    }

    static Answer ok(JSONObject json) {
        return new Answer(200, json);
    }

    static Answer fail(int status, String why) {
        return new Answer(status, State.obj("error", why));
    }

    private static void handle(HttpExchange ex) throws IOException {
        Answer a;
        try {
            Call c = read(ex);
            synchronized (StubServer.class) {
                c.agent = sessions.get(c.cookies.get("_cotweet_session"));
                a = route(c);
            }
            if (a.type.startsWith("application/json")) {
                JSONObject json = new JSONObject(new String(a.body, StandardCharsets.UTF_8));
                absolute(json, "http://" + c.host);
                a.body = json.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (NotFound e) {
            a = fail(404, e.getMessage());
        } catch (RuntimeException | JSONException e) {
            e.printStackTrace();
            a = fail(400, String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", a.type);
        a.headers.forEach((k, v) -> ex.getResponseHeaders().put(k, v));
        ex.sendResponseHeaders(a.status, a.body.length == 0 ? -1 : a.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(a.body);
        }
    }

    /** Thrown for an unknown path or a missing record; answered with 404. */
    static final class NotFound extends RuntimeException {
        private static final long serialVersionUID = 1L;

        NotFound(String what) {
            super(what);
        }
    }

    private static Call read(HttpExchange ex) throws IOException, JSONException {
        Call c = new Call();
        c.method = ex.getRequestMethod();
        String host = ex.getRequestHeaders().getFirst("Host");
        c.host = host == null ? "localhost" : host.toLowerCase();
        c.path = ex.getRequestURI().getPath();
        c.parts = c.path.replaceAll("^/+|/+$", "").split("/");
        c.auth = ex.getRequestHeaders().getFirst("Authorization");
        form(ex.getRequestURI().getRawQuery(), c.params);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            form(new String(body, StandardCharsets.UTF_8), c.params);
        } else if (type != null && type.startsWith("multipart/form-data")) {
            multipart(body, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"), c);
        }
        List<String> cookieHeaders = ex.getRequestHeaders().get("Cookie");
        if (cookieHeaders != null) {
            for (String line : cookieHeaders) {
                for (String pair : line.split(";")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        c.cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                    }
                }
            }
        }
        String context = c.params.get("context");
        if (context != null && context.startsWith("{")) {
            c.context = new JSONObject(context);
        }
        return c;
    }

    private static void form(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** Standard multipart/form-data: text parts become params, the file part is kept as bytes. */
    private static void multipart(byte[] body, String boundary, Call c) {
        String all = "\r\n" + new String(body, StandardCharsets.ISO_8859_1);
        String[] pieces = all.split("\r\n--" + java.util.regex.Pattern.quote(boundary), -1);
        for (int i = 1; i < pieces.length; i++) {
            String piece = pieces[i];
            if (piece.startsWith("--")) {
                break;
            }
            piece = piece.substring(piece.indexOf("\r\n") + 2);
            int end = piece.indexOf("\r\n\r\n");
            if (end < 0) {
                continue;
            }
            String head = piece.substring(0, end);
            String content = piece.substring(end + 4);
            String name = head.replaceAll("(?s).*\\bname=\"([^\"]*)\".*", "$1");
            if (head.contains("filename=")) {
                c.file = content.getBytes(StandardCharsets.ISO_8859_1);
                c.fileType = head.replaceAll("(?si).*content-type:\\s*([^\\r\\n]+).*", "$1");
            } else if (head.contains("name=")) {
                c.params.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    /** Makes the "/..." picture and media paths in an answer absolute for the host asked. */
    private static void absolute(Object node, String base) throws JSONException {
        if (node instanceof JSONObject) {
            JSONObject o = (JSONObject) node;
            JSONArray names = o.names();
            for (int i = 0; names != null && i < names.length(); i++) {
                String key = names.getString(i);
                Object v = o.get(key);
                if (v instanceof String && ((String) v).startsWith("/")
                        && (key.endsWith("url") || key.equals("thumbnail"))) {
                    o.put(key, base + v);
                } else {
                    absolute(v, base);
                }
            }
        } else if (node instanceof JSONArray) {
            JSONArray a = (JSONArray) node;
            for (int i = 0; i < a.length(); i++) {
                absolute(a.get(i), base);
            }
        }
    }

    // ---- routing ----

    private static Answer route(Call c) throws JSONException {
        String p = c.path;
        if (c.host.equals(SHORTENER_HOST)) {
            return shortener(c);
        }
        if (c.host.equals(IMH_HOST) && p.equals("/")) {
            return imhPage(c);
        }
        if (p.equals("/stub/ping") || p.equals("/stub/reset")) {
            state = p.endsWith("reset") ? new State(readSeed()) : state;
            return ok(State.obj("server", "stand-in"));
        }
        byte[] file = state.file(p);
        if (file != null) {
            return new Answer(200, p.endsWith(".png") ? "image/png" : "image/jpeg", file);
        }
        if (p.equals("/agent_sessions")) {
            Integer agent = state.signIn(c.get("agent_session[email_address]"), c.get("agent_session[password]"));
            return agent == null ? fail(401, "wrong email or password") : signedIn(ok(State.obj("agent_id", agent)), agent);
        }
        if (!p.startsWith("/api/")) {
            throw new NotFound("no such path: " + p);
        }
        if (c.agent == null && (c.auth != null || !c.cookies.containsKey("_cotweet_session"))) {
            c.agent = basic(c.auth);
            if (c.agent == null) {
                return fail(401, "not signed in").header("WWW-Authenticate", "Basic realm=\"" + c.host + "\"");
            }
        }
        if (c.agent == null) {
            if (p.equals("/api/1/account/universe.json")) {
                return fail(302, "not signed in").header("Location", "/");
            }
            return fail(401, "not signed in");
        }
        return ok(api(c));
    }

    /** The agent whose email and password an "Authorization: Basic" header holds, or null. */
    private static Integer basic(String auth) {
        if (auth == null || !auth.startsWith("Basic ")) {
            return null;
        }
        String[] pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        return pair.length < 2 ? null : state.signIn(pair[0], pair[1]);
    }

    private static Answer signedIn(Answer a, int agent) {
        String session = UUID.randomUUID().toString().replace("-", "");
        sessions.put(session, agent);
        return a.header("Set-Cookie", "_cotweet_session=" + session + "; path=/")
                .header("Set-Cookie", "agent_credentials=" + UUID.randomUUID().toString().replace("-", "") + "; path=/");
    }

    private static Answer imhPage(Call c) {
        String note = "";
        if (c.method.equals("POST")) {
            Integer agent = state.signIn(c.get("email"), c.get("password"));
            if (agent != null) {
                return signedIn(html("<h1>Signed in</h1><p>You are signed in.</p>"), agent);
            }
            note = "<p>Wrong email or password.</p>";
        }
        return html("<h1>Sign in</h1>" + note + "<form method=\"post\" action=\"/\">"
                + "<p>Email <input type=\"text\" name=\"email\"></p>"
                + "<p>Password <input type=\"password\" name=\"password\"></p>"
                + "<p><input type=\"submit\" value=\"Sign in\"></p></form>");
    }

    private static Answer html(String body) {
        String page = "<!DOCTYPE html><html><head><title>Sign in</title></head><body>" + body + "</body></html>";
        return new Answer(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static Answer shortener(Call c) throws JSONException {
        if (c.path.equals("/shorten")) {
            return ok(state.shorten(c.get("longUrl"), "http://" + SHORTENER_HOST + "/"));
        }
        if (c.path.equals("/expand")) {
            return ok(state.expand(c.get("shortUrl")));
        }
        String target = state.longUrl(c.path.substring(1));
        if (target == null) {
            throw new NotFound("no such short link");
        }
        return new Answer(301, "text/plain", new byte[0]).header("Location", target);
    }

    /** The API paths of a signed-in agent. */
    private static JSONObject api(Call c) throws JSONException {
        String[] s = c.parts;
        String p = c.path.replaceAll("/+$", "");
        State st = state;
        switch (p) {
            case "/api/1/account/universe.json":
                return st.universe(c.agent);
            case "/api/1/timeline/retweets_of_tweet.json":
                return st.retweets(c.get("tweet_id_str"));
            case "/api/1/timeline/filter_counts.json":
                return st.counts(c.agent, st.channels(c.agent, c.context));
            case "/api/3/message_counts":
                return st.counts(c.agent, st.channels(c.agent, countContext(c)));
            case "/api/2/message/draft/destroy":
            case "/api/2/message/approval/destroy":
                return st.remove(c.num("id"), p.contains("draft") ? "draft" : "approval");
            case "/api/2/message/draft/create":
            case "/api/2/message/draft/send":
            case "/api/2/message/approval/submit":
            case "/api/2/message/approval/approve":
            case "/api/2/message/approval/approve_schedule":
            case "/api/2/message/approval/update":
            case "/api/2/messages/post":
            case "/api/2/messages/schedule":
                return st.send(p.substring(p.indexOf("/", 7) + 1), c.params, c.agent);
            case "/api/2/message/archive":
                return st.archive(c.get("atom_pairs"), !"false".equals(c.get("is_closed")));
            case "/api/2/complete":
                return st.complete(c.get("atom_pairs"), c.agent);
            case "/api/2/assign":
                return st.assign(c.num("id"), c.num("assigned_to_id"), c.get("note"), c.agent);
            case "/api/2/upload":
                return st.upload(c.file, c.fileType, c.agent, c.context);
            case "/api/1/tags.json":
                return st.tags();
            case "/api/1/tags/set_individual":
                return st.setTag(c.get("items"), c.num("tag_id"), "true".equals(c.get("state")), c.num("channel_id"));
            case "/api/2/tags/items.json":
                return st.tagged(c.num("tag_ids[]"), (int) c.num("limit"), st.channels(c.agent, c.context));
            case "/api/1/lists.json":
                return st.lists(st.channels(c.agent, c.context));
            case "/api/1/searches/saved.json":
                return st.savedSearches();
            case "/api/1/searches/add":
                return st.addSearch(c.get("title"), c.get("query"), c.get("medium"));
            case "/api/1/searches/remove":
                return st.removeSearch(c.num("id"), c.get("value"));
            case "/api/1/searches/execute.json":
                return st.searchFacebook(c.get("query"), (int) c.num("page"), (int) c.num("limit"));
            case "/api/1/services/twitter.json":
                return twitterService(c);
            default:
                break;
        }
        if (p.startsWith("/api/1/timeline/") && p.endsWith(".json")) {
            String name = s[3].substring(0, s[3].length() - 5);
            return st.timeline(name, c.agent, st.channels(c.agent, c.context), c.get("mode"), c.num("max_date"),
                    (int) c.num("limit"));
        }
        if (p.startsWith("/api/2/message/") && s.length == 5 && s[4].endsWith(".json")) {
            return st.message(Long.parseLong(s[3]), Long.parseLong(s[4].replace(".json", "")));
        }
        if (p.startsWith("/api/2/message/") && s.length == 6 && s[5].equals("responses.json")) {
            return st.responses(Long.parseLong(s[4]));
        }
        if (p.startsWith("/api/2/message/") && s.length == 6 && s[5].equals("destroy")) {
            return st.destroy(Long.parseLong(s[4]));
        }
        if (p.startsWith("/api/1/lists/") && s.length == 5 && s[4].equals("statuses.json")) {
            return st.listStatuses(Long.parseLong(s[3]), c.get("mode"), c.num("max_date"), (int) c.num("limit"));
        }
        if (p.startsWith("/api/2/facebookers/") && s.length == 4) {
            return st.facebookUser(s[3].replace(".json", ""));
        }
        if (p.startsWith("/api/2/facebookers/") && p.endsWith("/notes/add")) {
            return st.addNote(c.num("item_id") != 0 ? c.num("item_id") : Long.parseLong(s[3]), c.get("message"), c.agent);
        }
        if (p.startsWith("/api/1/twitterers/channel/") && s.length == 7 && s[5].equals("following")) {
            return st.follow(Long.parseLong(s[4]), Long.parseLong(s[6]), !"false".equals(c.get("follow")));
        }
        if (p.startsWith("/api/1/twitterers/") && s.length == 4) {
            return st.twitterUser(s[3].replace(".json", ""));
        }
        if (p.startsWith("/api/1/twitterers/") && s.length == 5) {
            long id = Long.parseLong(s[3]);
            switch (s[4]) {
                case "following.json":
                    return st.following(id, st.channels(c.agent, c.context));
                case "conversations.json":
                    return st.conversations(id, st.channels(c.agent, c.context));
                case "messages.json":
                    return st.updatesOf(id, c.num("max"));
                case "lists.json":
                    return st.listsOf(id);
                case "notes.json":
                    return st.notesOf(id);
                default:
                    break;
            }
        }
        if (p.startsWith("/api/1/updates/") && s.length == 5 && s[4].equals("report_as_spam")) {
            return st.reportSpam(Long.parseLong(s[3]));
        }
        throw new NotFound("no such path: " + p);
    }

    private static JSONObject twitterService(Call c) throws JSONException {
        String endpoint = String.valueOf(c.get("endpoint"));
        switch (endpoint) {
            case "user":
                return state.twitterUser(c.get("screen_name"));
            case "status":
                return state.tweet(c.get("id"));
            case "search":
                return state.searchTwitter(c.get("q"), (int) c.num("count"), c.num("max_id"));
            default:
                throw new NotFound("no such endpoint: " + endpoint);
        }
    }

    /** message_counts sends workgroup_id and channel_ids as plain params; make a context of them. */
    private static JSONObject countContext(Call c) throws JSONException {
        JSONObject ctx = new JSONObject();
        if (c.num("workgroup_id") != 0) {
            ctx.put("workgroup_id", c.num("workgroup_id"));
        }
        if (c.get("channel_ids") != null) {
            ctx.put("channel_ids", new JSONArray().put(c.num("channel_ids")));
        }
        return ctx;
    }
}
