/*
 * Lets the user pick a child's sex and stores it in the BabyInfo that came with the launching
 * intent. The "start_mode" extra (default 1) sets the behaviour. In mode 2 the radio group is
 * pre-checked from the stored sex, and the toolbar back returns the record as RESULT_OK. In any
 * other mode each choice posts a delayed message, and its handler opens ChildWeightSet with the
 * record and the forwarded "watch_add_mode" extra. The page pushes itself onto ActivityManager in
 * onCreate, and the toolbar back pops it there.
 */
package com.zalvazo.childrenwatch;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.zalvazo.childrenwatch.net.BabyInfo;
import com.zalvazo.childrenwatch.utils.AppUtils;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.umeng.analytics.MobclickAgent;

import net.soulwolf.widget.materialradio.MaterialRadioGroup;
import net.soulwolf.widget.materialradio.listener.OnCheckedChangeListener;

/**
 * 孩子的性别选择页面
 */
public class ChildSexSeclectActivity extends AppCompatActivity implements View.OnClickListener,OnCheckedChangeListener{
	/**
	 * Message code that the handler matches; only onCheckedChanged posts it, and always with a
	 * delay.
	 */
	private static final int SAVE_INFORMATION = 0x01;
	
	public static final int BABY_SEX_EDIT_REQUEST_CODE = 100;
	
	/**
	 * Intent extra key read in onCreate; the value 2 selects the pre-check and return-result
	 * branches in initViews and onClick.
	 */
	public static final String START_MODE = "start_mode";
    //toolbar
	private Toolbar mToolbar;
	private TextView mToolbarTitle;
	private View mToolbarBack;
	private SystemBarTintManager mTintManager;
	
	private MaterialRadioGroup mChildSexRG;
	
	private int mStartMode;

	/**
	 * Record taken from the intent; choices reach other pages only by putting it into the result
	 * intent or the next page's bundle.
	 */
	private BabyInfo mBabyInfo;

	/**
	 * Created with the no-argument constructor on the activity's thread, so the delayed navigation
	 * runs on that thread's looper.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SAVE_INFORMATION:
				//跳转到设置体重页面
				Intent intent = new Intent(ChildSexSeclectActivity.this, ChildWeightSet.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable(AppUtils.WATCH_INFO_KEY, mBabyInfo);
				// Passes the add-mode extra on unchanged, falling back to 1 when it is absent.
				bundle.putInt("watch_add_mode", getIntent().getIntExtra("watch_add_mode", 1));
				intent.putExtras(bundle);
				startActivity(intent);
				break;
			}
		}
	};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.child_sex_select_layout);
        // Null when the extra is missing; initViews checks for that before pre-checking.
        mBabyInfo = (BabyInfo) getIntent().getSerializableExtra(AppUtils.WATCH_INFO_KEY);
        mStartMode = getIntent().getIntExtra(START_MODE, 1);
        initSystemBar();
        initViews();
        //将该界面加入Activity栈管理
		ActivityManager.getInstance().pushOneActivity(this);
    }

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

	private void initSystemBar() {
    	mTintManager = new SystemBarTintManager(this);
    	mTintManager.setStatusBarTintEnabled(true);
		mTintManager.setStatusBarTintColor(getResources().getColor(R.color.second_colorPrimary));
    }

    private void initViews() {
    	mToolbar = (Toolbar)findViewById(R.id.toolbar);
    	mToolbarBack = findViewById(R.id.toolbar_left_view);
    	mToolbarTitle = (TextView) findViewById(R.id.title);
    	mChildSexRG = (MaterialRadioGroup) findViewById(R.id.child_sex_radiogroup);
    	setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        mToolbarBack.setOnClickListener(this);
        mToolbarTitle.setText(R.string.child_sex_select_title);
        mChildSexRG.setOnCheckedChangeListener(this);

		// Any stored sex other than SEX_BOY pre-checks girl, so a record marked SEX_GIRL or with
		// an unknown value both show girl.
		if(mStartMode == 2 && mBabyInfo != null) {
			if(mBabyInfo.getSex() == BabyInfo.SEX_BOY){
				mChildSexRG.check(R.id.boy);
			} else{
				mChildSexRG.check(R.id.girl);
			}
		}
    }

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.toolbar_left_view) {
			if(mStartMode == 2) {
				// Only in mode 2 is the record handed back; in other modes closing sets no result.
				Intent intent = new Intent();
				intent.putExtra(AppUtils.WATCH_INFO_KEY, mBabyInfo);
				setResult(RESULT_OK, intent);
			}
			// Closes through the same manager that onCreate pushed onto, so its stack matches the
			// open pages.
			ActivityManager.getInstance().popOneActivity(this);
		}
	}

	@Override
	public void onCheckedChanged(MaterialRadioGroup group, int checkedId, boolean isChecked) {
		// Any checked id other than the boy button is stored as SEX_GIRL.
		mBabyInfo.setSex(checkedId == R.id.boy ? BabyInfo.SEX_BOY : BabyInfo.SEX_GIRL);
		// Outside edit mode the last choice moves on to the weight page 500 ms later. In mode 2
		// the choice is only returned when back is pressed.
		if(mStartMode != 2) {
			// Dropping a pending message restarts the wait, so tapping boy and then girl within
			// 500 ms opens the weight page once, with girl.
			mHandler.removeMessages(SAVE_INFORMATION);
			mHandler.sendEmptyMessageDelayed(SAVE_INFORMATION, 500);
		}
	}
}
