/*
 * Binds reminder entries to swipeable rows showing the description, a type icon, a schedule text
 * built from the repeat mode and time, and a voice icon when audio is present. Rows are recycled
 * through a ViewHolder kept in the view tag. A tap on the voice icon reports code 0 through
 * IChatViewClick. A tap on the row body opens RemindActivity with the reminder and baby info. The
 * delete button behind the right-edge drag reports code 0 through ISwipeViewClick. Row 0 can be
 * hidden through hideFirstItem.
 */
package com.zalvazo.childrenwatch.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.zalvazo.childrenwatch.R;
import com.zalvazo.childrenwatch.RemindActivity;
import com.zalvazo.childrenwatch.common.RemindRepeatMode;
import com.zalvazo.childrenwatch.net.BabyInfo;
import com.zalvazo.childrenwatch.net.RemindData;
import com.zalvazo.childrenwatch.net.WatchInfo;
import com.zalvazo.childrenwatch.utils.AppUtils;
import com.zalvazo.childrenwatch.utils.StringUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class RemindsListAdapter extends BaseAdapter {

    /**
     * Held by reference. getCount, getItem and the row and delete clicks read it live.
     */
    private List<RemindData> mReminds;
    private BabyInfo mBabyInfo;
    private Context mContext;
    private ISwipeViewClick mISwipeViewClick;
    private boolean hideFirstItme = false;
    /**
     * Receives voice icon taps; while it is null those taps do nothing.
     */
    private IChatViewClick mChatViewClick;
    /**
     * Checked by isAdminUser before a row tap opens the editor.
     */
    private WatchInfo mWatchInfo;

    public RemindsListAdapter(Context mContext, List<RemindData> reminds, BabyInfo babyInfo, WatchInfo info) {
        this.mContext = mContext;
        this.mBabyInfo = babyInfo;
        this.mWatchInfo = info;
        this.mReminds = reminds;
    }

    public void setISwipeViewClick(ISwipeViewClick click) {
        mISwipeViewClick = click;
    }
    
    public void setIChatViewClick(IChatViewClick viewlisten){
        mChatViewClick = viewlisten;
    }

    @Override
    public int getCount() {
        return mReminds.size();
    }

    @Override
    public Object getItem(int position) {
        return mReminds.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // A recycled row brings its ViewHolder in the tag, so the lookups and drag setup run once
        // per inflated row.
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.reminds_item_layout, null);
            holder.mName = ((TextView) convertView.findViewById(R.id.security_zones_name));
            holder.mRemindTime = (TextView) convertView.findViewById(R.id.tv_remind_time);
            holder.mItemInfoLayout = convertView.findViewById(R.id.item_info_layout);
            holder.mSwipeLayout = (SwipeLayout) convertView.findViewById(R.id.security_zone_swipelayout);
            holder.mDeleteButton = (Button) convertView.findViewById(R.id.delete);
            holder.mRemindType = (ImageView) convertView.findViewById(R.id.remind_type_imageview);
            holder.mAudioView = (ImageView) convertView.findViewById(R.id.iv_voice);

            holder.mSwipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
            holder.mSwipeLayout.addDrag(SwipeLayout.DragEdge.Right, convertView.findViewById(R.id.bottom_wrapper));
            convertView.setTag(holder);
        }
        final RemindData remindInfo = mReminds.get(position);
        holder.mName.setText(remindInfo.getDes());
        holder.mRemindTime.setText(getRemindDate(remindInfo));
        holder.mRemindType.setImageResource(getRemindTypeImageRes(remindInfo));
        // Visibility is set both ways on every bind, because a recycled row may carry the previous
        // reminder's state.
        if (StringUtils.isEmpty(remindInfo.getAudio())) {
            holder.mAudioView.setVisibility(View.GONE);
        } else {
            holder.mAudioView.setVisibility(View.VISIBLE);
        }
        // This passes the reminder captured at bind time together with the icon view. The row and
        // delete clicks instead read the list again at click time.
        holder.mAudioView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (mChatViewClick != null) {
                    
                    mChatViewClick.OnChatViewClick(0, remindInfo, holder.mAudioView);
                }
            }
        });

        holder.mItemInfoLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The reminder is cast to Serializable for the bundle. A failed cast or activity
                // start is caught and only printed, so the tap then shows nothing.
                if (isAdminUser()) {
                    try {

                        Intent intent = new Intent(mContext, RemindActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable(AppUtils.REMIND_INFO_KEY, (Serializable) mReminds.get(position));
                        bundle.putSerializable(AppUtils.WATCH_INFO_KEY, mBabyInfo);
                        intent.putExtras(bundle);
                        mContext.startActivity(intent);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Closes the panel first, then reports code 0 with the reminder now at this position.
        holder.mDeleteButton.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                holder.mSwipeLayout.close();
                if (mISwipeViewClick != null) {
                    mISwipeViewClick.OnSwipeViewClick(0, mReminds.get(position));
                }
            }
        });

        // Row 0 is set GONE while the flag is true. Every other case restores VISIBLE, because the
        // recycled view may have been hidden as row 0.
        if (position == 0) {
            // 第一项不显示
            if (hideFirstItme) {
                convertView.setVisibility(View.GONE);
            } else {
                if (convertView.getVisibility() == View.GONE) {
                    convertView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // 其他项显示
            if (convertView.getVisibility() == View.GONE) {
                convertView.setVisibility(View.VISIBLE);
            }
        }

        return convertView;
    }

    /**
     * Holds the child views found once per inflated row, so rebinding needs no lookups.
     */
    private class ViewHolder {
        public TextView mName;
        public TextView mRemindTime;
        public ImageView mRemindType;
        public ImageView mAudioView;
        public SwipeLayout mSwipeLayout;
        public View mItemInfoLayout;
        public Button mDeleteButton;
    }

    /**
     * Returns the scale factor for sp units, for example 2.3 for density 2.0 at font scale 1.15.
     */
    public static float display(Context context) {
        return context.getResources().getDisplayMetrics().scaledDensity;
    }

    /**
     * Only stores the flag. Row 0 changes the next time it is bound.
     */
    public void hideFirstItem(boolean hide) {
        hideFirstItme = hide;
    }

    public boolean isFirstItemHide() {
        return hideFirstItme;
    }

    /**
     * Returns an empty string when no repeat mode is set. Otherwise the first line names the
     * repeat rule and the second line gives the time. Both are formatted from getTime as epoch
     * milliseconds in the default locale and time zone. For example, a weekly reminder at 14:05
     * yields 每 plus the short weekday, a newline, then the am/pm marker followed by 14:05 in
     * 24-hour form.
     */
    private String getRemindDate(RemindData date) {
        StringBuilder builder = new StringBuilder();
        if (date.getRepeatMode() == null)
            return "";
        if (date.getRepeatMode().getRepeatMode() == RemindRepeatMode.EVERY_DAY) {
            builder.append("每天");
        } else if (date.getRepeatMode().getRepeatMode() == RemindRepeatMode.EVERY_WEEK) {
            builder.append("每" + new SimpleDateFormat("E").format(new Date(date.getTime())));
        } else if (date.getRepeatMode().getRepeatMode() == RemindRepeatMode.EVERY_MONTH) {
            builder.append("每月" + new SimpleDateFormat("dd号").format(new Date(date.getTime())));
        } else if (date.getRepeatMode().getRepeatMode() == RemindRepeatMode.EVERY_YEAR) {
            builder.append("每年" + new SimpleDateFormat("MM月dd日").format(new Date(date.getTime())));
        } else {
            // Any other repeat mode is shown as a single date: two-digit year, month and day,
            // followed by the weekday.
            builder.append(new SimpleDateFormat("yy/MM/ddE").format(new Date(date.getTime())));
        }
        builder.append("\n");
        builder.append(new SimpleDateFormat("aHH:mm").format(new Date(date.getTime())));
        return builder.toString();
    }

    /**
     * Compares the mode text with the localized type names in order, and the first match picks the
     * icon. An empty mode or one matching none of the five names keeps the default icon.
     */
    private int getRemindTypeImageRes(RemindData date) {
        int resId = R.drawable.icon_baby_baowei;
        String mode = date.getMode();
        if (!StringUtils.isEmpty(mode)) {
            /** 生日 */
            if (mode.equals(mContext.getResources().getString(R.string.remind_setting_type_birthday))) {
                resId = R.drawable.icon_baby_birthday;
            }
            /** 假期 */
            else if (mode.equals(mContext.getResources().getString(R.string.remind_setting_type_holiday))) {
                resId = R.drawable.icon_baby_hoilday;
            }
            /** 学习 */
            else if (mode.equals(mContext.getResources().getString(R.string.remind_setting_type_study))) {
                resId = R.drawable.icon_baby_study;
            }
            /** 游戏 */
            else if (mode.equals(mContext.getResources().getString(R.string.remind_setting_type_game))) {
                resId = R.drawable.icon_baby_entertainment;
            }
            /** 旅行 */
            else if (mode.equals(mContext.getResources().getString(R.string.remind_setting_type_travell))) {
                resId = R.drawable.icon_baby_travel;
            }
        }
        return resId;
    }
    
    /**
     * Returns false only when mWatchInfo is null. Any non-null watch info gives true, whatever its
     * role.
     */
    private boolean isAdminUser(){
        boolean ret = false;
        if (mWatchInfo != null){
            if (mWatchInfo.getRole() == 1) {
                ret = true;
            } else {
                ret = true;
            }
        }
        return ret;
    }

}
