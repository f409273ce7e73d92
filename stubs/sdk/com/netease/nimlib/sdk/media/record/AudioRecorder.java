/*
 * Stand-in for the NetEase IM SDK's audio recorder (com.netease.nimlib.sdk.media.record), which no
 * registry serves. It records AAC from the microphone into a file with Android's MediaRecorder and
 * reports through IAudioRecordCallback on the calling thread.
 */
package com.netease.nimlib.sdk.media.record;

import android.content.Context;
import android.media.MediaRecorder;

import java.io.File;

/**
 * startRecord stores the MediaRecorder only once it has started, so isRecording and completeRecord
 * key off that field, and a set-up failure releases it and reports onRecordFail. Reaching
 * maxDuration reports the limit and then completes as a success. A stop that throws turns
 * completion into a cancel, which deletes the file.
 */
public class AudioRecorder {

    private final Context context;
    private final RecordType recordType;
    private final int maxDuration;
    private final IAudioRecordCallback callback;
    private MediaRecorder recorder;
    private File file;
    private long startTime;

    /**
     * maxDuration is in seconds.
     */
    public AudioRecorder(Context context, RecordType recordType, int maxDuration, IAudioRecordCallback callback) {
        this.context = context.getApplicationContext();
        this.recordType = recordType;
        this.maxDuration = maxDuration;
        this.callback = callback;
    }

    public boolean isRecording() {
        return recorder != null;
    }

    public void startRecord() {
        if (recorder != null) {
            return;
        }
        callback.onRecordReady();
        File dir = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        file = new File(dir, "record_" + System.currentTimeMillis() + ".aac");
        MediaRecorder r = new MediaRecorder();
        try {
            r.setAudioSource(MediaRecorder.AudioSource.MIC);
            r.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            r.setOutputFile(file.getAbsolutePath());
            r.setMaxDuration(maxDuration * 1000);
            r.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        callback.onRecordReachedMaxTime(maxDuration);
                        completeRecord(false);
                    }
                }
            });
            r.prepare();
            r.start();
        } catch (Exception e) {
            r.release();
            callback.onRecordFail();
            return;
        }
        recorder = r;
        startTime = System.currentTimeMillis();
        callback.onRecordStart(file, recordType);
    }

    /**
     * Stops recording and reports the file, or discards it when cancel is true. Does nothing
     * while not recording.
     */
    public void completeRecord(boolean cancel) {
        if (recorder == null) {
            return;
        }
        MediaRecorder r = recorder;
        recorder = null;
        try {
            r.stop();
        } catch (RuntimeException e) {
            cancel = true;
        } finally {
            r.release();
        }
        if (cancel) {
            file.delete();
            callback.onRecordCancel();
        } else {
            callback.onRecordSuccess(file, System.currentTimeMillis() - startTime, recordType);
        }
    }
}
