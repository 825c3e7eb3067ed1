/*
 * Shows the chat history for one bound watch in a pull-to-refresh list and lets the user record
 * and send voice messages to it. Opening the screen triggers a refresh, which reads history pages
 * from the local SQLite store, prepends them and scrolls through a main-thread Handler.
 * Press-and-hold on either record button records audio. Releasing over the button saves the clip
 * locally, appends it to the list and uploads it. Pushed TALK messages for the same watch arrive
 * through a registered broadcast receiver. Tapping a voice bubble plays it, and playing an unread
 * incoming clip clears its unread flag and the toolbar unread count.
 */
package com.zalvazo.childrenwatch;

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
import com.zalvazo.childrenwatch.net.AppServerManager;
import com.zalvazo.childrenwatch.net.BabyInfo;
import com.zalvazo.childrenwatch.net.ChatMessage;
import com.zalvazo.childrenwatch.net.PushMessage;
import com.zalvazo.childrenwatch.utils.AppUtils;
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
 * 消息
 *
 */
public class MessageActivity extends AppCompatActivity implements View.OnClickListener,PullToRefreshBase.OnPullEventListener<ListView>,AdapterView.OnItemClickListener,
		PullToRefreshBase.OnRefreshListener<ListView>,InterfaceAudioEvents,IChatViewClick
{
	private static final String TAG = MessageActivity.class.getName();
	private Toolbar mToolbar;
	private TextView mToolbarTitle;
	private TextView mToolbarBack;
	private Button mToolbarUnreadButton;
	private SystemBarTintManager mTintManager;
	/**语音录制相关*/
	private View mAudioRecordView;
	private ImageView mAudioRecordLevelIv;
	private TextView mAudioRecordTipView;
	private TextView mAudioRecordCountDownView;
	/**
	 * Typed as View, but both record buttons get a PressToSpeakListen touch listener in initViews;
	 * the one with chat type 1 is the single button and the one with 0 is the group button.
	 */
	private View mAudioRecordSingleButton;
	private View mAudioRecordGroupButton;
	/**当前已绑定的关注宝贝*/
	private BabyInfo mWatchInfo;
	/**消息列表*/
	private PullToRefreshListView mListView;
	/**是否第一次进入App*/
	private boolean mRefresh = true;
	/**
	 * Count of history pages already loaded from the database; it is passed to the query as the
	 * page index and also decides whether a refresh scrolls to the bottom (first page) or keeps
	 * the reading position.
	 */
	private int refreshPager = 0;
	/**
	 * Only checked for emptiness and for equality with its initial value. While it is non-empty,
	 * pulling the list runs a refresh; an empty value disables pulling in initRefreshListViews and
	 * onRefresh.
	 */
	private String mNextPagerUrl = "http://watch.example/Ucloudwatch/watchController/MsgEx";
	private List<ChatMessage> mList;
	private MessageListAdapter mAdapter;
	private DialogPlus mUnReadDialog;
	private HandleAudioPlayerRecorder mRecorder;
	private Button mReloadTipButton;
	private PushBroadcastReceive mPushBroadcastReceive;
	/**
	 * Length limit of one recording, in the same units as getCurrentRecoreStartTime;
	 * updateMicVolume counts down from it and ends the recording at zero.
	 */
	private int MAX_RECORD_TIME = 20;
	private static final int REFRESH_MESSAGES = 1;
	private static final int MOVE_TO_LAST_ITEM = 2;
	private static final int REFRESH_LIST_COMPLETE = 3;
	private static final int MOVE_TO_SPECIAL_ITEM = 4;
	/**
	 * Does all list scrolling and refresh completion on the main thread as queued messages, so
	 * that selection changes run after notifyDataSetChanged has been posted rather than in the
	 * same call.
	 */
	private Handler mHandler = new Handler()
	{
		public void handleMessage(android.os.Message msg)
		{
			switch (msg.what)
			{
			case REFRESH_MESSAGES:
				// A refresh is started only while the paging value still holds its initial value.
				if(mNextPagerUrl.equals("http://watch.example/Ucloudwatch/watchController/MsgEx"))
				//刷新数据
					mListView.setRefreshing();
				break;
			case MOVE_TO_LAST_ITEM:
				// Jumps to the last row (the newest message). The list is hidden before the data
				// change and shown again here, so the intermediate scroll position is never drawn.
				mListView.getRefreshableView().setSelectionFromTop(mAdapter.getCount() - 1,0);
				mListView.setVisibility(View.VISIBLE);
				break;
			case MOVE_TO_SPECIAL_ITEM:
				// arg1 is the number of rows added at the top by the last page load. Selecting
				// that index keeps the previously first visible message in place instead of
				// jumping to the new top.
				mListView.getRefreshableView().setSelection(msg.arg1);
				mListView.setVisibility(View.VISIBLE);
				break;
			case REFRESH_LIST_COMPLETE:
				mListView.onRefreshComplete();
				// The reload tip is shown when the refresh ends and the adapter is still hiding
				// its placeholder row, meaning no history was loaded.
				if(mAdapter.isFirstItemHide())
					mReloadTipButton.setVisibility(View.VISIBLE);
				break;
			}
		}
	};

	/**
	 * The init calls depend on their order. initDatas must build the adapter before
	 * initPullRefreshList binds it. initAudioRecoder must create mRecorder before any touch or
	 * playback callback uses it. initRefreshListViews goes last because it may start a refresh
	 * that needs the list, the adapter and mWatchInfo.
	 */
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_single_group_activity_layout);
		// May be null; every path that needs the watch serial number checks for null and then
		// skips the work or shows a toast.
		mWatchInfo = (BabyInfo)getIntent().getSerializableExtra(AppUtils.WATCH_INFO_KEY);
		initSystemBar();
		initViews();
		initDatas();
		initPullRefreshList();
		initAudioRecoder();
		registerPushBroadcast();
		initRefreshListViews();
	}
	
	protected void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);
		// Runs on every resume, so the unread badge also reflects messages read or received while
		// the screen was in the background.
		showNews(); //显示未读消息数目
	}
	
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	protected void onStop()
	{
		super.onStop();
		// Stops playback when the screen is no longer visible; recording is not stopped here.
		if(mRecorder.isPlaying())
			mRecorder.stopPlay();
	}

	
	protected void onDestroy()
	{
		super.onDestroy();
		// Resets the shared list to its single placeholder row, hides that row again and re-arms
		// the first-refresh flag, then unregisters the push receiver that was registered in
		// onCreate.
		clearMessageList();
		mAdapter.hideFirstItem(true);
		mNextPagerUrl = "http://watch.example/Ucloudwatch/gpsController/getFence";
		mRefresh = true;
		unregisterPushBroadcast();
	}
	
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	/**
	 * 初始化状态栏
	 */
	private void initSystemBar()
	{
		mTintManager = new SystemBarTintManager(this);
		mTintManager.setStatusBarTintEnabled(true);
		mTintManager.setStatusBarTintColor(getResources().getColor(R.color.second_colorPrimary));
	}
	
	/**
	 * 初始化各控件
	 */
	private void initViews()
	{
		mToolbar = (Toolbar)findViewById(R.id.toolbar);
		mToolbarTitle = (TextView)findViewById(R.id.title);
		mToolbarBack = (TextView)findViewById(R.id.toolbar_left_view);
		/**录音控件*/
		mAudioRecordView = findViewById(R.id.audio_recode_container_layout);
		mAudioRecordLevelIv = (ImageView)findViewById(R.id.audio_recode_level);
		mAudioRecordTipView = (TextView)findViewById(R.id.audio_recode_tip_textview);
		mAudioRecordSingleButton = (ImageButton)findViewById(R.id.audio_recode_single_button);
		mAudioRecordGroupButton = (ImageButton)findViewById(R.id.audio_recode_group_button);
		mToolbarUnreadButton = (Button)findViewById(R.id.toolbar_right_action);
		mAudioRecordCountDownView = (TextView)findViewById(R.id.audio_recode_count_down);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayUseLogoEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		/**设置语音控制按钮回调事件*/
		mAudioRecordSingleButton.setOnTouchListener(new PressToSpeakListen(1));
		mAudioRecordGroupButton.setOnTouchListener(new PressToSpeakListen(0));
		if(mWatchInfo != null)
			mToolbarTitle.setText(mWatchInfo.getUserName());
		mToolbarBack.setOnClickListener(this);
		mToolbarUnreadButton.setOnClickListener(this);
	}
	
	private void initDatas()
	{
		// The list always starts with one blank ChatMessage. The adapter is told to hide it, so an
		// empty history still has a row and the adapter can report through isFirstItemHide that
		// nothing real has been loaded.
		mList = new ArrayList<ChatMessage>();
		clearMessageList();
		mAdapter = new MessageListAdapter(this,mList,mWatchInfo);
		mAdapter.hideFirstItem(true);
	}
	
	/**
	 * 显示有无新消息
	 */
	private void showNews()
	{	
		if(mWatchInfo != null)
		{
			// Reads the unread count for this watch from the database, not from the in-memory
			// list, so messages not yet paged in are included. For example, 3 unread shows the
			// badge with "3", and 0 hides it.
			int newCounts = SqliteHelper.getInstance(getApplicationContext()).getNewMessagesCount(mWatchInfo.getSn());
			if(newCounts > 0)
			{
				if(mToolbarUnreadButton.getVisibility() != View.VISIBLE)
					mToolbarUnreadButton.setVisibility(View.VISIBLE);
				mToolbarUnreadButton.setText(newCounts + "");
			}
			else
			{
				if(mToolbarUnreadButton.getVisibility() != View.GONE)
					mToolbarUnreadButton.setVisibility(View.GONE);
				mToolbarUnreadButton.setText("0");
			}
		}
	}
	
	@Override
	public void onClick(View v)
	{
		// Dispatches clicks for the toolbar back view, the unread badge and the reload tip. The
		// reload tip starts the same pull-to-refresh flow as a manual pull.
		if(v.getId() == R.id.toolbar_left_view)
		{
			finish();
		}
		else if(v.getId() == R.id.toolbar_right_action)
			showUnreadDialog();
		else if(v.getId() == R.id.load_tip)
			mListView.setRefreshing();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) 
	{
	}

	@Override
	public void onPullEvent(PullToRefreshBase<ListView> refreshView,
			PullToRefreshBase.State state, PullToRefreshBase.Mode direction) 
	{
		// Any pull gesture hides the reload tip; REFRESH_LIST_COMPLETE shows it again if the
		// refresh still loads nothing.
		if(mReloadTipButton.getVisibility() != View.GONE)
		{
			mReloadTipButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) 
	{
		// An empty paging value means nothing more can be loaded, so the pull indicator is closed
		// at once.
		if(StringUtils.isEmpty(mNextPagerUrl))
			mListView.onRefreshComplete();
		else
		{
			if(mWatchInfo != null)
			{
				/**暂时从本地数据库获取聊天历史*/
				getChatMessageFromLocal();
			}
			else
			{
				// Without a bound watch there is nothing to query; completion is still sent
				// through the Handler after a short delay so onRefreshComplete is not called
				// inside the refresh callback itself.
				mHandler.sendEmptyMessageDelayed(REFRESH_LIST_COMPLETE,10);
			}
		}
	}

	/**
	 * 显示未读消息对话框
	 */
	private void showUnreadDialog()
	{
		// Builds a confirmation dialog each time the unread badge is clicked; only the confirm and
		// cancel buttons are handled, and both dismiss it.
		mUnReadDialog = DialogPlus.newDialog(this)
				.setContentHolder(new ViewHolder(R.layout.guardian_delete_dialog_content))
				.setHeader(R.layout.guardian_add_dialog_header)
				.setCancelable(true)
				.setGravity(Gravity.CENTER)
				.setOnClickListener(new OnClickListener() 
				{
					@Override
					public void onClick(DialogPlus dialog, View view)
					{
						if(view.getId() == R.id.dialog_confirm_button)
						{
							if(mWatchInfo != null)
							{
								// Clears unread state in the database first and then in the
								// in-memory messages, so the list and the later showNews call
								// agree (the badge hides because the database count is now 0).
								SqliteHelper.getInstance(getApplicationContext()).clearUnreadMessage(mWatchInfo.getSn());
								for(ChatMessage message: mList)
								{
									if(message.getIsNew() == 1)
									{
										message.setIsNew(0);
									}
								}
								// Same hide, notify, then scroll-to-bottom sequence as
								// insertMessageToList.
								mListView.setVisibility(View.INVISIBLE);
								mAdapter.notifyDataSetChanged();
								mHandler.sendEmptyMessageDelayed(MOVE_TO_LAST_ITEM,0);
								showNews();
							}
							mUnReadDialog.dismiss();
						}
						else if(view.getId() == R.id.dialog_cancle_button)
						{
							mUnReadDialog.dismiss();
						}
					}
				})
				.setOnItemClickListener(null)
				.setOnDismissListener(null)
				.setOnCancelListener(null)
				.setExpanded(false).create();
		((TextView)mUnReadDialog.getHeaderView().findViewById(R.id.dialog_header_title)).setText(getResources().getString(R.string.message_all_read));
		((TextView)mUnReadDialog.getHeaderView().findViewById(R.id.dialog_header_subtitle)).setText(R.string.message_all_read_subtitle);
		mUnReadDialog.show();
	}
	
	/**
	 * 从本地数据获取聊天列表
	 */
	private void getChatMessageFromLocal()
	{
		SqliteHelper dbHelper = SqliteHelper.getInstance(getApplicationContext());
		// The total is read before the page so the end-of-history check below can compare the
		// loaded row count with it.
		int count = dbHelper.getMessagesCount(mWatchInfo.getSn());
		// refreshPager is the page index passed to the query and goes up by one after each
		// non-empty load.
		List<ChatMessage> list = dbHelper.getMessages(mWatchInfo.getSn(), refreshPager);
		if(list != null && !list.isEmpty())
		{
			// The first non-empty load removes the blank placeholder row and tells the adapter to
			// stop hiding the first item.
			if(mAdapter.isFirstItemHide())
			{
				mAdapter.hideFirstItem(false);
				mList.clear();
			}
			// Completion is queued before the list is rebuilt. The 100 ms delay lets the adapter
			// change and scroll message run first.
			mHandler.sendEmptyMessageDelayed(REFRESH_LIST_COMPLETE,100);
			int oldCount = mList.size();
			// The list is rebuilt from the returned rows alone. oldCount is taken beforehand so
			// the difference gives how many rows this load added. For example, 50 rows shown and
			// 100 returned gives 50 to refreshAdapter.
			mList.clear();
			for(ChatMessage info : list)
			{
				// Inserting each row at index 0 reverses the query order, so the last returned row
				// ends up first in the list.
				mList.add(0,info);
			}
			++refreshPager;
			// refreshPager has already been incremented, so a value of 1 here means the first page
			// and makes refreshAdapter scroll to the bottom.
			refreshAdapter(mList.size() - oldCount);
			/**每页50条,已加载全部时不再允许下拉*/
			if(refreshPager * 50 > count)
			{
				// Pages hold 50 rows. With 120 messages, pulls load pages one, two and three.
				// After the third, 3 * 50 = 150 > 120, so the labels switch to the no-more-data
				// text and the refresh listener is removed.
				mListView.getLoadingLayoutProxy().setPullLabel(getResources().getString(R.string.refresh_no_more_datas));
				mListView.getLoadingLayoutProxy().setRefreshingLabel(getResources().getString(R.string.refresh_no_more_datas));
				mListView.getLoadingLayoutProxy().setReleaseLabel(getResources().getString(R.string.refresh_no_more_datas));
				mListView.setOnRefreshListener((PullToRefreshBase.OnRefreshListener<ListView>) null);
			}
		}
		else
		{
			// An empty or null page still closes the pull indicator through the Handler.
			mHandler.sendEmptyMessageDelayed(REFRESH_LIST_COMPLETE,100);
		}
	}
	
	/**
	 * 清空、重设聊天列表
	 */
	private void clearMessageList()
	{
		mList.clear();
		// The placeholder row that the adapter hides; insertMessageToList and
		// getChatMessageFromLocal remove it by clearing the list once real data arrives.
		ChatMessage firstHidenItem = new ChatMessage();
		mList.add(firstHidenItem);
	}
	
	/**
	 * 刷新列表
	 * @param newCount 最新一次加载的数据的数目
	 */
	private void refreshAdapter(int newCount)
	{
		// Hidden until the Handler scroll message makes it visible again, so the jump to the new
		// position is not seen.
		mListView.setVisibility(View.INVISIBLE);
		mAdapter.notifyDataSetChanged();
		// The first page scrolls to the newest message. Later pages select index newCount, which
		// is where the row that was on top before the load now sits.
		if(refreshPager == 1)
			mHandler.sendEmptyMessageDelayed(MOVE_TO_LAST_ITEM,100);
		else
		{
			android.os.Message message = new android.os.Message();
			message.what = MOVE_TO_SPECIAL_ITEM;
			message.arg1 = newCount;
			mHandler.sendMessage(message);
		}
	}

	/**
	 * 初始化下拉刷新列表
	 */
	private void initPullRefreshList()
	{
		/**下拉刷新*/
		mListView = (PullToRefreshListView)findViewById(R.id.pull_refresh_list);
		// mAdapter must already exist here, which is why initDatas runs before this method in
		// onCreate.
		mListView.getRefreshableView().setAdapter(mAdapter);
		mListView.setOnPullEventListener(this);
		mListView.setOnItemClickListener(this);
		// Pulling is allowed only from the top, which loads older history.
		mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		// Header and footer dividers are turned off while the placeholder row is hidden.
		if(mAdapter.isFirstItemHide())
		{
			mListView.getRefreshableView().setHeaderDividersEnabled(false);
			mListView.getRefreshableView().setFooterDividersEnabled(false);
		}
		mReloadTipButton = (Button)findViewById(R.id.load_tip);
		mReloadTipButton.setOnClickListener(this);
		// Bubble taps come back to this activity through the two OnChatViewClick overloads.
		mAdapter.setIChatViewClick(this);
	}
	
	/**
	 * 初始化语音录制控件
	 */
	private void initAudioRecoder()
	{
		// The activity is passed as the event listener, so recording progress arrives in
		// updateMicVolume. Playback uses its own listener per call.
		mRecorder = new HandleAudioPlayerRecorder(this,this);
	}
	
	private void initRefreshListViews()
	{
			// At startup the paging value is non-empty, so the else branch runs.
			if(StringUtils.isEmpty(mNextPagerUrl))
			{
				mListView.setOnRefreshListener((PullToRefreshBase.OnRefreshListener<ListView>)null);
				mListView.getLoadingLayoutProxy().setPullLabel(getResources().getString(R.string.refresh_no_more_datas));
				mListView.getLoadingLayoutProxy().setRefreshingLabel(getResources().getString(R.string.refresh_no_more_datas));
				mListView.getLoadingLayoutProxy().setReleaseLabel(getResources().getString(R.string.refresh_no_more_datas));
			}
			else
			{
				mListView.setOnRefreshListener(this);
				// mRefresh makes the automatic first refresh happen once. setRefreshing leads into
				// onRefresh and the first local page load.
				if(mRefresh)
				{
					mListView.setRefreshing();
					mRefresh = false;
				}
			}
	}

	@Override
	public void audioRecordStarted() 
	{
		
	}

	@Override
	public void audioRecordDone(String audioFileName)
	{
		
	}

	@Override
	public void audioPlayeStarted() 
	{
		Log.i(TAG, "-- audioPlayeStarted --");
			
	}

	@Override
	public void audioPlayeDone() 
	{
		Log.i(TAG, "-- audioPlayeDone --");
	}

	@Override
	public void audioPrepareStarted() 
	{
		
	}

	@Override
	public void audioPrepareStoped() 
	{
		
	}

	@Override
	public void error(int what) 
	{
		
	}

	@Override
	public void updateMicVolume(int volume) 
	{
		// Called repeatedly during recording with the current level. It doubles as the countdown
		// tick, and when the limit is reached it ends the recording as if the finger had been
		// lifted.
		if(mRecorder != null)
		{
			// For example, with a limit of 20 and 17 elapsed, this shows 3; at 20 elapsed it shows
			// 0, and the overlay is hidden and the recording finalised.
			int countDownNumber = MAX_RECORD_TIME - mRecorder.getCurrentRecoreStartTime();
			Log.i("Sample_Children_Watch","updateMicVolume current time: " + countDownNumber);
			mAudioRecordCountDownView.setText(String.format(getResources().getString(R.string.message_audio_record_count_down),countDownNumber));
			if(countDownNumber <= 0)
			{
				mAudioRecordView.setVisibility(View.INVISIBLE);
				handlerTouchUpEvent();
			}
		}
		updateAudioRecordLevel(volume);
	}
	
	/**
	 * 手指离开屏幕事件处理
	 */
	private void handlerTouchUpEvent()
	{
		// Only acts while recording, so a second call after the countdown has already ended the
		// recording does nothing.
		if(mRecorder != null && mRecorder.isRecording())
		{
			mRecorder.stopAudioRecording();
			// Clips of one time unit or less are discarded with a toast and never stored or sent.
			if(mRecorder.getRecordTime() <= 1)
			{
				Toast.makeText(this,R.string.message_audio_record_too_short,Toast.LENGTH_SHORT).show();
			}
			else if(mWatchInfo != null)
			{
				ChatMessage message = new ChatMessage();
				message.setSn(mWatchInfo.getSn());
				// The start time is the current epoch second minus the recorded length, which
				// gives when recording began.
				message.setEventBeginTime(TimeUtils.getDisplayTime(System.currentTimeMillis() / 1000 - mRecorder.getRecordTime()));
				message.setEventContinueTime(mRecorder.getRecordTime());
				message.setMsgType(ChatMessage.GUARDIAN_AUDIO);
				message.setSourceUrl(mRecorder.getFileName());
				// Local state 1 marks a clip saved here and not yet confirmed by the server.
				// uploadAudio sets it to 0 on success and 2 on failure.
				message.setLocal(1);
				// A random id is used until the upload returns the server id; updateLocalMessage
				// is keyed by this id.
				message.setId(UUID.randomUUID().toString());
				message.setUid(AppServerManager.getInstance((AppApplication)getApplicationContext()).getUserId());
				message.setUpdateTime(TimeUtils.getCurrentTime());
				message.setLatitude(mRecorder.getParam());
				// The recorder's getParam value is stored in the latitude field.
				SqliteHelper.getInstance(getApplicationContext()).insertMessage(message);
				/**插入到当前列表*/
				insertMessageToList(message);
				/**录制语音结束后直接上传语音文件*/
				uploadAudio(message);
			}
			else
			{
				Toast.makeText(this,R.string.no_watch_bind,Toast.LENGTH_SHORT).show();
			}
		}
	}
	

	
	/**
	 * 根据语音的音量大小显示不同的音量图片
	 * @param volume 当前的音量
	 */
	private void updateAudioRecordLevel(int volume)
	{
		// Volume values 0 and 1 share the first image. 2 to 9 map to their own images, and
		// anything outside the cases falls back to the highest image.
		int resId = R.drawable.icon_baby_recordbox1;
		switch(volume)
		{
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
	
	/**
	 * 将消息插入到消息列表末尾并滚动到最后一项
	 */
	private void insertMessageToList(ChatMessage chatMessage)
	{
		// The first real message removes the placeholder row and the reload tip, in the same way
		// as the first history load.
		if(mAdapter.isFirstItemHide())
		{
			mAdapter.hideFirstItem(false);
			mList.clear();
			if(mReloadTipButton.getVisibility() != View.GONE)
				mReloadTipButton.setVisibility(View.GONE);
		}
		// Appended at the end, the newest position, unlike history pages which are put at the top.
		mList.add(chatMessage);
		mListView.setVisibility(View.INVISIBLE);
		mAdapter.notifyDataSetChanged();
		// Scrolls to the new last row after the data change; the list reappears there.
		mHandler.sendEmptyMessageDelayed(MOVE_TO_LAST_ITEM,0);
	}
	
	/**
	 * 上传录制的语音文件到服务器
	 */
	private void uploadAudio(final ChatMessage message)
	{
		// Success and failure both update the same ChatMessage object that is already in mList, so
		// notifyDataSetChanged redraws its status without searching the list.
		final AppServerManager serverManager = AppServerManager.getInstance((AppApplication)getApplication());
		serverManager.uploadAudioMessage(new AppServerManager.PostDataCallback() 
		{
			@Override
			public void PostDataSucc(Object datas)
			{
				/**将本地与远端对应*/
				ChatMessage chatMessage = (ChatMessage)datas;
				// A non-null reply carries the server id. The row stored under the temporary id is
				// rewritten with the server id and local state 0, so preId must be read before
				// setId.
				if(chatMessage != null)
				{
					String preId = message.getId();
					message.setUid(serverManager.getUserId());
					message.setId(chatMessage.getId());
					message.setLocal(0);
					SqliteHelper.getInstance(getApplicationContext()).updateLocalMessage(preId,message);
					mAdapter.notifyDataSetChanged();
				}
				else
				{
					// A null reply counts as failure; state 2 marks the bubble for retry.
					message.setLocal(2);
					SqliteHelper.getInstance(getApplicationContext()).updateLocalMessage(message.getId(),message);
					mAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void PostDataError(Object result) 
			{
				// A failed upload keeps the temporary id, so a later retry updates the same
				// database row.
				message.setLocal(2);
				SqliteHelper.getInstance(getApplicationContext()).updateLocalMessage(message.getId(),message);
				mAdapter.notifyDataSetChanged();
			}
		}, message);
	}

	@Override
	public void OnChatViewClick(int viewType, Object object, View v)
	{
		if(viewType == MessageListAdapter.VIEW_TYPE_GUARDIAN_AUDIO)
		{
			/**普通播放语音事件（不准备）*/
			Object tag = v.getTag();
			// On one's own audio bubble, a view tagged "audio_status" is the upload status
			// indicator. Tapping it sets state back to 1 and uploads again, and other taps play
			// the clip.
			if(tag instanceof String && ((String)tag).equals("audio_status"))
			{
				/**语音上传状态改变*/
				ChatMessage chatMessage = (ChatMessage)object;
				chatMessage.setLocal(1);
				uploadAudio(chatMessage);
				mAdapter.notifyDataSetChanged();
			}
			else
				handlerAudioView(object,v);
		}
		else if(viewType == MessageListAdapter.VIEW_TYPE_WATCH_AUDIO)
		{
			/**普通播放语音事件（不准备）*/
			handlerAudioView(object,v);
		}
		else if(viewType == MessageListAdapter.VIEW_TYPE_SOS)
		{
			/**普通播放语音事件（不准备）*/
			handlerAudioView(object,v);
		}
		else if(viewType == MessageListAdapter.VIEW_TYPE_OTHER_GUARDIAN_AUDIO)
		{
			/**普通播放语音事件（不准备）*/
			handlerAudioView(object,v);
		}
	}

	@Override
	public void OnChatViewClick(int viewType, Object object, Object viewHolder) 
	{
		// The view-holder overload is used for incoming audio (watch and other guardians). It
		// plays through the cache-aware prepare path instead of playing the source URL directly.
		if(viewType == MessageListAdapter.VIEW_TYPE_WATCH_AUDIO)
		{
			handlerAudioViewPrepare(object,viewHolder);
		}
		else if(viewType == MessageListAdapter.VIEW_TYPE_OTHER_GUARDIAN_AUDIO)
		{
			handlerAudioViewPrepare(object,viewHolder);
		}
	}
	
	/**
	 * 处理播放语音事件
	 */
	private void handlerAudioView(Object object,final View v)
	{
		final ChatMessage chatMessage = (ChatMessage)object;
		// Tapping while something plays stops it first. If the tapped clip is the one that was
		// playing, the tap only stops playback; otherwise the new clip starts.
		if(mRecorder.isPlaying())
		{
			mRecorder.stopPlay();
			if(mRecorder.getPreUrl().equals(chatMessage.getSourceUrl()))
				return;
		}
		// The listener swaps the tapped ImageView between an animated playing drawable and a
		// static one, depending on message type.
		mRecorder.startAudioPlaying(chatMessage.getSourceUrl(), new InterfaceAudioEvents()
		{
			@Override
			public void updateMicVolume(int volume) 
			{
				
			}
			
			@Override
			public void error(int what) 
			{
				
			}
			
			@Override
			public void audioRecordStarted() 
			{
				
			}
			
			@Override
			public void audioRecordDone(String audioFileName) 
			{
				
			}
			
			@Override
			public void audioPrepareStarted() 
			{
				
			}
			
			@Override
			public void audioPrepareStoped() 
			{
				
			}
			
			@Override
			public void audioPlayeStarted()
			{
				// Playing incoming watch or other-guardian audio that is still unread clears its
				// unread flag in memory and in the database, then refreshes the badge. One's own
				// audio and SOS only change the icon.
				if(chatMessage.getMsgType() == ChatMessage.GUARDIAN_AUDIO)
					((ImageView)v).setImageResource(R.drawable.voice_to_icon);
				else if(chatMessage.getMsgType() == ChatMessage.WATCH_AUDIO)
				{
					((ImageView)v).setImageResource(R.drawable.voice_from_icon);
					if(chatMessage.getIsNew() == 1)
					{
						chatMessage.setIsNew(0);
						SqliteHelper.getInstance(getApplicationContext()).updateMessage(chatMessage);
						mAdapter.notifyDataSetChanged();
						/**显示有无消息*/
						showNews();
					}
				}
				else if(chatMessage.getMsgType() == ChatMessage.SOS)
				{
					((ImageView)v).setImageResource(R.drawable.voice_from_icon);
				}
				else if(chatMessage.getMsgType() == ChatMessage.OTHER_GUARDIAN_AUDIO)
				{
					((ImageView)v).setImageResource(R.drawable.voice_from_icon);
					if(chatMessage.getIsNew() == 1)
					{
						chatMessage.setIsNew(0);
						SqliteHelper.getInstance(getApplicationContext()).updateMessage(chatMessage);
						mAdapter.notifyDataSetChanged();
						/**显示有无消息*/
						showNews();
					}
				}
				// The playing drawables set above are cast to AnimationDrawable and started.
				AnimationDrawable voiceAnimation = (AnimationDrawable)((ImageView)v).getDrawable();
				voiceAnimation.start();
			}
			
			@Override
			public void audioPlayeDone()
			{
				// Playback end puts the static icon back for each message type.
				if(chatMessage.getMsgType() == ChatMessage.GUARDIAN_AUDIO)
					((ImageView)v).setImageResource(R.drawable.chatto_voice_playing);
				else if(chatMessage.getMsgType() == ChatMessage.WATCH_AUDIO)
					((ImageView)v).setImageResource(R.drawable.chatfrom_voice_playing);
				else if(chatMessage.getMsgType() == ChatMessage.SOS)
					((ImageView)v).setImageResource(R.drawable.chatfrom_voice_playing);
				else if(chatMessage.getMsgType() == ChatMessage.OTHER_GUARDIAN_AUDIO)
					((ImageView)v).setImageResource(R.drawable.chatfrom_voice_playing);
			}
		});
	}
	
	/**
	 * 处理播放准备语音事件
	 */
	private void handlerAudioViewPrepare(Object object,Object v)
	{
		final ChatMessage chatMessage = (ChatMessage)object;
		final MessageListAdapter.ViewHolder viewHolder = (MessageListAdapter.ViewHolder)v;
		boolean isLocal = false;
		// Asks the audio cache for a local copy; the loader is also given the bubble image view. A
		// null result means no cached file, so the remote source URL is streamed and isLocal stays
		// false.
		String audioUrl = AudioCacheLoader.getInstance(getApplicationContext()).downloadAudio(chatMessage.getSourceUrl(), viewHolder.mAudioImage);
		if(audioUrl == null)
			audioUrl = chatMessage.getSourceUrl();
		else
			isLocal = true;
		// Preparing counts as busy here as well, so tapping a clip while it is still loading stops
		// the load.
		if(mRecorder.isPlaying() || mRecorder.isPreparing())
		{
			mRecorder.stopPlay();
			// The comparison uses the resolved URL, which is the cached path when one exists, so
			// tapping the same clip again acts as stop.
			if(mRecorder.getPreUrl().equals(audioUrl))
				return;
		}
		mRecorder.startAudioPlayingPrepare(isLocal,audioUrl, new InterfaceAudioEvents()
		{
			@Override
			public void updateMicVolume(int volume) 
			{
				
			}
			
			@Override
			public void error(int what) 
			{
				// On a prepare or play error the spinner is hidden and a toast is shown; the icon
				// is left unchanged.
				viewHolder.mPb.setVisibility(View.INVISIBLE);
				Toast.makeText(getApplicationContext(), R.string.message_audio_prepare_error, Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void audioRecordStarted() 
			{
				
			}
			
			@Override
			public void audioRecordDone(String audioFileName) 
			{
				
			}
			
			@Override
			public void audioPrepareStarted() 
			{
				// The progress spinner in the row is visible from prepare start until prepare
				// stops.
				viewHolder.mPb.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void audioPrepareStoped() 
			{
				viewHolder.mPb.setVisibility(View.INVISIBLE);
			}
			
			@Override
			public void audioPlayeStarted()
			{
				if(chatMessage.getMsgType() == ChatMessage.WATCH_AUDIO)
				{
					viewHolder.mAudioImage.setImageResource(R.drawable.voice_from_icon);
					if(chatMessage.getIsNew() == 1)
					{
						chatMessage.setIsNew(0);
						SqliteHelper.getInstance(getApplicationContext()).updateMessage(chatMessage);
						mAdapter.notifyDataSetChanged();
						/**显示有无消息*/
						showNews();
					}
				}
				else if(chatMessage.getMsgType() == ChatMessage.OTHER_GUARDIAN_AUDIO)
				{
					viewHolder.mAudioImage.setImageResource(R.drawable.voice_from_icon);
					if(chatMessage.getIsNew() == 1)
					{
						chatMessage.setIsNew(0);
						SqliteHelper.getInstance(getApplicationContext()).updateMessage(chatMessage);
						mAdapter.notifyDataSetChanged();
						/**显示有无消息*/
						showNews();
					}
				}
				// Both incoming types set an animated drawable before this cast; other types keep
				// whatever drawable the row already has.
				AnimationDrawable voiceAnimation = (AnimationDrawable)viewHolder.mAudioImage.getDrawable();
				voiceAnimation.start();
			}
			
			@Override
			public void audioPlayeDone()
			{
				if(chatMessage.getMsgType() == ChatMessage.WATCH_AUDIO)
					viewHolder.mAudioImage.setImageResource(R.drawable.chatfrom_voice_playing);
				else if(chatMessage.getMsgType() == ChatMessage.OTHER_GUARDIAN_AUDIO)
					viewHolder.mAudioImage.setImageResource(R.drawable.chatfrom_voice_playing);
			}
		});
	}
	
	/**
	 * 注册广播
	 */
	private void registerPushBroadcast()
	{
		// Registered in onCreate and unregistered in onDestroy, so pushes are handled for the
		// whole life of the screen, including while it is in the background.
		mPushBroadcastReceive = new PushBroadcastReceive();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.zalvazo.childrenwatch.cmdpush.action");
		// Only senders holding the given permission can deliver this action to the receiver.
		registerReceiver(mPushBroadcastReceive, intentFilter, Manifest.permission.MIPUSH_RECEIVE, null);
	}
	
	/**
	 * 注销广播
	 */
	private void unregisterPushBroadcast()
	{
		// Must pair with the registration in onCreate.
		unregisterReceiver(mPushBroadcastReceive);
	}
	
	/**
	 * 广播事件类
	 *
	 */
	public class PushBroadcastReceive extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// Only the chat push action is handled. The extra "push" is expected to hold a
			// PushMessage.
			if(intent.getAction().equals("com.zalvazo.childrenwatch.cmdpush.action"))
			{
				PushMessage pushMessage = (PushMessage)intent.getSerializableExtra("push");
				Log.i(TAG,"messageActivity ---- PushBroadcastReceive ---- " + pushMessage);
				// Accepts only TALK pushes whose serial number matches the watch shown on this
				// screen; pushes for other watches are ignored here.
				if(mWatchInfo != null && mWatchInfo.getSn().equals(pushMessage.getSn())
						&& pushMessage.getCmdType().equals("TALK"))
				{
					// The push value is used as a ChatMessage and marked unread, so it counts
					// toward the badge and is cleared when played.
					ChatMessage chatMessage = (ChatMessage)pushMessage.getValue();
					chatMessage.setSn(pushMessage.getSn());
					chatMessage.setIsNew(1);
					insertMessageToList(chatMessage);
					/**显示有新消息*/
					showNews();
				}
			}
		}
	}
	
	/**
	 * Press-and-hold recorder for one button. Down starts recording, moving above the button
	 * switches the tip to release-to-cancel, and up either cancels or finishes through
	 * handlerTouchUpEvent.
	 */
	class PressToSpeakListen implements View.OnTouchListener
	{
		int mChatType = 0;

		/**
		 * The chat type is handed to startAudioRecording unchanged.
		 */
		public PressToSpeakListen(int chatType)
		{
			mChatType = chatType;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			boolean flag = false;
			switch (event.getAction()) 
			{
			case MotionEvent.ACTION_DOWN:
				// Without external storage nothing is recorded, and the event falls through to
				// return false.
				if(!AppUtils.isExitsSdcard())
				{
					Toast.makeText(MessageActivity.this, R.string.message_audio_record_no_sdcard, Toast.LENGTH_SHORT).show();
					break;
				}
				try 
				{
					v.setPressed(true);
					// Any recording still running is stopped before a new one starts, so only one
					// recording is ever active.
					if (mRecorder.isRecording()) 
						mRecorder.stopAudioRecording();
					mAudioRecordView.setVisibility(View.VISIBLE);
					mAudioRecordTipView.setText(getString(R.string.message_audio_record_slip_up));
					mAudioRecordTipView.setBackgroundColor(Color.TRANSPARENT);
					mAudioRecordCountDownView.setText(String.format(getResources().getString(R.string.message_audio_record_count_down),MAX_RECORD_TIME));
					/**开始录音*/
					mRecorder.startAudioRecording(0, mChatType);
					// Returning true keeps the touch stream, so this listener receives the later
					// move and up events.
					return true;
				} 
				catch (Exception e) 
				{
					// If starting fails, the button and overlay are reset, any partial recording
					// is stopped, and the event is not consumed.
					e.printStackTrace();
					v.setPressed(false);
					if (mRecorder != null && mRecorder.isRecording()) 
						mRecorder.stopAudioRecording();
					mAudioRecordLevelIv.setImageResource(R.drawable.icon_baby_recordbox1);
					mAudioRecordView.setVisibility(View.INVISIBLE);
					Toast.makeText(MessageActivity.this, R.string.message_audio_record_fail, Toast.LENGTH_SHORT).show();
					break;
				}
			case MotionEvent.ACTION_MOVE:
				/**手指是否滑动到父控件之外*/
				if (event.getY() < 0)
				{
					mAudioRecordTipView.setText(getString(R.string.message_audio_record_slip_up_release));
					mAudioRecordTipView.setBackgroundResource(R.drawable.audio_record_tip_textview_bg);
				}
				else
				{
					mAudioRecordTipView.setText(getString(R.string.message_audio_record_slip_up));
					mAudioRecordTipView.setBackgroundColor(Color.TRANSPARENT);
				}
				return true;
			// A negative Y means the finger was lifted above the button's top edge. That cancels
			// without saving; otherwise the clip is finished, checked for length and sent.
			case MotionEvent.ACTION_UP:
				v.setPressed(false);
				mAudioRecordView.setVisibility(View.INVISIBLE);
				/**手指滑出按钮上方则取消录音,否则结束录音并检查是否太短*/
				if(event.getY() < 0)
				{
					mAudioRecordLevelIv.setImageResource(R.drawable.icon_baby_recordbox1);
					if (mRecorder != null && mRecorder.isRecording()) 
						mRecorder.stopAudioRecording();
				}
				else
				{
					handlerTouchUpEvent();
				}
				return true;
			// Other actions, such as a cancelled gesture, hide the overlay and return false.
			default:
				mAudioRecordView.setVisibility(View.INVISIBLE);
				return flag;
			}
			return flag;
		}
	}

}
