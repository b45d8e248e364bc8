/*
 * Stands in for the app's backend server: topics (from topics.json, with their plain placeholder
 * pictures topicN.jpg) with likes and replies, and "history today" (from history.json).
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import standin.StandInServer.Fail;
import standin.Store.User;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Topics {
    private static final int PAGE = 10;

    /** ReplyVO's own fields; the author's fields are added when answering. */
    static final class Reply {
        int replyId, replyUserId, replyPraise, replyTopicId;
        String replyContent = "", replyImage = "", replyVoice = "";
        long replyTime;
    }

    private final Store st;
    private final List<JsonObject> topics = new ArrayList<>();
    private final List<JsonObject> history = new ArrayList<>();
    private final Map<Integer, Set<Long>> likes = new HashMap<>();
    private final List<Reply> replies = new ArrayList<>();

    Topics(Store st) {
        this.st = st;
        DateTimeFormatter minute = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
        for (JsonElement e : load("topics.json")) {
            JsonObject t = e.getAsJsonObject();
            t.addProperty("topicTime", millis(LocalDateTime.parse(t.get("topicTime").getAsString(), minute)));
            topics.add(t);
            copyPicture(t.get("topicImage").getAsString());
        }
        for (JsonElement e : load("history.json")) {
            JsonObject h = e.getAsJsonObject();
            addHistory(LocalDate.parse(h.get("date").getAsString()), h.get("content").getAsString());
        }
    }

    void addHistory(LocalDate d, String content) {
        history.add(Store.obj("date", d.toString(), "hisTime", millis(d.atTime(12, 0)), "hisContent", content));
    }

    private static long millis(LocalDateTime t) {
        return t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** Puts the picture shipped beside this class under the topic's file name where the app fetches it. */
    private void copyPicture(String path) {
        int slash = path.lastIndexOf('/');
        try (InputStream in = StandInServer.class.getResourceAsStream(path.substring(slash + 1))) {
            if (in != null) st.save(path.substring(0, slash), path.substring(slash + 1), in.readAllBytes(), false);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonArray load(String name) {
        InputStream in = StandInServer.class.getResourceAsStream(name);
        if (in == null) return new JsonArray();
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    void register(StandInServer s) {
        s.on("/t/all", r -> Store.obj("result", true, "value", topics, "msg", ""));
        s.on("/t/getzan", r -> Store.obj("result", true, "countcount", likers(r).size()));
        s.on("/t/updatezan", this::toggleLike);
        s.on("/t/getTopState", r -> Store.obj("result", true, "value", likers(r).contains(r.num("userId")) ? 1 : 0));
        s.on("/t/CommentByTopicIdNew", this::comments);
        s.on("/ReplySevlet", this::reply);
        s.on("/t/saveRaplyOfFile", this::reply);
        s.onPrefix("/h/findHistoryToday", this::historyToday);
    }

    private Set<Long> likers(Req r) {
        return likes.computeIfAbsent((int) r.num("topicId"), k -> new HashSet<>());
    }

    private boolean exists(long topicId) {
        for (JsonObject t : topics) if (t.get("topicId").getAsLong() == topicId) return true;
        return false;
    }

    /** Likes or unlikes; vava = liked now. */
    private Object toggleLike(Req r) {
        User u = st.user(r.num("userId"));
        if (u == null || !exists(r.num("topicId"))) return Store.fail("话题不存在");
        Set<Long> set = likers(r);
        boolean liked = set.add((long) u.userId);
        if (liked) Tasks.complete(u, Tasks.DAILY_LIKE);
        else set.remove((long) u.userId);
        return Store.obj("result", true, "vava", liked);
    }

    /** One page of a topic's replies, newest first; count = all of them. */
    private Object comments(Req r) {
        List<JsonObject> all = new ArrayList<>();
        for (int i = replies.size() - 1; i >= 0; i--) {
            Reply p = replies.get(i);
            if (p.replyTopicId != r.num("topicId")) continue;
            JsonObject o = Store.GSON.toJsonTree(p).getAsJsonObject();
            User u = st.user(p.replyUserId);
            o.addProperty("userImage", u == null ? "" : u.userImage);
            o.addProperty("userSex", u == null ? 1 : u.userSex);
            o.addProperty("userName", u == null ? "" : u.userName);
            o.addProperty("userNicename", u == null ? "" : u.userNicename);
            o.addProperty("userTel", u == null ? "" : u.userTel);
            o.addProperty("friend_name", "");
            all.add(o);
        }
        int from = (int) Math.max(0, (Math.max(r.num("pages"), 1) - 1) * PAGE);
        List<JsonObject> page = from >= all.size() ? new ArrayList<>() : all.subList(from, Math.min(all.size(), from + PAGE));
        return Store.obj("result", true, "count", all.size(), "value", page, "msg", "");
    }

    /** A reply (multipart): text, images (field "<ms>.image"), voice (field "<ms>.voice"). */
    private Object reply(Req r) throws IOException {
        User u = st.user(r.num("userId"));
        if (u == null) throw new Fail(400, "用户不存在");
        if (!exists(r.num("topicId"))) throw new Fail(400, "话题不存在");
        Reply p = new Reply();
        p.replyId = st.nextId();
        p.replyUserId = u.userId;
        p.replyTopicId = (int) r.num("topicId");
        p.replyContent = r.str("replyContent");
        p.replyTime = System.currentTimeMillis();
        String dir = "uploadFiles/reply/" + p.replyId;
        List<String> images = new ArrayList<>();
        for (Req.Part f : r.files) {
            if (f.name.endsWith("voice") || f.filename.startsWith("voice")) p.replyVoice = st.save(dir, f.filename, f.data, false);
            else images.add(st.save(dir, f.filename, f.data, true));
        }
        p.replyImage = String.join(",", images);
        replies.add(p);
        Tasks.complete(u, Tasks.DAILY_REPLY);
        return Store.ok("回复成功");
    }

    /** Historical events on the month and day in the path (MM-dd), oldest first. */
    private Object historyToday(Req r) {
        if (!r.rest.matches("\\d{2}-\\d{2}")) return Store.fail("日期格式不正确");
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject h : history) {
            if (h.get("date").getAsString().endsWith("-" + r.rest)) {
                out.add(Store.obj("hisTime", h.get("hisTime"), "hisContent", h.get("hisContent")));
            }
        }
        out.sort((a, b) -> Long.compare(a.get("hisTime").getAsLong(), b.get("hisTime").getAsLong()));
        return Store.obj("result", true, "value", out, "msg", "");
    }
}
