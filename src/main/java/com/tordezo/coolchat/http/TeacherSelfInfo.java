package com.tordezo.coolchat.http;

public class TeacherSelfInfo {

    /**
     * A teacher's figures: total talk time in seconds and the number of missed calls.
     */
    public static class Data {
        public String total_call_times;
        public int missed_calls;
    }
}
