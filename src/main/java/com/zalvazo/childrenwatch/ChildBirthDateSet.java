/*
 * Lets the user pick a child's birth year on a horizontal ruler and writes it into the BabyInfo
 * passed in the intent. START_MODE decides the flow. In mode 2 (editing) the ruler starts at the
 * stored year, and the toolbar back button returns the updated BabyInfo as the result. In any
 * other mode it starts at 2008, and the visible right action stores the year and opens
 * ChildRoleSet. initScrollView converts between scroll offset and year, taking the ruler image's
 * width to span 90 years from 1935.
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

public class ChildBirthDateSet extends AppCompatActivity implements View.OnClickListener {

    /**
     * Intent extra key for the start mode; the value 2 selects editing, and a missing extra counts
     * as 1.
     */
    public static final String START_MODE = "start_mode";
    public static final int BABY_BORN_DATE_EDIT_REQUEST_CODE = 200;

    private SystemBarTintManager mTintManager;

    private Toolbar mToolbar;
    private TextView mToolbarTitle;
    private TextView mToolbarBack;
    private Button mToolbarActionButton;

    private ImageView mBabyHeadicon;

    private MyHorizontalScrollView mWeightScrollView;
    private TextView mBirthDateValue;

    private BabyInfo mBabyInfo;
    private int mStartMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.child_birthdate_set_layout);
        mBabyInfo = (BabyInfo) getIntent().getSerializableExtra(AppUtils.WATCH_INFO_KEY);
        mStartMode = getIntent().getIntExtra(START_MODE, 1);
        initSystemBar();
        initViews();
        if (mStartMode != 2) {
            initScrollView(2008);    //滚动显示
        } else {
            // The stored born date must be a plain integer year string, as onClick writes it; any
            // other text makes Integer.valueOf throw NumberFormatException.
            initScrollView(Integer.valueOf(mBabyInfo.getBornDate()));    //滚动显示
        }
        // Registered with ActivityManager here and removed again through popOneActivity in
        // onClick.
        ActivityManager.getInstance().pushOneActivity(this);
    }

    @Override protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override public void onBackPressed() {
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
        mToolbarActionButton = (Button) findViewById(R.id.toolbar_right_action);
        mBabyHeadicon = (ImageView) findViewById(R.id.child_headicon);
        mWeightScrollView = (MyHorizontalScrollView) findViewById(R.id.child_weight_scrollview);
        mBirthDateValue = (TextView) findViewById(R.id.child_birth_date_value_tv);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        mToolbarBack = (TextView) findViewById(R.id.toolbar_left_view);
        mToolbarBack.setOnClickListener(this);
        // The next-step button is made visible in every mode except editing.
        if (mStartMode != 2) {
            mToolbarActionButton.setVisibility(View.VISIBLE);
        }
        mToolbarActionButton.setOnClickListener(this);
        mToolbarTitle.setText(R.string.child_birth_date_title);
        if (mBabyInfo != null) {
            int headiconResid = mBabyInfo.getSex() == BabyInfo.SEX_BOY ? R.drawable.icon_baby_boy : R.drawable.icon_baby_girl;
            mBabyHeadicon.setBackgroundResource(headiconResid);
        }
    }

    /**
     * Toolbar back sets RESULT_OK with the edited BabyInfo only in mode 2; the system back key
     * goes through onBackPressed and sets no result. The right action passes BabyInfo and the
     * caller's watch_add_mode extra (default 1) to ChildRoleSet and leaves this screen open.
     */
    @Override public void onClick(View view) {
        if (view.getId() == R.id.toolbar_left_view) {
            if (mStartMode == 2) {
                mBabyInfo.setBornDate(mBirthDateValue.getText().toString());
                Intent intent = new Intent();
                intent.putExtra(AppUtils.WATCH_INFO_KEY, mBabyInfo);
                setResult(RESULT_OK, intent);
            }
            ActivityManager.getInstance().popOneActivity(this);
        } else if (view.getId() == R.id.toolbar_right_action) {
            mBabyInfo.setBornDate(mBirthDateValue.getText().toString());
            Intent intent = new Intent(this, ChildRoleSet.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable(AppUtils.WATCH_INFO_KEY, mBabyInfo);
            bundle.putInt("watch_add_mode", getIntent().getIntExtra("watch_add_mode", 1));
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    /**
     * Shows index as the selected year, scrolls the ruler to it once the views are measured, and
     * keeps the label in step with later scrolling. scaleValue is a one-element array so the
     * listeners can share the years-per-pixel value set after layout.
     */
    private void initScrollView(final int index) {
        final float scaleValue[] = new float[1];
        final ImageView childWeightImageView = (ImageView) findViewById(R.id.child_weight_bg);
        mBirthDateValue.setText(index + "");
        ViewTreeObserver vto = childWeightImageView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Removed on its first call so the first scroll happens once, when the image width is
            // known; older API levels only have removeGlobalOnLayoutListener.
            @Override public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    childWeightImageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    childWeightImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                // Years per pixel, with the image width spanning 90 years; a width of 1800 px
                // gives 0.05.
                scaleValue[0] = 90.0f / childWeightImageView.getWidth();
                int indexValue = index;
                if (indexValue < 1935) {
                    indexValue = 1935;
                }
                int right = mWeightScrollView.getRight();
                int left = mWeightScrollView.getLeft();
                mWeightScrollView.setRight(0);
                mWeightScrollView.setLeft(0);
                // Pixels from the start of the ruler to the year: (2008 - 1935) * (1800 / 90) = 73
                // * 20 = 1460 for the 1800 px example.
                mWeightScrollView.scrollTo((int) ((index - 1935) * (childWeightImageView.getWidth() / 90.0f)), 0);
                mWeightScrollView.setRight(right);
                mWeightScrollView.setLeft(left);
            }
        });
        // Runs once after the scroll view's first layout to set the image's side margins from the
        // scroll view's width.
        mWeightScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    mWeightScrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    mWeightScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) childWeightImageView.getLayoutParams();
                //设置布局的左右间距为滚动视图宽度的一半，这样可以使MyHorizontalScrollView左右都能滑动
                params.leftMargin = mWeightScrollView.getWidth() / 2;
                params.rightMargin = mWeightScrollView.getWidth() / 2;
                childWeightImageView.setLayoutParams(params);
            }
        });
        //设置回滚监听器
        mWeightScrollView.setOverScrolled(new OverScrolledBack() {
            @Override public void onOverScrolled(int position) {
                // Reverses the first scroll: position times years per pixel, rounded half up, plus
                // 1935, so position 1460 at 0.05 gives 73 and shows 2008. Until the image layout
                // listener has run, scaleValue[0] is 0 and every position maps to 1935.
                int index = new BigDecimal(position * scaleValue[0]).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
                mBirthDateValue.setText((index + 1935) + "");
            }
        });
    }
}
