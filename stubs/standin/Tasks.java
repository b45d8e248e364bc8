/*
 * Stands in for the app's backend server: the task list (new-user tasks done once, daily tasks
 * done once a day), their rewards (score = experience, power), sign-in and notes tasks.
 */
package standin;

import com.google.gson.JsonObject;
import standin.Store.User;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

final class Tasks {
    static final int REGISTER = 1, PROFILE = 2, REAL_NAME = 3, FIRST_LETTER = 4, FIRST_NOTE = 5;
    static final int SIGN_IN = 6, DAILY_LIKE = 7, DAILY_REPLY = 8, DAILY_LETTER = 9, DAILY_MOOD_LETTER = 10, DAILY_NOTE = 11;

    /** A task; taskType 1 = new-user list, 2 = daily list. Exactly one of score and power is set. */
    private static final class Task {
        final int id, type;
        final String content;
        final Integer score, power;

        Task(int id, int type, String content, Integer score, Integer power) {
            this.id = id;
            this.type = type;
            this.content = content;
            this.score = score;
            this.power = power;
        }
    }

    /**
     * In the order TaskActivity routes clicks by row: new-user row 0 sign-up, 1 profile, 2 real
     * name, 3 address list (a letter), 4 notes; daily row 0 sign-in, 1-2 topics, 3-4 address list
     * (letters), 5 notes.
     */
    private static final Task[] ALL = {
            new Task(REGISTER, 1, "注册Broodon", 10, null),
            new Task(PROFILE, 1, "完善个人资料", 20, null),
            new Task(REAL_NAME, 1, "完成实名认证", 30, null),
            new Task(FIRST_LETTER, 1, "写第一封信", 20, null),
            new Task(FIRST_NOTE, 1, "记录第一条笔记", 20, null),
            new Task(SIGN_IN, 2, "每日签到", null, 5),
            new Task(DAILY_LIKE, 2, "给话题点赞", null, 2),
            new Task(DAILY_REPLY, 2, "参与话题讨论", null, 3),
            new Task(DAILY_LETTER, 2, "写一封信", null, 3),
            new Task(DAILY_MOOD_LETTER, 2, "写一封心情信", null, 3),
            new Task(DAILY_NOTE, 2, "记录一条笔记", null, 2),
    };

    private final Store st;

    Tasks(Store st) {
        this.st = st;
    }

    void register(StandInServer s) {
        s.onPrefix("/task/selectUserTask", this::list);
        s.on("/task/signIn", this::signIn);
        s.on("/task/checkType1", r -> check(r, FIRST_NOTE));
        s.on("/task/checkType2", r -> check(r, DAILY_NOTE));
    }

    private static Task task(int id) {
        for (Task t : ALL) if (t.id == id) return t;
        return null;
    }

    static boolean isDone(User u, int id) {
        Long at = u.tasksDone.get(id);
        Task t = task(id);
        if (at == null || t == null) return false;
        return t.type == 1 || day(at).equals(LocalDate.now());
    }

    private static LocalDate day(long ms) {
        return Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /** Marks a task done (once, or once a day) and pays its reward; false if it was already done. */
    static boolean complete(User u, int id) {
        Task t = task(id);
        if (t == null || isDone(u, id)) return false;
        u.tasksDone.put(id, System.currentTimeMillis());
        if (t.score != null) u.userExp += t.score;
        if (t.power != null) u.userPower += t.power;
        while (u.userExp >= nextLevelExp(u)) u.userLvl++;
        return true;
    }

    /** The experience needed to reach the next level (100 per level). */
    static int nextLevelExp(User u) {
        return u.userLvl * 100;
    }

    /** The user's task records (TaskrecordVO), taskType and taskstate never null. */
    private Object list(Req r) {
        User u = st.user(Accounts.parse(r.rest));
        if (u == null) return Store.fail("用户不存在");
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        List<JsonObject> out = new ArrayList<>();
        for (Task t : ALL) {
            boolean done = isDone(u, t.id);
            out.add(Store.obj("taskRecordId", u.userId * 100L + t.id, "taskRecordUserId", u.userId, "taskId", t.id,
                    "taskRecordTime", done ? fmt.format(new Date(u.tasksDone.get(t.id))) : "",
                    "taskContent", t.content, "taskScore", t.score, "taskPower", t.power,
                    "taskType", t.type, "taskstate", done ? 1 : 0));
        }
        return Store.obj("result", true, "value", out, "msg", "");
    }

    /** Today's sign-in of the user in userId. */
    private Object signIn(Req r) {
        User u = st.user(r.num("userId"));
        if (u == null) return Store.fail("请先登录");
        if (!complete(u, SIGN_IN)) return Store.fail("今天已经签到过了");
        return Store.ok("签到成功");
    }

    /** After a notes change: value names the task (5 new-user, 11 daily). Answer is ignored by the app. */
    private Object check(Req r, int fallback) {
        User u = st.user(r.num("userId"));
        if (u != null) complete(u, r.num("value") > 0 ? (int) r.num("value") : fallback);
        return Store.obj("result", true, "value", "");
    }
}
