/*
 * Lets the user create a new watch reminder or edit an existing one, with a description, a type
 * chosen by radio button, a date and time, a repeat mode and an optional voice clip recorded by
 * pressing and holding a view. The reminder to edit and the watch info arrive as serializable
 * intent extras; when no reminder is passed, the screen creates one. The repeat-mode dialog, the
 * date-time picker and the record gesture each write into shared fields: the chosen time in
 * milliseconds, the repeat-mode index and the recorder's file name. The submit button reads these
 * fields back into a RemindData and sends it through AppServerManager. The screen closes on
 * success and stays open on error.
 */
package com.zalvazo.childrenwatch;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import co.mobiwise.library.MusicPlayerView;

import com.zalvazo.childrenwatch.audio.record.HandleAudioPlayerRecorder;
import com.zalvazo.childrenwatch.audio.record.InterfaceAudioEvents;
import com.zalvazo.childrenwatch.common.DateTimePickerDialog;
import com.zalvazo.childrenwatch.common.RemindRepeatMode;
import com.zalvazo.childrenwatch.net.AppServerManager;
import com.zalvazo.childrenwatch.net.BabyInfo;
import com.zalvazo.childrenwatch.net.PushMessage;
import com.zalvazo.childrenwatch.net.RemindData;
import com.zalvazo.childrenwatch.utils.AppUtils;
import com.zalvazo.childrenwatch.utils.StringUtils;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import net.soulwolf.widget.materialradio.MaterialRadioGroup;

public class RemindActivity extends AppCompatActivity implements View.OnClickListener, InterfaceAudioEvents {

    private Toolbar mToolbar;
    private TextView mToolbarBack;
    private TextView mToolbarTitle;
    private Button mToolbarActionButton;

    private View mRemindRepeatModeView;
    private TextView mRemindRepeatModeTv;
    private View mRemindTimeView;
    private TextView mRemindTimeTv;
    private View mAudioRecordView;
    private TextView mAudioRecordTipView;
    private ImageView mAudioRecordLevelIv;
    private ImageView mAudioView;
    private MusicPlayerView mMusicPlayerView;
    private Button mRecordButton;
    private View mAudioRecordTipLayoutView;
    private View mAudioPlayTipLayoutView;
    private MaterialRadioGroup mRemindTypeRadioGroup;
    private EditText mRemindEt;
    private ProgressWheel mLoadPb;

    /**
     * Supplies the sn used when a new reminder is created; edits take the sn from the reminder
     * being edited instead.
     */
    private BabyInfo mWatchInfo;

    private SystemBarTintManager  mTintManager;
    /**
     * Labels for the repeat modes, loaded in initDatas. mRemindRepeatMode indexes into this array,
     * so it must stay within its bounds.
     */
    String[] mRepeatMode = null;

    /**
     * Chosen reminder time in epoch milliseconds; 0 means no time has been picked yet, which
     * addNewRemind rejects and which stops the dialogs from preselecting or re-rendering a time.
     */
    private long mRemindTimeUtc = 0L;
    /**
     * Index of the selected repeat mode. It is used both as a position in mRepeatMode and as a
     * RemindRepeatMode constant, so the array order and the constants must match.
     */
    private int mRemindRepeatMode = 0;
    /**
     * Null when creating a reminder and set when editing one; onClick and play branch on this.
     */
    private RemindData mRemindDatas;
    /**
     * Created last in onCreate; a non-null file name from it means a new clip was recorded on this
     * screen.
     */
    private HandleAudioPlayerRecorder mRecorder;

    /**
     * initViews must run before initDatas, because initDatas writes the passed-in reminder's
     * values into the views it looks up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.remind_activity_layout);

        mWatchInfo = (BabyInfo) getIntent().getSerializableExtra(AppUtils.WATCH_INFO_KEY);
        mRemindDatas = (RemindData) getIntent().getSerializableExtra(AppUtils.REMIND_INFO_KEY);

        initSystemBar();
        initViews();
        initDatas();
        initAudioRecoder();
    }

    /**
     * Reports the session to the analytics agent; paired with the call in onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Tints the status bar with the secondary primary colour.
     */
    private void initSystemBar() {

        //状态栏着色
        mTintManager = new SystemBarTintManager(this);
        // enable status bar tint
        mTintManager.setStatusBarTintEnabled(true);
        mTintManager.setStatusBarTintColor(getResources().getColor(R.color.second_colorPrimary));
    }
    private void initViews() {
        mToolbar = (Toolbar)findViewById(R.id.toolbar);
        mToolbarTitle = (TextView) findViewById(R.id.title);
        mToolbarBack = (TextView) findViewById(R.id.toolbar_left_view);
        mToolbarActionButton = (Button) findViewById(R.id.toolbar_right_action);

        mRemindRepeatModeView = findViewById(R.id.remind_repeat_mode_layout);
        mRemindRepeatModeTv = (TextView) findViewById(R.id.tv_remind_repeat_mode);
        mRemindTimeView = findViewById(R.id.remindtime_layout);
        mRemindTimeTv = (TextView)findViewById(R.id.tv_remid_time);
        mAudioRecordView = findViewById(R.id.audio_recode_container_layout);
        mAudioRecordTipView = (TextView) findViewById(R.id.audio_recode_tip_textview);
        mAudioRecordLevelIv = (ImageView) findViewById(R.id.audio_recode_level);
        mAudioView = (ImageView)findViewById(R.id.remind_audio);
        mMusicPlayerView = (MusicPlayerView) findViewById(R.id.mpv);
        mRecordButton = (Button)  findViewById(R.id.rerecord_button);
        mAudioRecordTipLayoutView = findViewById(R.id.remind_layout_record_layout);
        mAudioPlayTipLayoutView = findViewById(R.id.remind_layout_play_layout);
        mRemindTypeRadioGroup = (MaterialRadioGroup)findViewById(R.id.remind_type_radiogroup);
        mRemindEt = (EditText)findViewById(R.id.remind_title_et);
        mLoadPb = (ProgressWheel)findViewById(R.id.load_progressbar);
        // The action bar's own title, logo and home icon are hidden so that only the custom title
        // and back views in the toolbar layout show.
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        mToolbarActionButton.setVisibility(View.VISIBLE);
        mToolbarBack.setOnClickListener(this);
        mRemindRepeatModeView.setOnClickListener(this);
        mRemindTimeView.setOnClickListener(this);
        mToolbarTitle.setText(R.string.remind_title);
        // Recording is driven by press, slide and release on this view rather than by clicks.
        mAudioView.setOnTouchListener(new PressToSpeakListen());
        mMusicPlayerView.setOnClickListener(this);
        mRecordButton.setOnClickListener(this);
        mToolbarActionButton.setOnClickListener(this);
        mToolbarActionButton.setText(R.string.remind_setting_submit);
    }

    /**
     * Fills the form from the reminder being edited. A new reminder starts with empty fields and
     * the record view.
     */
    private void initDatas() {
        mRepeatMode = getResources().getStringArray(R.array.remind_repeat_mode);
        // Placeholder length for the player ring; after a recording it is replaced by the
        // recorder's record time.
        mMusicPlayerView.setMax(10);

        if (mRemindDatas != null) {
            mRemindEt.setText(mRemindDatas.getDes());

            // 提醒日期
            mRemindTimeUtc = mRemindDatas.getTime();
            // The repeat mode must be set before the time text is built on the next lines, because
            // getRemindDate formats according to mRemindRepeatMode.
            mRemindRepeatMode = mRemindDatas.getRepeatMode().getRepeatMode();
            if (mRemindDatas.getAudio() != null) {
                // A reminder that already has audio opens in play mode with a re-record button;
                // one without audio opens in record mode.
                showRecordView(false);
            } else {
                showRecordView(true);
            }
            mRemindTimeTv.setText(getRemindDate(mRemindDatas.getTime()));
            mRemindRepeatModeTv.setText(mRepeatMode[mRemindRepeatMode]);
            // 类型
            int buttonId = getRemindTypeButtonId(mRemindDatas);
            if (buttonId != 0) {
                mRemindTypeRadioGroup.check(buttonId);
            }
        } else {
            showRecordView(true);
        }

    }

    private void initAudioRecoder() {
        mRecorder = new HandleAudioPlayerRecorder(this,this);
    }

    /**
     * Switches between two states: true shows the press-to-record hint and hides both the play
     * layout and the re-record button, and false does the reverse.
     */
    private void showRecordView(boolean isRecord) {
        if (isRecord == true) {
            mAudioRecordTipLayoutView.setVisibility(View.VISIBLE);
            mAudioPlayTipLayoutView.setVisibility(View.GONE);
            mRecordButton.setVisibility(View.GONE);
        } else {
            mAudioRecordTipLayoutView.setVisibility(View.GONE);
            mAudioPlayTipLayoutView.setVisibility(View.VISIBLE);
            mRecordButton.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Routes clicks by view id. Submit creates a reminder when none was passed in and updates it
     * otherwise.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.toolbar_left_view) {
            finish();
        } else if(v.getId() == R.id.remind_repeat_mode_layout) {
            showRepeatModeSetDialog().show();
        } else if(v.getId() == R.id.remindtime_layout) {
            showDatePickerDialog();
        } else if(v.getId() == R.id.mpv) {
            play();
        } else if(v.getId() == R.id.rerecord_button) {
            // Stop any playback before switching back to the record view so the old clip does not
            // keep playing, nor the player ring turning.
            mRecorder.stopPlay();
            mMusicPlayerView.stop();
            showRecordView(true);
        } else if (v.getId() == R.id.toolbar_right_action) {
            if (mRemindDatas == null) {
                addNewRemind();
            } else {
                modifyRemind();
            }
        }
    }

    /**
     * Wraps the selected index in a RemindRepeatMode for the request payload.
     */
    private RemindRepeatMode getRepeatMode() {
        RemindRepeatMode mode = new RemindRepeatMode();
        mode.setRepeatMode(mRemindRepeatMode);
        return mode;
    }

    /**
     * Returns a string resource id, not an index. When no button is checked or the id is unknown,
     * it falls back to the birthday label. The label's text is what gets stored as the reminder
     * mode.
     */
    private int getRemindType() {
        int checkType = mRemindTypeRadioGroup.getCheckedRadioButtonId();
        int strIndex = R.string.remind_setting_type_birthday;
        switch (checkType) {
            case R.id.birthday:
                strIndex = R.string.remind_setting_type_birthday;
                break;
            case R.id.hoilday:
                strIndex = R.string.remind_setting_type_holiday;
                break;
            case R.id.study:
                strIndex = R.string.remind_setting_type_study;
                break;
            case R.id.entertainment:
                strIndex = R.string.remind_setting_type_game;
                break;
            case R.id.travel:
                strIndex = R.string.remind_setting_type_travell;
                break;
        }
        return strIndex;
    }

    /**
     * Toggles playback. A clip just recorded plays; otherwise an existing reminder plays the audio
     * already stored on it.
     */
    private void play() {
        if (mMusicPlayerView.isRotating()) {
            mMusicPlayerView.stop();
            mRecorder.pause();
        } else {
            mMusicPlayerView.start();
            // A fresh recording always wins. An existing reminder falls back to its stored audio
            // only when nothing new has been recorded.
            if (mRemindDatas == null || mRecorder.getFileName() != null) {
                mRecorder.startAudioPlaying(mRecorder.getFileName());
            } else {
                mRecorder.startAudioPlaying(mRemindDatas.getAudio());
            }
        }
    }

    /**
     * Builds a single-choice list with the current mode preselected. The selection takes effect at
     * once, and the confirm button only closes the dialog.
     */
    private Dialog showRepeatModeSetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setTitle(R.string.remind_setting_repeat_mode_dialog_title);
        builder.setSingleChoiceItems(mRepeatMode, mRemindRepeatMode, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mRemindRepeatModeTv.setText(mRepeatMode[which]);
                mRemindRepeatMode = which;
                // The time text is rebuilt because its format depends on the repeat mode. For
                // example, switching from none to every day turns a full date prefix into the
                // daily prefix, while the clock part stays the same.
                if (mRemindTimeUtc != 0) {
                    mRemindTimeTv.setText(getRemindDate(mRemindTimeUtc));
                }
            }
        });

        builder.setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        return builder.create();
    }

    /**
     * Shows a 24-hour date-time picker and stores the picked moment in mRemindTimeUtc.
     */
    private void showDatePickerDialog() {
        final DateTimePickerDialog timePicker = new DateTimePickerDialog(this, new DateTimePickerDialog.ICustomDateTimeListener() {
            @Override
            public void onSet(Calendar calendarSelected, Date dateSelected, int year,
                              String monthFullName, String monthShortName, int monthNumber,
                              int date, String weekDayFullName, String weekDayShortName, int hour24,
                              int hour12, int min, int sec, String AM_PM) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yy/MM/ddE aHH:mm");
                // Zeroing the seconds keeps the stored time on a whole minute, so modifyRemind's
                // equality check compares minutes as the user sees them.
                dateSelected.setSeconds(0);
                mRemindTimeTv.setText(getRemindDate(dateSelected.getTime()));
                mRemindTimeUtc = dateSelected.getTime();
            }

            @Override
            public void onCancel() {
            }
        });

        // Preselect the previously chosen time, if any
        if (mRemindTimeUtc != 0) {
            // Opens on the previously chosen time instead of the picker's default.
            timePicker.setDate(new Date(mRemindTimeUtc));
        }
        timePicker.set24HourFormat(true);
        timePicker.showDialog();
    }

    /**
     * Press-and-hold recording: press starts a clip, sliding above the view's top edge arms a
     * cancel, and releasing either cancels or keeps the clip.
     */
    class PressToSpeakListen implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean ret = false;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Leaves ret false, so the view receives no further events from this gesture
                    // and nothing is recorded.
                    if (AppUtils.isExitsSdcard() == false) {
                        Toast.makeText(RemindActivity.this, R.string.message_audio_record_no_sdcard,Toast.LENGTH_SHORT).show();
                        break;
                    }
                    try {
                        v.setPressed(true);
                        // Stops any clip still running before starting a new one, so two
                        // recordings never overlap.
                        if (mRecorder.isRecording()) {
                            mRecorder.stopAudioRecording();
                        }
                        mAudioRecordView.setVisibility(View.VISIBLE);
                        mAudioRecordTipView.setText(getString(R.string.message_audio_record_slip_up));
                        mAudioRecordTipView.setBackgroundColor(Color.TRANSPARENT);
                        // If starting fails, the catch block undoes the pressed state, stops any
                        // partial recording, resets the level image, hides the overlay and shows a
                        // failure toast.
                        mRecorder.startAudioRecording(0L);
                        ret = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        v.setPressed(false);
                        if (mRecorder != null &&
                                mRecorder.isRecording()) {
                            mRecorder.stopAudioRecording();
                        }
                        mAudioRecordLevelIv.setImageResource(R.drawable.icon_baby_recordbox1);
                        mAudioRecordView.setVisibility(View.INVISIBLE);
                        Toast.makeText(RemindActivity.this, R.string.message_audio_record_fail,Toast.LENGTH_SHORT).show();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    v.setPressed(false);
                    mAudioRecordView.setVisibility(View.INVISIBLE);
                    // A negative Y means the finger was lifted above the view's top edge; the clip
                    // is stopped and the screen stays in record mode.
                    if (event.getY() < 0) {
                        mAudioRecordLevelIv.setImageResource(R.drawable.icon_baby_recordbox1);
                        if (mRecorder != null && mRecorder.isRecording()) {
                            mRecorder.stopAudioRecording();
                        }
                    } else {
                        if (mRecorder != null && mRecorder.isRecording()) {
                            mRecorder.stopAudioRecording();
                            // A record time of 1 or less is rejected as too short. A longer clip
                            // switches to play mode and sizes the player ring to the clip's
                            // length.
                            if (mRecorder.getRecordTime() <= 1) {
                                Toast.makeText(RemindActivity.this, R.string.message_audio_record_too_short,Toast.LENGTH_SHORT).show();
                            } else {
                                showRecordView(false);
                                mMusicPlayerView.setMax(mRecorder.getRecordTime());
                            }
                        }
                    }
                    ret = true;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Keeps the hint in step with the finger: above the top edge it shows the
                    // release-to-cancel text on a highlighted background, and otherwise it shows
                    // the slide-up text again.
                    if (event.getY() < 0) {
                        mAudioRecordTipView.setText(getString(R.string.message_audio_record_slip_up_release));
                        mAudioRecordTipView.setBackgroundResource(R.drawable.audio_record_tip_textview_bg);
                    } else {
                        mAudioRecordTipView.setText(getString(R.string.message_audio_record_slip_up));
                        mAudioRecordTipView.setBackgroundColor(Color.TRANSPARENT);
                    }
                    ret = true;
                    break;
                // Any other action, such as a cancelled gesture, only hides the overlay and
                // returns false.
                default:
                    mAudioRecordView.setVisibility(View.INVISIBLE);
            }
            return ret;
        }
    }

    /**
     * Maps the recorder's volume level to one of nine level images. Levels 0 and 1 share the first
     * image, 2 to 9 each get their own, and anything else, such as -1 or 12, shows the ninth.
     */
    private void updateAudioRecordLevel(int volume) {
        int resId = R.drawable.icon_baby_recordbox1;
        switch (volume) {
            case 0:
                resId = R.drawable.icon_baby_recordbox1;
                break;
            case 1:
                resId = R.drawable.icon_baby_recordbox1;
                break;
            case 2:
                resId = R.drawable.icon_baby_recordbox2;
                break;
            case 3:
                resId = R.drawable.icon_baby_recordbox3;
                break;
            case 4:
                resId = R.drawable.icon_baby_recordbox4;
                break;
            case 5:
                resId = R.drawable.icon_baby_recordbox5;
                break;
            case 6:
                resId = R.drawable.icon_baby_recordbox6;
                break;
            case 7:
                resId = R.drawable.icon_baby_recordbox7;
                break;
            case 8:
                resId = R.drawable.icon_baby_recordbox8;
                break;
            case 9:
                resId = R.drawable.icon_baby_recordbox9;
                break;
            default:
                resId = R.drawable.icon_baby_recordbox9;
                break;
        }
        mAudioRecordLevelIv.setImageResource(resId);
    }

    /**
     * Of the recorder callbacks, only updateMicVolume does any work; the others are left empty.
     */
    @Override
    public void audioRecordStarted() {

    }

    @Override
    public void audioRecordDone(String filePath) {

    }

    @Override
    public void audioPlayeStarted() {

    }

    @Override
    public void audioPlayeDone() {

    }

    @Override
    public void audioPrepareStarted() {

    }

    @Override
    public void audioPrepareStoped() {

    }

    @Override
    public void error(int what) {

    }

    @Override
    public void updateMicVolume(int volumn) {
        updateAudioRecordLevel(volumn);
    }

    /**
     * Used only when editing. typeIndex is a string resource id whose text is compared with the
     * stored mode.
     */
    private void modifyRemind() {
        //修改提醒
        int typeIndex = getRemindType();
        // Description, repeat mode, time and type are compared, and a new recording counts as a
        // change. When nothing changed, the screen closes without sending a request.
        if (mRemindEt.getText().toString().equals(mRemindDatas.getDes())
                && mRemindDatas.getRepeatMode().getRepeatMode() == mRemindRepeatMode
                && mRemindDatas.getTime() == mRemindTimeUtc
                && mRemindDatas.getMode().equals(getResources().getString(typeIndex))
                && mRecorder.getFileName() == null) {
            finish();
        } else {
            // 用户改变了提醒内容
            if (mRecorder.getFileName() != null) {
                mRemindDatas.setAudio(mRecorder.getFileName());
            }
            // The changes go out on a copy with the same id and sn, so the passed-in reminder keeps
            // the stored values and a save after a failed update sends them again.
            RemindData remindData = new RemindData();
            // Id and sn come from the stored reminder; every other field is read from the form.
            remindData.setId(mRemindDatas.getId());
            remindData.setSn(mRemindDatas.getSn());
            remindData.setDes(mRemindEt.getText().toString());
            remindData.setRepeatMode(getRepeatMode());
            remindData.setTime(mRemindTimeUtc);
            remindData.setMode(getResources().getString(typeIndex));

            // The copy carries no audio. updateRemind sends the new clip's path separately, or
            // null when nothing was recorded.
            updateRemind(remindData);
        }
    }

    /**
     * Checks the type, then the description, then the time. The first missing field shows its
     * toast and nothing is sent.
     */
    private void addNewRemind() {

        int typeIndex = getRemindType();
        if (typeIndex == 0) {
            Toast.makeText(getApplicationContext(), R.string.remind_setting_type_empty, Toast.LENGTH_SHORT).show();
        } else if (StringUtils.isEmpty(mRemindEt.getText().toString())) {
            Toast.makeText(getApplicationContext(), R.string.remind_setting_des_empty, Toast.LENGTH_SHORT).show();
        } else if (mRemindTimeUtc == 0) {
            Toast.makeText(getApplicationContext(), R.string.remind_setting_time_empty, Toast.LENGTH_SHORT).show();
        } else {
            // 声音提醒消息实体
            RemindData remindData = new RemindData();
            remindData.setSn(mWatchInfo.getSn());
            // Null when no clip was recorded, so a reminder can be created without audio.
            remindData.setAudio(mRecorder.getFileName());
            remindData.setTime(mRemindTimeUtc);
            remindData.setMode(getResources().getString(typeIndex));
            remindData.setRepeatMode(getRepeatMode());
            remindData.setDes(mRemindEt.getText().toString());
            uploadRemind(remindData);
        }
    }

    /**
     * Creates a reminder on the server with the watch's sn. The progress wheel stays visible until
     * a callback hides it.
     */
    private void uploadRemind(RemindData remindData) {

        //上传语音和提醒内容
        AppServerManager serverManager = AppServerManager.getInstance((AppApplication)getApplication());
        PushMessage pushMessage = new PushMessage();
        mLoadPb.setVisibility(View.VISIBLE);
        // On success the screen closes; on error it stays open with the form intact, so submitting
        // again resends the same data.
        serverManager.sendPushMessage(new AppServerManager.PostDataCallback() {

            @Override
            public void PostDataSucc(Object datas) {
                mLoadPb.setVisibility(View.INVISIBLE);
                finish();
            }

            @Override
            public void PostDataError(Object result) {
                mLoadPb.setVisibility(View.INVISIBLE);
                Toast.makeText(getApplicationContext(), R.string.remind_setting_create_fail, Toast.LENGTH_SHORT).show();
            }

        }, AppServerManager.UCLOUD_WATCH_SET_REMIND_PATH,
                pushMessage.getRemindString(serverManager.getUserId(), mWatchInfo.getSn(), remindData), remindData.getAudio());
    }

    /**
     * Sends an edited reminder, identified by its id, together with the path of a new clip when
     * one was recorded.
     */
    private void updateRemind(RemindData remindData) {

        //上传语音和提醒内容
        AppServerManager serverManager = AppServerManager.getInstance((AppApplication)getApplication());
        PushMessage pushMessage = new PushMessage();
        String audio = null;
        // The recorder's file name is non-null only after a recording on this screen, so an
        // unchanged clip is not re-uploaded.
        if (mRecorder.getFileName() == null) {
            audio = null;
        } else {
            audio = mRecorder.getFileName();
        }
        mLoadPb.setVisibility(View.VISIBLE);
        // Unlike creation, success here also shows a confirmation toast before closing.
        serverManager.updateReminds(new AppServerManager.PostDataCallback() {

            @Override
            public void PostDataSucc(Object datas) {
                mLoadPb.setVisibility(View.INVISIBLE);
                Toast.makeText(getApplicationContext(), R.string.remind_setting_update_success, Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void PostDataError(Object result) {
                mLoadPb.setVisibility(View.INVISIBLE);
                Toast.makeText(getApplicationContext(), R.string.remind_setting_update_fail, Toast.LENGTH_SHORT).show();
            }

        }, pushMessage.getRemindString(serverManager.getUserId(), remindData.getSn(), remindData), audio, remindData.getId());
    }

    /**
     * Builds the time label from the repeat mode. Daily uses a fixed prefix only, weekly adds the
     * weekday name, monthly adds the day of the month, yearly adds the month and day, and no
     * repeat adds a full year/month/day and weekday. For example, a monthly reminder on day 5 at
     * 08:30 becomes the monthly prefix, then 05, then the locale's AM/PM marker and 08:30.
     */
    private String getRemindDate(long time) {
        StringBuilder dateBuilder = new StringBuilder();
        if (mRemindRepeatMode == RemindRepeatMode.EVERY_DAY) {
            dateBuilder.append("每天");
        } else if (mRemindRepeatMode == RemindRepeatMode.EVERY_WEEK) {
            dateBuilder.append("每" + new SimpleDateFormat("E").format(new Date(time)));
        } else if (mRemindRepeatMode == RemindRepeatMode.EVERY_MONTH) {
            dateBuilder.append("每月" + new SimpleDateFormat("dd号").format(new Date(time)));
        } else if (mRemindRepeatMode == RemindRepeatMode.EVERY_YEAR) {
            dateBuilder.append("每年" + new SimpleDateFormat("MM月dd日").format(new Date(time)));
        } else {
            dateBuilder.append(new SimpleDateFormat("yy/MM/ddE").format(new Date(time)));
        }
        // Every mode ends with the locale's AM/PM marker followed by the time in 24-hour HH:mm.
        dateBuilder.append(new SimpleDateFormat("aHH:mm").format(new Date(time)));
        return dateBuilder.toString();
    }

   /**
    * Inverse of getRemindType: matches the stored mode text against each type label and returns
    * the matching radio button id, or 0 when the mode is empty or unmatched.
    */
   private int getRemindTypeButtonId(RemindData remindData) {
       int resId = 0;
       String type = remindData.getMode();
       if (!StringUtils.isEmpty(type)) {

           if (type.equals(getResources().getString(R.string.remind_setting_type_birthday))) {
               resId = R.id.birthday;
           } else if (type.equals(getResources().getString(R.string.remind_setting_type_holiday))) {
               resId = R.id.hoilday;
           } else if (type.equals(getResources().getString(R.string.remind_setting_type_study))) {
               resId = R.id.study;
           } else if (type.equals(getResources().getString(R.string.remind_setting_type_game))) {
               resId = R.id.entertainment;
           } else if (type.equals(getResources().getString(R.string.remind_setting_type_travell))) {
               resId = R.id.travel;
           }
       }
       return resId;
   }

}
