/*
 * Part of the stand-in CoolChat server (see Backend): the IM socket protocol. A frame is a 20-byte
 * big-endian header (whole length, service id, command id, status, serial, sender, two version
 * bytes, flag, reserved) and a UTF-8 JSON body. A reply echoes the request's serial, service and
 * command with flag 1 and carries its result in the status; a push has flag 0 and a serial from
 * 1,000,000 up; frames with a non-zero flag from the client are acks and are dropped.
 */
package com.tordezo.coolchat.standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

class SocketApi implements State.Pusher {

    private final State state;
    private final ServerSocket server;
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final AtomicInteger pushSerial = new AtomicInteger(1000000);
    private volatile boolean running = true;

    /** One client connection, bound to a user once logged in. */
    private class Session {
        final Socket socket;
        final OutputStream out;
        volatile int userId;
        volatile int role;
        volatile String deviceKey;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        synchronized void write(int sid, int cid, int status, int serial, int flag, String body) {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ByteBuffer b = ByteBuffer.allocate(20 + bytes.length);
            b.putInt(20 + bytes.length).put((byte) sid).put((byte) cid).putShort((short) status)
                    .putInt(serial).putInt(0).put((byte) 2).put((byte) 3).put((byte) flag).put((byte) 0).put(bytes);
            try {
                out.write(b.array());
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    SocketApi(State state, int port) throws IOException {
        this.state = state;
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        }, "standin-socket-accept");
        accept.setDaemon(true);
        accept.start();
    }

    void stop() {
        running = false;
        try {
            server.close();
        } catch (IOException ignored) {
        }
        closeAll();
    }

    void closeAll() {
        for (Session s : sessions) {
            s.userId = 0;
            s.close();
        }
        sessions.clear();
    }

    private void acceptLoop() {
        while (running) {
            try {
                final Session session = new Session(server.accept());
                sessions.add(session);
                Thread reader = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        readLoop(session);
                    }
                }, "standin-socket-session");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                if (running) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void readLoop(Session session) {
        try {
            DataInputStream in = new DataInputStream(session.socket.getInputStream());
            while (true) {
                int length = in.readInt();
                byte[] rest = new byte[length - 4];
                in.readFully(rest);
                ByteBuffer b = ByteBuffer.wrap(rest);
                int sid = b.get();
                int cid = b.get();
                b.getShort();
                int serial = b.getInt();
                b.getInt();
                b.get();
                b.get();
                int flag = b.get();
                b.get();
                String body = new String(rest, 16, rest.length - 16, StandardCharsets.UTF_8);
                if (flag == 0) {
                    handle(session, sid, cid, serial, body);
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            sessions.remove(session);
            session.close();
            disconnected(session);
        }
    }

    private static JsonObject json(String body) {
        try {
            return body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private void reply(Session s, int sid, int cid, int serial, int status, JsonObject body) {
        s.write(sid, cid, status, serial, 1, body == null ? "" : body.toString());
    }

    private void handle(Session s, int sid, int cid, int serial, String text) {
        JsonObject body = json(text);
        int code = sid * 31 + cid;
        State.User me = s.userId == 0 ? null : state.user(s.userId);
        switch (code) {
            case 1 * 31 + 1:
                login(s, serial, body);
                return;
            case 1 * 31 + 2:
                relogin(s, serial, body);
                return;
            case 20 * 31 + 1:
            case 20 * 31 + 2:
                reply(s, sid, cid, serial, 200, null);
                return;
            case 30 * 31 + 4:
                if (me != null) {
                    pushNotices(me);
                }
                return;
            default:
                break;
        }
        if (me == null) {
            reply(s, sid, cid, serial, 612, null);
            return;
        }
        switch (code) {
            case 1 * 31 + 4:
                s.userId = 0;
                s.role = 0;
                state.hangUp(me, 7);
                return;
            case 2 * 31 + 1: {
                s.role = body.has("role") ? body.get("role").getAsInt() : 0;
                JsonObject role = new JsonObject();
                role.addProperty("role", s.role);
                reply(s, sid, cid, serial, 200, role);
                return;
            }
            case 30 * 31 + 5:
                reply(s, sid, cid, serial, 200, examine(me));
                return;
            case 10 * 31 + 1: {
                Integer tid = body.has("tid") ? body.get("tid").getAsInt() : null;
                Object[] result = state.call(me, tid);
                reply(s, sid, cid, serial, (Integer) result[0], (JsonObject) result[1]);
                return;
            }
            case 10 * 31 + 3:
                reply(s, sid, cid, serial, state.studentEntered(me), null);
                return;
            case 10 * 31 + 5:
                reply(s, sid, cid, serial, state.teacherEntered(me), null);
                return;
            case 10 * 31 + 6:
                state.noAnswer(me);
                return;
            case 10 * 31 + 8:
                state.hangUp(me, body.has("type") ? body.get("type").getAsInt() : 0);
                return;
            default:
                reply(s, sid, cid, serial, 404, null);
        }
    }

    private void login(Session s, int serial, JsonObject body) {
        String mobile = str(body, "mobile");
        String area = str(body, "international_code");
        String password = str(body, "password");
        if (mobile == null || area == null) {
            reply(s, 1, 1, serial, 605, null);
            return;
        }
        State.User u = state.userByMobile(area, mobile);
        if (u == null) {
            reply(s, 1, 1, serial, 604, null);
            return;
        }
        if (u.passwd != null && !u.passwd.equals(password)) {
            reply(s, 1, 1, serial, 601, null);
            return;
        }
        if (u.passwd == null) {
            u.passwd = password;
        }
        String device = str(body, "device_key");
        for (Session other : sessions) {
            if (other != s && other.userId == u.id && (device == null || !device.equals(other.deviceKey))) {
                other.userId = 0;
                other.write(1, 3, 200, pushSerial.incrementAndGet(), 0, "");
            }
        }
        state.startSession(u);
        s.userId = u.id;
        s.role = body.has("role") ? body.get("role").getAsInt() : 0;
        s.deviceKey = device;
        JsonObject r = new JsonObject();
        r.addProperty("user_id", u.id);
        r.addProperty("type", u.type);
        r.addProperty("token", u.token);
        r.addProperty("nim_id", u.nimId());
        r.addProperty("nim_token", u.nimToken);
        reply(s, 1, 1, serial, 200, r);
    }

    private void relogin(Session s, int serial, JsonObject body) {
        State.User u = state.userByToken(str(body, "token"));
        if (u == null) {
            reply(s, 1, 2, serial, 602, null);
            return;
        }
        s.userId = u.id;
        s.role = body.has("role") ? body.get("role").getAsInt() : 0;
        s.deviceKey = str(body, "device_key");
        JsonObject r = new JsonObject();
        r.addProperty("token", u.token);
        r.addProperty("device_key", s.deviceKey);
        r.addProperty("role", s.role);
        r.addProperty("is_background", String.valueOf(body.has("is_background") ? body.get("is_background").getAsInt() : 0));
        reply(s, 1, 2, serial, 200, r);
    }

    private JsonObject examine(State.User u) {
        JsonObject r = new JsonObject();
        r.addProperty("apply_status", u.applyStatus == null ? 0 : Integer.parseInt(u.applyStatus));
        r.addProperty("examine_introduce", u.introduce);
        r.addProperty("examine_introduce_audio", u.introduceAudio);
        r.addProperty("examine_audio_time_length", u.audioTimeLength);
        r.addProperty("examine_avatar", u.avatar);
        r.addProperty("examine_skype", u.skype);
        return r;
    }

    /** The notices (30,2) and review notices (30,3) held for the user, once its client is ready. */
    private void pushNotices(State.User u) {
        List<JsonObject> notices;
        List<JsonObject> reviews;
        synchronized (state) {
            notices = new ArrayList<>(u.notices);
            reviews = new ArrayList<>(u.reviews);
            u.notices.clear();
            u.reviews.clear();
        }
        for (JsonObject n : notices) {
            push(u.id, 30, 2, 200, n);
        }
        for (JsonObject r : reviews) {
            push(u.id, 30, 3, 200, r);
        }
    }

    private void disconnected(Session s) {
        int userId = s.userId;
        s.userId = 0;
        if (userId != 0 && !isConnected(userId)) {
            State.User u = state.user(userId);
            if (u != null) {
                state.hangUp(u, 7);
            }
        }
    }

    // ---- State.Pusher

    @Override
    public boolean isConnected(int userId) {
        for (Session s : sessions) {
            if (s.userId == userId) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isOnlineTeacher(int userId) {
        for (Session s : sessions) {
            if (s.userId == userId && s.role == 1) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void push(int userId, int sid, int cid, int status, JsonObject body) {
        for (Session s : sessions) {
            if (s.userId == userId) {
                s.write(sid, cid, status, pushSerial.incrementAndGet(), 0, body == null ? "" : body.toString());
            }
        }
    }
}
