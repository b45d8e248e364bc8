/*
 * Stands in for the app's backend server: version check, login, registration (SMS code,
 * u/saveUser2, u/saveUser3), profile, avatar, real name, privacy flags, password and phone.
 */
package standin;

import com.google.gson.JsonObject;
import standin.StandInServer.Fail;
import standin.Store.Ext;
import standin.Store.User;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.function.BiConsumer;

final class Accounts {
    private final Store st;
    private final SecureRandom random = new SecureRandom();

    Accounts(Store st) {
        this.st = st;
    }

    void register(StandInServer s) {
        s.on("/version/check", this::version);
        s.onPrefix("/version/niannian_android_", this::apk);
        s.on("/u/login", this::login);
        s.onPrefix("/userTelExistsSendSms/", this::sendSms);
        s.on("/u/saveUser2", this::saveUser2);
        s.on("/u/saveUser3", this::saveUser3);
        s.onPrefix("/u/getUser", this::getUser);
        s.on("/u/update", this::update);
        s.on("/UserUploadServlet", this::avatar);
        s.on("/u/updateIsCert", this::updateIsCert);
        s.on("/u/updateFriendData", r -> flag(r, "friendData", (e, v) -> e.userExtFriendData = v));
        s.on("/u/updateStrangerMsg", r -> flag(r, "strangerMsg", (e, v) -> e.userExtStrangerMsg = v));
        s.on("/u/updateStrangerData", r -> flag(r, "strangerData", (e, v) -> e.userExtStrangerData = v));
        s.on("/u/updateHideSelf", r -> flag(r, "hideSelf", (e, v) -> e.userExtHideSelf = v));
        s.on("/u/updatePassword", this::updatePassword);
        s.on("/u/updateTel", this::updateTel);
    }

    /** {version, versionUrl} of the latest release; no result key. */
    private Object version(Req r) {
        String v = st.releaseVersion.split("\\|")[0];
        return Store.obj("version", st.releaseVersion, "versionUrl", st.baseUrl + "/version/niannian_android_" + v + ".apk");
    }

    private Object apk(Req r) {
        if (st.releaseApk == null || !r.rest.equals(st.releaseVersion.split("\\|")[0] + ".apk")) {
            throw new Fail(404, "没有这个版本");
        }
        return st.releaseApk;
    }

    private Object login(Req r) {
        User u = st.userByTel(r.str("userTel"));
        if (u == null || !u.pwd.equalsIgnoreCase(r.str("userPwd"))) return Store.fail("手机号或密码错误");
        return Store.obj("result", true, "value", Store.userAndExtends(u), "msg", "登录成功");
    }

    /** Refuses a registered phone; otherwise hands out a fresh 4–6 digit code (checked by the client). */
    private Object sendSms(Req r) {
        String tel = r.rest;
        if (tel.isEmpty()) return Store.fail("手机号不能为空");
        if (st.userByTel(tel) != null) return Store.fail("该手机号已注册");
        int digits = 4 + random.nextInt(3);
        int low = (int) Math.pow(10, digits - 1);
        String code = String.valueOf(low + random.nextInt(9 * low));
        st.checkCodes.put(tel, code);
        return Store.obj("result", true, "checkCode", code);
    }

    /** Checks a new account's phone and password; null when fine. */
    private JsonObject refuseNew(String tel, String pwd) {
        if (tel.isEmpty()) return Store.fail("手机号不能为空");
        if (pwd.isEmpty()) return Store.fail("密码不能为空");
        if (st.userByTel(tel) != null) return Store.fail("该手机号已注册");
        return null;
    }

    /** Registration (multipart): phone, MD5 password, sex, number name, email, optional avatar. */
    private Object saveUser2(Req r) throws IOException {
        JsonObject refused = refuseNew(r.str("userTel"), r.str("userPwd"));
        if (refused != null) return refused;
        User u = st.createUser(r.str("userTel"), r.str("userPwd"));
        u.userSex = r.str("userExtSex").equals("0") ? 0 : 1;
        u.userName = r.str("userName");
        u.userEmail = r.str("userEmail");
        u.regTime = r.str("userRegTime");
        if (!r.files.isEmpty()) {
            Req.Part p = r.files.get(0);
            u.userImage = st.save("uploadFiles/userInfo", p.filename, p.data, true);
        }
        return Store.ok("注册成功");
    }

    /** Gives a third-party account its phone and password. */
    private Object saveUser3(Req r) {
        JsonObject refused = refuseNew(r.str("userTel"), r.str("userPwd"));
        if (refused != null) return refused;
        User u = st.createUser(r.str("userTel"), r.str("userPwd"));
        u.thirdUid = r.str("ThirdUid");
        return Store.ok("保存成功");
    }

    /** Any user's profile; max = the experience the next level needs. */
    private Object getUser(Req r) {
        User u = st.user(parse(r.rest));
        if (u == null) return Store.obj("result", false, "msg", "用户不存在，请重新登录", "max", 0);
        return Store.obj("result", true, "value", Store.userAndExtends(u), "msg", "", "max", Tasks.nextLevelExp(u));
    }

    /** Profile edit. The phone is changed only through u/updateTel, so userTel is not taken here. */
    private Object update(Req r) {
        User u = st.user(r.num("userId"));
        if (u == null) return Store.fail("用户不存在");
        u.userSign = r.str("userSign");
        u.userNicename = r.str("userNicename");
        u.userEmail = r.str("userEmail");
        u.userName = r.str("userName");
        if (r.str("userExtSex").equals("1") || r.str("userExtSex").equals("0")) u.userSex = Integer.parseInt(r.str("userExtSex"));
        u.ext.userExtBirthdayType = r.str("userExtBirthdayType").equals("1") ? 1 : 0;
        u.ext.userExtBirthday = r.str("userExtBirthday");
        if (u.ext.userExtBirthdayType == 1) u.ext.userExtLunarBirthday = r.str("userExtLunarBirthday");
        Tasks.complete(u, Tasks.PROFILE);
        return Store.obj("result", true, "value", Store.userAndExtends(u), "msg", "保存成功");
    }

    /** Avatar upload (multipart); only the HTTP status is read. */
    private Object avatar(Req r) throws IOException {
        User u = st.user(r.num("userId"));
        if (u == null) throw new Fail(400, "用户不存在");
        if (r.files.isEmpty()) throw new Fail(400, "没有上传图片");
        Req.Part p = r.files.get(0);
        u.userImage = st.save("uploadFiles/userInfo", p.filename, p.data, true);
        return Store.ok("上传成功");
    }

    private Object updateIsCert(Req r) {
        User u = st.user(r.num("userId"));
        if (u == null) return Store.fail("用户不存在");
        if (r.str("userExtRealName").isEmpty() || r.str("userExtRealIdCard").isEmpty()) {
            return Store.fail("请填写真实姓名和身份证号");
        }
        u.ext.userExtRealName = r.str("userExtRealName");
        u.ext.userExtRealIdCard = r.str("userExtRealIdCard");
        u.userIsCert = 1;
        Tasks.complete(u, Tasks.REAL_NAME);
        return Store.ok("认证成功");
    }

    /** One privacy switch: "1" = restricted, anything else = open. */
    private Object flag(Req r, String key, BiConsumer<Ext, Integer> set) {
        User u = st.user(r.num("userId"));
        if (u == null) return Store.fail("用户不存在");
        set.accept(u.ext, r.str(key).equals("1") ? 1 : 0);
        return Store.ok("设置成功");
    }

    /** The old password comes as plaintext, the new one as MD5. */
    private Object updatePassword(Req r) {
        User u = st.user(r.num("userId"));
        if (u == null) u = st.userByTel(r.str("userName"));
        if (u == null) return Store.fail("用户不存在");
        if (!u.pwd.equalsIgnoreCase(Store.md5(r.str("userPwd")))) return Store.fail("原密码错误");
        if (r.str("newUserPwd").isEmpty()) return Store.fail("新密码不能为空");
        u.pwd = r.str("newUserPwd").toLowerCase();
        return Store.ok("密码修改成功");
    }

    /** Binds a new phone; the password comes as plaintext. */
    private Object updateTel(Req r) {
        User u = st.userByTel(r.str("userTel"));
        if (u == null) return Store.fail("用户不存在");
        if (!u.pwd.equalsIgnoreCase(Store.md5(r.str("userPwd")))) return Store.fail("密码错误");
        String tel = r.str("otherTel");
        if (tel.isEmpty()) return Store.fail("新手机号不能为空");
        if (st.userByTel(tel) != null) return Store.fail("该手机号已注册");
        u.userTel = tel;
        st.claimLetters(u);
        return Store.ok("手机号绑定成功");
    }

    static long parse(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
