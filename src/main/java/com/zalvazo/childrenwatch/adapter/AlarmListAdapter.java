/*
 * Binds a list of AlarmInfo items to swipeable rows that show the alarm's name, time and repeat
 * days. getView recycles row views through a ViewHolder kept in the view's tag and fills the text
 * from the item at that position. On every bind it sets three click handlers: a body tap opens
 * BabyAlarmEditActivity when isAdminUser allows it, the delete button closes the swipe and hands
 * the item to the ISwipeViewClick listener, and the tip button toggles the swipe. hideFirstItem
 * sets a flag that getView reads to collapse row 0, so a change shows the next time that row is
 * bound.
 */
package com.zalvazo.childrenwatch.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.zalvazo.childrenwatch.BabyAlarmEditActivity;
import com.zalvazo.childrenwatch.R;
import com.zalvazo.childrenwatch.common.AlarmRepeatMode;
import com.zalvazo.childrenwatch.net.AlarmInfo;
import com.zalvazo.childrenwatch.net.BabyInfo;
import com.zalvazo.childrenwatch.net.WatchInfo;
import com.zalvazo.childrenwatch.utils.AppUtils;
import com.zalvazo.childrenwatch.utils.StringUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class AlarmListAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * Held by reference, not copied: getCount, getItem and the click handlers all read it
	 * directly, so the owner must call notifyDataSetChanged after changing it.
	 */
	private List<AlarmInfo> mAlarms;
	private BabyInfo mBabyInfo;
	/**
	 * Only checked for null, by isAdminUser; that decides whether tapping a row opens the editor.
	 */
	private WatchInfo mWatchInfo;
	private ISwipeViewClick mISwipeViewClick;
	/**
	 * When true, getView sets the row at position 0 to GONE; it is changed through hideFirstItem.
	 */
	private boolean hideFirstItme = false;

	public AlarmListAdapter(Context context, List<AlarmInfo> alarm, BabyInfo info, WatchInfo watchInfo) {
		this.mContext = context;
		this.mBabyInfo = info;
		this.mAlarms = alarm;
		mWatchInfo=watchInfo;
	}

    public void setISwipeViewClick(ISwipeViewClick listener){
    	this.mISwipeViewClick = listener;
    }
    
	@Override
	public int getCount() {
		return mAlarms.size();
	}

	@Override
	public Object getItem(int position) {
		return mAlarms.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids shift when items are inserted or removed ahead of
		// a row.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A non-null convertView was built by this method earlier, so its tag holds a ViewHolder;
		// reusing it skips inflation and the findViewById lookups.
		if (convertView != null) {
			viewHolder = (ViewHolder) convertView.getTag();
		} else {
			viewHolder = new ViewHolder();
			// Inflated with no parent, so layout_ attributes on the layout's root element are not
			// applied.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.alarm_item_layout, null);
			
			viewHolder.mName = (TextView) convertView.findViewById(R.id.alarm_name);
			viewHolder.mRepeatModeTv = (TextView) convertView.findViewById(R.id.alarm_repeat_mode_tv);
			viewHolder.mAlarmTimeTv = (TextView) convertView.findViewById(R.id.alarm_time);
			viewHolder.mItemInfoLayout = convertView.findViewById(R.id.item_info_layout);
			
			viewHolder.mSwipeLayout = (SwipeLayout) convertView.findViewById(R.id.security_zone_swipelayout);
			viewHolder.mDeleteButton = (Button) convertView.findViewById(R.id.delete);
			viewHolder.mSlideTipLayout = (ImageButton) convertView.findViewById(R.id.slide_tip_layout);
			
			//set show mode.
			viewHolder.mSwipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
			
			//add drag edge.(If the BottomView has 'layout_gravity' attribute, this line is unnecessary)
			viewHolder.mSwipeLayout.addDrag(SwipeLayout.DragEdge.Right, convertView.findViewById(R.id.bottom_wrapper));
			
			convertView.setTag(viewHolder);
		}

		final AlarmInfo alarmInfo = mAlarms.get(position);

		// An alarm with a name shows the name as the title, the time below and the repeat days in
		// mRepeatModeTv. Without a name, the time becomes the title and the repeat days go in the time
		// field.
		if(!StringUtils.isEmpty(alarmInfo.getAlarmName())){
			viewHolder.mName.setText(alarmInfo.getAlarmName());
			// Pattern "a HH:mm" gives the AM/PM marker followed by a 24-hour clock; a time of
			// 14:05 renders as "PM 14:05" in an English locale. Date reads getTime as epoch
			// milliseconds.
			SimpleDateFormat format = new SimpleDateFormat("a HH:mm");
			viewHolder.mAlarmTimeTv.setText(format.format(new Date(alarmInfo.getTime())));
			viewHolder.mRepeatModeTv.setText(getRepeateModeStrings(alarmInfo));
		}else{
			SimpleDateFormat format = new SimpleDateFormat("a HH:mm");
			viewHolder.mName.setText(format.format(new Date(alarmInfo.getTime())));
			viewHolder.mAlarmTimeTv.setText(getRepeateModeStrings(alarmInfo));
		}
		
		// Listeners are set on every bind rather than once at inflation because they capture
		// position, and a recycled view must act on its new row.
		viewHolder.mItemInfoLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isAdminUser()){
					Intent intent = new Intent(mContext, BabyAlarmEditActivity.class);
					Bundle bundle = new Bundle();
					// Reads the list at click time, so it sends whichever item sits at this index
					// then; the baby info goes under WATCH_INFO_KEY.
					bundle.putSerializable(AppUtils.ALARM_INFO_KEY, (Serializable)mAlarms.get(position));
					bundle.putSerializable(AppUtils.WATCH_INFO_KEY, mBabyInfo);
					intent.putExtras(bundle);
					mContext.startActivity(intent);
				}
			}
		});
		// Final copy so the anonymous listeners can reach this row's views.
		final ViewHolder itemHolder = viewHolder;
		viewHolder.mDeleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes the pulled-out swipe first, then reports the item with code 0; with no
				// listener set, the tap only closes the swipe.
				itemHolder.mSwipeLayout.close();
				if(mISwipeViewClick != null){
					mISwipeViewClick.OnSwipeViewClick(0, mAlarms.get(position));
				}
			}
		});
		viewHolder.mSlideTipLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A disabled swipe layout is left alone; otherwise toggle opens a closed row or
				// closes an open one.
				if(itemHolder.mSwipeLayout.isEnabled()){
					itemHolder.mSwipeLayout.toggle();
				}
			}
		});

		// Hiding applies only to position 0. Any other row, or position 0 when it is not hidden,
		// is made visible again if its recycled view was left GONE.
		if(position == 0){
			if(hideFirstItme){
				convertView.setVisibility(View.GONE);
			}else{
				if(convertView.getVisibility() == View.GONE)
					convertView.setVisibility(View.VISIBLE);
			}
		}else if(convertView.getVisibility() == View.GONE){
			convertView.setVisibility(View.VISIBLE);
		}
		
		
		return convertView;
	}

	/**
	 * Returns the display's scaledDensity, the factor that converts sp to pixels; it reads no
	 * adapter state.
	 */
	public static float display(Context context) {  
	     DisplayMetrics dm = context.getResources().getDisplayMetrics();    
	    return  dm.scaledDensity; 
	}

	/**
	 * Caches the row's child views; it is stored in the row's tag when the row is inflated.
	 */
	private class ViewHolder {
		public TextView mName;
		public TextView mAlarmTimeTv;
		public TextView mRepeatModeTv;
		public View mItemInfoLayout;
		public SwipeLayout mSwipeLayout;
		public Button mDeleteButton;
		public ImageButton mSlideTipLayout;
	}
	
	/**
	 * Only stores the flag; row 0 changes the next time getView binds it.
	 */
	public void hideFirstItem(boolean hide){
		this.hideFirstItme = hide;	
	}
	
	public boolean isFirstItemHide(){
		return hideFirstItme;
	}
	
	/**
	 * Builds the repeat-day text: an empty string when the mode is null, the set-tip string for
	 * AlarmRepeatMode.NONE, and otherwise the names of the set days joined by commas.
	 */
	private String getRepeateModeStrings(AlarmInfo alarmInfo){
		// Array order starts with Sunday: index 0 is used for SUNDAY, and 1 to 6 for MONDAY to
		// SATURDAY.
		String []types = mContext.getResources().getStringArray(R.array.alarm_repeat_mode);
		StringBuilder sb = new StringBuilder();
		String _strTypes = "";
		if(alarmInfo.getMode()== null)
		{
			_strTypes = "";
		}else 
		{
			if (alarmInfo.getMode().getRepeatMode() == AlarmRepeatMode.NONE) {
				sb.append(mContext.getResources().getString(R.string.remind_setting_repeat_mode_set_tip));
				_strTypes = sb.toString();
			} else {
				// Days are appended Monday through Sunday, so Sunday comes last even though its
				// name sits at index 0. For example, MONDAY and SUNDAY set gives types[1] + "," +
				// types[0] + ",", and dropping the last character leaves "types[1],types[0]".
				if (alarmInfo.getMode().isSetting(AlarmRepeatMode.MONDAY)) {
					sb.append(types[1] + ",");// 周一
				}
				if (alarmInfo.getMode().isSetting(AlarmRepeatMode.TUESDAY)) {
					sb.append(types[2] + ",");// 周二
				}
				if (alarmInfo.getMode().isSetting(AlarmRepeatMode.WEDNESDAY)) {
					sb.append(types[3] + ",");// 周三
				}
				if (alarmInfo.getMode().isSetting(AlarmRepeatMode.THURSDAY)) {
					sb.append(types[4] + ",");// 周四
				}
				if (alarmInfo.getMode().isSetting(AlarmRepeatMode.FRIDAY)) {
					sb.append(types[5] + ",");// 周五
				}
				if (alarmInfo.getMode().isSetting(AlarmRepeatMode.SATURDAY)) {
					sb.append(types[6] + ",");// 周六
				}
				if (alarmInfo.getMode().isSetting(AlarmRepeatMode.SUNDAY)) {
					sb.append(types[0] + ",");// 周日
				}

				sb.deleteCharAt(sb.length() - 1);//去除最后一个,号
				_strTypes = sb.toString();
			}
		}
		return _strTypes;
	}
	
	/**
	 * Returns true whenever mWatchInfo is non-null, since both role branches set ret to true; with
	 * no watch info, a row tap opens nothing.
	 */
	private boolean isAdminUser(){
		boolean ret = false;
		if(mWatchInfo != null){
			if(mWatchInfo.getRole() == 1){
				ret = true;
			}else{
				ret = true;
			}
		}
		return ret;
	}
}
