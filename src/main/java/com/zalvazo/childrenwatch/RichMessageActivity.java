/*
 * Shows the chat history with one watch, whose info arrives in the launching intent, and lets the
 * user send voice clips and pictures to it. onCreate wires views, builds the adapter around mList
 * (seeded with one hidden placeholder row), then starts a pull refresh that loads pages from the
 * local database. New messages come from three places: held-to-record voice clips, the action
 * panel's image picker through sendMessage, and push broadcasts. Each is appended through
 * insertMessageToList. Outgoing messages are stored locally with local=1 and then uploaded, which
 * sets local to 0 or 2. mHandler does all list scrolling and refresh completion, so data changes
 * are followed by queued selection messages.
 */
package com.zalvazo.childrenwatch;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalvazo.childrenwatch.AudioCache.AudioCacheLoader;
import com.zalvazo.childrenwatch.adapter.IChatViewClick;
import com.zalvazo.childrenwatch.adapter.MessageListAdapter;
import com.zalvazo.childrenwatch.audio.record.HandleAudioPlayerRecorder;
import com.zalvazo.childrenwatch.audio.record.InterfaceAudioEvents;
import com.zalvazo.childrenwatch.db.SqliteHelper;
import com.zalvazo.childrenwatch.media.picker.WatchMessagePictureActivity;
import com.zalvazo.childrenwatch.net.AppServerManager;
import com.zalvazo.childrenwatch.net.BabyInfo;
import com.zalvazo.childrenwatch.net.ChatMessage;
import com.zalvazo.childrenwatch.net.PushMessage;
import com.zalvazo.childrenwatch.session.ActionsPanel;
import com.zalvazo.childrenwatch.session.BaseAction;
import com.zalvazo.childrenwatch.session.Container;
import com.zalvazo.childrenwatch.session.ImageAction;
import com.zalvazo.childrenwatch.session.ModuleProxy;
import com.zalvazo.childrenwatch.session.SessionTypeEnum;
import com.zalvazo.childrenwatch.session.storage.StorageUtil;
import com.zalvazo.childrenwatch.utils.AppUtils;
import com.zalvazo.childrenwatch.utils.ScreenUtil;
import com.zalvazo.childrenwatch.utils.StringUtils;
import com.zalvazo.childrenwatch.utils.TimeUtils;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnClickListener;
import com.orhanobut.dialogplus.ViewHolder;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Activity that is its own listener for clicks, pull events, list refresh, recorder events, chat
 * bubble clicks and the action panel's module proxy calls.
 */
public class RichMessageActivity extends AppCompatActivity implements View.OnClickListener,
	PullToRefreshBase.OnPullEventListener<ListView>, AdapterView.OnItemClickListener,
	PullToRefreshBase.OnRefreshListener<ListView>, InterfaceAudioEvents,IChatViewClick, ModuleProxy {
	
	private static final String TAG = RichMessageActivity.class.getName();
	
	/**
	 * What codes for mHandler: scroll requests, refresh triggers and refresh completion all go
	 * through the handler, so they run after pending layout work.
	 */
	private static final int REFRESH_MESSAGES = 1;
	private static final int MOVE_TO_LAST_ITEM = 2;
	private static final int REFRESH_LIST_COMPLETE = 3;
	private static final int MOVE_TO_SPECIAL_ITEM = 4;
	
	/**
	 * Milliseconds between inflating the action panel and making it visible.
	 */
	private static final int SHOW_LAYOUT_DELAY = 200;
	
	private Toolbar mToolbar;
	
	private TextView mToolbarBack;
	
	private Button mToolbarUnreadButton;
	
	private TextView mToolbarTitle;
	
	private View mAudioRecordView;
	
	private HandleAudioPlayerRecorder mRecorder;
	
	private ImageView mAudioRecordLevelIv;
	
	private TextView mAudioRecordTipView;
	
	private View mAudioRecordSingleButton;
	
	private View mAudioRecordGroupButton;
	
	private DialogPlus mUnReadDialog;
	
	private Button mReloadTipButton;
	
	private List<ChatMessage> mList;
	
	private MessageListAdapter mAdapter;
	
	/**
	 * True until the first automatic pull refresh has been started by initRefreshListViews, so
	 * only one automatic refresh is triggered.
	 */
	private boolean mRefresh = true;
	
	/**
	 * Number of local pages loaded so far; it is passed to the database query and compared against
	 * the total count to detect the last page.
	 */
	private int refreshPager = 0;
	
	private PullToRefreshListView mListView;
	
	private ImageView mMoreFunctionView;
	
	private LinearLayout mMessageActivityBottomLayout;
	
	private BabyInfo mWatchInfo;
	
	private PushBroadcastReceive mPushBroadcastReceive;
	
	private View mActionPanelBottomLayout;
	
	private List<BaseAction> actions;
	
	private View mTestView;
	
	/**
	 * Non-empty value enables pull refresh; initRefreshListViews, onRefresh and the
	 * REFRESH_MESSAGES case all check it, the last by comparing against this initial value.
	 */
	private String mNextPagerUrl = "http://server.example/Ucloudwatch/watchController/MsgEx";
	
	/**
	 * Guards ActionsPanel.init so the panel's actions are bound once per inflated layout; reset
	 * whenever the layout is freshly inflated.
	 */
	private boolean actionPanelBottomLayoutHasSetup = false;
	
	private SystemBarTintManager mTintManager;
	
	/** start activity. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: mWatchInfo is read before initViews (toolbar title) and initDatas
		// (adapter), the adapter exists before initPullRefreshList attaches it, and
		// initRefreshListViews comes last because it may start a refresh that uses the list,
		// handler and database at once.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rich_message_single_group_activity_layout);
		mWatchInfo = (BabyInfo) getIntent().getSerializableExtra(AppUtils.WATCH_INFO_KEY);
		initSystemBar();
		initViews();
		initDatas();
		initPullRefreshList();
		initAudioRecoder();
		registerPushBroadcast();
		initRefreshListViews();
		ScreenUtil.init(getApplicationContext());
		StorageUtil.init(getApplicationContext(), AppUtils.getAppConfigFilePath(getApplicationContext(), "PHOTO"));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Analytics session tracking; paired with the onPause call.
		MobclickAgent.onResume(this);
		// Runs on every resume so the unread badge reflects messages read or received while away.
		showNews();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Stops any voice playback when the activity leaves the screen.
		if (mRecorder.isPlaying()) {
			mRecorder.stopPlay();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Returns the list, adapter and refresh flags to their initial placeholder state before
		// the push receiver is removed.
		clearMessageList();
		mAdapter.hideFirstItem(true);
		mNextPagerUrl = "http://server.example/Ucloudwatch/gpsController/getFence";
		mRefresh = true;
		unregisterPushBroadcast();
	}
	
	@Override
	public void onBackPressed() {
		// Back first closes the action panel when it is open, and only then leaves the activity.
		if (isActionPanelLayoutShow()) {
			hideActionPanelLayout();
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * init the System bar or status bar.
	 */
	private void initSystemBar() {
		// Tints the status bar with the app's secondary primary colour.
		mTintManager = new SystemBarTintManager(this);
		mTintManager.setStatusBarTintEnabled(true);
		mTintManager.setStatusBarTintColor(getResources().getColor(R.color.second_colorPrimary));
	}
	
	/** Init all the Views. */
	private void initViews() {
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		mToolbarTitle = (TextView) findViewById(R.id.title);
		mToolbarBack = (TextView) findViewById(R.id.toolbar_left_view);
		mAudioRecordView = findViewById(R.id.audio_recode_container_layout);
		mAudioRecordLevelIv = (ImageView) findViewById(R.id.audio_recode_level);
		mAudioRecordTipView = (TextView) findViewById(R.id.audio_recode_tip_textview);
		mAudioRecordSingleButton = (ImageButton) findViewById(R.id.audio_recode_single_button);
		mAudioRecordGroupButton = (ImageButton) findViewById(R.id.audio_recode_group_button);
		mToolbarUnreadButton = (Button) findViewById(R.id.toolbar_right_action);
		mMoreFunctionView = (ImageView) findViewById(R.id.buttonMoreFuntionInText);
		mMessageActivityBottomLayout = (LinearLayout) findViewById(R.id.messageActivityBottomLayout);
		// The toolbar becomes the action bar, with its built-in title, logo and home hidden
		// because the layout supplies its own title and back view.
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayUseLogoEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		// Both record buttons share one listener type; the number passed (1 for the single button,
		// 0 for the group button) is later stored on the recorded message through setLatitude.
		mAudioRecordSingleButton.setOnTouchListener(new PressToSpeakListen(1));
		mAudioRecordGroupButton.setOnTouchListener(new PressToSpeakListen(0));
		// The watch info can be absent, in which case the title stays as laid out.
		if(mWatchInfo!=null){
			mToolbarTitle.setText(mWatchInfo.getUserName());
		}
		mToolbarBack.setOnClickListener(RichMessageActivity.this);
		mToolbarUnreadButton.setOnClickListener(this);
		mMoreFunctionView.setOnClickListener(this);
	}
	
	private void initDatas() {
		// The list must exist before clearMessageList, which adds the placeholder row to it.
		mList = new ArrayList<ChatMessage>();
		clearMessageList();
		mAdapter = new MessageListAdapter(this, mList, mWatchInfo);
		// The placeholder row is hidden until real messages replace it.
		mAdapter.hideFirstItem(true);
	}
	
	private void showNews() {
		if(mWatchInfo!=null){
			// Unread count comes from the database for this watch's serial number, not from mList.
			int newCounts = SqliteHelper.getInstance(getApplicationContext()).getNewMessagesCount(mWatchInfo.getSn());
			// A positive count shows the badge with the number, as in 3 giving "3"; zero or less
			// hides it and resets its text to "0".
			if (newCounts > 0) {
				if (mToolbarUnreadButton.getVisibility() != View.VISIBLE) {
					mToolbarUnreadButton.setVisibility(View.VISIBLE);
				}
				mToolbarUnreadButton.setText("" + newCounts);
			} else {
				if (mToolbarUnreadButton.getVisibility() != View.GONE) {
					mToolbarUnreadButton.setVisibility(View.GONE);
				}
				mToolbarUnreadButton.setText("0");
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		// Dispatches by view id: toolbar back closes the action panel or finishes, the badge opens
		// the mark-all-read dialog, the more button toggles the action panel, and the reload tip
		// starts a pull refresh that ends in onRefresh.
		if (v.getId() == R.id.toolbar_left_view) {
			if (isActionPanelLayoutShow()) {
				hideActionPanelLayout();
			} else {
				finish();
			}
		}else if (v.getId() == R.id.toolbar_right_action) {
			showUnreadDialog();
		}else if(v.getId() == R.id.buttonMoreFuntionInText){
			toggleActionPanelLayout();
		}else if(v.getId() == R.id.load_tip){
			mListView.setRefreshing();
		}
	}
	
	@Override
	public void OnChatViewClick(int viewType, Object object, View v) {
		// Own audio bubbles: a view tagged "audio_status" is the failed-upload indicator, so the
		// message is marked uploading again and resent; any other view in the bubble toggles
		// playback.
		if (viewType == MessageListAdapter.VIEW_TYPE_GUARDIAN_AUDIO) {
			Object tag = v.getTag();
			if(tag instanceof String && ((String)tag).equals("audio_status")){
				ChatMessage chatMessage = (ChatMessage)object;
				chatMessage.setLocal(1);
				uploadAudio(chatMessage);
				mAdapter.notifyDataSetChanged();
			}else{
				handlerAudioView(object, v);
			}
		} else if (viewType == MessageListAdapter.VIEW_TYPE_WATCH_AUDIO) {
			handlerAudioView(object, v);
		} else if (viewType == MessageListAdapter.VIEW_TYPE_SOS) {
			handlerAudioView(object, v);
		} else if (viewType == MessageListAdapter.VIEW_TYPE_OTHER_GUARDIAN_AUDIO) {
			handlerAudioView(object, v);
		} else if (viewType == MessageListAdapter.VIEW_TYPE_GUARDIAN_PICTURE || viewType == MessageListAdapter.VIEW_TYPE_OTHER_GUARDIAN_PICTURE) {
			Object tag = v.getTag();
			ChatMessage chatMessage;
			if(tag instanceof String && ((String)tag).equals("picture_status")){
				chatMessage = (ChatMessage)object;
				chatMessage.setLocal(1);
				uploadAudio(chatMessage);
				mAdapter.notifyDataSetChanged();
			}else{
				chatMessage = (ChatMessage)object;
				if (chatMessage.getIsNew() == 1) {
					chatMessage.setIsNew(0);
					SqliteHelper.getInstance(getApplicationContext()).updateMessage(chatMessage);
					mAdapter.notifyDataSetChanged();
					showNews();
				}
				WatchMessagePictureActivity.start(this, chatMessage);
			}
		}
	}
	
	@Override
	public void OnChatViewClick(int viewType, Object object, Object v) {
		if (viewType == MessageListAdapter.VIEW_TYPE_WATCH_AUDIO) {
			handlerAudioViewPrepare(object, v);
		} else if (viewType == MessageListAdapter.VIEW_TYPE_OTHER_GUARDIAN_AUDIO) {
			handlerAudioViewPrepare(object, v);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
	}
	
	@Override
	public void onPullEvent(PullToRefreshBase<ListView> refreshView, PullToRefreshBase.State state,
			PullToRefreshBase.Mode direction) {
		// Any pull gesture hides the reload tip; REFRESH_LIST_COMPLETE shows it again if loading
		// still produced no rows.
		if (mReloadTipButton.getVisibility() != View.GONE) {
			mReloadTipButton.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// An empty next-page URL means nothing can load, so the spinner is stopped at once.
		// Without a bound watch, completion is posted shortly after so the REFRESH_LIST_COMPLETE
		// case can show the reload tip.
		if (StringUtils.isEmpty(mNextPagerUrl)) {
			mListView.onRefreshComplete();
		} else {
			if(mWatchInfo!=null){
				getChatMessageFromLocal();
			}else{
				mHandler.sendEmptyMessageDelayed(REFRESH_LIST_COMPLETE, 10);
			}
		}
	}
	
	private void showUnreadDialog() {
		// Builds a confirm dialog for marking all of this watch's messages as read.
		mUnReadDialog = DialogPlus.newDialog(this)
			.setContentHolder(new ViewHolder(R.layout.guardian_delete_dialog_content)).setHeader(R.layout.guardian_add_dialog_header).setCancelable(true)
			.setGravity(Gravity.CENTER).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(DialogPlus dialog, View view) {
					if (view.getId() == R.id.dialog_confirm_button) {
						if(mWatchInfo!=null){
							// Unread flags are cleared in the database and also in the in-memory
							// rows, so the list and the badge agree without reloading.
							SqliteHelper.getInstance(getApplicationContext()).clearUnreadMessage(mWatchInfo.getSn());
							for (ChatMessage chatMessage : mList) {
								if (chatMessage.getIsNew() == 1) {
									chatMessage.setIsNew(0);
								}
							}
							// The list is hidden during the data change; the MOVE_TO_LAST_ITEM
							// case scrolls to the end and shows it again.
							mListView.setVisibility(View.INVISIBLE);
							mAdapter.notifyDataSetChanged();
							mHandler.sendEmptyMessageDelayed(MOVE_TO_LAST_ITEM, 0);
							showNews();
						}
						mUnReadDialog.dismiss();
					} else if (view.getId() == R.id.dialog_cancle_button) {
						mUnReadDialog.dismiss();
					}
				}
			}).setOnItemClickListener(null).setOnDismissListener(null).setOnCancelListener(null).setExpanded(false).create();
		((TextView) mUnReadDialog.getHeaderView().findViewById(R.id.dialog_header_title)).setText(getResources().getString(R.string.message_all_read));
		((TextView) mUnReadDialog.getHeaderView().findViewById(R.id.dialog_header_subtitle)).setText(R.string.message_all_read_subtitle);
		mUnReadDialog.show();
	}
	
	/** get the data from the database when LoadMore. */
	private void getChatMessageFromLocal() {
		final SqliteHelper dbHelper = SqliteHelper.getInstance(getApplicationContext());
		// The total count is read before the page so the end-of-history check below uses the same
		// snapshot.
		int count = dbHelper.getMessagesCount(mWatchInfo.getSn());
		List<ChatMessage> messages = dbHelper.getMessages(mWatchInfo.getSn(), refreshPager);
		if (messages != null && !messages.isEmpty()) {
			// First real data replaces the placeholder row: the adapter stops hiding the first
			// item and the placeholder is dropped.
			if (mAdapter.isFirstItemHide()) {
				mAdapter.hideFirstItem(false);
				mList.clear();
			}
			// Completion is posted with a delay so the refresh spinner is stopped after the list
			// update below has been queued.
			mHandler.sendEmptyMessageDelayed(REFRESH_LIST_COMPLETE, 100);
			int oldCount = mList.size();
			// mList is replaced by the returned messages. Each is inserted at the front, so the
			// order the database returns them in is reversed in the list.
			mList.clear();
			for (ChatMessage info : messages) {
				mList.add(0, info);
			}
			refreshPager++;
			// The growth in size is where the previous top row now sits; for example, 50 rows
			// growing to 100 passes 50, and the list is positioned there.
			refreshAdapter(mList.size() - oldCount);
			// Treats 50 as the rows per page: with 90 stored messages, page 2 gives 100 > 90, so
			// the labels switch to "no more data" and the refresh listener is removed, ending
			// further loads.
			if (refreshPager * 50 > count) {
				mListView.getLoadingLayoutProxy().setPullLabel(getResources().getString(R.string.refresh_no_more_datas));
				mListView.getLoadingLayoutProxy().setRefreshingLabel(getResources().getString(R.string.refresh_no_more_datas));
				mListView.getLoadingLayoutProxy().setReleaseLabel(getResources().getString(R.string.refresh_no_more_datas));
				mListView.setOnRefreshListener((PullToRefreshBase.OnRefreshListener<ListView>) null);
			}
		} else {
			// Nothing returned still completes the refresh, which shows the reload tip if only the
			// placeholder is present.
			mHandler.sendEmptyMessageDelayed(REFRESH_LIST_COMPLETE, 100);
		}
	}
	
	/** init the message History. Just add the first hide Item. */
	private void clearMessageList() {
		// Leaves exactly one empty ChatMessage in the list; the adapter hides it while
		// isFirstItemHide is true, so the list is never truly empty before data arrives.
		mList.clear();
		ChatMessage firstHidenItem = new ChatMessage();
		mList.add(firstHidenItem);
	}
	
	private void refreshAdapter(int newCount) {
		// The list is hidden during the data change and shown again by the handler once its
		// selection has been set.
		mListView.setVisibility(View.INVISIBLE);
		mAdapter.notifyDataSetChanged();
		// After the first page the view jumps to the newest row; for later pages the handler
		// selects row newCount so the rows seen before the load stay in view.
		if (refreshPager == 1) {
			mHandler.sendEmptyMessageDelayed(MOVE_TO_LAST_ITEM, 100);
		} else {
			Message message = new Message();
			message.what = MOVE_TO_SPECIAL_ITEM;
			message.arg1 = newCount;
			mHandler.sendMessage(message);
		}
	}
	
	private void initPullRefreshList() {
		mListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		mListView.getRefreshableView().setAdapter(mAdapter);
		mListView.setOnPullEventListener(this);
		mListView.setOnItemClickListener(this);
		// Only pulling down from the top triggers loading, which matches loading older history.
		mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		// Divider settings depend on the placeholder state at setup time.
		if (mAdapter.isFirstItemHide()) {
			mListView.getRefreshableView().setHeaderDividersEnabled(false);
			mListView.getRefreshableView().setFooterDividersEnabled(false);
		}
		// Init the reload button;
		mReloadTipButton = (Button) findViewById(R.id.load_tip);
		// The reload tip's click goes to onClick, which starts a pull refresh.
		mReloadTipButton.setOnClickListener(this);
		// Bubble clicks from the adapter come back through the two OnChatViewClick overloads.
		mAdapter.setIChatViewClick(this);
	}
	
	private void initAudioRecoder() {
		// The activity is both context and event sink; updateMicVolume from the recorder drives
		// the level image while recording.
		mRecorder = new HandleAudioPlayerRecorder(this, this);
	}
	
	private void initRefreshListViews() {
		// An empty URL disables loading for good: no refresh listener and "no more data" labels.
		// Otherwise one automatic refresh starts, which calls onRefresh and loads the first local
		// page.
		if (StringUtils.isEmpty(mNextPagerUrl)) {
			mListView.setOnRefreshListener((PullToRefreshBase.OnRefreshListener<ListView>) null);
			mListView.getLoadingLayoutProxy().setPullLabel(getResources().getString(R.string.refresh_no_more_datas));
			mListView.getLoadingLayoutProxy().setRefreshingLabel(getResources().getString(R.string.refresh_no_more_datas));
			mListView.getLoadingLayoutProxy().setReleaseLabel(getResources().getString(R.string.refresh_no_more_datas));
		} else {
			mListView.setOnRefreshListener(this);
			if (mRefresh) {
				mListView.setRefreshing();
				mRefresh = false;
			}
		}
	}
	
	@Override
	public void audioRecordStarted() {
		
	}
	
	@Override
	public void audioRecordDone(String audioFileName) {
		
	}
	
	@Override
	public void audioPlayeStarted() {
		Log.i(TAG, "-- audioPlayeStarted --");
	}
	
	@Override
	public void audioPlayeDone() {
		Log.i(TAG, "-- audioPlayeDone --");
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
	public void updateMicVolume(int volume) {
		// Recorder volume callbacks update the level image shown in the recording overlay.
		updateAudioRecordLevel(volume);
	}
	
	private void updateAudioRecordLevel(int volume) {
		int resId;
		// Volume 0 and 1 share the first image, 2 to 9 map to the matching image, and any other
		// value, negative or above 9, shows the highest level.
		switch (volume) {
			case 0:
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
	
	/** insert New Message into List. */
	private void insertMessageToList(ChatMessage chatMessage) {
		// Any first real message replaces the placeholder row and hides the reload tip, the same
		// transition getChatMessageFromLocal makes for loaded pages.
		if (mAdapter.isFirstItemHide()) {
			mAdapter.hideFirstItem(false);
			mList.clear();
			if (mReloadTipButton.getVisibility() != View.GONE) {
				mReloadTipButton.setVisibility(View.GONE);
			}
		}
		// New messages go at the end, which is the newest side of the list, and the handler then
		// scrolls there.
		mList.add(chatMessage);
		mListView.setVisibility(View.INVISIBLE);
		mAdapter.notifyDataSetChanged();
		mHandler.sendEmptyMessageDelayed(MOVE_TO_LAST_ITEM, 0);
	}
	
	private void uploadAudio(final ChatMessage message) {
		// Sends both voice and picture messages. The message's local field tracks state: callers
		// set 1 before sending, success sets 0 and failure sets 2, and the adapter shows the
		// status from that field.
		final AppServerManager serverManager = AppServerManager.getInstance((AppApplication) getApplication());
		serverManager.uploadAudioMessage(new AppServerManager.PostDataCallback() {
			
			@Override
			public void PostDataSucc(Object datas) {
				ChatMessage chatMessage = (ChatMessage) datas;
				if (chatMessage != null) {
					// On success the locally generated UUID is replaced by the server's id; the
					// database row is found by the old id, so preId must be read before setId.
					String preId = message.getId();
					message.setUid(serverManager.getUserId());
					message.setId(chatMessage.getId());
					message.setLocal(0);
					SqliteHelper.getInstance(getApplicationContext()).updateLocalMessage(preId, message);
					mAdapter.notifyDataSetChanged();
				} else {
					// A null result counts as a failure, just like the error callback, and the row
					// is updated under its current id.
					message.setLocal(2);
					SqliteHelper.getInstance(getApplicationContext()).updateLocalMessage(message.getId(), message);
					mAdapter.notifyDataSetChanged();
				}
			}
			
			@Override
			public void PostDataError(Object result) {
				message.setLocal(2);
				SqliteHelper.getInstance(getApplicationContext()).updateLocalMessage(message.getId(), message);
				mAdapter.notifyDataSetChanged();
			}
		}, message);
	}
	
	private void handlerAudioView(Object object, final View v) {
		final ChatMessage chatMessage = (ChatMessage) object;
		// Tapping the bubble that is playing only stops it; tapping another bubble stops the
		// current clip and starts the new one. getPreUrl is compared with the clip's source URL to
		// tell which case applies.
		if (mRecorder.isPlaying()) {
			mRecorder.stopPlay();
			if (mRecorder.getPreUrl().equals(chatMessage.getSourceUrl())) {
				return;
			}
		}
		// Playback callbacks swap the bubble image between an animated icon while playing and a
		// static one when done, choosing the "to" or "from" image by message type.
		mRecorder.startAudioPlaying(chatMessage.getSourceUrl(), new InterfaceAudioEvents() {
			
			@Override
			public void updateMicVolume(int volume) {
				
			}
			
			@Override
			public void audioRecordStarted() {
				
			}
			
			@Override
			public void audioRecordDone(String audioFileName) {
				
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
			public void audioPlayeStarted() {
				if (chatMessage.getMsgType() == ChatMessage.GUARDIAN_AUDIO) {
					((ImageView) v).setImageResource(R.drawable.voice_to_icon);
				} else if (chatMessage.getMsgType() == ChatMessage.WATCH_AUDIO) {
					((ImageView) v).setImageResource(R.drawable.voice_from_icon);
					// Playing an unread incoming clip marks it read in memory and in the database
					// and refreshes the badge.
					if (chatMessage.getIsNew() == 1) {
						chatMessage.setIsNew(0);
						SqliteHelper.getInstance(getApplicationContext()).updateMessage(chatMessage);
						mAdapter.notifyDataSetChanged();
						showNews();
					}
				} else if (chatMessage.getMsgType() == ChatMessage.SOS) {
					((ImageView) v).setImageResource(R.drawable.voice_from_icon);
				} else if (chatMessage.getMsgType() == ChatMessage.OTHER_GUARDIAN_AUDIO) {
					((ImageView) v).setImageResource(R.drawable.voice_from_icon);
					if (chatMessage.getIsNew() == 1) {
						chatMessage.setIsNew(0);
						SqliteHelper.getInstance(getApplicationContext()).updateMessage(chatMessage);
						mAdapter.notifyDataSetChanged();
						showNews();
					}
				}
				
				// The drawable set just above is expected to be an AnimationDrawable; starting it
				// animates the voice icon during playback.
				AnimationDrawable voiceAnimation = (AnimationDrawable) ((ImageView) v).getDrawable();
				voiceAnimation.start();
			}
			
			@Override
			public void audioPlayeDone() {
				if (chatMessage.getMsgType() == ChatMessage.GUARDIAN_AUDIO) {
					((ImageView) v).setImageResource(R.drawable.chatto_voice_playing);
				} else if (chatMessage.getMsgType() == ChatMessage.WATCH_AUDIO) {
					((ImageView) v).setImageResource(R.drawable.chatfrom_voice_playing);
				} else if (chatMessage.getMsgType() == ChatMessage.SOS) {
					((ImageView) v).setImageResource(R.drawable.chatfrom_voice_playing);
				} else if (chatMessage.getMsgType() == ChatMessage.OTHER_GUARDIAN_AUDIO) {
					((ImageView) v).setImageResource(R.drawable.chatfrom_voice_playing);
				}
			}
		});
	}
	
	private void handlerAudioViewPrepare(Object object, Object v) {
		final ChatMessage chatMessage = (ChatMessage) object;
		final MessageListAdapter.ViewHolder viewHolder = (MessageListAdapter.ViewHolder) v;
		boolean isLocal = false;
		// The audio cache returns a local path when it has one, otherwise null; null falls back to
		// streaming the source URL, and isLocal tells the recorder which kind it got.
		String audioUrl = AudioCacheLoader.getInstance(getApplicationContext()).downloadAudio(chatMessage.getSourceUrl(), viewHolder.mAudioImage);
		if (audioUrl == null) {
			audioUrl = chatMessage.getSourceUrl();
		} else {
			isLocal = true;
		}
		// Playing or still preparing both count as active. The tap toggles off when the active URL
		// matches either the cached path or the source URL, because either may have been used to
		// start it.
		if (mRecorder.isPlaying() || mRecorder.isPreparing()) {
			mRecorder.stopPlay();
			if (mRecorder.getPreUrl().equals(audioUrl) || mRecorder.getPreUrl().equals(chatMessage.getSourceUrl())) {
				return;
			}
		}
		mRecorder.startAudioPlayingPrepare(isLocal, audioUrl, new InterfaceAudioEvents() {
			
			@Override
			public void updateMicVolume(int volume) {
				
			}
			
			@Override
			public void audioRecordStarted() {
				
			}
			
			@Override
			public void audioRecordDone(String audioFileName) {
			}
			
			@Override
			public void audioPrepareStarted() {
				// The row's progress bar is shown while the clip prepares and hidden when
				// preparation stops or fails; a failure also shows a toast.
				viewHolder.mPb.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void audioPrepareStoped() {
				viewHolder.mPb.setVisibility(View.INVISIBLE);
			}
			
			@Override
			public void error(int what) {
				viewHolder.mPb.setVisibility(View.INVISIBLE);
				Toast.makeText(getApplicationContext(), R.string.message_audio_prepare_error, Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void audioPlayeStarted() {
				if (chatMessage.getMsgType() == ChatMessage.WATCH_AUDIO) {
					viewHolder.mAudioImage.setImageResource(R.drawable.voice_from_icon);
					// Same read marking as in handlerAudioView: an unread clip becomes read in
					// memory and in the database once it starts playing.
					if (chatMessage.getIsNew() == 1) {
						chatMessage.setIsNew(0);
						SqliteHelper.getInstance(getApplicationContext()).updateMessage(chatMessage);
						mAdapter.notifyDataSetChanged();
						showNews();
					}
				} else if (chatMessage.getMsgType() == ChatMessage.OTHER_GUARDIAN_AUDIO) {
					viewHolder.mAudioImage.setImageResource(R.drawable.voice_from_icon);
					if (chatMessage.getIsNew() == 1) {
						chatMessage.setIsNew(0);
						SqliteHelper.getInstance(getApplicationContext()).updateMessage(chatMessage);
						mAdapter.notifyDataSetChanged();
						showNews();
					}
				}
				AnimationDrawable voiceAnimation = (AnimationDrawable) viewHolder.mAudioImage.getDrawable();
				voiceAnimation.start();
			}
			
			@Override
			public void audioPlayeDone() {
				if (chatMessage.getMsgType() == ChatMessage.WATCH_AUDIO) {
					viewHolder.mAudioImage.setImageResource(R.drawable.chatfrom_voice_playing);
				} else if (chatMessage.getMsgType() == ChatMessage.OTHER_GUARDIAN_AUDIO) {
					viewHolder.mAudioImage.setImageResource(R.drawable.chatfrom_voice_playing);
				}
			}
		});
	}
	
	private boolean isActionPanelLayoutShow(){
		// A panel that was never inflated counts as hidden.
		return mActionPanelBottomLayout!=null&&mActionPanelBottomLayout.getVisibility()==View.VISIBLE;
	}
	
	private void toggleActionPanelLayout() {
		// Null means not yet inflated, which showActionPanelLayout handles by inflating first.
		if(mActionPanelBottomLayout==null||mActionPanelBottomLayout.getVisibility()==View.GONE){
			showActionPanelLayout();
		}else{
			hideActionPanelLayout();
		}
	}
	
	private void addActionPanelLayout(){
		// The panel is inflated into the bottom layout once and reused; the action list is also
		// built once and kept in actions, which onActivityResult indexes into.
		if (mActionPanelBottomLayout == null) {
			if (actions == null) {
				actions = getActionList();
			}
			View.inflate(this, R.layout.nim_message_activity_actions_layout, mMessageActivityBottomLayout);
			mActionPanelBottomLayout = findViewById(R.id.actionsLayout);
			actionPanelBottomLayoutHasSetup = false;
		}
		initActionPanelLayout();
	}
	
	private void showActionPanelLayout() {
		addActionPanelLayout();
		// The panel becomes visible after SHOW_LAYOUT_DELAY; the runnable then scrolls the list to
		// its last row.
		mHandler.postDelayed(showMoreFuncRunnable, SHOW_LAYOUT_DELAY);
	}
	
	private Runnable showMoreFuncRunnable = new Runnable() {
		
		@Override
		public void run() {
			mActionPanelBottomLayout.setVisibility(View.VISIBLE);
			mHandler.sendEmptyMessageDelayed(MOVE_TO_LAST_ITEM, 100);
		}
	};
	
	private void hideActionPanelLayout() {
		// Removing the pending runnable means a hide that arrives within the delay keeps the panel
		// hidden.
		mHandler.removeCallbacks(showMoreFuncRunnable);
		if (mActionPanelBottomLayout != null) {
			mActionPanelBottomLayout.setVisibility(View.GONE);
		}
	}
	
	private void initActionPanelLayout() {
		if (!actionPanelBottomLayoutHasSetup) {
			// Binds the action buttons to the view tree once per inflated layout.
			ActionsPanel.init(getWindow().getDecorView(), actions);
			actionPanelBottomLayoutHasSetup = true;
		}
	}
	
	private List<BaseAction> getActionList(){
		List<BaseAction> actions = new ArrayList<BaseAction>();
		ImageAction imageAction = new ImageAction();
		// Index 0 is this action's position in actions; onActivityResult decodes a one-based index
		// from request codes to route results back to it.
		imageAction.setIndex(0);
		// The container gives the action this activity as its proxy, so a picked picture comes
		// back through sendMessage.
		imageAction.setContainer(new Container(RichMessageActivity.this, null, SessionTypeEnum.P2P, this));
		actions.add(imageAction);
		return actions;
	}
	
	@Override
	public boolean sendMessage(ChatMessage msg) {
		// Builds an outgoing picture message from the picked item's source URL, stamps it with
		// now, a random UUID and the current user id, stores it as local=1, appends it, then
		// uploads it. The false result does not depend on the outcome.
		if(mWatchInfo!=null&&msg!=null){
			ChatMessage chatMessage = new ChatMessage();
			chatMessage.setSn(mWatchInfo.getSn());
			chatMessage.setEventBeginTime(TimeUtils.getDisplayTime(System.currentTimeMillis() / 1000L));
			chatMessage.setEventContinueTime(0);
			chatMessage.setMsgType(ChatMessage.GUARDIAN_PICTURE);
			chatMessage.setSourceUrl(msg.getSourceUrl());
			chatMessage.setLocal(1);
			chatMessage.setId(UUID.randomUUID().toString());
			chatMessage.setUid(AppServerManager.getInstance((AppApplication) getApplicationContext()).getUserId());
			chatMessage.setUpdateTime(TimeUtils.getCurrentTime());
			chatMessage.setLatitude(0);
			SqliteHelper.getInstance(getApplicationContext()).insertMessage(chatMessage);
			insertMessageToList(chatMessage);
			uploadAudio(chatMessage);
		}else{
			Toast.makeText(this, R.string.no_watch_bind, Toast.LENGTH_SHORT).show();
		}
		return false;
	}
	
	@Override
	public void onInputPanelExpand() {
		
	}
	
	@Override
	public void shouldCollapseInputPanel() {
		
	}
	
	@Override
	public boolean isLongClickEnabled() {
		return false;
	}
	
	private void registerPushBroadcast() {
		// Listens for push broadcasts on the app's command action; only senders holding the given
		// permission can deliver them.
		mPushBroadcastReceive = new PushBroadcastReceive();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.zalvazo.childrenwatch.cmdpush.action");
		this.registerReceiver(mPushBroadcastReceive, intentFilter, Manifest.permission.MIPUSH_RECEIVE, null);
	}
	
	private void unregisterPushBroadcast() {
		this.unregisterReceiver(mPushBroadcastReceive);
	}
	
	public class PushBroadcastReceive extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only "TALK" pushes for the watch shown here are used: they arrive unread, are
			// appended to the end of the list and update the badge. Other watches' pushes are
			// ignored.
			if (intent.getAction().equals("com.zalvazo.childrenwatch.cmdpush.action")) {
				PushMessage pushMessage = (PushMessage) intent.getSerializableExtra("push");
				Log.i(TAG, "messageActivity ---- PushBroadcastReceive ---- " + pushMessage);
				if (mWatchInfo != null && mWatchInfo.getSn().equals(pushMessage.getSn())) {
					if (pushMessage.getCmdType().equals("TALK")) {
						ChatMessage chatMessage = (ChatMessage) pushMessage.getValue();
						chatMessage.setSn(pushMessage.getSn());
						chatMessage.setIsNew(1);
						insertMessageToList(chatMessage);
						showNews();
					}
				}
			}
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			// Bits 8 to 15 of the request code hold a one-based action index and the low 8 bits
			// the action's own code. For example, 0x0105 gives index 1, which selects
			// actions.get(0), and passes 5 to it. Zero or an out-of-range index is ignored.
			int index = requestCode << 16 >> 24;
			if (index != 0 && !((--index < 0) | (index >= actions.size()))) {
				BaseAction action = actions.get(index);
				if (action != null) {
					action.onActivityResult(requestCode & 0xff, resultCode, data);
				}
			}
		}
	}
	
	class PressToSpeakListen implements View.OnTouchListener {
		
		/**
		 * 1 for the single button and 0 for the group button; stored on each recorded message
		 * through setLatitude.
		 */
		int mChatType = 0;
		
		public PressToSpeakListen(int chatType) {
			mChatType = chatType;
		}
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Recording needs external storage, so a press without it only shows a toast
					// and is not consumed.
					if (!AppUtils.isExitsSdcard()) {
						Toast.makeText(RichMessageActivity.this, R.string.message_audio_record_no_sdcard, Toast.LENGTH_SHORT).show();
						return false;
					}
					try {
						v.setPressed(true);
						// Any recording still running is stopped before a new one starts.
						if (mRecorder.isRecording()) {
							mRecorder.stopAudioRecording();
						}
						mAudioRecordView.setVisibility(View.VISIBLE);
						mAudioRecordTipView.setText(getString(R.string.message_audio_record_slip_up));
						mAudioRecordTipView.setBackgroundColor(Color.TRANSPARENT);
						// Recording begins on touch down. If it fails, the catch block stops any
						// partial recording, resets the overlay and reports the failure.
						mRecorder.startAudioRecording(0);
					} catch (Exception e) {
						e.printStackTrace();
						v.setPressed(false);
						if (mRecorder != null && mRecorder.isRecording()) {
							mRecorder.stopAudioRecording();
						}
						mAudioRecordLevelIv.setImageResource(R.drawable.icon_baby_recordbox1);
						mAudioRecordView.setVisibility(View.INVISIBLE);
						Toast.makeText(RichMessageActivity.this, R.string.message_audio_record_fail, Toast.LENGTH_SHORT).show();
						return false;
					}
					return true;
				case MotionEvent.ACTION_MOVE:
					// A negative y means the finger has moved above the button's top edge; the tip
					// changes to say that releasing there cancels.
					if (event.getY() < 0) {// sliding for cancel recording
						mAudioRecordTipView.setText(getString(R.string.message_audio_record_slip_up_release));
						mAudioRecordTipView.setBackgroundResource(R.drawable.audio_record_tip_textview_bg);
					} else {// cancel sliding
						mAudioRecordTipView.setText(getString(R.string.message_audio_record_slip_up));
						mAudioRecordTipView.setBackgroundColor(Color.TRANSPARENT);
					}
					return true;
				case MotionEvent.ACTION_UP:
					v.setPressed(false);
					mAudioRecordView.setVisibility(View.INVISIBLE);
					// Release above the button discards the recording, while release on or below
					// it stops it and sends it.
					if (event.getY() < 0) {// cancel
						mAudioRecordLevelIv.setImageResource(R.drawable.icon_baby_recordbox1);
						if (mRecorder != null && mRecorder.isRecording()) {
							mRecorder.stopAudioRecording();
						}
					} else {// over
						if (mRecorder != null && mRecorder.isRecording()) {
							mRecorder.stopAudioRecording();
							// A clip of at most one recorded time unit is reported as too short
							// and not sent.
							if (mRecorder.getRecordTime() <= 1) {
								Toast.makeText(RichMessageActivity.this, R.string.message_audio_record_too_short, Toast.LENGTH_SHORT).show();
								return true;
							}
							if (mWatchInfo != null) {
								final ChatMessage chatMessage = new ChatMessage();
								chatMessage.setSn(mWatchInfo.getSn());
								// The start time is now in seconds minus the recorded length; for
								// example, a 5-unit clip ending at t gets t - 5.
								chatMessage.setEventBeginTime(TimeUtils.getDisplayTime(System.currentTimeMillis() / 1000L - mRecorder.getRecordTime()));
								chatMessage.setEventContinueTime(mRecorder.getRecordTime());
								chatMessage.setMsgType(ChatMessage.GUARDIAN_AUDIO);
								chatMessage.setSourceUrl(mRecorder.getFileName());
								chatMessage.setLocal(1);
								chatMessage.setId(UUID.randomUUID().toString());
								chatMessage.setUid(AppServerManager.getInstance((AppApplication) getApplicationContext()).getUserId());
								chatMessage.setUpdateTime(TimeUtils.getCurrentTime());
								chatMessage.setLatitude(mChatType);
								// Stored with local=1 before the upload, so the row exists under
								// its UUID when uploadAudio later updates it.
								SqliteHelper.getInstance(getApplicationContext()).insertMessage(chatMessage);
								insertMessageToList(chatMessage);
								uploadAudio(chatMessage);
							}else{
								Toast.makeText(RichMessageActivity.this, R.string.no_watch_bind, Toast.LENGTH_SHORT).show();
							}
						}
					}
					return true;
				default:
					// cancel
					mAudioRecordView.setVisibility(View.INVISIBLE);
					return false;
			}
		}
	}
	
	private Handler mHandler = new Handler() {
		
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case REFRESH_MESSAGES:
					// Starts a refresh only while mNextPagerUrl still holds its initial value.
					if (mNextPagerUrl.equals("http://server.example/Ucloudwatch/watchController/MsgEx")) {
						mListView.setRefreshing();
					}
					break;
				case MOVE_TO_LAST_ITEM:
					// Selects the last adapter row, then shows the list that callers hid before
					// changing its data.
					mListView.getRefreshableView().setSelectionFromTop(mAdapter.getCount() - 1, 0);
					mListView.setVisibility(View.VISIBLE);
					break;
				case REFRESH_LIST_COMPLETE:
					mListView.onRefreshComplete();
					// The reload tip appears only when loading left the placeholder row in place,
					// meaning no messages were shown.
					if (mAdapter.isFirstItemHide()) {
						mReloadTipButton.setVisibility(View.VISIBLE);
					}
					break;
				case MOVE_TO_SPECIAL_ITEM:
					// arg1 is the number of rows added above the old top, set by refreshAdapter,
					// so the previously first row stays in view.
					mListView.getRefreshableView().setSelection(msg.arg1);
					mListView.setVisibility(View.VISIBLE);
					break;
				default:
					break;
			}
		}
	};
	
}
