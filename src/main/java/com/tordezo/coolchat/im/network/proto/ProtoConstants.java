/*
 * Holds the protocol's shared numbers: byte service ids for packet headers, byte command ids
 * grouped by service, notification kinds, and user type, role and sex values. It also has a kick
 * reason, a course type and integer response codes. The selected server address lives in two
 * mutable static fields, which start on the release host and port and can be reassigned at
 * runtime, beside a mutable client flag. Every other value is a static final primitive or string,
 * so Java inlines it into the classes that use it, and changing one means rebuilding them.
 */
package com.tordezo.coolchat.im.network.proto;

public class ProtoConstants {

    //==================================HEADER==================================
    //for create packet header
    public static final byte SID_LOGIN = 0x01;//登陆
    public static final byte SID_SELF_INFO = 0x02;//登陆后基础信息
    public static final byte SID_CALL = 0x0a;//打电话相关
    public static final byte SID_ORDER = 0x0b;//培训支付
    public static final byte SID_LINK = 0x14;//保持连接
    /**
     * A header pairs one of these service ids with a command id from the groups below;
     * NotifyPacket, for example, is built with SID_SYS_NOTIFY and NOTIFY_MESSAGE.
     */
    public static final byte SID_SYS_NOTIFY = 0x1e;//存在服务器push数据 场景



    //==================================SERVER==================================
    //for online releaseServer
    public static final String releaseServerIp = "203.0.113.1";
    public static final int releasePort = 8282;

    //for online testServer
    public static final String testServerIp = "203.0.113.2";
    public static final int testPort = 7272;

    public static final int developPort = 9292;

    // 当前选择的服务器
    public static String serverIp = releaseServerIp;
    /**
     * serverIp and serverPort are not final, so the chosen server can be switched while the app
     * runs. Code that reads them gets whatever was assigned last, starting from the release pair.
     */
    public static int serverPort = releasePort;




    //==================================TYPE==================================
    public static final int TYPE_STUDENT = 0;//学生
    public static final int TYPE_TEACHER = 1;//老师





    //==================================ROLE==================================
    public static final int ROLE_STUDENT = 0;//学生
    public static final int ROLE_TEACHER = 1;//老师

    public static final int SEX_MALE = 0;//男
    public static final int SEX_FEMALE = 1;//女

    /**
     * Mutable static flag, false until some code sets it; because it is not final it is read at
     * runtime rather than inlined.
     */
    public static boolean isTacherClient = false;


    /*************************
     * command id
     ******************/
    //Login
    public static final byte CID_LOGIN = 1;
    public static final byte CID_RELOGIN = 2;
    public static final byte CID_HEARTBEAT = 1;
    public static final byte CID_KICK = 3;
    public static final byte CID_LOGOFF = 4;

    //CHAT
    public static final byte CID_STUDENT_CALL_TEACHER = 1;
    public static final byte CID_CALLING_ALIVE = 2;
    public static final byte CID_CALLING_ABNORMAL_DISCONNECT = 3;
    public static final byte CID_STUDENT_HANGUP = 8;
    public static final byte CID_HANGUP_INSUFFICIENT_BALANCE = 8;
    public static final byte CID_STUDENT_INSUFFICIENT_BALANCE = 7;
    public static final byte CID_STUDENT_REPORT_ENTER_ROOM = 3;

    public static final byte CID_TEACHER_GOT_NEW_CALL = 4;
    public static final byte CID_STUDENT_HANGUP_NOTIFICATION = 10;

    public static final byte CID_OPPOSITE_ENTER = 2;
    public static final byte CID_TEACHER_REPORT_ENTER_ROOM = 5;
    public static final byte CID_TEACHER_REPORT_NO_ANSWER = 6;

    //notification
    public static final byte NOTIFY_SYSTEM = 0x01;//该类消息为客户端级别的消息（如：踢出）
    /**
     * Both notification packet classes in this package pass this command id to their base
     * constructor.
     */
    public static final byte NOTIFY_MESSAGE = 0x02;//该类消息为push数据 场景
    public static final byte NOTIFY_MESSAGE_REVIEW = 0x03;// 强制升级回顾场景
    public static final byte NOTIFY_CLIENT_REDY = 0x04;//客户端准备好即可接收数据

    //order
    public static final byte CID_ORDER_PAYINFO = 2;

    /**
     * The user kicked by multi devices.
     */
    public static final int KICK_REASON_MULTI_DEVICES = 1;
    public static final int COURSE_TYPE_DEFAULT = 0;


    /***************response***********************/
    // default
    public static final int CODE_OK = 200;
    public static final int CODE_SOCKET_NOT_READY = -2390;
    public static final int CODE_NETWORK_ERROR = -1;

    // 600+ login
    public static final int CODE_NOT_LOGIN = 612;
    public static final int CODE_PWD_WRONG = 601;
    public static final int CODE_ACCOUNT_NOT_EXISTS = 604;
    public static final int CODE_TOKEN_EXPIRED = 602;
    public static final int CODE_KICKED = 603;

    public static final int CODE_NO_TEACHER_ONLINE = 607;
    public static final int CODE_SOCKET_NO_ANSWER = -2391;
    public static final int CODE_NOT_ENOUGH_PARAMS = 605;
    public static final int CODE_CALLING_NOT_EXISTS = 606;
    public static final int CODE_TEACHER_CANT_CALL = 609;
    public static final int CODE_TEACHER_BUSY = 617;
    public static final int CODE_TEACHER_OFFLINE = 616;
    public static final int CODE_RELOGIN_NO_DATA = -1299;
    public static final int CODE_JOIN_ROOM_FAID_TEACHER_GONE = 614;
    public static final int CODE_INSUFFICIENT_BALANCE = 618;


    public static final int CODE_ORDER_NOT_PAY = 615;


    // 404
    public static final int CODE_TIME_OUT = 404;
    public static final int CODE_TEACHER_NOT_CATCHED_STUDENT = 610;


}
