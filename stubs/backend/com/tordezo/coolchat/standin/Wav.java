/*
 * Part of the stand-in CoolChat server (see Backend): the recording of a call. The stand-in carries
 * no voice, so a recording is silence as long as the call.
 */
package com.tordezo.coolchat.standin;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class Wav {

    private static final int RATE = 8000;

    static byte[] silence(int seconds) {
        int samples = RATE * Math.max(1, seconds);
        ByteBuffer b = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + samples).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(RATE).putInt(RATE).putShort((short) 1).putShort((short) 8);
        b.put("data".getBytes()).putInt(samples);
        for (int i = 0; i < samples; i++) {
            b.put((byte) 128);
        }
        return b.array();
    }
}
