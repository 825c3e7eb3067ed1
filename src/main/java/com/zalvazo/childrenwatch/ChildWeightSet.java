/*
 * Shows a horizontal ruler that the user scrolls to pick the child's weight as a whole number,
 * shown in a text view and written into the BabyInfo from the intent. The start value is the
 * stored weight in mode 2, and 25 otherwise. initScrollView adds two layout listeners that each
 * run once. One pads the ruler image by half the scroll view's width on each side. The other works
 * out the value per pixel and scrolls to the start value. The scroll callback turns the offset
 * back into a value with that ratio. The toolbar back returns the record in mode 2. The right
 * action saves the weight and opens ChildHeightSet, forwarding "watch_add_mode".
 */
package com.zalvazo.childrenwatch;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvazo.childrenwatch.net.BabyInfo;
import com.zalvazo.childrenwatch.utils.AppUtils;
import com.zalvazo.childrenwatch.view.MyHorizontalScrollView;
import com.zalvazo.childrenwatch.view.OverScrolledBack;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.umeng.analytics.MobclickAgent;

import java.math.BigDecimal;

public class ChildWeightSet extends AppCompatActivity implements View.OnClickListener{
	public static final int BABY_WEIGHT_EDIT_REQUEST_CODE = 400;

	public static final String START_MODE = "start_mode";
    //toolbar
	private Toolbar mToolbar;
	/**
	 * mWeightValue is set only to integer strings in this class, and both exit paths in onClick
	 * parse it with Float.valueOf.
	 */
	private TextView mToolbarTitle, mToolbarBack, mWeightValue;
	private Button mToolbarActionButton;
	private SystemBarTintManager mTintManager;
	
	private MyHorizontalScrollView mWeightScrollView;
	private ImageView mBabyHeadicon;

	private int mStartMode;

	private BabyInfo mBabyInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.child_weight_set_layout);
        mBabyInfo = (BabyInfo) getIntent().getSerializableExtra(AppUtils.WATCH_INFO_KEY);
		mStartMode = getIntent().getIntExtra(START_MODE, 1);
        initSystemBar();
        initViews();
		// The cast truncates the stored weight, so 31.8 starts the ruler at 31; without mode 2 or
		// a record it starts at 25.
		if(mStartMode == 2 && mBabyInfo != null) {
			initScrollView((int)mBabyInfo.getWeight());
		} else {
			initScrollView(25);
		}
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
    	mToolbarTitle = (TextView) findViewById(R.id.title);
    	mToolbarActionButton = (Button)findViewById(R.id.toolbar_right_action);
    	mBabyHeadicon = (ImageView) findViewById(R.id.child_headicon);
    	mWeightScrollView = (MyHorizontalScrollView) findViewById(R.id.child_weight_scrollview);
    	mWeightValue = (TextView) findViewById(R.id.child_weight_value_tv);
    	setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        mToolbarBack = (TextView) findViewById(R.id.toolbar_left_view);
        mToolbarBack.setOnClickListener(this);
        // The right action button is made visible here only outside mode 2; in mode 2 the weight
        // is saved through the back button.
        if(mStartMode != 2) {
			mToolbarActionButton.setVisibility(View.VISIBLE);
		}
        mToolbarActionButton.setOnClickListener(this);
        mToolbarTitle.setText(R.string.child_weight_select_title);
        // Any sex other than SEX_BOY gets the girl icon; with no record the layout's own
        // background stays.
        if(mBabyInfo != null) {
			int headIcon = mBabyInfo.getSex() == BabyInfo.SEX_BOY ? R.drawable.icon_baby_boy : R.drawable.icon_baby_girl;
			mBabyHeadicon.setBackgroundResource(headIcon);
		}
    }

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.toolbar_left_view) {
			if(mStartMode == 2) {
				// Parses the displayed whole number, for example "31" becomes 31.0f, before the
				// record is returned.
				mBabyInfo.setWeight(Float.valueOf(mWeightValue.getText().toString()));
				Intent intent = new Intent();
				intent.putExtra(AppUtils.WATCH_INFO_KEY, mBabyInfo);
				setResult(RESULT_OK, intent);
			}
			ActivityManager.getInstance().popOneActivity(this);
		} else if(v.getId() == R.id.toolbar_right_action) {
			// Weight is written before bundling so ChildHeightSet receives the updated record.
			mBabyInfo.setWeight(Float.valueOf(mWeightValue.getText().toString()));
			Intent intent = new Intent(this, ChildHeightSet.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable(AppUtils.WATCH_INFO_KEY, mBabyInfo);
			bundle.putInt("watch_add_mode",getIntent().getIntExtra("watch_add_mode", 1));
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	/**
	 * 初始化游标尺滑动条
	 * @param currentWeight
	 */
	private void initScrollView(final int currentWeight) {
		// The ruler image; its measured width sets the pixel-to-value scale.
		final ImageView childWeightImageView = (ImageView) findViewById(R.id.child_weight_bg);
		// Shows the start value before any scrolling has happened.
		mWeightValue.setText(""+currentWeight);

		//游标尺宽度换算成实际重量比
		final float[] scaleValue = new float[1];

		//游标尺适配到屏幕最小宽度
		ViewTreeObserver vto2 = childWeightImageView.getViewTreeObserver();
		// The listener removes itself first, so it runs once, after the image has a real width
		// (getWidth is 0 before layout).
		vto2.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					childWeightImageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				} else {
					childWeightImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}

				// Value per pixel is 190 divided by the image width; a 950 px image gives 0.2.
				scaleValue[0] = (190 - 0) / (float) (childWeightImageView.getWidth());
				int scrollIndex = currentWeight;
				if(scrollIndex < 5) {
					scrollIndex = 5;
				}

				//为了适配滑动条在滑动屏幕初始位置，需要先设置显示在(0,0)位置判断神奇的getLeft()属性再滑动到到初始位置
				int scrollViewRight =  mWeightScrollView.getRight();
				int scrollViewLeft =  mWeightScrollView.getLeft();
				mWeightScrollView.setRight(0);
				mWeightScrollView.setLeft(0);
				// Pixels = (weight − 5) × width / 190; weight 25 on a 950 px image scrolls to 20 ×
				// 5 = 100 px, and the callback maps 100 × 0.2 + 5 back to 25.
				mWeightScrollView.scrollTo((int) ((currentWeight - 5) * (childWeightImageView.getWidth() / (float) (190 - 0))), 0);
				mWeightScrollView.setRight(scrollViewRight);
				mWeightScrollView.setLeft(scrollViewLeft);

			}
		});

		 //游标尺滑动条适配到屏幕宽度
		mWeightScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					mWeightScrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				} else {
					mWeightScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
				// Half-width margins on both sides let each end of the ruler reach the middle of
				// the scroll view.
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)childWeightImageView.getLayoutParams();
				layoutParams.leftMargin=mWeightScrollView.getWidth()/2;
				layoutParams.rightMargin=mWeightScrollView.getWidth()/2;
				childWeightImageView.setLayoutParams(layoutParams);
			}
		});

		//游标尺滑动监听
		mWeightScrollView.setOverScrolled(new OverScrolledBack() {
			@Override
			public void onOverScrolled(int scrollX) {
				// The offset times the ratio is rounded half up, then 5 is added: scrollX 103 ×
				// 0.2 = 20.6 rounds to 21 and shows 26.
				BigDecimal decimal = new BigDecimal(scrollX * scaleValue[0]);
	            int value =  decimal.setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
				mWeightValue.setText(""+(value + 5));
	        }
		});

	}

}
