/*
 * Keeps the logged-in user's id, token, type and role in memory and writes each change to the
 * ConfigUtil store, so they survive restarts. The constructor reloads them, falling back to 0 or
 * an empty string. A set of static helpers reads and writes teacher profile strings directly
 * through the store, with no cached copy. All store access uses the static mContext captured when
 * the singleton is first built, so instance must be called before any static helper. isLogined and
 * reset build on the stored id and token.
 */
package com.tordezo.coolchat.im.manager;

import android.content.Context;
import android.text.TextUtils;

import com.tordezo.coolchat.CoolChatApplication;
import com.tordezo.coolchat.utils.ConfigUtil;
import com.tordezo.coolchat.utils.LogUtil;
import com.tordezo.coolchat.utils.TagUtil;

public class CurrentUserManager {

    /**
     * Keys in the ConfigUtil store; renaming one leaves values saved under the old key unread.
     */
    public static final String CURRENT_USER_ID = "current_user_id";
    public static final String CURRENT_USER_TOKEN = "current_user_token";
    public static final String CURRENT_USER_TYPE = "current_user_type";
    public static final String CURRENT_USER_ROLE = "current_user_role";

    public static final String CURRENT_EXAMINE_AVATAR = "current_examine_avatar";
    public static final String CURRENT_EXAMINE_INTRODUCE_TEXT = "current_examine_introduce_text";
    public static final String CURRENT_EXAMINE_INTRODUCE_AUDIO = "current_examine_introduce_audio";
    public static final String CURRENT_EXAMINE_INTRODUCE_AUDIO_LENGTH = "current_examine_introduce_audio_length";
    public static final String CURRENT_EXAMINE_SKYPE_ID = "current_examine_skype_id";

    private static CurrentUserManager inst;
    /**
     * Static and set only by the first constructor call, so later instance(ctx) calls do not
     * change it.
     */
    private static Context mContext;

    private int id;
    private String token;
    private int type = 0 ;      //0=未知； 1=老师；2=学生
    private int role = 0 ;      //1=老师登入； 2=学生

    /**
     * Double-checked creation: the first caller's Context is the one kept, and the lock stops two
     * threads from each building an instance.
     */
    public static CurrentUserManager instance(Context ctx) {
        if (inst == null) {
            synchronized (CurrentUserManager.class) {
                if (inst == null) {
                    inst = new CurrentUserManager(ctx);
                }
            }
        }
        return inst;
    }

    /**
     * The instance for callers that hold no Context; the application is used if it is the first.
     */
    public static CurrentUserManager instance() {
        return instance(CoolChatApplication.getApplication());
    }

    private CurrentUserManager(Context ctx) {
        CurrentUserManager.mContext = ctx;
        ConfigUtil config = ConfigUtil.globalInstance(CurrentUserManager.mContext);
        this.id = config.getInt(CURRENT_USER_ID, 0);
        this.token = config.getString(CURRENT_USER_TOKEN, "");
        this.type = config.getInt(CURRENT_USER_TYPE, 0);
        this.role = config.getInt(CURRENT_USER_ROLE, 0);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
        // Writes through immediately, as every setter here does, so the constructor reloads the
        // value on the next start.
        ConfigUtil.globalInstance(CurrentUserManager.mContext).putInt(CURRENT_USER_ID, this.id);
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
        ConfigUtil.globalInstance(CurrentUserManager.mContext).putString(CURRENT_USER_TOKEN, this.token);
    }

    /**
     * 获取当前用户角色
     * @return 1=老师；2=学生
     */
    public int getRole() {
        // Logs on every read, so frequent role checks fill the ROLE log tag.
        LogUtil.d(TagUtil.ROLE, "get role " + this.role);
        return this.role;
    }

    /**
     * Role and type are separate stored fields, so they can disagree; for example, role 1 can sit
     * alongside type 0.
     */
    public boolean isTeacherRole() {
        return getRole() == 1;
    }

    public boolean isTeacherType() {
        return getType() == 1;
    }

    /**
     * 设置当前用户角色
     * @param role 1=老师；2=学生
     */
    public void setRole(int role) {
        LogUtil.d(TagUtil.ROLE, "set role " + this.role + " to " + role);
        this.role = role;
        ConfigUtil.globalInstance(CurrentUserManager.mContext).putInt(CURRENT_USER_ROLE, this.role);
    }

    /**
     * 设置老师数据
     *
     * @param img 头像
     * @param content 问答
     * @param url 自我介绍音频
     * @param skypeId skypeId
     */
    public static void setTeacherExamineInfo(String img,String content,String url,String skypeId){
        // Writes audio, text, avatar and skype id as four independent store entries.
        setUserExamineIntroduceAudio(url);
        setUserExamineIntroduceText(content);
        setUserExamineAvatar(img);
        setUserExamineSkypeId(skypeId);
    }

    /**
     * 设置老师问答
     *
     * @param exIntroduceText 老师问答
     */
    public static void setUserExamineIntroduceText(String exIntroduceText) {
        ConfigUtil.globalInstance(CurrentUserManager.mContext).putString(CURRENT_EXAMINE_INTRODUCE_TEXT, exIntroduceText);
    }

    /**
     * 设置老师自我介绍
     *
     * @param exIntroduceAudio 老师自我介绍
     */
    public static void setUserExamineIntroduceAudio(String exIntroduceAudio) {
        ConfigUtil.globalInstance(CurrentUserManager.mContext).putString(CURRENT_EXAMINE_INTRODUCE_AUDIO, exIntroduceAudio);
    }

    /**
     * 设置老师自我介绍长度
     *
     * @param exIntroduceAudio 语音介绍长度
     */
    public static void setUserExamineIntroduceAudioLength(String exIntroduceAudio) {
        ConfigUtil.globalInstance(CurrentUserManager.mContext).putString(CURRENT_EXAMINE_INTRODUCE_AUDIO_LENGTH, exIntroduceAudio);
    }

    /**
     * 设置老师skypeId
     *
     * @param exSkype skypeId
     */
    public  static void setUserExamineSkypeId(String exSkype) {
        ConfigUtil.globalInstance(CurrentUserManager.mContext).putString(CURRENT_EXAMINE_SKYPE_ID, exSkype);
    }

    /**
     * 设置老师头像
     *
     * @param exAvatar 老师头像
     */
    public  static void setUserExamineAvatar(String exAvatar) {
        ConfigUtil.globalInstance(CurrentUserManager.mContext).putString(CURRENT_EXAMINE_AVATAR, exAvatar);
    }

    /**
     * 获取老师头像
     *
     */
    public static String getUserExamineAvatar(){
        // Reads the store on every call and returns an empty string when nothing was saved.
        return ConfigUtil.globalInstance(CurrentUserManager.mContext).getString(CURRENT_EXAMINE_AVATAR,"");
    }

    /**
     * 获取老师问答
     *
     */
    public static String getUserExamineIntroduceText(){
        return ConfigUtil.globalInstance(CurrentUserManager.mContext).getString(CURRENT_EXAMINE_INTRODUCE_TEXT,"");
    }

    /**
     * 获取老师自我介绍
     *
     */
    public static String getUserExamineIntroduceAudio(){
        return ConfigUtil.globalInstance(CurrentUserManager.mContext).getString(CURRENT_EXAMINE_INTRODUCE_AUDIO,"");
    }

    /**
     * 获取老师自我介绍时长
     *
     */
    public static String getUserExamineIntroduceAudioLength(){
        return ConfigUtil.globalInstance(CurrentUserManager.mContext).getString(CURRENT_EXAMINE_INTRODUCE_AUDIO_LENGTH,"");
    }

    /**
     * 获取老师skypeId
     *
     */
    public static String getUserExamineSkypeId(){
        return ConfigUtil.globalInstance(CurrentUserManager.mContext).getString(CURRENT_EXAMINE_SKYPE_ID,"");
    }

    /**
     * 获取当前用户类型
     * @return 0=未知；1=老师；2=学生
     */
    public int getType() {
        return type;
    }

    public void setType(int userType) {
        this.type = userType;
        ConfigUtil.globalInstance(CurrentUserManager.mContext).putInt(CURRENT_USER_TYPE, this.type);
    }

    public boolean isLogined() {
        // Needs both a positive id and a non-empty token. For example, id 12 with an empty token
        // gives false.
        return getId() > 0 && !TextUtils.isEmpty(getToken());
    }

    /**
     * 清除本地缓存的用户信息
     */
    public void reset() {
        // Every field is written back to storage.
        setToken("");
        // Clears the four teacher profile strings, then separately clears the audio length, which
        // setTeacherExamineInfo does not touch.
        setTeacherExamineInfo("","","","");
        setUserExamineIntroduceAudioLength("");
        // Type and role go back to 0, the unknown value, and id is cleared last; once id is 0,
        // isLogined returns false.
        setType(0);
        setRole(0);
        setId(0);
    }
}
