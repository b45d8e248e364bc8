/*
 * Stands in for the app's backend server: the server's whole state, kept in memory, plus the
 * JSON shapes (VO field names) the app reads. Every access happens under the lock on this object
 * (StandInServer runs each handler synchronized on it).
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Store {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final String DEFAULT_GROUP = "我的好友";

    /** A user; the non-transient fields are exactly UserVO's JSON keys. */
    static final class User {
        int userId;
        String userTel = "", userName = "", userNicename = "", userImage = "", userSign = "", userEmail = "";
        int userSex = 1, userIsCert, userLvl = 1, userExp, userPower;
        transient String pwd = "", regTime = "", thirdUid = "";
        transient Ext ext = new Ext();
        /** Task id to the time (ms) it was last completed. */
        transient Map<Integer, Long> tasksDone = new HashMap<>();

        String display() {
            return !userNicename.isEmpty() ? userNicename : !userName.isEmpty() ? userName : userTel;
        }
    }

    /** UserExtendsVO. */
    static final class Ext {
        Integer userExtHideSelf = 0, userExtStrangerMsg = 0, userExtFriendData = 0, userExtStrangerData = 0,
                userExtBirthdayType = 0;
        String userExtBirthday = "", userExtLunarBirthday = "", userExtRealName = "", userExtRealIdCard = "";
    }

    /** FriendGroupVO without its friendList. */
    static final class Group {
        int groupId, groupUserid;
        String groupName;
    }

    /** One direction of a friendship: userId (owner) lists friendId. */
    static final class Friendship {
        int fId, friendId, userId, groupId;
        String friendContent = "";
    }

    static final class FriendRequest {
        int userId, targetUserId, enable;
        String userName, targetUserName, content;
        long time;
    }

    /** A letter; the non-transient fields carry MessageVO's JSON keys, the rest is computed. */
    static final class Letter {
        long msgId, receiveUserid, sendUserid, sendTime, createTime;
        String receivePhone = "", salutation = "", signature = "", content = "", image = "", video = "", voice = "",
                music = "", musicArtist = "", musicTitle = "";
        int musicDuration;
        Integer mood;
        transient boolean checked, cancelled, deletedBySender, deletedByReceiver, released;
    }

    final File filesDir;
    String baseUrl = "";
    String releaseVersion = "1.0.23";
    byte[] releaseApk;
    final Map<String, String> checkCodes = new HashMap<>();
    final Map<Integer, User> users = new HashMap<>();
    final List<Group> groups = new ArrayList<>();
    final List<Friendship> friendships = new ArrayList<>();
    final List<FriendRequest> requests = new ArrayList<>();
    final List<Letter> letters = new ArrayList<>();
    private int seq;

    Store(File filesDir) {
        this.filesDir = filesDir;
    }

    int nextId() {
        return ++seq;
    }

    // ---- users ----

    User user(long id) {
        return users.get((int) id);
    }

    User userByTel(String tel) {
        for (User u : users.values()) if (!tel.isEmpty() && u.userTel.equals(tel)) return u;
        return null;
    }

    /** Registers a phone: default group, letters already sent to that phone, the sign-up task. */
    User createUser(String tel, String md5Pwd) {
        User u = new User();
        u.userId = nextId();
        u.userTel = tel;
        u.pwd = md5Pwd.toLowerCase();
        users.put(u.userId, u);
        defaultGroup(u.userId);
        claimLetters(u);
        Tasks.complete(u, Tasks.REGISTER);
        return u;
    }

    /** Letters sent to this user's phone before it had an account now belong to the user. */
    void claimLetters(User u) {
        for (Letter l : letters) if (l.receiveUserid == 0 && u.userTel.equals(l.receivePhone)) l.receiveUserid = u.userId;
    }

    static JsonObject userJson(User u) {
        return GSON.toJsonTree(u).getAsJsonObject();
    }

    static JsonObject userAndExtends(User u) {
        return obj("users", userJson(u), "userExtends", GSON.toJsonTree(u.ext));
    }

    // ---- friends ----

    Group group(int id) {
        for (Group g : groups) if (g.groupId == id) return g;
        return null;
    }

    Group defaultGroup(int uid) {
        for (Group g : groups) if (g.groupUserid == uid && DEFAULT_GROUP.equals(g.groupName)) return g;
        return addGroup(uid, DEFAULT_GROUP);
    }

    Group addGroup(int uid, String name) {
        Group g = new Group();
        g.groupId = nextId();
        g.groupUserid = uid;
        g.groupName = name;
        groups.add(g);
        return g;
    }

    /** The user's groups, default group first. */
    List<Group> groupsOf(int uid) {
        Group def = defaultGroup(uid);
        List<Group> out = new ArrayList<>();
        out.add(def);
        for (Group g : groups) if (g.groupUserid == uid && g != def) out.add(g);
        return out;
    }

    Friendship friendship(long owner, long friend) {
        for (Friendship f : friendships) if (f.userId == owner && f.friendId == friend) return f;
        return null;
    }

    Friendship friendshipById(int fId) {
        for (Friendship f : friendships) if (f.fId == fId) return f;
        return null;
    }

    /** The existing friendship or a new one in the owner's default group. */
    Friendship befriend(int owner, int friend) {
        Friendship f = friendship(owner, friend);
        if (f != null) return f;
        f = new Friendship();
        f.fId = nextId();
        f.userId = owner;
        f.friendId = friend;
        f.groupId = defaultGroup(owner).groupId;
        friendships.add(f);
        return f;
    }

    /** The owner's remark for a friend, or "". */
    String remark(long owner, long friend) {
        Friendship f = friendship(owner, friend);
        return f == null ? "" : f.friendContent;
    }

    JsonObject friendJson(Friendship f) {
        JsonObject o = GSON.toJsonTree(f).getAsJsonObject();
        Group g = group(f.groupId);
        o.addProperty("groupName", g == null ? DEFAULT_GROUP : g.groupName);
        User u = user(f.friendId);
        if (u != null) {
            JsonObject uj = userJson(u);
            for (String k : new String[] {"userName", "userNicename", "userTel", "userImage", "userSign", "userSex"}) {
                o.add(k, uj.get(k));
            }
        }
        return o;
    }

    JsonObject groupJson(Group g) {
        JsonObject o = GSON.toJsonTree(g).getAsJsonObject();
        JsonArray list = new JsonArray();
        for (Friendship f : friendships) if (f.groupId == g.groupId) list.add(friendJson(f));
        o.add("friendList", list);
        return o;
    }

    // ---- letters ----

    Letter letter(long id) {
        for (Letter l : letters) if (l.msgId == id) return l;
        return null;
    }

    /** The moment a letter is shown at: its send time, or its creation for an unreleased mood letter. */
    static long time(Letter l) {
        return l.sendTime != 0 ? l.sendTime : l.createTime;
    }

    static boolean delivered(Letter l) {
        return !l.cancelled && (l.released || (l.sendTime > 0 && l.sendTime <= System.currentTimeMillis()));
    }

    /** Senders see their own letters (also pending or recalled); recipients only delivered ones. */
    static boolean visibleTo(Letter l, long uid) {
        if (l.sendUserid == uid && !l.deletedBySender) return true;
        return l.receiveUserid == uid && !l.deletedByReceiver && delivered(l);
    }

    /** Visible letters of a user, newest first. */
    List<Letter> lettersOf(long uid) {
        List<Letter> out = new ArrayList<>();
        for (Letter l : letters) if (visibleTo(l, uid)) out.add(l);
        out.sort(Comparator.comparingLong(Store::time).thenComparingLong(l -> l.msgId).reversed());
        return out;
    }

    JsonObject letterJson(Letter l, long viewer) {
        JsonObject o = GSON.toJsonTree(l).getAsJsonObject();
        User s = user(l.sendUserid), r = user(l.receiveUserid);
        o.addProperty("sendUserName", s == null ? "" : s.userName);
        o.addProperty("sendUserTel", s == null ? "" : s.userTel);
        o.addProperty("sendUserNicename", s == null ? "" : s.userNicename);
        o.addProperty("sendUserImage", s == null ? "" : s.userImage);
        o.addProperty("userSex", s == null ? 1 : s.userSex);
        o.addProperty("receiveUserName", r == null ? "" : r.userName);
        o.addProperty("receiveUserTel", r == null ? l.receivePhone : r.userTel);
        o.addProperty("receiveUserNicename", r == null ? "" : r.userNicename);
        o.addProperty("receiveUserImage", r == null ? "" : r.userImage);
        o.addProperty("friend_name", viewer == l.sendUserid ? "" : remark(viewer, l.sendUserid));
        if (delivered(l)) {
            o.addProperty("isSend", 1);
            o.addProperty("isCheck", l.checked ? 1 : 0);
        }
        if (l.cancelled) o.addProperty("isCancel", 1);
        o.addProperty("isDeleteSend", l.deletedBySender ? 1 : 0);
        o.addProperty("isDeleteReceive", l.deletedByReceiver ? 1 : 0);
        return o;
    }

    // ---- files ----

    /** Saves an upload under dir (relative to filesDir) and returns its relative path; images get a thumb_ copy. */
    String save(String dir, String fileName, byte[] data, boolean image) throws IOException {
        String name = new File(fileName.replace('\\', '/')).getName().replaceAll("[^\\w.\\-]", "_");
        if (name.isEmpty() || name.startsWith(".")) name = "file" + name;
        File d = new File(filesDir, dir);
        d.mkdirs();
        Files.write(new File(d, name).toPath(), data);
        if (image) Files.write(new File(d, "thumb_" + name).toPath(), data);
        return dir + "/" + name;
    }

    // ---- helpers ----

    /** A JSON object from key/value pairs; null values are left out. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v != null) o.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v : GSON.toJsonTree(v));
        }
        return o;
    }

    static JsonObject ok(String msg) {
        return obj("result", true, "msg", msg);
    }

    static JsonObject fail(String msg) {
        return obj("result", false, "msg", msg);
    }

    static JsonArray array(List<? extends JsonElement> items) {
        JsonArray a = new JsonArray();
        for (JsonElement e : items) a.add(e);
        return a;
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
