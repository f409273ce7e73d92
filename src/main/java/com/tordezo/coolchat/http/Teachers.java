package com.tordezo.coolchat.http;

/**
 * Rows of the teacher lists.
 */
public class Teachers {

    /**
     * status: 1 online, 2 busy, 3 offline; times in seconds.
     */
    public static class Item {
        public int id;
        public String name;
        public String avatar;
        public String nationality;
        public int status;
        public int called_time;
        public int learning_time;
    }
}
