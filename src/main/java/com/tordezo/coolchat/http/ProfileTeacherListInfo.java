package com.tordezo.coolchat.http;

/**
 * One evaluation of a teacher; create_time in seconds, type "1" when the author is a teacher.
 */
public class ProfileTeacherListInfo {

    public String content;
    public long create_time;
    public String name;
    public float level;
    public String avatar;
    public String type;
    public int user_id;
}
