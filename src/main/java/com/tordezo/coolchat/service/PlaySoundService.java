/*
 * Plays short ring or hang-up sounds through one MediaPlayer that lives as long as the service.
 * The player is created in onCreate. Each start request stops and resets it, then loads the sound
 * chosen by the "type" extra, so a new request cuts off whatever was still playing. onDestroy
 * stops and releases the player.
 */
package com.tordezo.coolchat.service;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.tordezo.coolchat.R;
import com.tordezo.coolchat.utils.LogUtil;

import java.io.IOException;

/**
 * des:播声音的服务---暂时用单个实例，这样可以播前一个声音被当前正在播放的打断的声音
 */
public class PlaySoundService extends Service {

    private String TAG = PlaySoundService.class.getName();

    /**
     * These are the values of the "type" extra; any other value, or a missing extra (read as -1),
     * only stops the current sound.
     */
    public static final int SOUND_RING_TEACHER      = 0x01;
    public static final int SOUND_HANGUP            = 0x02;

    private MediaPlayer player;

    public PlaySoundService() {

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.d(TAG, "onBind-->");
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts the service, and 1 is the value of
        // START_STICKY.
        if (intent == null) return 1;
        int soundType = intent.getIntExtra("type", -1);
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            // reset puts the player back in the idle state so setDataSource can be called again
            // below.
            player.reset();
        }
        int soundResId = -1;
        switch (soundType) {
            case SOUND_RING_TEACHER:
                soundResId = R.raw.ringing_teacher;
                break;
            case SOUND_HANGUP:
                soundResId = R.raw.sound_hangup;
                break;
        }
        if (soundResId != -1) {
            try {
                // The sound is addressed by a resource URI built from the package name and the
                // numeric raw resource id.
                Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + soundResId);
                player.setDataSource(this, uri);
                // The sound plays on the ring stream, so its volume follows the ringer setting.
                player.setAudioStreamType(AudioManager.STREAM_RING);
                // prepare loads the sound synchronously; if loading fails, the IOException is only
                // printed and no sound plays.
                player.prepare();
                player.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogUtil.d(TAG, "onUnbind-->");
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        LogUtil.d(TAG, "onCreate-->");
        player = new MediaPlayer();
        player.setLooping(false);
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        LogUtil.d(TAG, "onDestroy() ");
        if (player != null) {
            player.stop();
            player.release();
        }
        super.onDestroy();
    }
}
