/*
 * Drives a single MediaPlayer for audio playback and can defer a start until the player is
 * prepared. A source comes from a constructor or from setDataSource, which prepares synchronously
 * for a File and asynchronously for a URL. lazyStart starts right away when prepared; otherwise it
 * stores the completion listener and raises needToStart, and whichever prepare step finishes next
 * calls start. While a Handler and OnPayingListener are set, a self-reposting task reports
 * position and duration every 100 ms during playback. release frees the player and clears the
 * shared listener and handler fields, which ends the polling.
 */
package com.tordezo.coolchat.utils.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.widget.SeekBar;

import java.io.File;

public class AudioPlayHelper {
    private MediaPlayer mediaPlayer;
    /**
     * Cleared at the start of each setDataSource call and set only once prepare finishes; the
     * constructors leave it false.
     */
    private boolean isPrepared = false;
    /**
     * Raised by lazyStart on an unprepared player and lowered by stop, pause, pauseTo0, release or
     * a failed synchronous prepare; while it is raised isPlaying reports true.
     */
    private boolean needToStart = false;
    private SeekBar seekbar;
    private MediaPlayer.OnCompletionListener completionListener;
    private Handler handler;
    private OnPayingListener listener;

    public AudioPlayHelper() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    public AudioPlayHelper(Context context, File uri) {
        // isPrepared stays false here, so lazyStart treats this player as unprepared until a
        // setDataSource call succeeds.
        mediaPlayer = MediaPlayer.create(context, Uri.fromFile(uri));
        // create gives null for a source that cannot be opened; the helper then waits for one.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    public AudioPlayHelper(Context context, String url) {
        mediaPlayer = MediaPlayer.create(context, Uri.parse(url));
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    public void setDataSource(Context context, File uri) {
        isPrepared = false;
        try {
            // reset brings a used player back to the idle state, the only state in which a new
            // data source may be set.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(context, Uri.fromFile(uri));
            // Blocks the calling thread until the file is decoded, so a pending lazyStart begins
            // within this call.
            mediaPlayer.prepare();
            isPrepared = true;
            if (needToStart) {
                start(completionListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A start that was waiting for this file ends at once, as if it had played.
            if (needToStart && completionListener != null) {
                completionListener.onCompletion(mediaPlayer);
            }
            needToStart = false;
        }
    }


    public void setDataSource(String url, final MediaPlayer.OnPreparedListener listener) {
        isPrepared = false;
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(url);
            // Returns at once; preparation finishes later and reaches the listener set on the next
            // line.
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // The caller's listener is called on every prepare without a null check, so it
                    // must not be null; URL errors are only logged and give no completion
                    // callback.
                    isPrepared = true;
                    if (needToStart) {
                        start(completionListener);
                    }
                    listener.onPrepared(mp);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setOnPaying(Handler handler, OnPayingListener listener) {
        this.listener = listener;
        this.handler = handler;
        postNext();
    }

    private void postNext() {
        if (handler == null || listener == null) {
            return;
        }
        // Each call begins its own repeating chain, and start calls this again; all chains stop
        // together once release clears handler and listener, since the reposting call returns
        // early then.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Nothing is reported while paused or stopped, but the chain keeps reposting so
                // updates resume with playback.
                if (handler != null && listener != null && mediaPlayer != null && mediaPlayer.isPlaying()) {
                    listener.onUpdate(mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration(), mediaPlayer);
                }
                postNext();
            }
        }, 100L);
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public void setSeekbar(SeekBar seekbar) {
        this.seekbar = seekbar;
    }

    public void release() {
        mediaPlayer.release();
        needToStart = false;
        listener = null;
        handler = null;
        completionListener = null;

    }


    public void start(MediaPlayer.OnCompletionListener listener) {
        mediaPlayer.setOnCompletionListener(listener);
        mediaPlayer.start();
        postNext();
    }

    public void lazyStart(MediaPlayer.OnCompletionListener listener) {
        // Does nothing while already playing. For example, a call before prepareAsync finishes
        // stores the listener and sets needToStart, and onPrepared later calls start with it.
        if (!mediaPlayer.isPlaying()) {
            if (isPrepared()) {
                start(listener);
            } else {
                completionListener = listener;
                needToStart = true;
            }
        }
    }

    public void stop() {
        needToStart = false;
        mediaPlayer.stop();
    }

    public void seekTo(int duration) {
        mediaPlayer.seekTo(duration);
    }

    public void pauseTo0() {
        needToStart = false;
        mediaPlayer.pause();
        mediaPlayer.seekTo(0);
    }

    public void pause() {
        // The flag is cleared first, so the isPlaying check below reflects only the real player
        // state.
        needToStart = false;
        if (isPlaying()) {
            mediaPlayer.pause();
        }
    }

    public boolean isPlaying() {
        // && binds tighter than ||, so this is true when the player is playing or when a deferred
        // start is still waiting.
        return mediaPlayer != null && mediaPlayer.isPlaying() || needToStart;
    }

    public boolean isPrepared() {
        return isPrepared;
    }

    public interface OnPayingListener {
        void onUpdate(int currentPosition, int maxDuration, MediaPlayer mediaPlayer);
    }
}
