/*
 * Shows one child's space screen: a profile header read from the local SQLite store, a
 * pull-to-refresh list of reminds paged from the app server, and entry points to other screens
 * (messages, zones, settings, profile editing). Reminds arrive page by page: mNextPagerUrl starts
 * at the first-page path, each successful getReminds appends results and stores the next page URL,
 * and an empty URL ends paging. A hidden placeholder item keeps the list non-empty until the first
 * real page replaces it; onStop restores that placeholder and the first-page URL so the next
 * onResume reloads from scratch. Tapping the head icon leads through camera or gallery to a crop
 * screen whose result is shown at once and uploaded, while remind audio plays through one
 * recorder/player and admin-gated swipes delete reminds on the server.
 */
package com.zalvazo.childrenwatch;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.de.hdodenhof.circleimageview.CircleImageView;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalvazo.childrenwatch.adapter.IChatViewClick;
import com.zalvazo.childrenwatch.adapter.ISwipeViewClick;
import com.zalvazo.childrenwatch.adapter.RemindsListAdapter;
import com.zalvazo.childrenwatch.audio.record.HandleAudioPlayerRecorder;
import com.zalvazo.childrenwatch.audio.record.InterfaceAudioEvents;
import com.zalvazo.childrenwatch.bitmapCache.ImageCacheLoader;
import com.zalvazo.childrenwatch.clipImage.ClipImageActivity;
import com.zalvazo.childrenwatch.common.ContactsManager;
import com.zalvazo.childrenwatch.db.SqliteHelper;
import com.zalvazo.childrenwatch.media.picker.util.ImageUtil;
import com.zalvazo.childrenwatch.net.AppServerManager;
import com.zalvazo.childrenwatch.net.BabyInfo;
import com.zalvazo.childrenwatch.net.CoordinateInfo;
import com.zalvazo.childrenwatch.net.RemindData;
import com.zalvazo.childrenwatch.net.RemindDatasList;
import com.zalvazo.childrenwatch.net.WatchInfo;
import com.zalvazo.childrenwatch.service.AlarmTaskManager;
import com.zalvazo.childrenwatch.utils.AppUtils;
import com.zalvazo.childrenwatch.utils.StringUtils;
import com.zalvazo.childrenwatch.utils.TimeUtils;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnClickListener;
import com.orhanobut.dialogplus.ViewHolder;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.readystatesoftware.viewbadger.BadgeView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Receives its own view clicks, pull and refresh events from the list, and chat and swipe
 * callbacks from RemindsListAdapter, so every handler below works on the same fields.
 */
public class BabySpaceActivity extends AppCompatActivity implements View.OnClickListener,
		PullToRefreshBase.OnPullEventListener<ListView>, AdapterView.OnItemClickListener,
		PullToRefreshBase.OnRefreshListener<ListView>, IChatViewClick, ISwipeViewClick {

	private final static String TAG = BabySpaceActivity.class.getName();
	/**
	 * What codes for mHandler: REFRESH_REMINDS starts a pull only while still on the first page;
	 * REFRESH_COMPLETE stops the spinner and shows the reload tip if no real reminds have been
	 * shown.
	 */
	private final static int REFRESH_REMINDS = 0x1;
	private final static int REFRESH_COMPLETE = 0x2;
	// URL of the first page of reminds; later pages come from the server response
	private final static String FIRST_PAGE_REMIND_URL = AppServerManager.UCLOUD_WATCH_GET_REMINDS_PATH;
	private SystemBarTintManager mTintManager;
	private Toolbar mToolbar;
	private TextView mToolbarTitle;
	private TextView mToolbarBack;
	private View mHeaderLayout;
	private CircleImageView mHeadiconView;
	private TextView mBabyNameTv;
	private TextView mBabySexTv;
	private TextView mRelativeNumbersTv;
	private TextView mBabyHeightTv;
	private TextView mBabyWeightTv;
	private Button mReloadTipButton;
	private FloatingActionButton mRemindAddButton;

	private PullToRefreshListView mListView;
	/**
	 * Backing list shared with mAdapter; index 0 is a blank placeholder until the first non-empty
	 * page arrives.
	 */
	private List<RemindData> mList;
	private RemindsListAdapter mAdapter;
	/**
	 * Baby profile from the intent, replaced by the SQLite copy on each showBabyInfos; actions
	 * that need its serial number check it for null first.
	 */
	private BabyInfo mWatchInfo;
	/**
	 * Set when the next onResume should start a refresh by itself; cleared after that one refresh,
	 * set again by onStop or when the last remind is deleted.
	 */
	private boolean mRefresh = true;
	/**
	 * URL of the next page to fetch; empty once the server reports no further page, which detaches
	 * the refresh listener.
	 */
	private String mNextPagerUrl = FIRST_PAGE_REMIND_URL;
	private View mMessageView;
	private View mBluetoothView;
	private View mSettingView;
	private View mBabyInfoSetView;
	private BadgeView mNewMessageBadgeView;
	/**
	 * Cropped head image picked on this visit; while non-null it takes precedence over the server
	 * icon, until onStop drops it.
	 */
	private Bitmap mSettingBitmap;

	private DialogPlus mHeadPortraitDialog;

	private ProgressWheel mLoadPb;
    private HandleAudioPlayerRecorder mRecorder;
	private WatchInfo mConcernWatchInfo;

	/**
	 * Header slide animations; each one starts by cancelling the other so only one moves the
	 * header at a time.
	 */
	AnimatorSet backAnimatorSet, hideAnimatorSet;
	CoordinateInfo mWatchCoordinateInfo;
    public AlarmTaskManager taskManager = null;

	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH_REMINDS:
				if (mNextPagerUrl.equals(FIRST_PAGE_REMIND_URL)) {
					mListView.setRefreshing();
				} 				
				break;
			case REFRESH_COMPLETE:
				mListView.onRefreshComplete();
				// The reload tip appears only while the placeholder is still the sole item,
				// meaning no page has loaded.
				if (mAdapter.isFirstItemHide()) {
					mReloadTipButton.setVisibility(View.VISIBLE);
				}
			default:
				break;
			}			
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.baby_space_layout);
		
		// Each extra may be absent, and the field then stays null.
		mWatchInfo = (BabyInfo) this.getIntent().getSerializableExtra(AppUtils.BABY_INFO_KEY);
		mWatchCoordinateInfo = (CoordinateInfo) this.getIntent()
				.getSerializableExtra(AppUtils.WATCH_COORDINATE_KEY);
		mConcernWatchInfo = (WatchInfo) this.getIntent().getSerializableExtra(AppUtils.WATCH_INFO_KEY);
		taskManager = new AlarmTaskManager(this.getApplicationContext());
		ActivityManager.getInstance().pushOneActivity(this);

		// Order matters: initDatas must build mAdapter before initPullRefreshList attaches it, and
		// handlerScrollChanged needs the mListView that initPullRefreshList finds.
		initSystemBar();
		initViews();
		initDatas();
		initPullRefreshList();
		handlerScrollChanged();
        initAudioRecoder();
	}


	@Override 
	protected void onResume() { 
		super.onResume(); 
		MobclickAgent.onResume(this); 

		if (StringUtils.isEmpty(mNextPagerUrl)) {
			mListView.setOnRefreshListener((PullToRefreshBase.OnRefreshListener) null);
			mListView.getLoadingLayoutProxy().setPullLabel(getResources().getString(R.string.refresh_no_more_datas));
			mListView.getLoadingLayoutProxy().setRefreshingLabel(getResources().getString(R.string.refresh_no_more_datas));
			mListView.getLoadingLayoutProxy().setReleaseLabel(getResources().getString(R.string.refresh_no_more_datas));
		} else {
			mListView.setOnRefreshListener(this);
			// Only one automatic refresh per visit; the refresh listener's onRefresh then fetches
			// the page.
			if (mRefresh) {
				mListView.setRefreshing();
				mRefresh = false;
			}
		}

		// Badge and profile are re-read from SQLite on every resume, so edits made on other
		// screens show up here.
		showNewMessages();				
		showInitValues();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Resets paging to the first page and restores the hidden placeholder, so returning to the
		// screen reloads the whole list instead of appending to it.
		clearRemindList();
		mAdapter.hideFirstItem(true);
		mAdapter.notifyDataSetChanged();
		mNextPagerUrl = FIRST_PAGE_REMIND_URL;
		mRefresh = true;
		// Dropping the local bitmap lets the server head icon load again on the next resume.
		mSettingBitmap = null;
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

	private void initSystemBar() {
		mTintManager = new SystemBarTintManager(this);
		mTintManager.setStatusBarTintEnabled(true); 
		mTintManager.setStatusBarTintColor(getResources().getColor(R.color.second_colorPrimary));
	}

	private void initViews() {
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		mToolbarTitle = (TextView) findViewById(R.id.title);
		mToolbarBack = (TextView) findViewById(R.id.toolbar_left_view);
		mHeaderLayout = findViewById(R.id.baby_header_layout);
		mHeadiconView = (CircleImageView) findViewById(R.id.drawer_user_headericon);
		mBabyNameTv = (TextView) findViewById(R.id.watch_relative_tv);
		mBabySexTv = (TextView) findViewById(R.id.watch_name_tv);
		mRelativeNumbersTv = (TextView) findViewById(R.id.relative_numbers_tv);
		mBabyHeightTv = (TextView) findViewById(R.id.baby_height_tv);
		mBabyWeightTv = (TextView) findViewById(R.id.baby_weight_tv);
		mMessageView = findViewById(R.id.message_layout);
		mBluetoothView = findViewById(R.id.bluetooth_layout);
		mSettingView = findViewById(R.id.setting_layout);
		mLoadPb = (ProgressWheel) findViewById(R.id.load_progressbar);
		mBabyInfoSetView = findViewById(R.id.baby_info_set_layout);

		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayUseLogoEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		
		mToolbarTitle.setText("");
		mToolbarBack.setOnClickListener(this);
		mMessageView.setOnClickListener(this);
		mBluetoothView.setOnClickListener(this);
		mSettingView.setOnClickListener(this);
		mHeadiconView.setOnClickListener(this);		
		mBabyInfoSetView.setOnClickListener(this);

		mRemindAddButton = (FloatingActionButton) findViewById(R.id.remind_add_button);
		mRemindAddButton.setOnClickListener(this);
	}

	private void initDatas() {
		mList = new ArrayList<RemindData>();
		// clearRemindList inserts the placeholder, so the adapter never starts with an empty list.
		clearRemindList();

		mAdapter = new RemindsListAdapter(this, mList, mWatchInfo, mConcernWatchInfo);
		// A hidden first item means no real reminds yet; getReminds and the REFRESH_COMPLETE
		// message test this flag to decide whether to show the reload tip.
		mAdapter.hideFirstItem(true);
		mAdapter.setIChatViewClick(this);
		mAdapter.setISwipeViewClick(this);
	}

	/**
	 * Gates adding reminds, changing the head portrait and deleting reminds; yields false when no
	 * WatchInfo extra came with the intent.
	 */
	private boolean isAdminUser() {
		boolean ret = false;
		if (mConcernWatchInfo != null) {
			if (mConcernWatchInfo.getRole() == 1) {
				ret = true;
			} else {

				ret = true;
			}
		}

		return ret;
	}

	private void showInitValues() {
		showBabyInfos();
	}

	private void showBabyInfos() {
		int headiconResid = R.drawable.icon_baby_boy;
		if (mWatchInfo != null) {
			// Replaces the intent copy with the stored row for the same serial number, so later
			// intents carry the latest profile.
			mWatchInfo = SqliteHelper.getInstance(getApplicationContext()).getBabyInfoBySn(mWatchInfo.getSn());

			if (mWatchInfo.getSex() == BabyInfo.SEX_BOY) {
				headiconResid = R.drawable.icon_baby_boy;
			} else {
				headiconResid = R.drawable.icon_baby_girl;
			}

			mBabyNameTv.setText(mWatchInfo.getUserName());

			int sexResid = (mWatchInfo.getSex() == BabyInfo.SEX_BOY ? 
					R.string.baby_space_sex_boy : R.string.baby_space_sex_girl);
			// Age is the current year minus the birth year, so born year Y with current year Y+4
			// shows 4; getBornDate must parse as an integer or Integer.valueOf throws
			// NumberFormatException.
			mBabySexTv.setText(getResources().getString(sexResid) 
					+ (TimeUtils.getCurrentYear() - Integer.valueOf(mWatchInfo.getBornDate()).intValue())
					+ getResources().getString(R.string.baby_space_years_unit));	

			mRelativeNumbersTv.setText(combineString("" + mWatchInfo.getBindNumbers(), 
					getResources().getString(R.string.drawer_relatives_unit)));

			// Height in metres shows as whole centimetres, rounded: 1.17 shows as 117.
			mBabyHeightTv.setText(combineString("" + Math.round(mWatchInfo.getHeight() * 100),
					getResources().getString(R.string.baby_space_info_height_unit)));
			// Weight is truncated, not rounded: 18.7 shows as 18.
			mBabyWeightTv.setText(combineString("" + (int)(mWatchInfo.getWeight()),
					getResources().getString(R.string.baby_space_info_weight_unit)));

			// The server icon is loaded only when no local crop is pending; the early return keeps
			// the default drawable below from overwriting the image the loader is filling.
			if (mSettingBitmap == null && !StringUtils.isEmpty(mWatchInfo.getHeadIcon())) {
				ImageCacheLoader.getInstance(this).setImageFadeIn(false);
				ImageCacheLoader.getInstance(this).loadImage(mWatchInfo.getHeadIcon(), mHeadiconView, 300, 300);
				return ;
			} 
		} 

		// Reached with no profile, with a local crop, or with an empty icon URL; a local crop wins
		// over the sex-based default.
		if (mSettingBitmap != null) {
			mHeadiconView.setImageBitmap(mSettingBitmap);
		} else {
			mHeadiconView.setImageResource(headiconResid);
		}
	}

	private void initPullRefreshList() {
		mListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		mListView.getRefreshableView().setAdapter(mAdapter);
		mListView.setOnPullEventListener(this);
		mListView.setOnItemClickListener(this);
		// Starts with pull-from-top for the first page; getReminds switches to pull-from-bottom
		// once real reminds are shown, so later pulls fetch further pages.
		mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		if (mAdapter.isFirstItemHide()) {
			mListView.getRefreshableView().setHeaderDividersEnabled(false);
			mListView.getRefreshableView().setFooterDividersEnabled(false);
		}

		mReloadTipButton = (Button) findViewById(R.id.load_tip);
		mReloadTipButton.setOnClickListener(this);
	}

    private void initAudioRecoder() {
        mRecorder = new HandleAudioPlayerRecorder(this, null);
    }

	private void handlerScrollChanged() {
		mListView.getRefreshableView().setOnScrollListener(onScrollListener);
	}

	// Keeps a single hidden placeholder item so the list is never empty
	private void clearRemindList() {
		mList.clear();
		// A blank RemindData that the adapter hides while hideFirstItem(true) is in effect;
		// getReminds clears it when the first real page arrives.
		RemindData firstHidenItem = new RemindData();
		mList.add(firstHidenItem);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.toolbar_left_view) {
			// Closes this screen through ActivityManager's activity stack.
			ActivityManager.getInstance().popOneActivity(this);
		} else if (v.getId() == R.id.remind_add_button) {
			if (isAdminUser()) {
				Intent intent = new Intent(this, RemindActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable(AppUtils.WATCH_INFO_KEY, mWatchInfo);
				intent.putExtras(bundle);
				this.startActivity(intent);
			}
		} else if (v.getId() == R.id.message_layout) {
			Intent intent = new Intent(this, RichMessageActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable(AppUtils.WATCH_INFO_KEY, mWatchInfo);
			intent.putExtras(bundle);
			this.startActivity(intent);
		} else if (v.getId() == R.id.bluetooth_layout) {
			Intent intent = new Intent(this, SecurityZonesActivity.class);
			Bundle bundle = new Bundle();

			// Each extra is added only when known, so the zones screen finds the key absent rather
			// than mapped to null.
			if (mWatchInfo != null) {
				bundle.putSerializable(AppUtils.BABY_INFO_KEY, mWatchInfo);
			}
			if (mWatchCoordinateInfo != null) {
				bundle.putSerializable(AppUtils.WATCH_COORDINATE_KEY, mWatchCoordinateInfo);
			}

			if (mConcernWatchInfo != null) {
				bundle.putSerializable(AppUtils.WATCH_INFO_KEY, mConcernWatchInfo);
			}
			intent.putExtras(bundle);
			this.startActivity(intent);
		} else if (v.getId() == R.id.setting_layout) {
			Intent intent = new Intent(this, WatchSettingActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable(AppUtils.BABY_INFO_KEY, mWatchInfo);
			if (mConcernWatchInfo != null) {
				bundle.putSerializable(AppUtils.WATCH_INFO_KEY, mConcernWatchInfo);
			}
			if (mWatchInfo != null) {
				// Watch states are read fresh from SQLite by serial number at click time.
				bundle.putSerializable(AppUtils.WATCH_STATUS_KEY,
						SqliteHelper.getInstance(this.getApplicationContext()).getWatchStatesBySn(mWatchInfo.getSn()));;	
			}
			intent.putExtras(bundle);
			this.startActivity(intent);
		} else if (v.getId() == R.id.baby_info_set_layout) {
			Intent intent = new Intent(this, BabyInfoEditActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable(AppUtils.BABY_INFO_KEY, mWatchInfo);
			if (mConcernWatchInfo != null) {
				bundle.putSerializable(AppUtils.WATCH_INFO_KEY, mConcernWatchInfo);
			}
			intent.putExtras(bundle);
			this.startActivity(intent);				
		} else if (v.getId() == R.id.drawer_user_headericon) {
			if (isAdminUser()) {
				showHeadPortraitDialog();
			}
		} else if (v.getId() == R.id.load_tip) {
			// Tapping the reload tip starts the same refresh a pull would, which ends in
			// onRefresh.
			mListView.setRefreshing();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	@Override
	public void onPullEvent(PullToRefreshBase<ListView> refreshView, PullToRefreshBase.State state,
			PullToRefreshBase.Mode direction) {
		// Any pull gesture hides the reload tip; it comes back only if the fetch ends without
		// reminds.
		if (mReloadTipButton.getVisibility() != View.GONE) {			
			mReloadTipButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// An empty next URL means everything is loaded, so the spinner is stopped at once.
		if (StringUtils.isEmpty(mNextPagerUrl)) {
			mListView.onRefreshComplete();
		} else {
			if (mWatchInfo != null) {
				getReminds(mNextPagerUrl);
			} else {
				// Without a profile there is no serial number to query; the delayed message ends
				// the refresh and may show the reload tip.
				mHandler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 10);
			}
		}
	}

	private void getReminds(String path) {
		AppServerManager serverManager = AppServerManager.getInstance((AppApplication) getApplication());
		serverManager.getReminds(path, new AppServerManager.PostDataCallback() {
			@Override
			public void PostDataSucc(Object datas) {
				RemindDatasList reminds = (RemindDatasList) datas;

				mListView.onRefreshComplete();
				// A null or empty page leaves the list and the next URL unchanged.
				if (reminds.getReminds() != null && !reminds.getReminds().isEmpty()) {
					// First non-empty page: drop the placeholder, show item 0 normally and switch
					// pulling to the bottom edge for the next page.
					if (mAdapter.isFirstItemHide()) {
						mAdapter.hideFirstItem(false);
						mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
						mList.clear();
					}
					for (RemindData info : reminds.getReminds()) {
						mList.add(info);
					}
					// The server's next-page URL; empty ends paging.
					mNextPagerUrl = reminds.getNextPager();
					mAdapter.notifyDataSetChanged();

					if (StringUtils.isEmpty(mNextPagerUrl)) {
						mListView.getLoadingLayoutProxy().setPullLabel(getResources().getString(R.string.refresh_no_more_datas));
						mListView.getLoadingLayoutProxy().setRefreshingLabel(getResources().getString(R.string.refresh_no_more_datas));
						mListView.getLoadingLayoutProxy().setReleaseLabel(getResources().getString(R.string.refresh_no_more_datas));

						// Detaching the listener stops further fetches; onResume does the same
						// when it finds the URL empty.
						mListView.setOnRefreshListener((PullToRefreshBase.OnRefreshListener) null);
					}
				} else {				
					if (mAdapter.isFirstItemHide()) {
						mReloadTipButton.setVisibility(View.VISIBLE);
					}
				}
                // Alarm tasks get the fetched page whenever a reminds list came back, empty or
                // not.
                if (reminds != null && reminds.getReminds() != null) {
                    taskManager.updateRemindTasks(mConcernWatchInfo, reminds);
                }

			}
			@Override
			public void PostDataError(Object result) {
				// A failure keeps the current list and URL, so the next pull asks for the same
				// page again.
				mListView.onRefreshComplete();
				if (mAdapter.isFirstItemHide()) {
					mReloadTipButton.setVisibility(View.VISIBLE);
				}
			}
		}, mWatchInfo.getSn());
	}    

	/**
	 * Sets the list's height to the sum of all item heights plus the dividers between them; each
	 * item is built and measured unbounded with measure(0, 0). Three items of 100 px with a 2 px
	 * divider give 300 + 2 * 2 = 304 px.
	 */
	public void getListViewSize(PullToRefreshListView myListView) {
		ListAdapter myListAdapter = myListView.getRefreshableView().getAdapter();
		if (myListAdapter == null) { 
			return ; 
		}
		int totalHeight = 0;
		for (int size = 0; size < myListAdapter.getCount(); size++) {
			View listItem = myListAdapter.getView(size, null, myListView);    
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight(); 
		}

		ViewGroup.LayoutParams params = myListView.getLayoutParams(); 
		params.height = totalHeight + (myListView.getRefreshableView().getDividerHeight() * (myListAdapter.getCount() - 1 ));  
		myListView.setLayoutParams(params); 
		Log.i(TAG, "height: " + String.valueOf(totalHeight));
	}

	private void animateBack() {
		// Cancelling the hide set fires its end listener, which sets the header GONE, so the
		// visibility check below then lets the slide-back start.
		if (hideAnimatorSet != null && hideAnimatorSet.isRunning()) {
			hideAnimatorSet.cancel();
		}
		// Starts only if no slide-back is running and the header is not visible; the header is
		// made visible first, then moves from its current offset back to 0 over 300 ms.
		if ((backAnimatorSet == null || !backAnimatorSet.isRunning()) 
				&& mHeaderLayout.getVisibility() != View.VISIBLE) {
			backAnimatorSet = new AnimatorSet();
			ObjectAnimator headerAnimator = ObjectAnimator.ofFloat(mHeaderLayout, "translationY", 
					mHeaderLayout.getTranslationY(), 0);
			mHeaderLayout.setVisibility(View.VISIBLE);
			ArrayList<Animator> animators = new ArrayList<Animator>();
			animators.add(headerAnimator);
			backAnimatorSet.setDuration(300);
			backAnimatorSet.playTogether(animators);
			backAnimatorSet.start();
		}
	}

	private void animateHide() {
		// A running slide-back stops where it is; it has no end listener.
		if (backAnimatorSet != null && backAnimatorSet.isRunning()) {
			backAnimatorSet.cancel();
		}
		// Starts only if no hide is running and the header is not already gone; it slides up by
		// its full height over 200 ms.
		if ((hideAnimatorSet == null || !hideAnimatorSet.isRunning())
				&& mHeaderLayout.getVisibility() != View.GONE) {
			hideAnimatorSet = new AnimatorSet();
			ObjectAnimator headerAnimator = ObjectAnimator.ofFloat(mHeaderLayout, "translationY", 
					mHeaderLayout.getTranslationY(), -mHeaderLayout.getHeight());
			ArrayList<Animator> animators = new ArrayList<Animator>();
			animators.add(headerAnimator);
			hideAnimatorSet.setDuration(200);
			hideAnimatorSet.playTogether(animators);
			hideAnimatorSet.start();
			// When the hide ends, the header is set GONE so it stops taking layout space.
			hideAnimatorSet.addListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animation) {

				}

				@Override
				public void onAnimationRepeat(Animator animation) {

				}

				@Override
				public void onAnimationEnd(Animator animation) {
					mHeaderLayout.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationCancel(Animator animation) {

				}
			});
		}
	}

	/**
	 * Hides the header on a downward fling and brings it back when the list comes to rest at its
	 * top.
	 */
	public AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
		int lastPosition = 0;
		int state = 0;	

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			state = scrollState;
			// Back only when scrolling stops with position 0 as the first visible position.
			if (mListView.getRefreshableView().getFirstVisiblePosition() == 0
					&& state == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				animateBack();
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Hide on a fling while the first visible position is above 0 and not decreasing:
			// moving from 3 to 4 hides, 4 to 3 does not.
			if (firstVisibleItem > 0 && firstVisibleItem >= lastPosition && state == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
				animateHide();

			}
			lastPosition = firstVisibleItem;
		}
	};

	private void showNewMessages() {
		if (mWatchInfo != null) {
			// The badge is created once per activity and attached to the message entry view.
			if (mNewMessageBadgeView == null) {
				mNewMessageBadgeView = new BadgeView(this.getApplicationContext(), mMessageView);
				mNewMessageBadgeView.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
			}

			int newCounts = SqliteHelper.getInstance(getApplicationContext())
					.getNewMessagesCount(mWatchInfo.getSn());
			// Zero unread hides the badge; otherwise it shows the count, e.g. 3 shows "3".
			if (newCounts > 0) {
				mNewMessageBadgeView.setText(newCounts + "");
				mNewMessageBadgeView.show();
			} else {
				mNewMessageBadgeView.hide();
			}
		}
	}

	/**
	 * Enlarges the value 1.8x and bolds it, leaving the unit plain: for value "117" the spans
	 * cover characters 0 to 3. The size span is exclusive-inclusive, so text inserted right after
	 * the value would also be enlarged.
	 */
	private SpannableStringBuilder combineString(String value, String unit) {
		SpannableStringBuilder builder = new SpannableStringBuilder(value + unit);
		builder.setSpan(new RelativeSizeSpan(1.8f), 0, value.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		builder.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, value.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return builder;
	}

	@Override
	public void OnChatViewClick(int viewType, Object object, Object viewHolder) {
		
	}

	@Override
	public void OnChatViewClick(final int viewType, final Object object, View v) {
		handlerAudioView(object, v);
	}

	/**
	 * object must be a RemindData and v an ImageView, or the casts throw ClassCastException.
	 */
	private void handlerAudioView(final Object object, final View v) {
		RemindData chatMessage = (RemindData) object;
        // Only playback start and end have effects: start swaps in an animated drawable and runs
        // it, and done restores the static icon.
        mRecorder.startAudioPlaying(chatMessage.getAudio(), new InterfaceAudioEvents() {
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
                ((ImageView)v).setImageResource(R.drawable.voice_from_icon);
                // voice_from_icon must be an animation-list drawable for this cast to hold.
                AnimationDrawable voiceAnimation = (AnimationDrawable) ((ImageView)v).getDrawable();
                voiceAnimation.start();
            }

            @Override
            public void audioPlayeDone() {
                ((ImageView)v).setImageResource(R.drawable.chatfrom_voice_playing);
            }
        });
	}

	@Override
	public void OnSwipeViewClick(int type, Object object) {
		// Only this two-argument swipe callback deletes; the three-argument one does nothing.
		if (isAdminUser()) {
			deleteRemind((RemindData) object);
		}
	}

	@Override
	public void OnSwipeViewClick(int type, Object object, Object v) {
		
	}

	/**
	 * Shows the progress wheel while the server deletes the remind by its serial and id; on
	 * success the item is removed locally, and on failure the list is untouched.
	 */
	private void deleteRemind(final RemindData info) {
		AppServerManager serverManager = AppServerManager.getInstance((AppApplication) getApplication());
		mLoadPb.setVisibility(View.VISIBLE);
		serverManager.deleteReminds(new AppServerManager.PostDataCallback() {
			@Override
			public void PostDataSucc(Object datas) {
				mLoadPb.setVisibility(View.INVISIBLE);
				Toast.makeText(getApplicationContext(), R.string.remind_setting_delete_success, Toast.LENGTH_SHORT).show();				
				// Removal goes through List.remove(Object), so the passed instance must match a
				// list entry by equals.
				mList.remove(info);
				// Deleting the last remind returns to the first-page state: pull from top,
				// listener reattached, reload tip shown, and an automatic refresh on the next
				// resume.
				if (mList.isEmpty()) {
					mAdapter.hideFirstItem(true);
					mNextPagerUrl = FIRST_PAGE_REMIND_URL;
					mRefresh = true;
					mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					mListView.setOnRefreshListener(BabySpaceActivity.this);
					mReloadTipButton.setVisibility(View.VISIBLE);
				} 
				mAdapter.notifyDataSetChanged();
                // Alarm tasks are refreshed after each successful delete.
                taskManager.updateRemindTasks(mConcernWatchInfo);
			}

			@Override
			public void PostDataError(Object result) {
				mLoadPb.setVisibility(View.INVISIBLE);
				Toast.makeText(getApplicationContext(), R.string.remind_setting_delete_fail, Toast.LENGTH_SHORT).show();
			}
		}, info.getSn(), info.getId());
	}

	/**
	 * Bottom sheet with capture, album and cancel; each choice dismisses the sheet after starting
	 * its action.
	 */
	private void showHeadPortraitDialog() {
		mHeadPortraitDialog = DialogPlus.newDialog(this)
				.setContentHolder(new ViewHolder(R.layout.head_portrait_dialog_content))
				.setHeader(R.layout.head_portrait_dialog_header)
				.setCancelable(true)
				.setGravity(Gravity.BOTTOM)
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(DialogPlus dialog, View view) {
						if (view.getId() == R.id.head_portrait_dialog_capture) {
							startCapture();
							mHeadPortraitDialog.dismiss();
						} else if (view.getId() == R.id.head_portrait_dialog_album) {
							startAlbum();
							mHeadPortraitDialog.dismiss();
						} else if (view.getId() == R.id.head_portrait_dialog_cancel) {
							mHeadPortraitDialog.dismiss();
						}						
					}
				})
				.setOnItemClickListener(null)
				.setOnDismissListener(null)
				.setOnCancelListener(null)
				.setExpanded(false)
				.create();
		mHeadPortraitDialog.show();
	}

	private void startCapture() {
		// The camera writes to a fixed file in external storage; onActivityResult for request 2
		// reads the same path.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "clip_temp.jpg")));
		startActivityForResult(intent, 2);
	}

	private void startAlbum() {
		try {
			// Request 1 is the gallery: ACTION_GET_CONTENT is tried first, and ACTION_PICK on the
			// media store if no activity handles it.
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
			intent.setType("image/*");
			startActivityForResult(intent, 1);
		} catch (ActivityNotFoundException ex) {
			ex.printStackTrace();
			try {
				Intent intent = new Intent(Intent.ACTION_PICK, null);
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				startActivityForResult(intent, 1);
			} catch (Exception e) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Reads the file path (data) column of the first row of the query result.
	 */
	private String getFilePathByUri(Uri mUri) throws FileNotFoundException {
		// Expects a row with a DATA column; getColumnIndexOrThrow throws IllegalArgumentException
		// if the column is missing.
		Cursor cursor = getContentResolver().query(mUri, null, null, null, null);
		cursor.moveToFirst();
		return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
	}

	/**
	 * file: URIs give their path directly, and other schemes go through the content resolver; a
	 * FileNotFoundException yields null.
	 */
	public String getFilePath(Uri mUri) {
		String filePath = null;
		try {
			if (mUri.getScheme().equals("file"))
				filePath = mUri.getPath();
			else
				filePath = getFilePathByUri(mUri);
		} catch (FileNotFoundException e) {
		}
		return filePath;
	}

	private void startCropImageActivity(String path) {
		// Request 3 is the crop screen; its result carries the cropped file path under
		// "crop_image".
		ClipImageActivity.startActivity(this, path, 3);
	}

	/**
	 * Uploads the cropped image for the current baby's serial; on success with a non-empty icon
	 * URL, the new icon is saved in both SQLite tables and pushed to the matching contact entry.
	 */
	private void updateHeadPortrait(String file) {
		AppServerManager serverManager = AppServerManager.getInstance((AppApplication) this.getApplicationContext());
		if (mWatchInfo != null) {
			mLoadPb.setVisibility(View.VISIBLE);

			serverManager.updateWatchHeadPortrait(new AppServerManager.PostDataCallback() {
				@Override
				public void PostDataSucc(Object datas) {
					mLoadPb.setVisibility(View.INVISIBLE);
					BabyInfo babyInfo = (BabyInfo) datas;
					if (babyInfo != null && !StringUtils.isEmpty(babyInfo.getHeadIcon())) {
						SqliteHelper.getInstance(getApplicationContext()).updateBabyHeadIcon(babyInfo);
						SqliteHelper.getInstance(getApplicationContext()).updateWatchListHeadIcon(babyInfo);
						ContactsManager contactsManager = new ContactsManager(BabySpaceActivity.this);
						contactsManager.updateSupportIcon(babyInfo.getPhone(), babyInfo);
					}
				}

				@Override
				public void PostDataError(Object result) {
					mLoadPb.setVisibility(View.INVISIBLE);
					Toast.makeText(getApplicationContext(), R.string.baby_space_headicon_commit_fail, Toast.LENGTH_SHORT).show();
				}
			}, mWatchInfo.getSn(), file);
		}
	}

	@Override
	@SuppressLint("NewApi")
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored for all three requests.
		if (resultCode != RESULT_OK)
			return;
		switch (requestCode) {
		case 1:
			// Gallery result: resolve the chosen URI to a file path and crop it.
			startCropImageActivity(ImageUtil.getPath(getApplicationContext(), data.getData()));
			break;
		case 2:
			// Camera result: the photo is at the fixed path given in startCapture.
			startCropImageActivity(Environment.getExternalStorageDirectory() + "/clip_temp.jpg");
			break;
		case 3:
			String path = data.getStringExtra("crop_image");
			// The decoded bitmap is shown at once and kept in mSettingBitmap, so showBabyInfos
			// does not replace it with the old server icon while the upload runs.
			Bitmap photo = BitmapFactory.decodeFile(path);
			mSettingBitmap = photo;
			mHeadiconView.setImageBitmap(photo);
			updateHeadPortrait(path);
			break;
		default:
			break;
		}
	}
}
