/*
 * Part of the stand-in CoolChat server (see Backend): the in-memory accounts, calls, orders and
 * money behind both the HTTP API and the socket protocol, and the rules they follow.
 */
package com.tordezo.coolchat.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

public class State {

    /** A new teacher's price per started minute, in cents. */
    public static final int TEACHER_PRICE = 200;
    /** Exchange codes that the server knows: code to coupon price in cents. */
    public static final Map<String, Integer> EXCHANGE_CODES = new LinkedHashMap<>();
    public static final int COUPON_DAYS = 30;
    private static final long DAY = 24 * 3600 * 1000L;

    static {
        EXCHANGE_CODES.put("WELCOME10", 1000);
        EXCHANGE_CODES.put("FRIEND5", 500);
    }

    /** Pushes to the users' sockets; set by Backend. */
    interface Pusher {
        boolean isConnected(int userId);

        boolean isOnlineTeacher(int userId);

        void push(int userId, int sid, int cid, int status, JsonObject body);
    }

    String baseUrl;
    Pusher pusher;

    public static class User {
        public int id;
        public String areaCode, mobile, passwd;
        public String name, avatar, gender, nationality, location, introduce;
        public int type;
        public String token, nimToken;
        public long balance;
        public int billing;
        public String introduceAudio, audioTimeLength, skype;
        public String applyStatus;
        public String realName, paypalAccount;
        public final Set<Integer> follows = new LinkedHashSet<>();
        public final List<JsonObject> notices = new ArrayList<>();
        public final List<JsonObject> reviews = new ArrayList<>();
        public final List<JsonObject> messages = new ArrayList<>();
        public final List<Long> missedCalls = new ArrayList<>();

        public String nimId() {
            return "cc_" + id;
        }
    }

    public static class Order {
        public String id;
        public int sid, tid;
        public long createTime, endTime;
        public int duration;
        public long amount;
        public String status;
        public int level;
        public String content;
        public Long couponId;
    }

    public static class Room {
        public final String id = "room_" + UUID.randomUUID().toString().substring(0, 8);
        public int sid, tid;
        public boolean studentEntered, teacherNotified;
        public long beginTime;
        public Order order;
    }

    public static class Coupon {
        public long id;
        public int userId, price;
        public String title, description;
        public long startTime, endTime;
        public String usedBy;
    }

    public final Map<Integer, User> users = new LinkedHashMap<>();
    public final Map<String, String> verifyCodes = new HashMap<>();
    public final Map<String, Order> orders = new LinkedHashMap<>();
    public final Map<String, Room> rooms = new LinkedHashMap<>();
    public final List<JsonObject> comments = new ArrayList<>();
    public final List<JsonObject> complaints = new ArrayList<>();
    public final List<JsonObject> commentApplies = new ArrayList<>();
    public final List<JsonObject> feedbacks = new ArrayList<>();
    public final Map<Integer, String> logs = new HashMap<>();
    public final Map<String, byte[]> files = new HashMap<>();
    public final Map<Long, Coupon> coupons = new LinkedHashMap<>();
    public final Map<String, JsonObject> charges = new HashMap<>();
    public final Map<Integer, List<JsonObject>> fundFlow = new HashMap<>();
    private final Random random = new Random();
    private int nextUserId = 1000;
    private int nextOrder = 1;
    private long nextCoupon = 1;

    public synchronized void clear() {
        users.clear();
        verifyCodes.clear();
        orders.clear();
        rooms.clear();
        comments.clear();
        complaints.clear();
        commentApplies.clear();
        feedbacks.clear();
        logs.clear();
        files.clear();
        coupons.clear();
        charges.clear();
        fundFlow.clear();
    }

    // ---- accounts

    public synchronized User user(int id) {
        return users.get(id);
    }

    public synchronized User userByToken(String token) {
        for (User u : users.values()) {
            if (u.token != null && u.token.equals(token)) {
                return u;
            }
        }
        return null;
    }

    public synchronized User userByMobile(String areaCode, String mobile) {
        for (User u : users.values()) {
            if (u.mobile.equals(mobile) && (areaCode == null || areaCode.equals(u.areaCode))) {
                return u;
            }
        }
        return null;
    }

    /** Issues a 6-digit code for a number and module; the console stands for the SMS gateway. */
    public synchronized String issueVerifyCode(String areaCode, String mobile, String module) {
        String code = String.format("%06d", random.nextInt(1000000));
        verifyCodes.put(areaCode + "|" + mobile + "|" + module, code);
        System.out.println("[stand-in SMS] verify code for +" + areaCode + " " + mobile + " (" + module + "): " + code);
        return code;
    }

    public synchronized String verifyCode(String areaCode, String mobile, String module) {
        return verifyCodes.get(areaCode + "|" + mobile + "|" + module);
    }

    synchronized boolean takeVerifyCode(String areaCode, String mobile, String module, String code) {
        String key = areaCode + "|" + mobile + "|" + module;
        if (code != null && code.equals(verifyCodes.get(key))) {
            verifyCodes.remove(key);
            return true;
        }
        return false;
    }

    public synchronized User createUser(String areaCode, String mobile, String passwd) {
        User u = new User();
        u.id = ++nextUserId;
        u.areaCode = areaCode;
        u.mobile = mobile;
        u.passwd = passwd;
        u.name = mobile;
        u.gender = "0";
        users.put(u.id, u);
        return u;
    }

    /** Approves an application at once: there is no reviewer here. */
    public synchronized void approveTeacher(User u) {
        u.applyStatus = "2";
        u.type = 1;
        if (u.billing == 0) {
            u.billing = TEACHER_PRICE;
        }
    }

    /** Starts a session: a new token for the server and one for the IM client. */
    public synchronized void startSession(User u) {
        u.token = UUID.randomUUID().toString().replace("-", "");
        u.nimToken = UUID.randomUUID().toString().replace("-", "");
    }

    // ---- files

    public synchronized String storeFile(String name, byte[] data) {
        files.put(name, data);
        return baseUrl + "files/" + name;
    }

    // ---- calls

    public synchronized Room roomOf(int userId) {
        for (Room r : rooms.values()) {
            if (r.sid == userId || r.tid == userId) {
                return r;
            }
        }
        return null;
    }

    public synchronized Order unpaidOrder(int studentId) {
        for (Order o : orders.values()) {
            if (o.sid == studentId && "2".equals(o.status)) {
                return o;
            }
        }
        return null;
    }

    /** 1 online, 2 busy, 3 offline. */
    public synchronized int status(User teacher) {
        if (roomOf(teacher.id) != null) {
            return 2;
        }
        return pusher != null && pusher.isOnlineTeacher(teacher.id) ? 1 : 3;
    }

    /**
     * Places a call from a student, to the given teacher or to any free online teacher; the reply
     * code and body.
     */
    public synchronized Object[] call(User student, Integer teacherId) {
        JsonObject body = new JsonObject();
        Order unpaid = unpaidOrder(student.id);
        if (unpaid != null) {
            body.addProperty("oid", unpaid.id);
            return new Object[]{615, body};
        }
        User teacher = null;
        if (teacherId != null) {
            teacher = users.get(teacherId);
            if (teacher == null || teacher.type != 1 || !pusher.isOnlineTeacher(teacher.id)) {
                return new Object[]{616, body};
            }
            if (roomOf(teacher.id) != null) {
                return new Object[]{617, body};
            }
        } else {
            for (User u : users.values()) {
                if (u.type == 1 && u.id != student.id && status(u) == 1) {
                    teacher = u;
                    break;
                }
            }
            if (teacher == null) {
                return new Object[]{607, body};
            }
        }
        if (student.balance < teacher.billing) {
            return new Object[]{618, body};
        }
        Room room = new Room();
        room.sid = student.id;
        room.tid = teacher.id;
        rooms.put(room.id, room);
        body.addProperty("room_id", room.id);
        JsonObject info = new JsonObject();
        info.addProperty("user_id", teacher.id);
        info.addProperty("name", teacher.name);
        info.addProperty("avatar", teacher.avatar);
        info.addProperty("nationality", teacher.nationality);
        info.addProperty("nim_id", teacher.nimId());
        body.add("teacher_info", info);
        return new Object[]{200, body};
    }

    /** The student is in the room: the teacher hears the call. */
    public synchronized int studentEntered(User student) {
        Room room = roomOf(student.id);
        if (room == null || room.sid != student.id) {
            return 606;
        }
        if (!pusher.isConnected(room.tid)) {
            rooms.remove(room.id);
            return 614;
        }
        room.studentEntered = true;
        room.teacherNotified = true;
        JsonObject push = new JsonObject();
        push.addProperty("room_id", room.id);
        push.add("student_info", userJson(student, null));
        pusher.push(room.tid, 10, 4, 200, push);
        return 200;
    }

    /** The teacher answered and is in the room: the call starts and its order with it. */
    public synchronized int teacherEntered(User teacher) {
        Room room = roomOf(teacher.id);
        if (room == null || room.tid != teacher.id) {
            return 606;
        }
        if (room.beginTime == 0) {
            room.beginTime = System.currentTimeMillis();
            Order o = new Order();
            o.id = String.valueOf(System.currentTimeMillis() / 1000 * 100 + nextOrder++);
            o.sid = room.sid;
            o.tid = room.tid;
            o.createTime = room.beginTime;
            o.status = "0";
            room.order = o;
            orders.put(o.id, o);
            pusher.push(room.sid, 10, 2, 200, new JsonObject());
            User student = users.get(room.sid);
            if (student.balance < 3L * teacher.billing) {
                pusher.push(room.sid, 10, 7, 200, new JsonObject());
            }
        }
        return 200;
    }

    /** The teacher let the call ring out. */
    public synchronized void noAnswer(User teacher) {
        Room room = roomOf(teacher.id);
        teacher.missedCalls.add(System.currentTimeMillis() / 1000);
        if (room != null && room.beginTime == 0) {
            rooms.remove(room.id);
        }
    }

    /**
     * One side hung up, or lost its connection (type 7): the other side hears it, and a started
     * call is billed and both sides get the bill.
     */
    public synchronized void hangUp(User user, int type) {
        Room room = roomOf(user.id);
        if (room == null) {
            return;
        }
        rooms.remove(room.id);
        int other = room.sid == user.id ? room.tid : room.sid;
        if (room.teacherNotified || room.beginTime != 0) {
            JsonObject push = new JsonObject();
            push.addProperty("type", type);
            pusher.push(other, 10, 10, 200, push);
        }
        if (room.beginTime == 0) {
            return;
        }
        Order o = room.order;
        o.endTime = System.currentTimeMillis();
        o.duration = (int) Math.max(1, (o.endTime - room.beginTime + 999) / 1000);
        User teacher = users.get(room.tid);
        User student = users.get(room.sid);
        o.amount = (long) teacher.billing * ((o.duration + 59) / 60);
        if (student.balance >= o.amount) {
            student.balance -= o.amount;
            o.status = "3";
            flow(student.id, -o.amount, "Call with " + teacher.name);
        } else {
            o.status = "2";
        }
        // The reason the after-call screens read: 2 a side lost the network, 8 the balance ran out.
        int reason = type == 7 ? 2 : "2".equals(o.status) ? 8 : 0;
        JsonObject bill = new JsonObject();
        bill.addProperty("duration", o.duration);
        bill.addProperty("oid", o.id);
        bill.addProperty("sid", String.valueOf(o.sid));
        bill.addProperty("tid", String.valueOf(o.tid));
        bill.addProperty("total_amount", o.amount);
        bill.addProperty("room_id", room.id);
        if (reason != 0) {
            bill.addProperty("type", reason);
        }
        pusher.push(room.sid, 11, 2, 200, bill);
        pusher.push(room.tid, 11, 2, 200, bill);
    }

    // ---- money

    public synchronized void flow(int userId, long amount, String description) {
        List<JsonObject> list = fundFlow.get(userId);
        if (list == null) {
            list = new ArrayList<>();
            fundFlow.put(userId, list);
        }
        JsonObject item = new JsonObject();
        item.addProperty("amount", amount);
        item.addProperty("description", description);
        item.addProperty("create_time", System.currentTimeMillis() / 1000);
        list.add(0, item);
    }

    public synchronized Coupon exchange(User user, String code) {
        Integer price = EXCHANGE_CODES.get(code);
        if (price == null) {
            return null;
        }
        Coupon c = new Coupon();
        c.id = nextCoupon++;
        c.userId = user.id;
        c.price = price;
        c.title = "Coupon " + code;
        c.description = "Takes " + price / 100 + " yuan off a call";
        c.startTime = System.currentTimeMillis();
        c.endTime = c.startTime + COUPON_DAYS * DAY;
        coupons.put(c.id, c);
        return c;
    }

    /** 1 valid, 2 used, 3 out of date. */
    public synchronized int couponStatus(Coupon c) {
        if (c.usedBy != null) {
            return 2;
        }
        return c.endTime < System.currentTimeMillis() ? 3 : 1;
    }

    // ---- views

    public synchronized JsonObject userJson(User u, User viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("avatar", u.avatar);
        o.addProperty("name", u.name);
        o.addProperty("gender", u.gender);
        o.addProperty("nationality", u.nationality);
        o.addProperty("location", u.location);
        o.addProperty("introduce", u.introduce);
        o.addProperty("nim_id", u.nimId());
        o.addProperty("type", String.valueOf(u.type));
        o.addProperty("followed", viewer != null && viewer.follows.contains(u.id));
        o.addProperty("billing", u.billing);
        o.addProperty("called_time", talkTime(u.id, 0));
        o.addProperty("status", u.type == 1 ? status(u) : 3);
        o.addProperty("introduce_audio", u.introduceAudio);
        o.addProperty("audio_time_length", u.audioTimeLength);
        return o;
    }

    /** Seconds talked by a teacher, with one student or with everyone (studentId 0). */
    public synchronized int talkTime(int teacherId, int studentId) {
        int total = 0;
        for (Order o : orders.values()) {
            if (o.tid == teacherId && (studentId == 0 || o.sid == studentId)) {
                total += o.duration;
            }
        }
        return total;
    }

    public synchronized JsonObject teacherItem(User t, int learningWith) {
        JsonObject o = new JsonObject();
        o.addProperty("id", t.id);
        o.addProperty("name", t.name);
        o.addProperty("avatar", t.avatar);
        o.addProperty("nationality", t.nationality);
        o.addProperty("status", t.type == 1 ? status(t) : 3);
        o.addProperty("called_time", talkTime(t.id, 0));
        o.addProperty("learning_time", learningWith);
        return o;
    }

    /** An order seen by one side: the other side's name, avatar, nationality and gender. */
    public synchronized JsonObject orderJson(Order o, int role) {
        User other = users.get(role == 1 ? o.sid : o.tid);
        JsonObject j = new JsonObject();
        j.addProperty("order_id", o.id);
        j.addProperty("tid", String.valueOf(o.tid));
        j.addProperty("sid", String.valueOf(o.sid));
        j.addProperty("create_time", o.createTime / 1000);
        j.addProperty("begin_time", o.createTime / 1000);
        j.addProperty("called_time", String.valueOf(o.duration));
        j.addProperty("total_amount", String.valueOf(o.amount));
        j.addProperty("status", o.status);
        j.addProperty("name", other.name);
        j.addProperty("avatar", other.avatar);
        j.addProperty("nationality", other.nationality);
        j.addProperty("gender", other.gender);
        j.addProperty("type", String.valueOf(role));
        j.addProperty("level", String.valueOf(o.level));
        j.addProperty("content", o.content);
        if (o.endTime != 0) {
            j.addProperty("recording", baseUrl + "recordings/" + o.id);
        }
        return j;
    }

    public synchronized JsonObject couponJson(Coupon c) {
        long now = System.currentTimeMillis();
        JsonObject j = new JsonObject();
        j.addProperty("id", c.id);
        j.addProperty("price", c.price / 100);
        j.addProperty("title", c.title);
        j.addProperty("description", c.description);
        j.addProperty("end_time", c.endTime / 1000);
        j.addProperty("to_available_days", Math.max(0, (int) ((c.startTime - now + DAY - 1) / DAY)));
        j.addProperty("to_expire_days", Math.max(0, (int) ((c.endTime - now + DAY - 1) / DAY)));
        return j;
    }

    /**
     * A teacher's weekly checkouts, newest first: each week's income and bad record.
     */
    public synchronized List<JsonObject> weeklyCheckouts(User teacher) {
        Map<Long, JsonObject> weeks = new TreeMap<>();
        Map<Long, int[]> bad = new HashMap<>();
        for (Order o : orders.values()) {
            if (o.tid == teacher.id) {
                long week = weekEnd(o.createTime);
                JsonObject w = week(weeks, week);
                w.addProperty("income", w.get("income").getAsLong() + o.amount);
            }
        }
        for (long missed : teacher.missedCalls) {
            long week = weekEnd(missed * 1000);
            week(weeks, week);
            counts(bad, week)[0]++;
        }
        for (JsonObject c : complaints) {
            Order o = orders.get(c.get("order_id").getAsString());
            if (o != null && o.tid == teacher.id) {
                long week = weekEnd(o.createTime);
                week(weeks, week);
                counts(bad, week)["3".equals(o.status) || "4".equals(o.status) ? 2 : 1]++;
            }
        }
        List<JsonObject> list = new ArrayList<>();
        for (Map.Entry<Long, JsonObject> e : weeks.entrySet()) {
            int[] n = counts(bad, e.getKey());
            JsonObject w = e.getValue();
            w.addProperty("detail", n[0] + "," + n[1] + "," + n[2]);
            list.add(0, w);
        }
        return list;
    }

    private static JsonObject week(Map<Long, JsonObject> weeks, long end) {
        JsonObject w = weeks.get(end);
        if (w == null) {
            w = new JsonObject();
            w.addProperty("checkout_date", end / 1000);
            w.addProperty("income", 0L);
            weeks.put(end, w);
        }
        return w;
    }

    private static int[] counts(Map<Long, int[]> bad, long week) {
        int[] n = bad.get(week);
        if (n == null) {
            n = new int[3];
            bad.put(week, n);
        }
        return n;
    }

    /** The end of the week (next Monday 00:00) that holds the given time. */
    static long weekEnd(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        do {
            c.add(Calendar.DAY_OF_MONTH, 1);
        } while (c.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY);
        return c.getTimeInMillis();
    }

    static JsonObject page(List<JsonObject> all, int page, int rows) {
        JsonArray list = new JsonArray();
        int from = Math.max(0, (page - 1) * rows);
        for (int i = from; i < all.size() && i < from + rows; i++) {
            list.add(all.get(i));
        }
        JsonObject data = new JsonObject();
        data.add("list", list);
        data.addProperty("total", all.size());
        return data;
    }
}
