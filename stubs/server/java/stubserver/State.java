// A stand-in for the service's server, written for this project, for tests and runs.
// State: the data in memory, seeded from stubs/server/seed.json, and every answer computed from it.
package stubserver;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class State {
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
    static final DateTimeFormatter TWITTER_DATE = DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
    static final String[] TIMELINES = {"messages", "dms", "replies", "mentions", "posts", "comments",
        "twitter_friends_timeline", "claimed_by_me", "assigned_to_me", "completed_by_me", "approval",
        "waiting_for_workgroup", "waiting_for_me", "approval_by_me", "waiting_for_other", "sent", "drafts",
        "scheduled", "archive"};
    static final long TWEET_ID_BASE = 9000000000000000L;

    private final JSONArray accounts;
    private final JSONObject org;
    private final JSONArray people;
    private final JSONArray relations;
    private final JSONArray tags;
    private final JSONArray lists;
    private final JSONArray searches;
    private final JSONObject links;
    private final List<JSONObject> messages = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private long nextId;
    private long clock;

    State(JSONObject seed) {
        try {
            accounts = seed.getJSONArray("accounts");
            org = seed.getJSONObject("organization");
            people = seed.getJSONArray("people");
            relations = seed.getJSONArray("relations");
            tags = seed.getJSONArray("tags");
            lists = seed.getJSONArray("lists");
            searches = seed.getJSONArray("searches");
            links = seed.getJSONObject("links");
            JSONArray m = seed.getJSONArray("messages");
            for (int i = 0; i < m.length(); i++) {
                messages.add(m.getJSONObject(i));
                nextId = Math.max(nextId, m.getJSONObject(i).getLong("id") + 1);
                clock = Math.max(clock, time(m.getJSONObject(i)));
            }
            JSONObject pictures = seed.getJSONObject("pictures");
            for (String name : names(pictures)) {
                JSONArray p = pictures.getJSONArray(name);
                files.put("/img/" + name, Png.solid(p.getString(0), p.getInt(1)));
            }
        } catch (JSONException e) {
            throw new IllegalStateException("bad seed", e);
        }
    }

    // ---- small helpers ----

    static JSONObject obj(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                o.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    static List<JSONObject> items(JSONArray a) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            out.add(a.optJSONObject(i));
        }
        return out;
    }

    static List<String> names(JSONObject o) {
        List<String> out = new ArrayList<>();
        JSONArray n = o.names();
        for (int i = 0; n != null && i < n.length(); i++) {
            out.add(n.optString(i));
        }
        return out;
    }

    static JSONObject copy(JSONObject o) throws JSONException {
        return new JSONObject(o.toString());
    }

    static JSONObject data(Object value) {
        return obj("data", value);
    }

    static JSONArray array(List<JSONObject> list) {
        JSONArray a = new JSONArray();
        list.forEach(a::put);
        return a;
    }

    static long time(JSONObject m) {
        String d = m.optString("display_date", m.optString("created_at"));
        return d.isEmpty() ? 0 : ZonedDateTime.parse(d, DATE).toInstant().toEpochMilli();
    }

    static String date(long millis) {
        return DATE.format(Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC));
    }

    /** The current time to the second, always later than any date handed out before. */
    private String now() {
        clock = Math.max(System.currentTimeMillis() / 1000 * 1000, clock + 1000);
        return date(clock);
    }

    private static boolean matches(String text, String query) {
        String t = text.toLowerCase(Locale.ROOT);
        for (String word : query.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
            if (!t.contains(word)) {
                return false;
            }
        }
        return true;
    }

    byte[] file(String path) {
        return files.get(path);
    }

    // ---- organization, people and channels ----

    Integer signIn(String email, String password) {
        for (JSONObject a : items(accounts)) {
            if (a.optString("email").equalsIgnoreCase(String.valueOf(email)) && a.optString("password").equals(password)) {
                return a.optInt("agent_id");
            }
        }
        return null;
    }

    private JSONObject membershipOf(int agent) {
        for (JSONObject m : items(org.optJSONArray("memberships"))) {
            if (m.optInt("agent_id") == agent) {
                return m;
            }
        }
        throw new StubServer.NotFound("no membership for agent " + agent);
    }

    private JSONObject membership(long id) {
        for (JSONObject m : items(org.optJSONArray("memberships"))) {
            if (m.optLong("id") == id) {
                return m;
            }
        }
        return null;
    }

    private int mine(int agent) {
        return membershipOf(agent).optInt("id");
    }

    private List<JSONObject> workgroups(int agent) {
        List<JSONObject> out = new ArrayList<>();
        int me = mine(agent);
        for (JSONObject w : items(org.optJSONArray("workgroups"))) {
            if (items(w.optJSONArray("members")).stream().anyMatch(m -> m.optInt("membership_id") == me)) {
                out.add(w);
            }
        }
        return out;
    }

    private JSONObject channel(long id) {
        for (JSONObject w : items(org.optJSONArray("workgroups"))) {
            for (JSONObject c : items(w.optJSONArray("channels"))) {
                if (c.optLong("id") == id) {
                    return c;
                }
            }
        }
        return null;
    }

    /** The channel ids a request is about: the context's, within the agent's workgroups. */
    Set<Long> channels(int agent, JSONObject ctx) {
        List<JSONObject> groups = workgroups(agent);
        long wanted = ctx == null ? 0 : ctx.optLong("workgroup_id");
        boolean known = groups.stream().anyMatch(w -> w.optLong("id") == wanted);
        Set<Long> out = new LinkedHashSet<>();
        for (JSONObject w : groups) {
            if (!known || w.optLong("id") == wanted) {
                items(w.optJSONArray("channels")).forEach(c -> out.add(c.optLong("id")));
            }
        }
        JSONArray ids = ctx == null ? null : ctx.optJSONArray("channel_ids");
        if (ids != null) {
            Set<Long> only = new LinkedHashSet<>();
            for (int i = 0; i < ids.length(); i++) {
                only.add(ids.optLong(i));
            }
            out.retainAll(only);
        }
        return out;
    }

    private JSONObject person(long id) {
        for (JSONObject p : items(people)) {
            if (p.optLong("id") == id) {
                return p;
            }
        }
        return null;
    }

    private JSONObject person(String idOrName, String medium) {
        for (JSONObject p : items(people)) {
            if (p.optString("medium").equals(medium) && (p.optString("id").equals(idOrName)
                    || p.optString("screen_name", p.optString("screenname")).equalsIgnoreCase(idOrName))) {
                return p;
            }
        }
        throw new StubServer.NotFound("no such " + medium + " user: " + idOrName);
    }

    JSONObject universe(int agent) throws JSONException {
        JSONObject o = copy(org);
        o.put("workgroups", array(workgroups(agent)));
        return obj("context", obj("agent_id", agent), "data", new JSONArray().put(o));
    }

    // ---- messages as answered ----

    private JSONObject find(long id) {
        for (JSONObject m : messages) {
            if (m.optLong("id") == id || m.optString("tweet_id_str").equals(String.valueOf(id))) {
                return m;
            }
        }
        return null;
    }

    private JSONObject need(long id) {
        JSONObject m = find(id);
        if (m == null) {
            throw new StubServer.NotFound("no such message: " + id);
        }
        return m;
    }

    private static JSONObject twitterUser(JSONObject p) {
        return obj("id", p.optLong("id"), "name", p.optString("name"), "screen_name", p.optString("screen_name"),
                "profile_image_url", p.optString("profile_image_url"), "large_image_url", p.optString("large_image_url"));
    }

    private static JSONObject facebookUser(JSONObject p) {
        return obj("id", p.optLong("id"), "name", p.optString("name"), "image_url", p.optString("image_url"),
                "large_image_url", p.optString("large_image_url"));
    }

    private boolean published(JSONObject m) {
        return m.optString("box").matches("inbox|public|sent");
    }

    /** A tweet anyone may see: published, on Twitter, and no direct message. */
    private boolean publicTweet(JSONObject m) {
        return published(m) && m.optString("medium").equals("twitter") && m.optInt("message_type") != 3;
    }

    private List<JSONObject> responsesTo(JSONObject m) {
        String tweet = m.optString("tweet_id_str");
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject r : messages) {
            if (published(r) && (r.optLong("reply_to_row_id") == m.optLong("id")
                    || !tweet.isEmpty() && tweet.equals(r.optString("in_reply_to_status_id_str")))) {
                out.add(r);
            }
        }
        return out;
    }

    /** A message as the app reads it: the sender, tags, counts and channel filled in. */
    JSONObject out(JSONObject m) throws JSONException {
        JSONObject o = copy(m);
        o.remove("box");
        o.remove("sender");
        o.remove("to");
        if (m.optString("box").equals("approval")) {
            o.put("medium", "approval_message");
        }
        JSONObject from = person(m.optLong("sender"));
        if (from != null) {
            o.put(from.optString("medium").equals("facebook") ? "from" : "user",
                    from.optString("medium").equals("facebook") ? facebookUser(from) : twitterUser(from));
        }
        JSONObject to = person(m.optLong("to"));
        if (to != null) {
            o.put("to_twitterer", twitterUser(to));
        }
        JSONArray tagObjects = new JSONArray();
        JSONArray ids = m.optJSONArray("tags");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            for (JSONObject t : items(tags)) {
                if (t.optLong("id") == ids.optLong(i)) {
                    tagObjects.put(t);
                }
            }
        }
        o.put("tags", tagObjects);
        o.put("response_count", responsesTo(m).size());
        JSONObject ch = channel(m.optLong("channel_id"));
        if (ch != null) {
            o.put("channel_username", ch.optString("username"));
        }
        return o;
    }

    /** Twitter's own shape of a tweet, for the Twitter service paths. */
    private JSONObject status(JSONObject m) throws JSONException {
        JSONObject from = person(m.optLong("sender"));
        JSONObject ch = channel(m.optLong("channel_id"));
        JSONObject user = from != null ? twitterUser(from) : obj("id", m.optLong("channel_id"),
                "name", ch == null ? "" : ch.optString("username"), "screen_name", ch == null ? "" : ch.optString("username"),
                "profile_image_url", ch == null ? "" : ch.optString("image_url"));
        String tweet = m.optString("tweet_id_str");
        JSONObject s = obj("id", Long.parseLong(tweet), "id_str", tweet, "tweet_id_str", tweet, "medium", "twitter",
                "text", m.optString("message"), "user", user,
                "created_at", TWITTER_DATE.format(Instant.ofEpochMilli(time(m)).atZone(ZoneOffset.UTC)),
                "retweet_count", retweetsOf(tweet).size());
        for (String key : new String[] {"in_reply_to_status_id_str", "in_reply_to_screen_name"}) {
            if (m.has(key)) {
                s.put(key, m.getString(key));
            }
        }
        return s;
    }

    private static final Comparator<JSONObject> NEWEST_FIRST =
            Comparator.comparingLong(State::time).thenComparingLong(m -> m.optLong("id")).reversed();

    private List<JSONObject> select(Predicate<JSONObject> test) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject m : messages) {
            if (test.test(m)) {
                out.add(m);
            }
        }
        out.sort(NEWEST_FIRST);
        return out;
    }

    /** One page, newest first; "older" pages hold the messages at or before maxDate (the anchor first). */
    private JSONObject page(List<JSONObject> list, String mode, long maxDate, int limit) throws JSONException {
        JSONArray a = new JSONArray();
        for (JSONObject m : list) {
            if ("older".equals(mode) && maxDate > 0 && time(m) > maxDate) {
                continue;
            }
            if (limit > 0 && a.length() >= limit) {
                break;
            }
            a.put(out(m));
        }
        return data(a);
    }

    private JSONArray outAll(List<JSONObject> list) throws JSONException {
        JSONArray a = new JSONArray();
        for (JSONObject m : list) {
            a.put(out(m));
        }
        return a;
    }

    // ---- timelines ----

    private boolean spam(JSONObject m) {
        JSONObject from = person(m.optLong("sender"));
        return m.optBoolean("spam") || from != null && from.optBoolean("spam");
    }

    private boolean followed(long personId, Set<Long> chans) {
        for (JSONObject r : items(relations)) {
            if (r.optLong("person_id") == personId && chans.contains(r.optLong("channel_id")) && r.optBoolean("following")) {
                return true;
            }
        }
        return false;
    }

    /** A message with no channel belongs to the workgroup it was written in: true when chans are of it. */
    private boolean inWorkgroup(JSONObject m, Set<Long> chans) {
        for (JSONObject w : items(org.optJSONArray("workgroups"))) {
            if (!m.has("channel_id") && w.optLong("id") == m.optLong("workgroup_id")
                    && items(w.optJSONArray("channels")).stream().anyMatch(c -> chans.contains(c.optLong("id")))) {
                return true;
            }
        }
        return false;
    }

    private boolean on(String timeline, JSONObject m, int agent, Set<Long> chans) {
        String box = m.optString("box");
        if (timeline.equals("twitter_friends_timeline")) {
            return m.optString("medium").equals("twitter") && m.optInt("message_type") != 3 && !m.optBoolean("is_closed")
                    && (box.equals("public") || box.equals("inbox") && chans.contains(m.optLong("channel_id")))
                    && followed(m.optLong("sender"), chans);
        }
        if (!chans.contains(m.optLong("channel_id")) && !(box.equals("draft") && inWorkgroup(m, chans))) {
            return false;
        }
        boolean inbox = box.equals("inbox") && !m.optBoolean("is_closed") && !spam(m);
        int type = m.optInt("message_type");
        JSONArray acts = m.optJSONArray("item_assignments");
        JSONObject last = acts == null || acts.length() == 0 ? new JSONObject() : acts.optJSONObject(acts.length() - 1);
        boolean assigned = last.optString("type").equals("ItemAssignment") && last.optInt("assigned_to_id") == mine(agent);
        JSONArray approvals = m.optJSONArray("item_approvals");
        JSONObject approval = approvals == null || approvals.length() == 0 ? new JSONObject()
                : approvals.optJSONObject(approvals.length() - 1);
        boolean waiting = box.equals("approval");
        long approver = approval.optLong("approver_agent_id");
        switch (timeline) {
            case "messages":
                return inbox;
            case "dms":
                return inbox && type == 3;
            case "replies":
                return inbox && type == 2;
            case "mentions":
                JSONObject ch = channel(m.optLong("channel_id"));
                return inbox && m.optString("medium").equals("twitter") && ch != null
                        && m.optString("message").toLowerCase(Locale.ROOT).contains("@" + ch.optString("username").toLowerCase(Locale.ROOT));
            case "posts":
                return inbox && m.optString("post_type").equals("post");
            case "comments":
                return inbox && m.optString("post_type").equals("comment");
            case "claimed_by_me":
                return assigned && last.optInt("assigned_by_id") == mine(agent);
            case "assigned_to_me":
                return assigned;
            case "completed_by_me":
                return last.optString("type").equals("ItemCompletion") && last.optInt("assigned_by_id") == mine(agent);
            case "approval":
                return waiting;
            case "waiting_for_workgroup":
                return waiting && approver == 0;
            case "waiting_for_me":
                return waiting && approver == agent;
            case "approval_by_me":
                return waiting && approval.optLong("created_by_agent_id") == agent;
            case "waiting_for_other":
                return waiting && approver != 0 && approver != agent;
            case "sent":
                return box.equals("sent");
            case "drafts":
                return box.equals("draft");
            case "scheduled":
                return box.equals("scheduled");
            case "archive":
                return m.optBoolean("is_closed");
            default:
                throw new StubServer.NotFound("no such timeline: " + timeline);
        }
    }

    JSONObject timeline(String name, int agent, Set<Long> chans, String mode, long maxDate, int limit) throws JSONException {
        return page(select(m -> on(name, m, agent, chans)), mode, maxDate, limit > 0 ? limit : 20);
    }

    JSONObject counts(int agent, Set<Long> chans) throws JSONException {
        JSONObject counts = new JSONObject();
        for (String t : TIMELINES) {
            counts.put(t, select(m -> on(t, m, agent, chans)).size());
        }
        return data(counts);
    }

    private List<JSONObject> retweetsOf(String tweet) {
        return select(m -> published(m) && m.optString("retweet_of_tweet_id_str").equals(tweet));
    }

    JSONObject retweets(String tweet) throws JSONException {
        return data(outAll(retweetsOf(String.valueOf(tweet))));
    }

    // ---- one message ----

    JSONObject message(long channelId, long id) throws JSONException {
        JSONObject m = need(id);
        if (channelId != 0 && m.optLong("channel_id") != channelId) {
            throw new StubServer.NotFound("message " + id + " is not on channel " + channelId);
        }
        return data(out(m));
    }

    JSONObject responses(long id) throws JSONException {
        List<JSONObject> list = responsesTo(need(id));
        list.sort(NEWEST_FIRST.reversed());
        return data(outAll(list));
    }

    JSONObject tweet(String id) throws JSONException {
        for (JSONObject m : messages) {
            if (m.optString("tweet_id_str").equals(id) && published(m)) {
                return status(m);
            }
        }
        throw new StubServer.NotFound("no such tweet: " + id);
    }

    JSONObject remove(long id, String box) {
        JSONObject m = need(id);
        if (!m.optString("box").equals(box)) {
            throw new StubServer.NotFound("message " + id + " is no " + box);
        }
        messages.remove(m);
        return data(obj("id", id));
    }

    JSONObject destroy(long id) {
        messages.remove(need(id));
        return data(obj("id", id));
    }

    private List<JSONObject> pairs(String atomPairs) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = new JSONArray(String.valueOf(atomPairs));
        for (int i = 0; i < a.length(); i++) {
            out.add(need(a.getJSONArray(i).getLong(1)));
        }
        return out;
    }

    private JSONObject updated(List<JSONObject> list) throws JSONException {
        return data(obj("items", outAll(list)));
    }

    JSONObject archive(String atomPairs, boolean closed) throws JSONException {
        List<JSONObject> list = pairs(atomPairs);
        for (JSONObject m : list) {
            m.put("is_closed", closed);
        }
        return updated(list);
    }

    private void activity(JSONObject m, String type, long to, int agent) throws JSONException {
        if (!m.has("item_assignments")) {
            m.put("item_assignments", new JSONArray());
        }
        m.getJSONArray("item_assignments").put(obj("id", nextId++, "type", type, "assigned_to_id", to,
                "assigned_by_id", mine(agent), "created_at", now()));
    }

    JSONObject complete(String atomPairs, int agent) throws JSONException {
        List<JSONObject> list = pairs(atomPairs);
        for (JSONObject m : list) {
            activity(m, "ItemCompletion", mine(agent), agent);
        }
        return updated(list);
    }

    /** Assigns to a membership id and keeps the note. */
    JSONObject assign(long id, long to, String note, int agent) throws JSONException {
        JSONObject m = need(id);
        JSONObject member = membership(to);
        if (member == null) {
            throw new StubServer.NotFound("no such membership: " + to);
        }
        activity(m, "ItemAssignment", member.getLong("id"), agent);
        if (note != null && !note.isEmpty()) {
            if (!m.has("item_notes")) {
                m.put("item_notes", new JSONArray());
            }
            m.getJSONArray("item_notes").put(obj("id", nextId++, "organization_membership_id", mine(agent),
                    "message", note, "created_at", now()));
        }
        return updated(List.of(m));
    }

    JSONObject reportSpam(long id) throws JSONException {
        JSONObject m = need(id);
        m.put("spam", true);
        JSONObject from = person(m.optLong("sender"));
        if (from != null) {
            from.put("spam", true);
        }
        return data(out(m));
    }

    // ---- writing: post, schedule, drafts, approvals ----

    /**
     * Every path that publishes, schedules, drafts or submits for approval. kind is the path after
     * "api/2/message/" or "api/2/messages/", e.g. "post", "draft/create", "approval/approve".
     * An id naming a draft or an approval message turns that message into the result. The answer's
     * deltas hold the message replied to, when there is one, and then the new message.
     */
    JSONObject send(String kind, Map<String, String> p, int agent) throws JSONException {
        long id = p.containsKey("id") ? Long.parseLong(p.get("id")) : 0;
        JSONObject m = id == 0 ? null : find(id);
        if (m != null && !m.optString("box").matches("draft|approval")) {
            m = null;
        }
        if (m == null && kind.matches("approval/(approve|approve_schedule|update)|draft/send")) {
            throw new StubServer.NotFound("no draft or approval message " + id);
        }
        if (m == null) {
            m = obj("id", nextId++, "organization_membership_id", mine(agent));
            messages.add(m);
        }
        String medium = p.containsKey("update[facebook][message_type]") ? "facebook" : "twitter";
        String k = "update[" + medium + "][";
        if (p.containsKey("channels[]")) {
            m.put("channel_id", Long.parseLong(p.get("channels[]")));
        }
        if (!m.has("channel_id") && p.containsKey("context")) {
            m.put("workgroup_id", new JSONObject(p.get("context")).optLong("workgroup_id"));
        }
        JSONObject ch = channel(m.optLong("channel_id"));
        m.put("medium", ch != null ? ch.optString("medium") : medium);
        if (p.containsKey(k + "message_type]")) {
            m.put("message_type", Integer.parseInt(p.get(k + "message_type]")));
        }
        if (p.containsKey(k + "message]")) {
            m.put("message", p.get(k + "message]"));
        }
        // "d <name> " to a known Twitter person makes a direct message to that person
        java.util.regex.Matcher dm = java.util.regex.Pattern.compile("(?s)d (\\w+) .*").matcher(m.optString("message"));
        for (JSONObject who : items(people)) {
            if (dm.matches() && m.optString("medium").equals("twitter") && who.optString("screen_name").equalsIgnoreCase(dm.group(1))) {
                m.put("message_type", 3);
                m.put("to", who.getLong("id"));
            }
        }
        if (p.containsKey(k + "lat]")) {
            m.put("lat", Double.parseDouble(p.get(k + "lat]")));
            m.put("long", Double.parseDouble(p.get(k + "long]")));
        }
        if (p.containsKey(k + "attachment][url]")) {
            String a = k + "attachment][";
            m.put("twitter", obj("attachment", obj("id", Long.parseLong(p.get(a + "id]")),
                    "workgroup_id", Long.parseLong(p.get(a + "workgroup_id]")),
                    "organization_member_id", Long.parseLong(p.get(a + "organization_member_id]")),
                    "url", p.get(a + "url]"), "thumbnail", p.get(a + "thumbnail]"))));
        }
        JSONObject att = m.optJSONObject("twitter") == null ? null : m.optJSONObject("twitter").optJSONObject("attachment");
        if (att != null) {
            m.put("message", m.optString("message").replace("cotweet_image_placeholder", att.optString("url")));
        }
        String replyTo = p.get(k + "in_response_to_tweet_id_str]");
        if (replyTo != null) {
            m.put(m.optInt("message_type") == 4 ? "retweet_of_tweet_id_str" : "in_reply_to_status_id_str", replyTo);
        }
        JSONObject original = m.has("retweet_of_tweet_id_str") ? find(Long.parseLong(replyTo)) : null;
        if (original != null && m.optString("message").isEmpty()) {
            m.put("message", "RT @" + status(original).getJSONObject("user").optString("screen_name") + ": "
                    + original.optString("message"));
        }
        long actedOn = Long.parseLong(p.getOrDefault(k + "in_response_to_update_id]",
                p.getOrDefault(k + "in_response_to_post_id]", "0")));
        if (actedOn != 0) {
            m.put("reply_to_row_id", actedOn);
        }
        if (p.containsKey(k + "in_response_to_screen_name]")) {
            m.put("in_reply_to_screen_name", p.get(k + "in_response_to_screen_name]"));
        }
        if (p.containsKey(k + "message_recipient_id]") && m.optInt("message_type") == 3) {
            m.put("to", Long.parseLong(p.get(k + "message_recipient_id]")));
        }
        if (p.containsKey(k + "post_id]")) {
            m.put("post_type", "comment");
            m.put("medium_id", p.get(k + "post_id]") + "_" + m.getLong("id"));
            for (JSONObject post : messages) {
                if (post.optString("medium_id").equals(p.get(k + "post_id]"))) {
                    m.put("reply_to_row_id", post.getLong("id"));
                }
            }
        } else if (m.optString("medium").equals("facebook")) {
            m.put("post_type", "post");
            m.put("medium_id", m.optLong("channel_id") + "_" + m.getLong("id"));
        } else if (!m.has("tweet_id_str")) {
            m.put("tweet_id_str", String.valueOf(TWEET_ID_BASE + m.getLong("id")));
        }
        m.put("created_at", now());
        m.remove("deliver_at");
        if (p.containsKey("deliver_at")) {
            m.put("deliver_at", date(Long.parseLong(p.get("deliver_at"))));
        }
        switch (kind) {
            case "draft/create":
                m.put("box", "draft");
                break;
            case "approval/submit":
            case "approval/update":
                m.put("box", "approval");
                long approver = Math.max(0, Long.parseLong(p.getOrDefault("assigned_to_id", "0")));
                if (!m.has("item_approvals")) {
                    m.put("item_approvals", new JSONArray());
                }
                m.getJSONArray("item_approvals").put(obj("id", nextId++, "approver_agent_id", approver,
                        "approver", approver == 0 ? "Workgroup" : membershipOf((int) approver).optString("display_name"),
                        "created_by_agent_id", agent, "created_by", membershipOf(agent).optString("display_name"),
                        "created_at", m.getString("created_at")));
                break;
            case "schedule":
            case "approval/approve_schedule":
                m.put("box", "scheduled");
                break;
            default:
                m.put("box", "sent");
                break;
        }
        JSONArray deltas = new JSONArray();
        JSONObject parent = actedOn == 0 ? null : find(actedOn);
        if (parent != null) {
            deltas.put(out(parent));
        }
        deltas.put(out(m));
        return obj("deltas", deltas);
    }

    JSONObject upload(byte[] bytes, String type, int agent, JSONObject ctx) throws JSONException {
        if (bytes == null || bytes.length == 0 || ctx == null) {
            throw new IllegalArgumentException("no media or no context part");
        }
        long workgroup = ctx.getLong("workgroup_id");
        long id = nextId++;
        String ext = String.valueOf(type).contains("png") ? ".png" : ".jpg";
        files.put("/media/" + id + ext, bytes);
        files.put("/media/" + id + "_thumb" + ext, bytes);
        return data(obj("id", id, "workgroup_id", workgroup, "organization_membership_id", mine(agent),
                "url", "/media/" + id + ext, "thumbnail", "/media/" + id + "_thumb" + ext));
    }

    // ---- tags, lists, saved searches, search ----

    JSONObject tags() {
        return data(tags);
    }

    /** items is a JSON array of items, or one item object; each names a message by id or origin id. */
    JSONObject setTag(String itemsText, long tagId, boolean state, long channelId) throws JSONException {
        if (items(tags).stream().noneMatch(t -> t.optLong("id") == tagId)) {
            throw new StubServer.NotFound("no such tag: " + tagId);
        }
        Object parsed = new JSONTokener(String.valueOf(itemsText)).nextValue();
        JSONArray list = parsed instanceof JSONArray ? (JSONArray) parsed : new JSONArray().put(parsed);
        List<JSONObject> changed = new ArrayList<>();
        for (JSONObject item : items(list)) {
            JSONObject m = item.optLong("id") > 0 ? find(item.optLong("id")) : null;
            String origin = item.optString("tweet_id_str", item.optString("medium_id"));
            for (int i = 0; m == null && i < messages.size(); i++) {
                JSONObject c = messages.get(i);
                if (!origin.isEmpty() && (origin.equals(c.optString("tweet_id_str")) || origin.equals(c.optString("medium_id")))) {
                    m = c;
                }
            }
            if (m == null) {
                throw new StubServer.NotFound("no such message: " + item);
            }
            JSONArray now = new JSONArray();
            JSONArray had = m.optJSONArray("tags");
            for (int i = 0; had != null && i < had.length(); i++) {
                if (had.optLong(i) != tagId) {
                    now.put(had.optLong(i));
                }
            }
            if (state) {
                now.put(tagId);
            }
            m.put("tags", now);
            changed.add(m);
        }
        return updated(changed);
    }

    JSONObject tagged(long tagId, int limit, Set<Long> chans) throws JSONException {
        return page(select(m -> contains(m.optJSONArray("tags"), tagId)
                && (chans.contains(m.optLong("channel_id")) || !m.has("channel_id"))), null, 0, limit);
    }

    private JSONObject listJson(JSONObject l) {
        return obj("id", l.optLong("id"), "name", l.optString("name"), "creator", l.optString("creator"),
                "path", "/api/1/lists/" + l.optLong("id"), "member_count", l.optJSONArray("members").length());
    }

    JSONObject lists(Set<Long> chans) throws JSONException {
        JSONObject groups = new JSONObject();
        for (JSONObject l : items(lists)) {
            if (!chans.contains(l.optLong("channel_id"))) {
                continue;
            }
            if (!groups.has(l.optString("group"))) {
                groups.put(l.optString("group"), new JSONArray());
            }
            groups.getJSONArray(l.optString("group")).put(listJson(l));
        }
        return data(groups);
    }

    private static boolean contains(JSONArray a, long value) {
        for (int i = 0; a != null && i < a.length(); i++) {
            if (a.optLong(i) == value) {
                return true;
            }
        }
        return false;
    }

    JSONObject listStatuses(long id, String mode, long maxDate, int limit) throws JSONException {
        for (JSONObject l : items(lists)) {
            if (l.optLong("id") == id) {
                JSONArray members = l.optJSONArray("members");
                return page(select(m -> publicTweet(m) && contains(members, m.optLong("sender"))), mode, maxDate,
                        limit > 0 ? limit : 20);
            }
        }
        throw new StubServer.NotFound("no such list: " + id);
    }

    JSONObject listsOf(long person) {
        JSONArray a = new JSONArray();
        for (JSONObject l : items(lists)) {
            if (contains(l.optJSONArray("members"), person)) {
                a.put(listJson(l));
            }
        }
        return data(a);
    }

    JSONObject savedSearches() {
        JSONArray a = new JSONArray();
        for (JSONObject s : items(searches)) {
            a.put(obj("id", s.optLong("id"), "saved_search", s));
        }
        return data(a);
    }

    JSONObject addSearch(String title, String query, String medium) {
        String text = query != null ? query : title;
        if (text == null || text.isEmpty()) {
            throw new IllegalArgumentException("no query");
        }
        JSONObject s = obj("id", nextId++, "name", title != null ? title : text, "text", text,
                "medium", "facebook".equals(medium) ? "facebook" : "twitter");
        searches.put(s);
        return data(obj("id", s.optLong("id"), "saved_search", s));
    }

    JSONObject removeSearch(long id, String value) {
        for (int i = 0; i < searches.length(); i++) {
            JSONObject s = searches.optJSONObject(i);
            if (id > 0 ? s.optLong("id") == id : s.optString("text").equalsIgnoreCase(String.valueOf(value))) {
                searches.remove(i);
                return data(obj("id", s.optLong("id")));
            }
        }
        throw new StubServer.NotFound("no such saved search");
    }

    /**
     * Answers with a statuses array only, without the search_metadata object that Twitter's v1.1
     * search adds. A missing or zero count gives 10 results here, where Twitter's default is 15.
     */
    JSONObject searchTwitter(String q, int count, long maxId) throws JSONException {
        List<JSONObject> found = select(m -> publicTweet(m) && matches(m.optString("message"), String.valueOf(q)));
        found.sort(Comparator.comparingLong((JSONObject m) -> Long.parseLong(m.optString("tweet_id_str"))).reversed());
        JSONArray a = new JSONArray();
        for (JSONObject m : found) {
            if ((maxId <= 0 || Long.parseLong(m.optString("tweet_id_str")) <= maxId) && a.length() < (count > 0 ? count : 10)) {
                a.put(status(m));
            }
        }
        return obj("statuses", a);
    }

    JSONObject searchFacebook(String q, int page, int limit) throws JSONException {
        List<JSONObject> found = select(m -> published(m) && m.optString("medium").equals("facebook")
                && matches(m.optString("message"), String.valueOf(q)));
        int size = limit > 0 ? limit : 20;
        int from = Math.min(found.size(), (Math.max(page, 1) - 1) * size);
        return data(outAll(found.subList(from, Math.min(found.size(), from + size))));
    }

    // ---- people ----

    JSONObject twitterUser(String idOrName) throws JSONException {
        for (JSONObject w : items(org.optJSONArray("workgroups"))) {
            for (JSONObject ch : items(w.optJSONArray("channels"))) {
                if (ch.optString("medium").equals("twitter") && ch.optString("username").equalsIgnoreCase(String.valueOf(idOrName))) {
                    return channelUser(ch);
                }
            }
        }
        JSONObject p = person(String.valueOf(idOrName), "twitter");
        JSONObject o = copy(p);
        o.remove("notes");
        o.remove("medium");
        o.put("listed_count", listsOf(p.optLong("id")).getJSONArray("data").length());
        o.put("statuses_count", select(m -> m.optLong("sender") == p.optLong("id")).size());
        return o;
    }

    /** A Twitter channel's own account, as Twitter describes it: mentions of the channel link to it. */
    private JSONObject channelUser(JSONObject ch) {
        long id = ch.optLong("id");
        return obj("id", id, "name", ch.optString("username"), "screen_name", ch.optString("username"),
                "profile_image_url", ch.optString("image_url"),
                "friends_count", items(relations).stream().filter(r -> r.optLong("channel_id") == id && r.optBoolean("following")).count(),
                "followers_count", items(relations).stream().filter(r -> r.optLong("channel_id") == id && r.optBoolean("follower")).count(),
                "statuses_count", select(m -> m.optString("box").equals("sent") && m.optLong("channel_id") == id).size());
    }

    JSONObject facebookUser(String idOrName) throws JSONException {
        JSONObject o = copy(person(idOrName, "facebook"));
        o.remove("notes");
        return o;
    }

    private JSONObject relation(long channelId, long personId) throws JSONException {
        for (JSONObject r : items(relations)) {
            if (r.optLong("channel_id") == channelId && r.optLong("person_id") == personId) {
                return r;
            }
        }
        JSONObject r = obj("channel_id", channelId, "person_id", personId, "following", false, "follower", false);
        relations.put(r);
        return r;
    }

    private JSONObject relationJson(JSONObject ch, long personId) throws JSONException {
        JSONObject r = relation(ch.optLong("id"), personId);
        return obj("id", personId, "medium", "twitter", "channel_id", ch.optLong("id"),
                "channel_username", ch.optString("username"), "following", r.optBoolean("following"),
                "follower", r.optBoolean("follower"));
    }

    JSONObject following(long personId, Set<Long> chans) throws JSONException {
        person(String.valueOf(personId), "twitter");
        JSONArray a = new JSONArray();
        for (long id : chans) {
            JSONObject ch = channel(id);
            if (ch.optString("medium").equals("twitter")) {
                a.put(relationJson(ch, personId));
            }
        }
        return data(a);
    }

    JSONObject follow(long channelId, long personId, boolean on) throws JSONException {
        JSONObject ch = channel(channelId);
        if (ch == null || !ch.optString("medium").equals("twitter")) {
            throw new StubServer.NotFound("no such Twitter channel: " + channelId);
        }
        person(String.valueOf(personId), "twitter");
        relation(channelId, personId).put("following", on);
        return data(relationJson(ch, personId));
    }

    JSONObject conversations(long personId, Set<Long> chans) throws JSONException {
        JSONObject p = person(String.valueOf(personId), "twitter");
        List<JSONObject> theirs = select(m -> m.optLong("sender") == personId);
        return data(outAll(select(m -> published(m)
                && (chans.contains(m.optLong("channel_id")) || !m.has("channel_id"))
                && (m.optLong("sender") == personId || m.optLong("to") == personId
                    || m.optString("in_reply_to_screen_name").equalsIgnoreCase(p.optString("screen_name"))
                    || theirs.stream().anyMatch(t -> t.optLong("id") == m.optLong("reply_to_row_id"))))));
    }

    JSONObject updatesOf(long personId, long max) throws JSONException {
        person(String.valueOf(personId), "twitter");
        return page(select(m -> publicTweet(m) && m.optLong("sender") == personId
                && (max == 0 || Long.parseLong(m.optString("tweet_id_str")) <= max)),
                null, 0, 20);
    }

    JSONObject notesOf(long personId) throws JSONException {
        JSONObject p = person(personId);
        if (p == null) {
            throw new StubServer.NotFound("no such person: " + personId);
        }
        return data(p.has("notes") ? p.getJSONArray("notes") : new JSONArray());
    }

    JSONObject addNote(long personId, String text, int agent) throws JSONException {
        JSONObject p = person(personId);
        if (p == null || text == null) {
            throw new StubServer.NotFound("no such person, or no note: " + personId);
        }
        JSONObject note = obj("id", nextId++, "item_id", personId, "item_type", "Twitterer", "message", text,
                "organization_membership_id", mine(agent), "created_at", now());
        if (!p.has("notes")) {
            p.put("notes", new JSONArray());
        }
        p.getJSONArray("notes").put(note);
        return data(note);
    }

    // ---- URL shortener ----

    JSONObject shorten(String longUrl, String prefix) throws JSONException {
        if (longUrl == null || longUrl.isEmpty()) {
            throw new IllegalArgumentException("no longUrl");
        }
        String code = null;
        for (String c : names(links)) {
            if (links.getString(c).equals(longUrl)) {
                code = c;
            }
        }
        for (int n = links.length() + 1; code == null; n++) {
            code = links.has("s" + Integer.toString(n, 36)) ? null : "s" + Integer.toString(n, 36);
        }
        links.put(code, longUrl);
        return obj("errorCode", 0, "errorMessage", "",
                "results", obj(longUrl, obj("hash", code, "userHash", code, "shortUrl", prefix + code)));
    }

    JSONObject expand(String shortUrl) throws JSONException {
        String code = String.valueOf(shortUrl).replaceAll(".*/", "");
        if (!links.has(code)) {
            throw new StubServer.NotFound("no such short link: " + shortUrl);
        }
        return obj("errorCode", 0, "errorMessage", "", "results", obj(code, obj("longUrl", links.getString(code))));
    }

    String longUrl(String code) {
        return links.optString(code, null);
    }
}
