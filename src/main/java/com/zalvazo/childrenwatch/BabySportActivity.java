/*
 * Shows a child's daily step counts for the last two weeks as a bar chart. It also shows the
 * selected day's steps, its rank with a % sign and a medal icon. onCreate reads the BabyInfo extra
 * and builds the views and the chart, and each onResume asks AppServerManager for steps. A
 * successful reply is stored in mSportsList, padded by checkValues to one entry per day with the
 * newest first, then plotted oldest to newest by updateChartValues. The bar selection listener
 * finds a bar's list entry by reversing its index, so it relies on mSportsList staying newest
 * first.
 */
package com.zalvazo.childrenwatch;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.de.hdodenhof.circleimageview.CircleImageView;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.zalvazo.childrenwatch.bitmapCache.ImageCacheLoader;
import com.zalvazo.childrenwatch.net.AppServerManager;
import com.zalvazo.childrenwatch.net.BabyInfo;
import com.zalvazo.childrenwatch.net.Sports;
import com.zalvazo.childrenwatch.net.SportsList;
import com.zalvazo.childrenwatch.utils.AppUtils;
import com.zalvazo.childrenwatch.utils.StringUtils;
import com.zalvazo.childrenwatch.utils.TimeUtils;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class BabySportActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Pattern for the month-day labels on the x axis; TimeFormatBase is the pattern dates are
     * compared in, sent to the server in and converted from.
     */
    private static final String TimeFormatDisplay = "MM月dd日";
    private static final String TimeFormatBase = "yyyy-MM-dd";

    private SystemBarTintManager mTintManager;

    private Toolbar mToolbar;
    private ImageView mToolbarTitle;
    private TextView mToolbarBack;

    private CircleImageView mUserHeadIcon;
    private TextView mTvTotalStep;
    private TextView mTvRank;
    private BarChart mStepsChart;
    private ProgressWheel mLoadPb;
    private TextView mTvTime;

    /**
     * Child whose steps are shown; when the extra is absent no request is made and the head icon
     * is not set from code.
     */
    private BabyInfo mWatchInfo;
    /**
     * Last successful server reply, holding the newest day at index 0 after checkValues; the
     * selection listener and updateChartValues both read it, so it must be assigned before either
     * runs.
     */
    private SportsList mSportsList;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.baby_sport_layout);
        mWatchInfo = (BabyInfo) getIntent().getSerializableExtra(AppUtils.WATCH_INFO_KEY);
        initSystemBar();
        initViews();
        initChart();
        initDatas();
    }

    @Override protected void onResume() {
        super.onResume();
        // Requesting here rather than in onCreate reloads the chart every time the screen comes
        // back to the foreground.
        getBabySteps();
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
        mToolbarTitle = (ImageView) findViewById(R.id.title);
        mToolbarBack = (TextView) findViewById(R.id.toolbar_left_view);
        mUserHeadIcon = (CircleImageView) findViewById(R.id.drawer_user_headericon);
        mTvTotalStep = (TextView) findViewById(R.id.tv_total_steps);
        mTvRank = (TextView) findViewById(R.id.tv_rank);
        mStepsChart = (BarChart) findViewById(R.id.step_bar_chart);
        mLoadPb = (ProgressWheel) findViewById(R.id.load_progressbar);
        mTvTime = (TextView) findViewById(R.id.tv_time);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        mToolbarBack.setOnClickListener(this);
    }

    @Override public void onClick(View view) {
        if (view.getId() == R.id.toolbar_left_view) {
            finish();
        }
    }

    /**
     * Sets up the chart once; data comes later from updateChartValues, and until then the no-data
     * text is drawn with the info paint. Legend, grid background, both Y axes, Y scaling, pinch
     * zoom and double-tap zoom are all off, leaving only bars and date labels at the bottom.
     */
    private void initChart() {

        mStepsChart.setNoDataText(getResources().getText(R.string.baby_sport_today_steps_no_datas).toString());
        mStepsChart.getPaint(BarChart.PAINT_INFO).setColor(0xFFEDEDED);
        mStepsChart.getPaint(BarChart.PAINT_INFO).setTextSize(30);
        mStepsChart.setDescription("");
        mStepsChart.getLegend().setEnabled(false);
        mStepsChart.setDrawGridBackground(false);
        mStepsChart.setScaleYEnabled(false);
        mStepsChart.setDoubleTapToZoomEnabled(false);
        mStepsChart.setPinchZoom(false);
        mStepsChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
                // A bar value of 1 is shown as 0 because checkValues stores zero-step days as 1.
                int currentSteps = (int) e.getVal();
                mTvTotalStep.setText(currentSteps == 1 ? currentSteps - 1 + "" : currentSteps + "");
                // Chart x indices run oldest to newest while the list runs newest first, so the
                // entry is size - xIndex - 1; with 14 days, xIndex 13 (the rightmost bar) reads
                // list entry 0.
                mTvRank.setText(
                        String.format(getResources().getString(R.string.baby_sport_today_steps_rank),
                                mSportsList.getSports().get(mSportsList.getSports().size() - e.getXIndex() - 1).getRank() + "%"));
                // Only the rightmost bar gets the today tip; any other bar shows its month-day
                // label between the prefix and suffix strings.
                if (mStepsChart.getData().getXVals().size() == e.getXIndex() + 1) {
                    mTvTime.setText(R.string.baby_sport_today_steps_tip);
                } else {
                    mTvTime.setText(getResources().getString(R.string.baby_sport_time_steps_prefix)
                            + mStepsChart.getData().getXVals().get(e.getXIndex())
                            + getResources().getString(R.string.baby_sport_time_steps_suffix));
                }
                // Medal by rank: 80 or more picks icon_baby_jin, at least 50 but under 80 picks
                // icon_baby_yin, anything lower picks icon_baby_tong; a rank of 65 gives
                // icon_baby_yin.
                if (mSportsList.getSports().get(mSportsList.getSports().size() - e.getXIndex() - 1).getRank() >= 80) {
                    mToolbarTitle.setImageResource(R.drawable.icon_baby_jin);
                } else if (mSportsList.getSports().get(mSportsList.getSports().size() - e.getXIndex() - 1).getRank() >= 50) {
                    mToolbarTitle.setImageResource(R.drawable.icon_baby_yin);
                } else {
                    mToolbarTitle.setImageResource(R.drawable.icon_baby_tong);
                }
            }

            @Override public void onNothingSelected() {

            }
        });
        XAxis xAxis = mStepsChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(false);
        xAxis.setSpaceBetweenLabels(0);
        xAxis.setAvoidFirstLastClipping(false);
        YAxis leftAxis = mStepsChart.getAxisLeft();
        leftAxis.setEnabled(false);
        leftAxis.setDrawAxisLine(false);
        YAxis rightAxis = mStepsChart.getAxisRight();
        rightAxis.setDrawGridLines(false);
        rightAxis.setDrawAxisLine(false);
        rightAxis.setEnabled(false);
    }

    /**
     * Fills what needs no server data. The head icon loads from its URL at 300 by 300 without
     * fade-in, or falls back to a boy or girl drawable when the URL is empty. The rank shows 0%
     * until steps arrive.
     */
    private void initDatas() {
        if (mWatchInfo != null) {
            int headiconResid = mWatchInfo.getSex() == BabyInfo.SEX_BOY ? R.drawable.icon_baby_boy : R.drawable.icon_baby_girl;
            if (!StringUtils.isEmpty(mWatchInfo.getHeadIcon())) {
                ImageCacheLoader.getInstance(this).setImageFadeIn(false);
                ImageCacheLoader.getInstance(this)
                        .loadImage(mWatchInfo.getHeadIcon(), mUserHeadIcon, 300, 300);
            } else {
                mUserHeadIcon.setImageResource(headiconResid);
            }
        }
        mTvRank.setText(String.format(getResources().getString(R.string.baby_sport_today_steps_rank), 0 + "%"));
    }

    /**
     * Normalises the list in place to a newest-first run of dayCount days. Position i must hold
     * the date TimeUtils.getLastDays gives for offset i; any position that does not gets a
     * placeholder with 1 step and rank 0 inserted there. Insertion shifts later entries down, so
     * the next position is checked against the same server entry: dates for offsets 0 and 2 become
     * offset 0, placeholder 1, offset 2. Real entries with 0 steps are raised to 1.
     */
    private void checkValues(SportsList sportsList) {
        int dayCount = 14;
        String[] lastDays = new String[dayCount];
        for (int index = 0; index < dayCount; index++) {
            lastDays[index] = TimeUtils.getLastDays(index, TimeFormatBase);
        }
        for (int index = 0; index < dayCount; index++) {
            if (!sportsList.getSports().isEmpty() && sportsList.getSports().size() > index
                    && (sportsList.getSports().get(index).getTime().equals(lastDays[index]))) {
                if (sportsList.getSports().get(index) != null && sportsList.getSports().get(index).getSteps() == 0) {
                    sportsList.getSports().get(index).setSteps(1);
                }
            } else {
                Sports sport = new Sports();
                sport.setTime(lastDays[index]);
                sport.setSteps(1);
                sport.setRank(0);
                sportsList.getSports().add(index, sport);
            }
        }
    }

    /**
     * Builds the x labels and bar entries from the padded list in reverse, so bar 0 is the oldest
     * day and the last bar is list entry 0. It then highlights that last bar and fills the step,
     * rank and medal views from entry 0. Those reads go through mSportsList, so the caller must
     * have stored the same list there first.
     */
    private void updateChartValues(SportsList sportsList) {
        ArrayList<String> xVals = new ArrayList<String>();
        checkValues(sportsList);
        int dataSize = sportsList.getSports().size();
        for (int index = 0; index < dataSize; index++) {
            xVals.add(TimeUtils.convertTimeFormat(sportsList.getSports().get(dataSize - index - 1).getTime(), TimeFormatBase, TimeFormatDisplay));
        }
        ArrayList<BarEntry> yVals1 = new ArrayList<BarEntry>();
        for (int index = 0; index < dataSize; index++) {
            yVals1.add(new BarEntry(sportsList.getSports().get(dataSize - index - 1).getSteps(), index));
        }
        BarDataSet stepDataSet = new BarDataSet(yVals1, "Step");
        ArrayList<BarDataSet> dataSets = new ArrayList<BarDataSet>();
        stepDataSet.setDrawValues(false);
        stepDataSet.setBarSpacePercent(50);
        stepDataSet.setHighLightColor(Color.WHITE);
        // Integer.MAX_VALUE as an ARGB colour is 0x7FFFFFFF, white at about half alpha; the
        // highlighted bar is drawn in opaque white.
        stepDataSet.setColor(Integer.MAX_VALUE);
        stepDataSet.setHighLightAlpha(255);
        dataSets.add(stepDataSet);
        BarData data = new BarData(xVals, dataSets);
        mStepsChart.setData(data);
        // Bars grow upward over 1500 ms.
        mStepsChart.animateY(1500);
        // Selects the newest day, at x index size - 1 in data set 0.
        mStepsChart.highlightValue(yVals1.size() - 1, 0);
        int currentSteps = (int) yVals1.get(yVals1.size() - 1).getVal();
        mTvTotalStep.setText(currentSteps == 1 ? currentSteps - 1 + "" : currentSteps + "");
        mTvRank.setText(
                String.format(getResources().getString(R.string.baby_sport_today_steps_rank), mSportsList.getSports().get(0).getRank() + "%"));
        if (mSportsList.getSports().get(0).getRank() >= 80) {
            mToolbarTitle.setImageResource(R.drawable.icon_baby_jin);
        } else if (mSportsList.getSports().get(0).getRank() >= 50) {
            mToolbarTitle.setImageResource(R.drawable.icon_baby_yin);
        } else {
            mToolbarTitle.setImageResource(R.drawable.icon_baby_tong);
        }
    }

    /**
     * Requests steps for the watch with the child's serial number, using date bounds from
     * getLastDays offsets 14 and 0 in TimeFormatBase. Both callbacks hide the progress wheel.
     */
    private void getBabySteps() {
        AppServerManager appServerManager = AppServerManager.getInstance((AppApplication) getApplication());
        if (mWatchInfo != null) {
            appServerManager.getBabySteps(new AppServerManager.PostDataCallback() {
                @Override public void PostDataSucc(Object datas) {
                    // Progress is hidden on both outcomes. A null list leaves the chart and the
                    // list its bars index unchanged.
                    mLoadPb.setVisibility(View.INVISIBLE);
                    if (datas != null) {
                        mSportsList = (SportsList) datas;
                        updateChartValues(mSportsList);
                    }
                }

                @Override public void PostDataError(Object result) {
                    mLoadPb.setVisibility(View.INVISIBLE);
                }
            }, mWatchInfo.getSn(), TimeUtils.getLastDays(14, TimeFormatBase), TimeUtils.getLastDays(0, TimeFormatBase), true);
        }
    }
}
