/*
 * Routes log messages through one global level threshold to whatever Loggable outputs have been
 * registered. The public level methods call print, which drops messages below outputLevel, takes
 * the caller's file and line from the stack, prefixes them to the message and passes the result to
 * every output in the shared static set. SystemLog forwards to android.util.Log by level, while
 * FileLog appends timestamped lines to a file and applies its own threshold. Nothing appears
 * anywhere until addOutput has registered at least one output; with none registered, accepted
 * messages are simply dropped.
 */
package com.tordezo.coolchat.utils;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class LogUtil {
    public interface Loggable {
        /**
         * Each level carries the matching android.util.Log priority, so severity comparisons are
         * plain int comparisons (VERBOSE is lowest, ASSERT highest).
         */
        enum Level {
            v(Log.VERBOSE),
            d(Log.DEBUG),
            i(Log.INFO),
            w(Log.WARN),
            e(Log.ERROR),
            wtf(Log.ASSERT);

            Level(int level) {
                this.priority = level;
            }

            public int l() {
                return priority;
            }

            private int priority;

            @Override
            public String toString() {
                return name();
            }
        }

        void print(Level level, String tag, String content);

        void setLevel(Level level);

    }

    /**
     * Shared by all callers; as a HashSet it ignores a second add of the same instance and gives
     * no fixed order in which outputs are called.
     */
    private static Set<Loggable> outputs = new HashSet<>();
    private static Loggable.Level outputLevel;
    private static String TAG = "LogUtil";

    static{
        // Runs at class load, so verbose messages are rejected until setLogLevel lowers the
        // threshold.
        setLogLevel(Loggable.Level.d);
    }

    public static void setTAG(String TAG) {
        LogUtil.TAG = TAG;
    }

    public static void setLogLevel(Loggable.Level level) {
        outputLevel = level;
    }

    public static void addOutput(Loggable loggable) {
        outputs.add(loggable);
    }

    private static boolean isAcceptable(Loggable.Level level) {
        // Example: with outputLevel w (priority 5), a d message (3) is rejected and an e message
        // (6) is accepted.
        return level.l() >= outputLevel.l();
    }

    public static void d(String TAG, String message) {
        print(Loggable.Level.d, TAG, message);
    }

    public static void i(String TAG, String message) {
        print(Loggable.Level.i, TAG, message);
    }

    public static void w(String TAG, String message) {
        print(Loggable.Level.w, TAG, message);
    }

    public static void e(String TAG, String message) {
        print(Loggable.Level.e, TAG, message);
    }

    public static void wtf(String TAG, String message) {
        print(Loggable.Level.wtf, TAG, message);
    }

    private static void print(final Loggable.Level level, final String TAG, final String content) {
        if (isAcceptable(level)) {
            // index 2 is the caller of the public logging method
            StackTraceElement stackTraceElement = new Throwable().getStackTrace()[2];
            for (Loggable loggable : outputs) {
                // getContent runs once per output, and every output receives the same text and the
                // same caller location.
                loggable.print(level, TAG, getContent(content, stackTraceElement));
            }
        }
    }

    private static String getContent(String message, StackTraceElement stackTraceElement) {
        String fileName = stackTraceElement.getFileName();
        return "File." + "is" + (fileName != null ? "(" + fileName + ":" + stackTraceElement.getLineNumber() + ")" : "(Unknown)") + " " + "\u2588" + " " + message;
    }

    public static class SystemLog implements Loggable {
        /**
         * Copies the global threshold when the instance is created.
         */
        private Loggable.Level acceptLevel = outputLevel;

        @Override
        public void print(Level level, String TAG, String content) {
            switch (level) {
                case v:
                    Log.v(TAG, content);
                    break;
                case d:
                    Log.d(TAG, content);
                    break;
                case i:
                    Log.i(TAG, content);
                    break;
                case w:
                    Log.w(TAG, content);
                    break;
                case e:
                    Log.e(TAG, content);
                    break;
                case wtf:
                    Log.wtf(TAG, content);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void setLevel(Level level){
            this.acceptLevel = level;
        }
    }

    public static class FileLog implements Loggable {
        private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.CHINA);
        /**
         * Captured at construction, so later setLogLevel calls do not change this output's filter;
         * only setLevel does.
         */
        private Loggable.Level acceptLevel = outputLevel;
        private FileOutputStream fileOutputStream;

        public FileLog(String logPath) throws IOException {
            // logPath must contain '/': without one, lastIndexOf returns -1 and substring throws
            // StringIndexOutOfBoundsException. Example: "/a/b/log.txt" gives the directory "/a/b".
            File logDirectory = new File(logPath.substring(0, logPath.lastIndexOf('/')));
            if (!logDirectory.exists()) logDirectory.mkdirs();
            File logFile = new File(logPath);
            if (!logFile.exists()) logFile.createNewFile();
            // Append mode keeps whatever earlier runs wrote to the same file.
            fileOutputStream = new FileOutputStream(logFile, true);
        }

        @Override
        public void print(Level level, String TAG, String content) {
            if (level.l() >= acceptLevel.l()) {
                try {
                    // Writes one line such as "MM-dd HH:mm:ss.SSS e/TAG/content", encoded with the
                    // platform default charset; write failures are swallowed.
                    fileOutputStream.write((dateFormat.format(new Date()) + " " + level + "/" + TAG + "/" + content + "\n").getBytes());
                } catch (IOException e) {

                }
            }
        }

        @Override
        public void setLevel(Level level){
            this.acceptLevel = level;
        }

        @Override
        protected void finalize() throws Throwable {
            // Closes the stream only when the object is garbage collected, because FileLog has no
            // other close method.
            super.finalize();
            if (this.fileOutputStream != null) {
                fileOutputStream.flush();
                fileOutputStream.close();
            }
        }
    }
}
