/*
 * Plain Serializable holder whose public fields describe one person entry with contact details,
 * call time and level; it has no behavior.
 */
package com.tordezo.coolchat.activity;

import java.io.Serializable;

public class MyProfileTeacherListAdapterItem implements Serializable {
    public int user_id;
    public String name;
    public String mobile;
    public String avatar;
    public String content;
    public String called_time;
    public String level;
}
