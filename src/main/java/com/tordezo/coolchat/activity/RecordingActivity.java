/*
 * Records, replays and returns a short voice clip. Intent extras may supply an earlier local file
 * or a remote URL, each with a length in milliseconds; if either is present, the play panel
 * replaces the empty panel. Tapping the record view toggles RecordHelper, and its callbacks into
 * this class drive a 60-second CountDownTimer, the pie progress and the hint text, and store the
 * finished file and its duration. Playback goes through AudioPlayHelper and prefers the new
 * recording, then the local file, then the URL. The toolbar navigation or the save menu item
 * returns the recorded file and duration as the activity result.
 */
package com.tordezo.coolchat.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tordezo.coolchat.R;
import com.tordezo.coolchat.utils.LogUtil;
import com.tordezo.coolchat.utils.audio.AudioPlayHelper;
import com.tordezo.coolchat.utils.audio.RecordHelper;
import com.tordezo.coolchat.widget.PieProgressView;

import java.io.File;
import java.io.Serializable;

public class RecordingActivity extends BaseActivity
        implements RecordHelper.RecordCallback{

    private android.support.v7.widget.Toolbar mToolbar;

    /**
     * Result extra key: finish(File, long) sends the File under this key with RESULT_OK, together
     * with the length under RESULT_DATA_ADUIO_LENGTH.
     */
    public static final String RESULT_DATA_FILE_PATH = "RecordingActivity:RESULT_DATA_FILE";

    public static final String RESULT_DATA_ADUIO_LENGTH = "RecordingActivity:RESULT_DATA_ADUIO_LENGTH";

    /**
     * Optional input extras for an existing local clip: a Serializable File and its length in
     * milliseconds, both read in onCreate.
     */
    public static final String EXTRA_LOCAL_AUDIO_INTRODUCE_FILE = "extra_local_audio_introduce_file";
    public static final String EXTRA_LOCAL_AUDIO_INTRODUCE_DURATION = "extra_local_audio_introduce_duration";

    /**
     * Optional input extras for an existing remote clip: a URL string and its length in
     * milliseconds.
     */
    public static final String EXTRA_NET_AUDIO_INTRODUCE_URL = "extra_net_audio_introduce_url";
    public static final String EXTRA_NET_AUDIO_INTRODUCE_DURATION = "extra_net_audio_introduce_duration";


    private RecordHelper recordHelper;
    private TextView textViewHint;
    private CountDownTimer timer;
    private PieProgressView pieProgressView;

    private AnimationDrawable animation;
    /**
     * Set only by onFinished, so it stays null until a recording has completed; startPlayRecord
     * prefers it over the supplied local or remote clip.
     */
    private File fileRecord;
    private long recordDuration;


    private View viewPlayRecord;
    private View viewRecordEmpty;
    private ImageView imageButtonPlay;
    private TextView textViewDurtion;


    /**
     * Copies of the intent extras. The durations default to 0 when the extra is absent, and then
     * no duration text is set.
     */
    private long localAudioDuration;
    private File localAudioFile;
    private long remoteAudioDuration;
    private String remoteAudioUrl;
    private AudioPlayHelper audioPlayHelper;


    @Override
    protected int getLayoutResId() {
        return R.layout.activity_recording;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The file extra is optional, so the cast happens only when a value was supplied;
        // otherwise localAudioFile stays null.
        Serializable serializableExtra = getIntent().getSerializableExtra(EXTRA_LOCAL_AUDIO_INTRODUCE_FILE);
        if (serializableExtra != null) {
            localAudioFile = (File) serializableExtra;
        }
        localAudioDuration=getIntent().getLongExtra(EXTRA_LOCAL_AUDIO_INTRODUCE_DURATION,0);


        remoteAudioDuration = getIntent().getLongExtra(EXTRA_NET_AUDIO_INTRODUCE_DURATION, 0);
        remoteAudioUrl = getIntent().getStringExtra(EXTRA_NET_AUDIO_INTRODUCE_URL);

        super.onCreate(savedInstanceState);


        // The activity is passed as the RecordCallback, so onStart, onFinished and onFail below
        // receive the recorder's events.
        recordHelper = new RecordHelper(this,this);

        audioPlayHelper = new AudioPlayHelper();


        $(R.id.view_record).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchRecord();
            }
        });


        mToolbar = (Toolbar)$(R.id.toolbar);

        //确认
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns whatever the last finished recording holds. Before any recording, this
                // sends a null file and a length of 0 with RESULT_OK, whereas the save item first
                // checks that the file exists.
                finish(fileRecord, recordDuration);
            }
        });

        textViewHint = (TextView) $(R.id.tv_hint_record);

        viewPlayRecord = $(R.id.view_play_record);
        viewRecordEmpty = $(R.id.view_record_empty);

        pieProgressView = (PieProgressView) $(R.id.pie_progress);
        textViewDurtion = (TextView) $(R.id.duration);
        imageButtonPlay = (ImageView) $(R.id.play_pause_button);

        animation = (AnimationDrawable) $(R.id.show_view).getBackground();
        // An existing clip from either source hides the empty panel. Its length is shown in whole
        // seconds, with the local length taking priority over the remote one; for example, 4500 ms
        // shows "4".
        if (!TextUtils.isEmpty(remoteAudioUrl) || localAudioFile != null) {
            viewRecordEmpty.setVisibility(View.GONE);

            if (localAudioDuration > 0) {
                textViewDurtion.setText(String.valueOf(localAudioDuration / 1000));
            } else if (remoteAudioDuration > 0) {
                textViewDurtion.setText(String.valueOf(remoteAudioDuration / 1000));
            }
        }

        viewPlayRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchPlayRecord();
                }
        });


        // Caps a recording at 60 seconds and refreshes the progress about every 32 ms; onFinish
        // stops the recorder when the time runs out.
        timer = new CountDownTimer(60000, 32) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Maps the elapsed fraction to degrees: with 45000 ms left, (1 - 0.75) * 360 = 90.
                pieProgressView.setScale((1 - (millisUntilFinished / 60000f)) * 360);
                // Integer division gives the elapsed whole seconds: with 45000 ms left it shows 60
                // - 45 = "15''", and with 44999 ms left it shows "16''".
                textViewDurtion.setText(60 - millisUntilFinished / 1000 + "''");
            }

            @Override
            public void onFinish() {
                finishRecording();
            }
        };


        // Uses the same condition as above, and also makes the play panel visible when a clip
        // exists.
        initView(!TextUtils.isEmpty(remoteAudioUrl) || localAudioFile != null);
    }



    @Override
    public void onBackPressed() {

        // Back leaves without result data, so the caller sees a cancellation even if a clip was
        // recorded.
        setResult(Activity.RESULT_CANCELED);
        finish();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.save_options_menu, menu);


        return true;

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        boolean handled = true;


        int id = item.getItemId();


        switch (id) {


            case R.id.save:


                // Saving requires a finished recording whose file is still on disk; otherwise a
                // toast asks the user to record, and the screen stays open.
                if (fileRecord != null && fileRecord.exists()) {
                    finish(fileRecord, recordDuration);
                } else {


                    Toast.makeText(this, R.string.please_recording, Toast.LENGTH_SHORT).show();
                }

                break;


            default:


                handled = super.onOptionsItemSelected(item);


        }


        return handled;


    }


    /**
     * Packs the file and its length under the public result keys and closes with RESULT_OK. This
     * overload shadows the name of Activity.finish(), which it calls at the end.
     */
    private void finish(File filePath,long length) {

        Intent intent = new Intent();


        intent.putExtra(RESULT_DATA_FILE_PATH, filePath);


        intent.putExtra(RESULT_DATA_ADUIO_LENGTH, length);


        setResult(Activity.RESULT_OK, intent);


        finish();


    }



    /**
     * Toggle for the play panel: it starts playback when nothing is playing and stops it
     * otherwise.
     */
    private void switchPlayRecord(){
        if (!isPlaying()) {
            startPlayRecord();
        } else {
            finishPlayRecord();
        }
    }


    /**
     * Resets the animation and the icon to the same state the completion listeners restore, then
     * stops the player.
     */
    private void finishPlayRecord(){

        animation.stop();
      imageButtonPlay.setImageResource(R.mipmap.ic_play);
        audioPlayHelper.stop();
    }

    private void startPlayRecord() {
        // Playback is refused while recording or while already playing. Sources are tried in a
        // fixed order and only the first non-null one is used, so a new recording whose file is
        // missing plays nothing rather than falling back to the local clip.
        if (!isPlaying() && !isRecording()) {
            if (fileRecord != null) {
                LogUtil.d("startPlayRecord", "fileRecord:" + fileRecord);
                if (fileRecord.exists()) {

                    animation.start();
                    imageButtonPlay.setImageResource(R.mipmap.ic_pause);
                    audioPlayHelper.setDataSource(this,fileRecord);
                    audioPlayHelper.start(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            imageButtonPlay.setImageResource(R.mipmap.ic_play);
                            animation.stop();
                        }
                    });
                }
            } else if (localAudioFile != null) {
                LogUtil.d("startPlayRecord", "localAudioFile:" + localAudioFile);
                if (localAudioFile.exists()) {

                    animation.start();
                    imageButtonPlay.setImageResource(R.mipmap.ic_pause);
                    audioPlayHelper.setDataSource(this, localAudioFile);
                    audioPlayHelper.start(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            imageButtonPlay.setImageResource(R.mipmap.ic_play);
                            animation.stop();
                        }
                    });
                }
            } else if (!TextUtils.isEmpty(remoteAudioUrl)) {
                LogUtil.d("startPlayRecord", "remoteAudioUrl:" + remoteAudioUrl);
                // For the URL, the animation and the pause icon start at once, but playback begins
                // only in onPrepared, once the player has loaded the source.
                animation.start();
                imageButtonPlay.setImageResource(R.mipmap.ic_pause);
                audioPlayHelper.setDataSource(remoteAudioUrl, new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        LogUtil.d("startPlayRecord", "onPrepared:" + remoteAudioUrl);
                        audioPlayHelper.start(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                LogUtil.d("startPlayRecord", "onCompletion:" + remoteAudioUrl);
                                imageButtonPlay.setImageResource(R.mipmap.ic_play);
                                animation.stop();
                            }
                        });
                    }
                });
            }
        }
    }








    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen ends recording and stops any playback; finishRecording is called even
        // when no recording is running.
        finishRecording();
        if (audioPlayHelper.isPlaying()) {
            finishPlayRecord();
        }
    }

    /**
     * Shows either the play panel or the empty panel. The flag is true for a supplied local or
     * remote clip, and also when a new recording starts.
     */
    private void initView(boolean isHaveRemoteRecord) {
        if (isHaveRemoteRecord) {
            viewRecordEmpty.setVisibility(View.GONE);
            viewPlayRecord.setVisibility(View.VISIBLE);
        } else {
            viewRecordEmpty.setVisibility(View.VISIBLE);
            viewPlayRecord.setVisibility(View.GONE);
        }
    }















    protected boolean isRecording() {
        return recordHelper.isRecording();
    }


    protected boolean isPlaying() {
        return audioPlayHelper.isPlaying();
    }

    /**
     * Bound to the record view, so the same tap both starts and stops recording.
     */
    private void switchRecord(){
        if(isRecording()){
            finishRecording();
        }else{
            startRecording();
        }
    }

    private void startRecording() {
        recordHelper.start();
    }


    private void finishRecording() {
       recordHelper.finish();
    }

    /**
     * Recording has begun: the hint switches to the stop prompt, the 60-second timer starts, and
     * the play panel replaces the empty one.
     */
    @Override
    public void onStart(File file) {
        LogUtil.e("Recording", "onStart:" + file);
        textViewHint.setText(R.string.icon_hint_recording_finish);
        timer.start();
        initView(true);

    }

    @Override
    public void onFinished(File file, long duration) {

        LogUtil.e("Recording", "onFinished:" + file + "|" + duration);

        // Storing the file makes it the first choice for playback and the value returned by save
        // or the toolbar.
        fileRecord = file;
        recordDuration = duration;
        pieProgressView.setScale(0);
        textViewHint.setText(R.string.icon_hint_recording_start);
        // Cancelling the timer keeps a stop before 60 seconds from calling finishRecording again
        // through onFinish.
        timer.cancel();
    }

    @Override
    public void onFail() {
        // A failed start resets the timer and the hint but keeps any earlier recording in
        // fileRecord.
        Toast.makeText(this, "Can't start recording, please check your Permissions", Toast.LENGTH_SHORT).show();
        timer.cancel();
        textViewHint.setText(R.string.icon_hint_recording_start);
    }


}
