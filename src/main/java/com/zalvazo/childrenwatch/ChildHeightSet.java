/*
 * Lets the user set a child's height by scrolling a tall ruler image vertically, and shows the
 * chosen value with two decimals. onCreate reads the BabyInfo and the start mode from the
 * launching intent and builds the toolbar. It then calls initScrollView with the stored height in
 * edit mode (2), or with 1.6 otherwise. Two one-shot layout listeners pad the image and scroll to
 * that starting value, and an overscroll callback turns each scroll offset back into a height. In
 * edit mode the back button returns the edited BabyInfo as the result; otherwise the toolbar
 * action button passes it on to ChildBirthDateSet.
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
import com.zalvazo.childrenwatch.view.MyVerticalScrollView;
import com.zalvazo.childrenwatch.view.OverScrolledBack;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.umeng.analytics.MobclickAgent;

import java.math.BigDecimal;
import java.util.Locale;

/**
 * 宝贝身高设置
 *
 */
public class ChildHeightSet extends AppCompatActivity implements View.OnClickListener{
    /**
     * Request code a caller can use to start this screen for a result; nothing in this class reads
     * it.
     */
    public static final int BABY_HEIGHT_EDIT_REQUEST_CODE = 300;
    //0注册进入 1手表出入 2编辑宝贝信息
    public static final String START_MODE = "start_mode";

    private SystemBarTintManager mTintManager;

    private Toolbar mToolbar;
    private TextView mToolbarTitle;
    private TextView mToolbarBack;
    private Button mToolbarActionButton;
    private ImageView mBabyHeadicon;
    private MyVerticalScrollView mHeightScrollView;
    private TextView mHeightValue;

    private BabyInfo mBabyInfo;
    /**
     * Set once in onCreate, defaulting to 1 when the extra is absent; only 2 changes behaviour:
     * the stored height is restored, the action button is not made visible, and back returns a
     * result.
     */
    private int mStartMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.child_height_set_layout);

        // Both click handlers write the height into this object, so they need the extra to be
        // present; the head icon and the initial height check it for null.
        mBabyInfo = (BabyInfo)getIntent().getSerializableExtra(AppUtils.WATCH_INFO_KEY);
        mStartMode = getIntent().getIntExtra(START_MODE,1);

        initSystemBar();
        initViews();

        // The stored height is used only when editing; any other mode starts at 1.6, which the
        // scroll code turns into a pixel offset.
        if(mStartMode == 2 && mBabyInfo != null)
            initScrollView(mBabyInfo.getHeight());
        else
            initScrollView(1.6f);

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

    private void initSystemBar()
    {
        mTintManager = new SystemBarTintManager(this);
        mTintManager.setStatusBarTintEnabled(true);
        mTintManager.setStatusBarTintColor(getResources().getColor(R.color.second_colorPrimary));
    }

    private void initViews()
    {
        mToolbar = (Toolbar)findViewById(R.id.toolbar);
        mToolbarTitle = (TextView)findViewById(R.id.title);
        mToolbarActionButton = (Button)findViewById(R.id.toolbar_right_action);
        mBabyHeadicon = (ImageView)findViewById(R.id.child_headicon);
        mHeightScrollView = (MyVerticalScrollView)findViewById(R.id.child_height_scrollview);
        mHeightValue = (TextView)findViewById(R.id.child_height_value_tv);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        mToolbarBack = (TextView)findViewById(R.id.toolbar_left_view);
        mToolbarBack.setOnClickListener(this);
        // The action button leads to the next setup step, so it is made visible only outside edit
        // mode; its listener is attached in every mode.
        if(mStartMode != 2)
            mToolbarActionButton.setVisibility(View.VISIBLE);

        mToolbarActionButton.setOnClickListener(this);
        mToolbarTitle.setText(R.string.child_height_title);
        if(mBabyInfo!= null)
        {
            int defhead = 0;
            if(mBabyInfo.getSex() == BabyInfo.SEX_BOY)
                defhead = R.drawable.icon_baby_boy;
            else
                defhead = R.drawable.icon_baby_girl;
            mBabyHeadicon.setBackgroundResource(defhead);
        }
    }
    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.toolbar_left_view)
        {
            // The displayed text is parsed back into the height. It is either the float written
            // with plain concatenation or text formatted with Locale.US, so Float.valueOf can read
            // it.
            if(mStartMode == 2)
            {
                mBabyInfo.setHeight(Float.valueOf(mHeightValue.getText().toString()));
                Intent intent = new Intent();
                intent.putExtra(AppUtils.WATCH_INFO_KEY, mBabyInfo);
                setResult(RESULT_OK,intent);
            }
            ActivityManager.getInstance().popOneActivity(this);
        }else if(v.getId() == R.id.toolbar_right_action){
            mBabyInfo.setHeight(Float.valueOf(mHeightValue.getText().toString()));

            Intent intent = new Intent(this,ChildBirthDateSet.class);
            Bundle b = new Bundle();
            b.putSerializable(AppUtils.WATCH_INFO_KEY, mBabyInfo);
            // The add mode from this screen's own intent is forwarded unchanged, defaulting to 1,
            // for the screens that follow.
            b.putInt("watch_add_mode",getIntent().getIntExtra("watch_add_mode", 1));
            intent.putExtras(b);
            startActivity(intent);
        }
    }

    /**
     * 滚动的控件为imageview
     * @param index
     */
    private void initScrollView(final float index){
        // A one-element array lets the image listener, which learns the image height, hand the
        // pixel-to-step scale to the overscroll callback, since a captured local must be final.
        final float[] scaleValue = new float[1];
        final ImageView childHeightImageView = (ImageView)findViewById(R.id.child_height_bg);
        // The starting value is shown at once, but the scroll position can only follow after the
        // first layout, when the heights are known.
        mHeightValue.setText(""+index);
        ViewTreeObserver vto2 = childHeightImageView.getViewTreeObserver();
        vto2.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on its first call, so the scroll is set only once;
                // below Jelly Bean only the older method name exists.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    childHeightImageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    childHeightImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                // Spreads 160 steps of 0.01 over the image's pixel height; an 800 px image gives
                // 0.2 steps per pixel.
                scaleValue[0] = (float)160 / childHeightImageView.getHeight();
                float scrollIndex = index;
                //此控件的最小数值约为0.75
                if(scrollIndex < 0.75f)
                    scrollIndex = 0.75f;

                // The view's top and bottom are saved, set to 0 for the scrollTo call, and then
                // put back, so the offset is applied while the view reports a height of zero.
                int top = mHeightScrollView.getTop();
                int bottom = mHeightScrollView.getBottom();
                mHeightScrollView.setTop(0);
                mHeightScrollView.setBottom(0);
                // This is the inverse of the overscroll formula: offset = (160 - (h - 0.75) * 100)
                // * imageHeight / 160. With h = 1.6 and an 800 px image this gives (160 - 85) * 5
                // = 375 px; values below 0.75 were clamped first.
                mHeightScrollView.scrollTo(0, (int)(( 160 - (scrollIndex - 0.75f) * 100) * (childHeightImageView.getHeight()/(float)160)));
                mHeightScrollView.setTop(top);
                mHeightScrollView.setBottom(bottom);
            }
        });
        mHeightScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    mHeightScrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    mHeightScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) childHeightImageView.getLayoutParams();
                // A margin of half the viewport height above and below the image lets either end
                // of the ruler scroll to the middle of the viewport.
                params.topMargin = mHeightScrollView.getHeight() / 2;
                params.bottomMargin = mHeightScrollView.getHeight() / 2;
                childHeightImageView.setLayoutParams(params);
            }
        });
        mHeightScrollView.setOverScrolled(new OverScrolledBack() {
            @Override
            public void onOverScrolled(int scrollY) {
                // Converts the offset back to steps, rounding half up: scrollY 375 with scale 0.2
                // gives 75 steps, so the text reads 0.75 + 85/100 = 1.60. Offset 0 reads 2.35, and
                // 160 steps reads 0.75.
                int index = new BigDecimal(scrollY * scaleValue[0]).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
                // Locale.US keeps the decimal separator a dot, which Float.valueOf in onClick
                // needs.
                mHeightValue.setText(String.format(Locale.US, "%.2f", 0.75 + (float)(160 - index )/ (float)100));
            }
        });
    }
}
