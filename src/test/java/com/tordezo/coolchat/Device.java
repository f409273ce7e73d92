/*
 * Opens its own socket to the Backend, and a daemon thread reads length-prefixed frames into a
 * queue while callers send frames with rising serial numbers. request pairs a send with await,
 * which takes frames off the queue until one matches, so skipped frames are gone for later waits.
 * The static frame and readFrame build and parse the same 20-byte header.
 */
package com.tordezo.coolchat;

import static org.junit.Assert.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tordezo.coolchat.standin.Backend;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Another client on the stand-in backend's socket, playing a second device in a test.
 */
public class Device implements Closeable {

    public static class Frame {
        public int sid, cid, status, serial, flag;
        public String body;

        public JsonObject json() {
            // An empty body gives an empty object instead of a parse error.
            return body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        }
    }

    private final Socket socket;
    private final OutputStream out;
    private final LinkedBlockingQueue<Frame> frames = new LinkedBlockingQueue<>();
    private int serial = 1;

    public Device() throws IOException {
        this(Backend.SOCKET_PORT);
    }

    public Device(int port) throws IOException {
        socket = new Socket("127.0.0.1", port);
        out = socket.getOutputStream();
        Thread reader = new Thread(this::read, "test-device");
        // As a daemon the reader never keeps the JVM alive; it ends when the socket closes or the
        // stream ends.
        reader.setDaemon(true);
        reader.start();
    }

    private void read() {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                frames.add(readFrame(in));
            }
        } catch (IOException ignored) {
        }
    }

    public static Frame readFrame(DataInputStream in) throws IOException {
        // The length counts the whole frame including its own four bytes, so a 2-byte body arrives
        // as length 22 and rest holds 18 bytes.
        int length = in.readInt();
        byte[] rest = new byte[length - 4];
        in.readFully(rest);
        ByteBuffer b = ByteBuffer.wrap(rest);
        Frame f = new Frame();
        f.sid = b.get();
        f.cid = b.get();
        f.status = b.getShort();
        f.serial = b.getInt();
        // These skipped fields are the int and two bytes that frame writes as 0, 2 and 3; the byte
        // after flag is skipped by starting the body at offset 16 of rest.
        b.getInt();
        b.get();
        b.get();
        f.flag = b.get();
        f.body = new String(rest, 16, rest.length - 16, StandardCharsets.UTF_8);
        return f;
    }

    public static byte[] frame(int sid, int cid, int status, int serial, int flag, String body) {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(20 + bytes.length).putInt(20 + bytes.length).put((byte) sid).put((byte) cid)
                .putShort((short) status).putInt(serial).putInt(0).put((byte) 2).put((byte) 3).put((byte) flag)
                .put((byte) 0).put(bytes).array();
    }

    public synchronized void send(int sid, int cid, JsonObject body) throws IOException {
        // Serials start at 1 and rise per send; synchronized keeps the serial and the write of
        // each frame together across threads, and a null body goes out empty.
        out.write(frame(sid, cid, 0, serial++, 0, body == null ? "" : body.toString()));
        out.flush();
    }

    /** Sends a request and waits for its reply. */
    public Frame request(int sid, int cid, JsonObject body) throws IOException, InterruptedException {
        send(sid, cid, body);
        // Replies are taken as the frames with flag 1, while send always writes flag 0.
        return await(sid, cid, 1);
    }

    /** Waits for a frame with this service, command and flag, skipping others. */
    public Frame await(int sid, int cid, int flag) throws InterruptedException {
        // A 15 second deadline, polled in 100 ms steps so it is checked even when no frame comes.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            Frame f = frames.poll(100, TimeUnit.MILLISECONDS);
            if (f != null && f.sid == sid && f.cid == cid && f.flag == flag) {
                return f;
            }
        }
        fail("No frame " + sid + "," + cid + " came");
        return null;
    }

    public Frame login(String mobile, String password, String deviceKey) throws IOException, InterruptedException {
        JsonObject body = new JsonObject();
        body.addProperty("mobile", mobile);
        body.addProperty("password", password);
        body.addProperty("device_key", deviceKey);
        body.addProperty("role", 0);
        body.addProperty("international_code", "86");
        return request(1, 1, body);
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
