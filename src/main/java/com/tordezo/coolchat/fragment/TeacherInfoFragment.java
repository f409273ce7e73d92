/*
 * Shows a teacher's price, time, introduction and an optional voice clip. Each setter stores its
 * value and, once the views exist, posts the text to its view; onViewCreated applies the stored
 * values, so setters may run before or after the view is created. Playback goes through
 * AudioPlayHelper: setupAudio sets the source and preparation finishes in onPrepared, and a tap
 * before that sets needAudioStart so playback starts once preparation completes. Playback is
 * paused in onPause, and the helper is stopped and released in onDestroy.
 */
package com.tordezo.coolchat.fragment;

import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.NestedScrollView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordezo.coolchat.R;
import com.tordezo.coolchat.utils.audio.AudioPlayHelper;

public class TeacherInfoFragment extends TitleChangableFragment {
    private String price;
    private String time;
    private String introduce;
    private TextView textViewPrice, textViewTime, textViewIntroduce;
    private NestedScrollView nestedScrollView;

    @Override
    public String getFragmentName() {
        return "TeacherInfoFragment";
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_teacher_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Created first, because setupAudio at the end of this method hands the source to it.
        audioPlayHelper = new AudioPlayHelper();
        textViewPrice = (TextView) $(R.id.textView_price);
        textViewTime = (TextView) $(R.id.textView_time);
        textViewIntroduce = (TextView) $(R.id.textView_introduce);

        textViewPrice.setText(price);
        textViewTime.setText(time);
        textViewIntroduce.setText(introduce);

        nestedScrollView = (NestedScrollView) $(R.id.nestedScrollView);
        nestedScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A new touch stops any ongoing nested scroll; returning false lets the scroll
                // view still handle the touch itself.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    nestedScrollView.stopNestedScroll();
                }
                return false;
            }
        });

        viewPlayBtn = $(R.id.view_play_record);
        imageViewPlay = (ImageView) $(R.id.play_pause_button);
        View view_show = $(R.id.show_view);
        // The background of show_view must be an AnimationDrawable; it runs while audio plays.
        animation = (AnimationDrawable) view_show.getBackground();
        textViewDurtion = (TextView) $(R.id.duration);

        // Stays hidden until setupAudio receives a non-empty url.
        viewPlayBtn.setVisibility(View.GONE);
        imageViewPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("playAudio", "imageViewPlay onClick");
                // A tap starts playback when nothing is playing and stops it otherwise.
                if (!audioPlayHelper.isPlaying()) {
                    playAudio();
                } else {
                    stopAudio();
                }
            }
        });
        // Applies a url and duration that were stored before the view existed.
        setupAudio(audioUrl, audioDuration);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (audioPlayHelper != null && audioPlayHelper.isPlaying()) {
            audioPlayHelper.pause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (audioPlayHelper != null) {
            audioPlayHelper.stop();
            audioPlayHelper.release();
        }
    }

    private View viewPlayBtn;
    private ImageView imageViewPlay;
    private AnimationDrawable animation;
    private TextView textViewDurtion;

    /**
     * Both flags are read and changed by the onPrepared callback as well as by tap handling.
     */
    boolean isPrepared = false;
    boolean needAudioStart = false;

    private void playAudio() {
        Log.d("playAudio", "playAudio isPrepared:" + isPrepared);
        if (isPrepared) {
            startAudioImpl();
        } else {
            needAudioStart = true;
        }
    }

    /**
     * Resets the icon and animation, then calls pauseTo0 on the helper.
     */
    private void stopAudio() {
        stopAudioImpl();
        audioPlayHelper.pauseTo0();
    }

    private void startAudioImpl() {
        animation.start();
        imageViewPlay.setImageResource(R.mipmap.ic_pause_record);
        // When the clip ends, the icon and animation go back to the stopped state.
        audioPlayHelper.start(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopAudioImpl();
            }
        });
    }

    private void stopAudioImpl() {
        animation.stop();
        imageViewPlay.setImageResource(R.mipmap.ic_play_record);
        // Clears a queued start, so a later onPrepared does not start playback after a stop.
        needAudioStart = false;
    }

    private AudioPlayHelper audioPlayHelper;
    private String audioUrl;
    private int audioDuration;

    /**
     * Without a view, only the url and duration are stored, and onViewCreated applies them. An
     * empty url leaves the button hidden.
     */
    public void setupAudio(String url, int duration) {
        audioUrl = url;
        audioDuration = duration;
        if (!TextUtils.isEmpty(url) && viewPlayBtn != null) {
            viewPlayBtn.setVisibility(View.VISIBLE);
            // A new source is being prepared, so taps until onPrepared are queued through
            // needAudioStart instead of starting at once.
            isPrepared = false;
            audioPlayHelper.setDataSource(url, new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    isPrepared = true;
                    if (needAudioStart) {
                        needAudioStart = false;
                        startAudioImpl();
                    }
                }
            });
            // The duration is in milliseconds and shown as whole seconds; 15500 becomes 15
            // followed by two quote marks.
            textViewDurtion.setText(duration / 1000 + "''");
        }
    }

    public void setPrice(final String s) {
        // Before the view exists, only the value is stored for onViewCreated; afterwards the text
        // is posted to the view.
        this.price = s;
        if (textViewPrice != null) {
            textViewPrice.post(new Runnable() {
                @Override
                public void run() {
                    textViewPrice.setText(s);
                }
            });
        }
    }

    public void setTime(final String s) {
        this.time = s;
        if (textViewTime != null) {
            textViewTime.post(new Runnable() {
                @Override
                public void run() {
                    textViewTime.setText(s);
                }
            });
        }
    }

    public void setIntroduce(final String s) {
        this.introduce = s;
        if (textViewIntroduce != null) {
            textViewIntroduce.post(new Runnable() {
                @Override
                public void run() {
                    textViewIntroduce.setText(s);
                }
            });
        }
    }
}
