/*
 * Part of the stand-in CoolChat server (see Backend): the HTTP API that the app's ApiClient and API
 * call, answering in the envelope {"code":0,"message":..,"data":..} from the one State.
 */
package com.tordezo.coolchat.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

class HttpApi {

    private final State state;
    private final HttpServer server;

    HttpApi(State state, int port) throws IOException {
        this.state = state;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    void stop() {
        server.stop(0);
    }

    /** A refusal: a non-zero code and its message. */
    private static class Refusal extends Exception {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static class Request {
        final String method;
        final String path;
        final Map<String, String> params = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();

        Request(String method, String path) {
            this.method = method;
            this.path = path;
        }

        String get(String key) {
            return params.get(key);
        }

        int getInt(String key, int def) {
            try {
                return Integer.parseInt(params.get(key));
            } catch (RuntimeException e) {
                return def;
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Request req = parse(ex);
            if (req.path.startsWith("files/")) {
                byte[] data;
                synchronized (state) {
                    data = state.files.get(req.path.substring("files/".length()));
                }
                send(ex, data == null ? 404 : 200, data == null ? new byte[0] : data, "application/octet-stream");
                return;
            }
            if (req.path.startsWith("recordings/")) {
                State.Order o;
                synchronized (state) {
                    o = state.orders.get(req.path.substring("recordings/".length()));
                }
                byte[] wav = o == null ? null : Wav.silence(o.duration);
                send(ex, wav == null ? 404 : 200, wav == null ? new byte[0] : wav, "audio/wav");
                return;
            }
            JsonObject envelope = new JsonObject();
            try {
                JsonElement data = route(req);
                envelope.addProperty("code", 0);
                envelope.addProperty("message", "ok");
                envelope.add("data", data == null ? JsonNull.INSTANCE : data);
            } catch (Refusal r) {
                envelope.addProperty("code", r.code);
                envelope.addProperty("message", r.getMessage());
            }
            send(ex, 200, envelope.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
        }
    }

    private static void send(HttpExchange ex, int status, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    // ---- request parsing

    private static Request parse(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
        Request req = new Request(ex.getRequestMethod(), path);
        form(ex.getRequestURI().getRawQuery(), req.params);
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            multipart(body, type.substring(type.indexOf("boundary=") + 9), req);
        } else if (body.length > 0) {
            form(new String(body, StandardCharsets.UTF_8), req.params);
        }
        return req;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void form(String text, Map<String, String> params) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static void multipart(byte[] body, String boundary, Request req) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<Integer> starts = new ArrayList<>();
        for (int i = 0; i + delimiter.length <= body.length; i++) {
            boolean match = true;
            for (int j = 0; j < delimiter.length && match; j++) {
                match = body[i + j] == delimiter[j];
            }
            if (match) {
                starts.add(i);
            }
        }
        for (int k = 0; k + 1 < starts.size(); k++) {
            int from = starts.get(k) + delimiter.length + 2;
            int to = starts.get(k + 1) - 2;
            String part = new String(body, from, Math.max(0, to - from), StandardCharsets.ISO_8859_1);
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String headers = part.substring(0, split);
            String name = attribute(headers, "name");
            if (name == null) {
                continue;
            }
            byte[] content = part.substring(split + 4).getBytes(StandardCharsets.ISO_8859_1);
            if (attribute(headers, "filename") != null) {
                req.files.put(name, content);
            } else {
                req.params.put(name, new String(content, StandardCharsets.UTF_8));
            }
        }
    }

    private static String attribute(String headers, String name) {
        int i = headers.indexOf(" " + name + "=\"");
        if (i < 0) {
            i = headers.indexOf(";" + name + "=\"");
        }
        if (i < 0) {
            return null;
        }
        int start = i + name.length() + 3;
        return headers.substring(start, headers.indexOf('"', start));
    }

    // ---- routes

    private State.User me(Request req) throws Refusal {
        State.User u = state.userByToken(req.get("token"));
        if (u == null) {
            throw new Refusal(612, "Please log in first.");
        }
        return u;
    }

    private State.User user(int id) throws Refusal {
        State.User u = state.user(id);
        if (u == null) {
            throw new Refusal(1105, "This account does not exist.");
        }
        return u;
    }

    private static boolean has(String s) {
        return s != null && !s.isEmpty();
    }

    private String storeBase64(String name, String data) {
        return state.storeFile(name, Base64.getMimeDecoder().decode(data));
    }

    private JsonElement route(Request req) throws Refusal {
        String[] seg = req.path.split("/");
        String m = req.method;
        synchronized (state) {
            switch (seg[0]) {
                case "verify_code":
                    return verifyCode(seg[1], req);
                case "users":
                    return users(m, seg[1], req);
                case "upload":
                    return upload(seg[1], req);
                case "teachers":
                    return seg.length == 1 ? teachers(req) : teacher(m, seg[1], req);
                case "orders":
                    return seg.length == 1 ? orders(req) : order(seg[1], req);
                case "mul_pay":
                    return payOrder(seg[1], req);
                case "coupons":
                    return "exchange".equals(seg[1]) ? exchange(req) : coupons(Integer.parseInt(seg[1]), req);
                case "calls":
                    return calls(seg[1], req);
                case "comment":
                    return "apply".equals(seg[1]) ? record(state.commentApplies, req)
                            : seg.length > 2 ? comments(Integer.parseInt(seg[2]), req) : comment(req);
                case "complain":
                    return record(state.complaints, req);
                case "feedback":
                    return feedback(req);
                case "recharge":
                    return recharge(seg[1], req);
                case "messages":
                    return message(req);
                case "share":
                    JsonObject link = new JsonObject();
                    link.addProperty("link", state.baseUrl + "share?user_id=" + me(req).id);
                    return link;
                case "collection":
                    return collection(m, seg[1], req);
                case "salary":
                    return salary(seg[1], req);
                default:
                    throw new Refusal(404, "No such request: " + m + " " + req.path);
            }
        }
    }

    private JsonElement verifyCode(String mobile, Request req) throws Refusal {
        String area = req.get("international_code");
        String module = req.get("module");
        State.User u = state.userByMobile(area, mobile);
        if ("register".equals(module) && u != null) {
            throw new Refusal(1102, "This phone number is already registered.");
        }
        if ("forget_password".equals(module) && u == null) {
            throw new Refusal(1105, "This account does not exist.");
        }
        state.issueVerifyCode(area, mobile, module);
        return null;
    }

    private JsonElement users(String m, String what, Request req) throws Refusal {
        String area = req.get("international_code");
        String mobile = req.get("mobile");
        switch (what) {
            case "register": {
                if (state.userByMobile(area, mobile) != null) {
                    throw new Refusal(1102, "This phone number is already registered.");
                }
                if (!state.takeVerifyCode(area, mobile, "register", req.get("verify_code"))) {
                    throw new Refusal(2101, "The verification code is wrong.");
                }
                state.createUser(area, mobile, req.get("passwd"));
                return null;
            }
            case "forget_password": {
                State.User u = state.userByMobile(area, mobile);
                if (u == null) {
                    throw new Refusal(1105, "This account does not exist.");
                }
                if (!state.takeVerifyCode(area, mobile, "forget_password", req.get("verify_code"))) {
                    throw new Refusal(2101, "The verification code is wrong.");
                }
                u.passwd = req.get("passwd");
                return null;
            }
            case "passwd": {
                State.User u = state.userByMobile(area, mobile);
                if (u == null) {
                    throw new Refusal(1105, "This account does not exist.");
                }
                u.passwd = req.get("passwd");
                return null;
            }
            case "change_password": {
                State.User u = me(req);
                String pwd = req.get("new_password");
                if (pwd == null || pwd.length() < 6) {
                    throw new Refusal(1111, "The new password is not valid.");
                }
                if (pwd.equals(u.passwd)) {
                    throw new Refusal(1116, "The new password is the same as the old one.");
                }
                u.passwd = pwd;
                return null;
            }
            case "user":
                if ("GET".equals(m)) {
                    return state.userJson(user(req.getInt("user_id", 0)), state.userByToken(req.get("token")));
                }
                return updateUser(req);
            case "user_payment": {
                State.User u = me(req);
                if ("GET".equals(m)) {
                    JsonObject p = new JsonObject();
                    p.addProperty("real_name", u.realName);
                    p.addProperty("paypal_account", u.paypalAccount);
                    return p;
                }
                u.realName = req.get("real_name");
                u.paypalAccount = req.get("paypal_account");
                return null;
            }
            case "balance": {
                JsonObject b = new JsonObject();
                b.addProperty("balance", me(req).balance);
                return b;
            }
            case "fund_flow": {
                List<JsonObject> flow = state.fundFlow.get(me(req).id);
                return State.page(flow == null ? Collections.<JsonObject>emptyList() : flow,
                        req.getInt("page", 1), req.getInt("listrows", 20));
            }
            default:
                throw new Refusal(404, "No such request: users/" + what);
        }
    }

    private JsonElement updateUser(Request req) throws Refusal {
        State.User u = me(req);
        if (req.getInt("user_id", u.id) != u.id) {
            throw new Refusal(612, "You can only change your own profile.");
        }
        String name = req.get("name");
        if (name != null && name.trim().isEmpty()) {
            throw new Refusal(1, "The name can not be empty.");
        }
        if (name != null) u.name = name;
        if (req.get("avatar") != null) u.avatar = req.get("avatar");
        if (req.get("gender") != null) u.gender = req.get("gender");
        if (req.get("nationality") != null) u.nationality = req.get("nationality");
        if (req.get("location") != null) u.location = req.get("location");
        if (req.get("introduce") != null) u.introduce = req.get("introduce");
        return null;
    }

    private JsonElement upload(String what, Request req) throws Refusal {
        State.User u = "pic".equals(what) ? me(req) : state.userByToken(req.get("token"));
        if ("pic".equals(what)) {
            if (!has(req.get("data"))) {
                throw new Refusal(1, "No picture.");
            }
            JsonObject image = new JsonObject();
            image.addProperty("url", storeBase64("avatar_" + u.id + "_" + System.nanoTime() + ".jpg", req.get("data")));
            return image;
        }
        state.logs.put(req.getInt("feedback_id", 0), req.get("data"));
        return null;
    }

    /** The teacher fields that an application and a profile update share. */
    private void teacherFields(State.User u, Request req) {
        if (has(req.get("avatar"))) {
            u.avatar = storeBase64("avatar_" + u.id + "_" + System.nanoTime() + ".jpg", req.get("avatar"));
        }
        if (req.get("introduce") != null) u.introduce = req.get("introduce");
        if (req.get("skype") != null) u.skype = req.get("skype");
        byte[] audio = req.files.get("introduce_audio");
        if (audio != null) {
            u.introduceAudio = state.storeFile("audio_" + u.id + "_" + System.nanoTime() + ".aac", audio);
        }
        if (has(req.get("audio_time_length"))) {
            u.audioTimeLength = req.get("audio_time_length");
        }
    }

    private JsonElement teacher(String m, String what, Request req) throws Refusal {
        if ("apply".equals(what) && "GET".equals(m)) {
            State.User u = user(req.getInt("user_id", 0));
            JsonObject s = new JsonObject();
            s.addProperty("status", u.applyStatus == null ? "0" : u.applyStatus);
            return s;
        }
        State.User u = me(req);
        if ("apply".equals(what)) {
            if (!has(req.get("name")) || req.get("name").trim().isEmpty()) {
                throw new Refusal(1, "The name can not be empty.");
            }
            u.name = req.get("name");
            if (has(req.get("gender"))) u.gender = req.get("gender");
            if (has(req.get("nationality"))) u.nationality = req.get("nationality");
            teacherFields(u, req);
            state.approveTeacher(u);
            return null;
        }
        if (u.type != 1) {
            throw new Refusal(1, "Only a teacher has a teacher profile.");
        }
        teacherFields(u, req);
        return state.userJson(u, u);
    }

    private JsonElement teachers(Request req) {
        List<JsonObject> online = new ArrayList<>();
        List<JsonObject> others = new ArrayList<>();
        for (State.User u : state.users.values()) {
            if (u.type == 1) {
                JsonObject item = state.teacherItem(u, 0);
                (item.get("status").getAsInt() == 1 ? online : others).add(item);
            }
        }
        online.addAll(others);
        return pageOfRows(online, req);
    }

    /** For the lists whose callers stop on a short or empty page: total is the page's row count. */
    private static JsonObject pageOfRows(List<JsonObject> all, Request req) {
        JsonObject page = State.page(all, req.getInt("page", 1), req.getInt("listrows", 20));
        page.addProperty("total", page.getAsJsonArray("list").size());
        return page;
    }

    private JsonElement orders(Request req) throws Refusal {
        State.User u = me(req);
        int role = req.getInt("role", 0);
        String status = req.get("status");
        long start = has(req.get("start_time")) ? Long.parseLong(req.get("start_time")) * 1000 : 0;
        List<JsonObject> list = new ArrayList<>();
        for (State.Order o : state.orders.values()) {
            boolean mine = role == 1 ? o.tid == u.id : o.sid == u.id;
            boolean wanted = !has(status) || ("," + status + ",").contains("," + o.status + ",");
            if (mine && wanted && o.createTime >= start) {
                list.add(0, state.orderJson(o, role));
            }
        }
        return State.page(list, req.getInt("page", 1), req.getInt("listrows", 20));
    }

    private State.Order myOrder(String id, State.User u) throws Refusal {
        State.Order o = state.orders.get(id);
        if (o == null || (o.sid != u.id && o.tid != u.id)) {
            throw new Refusal(1, "No such order.");
        }
        return o;
    }

    private JsonElement order(String id, Request req) throws Refusal {
        return state.orderJson(myOrder(id, me(req)), req.getInt("role", 0));
    }

    /** A charge for an unpaid order, less the coupon given. */
    private JsonElement payOrder(String id, Request req) throws Refusal {
        State.Order o = myOrder(id, me(req));
        if (!"2".equals(o.status)) {
            throw new Refusal(1, "This order needs no payment.");
        }
        long amount = o.amount;
        if (has(req.get("user_coupon_id"))) {
            State.Coupon c = state.coupons.get(Long.parseLong(req.get("user_coupon_id")));
            if (c == null || c.userId != o.sid || state.couponStatus(c) != 1) {
                throw new Refusal(1, "This coupon can not be used.");
            }
            c.usedBy = o.id;
            o.couponId = c.id;
            amount = Math.max(0, amount - c.price);
        }
        JsonObject charge = charge("O" + o.id, amount, req.get("channel"));
        return charge;
    }

    private JsonObject charge(String orderNo, long amount, String channel) {
        JsonObject charge = new JsonObject();
        charge.addProperty("id", "ch_" + System.nanoTime());
        charge.addProperty("order_no", orderNo);
        charge.addProperty("amount", amount);
        charge.addProperty("channel", channel);
        charge.addProperty("currency", "cny");
        return charge;
    }

    private JsonElement exchange(Request req) throws Refusal {
        State.Coupon c = state.exchange(me(req), req.get("discount_code"));
        if (c == null) {
            throw new Refusal(1, "Unknown exchange code.");
        }
        return state.couponJson(c);
    }

    private JsonElement coupons(int userId, Request req) throws Refusal {
        if (me(req).id != userId) {
            throw new Refusal(612, "These are not your coupons.");
        }
        int status = req.getInt("status", 1);
        List<JsonObject> list = new ArrayList<>();
        for (State.Coupon c : state.coupons.values()) {
            if (c.userId == userId && state.couponStatus(c) == status) {
                list.add(state.couponJson(c));
            }
        }
        return pageOfRows(list, req);
    }

    private JsonElement calls(String what, Request req) throws Refusal {
        State.User t = user(req.getInt("user_id", 0));
        if ("teacher".equals(what)) {
            JsonObject info = new JsonObject();
            info.addProperty("total_call_times", String.valueOf(state.talkTime(t.id, 0)));
            info.addProperty("missed_calls", t.missedCalls.size());
            return info;
        }
        List<JsonObject> list = new ArrayList<>();
        for (int i = t.missedCalls.size() - 1; i >= 0; i--) {
            JsonObject time = new JsonObject();
            time.addProperty("time", String.valueOf(t.missedCalls.get(i)));
            list.add(time);
        }
        JsonObject page = State.page(list, req.getInt("page", 1), req.getInt("listrows", 20));
        JsonArray times = new JsonArray();
        for (JsonElement e : page.getAsJsonArray("list")) {
            times.add(e.getAsJsonObject().get("time"));
        }
        page.add("list", times);
        return page;
    }

    private JsonElement comment(Request req) throws Refusal {
        State.User u = me(req);
        State.Order o = myOrder(req.get("order_id"), u);
        int level = req.getInt("level", 0);
        if (level < 1 || level > 5) {
            throw new Refusal(1, "Give one to five stars.");
        }
        o.level = level;
        o.content = req.get("content");
        o.status = "4";
        JsonObject c = new JsonObject();
        c.addProperty("teacher_id", o.tid);
        c.addProperty("user_id", u.id);
        c.addProperty("order_id", o.id);
        c.addProperty("level", level);
        c.addProperty("content", o.content);
        c.addProperty("create_time", System.currentTimeMillis() / 1000);
        state.comments.add(0, c);
        return null;
    }

    private JsonElement comments(int teacherId, Request req) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject c : state.comments) {
            if (c.get("teacher_id").getAsInt() == teacherId) {
                State.User author = state.user(c.get("user_id").getAsInt());
                JsonObject item = new JsonObject();
                item.add("content", c.get("content"));
                item.add("create_time", c.get("create_time"));
                item.add("level", c.get("level"));
                item.add("user_id", c.get("user_id"));
                item.addProperty("name", author.name);
                item.addProperty("avatar", author.avatar);
                item.addProperty("type", String.valueOf(author.type));
                list.add(item);
            }
        }
        return State.page(list, req.getInt("page", 1), req.getInt("listrows", 20));
    }

    /** A complaint or a request to change a comment, about one of the user's orders. */
    private JsonElement record(List<JsonObject> into, Request req) throws Refusal {
        State.User u = me(req);
        myOrder(req.get("order_id"), u);
        if (!has(req.get("content"))) {
            throw new Refusal(1, "Say what happened.");
        }
        JsonObject r = new JsonObject();
        r.addProperty("user_id", u.id);
        r.addProperty("order_id", req.get("order_id"));
        r.addProperty("content", req.get("content"));
        if (req.get("type") != null) {
            r.addProperty("type", req.getInt("type", 5));
        }
        into.add(r);
        return null;
    }

    private JsonElement feedback(Request req) throws Refusal {
        if (!has(req.get("content"))) {
            throw new Refusal(1, "Say something first.");
        }
        JsonObject f = new JsonObject();
        f.addProperty("id", state.feedbacks.size() + 1);
        f.addProperty("user_id", req.getInt("user_id", 0));
        f.addProperty("content", req.get("content"));
        state.feedbacks.add(f);
        JsonObject id = new JsonObject();
        id.add("id", f.get("id"));
        return id;
    }

    private static final int[][] RECHARGES = {{3000, 0}, {5000, 500}, {10000, 1500}, {20000, 4000}, {50000, 12000}};

    private JsonElement recharge(String what, Request req) throws Refusal {
        State.User u = me(req);
        switch (what) {
            case "list": {
                List<JsonObject> items = new ArrayList<>();
                for (int[] r : RECHARGES) {
                    JsonObject item = new JsonObject();
                    item.addProperty("amount", r[0]);
                    item.addProperty("receive_amount", r[1]);
                    item.addProperty("description", r[1] == 0 ? "" : "Pay " + r[0] / 100 + ", get " + r[1] / 100 + " more");
                    items.add(item);
                }
                return State.page(items, 1, items.size());
            }
            case "pay": {
                long amount = Long.parseLong(req.get("amount"));
                if (amount <= 0) {
                    throw new Refusal(1, "Choose an amount.");
                }
                long bonus = has(req.get("receive_amount")) ? Long.parseLong(req.get("receive_amount")) : 0;
                JsonObject charge = charge("R" + System.nanoTime(), amount, req.get("channel"));
                charge.addProperty("user_id", u.id);
                charge.addProperty("receive_amount", bonus);
                state.charges.put(charge.get("order_no").getAsString(), charge);
                return charge;
            }
            case "sync_notify": {
                JsonObject charge = state.charges.remove(req.get("recharge_id"));
                if (charge == null || charge.get("user_id").getAsInt() != u.id) {
                    throw new Refusal(1, "No such recharge.");
                }
                long credit = charge.get("amount").getAsLong() + charge.get("receive_amount").getAsLong();
                u.balance += credit;
                state.flow(u.id, credit, "Recharge");
                return null;
            }
            default:
                throw new Refusal(404, "No such request: recharge/" + what);
        }
    }

    /** The oldest notice waiting for the user, handed out once. */
    private JsonElement message(Request req) throws Refusal {
        State.User u = me(req);
        return u.messages.isEmpty() ? null : u.messages.remove(0);
    }

    private JsonElement collection(String m, String what, Request req) throws Refusal {
        State.User u = me(req);
        if ("teacher".equals(what)) {
            if ("POST".equals(m) || "DELETE".equals(m)) {
                State.User t = user(req.getInt("tid", 0));
                if ("POST".equals(m)) {
                    u.follows.add(t.id);
                } else {
                    u.follows.remove(t.id);
                }
                return null;
            }
            List<JsonObject> list = new ArrayList<>();
            for (int id : u.follows) {
                list.add(state.teacherItem(state.user(id), 0));
            }
            return State.page(list, 1, Math.max(1, list.size()));
        }
        List<JsonObject> fans = new ArrayList<>();
        for (State.User f : state.users.values()) {
            if (f.follows.contains(u.id)) {
                fans.add(state.teacherItem(f, state.talkTime(u.id, f.id)));
            }
        }
        return State.page(fans, 1, Math.max(1, fans.size()));
    }

    /** The older layer's salary views, from the teacher's weekly checkouts. */
    private JsonElement salary(String what, Request req) throws Refusal {
        State.User t = me(req);
        List<JsonObject> weeks = state.weeklyCheckouts(t);
        long now = System.currentTimeMillis() / 1000;
        switch (what) {
            case "summary": {
                JsonObject s = new JsonObject();
                long total = 0;
                for (JsonObject w : weeks) {
                    total += w.get("income").getAsLong();
                }
                s.addProperty("week_wages", weeks.isEmpty() ? 0 : weeks.get(0).get("income").getAsLong());
                s.addProperty("accumulate_amount", total);
                s.addProperty("balance_time", now);
                s.addProperty("checkout_date", State.weekEnd(System.currentTimeMillis()) / 1000);
                return s;
            }
            case "records": {
                List<JsonObject> list = new ArrayList<>();
                for (JsonObject w : weeks) {
                    JsonObject r = new JsonObject();
                    r.addProperty("id", "W" + w.get("checkout_date").getAsLong());
                    r.add("checkout_date", w.get("checkout_date"));
                    r.addProperty("status", w.get("checkout_date").getAsLong() <= now ? "paid" : "open");
                    r.addProperty("real_amount", String.format("%.2f", w.get("income").getAsLong() / 100.0));
                    list.add(r);
                }
                return State.page(list, req.getInt("page", 1), req.getInt("listrows", 20));
            }
            case "bad_records": {
                List<JsonObject> list = new ArrayList<>();
                for (JsonObject w : weeks) {
                    JsonObject r = new JsonObject();
                    r.add("checkout_date", w.get("checkout_date"));
                    r.addProperty("cut_payment", "0");
                    r.add("detail", w.get("detail"));
                    list.add(r);
                }
                JsonObject page = State.page(list, req.getInt("page", 1), req.getInt("listrows", 20));
                JsonArray texts = new JsonArray();
                for (JsonElement e : page.getAsJsonArray("list")) {
                    texts.add(e.toString());
                }
                page.add("list", texts);
                return page;
            }
            default:
                throw new Refusal(404, "No such request: salary/" + what);
        }
    }
}
