/*
 * Shows one call order's details to either the student or the teacher and lets the viewer act on
 * it. The launch methods put the order, its ids and a role code into the intent. onCreate reads
 * them, binds the views in init, draws whatever order came with the intent, and then asks the
 * server for the full detail. When the reply arrives, the returned order replaces the cached one,
 * the recording player is set up or removed, and the screen is drawn again. The recording can be
 * streamed, or downloaded to a file under the public downloads folder that playback then switches
 * to.
 */
package com.tordezo.coolchat.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tordezo.coolchat.R;
import com.tordezo.coolchat.http.ApiClient;
import com.tordezo.coolchat.http.Callback;
import com.tordezo.coolchat.http.OrderInfo;
import com.tordezo.coolchat.http.entity.PayInfoResult;
import com.tordezo.coolchat.http.entity.Result;
import com.tordezo.coolchat.http.entity.TeacherInfo;
import com.tordezo.coolchat.utils.ImagerLoader.ImageLader;
import com.tordezo.coolchat.utils.InternationalUtil;
import com.tordezo.coolchat.utils.MathExtend;
import com.tordezo.coolchat.utils.NetworkUtil;
import com.tordezo.coolchat.utils.NumberUtil;
import com.tordezo.coolchat.utils.TimeDateUtil;
import com.tordezo.coolchat.utils.audio.AudioPlayHelper;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.Serializable;

import org.apache.http.Header;

public class OrderdetailsActivity extends BaseActivity implements View.OnClickListener {
    /**
     * user_id is the viewer's own id: the student id when the role code is "0" and the teacher id
     * when it is "1". loadOrderDetail sends it to the server as an integer.
     */
    private String user_id, order_id;

    private ProgressDialog dialog;
    /**
     * Order shown on screen. It starts as the object passed by the second launch overload, which
     * is null for the id-only launch. It is replaced by the server's copy once loadOrderDetail
     * succeeds, and every drawing and click path reads it.
     */
    private OrderInfo orderinfo;
    private Context context;
    private TextView person, nationality, ymd, times, price, evaluation, state, order_number, commentTextview;
    private ImageView order_image, imageView14, imageView13, imageView12, imageView11, imageView10;
    private TextView button_eval, button_pay;
    private RelativeLayout orderToProfile;
    private ImageView[] img = null;
    /**
     * chooseCode is the role code from the intent ("0" student, "1" teacher). UserIdCheck holds
     * the id of the profile opened from the avatar.
     */
    private String chooseCode, UserIdCheck;
    /**
     * role mirrors chooseCode as an int and is passed to getOrderDetail. It keeps its default 0
     * when the code is neither "0" nor "1".
     */
    private int role; // 老师角色还是学生角色
    private Handler handler;
    private AudioPlayHelper audioPlayHelper;
    private File fileLocal;//下载的录音文件
    private ImageView recordingDownload;
    private static String TAG_CALLING = "calling:" + OrderdetailsActivity.class.getSimpleName();

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_order_details;
    }

    /**
     * 教师ID
     */
    public static final String EXTRA_TID = "extra_tid";
    /**
     * 学生ID
     */
    public static final String EXTRA_SID = "extra_sid";

    /**
     * 订单ID
     */
    public static final String EXTRA_ORDER_ID = "extra_order_id";
    /**
     * 订单对象
     */
    public static final String EXTRA_ORDER = "extra_order";
    /**
     * 身份 老师/学生
     */
    public static final String CHOOSE_CODE = "chooseCode";

    /**
     * 通过学生和订单id打开界面
     *
     * @param context
     * @param order_id
     * @param sid
     */
    public static void launch(Context context, String order_id, String sid) {
        // Always marks the viewer as a student and passes no order object, so nothing is drawn
        // until the server reply arrives.
        Intent intent = new Intent(context, OrderdetailsActivity.class);
        intent.putExtra(EXTRA_ORDER_ID, order_id);
        intent.putExtra(EXTRA_SID, sid);
        intent.putExtra(CHOOSE_CODE, "0");
        context.startActivity(intent);
    }

    /**
     * Passing the whole order lets onCreate draw it before the network reply. With a null order
     * only an empty intent is sent, so onCreate finds no role code and user_id stays null.
     */
    public static void launch(Context context, OrderInfo orderInfo) {
        Intent intent = new Intent(context, OrderdetailsActivity.class);
        if (orderInfo != null) {
            intent.putExtra(EXTRA_ORDER, orderInfo);
            intent.putExtra(EXTRA_ORDER_ID, orderInfo.getOrder_id());
            intent.putExtra(EXTRA_TID, orderInfo.getTid());
            intent.putExtra(EXTRA_SID, orderInfo.getSid());
            intent.putExtra(CHOOSE_CODE, orderInfo.getChoseCode());
        }
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        Intent intent = this.getIntent();
        // Null when the intent carries no order, which leaves orderinfo null until loading
        // finishes.
        Serializable obj = intent.getSerializableExtra(EXTRA_ORDER);
        if (obj != null) {
            orderinfo = ((OrderInfo) obj);
        }

        order_id = intent.getStringExtra(EXTRA_ORDER_ID);
        chooseCode = intent.getStringExtra(CHOOSE_CODE);
        // Only "0" and "1" select a user id. The matching intent extra becomes the viewer's id for
        // the detail request.
        if ("0".equals(chooseCode)) {
            user_id = intent.getStringExtra(EXTRA_SID);
            role = 0;
        } else if ("1".equals(chooseCode)) {
            user_id = intent.getStringExtra(EXTRA_TID);
            role = 1;
        }
        // Views must be bound before the first draw. That draw uses only the intent's order, and
        // loadOrderDetail draws again when the server answers.
        init();
        showDetailInfo();
        //载入订单明细并更新界面
        loadOrderDetail();
    }


    /**
     * Looks up and caches every view the screen uses, creates the progress dialog and handler, and
     * routes the avatar, pay and evaluate clicks to onClick.
     */
    private void init() {
        dialog = new ProgressDialog(context);
        handler = new Handler();
        //Header

        order_image = (ImageView) this.findViewById(R.id.order_image);
        person = (TextView) this.findViewById(R.id.person);
        nationality = (TextView) this.findViewById(R.id.nationality);


        //Calling Detail UI
        ymd = (TextView) this.findViewById(R.id.ymd);
        times = (TextView) this.findViewById(R.id.times);
        price = (TextView) this.findViewById(R.id.price);
        evaluation = (TextView) this.findViewById(R.id.evaluation);
        state = (TextView) this.findViewById(R.id.state);
        commentTextview = $(R.id.comment_text);

        order_number = (TextView) this.findViewById(R.id.order_number);
        imageView10 = (ImageView) this.findViewById(R.id.imageView10);
        imageView11 = (ImageView) this.findViewById(R.id.imageView11);
        imageView12 = (ImageView) this.findViewById(R.id.imageView12);
        imageView13 = (ImageView) this.findViewById(R.id.imageView13);
        imageView14 = (ImageView) this.findViewById(R.id.imageView14);
        // The array runs opposite to the id numbering, so img[0] is imageView14 and img[4] is
        // imageView10; showDetailInfo checks stars from index 0 upward.
        img = new ImageView[]{imageView14, imageView13, imageView12, imageView11, imageView10};

        commentLayout = $(R.id.comment_layout);
        commentTextLayout = $(R.id.comment_text_layout);

        button_pay = (TextView) findViewById(R.id.button_pay);
        button_pay.setOnClickListener(this);

        button_eval = (TextView) this.findViewById(R.id.button_eval);
        button_eval.setOnClickListener(this);
        orderToProfile = (RelativeLayout) findViewById(R.id.order_to_profile);

        order_image.setOnClickListener(this);
        $(R.id.price_line).setVisibility(View.VISIBLE);
        recordingDownload = (ImageView) $(R.id.recording_download);
    }

    /**
     * Shows the recording panel and points fileLocal at a fixed file in a subfolder of the public
     * downloads directory, then sets up the player. duration arrives in seconds and is passed on
     * in milliseconds, e.g. 95 becomes 95000.
     */
    private void initPlayerView(String url, int duration) {
        View view = $(R.id.recodingView);

        fileLocal = new File(
                Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "teldatix" + File.separator + buildFileName(url));

        view.setVisibility(View.VISIBLE);
        initAudioPlayer(url, duration * 1000);
    }

    /**
     * Used when the order has no recording. It detaches the panel from its parent rather than only
     * hiding it.
     */
    private void hidePlayerView() {
        View view = $(R.id.recodingView);
        ((ViewGroup)view.getParent()).removeView(view);
    }

    /**
     * The name ignores url. It is the order's creation time formatted by TimeDateUtil, an
     * underscore, the order id and ".mp3", so each order maps to one file and a repeat visit finds
     * the earlier download. It needs orderinfo to be non-null.
     */
    private String buildFileName(String url) {
        return TimeDateUtil.toFormat(orderinfo.getCreate_time()) + "_" + order_id + ".mp3";
    }

    /**
     * Wires the play button, seek bar, length label and download icon to one AudioPlayHelper. If
     * the local file already exists it becomes the source at once; otherwise the first play
     * streams from url, and a finished download later swaps in the file. duration is in
     * milliseconds and only seeds the label until the helper reports real positions.
     */
    private void initAudioPlayer(final String url, final int duration) {
        final ImageView imageView = (ImageView) $(R.id.imageViewPlay);
        final SeekBar seekBar = (SeekBar) $(R.id.seekBar);
        final TextView textViewLength = (TextView) $(R.id.textViewLength);

        audioPlayHelper = new AudioPlayHelper();
        // The label reads position/total, e.g. "00:00/01:35" for a 95000 ms recording.
        textViewLength.setText(TimeDateUtil.msToMmss(0) + "/" + TimeDateUtil.msToMmss(duration));

        // A file already on disk gets the done icon, a full secondary bar to show it is fully
        // available, and is set as the source straight away.
        if (fileLocal.exists()) {
            recordingDownload.setImageResource(R.mipmap.ic_cloud_done_black_24dp);
            seekBar.setSecondaryProgress(seekBar.getMax());
            audioPlayHelper.setDataSource(this, fileLocal);
        }
        recordingDownload.setOnClickListener(new View.OnClickListener() {
            // Per-listener flag that ignores taps while a download runs. It is cleared on success
            // or failure unless the activity is finishing, and stays set if that happens
            // mid-download.
            boolean downloading = false;

            @Override
            public void onClick(View v) {
                if (!downloading) {
                    // When the file already exists a tap only repeats the success toast and starts
                    // nothing.
                    if (!fileLocal.exists()) {
                        downloading = true;
                        Toast.makeText(context, R.string.download_start, Toast.LENGTH_SHORT).show();
                        // The response handler writes the body straight into fileLocal, so on
                        // success the file is in place for the playback switch below.
                        ApiClient.getInstance().download(url, new FileAsyncHttpResponseHandler(fileLocal) {

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                                // Download callbacks can arrive after the screen starts finishing,
                                // so the UI is left alone then.
                                // Removes the partial file so fileLocal.exists() won't treat an
                                // incomplete download as done next time.
                                file.delete();
                                if (!OrderdetailsActivity.this.isFinishing()) {
                                    downloading = false;
                                    Toast.makeText(context, R.string.download_failure, Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, File file) {
                                if (!OrderdetailsActivity.this.isFinishing()) {
                                    downloading = false;
                                    Toast.makeText(context, R.string.download_succeed, Toast.LENGTH_SHORT).show();
                                    recordingDownload.setImageResource(R.mipmap.ic_cloud_done_black_24dp);

                                    imageView.setImageResource(R.mipmap.ic_play_record);
                                    //如果没有播放再置换source,否则播放进度会丢失.
                                    if (!audioPlayHelper.isPlaying()) {
                                        audioPlayHelper.setDataSource(OrderdetailsActivity.this, file);
                                    }
                                }
                            }

                            @Override
                            public void onProgress(long bytesWritten, long totalSize) {
                                if (!OrderdetailsActivity.this.isFinishing()) {
                                    super.onProgress(bytesWritten, totalSize);
                                    // The secondary bar shows the downloaded fraction scaled to
                                    // the bar's max. For example, 300 of 1200 bytes with a max of
                                    // 60000 gives 15000. The cast to float keeps the division from
                                    // truncating to 0.
                                    seekBar.setSecondaryProgress((int) ((float) bytesWritten / totalSize * seekBar.getMax()));
                                }
                            }
                        });
                    } else {
                        Toast.makeText(context, R.string.download_succeed, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Helper updates move the bar and label except while the user drags, so the thumb does not
        // jump under the finger. The bar's max becomes the real length in ms, which keeps progress
        // and seekTo in the same unit.
        audioPlayHelper.setOnPaying(handler, new AudioPlayHelper.OnPayingListener() {
            @Override
            public void onUpdate(int position, int max, MediaPlayer mediaPlayer) {
                if (!isUserTouch) {
                    textViewLength.setText(TimeDateUtil.msToMmss(position) + "/" + TimeDateUtil.msToMmss(max));
                    seekBar.setMax(max);
                    seekBar.setProgress(position);
                }
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags update the label here; player-driven changes set it themselves
                // in onUpdate.
                if (fromUser) {
                    textViewLength.setText(TimeDateUtil.msToMmss(progress) + "/" + TimeDateUtil.msToMmss(seekBar.getMax()));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isUserTouch = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeking needs a prepared player. Before that, the drag is undone by snapping the
                // bar back to 0.
                if (audioPlayHelper != null && audioPlayHelper.isPrepared()) {
                    audioPlayHelper.seekTo(seekBar.getProgress());
                } else {
                    seekBar.setProgress(0);
                }
                // Cleared only after the seek is issued, so onUpdate cannot overwrite the dropped
                // position first.
                isUserTouch = false;
            }
        });

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles playback. A playing helper is paused and shows the play icon; otherwise
                // it is started, after first getting a source if it has none.
                if (audioPlayHelper.isPlaying()) {
                    audioPlayHelper.pause();
                    imageView.setImageResource(R.mipmap.ic_play_record);
                } else {
                    // With no prepared source the recording is streamed from url, which requires
                    // an active network. Without one the tap ends here with a toast and nothing
                    // starts.
                    if (!audioPlayHelper.isPrepared()) {

                        if (!NetworkUtil.hasActiveNetwork(getApplication())) {
                            Toast.makeText(getApplication(), R.string.dialog_message_networkinterrupt, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        audioPlayHelper.setDataSource(url, new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mediaPlayer) {
                            }
                        });
                    }
                    // The completion listener calls pauseTo0 and restores the play icon, so the
                    // next tap goes through the start path again.
                    audioPlayHelper.lazyStart(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            audioPlayHelper.pauseTo0();
                            imageView.setImageResource(R.mipmap.ic_play_record);
                        }
                    });
                    imageView.setImageResource(R.mipmap.ic_pause_record);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        // The helper is created only in initAudioPlayer, i.e. only for orders with a recording, so
        // it can still be null here.
        if (audioPlayHelper != null) {
            audioPlayHelper.release();
        }
        super.onDestroy();
    }

    /**
     * Requests the detail as this user in this role. A null result or a non-zero code is ignored,
     * leaving the intent's order on screen. On success a non-null payload replaces orderinfo and
     * showDetailInfoLoaded redraws. A transport failure shows a network toast and closes the
     * screen unless it is already finishing.
     */
    private void loadOrderDetail() {
        ApiClient.getInstance().getOrderDetail(Integer.valueOf(user_id), role, order_id,
                new Callback<OrderInfo>() {
                    @Override
                    public void onSuccess(Result<OrderInfo> result) {
                        if (null == result || 0 != result.getCode()) {
                            return;
                        }
                        //如果不为null,否则用作用于订单列表的数据.
                        OrderInfo data = result.getData();
                        if (null != data) {
                            OrderdetailsActivity.this.orderinfo = data;
                        }
                        if (null != OrderdetailsActivity.this.orderinfo) {
                            // Writes the intent's order id onto whichever object is kept, so
                            // evaluate and pay read the same id shown in order_number.
                            OrderdetailsActivity.this.orderinfo.setOrder_id(order_id);
                        }

                        showDetailInfoLoaded();
                    }

                    @Override
                    public void onFailure(int statusCode, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, responseString, throwable);
                        if (OrderdetailsActivity.this.isFinishing()) {
                            return;
                        }
                        Toast.makeText(getApplication(), R.string.dialog_message_networkinterrupt, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
    }

    /**
     * Runs only after the server reply. It builds the player when the order has a recording url
     * and removes the panel otherwise, then redraws the fields; called_time is read as whole
     * seconds.
     */
    private void showDetailInfoLoaded() {
        if (null != orderinfo) {
            if (!TextUtils.isEmpty(orderinfo.getRecording())) {
                initPlayerView(orderinfo.getRecording(), Integer.valueOf(orderinfo.getCalled_time()));
            } else {
                hidePlayerView();
            }
        }
        showDetailInfo();
    }

    /**
     * Fills every field from orderinfo and does nothing while it is null. Because it runs both
     * before and after loading, each pass first resets what the earlier one may have set: the card
     * and both buttons are hidden, the stars are set to unchecked, and the status colour returns
     * to normal.
     */
    private void showDetailInfo() {

        if (orderinfo != null) {
            person.setText(orderinfo.getName());

            View mCardView = findViewById(R.id.cardview);
            mCardView.setVisibility(View.GONE);

            button_eval.setVisibility(View.GONE);
            button_pay.setVisibility(View.GONE);
            // The action card is shown only to a student viewer: status "2" offers pay and status
            // "3" offers evaluation. In every other case it stays hidden.
            if("2".equals(orderinfo.getStatus()) && "0".equals(chooseCode)){
                findViewById(R.id.cardview).setVisibility(View.VISIBLE);
                button_pay.setVisibility(View.VISIBLE);
            }else if("3".equals(orderinfo.getStatus()) && "0".equals(chooseCode)){
                findViewById(R.id.cardview).setVisibility(View.VISIBLE);
                button_eval.setVisibility(View.VISIBLE);
            }

            if (TextUtils.isEmpty(orderinfo.getAvatar())) {
                order_image.setImageResource(R.mipmap.ic_default_avatar);
            } else {
                ImageLader.displayAvatar(this, orderinfo.getAvatar(), order_image);
            }
            // Only an exact empty string shows the no-data text. Any other value, null included,
            // goes to InternationalUtil for its short form.
            if ("".equals(orderinfo.getNationality())) {
                nationality.setText(R.string.no_date);
            } else {
                nationality.setText(InternationalUtil.getInstance(context).getNationalityShort(orderinfo.getNationality()));
            }
            ymd.setText(TimeDateUtil.toDateTimeString(orderinfo.getCreate_time()));
            // called_time is a string of whole seconds and must parse as an integer.
            times.setText(TimeDateUtil.secondToMmss(Integer.valueOf(orderinfo.getCalled_time())));

            // total_amount is divided by 100 for display and placed after the salary_rmb label, so
            // "1250" is shown as 12.50.
            price.setText(getString(R.string.salary_rmb) + MathExtend.divide(NumberUtil.toInt(orderinfo.getTotal_amount()), 100.0, 2));
            // An empty level hides all five stars. Otherwise all five are shown unchecked and the
            // first level of them are checked, e.g. level "3" checks img[0] to img[2].
            if (TextUtils.isEmpty(orderinfo.getLevel())) {
                evaluation.setText(R.string.no_date);
                for (int k = 0; k <= 4; k++) {
                    img[k].setVisibility(View.GONE);
                }
            } else {
                evaluation.setText("");
                for (int k = 0; k <= 4; k++) {
                    img[k].setImageResource(R.mipmap.ic_order_star_uncheck);
                    img[k].setVisibility(View.VISIBLE);
                }
                int j = NumberUtil.toInt(orderinfo.getLevel());
                for (int k = 0; k < j; k++) {
                    img[k].setImageResource(R.mipmap.ic_order_star_checked);
                }
            }
            // Set back to the normal colour first, since only statuses "2" and "3" seen by a
            // student switch to the major colour.
            state.setTextColor(getResources().getColorStateList(R.color.colorOrderStatusNormal));
            //0:待确认,1:拒绝,2待付款,3待评价(已完成),4(已评价)
            if ("0".equals(orderinfo.getStatus())) {
                state.setText(R.string.order_status_0);
            } else if ("1".equals(orderinfo.getStatus())) {
                state.setText(R.string.order_status_1);
                // A refused order has no call duration or price, so both fields are overwritten
                // with the no-data text set above.
                times.setText(R.string.no_date);
                price.setText(R.string.no_date);
            } else if ("2".equals(orderinfo.getStatus())) {
                state.setText(R.string.order_status_2);
                if (role == 0) {
                    state.setTextColor(getResources().getColorStateList(R.color.colorOrderStatusMajor));
                }
            } else if ("3".equals(orderinfo.getStatus())) {
                state.setText(R.string.order_status_3);
                if (role == 0) {
                    state.setTextColor(getResources().getColorStateList(R.color.colorOrderStatusMajor));
                }
            } else if ("4".equals(orderinfo.getStatus())) {
                state.setText(R.string.order_status_4);
                // Only a reviewed order shows the comment block, filled with the order's comment
                // text.
                commentLayout.setVisibility(View.VISIBLE);
                commentTextview.setText(orderinfo.getContent());
            }
            order_number.setText("" + order_id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reuses the shared option menu and renames its first item to the order-problem entry.
        getMenuInflater().inflate(R.menu.menu_option, menu);
        menu.getItem(0).setTitle(R.string.order_has_problem);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Opens feedback for this order with the role code, numeric status and creation time.
            // The tap does nothing until an order is known.
            case R.id.action:
                if (orderinfo != null) {
                    FeedbackListActivity.launch(this, NumberUtil.toInt(chooseCode), order_id, NumberUtil.toInt(orderinfo.getStatus()),
                            orderinfo.getCreate_time());
                }
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Comment containers. Only commentLayout is ever made visible, and only for status "4".
     */
    private View commentLayout, commentTextLayout;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.order_image: // 头像被点击，判断身份，老师角色：进学生详情，学生角色：进老师详情
                //获取intent
                Intent intent = this.getIntent();
                // The teacher comes from orderinfo, which the id-only launch has only once the
                // order detail has loaded.
                if (orderinfo == null) {
                    break;
                }
                if (chooseCode.equals("0")) { // 学生角色，Name = 老师
                    UserIdCheck = orderinfo.getTid();
                    Intent intentForCheck = ProfileForTeacherActivity.intent(this, NumberUtil.toInt(UserIdCheck),
                            orderinfo.getName(), orderinfo.getNationality(), String.valueOf(orderinfo.getGender()),
                            orderinfo.getAvatar(), 0);
                    startActivity(intentForCheck);
                } else if (chooseCode.equals("1")) { // 老师角色
                    // For a teacher viewer the student's id comes from the launch intent, not from
                    // the order.
                    UserIdCheck = intent.getStringExtra(EXTRA_SID);
                    Intent intentForCheck = ProfileActivity.intent(this, NumberUtil.toInt(UserIdCheck));
                    startActivity(intentForCheck);
                }
                break;
            case R.id.button_eval:
                // Evaluate and pay read orderinfo directly; showDetailInfo makes those buttons
                // visible only once an order is set.
                Intent intent1 = EvaluationActivity.intent(context,
                        orderinfo.getOrder_id(), NumberUtil.toInt(orderinfo.getTid()), orderinfo.getAvatar(),
                        orderinfo.getName(), orderinfo.getCalled_time(), orderinfo.getTotal_amount());
                startActivity(intent1);
                break;
            case R.id.button_pay:
                // Builds the payment request from the order: student and teacher ids, order id,
                // amount, and duration in seconds. The teacher's details are converted from the
                // same order.
                PayInfoResult payInfo = new PayInfoResult();
                payInfo.setStudentId(orderinfo.getSid());
                payInfo.setTeacherId(orderinfo.getTid());

                payInfo.setOrderId(orderinfo.getOrder_id());
                payInfo.setTotalAmount(orderinfo.getTotal_amount());
                payInfo.setDuration(NumberUtil.toInt(orderinfo.getCalled_time()));

                TeacherInfo teacherInfo = OrderInfo.toTeacherInfo(orderinfo);
                PayActivity.launch(this, payInfo, teacherInfo);
                break;
            //底部返回按钮，返回上一个界面
            case R.id.button_back:
                // Returns the current order, which may have been refreshed from the server, to the
                // caller under the key "orderinfo" with RESULT_OK.
                Intent i = new Intent();
                i.putExtra("orderinfo", orderinfo);
                setResult(RESULT_OK, i);
                OrderdetailsActivity.this.finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // System back reports exactly like the back button: RESULT_OK with the current order,
        // which is null if nothing was ever loaded.
        Intent i = new Intent();
        i.putExtra("orderinfo", orderinfo);
        setResult(RESULT_OK, i);
        OrderdetailsActivity.this.finish();
    }

    /**
     * True while the seek bar is being dragged. The seek bar listener sets and clears it, and the
     * player progress listener reads it.
     */
    private boolean isUserTouch = false;
}
