/*
 * Stands in for the app's backend server: friends, friend groups and friend requests.
 */
package standin;

import com.google.gson.JsonObject;
import standin.Store.FriendRequest;
import standin.Store.Friendship;
import standin.Store.Group;
import standin.Store.User;

import java.util.ArrayList;
import java.util.List;

final class Friends {
    private final Store st;

    Friends(Store st) {
        this.st = st;
    }

    void register(StandInServer s) {
        s.on("/friend/friendWith", this::friendWith);
        s.on("/friend/getFriendGroupByUserId", this::groups);
        s.on("/friend/addGroup", this::addGroup);
        s.on("/friend/deleteGroup", this::deleteGroup);
        s.on("/friend/findFriendGroup", this::findFriendGroup);
        s.on("/friend/editFriendGroup", this::editFriendGroup);
        s.on("/friend/updateGroupRemark", this::updateGroupRemark);
        s.onPrefix("/friend/deleteFriend/", this::deleteFriend);
        s.on("/friend/findFriendByCondition", this::findByCondition);
        s.on("/friend/getFriendInfo", this::friendInfo);
        s.on("/friend/addFriend", this::addFriend);
        s.on("/friend/findMyFriend", this::findMyFriend);
        s.on("/friendNew/saveFriendRequest", this::saveRequest);
        s.on("/friendNew/getFriendRequest", this::getRequests);
        s.on("/friendNew/addFriendAccess", this::accept);
        s.on("/friendNew/deleteFriendRequest", this::deleteRequest);
    }

    /** fId is the other user's id here: a FriendVO (vava true) if already my friend, else the UserVO. */
    private Object friendWith(Req r) {
        User other = st.user(r.num("fId"));
        if (other == null) return Store.fail("对方还没有注册");
        Friendship f = st.friendship(r.num("userId"), other.userId);
        if (f != null) return Store.obj("result", true, "vava", true, "value", st.friendJson(f), "msg", "");
        return Store.obj("result", true, "vava", false, "value", Store.userJson(other), "msg", "");
    }

    private Object groups(Req r) {
        User u = st.user(r.num("userId"));
        if (u == null) return Store.fail("用户不存在");
        return Store.obj("result", true, "value", groupList(u.userId), "msg", "");
    }

    private List<JsonObject> groupList(int uid) {
        List<JsonObject> out = new ArrayList<>();
        for (Group g : st.groupsOf(uid)) out.add(st.groupJson(g));
        return out;
    }

    private Object addGroup(Req r) {
        User u = st.user(r.num("userId"));
        String name = r.str("groupName");
        if (u == null) return Store.fail("用户不存在");
        if (name.isEmpty()) return Store.fail("分组名称不能为空");
        for (Group g : st.groupsOf(u.userId)) if (g.groupName.equals(name)) return Store.fail("该分组已存在");
        return Store.obj("result", true, "value", st.groupJson(st.addGroup(u.userId, name)), "msg", "添加分组成功");
    }

    /** The group's friends move to the default group, which itself cannot be deleted. */
    private Object deleteGroup(Req r) {
        Group g = st.group((int) r.num("groupId"));
        if (g == null) return Store.fail("分组不存在");
        Group def = st.defaultGroup(g.groupUserid);
        if (g == def) return Store.fail("默认分组不能删除");
        for (Friendship f : st.friendships) if (f.groupId == g.groupId) f.groupId = def.groupId;
        st.groups.remove(g);
        return Store.ok("删除分组成功");
    }

    private Object findFriendGroup(Req r) {
        User u = st.user(r.num("userId"));
        if (u == null) return Store.fail("用户不存在");
        return Store.obj("result", true, "groupList", groupList(u.userId));
    }

    /** fId is the friendship row here. */
    private Object editFriendGroup(Req r) {
        Friendship f = st.friendshipById((int) r.num("fId"));
        Group g = st.group((int) r.num("groupId"));
        if (f == null || g == null || g.groupUserid != f.userId) return Store.obj("result", false);
        f.groupId = g.groupId;
        return Store.obj("result", true);
    }

    private Object updateGroupRemark(Req r) {
        Friendship f = st.friendship(r.num("userId"), r.num("friendId"));
        if (f == null) return Store.fail("好友不存在");
        f.friendContent = r.str("remark");
        Group g = st.group((int) r.num("groupId"));
        if (g != null && g.groupUserid == f.userId) f.groupId = g.groupId;
        return Store.ok("保存成功");
    }

    /** Removes the friendship both ways. */
    private Object deleteFriend(Req r) {
        Friendship f = st.friendshipById((int) Accounts.parse(r.rest));
        if (f == null) return Store.obj("result", false);
        st.friendships.remove(f);
        st.friendships.remove(st.friendship(f.friendId, f.userId));
        return Store.obj("result", true);
    }

    /** Users whose phone, number name or nickname contains the condition; hidden users are left out. */
    private Object findByCondition(Req r) {
        String c = r.str("condition");
        List<JsonObject> out = new ArrayList<>();
        for (User u : st.users.values()) {
            if (c.isEmpty() || u.ext.userExtHideSelf == 1) continue;
            if (u.userTel.contains(c) || u.userName.contains(c) || u.userNicename.contains(c)) out.add(Store.userJson(u));
        }
        return Store.obj("result", true, "value", out, "msg", "");
    }

    private Object friendInfo(Req r) {
        User target = st.user(r.num("targetUserId"));
        if (target == null) return Store.fail("用户不存在");
        Friendship f = st.friendship(r.num("selfUserId"), target.userId);
        return Store.obj("result", true, "friendIsAdded", f != null, "friendVO", f == null ? null : st.friendJson(f),
                "userextends", Store.GSON.toJsonTree(target.ext), "msg", "");
    }

    /** Adds the target straight into my default group. */
    private Object addFriend(Req r) {
        User self = st.user(r.num("selfUserId")), target = st.user(r.num("targetUserId"));
        if (self == null || target == null) return Store.fail("用户不存在");
        if (st.friendship(self.userId, target.userId) != null) return Store.fail("你们已经是好友了");
        return Store.obj("result", true, "value", st.friendJson(st.befriend(self.userId, target.userId)), "msg", "添加好友成功");
    }

    private Object findMyFriend(Req r) {
        String c = r.str("condition");
        List<JsonObject> out = new ArrayList<>();
        for (Friendship f : st.friendships) {
            User u = st.user(f.friendId);
            if (f.userId != r.num("userId") || u == null) continue;
            if (f.friendContent.contains(c) || u.userTel.contains(c) || u.userName.contains(c) || u.userNicename.contains(c)) {
                out.add(st.friendJson(f));
            }
        }
        return Store.obj("result", true, "value", out);
    }

    /** A request to myself adds me to my own list at once (isAddSelf tells the client to refresh). */
    private Object saveRequest(Req r) {
        User me = st.user(r.num("userId")), target = st.user(r.num("targetUserId"));
        if (me == null || target == null) return Store.fail("用户不存在");
        if (me == target) {
            st.befriend(me.userId, me.userId);
            return Store.obj("result", true, "msg", "已添加自己为好友", "isAddSelf", true);
        }
        if (st.friendship(me.userId, target.userId) != null) return Store.fail("你们已经是好友了");
        FriendRequest q = pending(me.userId, target.userId);
        if (q == null) {
            q = new FriendRequest();
            q.userId = me.userId;
            q.targetUserId = target.userId;
            st.requests.add(q);
        }
        q.userName = r.str("userName").isEmpty() ? me.display() : r.str("userName");
        q.targetUserName = r.str("targetUserName").isEmpty() ? target.display() : r.str("targetUserName");
        q.content = r.str("content");
        q.time = System.currentTimeMillis();
        return Store.ok("好友请求已发送");
    }

    private FriendRequest pending(int from, int to) {
        for (FriendRequest q : st.requests) if (q.userId == from && q.targetUserId == to && q.enable == 0) return q;
        return null;
    }

    /** Requests I sent and received, newest first. */
    private Object getRequests(Req r) {
        long me = r.num("userId");
        List<FriendRequest> mine = new ArrayList<>();
        for (FriendRequest q : st.requests) if (q.userId == me || q.targetUserId == me) mine.add(q);
        mine.sort((a, b) -> Long.compare(b.time, a.time));
        List<JsonObject> out = new ArrayList<>();
        for (FriendRequest q : mine) {
            User from = st.user(q.userId), to = st.user(q.targetUserId);
            out.add(Store.obj("userId", q.userId, "userName", q.userName, "userImage", from == null ? "" : from.userImage,
                    "targetUserId", q.targetUserId, "targetUserName", q.targetUserName,
                    "targetUserImage", to == null ? "" : to.userImage, "content", q.content, "enable", q.enable));
        }
        return Store.obj("result", true, "value", out, "msg", "");
    }

    /** I (targetUserId) accept userId's request: friends both ways in the default groups. */
    private Object accept(Req r) {
        FriendRequest q = pending((int) r.num("userId"), (int) r.num("targetUserId"));
        if (q == null) return Store.fail("好友请求不存在");
        q.enable = 1;
        st.befriend(q.userId, q.targetUserId);
        st.befriend(q.targetUserId, q.userId);
        return Store.ok("添加好友成功");
    }

    private Object deleteRequest(Req r) {
        long a = r.num("userId"), b = r.num("targetUserId");
        boolean removed = st.requests.removeIf(q -> (q.userId == a && q.targetUserId == b) || (q.userId == b && q.targetUserId == a));
        return removed ? Store.ok("删除成功") : Store.fail("好友请求不存在");
    }
}
