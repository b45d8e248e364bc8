/*
 * Stands in for the app's backend server: letters (sending, conversations, read/recall/delete),
 * the home conversation list, search and the mood explorer.
 */
package standin;

import com.google.gson.JsonObject;
import standin.StandInServer.Fail;
import standin.Store.Letter;
import standin.Store.User;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

final class Letters {
    private static final int PAGE = 10;
    private final Store st;

    Letters(Store st) {
        this.st = st;
    }

    void register(StandInServer s) {
        s.on("/userExists", r -> st.userByTel(r.str("userTel")) != null ? "1" : "0");
        s.on("/TalkServlet", this::send);
        s.on("/mm/message", r -> conversation(r, false));
        s.on("/mm/messageNew", r -> conversation(r, true));
        s.on("/message/isCheck", this::isCheck);
        s.on("/message/back", this::recall);
        s.on("/message/delete", this::delete);
        s.on("/message/deleteAlone", this::delete);
        s.on("/message/deleteSend", r -> deleteSide(r, true));
        s.on("/message/deleteReceive", r -> deleteSide(r, false));
        s.on("/message/browseMsg", this::browse);
        s.on("/m/top", this::top);
        s.on("/m/top2all", this::topAll);
        s.on("/m/delete_Poepele", this::deleteConversation);
        s.on("/message/searchNian", this::search);
        s.on("/m/topMood", this::topMood);
    }

    /**
     * A letter (multipart). The recipient is the user with that phone, or the phone alone until
     * someone registers it. It is delivered at its send time; a mood letter without a time waits
     * until its reader picks that mood in m/topMood.
     */
    private Object send(Req r) throws IOException {
        User from = st.user(r.num("userId"));
        String phone = r.str("phone");
        if (from == null) throw new Fail(400, "发送人不存在");
        if (phone.isEmpty()) throw new Fail(400, "收信人手机号不能为空");
        Letter l = new Letter();
        l.msgId = st.nextId();
        l.sendUserid = from.userId;
        User to = st.userByTel(phone);
        l.receiveUserid = to == null ? 0 : to.userId;
        l.receivePhone = phone;
        l.content = r.str("content");
        l.salutation = r.str("salutation");
        l.signature = r.str("signature");
        l.mood = r.num("mood") > 0 ? (int) r.num("mood") : null;
        l.musicArtist = r.str("musicArtist");
        l.musicTitle = r.str("musicTitle");
        l.musicDuration = (int) r.num("musicDuration");
        l.createTime = System.currentTimeMillis();
        String when = r.str("sendDateTime");
        l.sendTime = when.isEmpty() ? (l.mood != null ? 0 : l.createTime) : parseTime(when, l.createTime);
        String dir = "uploadFiles/message/" + l.msgId;
        List<String> images = new ArrayList<>();
        for (Req.Part p : r.files) {
            switch (p.name) {
                case "image": images.add(st.save(dir, p.filename, p.data, true)); break;
                case "video": l.video = st.save(dir, p.filename, p.data, false); break;
                case "voice": l.voice = st.save(dir, p.filename, p.data, false); break;
                case "music": l.music = st.save(dir, p.filename, p.data, false); break;
                case "videoThumb": st.save(dir, "videoThumb.jpg", p.data, false); break;
                default: break;
            }
        }
        l.image = String.join(",", images);
        st.letters.add(l);
        Tasks.complete(from, Tasks.FIRST_LETTER);
        Tasks.complete(from, Tasks.DAILY_LETTER);
        if (l.mood != null) Tasks.complete(from, Tasks.DAILY_MOOD_LETTER);
        return Store.ok("发送成功");
    }

    private static long parseTime(String s, long fallback) {
        try {
            return new SimpleDateFormat("yyyy年MM月dd日 HH:mm").parse(s).getTime();
        } catch (ParseException e) {
            return fallback;
        }
    }

    /** The other party of a letter as the viewer sees it: a user, or null for a phone without account. */
    private User other(Letter l, long viewer) {
        return st.user(l.sendUserid == viewer ? l.receiveUserid : l.sendUserid);
    }

    private boolean between(Letter l, long self, long otherId, String otherTel) {
        long o = l.sendUserid == self ? l.receiveUserid : l.sendUserid;
        if (otherId > 0) return o == otherId;
        return o == 0 && l.sendUserid == self && l.receivePhone.equals(otherTel);
    }

    /** Letters between two users, one page; newest first, or ascending within the page for messageNew. */
    private Object conversation(Req r, boolean ascending) {
        long self = r.num("selfUserId"), otherId = r.num("otherUserId");
        List<JsonObject> all = new ArrayList<>();
        for (Letter l : st.lettersOf(self)) {
            if (between(l, self, otherId, r.str("otherTel"))) all.add(st.letterJson(l, self));
        }
        List<JsonObject> page = page(all, r.num("page"));
        if (ascending) Collections.reverse(page);
        return Store.obj("result", true, "value", page, "msg", "");
    }

    private static <T> List<T> page(List<T> all, long page) {
        int from = (int) Math.max(0, (Math.max(page, 1) - 1) * PAGE);
        return from >= all.size() ? new ArrayList<>() : new ArrayList<>(all.subList(from, Math.min(all.size(), from + PAGE)));
    }

    /** Marks a delivered letter read. Answers without msg: the adapter would toast it and post again. */
    private Object isCheck(Req r) {
        Letter l = st.letter(r.num("msgId"));
        if (l != null && Store.delivered(l)) l.checked = true;
        return Store.obj("result", true);
    }

    /** The sender recalls a letter that has not been delivered yet. */
    private Object recall(Req r) {
        Letter l = st.letter(r.num("msgId"));
        if (l == null || l.sendUserid != r.num("userId")) return Store.fail("无法撤回这封信");
        if (Store.delivered(l)) return Store.fail("信已送达，无法撤回");
        l.cancelled = true;
        return Store.ok("撤回成功");
    }

    /** Deletes a letter on the requesting user's side only. */
    private Object delete(Req r) {
        Letter l = st.letter(r.num("msgId"));
        long me = r.num("userId");
        if (l == null || (l.sendUserid != me && l.receiveUserid != me)) return Store.fail("信不存在");
        if (l.sendUserid == me) l.deletedBySender = true;
        if (l.receiveUserid == me) l.deletedByReceiver = true;
        return Store.ok("删除成功");
    }

    private Object deleteSide(Req r, boolean sender) {
        Letter l = st.letter(r.num("msgId"));
        if (l == null) return Store.fail("信不存在");
        if (sender) l.deletedBySender = true;
        else l.deletedByReceiver = true;
        return Store.ok("删除成功");
    }

    /**
     * One letter; opening it as the recipient marks it read. Opened from TalkListActivity there is
     * no msgId, only the other party (sendUserId): then the newest letter from them, else to them.
     */
    private Object browse(Req r) {
        Letter l = st.letter(r.num("msgId"));
        long me = r.num("userId"), other = r.num("sendUserId");
        for (Letter c : l == null && other > 0 ? st.lettersOf(me) : new ArrayList<Letter>()) {
            if (!between(c, me, other, "")) continue;
            if (c.sendUserid == other) {
                l = c;
                break;
            }
            if (l == null) l = c;
        }
        if (l == null || !Store.visibleTo(l, me)) return Store.fail("信不存在或已撤回");
        if (l.receiveUserid == me) l.checked = true;
        return Store.obj("result", true, "value", st.letterJson(l, me));
    }

    /** One row per other party with the newest of the given letters (as UserVO plus the message fields). */
    private List<JsonObject> rows(User me, Predicate<Letter> filter) {
        Map<String, Letter> last = new LinkedHashMap<>();
        for (Letter l : st.lettersOf(me.userId)) {
            if (!filter.test(l)) continue;
            User o = other(l, me.userId);
            last.putIfAbsent(o != null ? "u" + o.userId : "t" + l.receivePhone, l);
        }
        List<JsonObject> out = new ArrayList<>();
        for (Letter l : last.values()) {
            User o = other(l, me.userId);
            JsonObject row = o != null ? Store.userJson(o)
                    : Store.obj("userId", 0, "userTel", l.receivePhone, "userName", "", "userNicename", "", "userImage", "", "userSex", 1);
            row.addProperty("friendName", o == null ? "" : st.remark(me.userId, o.userId));
            row.addProperty("messageContent", l.content);
            row.addProperty("messageTime", Store.time(l));
            row.addProperty("sendId", l.sendUserid);
            row.addProperty("isCheck", l.checked ? 1 : 0);
            out.add(row);
        }
        return out;
    }

    private Object top(Req r) {
        User me = st.user(r.num("userId"));
        if (me == null) return Store.fail("登录失效，请重新登录");
        return Store.obj("result", true, "value", rows(me, l -> true), "msg", "");
    }

    private Object topAll(Req r) {
        User me = st.user(r.num("userId"));
        if (me == null) return Store.fail("登录失效，请重新登录");
        List<JsonObject> all = rows(me, l -> true);
        return Store.obj("result", true, "value", page(all, r.num("pages")), "count", all.size(), "msg", "");
    }

    private Object deleteConversation(Req r) {
        long self = r.num("selfUserId");
        for (Letter l : st.lettersOf(self)) {
            if (!between(l, self, r.num("otherUserId"), r.str("otherTel"))) continue;
            if (l.sendUserid == self) l.deletedBySender = true;
            if (l.receiveUserid == self) l.deletedByReceiver = true;
        }
        return Store.ok("删除成功");
    }

    /** Conversations whose letters or other party (name, phone, my remark) contain the text. */
    private Object search(Req r) {
        User me = st.user(r.num("userId"));
        String q = r.str("searchContent");
        if (me == null) return Store.fail("登录失效，请重新登录");
        if (q.isEmpty()) return Store.obj("result", true, "value", new ArrayList<JsonObject>(), "msg", "");
        return Store.obj("result", true, "value", rows(me, l -> {
            User o = other(l, me.userId);
            String names = o == null ? l.receivePhone
                    : o.userTel + "\n" + o.userName + "\n" + o.userNicename + "\n" + st.remark(me.userId, o.userId);
            return l.content.contains(q) || names.contains(q);
        }), "msg", "");
    }

    /** Picking a mood releases the reader's pending letters of that mood; answers all of them, newest first. */
    private Object topMood(Req r) {
        User me = st.user(r.num("userId"));
        int mood = (int) r.num("mood");
        if (me == null) return Store.fail("登录失效，请重新登录");
        for (Letter l : st.letters) {
            if (l.receiveUserid == me.userId && l.mood != null && l.mood == mood && !l.cancelled && !Store.delivered(l)) {
                l.released = true;
                l.sendTime = System.currentTimeMillis();
            }
        }
        List<JsonObject> out = new ArrayList<>();
        for (Letter l : st.lettersOf(me.userId)) {
            if (l.receiveUserid == me.userId && l.mood != null && l.mood == mood) out.add(st.letterJson(l, me.userId));
        }
        return Store.obj("result", true, "value", out, "msg", "");
    }
}
