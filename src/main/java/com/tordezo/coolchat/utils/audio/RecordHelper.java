/*
 * Records AAC audio through the NIM SDK AudioRecorder and passes the recorder's start, success and
 * failure events to a RecordCallback. The ready, cancel and max-time events have empty handlers,
 * so a cancelled recording or one that hits its limit produces no RecordCallback call. start
 * begins recording, and finish and cancel both end it through completeRecord, differing only in
 * the flag passed.
 */
package com.tordezo.coolchat.utils.audio;

import android.content.Context;

import com.netease.nimlib.sdk.media.record.AudioRecorder;
import com.netease.nimlib.sdk.media.record.IAudioRecordCallback;
import com.netease.nimlib.sdk.media.record.RecordType;

import java.io.File;

public class RecordHelper {
    protected AudioRecorder audioMessageHelper;

    public RecordHelper(Context context, final RecordCallback callback) {
        audioMessageHelper = new AudioRecorder(
                context,
                RecordType.AAC,
                120,
                new IAudioRecordCallback() {
                    @Override
                    public void onRecordReady() {

                    }

                    @Override
                    public void onRecordStart(File file, RecordType recordType) {
                        // The callback receives the output file as soon as recording begins,
                        // before any audio is complete.
                        callback.onStart(file);
                    }

                    @Override
                    public void onRecordSuccess(File audioFile, long audioLength, RecordType recordType) {
                        // audioLength comes straight from the recorder and is passed through
                        // unchanged.
                        callback.onFinished(audioFile, audioLength);
                    }

                    @Override
                    public void onRecordFail() {
                        callback.onFail();
                    }

                    @Override
                    public void onRecordCancel() {

                    }

                    @Override
                    public void onRecordReachedMaxTime(int maxTime) {

                    }
                });
    }

    public boolean isRecording() {
        return audioMessageHelper.isRecording();
    }

    public void start() {
        audioMessageHelper.startRecord();
    }

    public void finish() {
        audioMessageHelper.completeRecord(false);
    }

    public void cancel() {
        audioMessageHelper.completeRecord(true);
    }

    public interface RecordCallback {
        void onStart(File file);

        void onFinished(File audioFile, long audioLength);

        void onFail();
    }
}
