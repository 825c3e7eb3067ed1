/*
 * Binds DisturbInfo items to swipeable rows that show a start–end time range and the repeat days.
 * getView recycles rows through a ViewHolder kept in the view tag and rebinds its handlers on
 * every bind. A body tap opens BabyDisturbEditActivity when isAdminUser allows it, the delete
 * button closes the swipe and passes the item to ISwipeViewClick, and the tip button toggles the
 * swipe. A flag set by hideFirstItem collapses row 0 the next time that row is bound.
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
import com.zalvazo.childrenwatch.BabyDisturbEditActivity;
import com.zalvazo.childrenwatch.R;
import com.zalvazo.childrenwatch.common.AlarmRepeatMode;
import com.zalvazo.childrenwatch.net.BabyInfo;
import com.zalvazo.childrenwatch.net.DisturbInfo;
import com.zalvazo.childrenwatch.net.WatchInfo;
import com.zalvazo.childrenwatch.utils.AppUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class DisturbListAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * Held by reference and read again at click time, so the owner must call notifyDataSetChanged
	 * after changing it.
	 */
	private List<DisturbInfo> mDisturbs;
	private BabyInfo mBabyInfo;
	private WatchInfo mWatchInfo;
	private ISwipeViewClick mISwipeViewClick;
	/**
	 * When true, getView sets the row at position 0 to GONE; it is changed through hideFirstItem.
	 */
	private boolean hideFirstItme = false;

	public DisturbListAdapter(Context context, List<DisturbInfo> disturbInfo, BabyInfo info, WatchInfo watchInfo) {
		this.mContext = context;
		this.mBabyInfo = info;
		this.mDisturbs = disturbInfo;
		mWatchInfo=watchInfo;
	}

    public void setISwipeViewClick(ISwipeViewClick listener){
    	this.mISwipeViewClick = listener;
    }
    
	@Override
	public int getCount() {
		return mDisturbs.size();
	}

	@Override
	public Object getItem(int position) {
		return mDisturbs.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids shift when items ahead of a row change.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A reused view already carries its ViewHolder in the tag, so inflation and lookups are
		// skipped.
		if (convertView != null) {
			viewHolder = (ViewHolder) convertView.getTag();
		} else {
			viewHolder = new ViewHolder();
			// Inflated with no parent, so layout_ attributes on the layout's root element are not
			// applied.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.disturb_item_layout, null);
			
			viewHolder.mName = (TextView) convertView.findViewById(R.id.security_zones_name);
			// The repeat-day text goes into the view with id security_zones_radius; the time range
			// is set on mName, and this row has no separate time field.
			viewHolder.mRepeatModeTv = (TextView) convertView.findViewById(R.id.security_zones_radius);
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
		
		DisturbInfo disturbInfo = mDisturbs.get(position);
		
		// Pattern "aHH:mm" puts the AM/PM marker directly before the 24-hour time, with no space;
		// a start of 22:00 and an end of 07:00 render as "PM22:00 - AM07:00" in an English locale.
		// A range that crosses midnight is shown as it is, without reordering.
		viewHolder.mName.setText(new SimpleDateFormat("aHH:mm").format(new Date(disturbInfo.getStartTime()))+" - "+
								 new SimpleDateFormat("aHH:mm").format(new Date(disturbInfo.getEndTime())));
		viewHolder.mRepeatModeTv.setText(getRepeateModeStrings(disturbInfo));
		
		// Listeners are rebound on each bind because they capture position, and a recycled view
		// must act on its current row.
		viewHolder.mItemInfoLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isAdminUser()){
					Intent intent = new Intent(mContext, BabyDisturbEditActivity.class);
					Bundle bundle = new Bundle();
					// Reads the list at click time, so it sends whichever item is at this index
					// then; the baby info is stored under WATCH_INFO_KEY.
					bundle.putSerializable(AppUtils.DISTURB_INFO_KEY, (Serializable)mDisturbs.get(position));
					bundle.putSerializable(AppUtils.WATCH_INFO_KEY, mBabyInfo);
					intent.putExtras(bundle);
					mContext.startActivity(intent);
				}
			}
		});
		final ViewHolder itemHolder = viewHolder;
		viewHolder.mDeleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes the swipe first, then reports the item with code 0 if a listener is set.
				itemHolder.mSwipeLayout.close();
				if(mISwipeViewClick != null){
					mISwipeViewClick.OnSwipeViewClick(0, mDisturbs.get(position));
				}
			}
		});
		viewHolder.mSlideTipLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles open or closed only while the swipe layout is enabled.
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
	 * Returns the display's scaledDensity, the sp-to-pixel factor; it reads no adapter state.
	 */
	public static float display(Context context) {  
	     DisplayMetrics dm = context.getResources().getDisplayMetrics();    
	    return  dm.scaledDensity; 
	}

	/**
	 * Caches the row's child views, stored in the tag at inflation; it has no time field, unlike
	 * rows that show a separate time.
	 */
	private class ViewHolder {
		public TextView mName;
		public TextView mRepeatModeTv;
		public View mItemInfoLayout;
		public SwipeLayout mSwipeLayout;
		public Button mDeleteButton;
		public ImageButton mSlideTipLayout;
	}
	
	/**
	 * Only stores the flag; row 0 updates when getView next binds it.
	 */
	public void hideFirstItem(boolean hide){
		this.hideFirstItme = hide;	
	}
	
	public boolean isFirstItemHide(){
		return hideFirstItme;
	}
	
	/**
	 * Returns an empty string for a null mode, the set-tip string for AlarmRepeatMode.NONE, and
	 * otherwise the set day names joined by commas.
	 */
	private String getRepeateModeStrings(DisturbInfo disturbInfo){
		String []types = mContext.getResources().getStringArray(R.array.alarm_repeat_mode);
		StringBuilder sb = new StringBuilder();
		String _strTypes = "";
		if(disturbInfo.getMode()== null)
		{
			_strTypes = "";
		}else 
		{
			if (disturbInfo.getMode().getRepeatMode() == AlarmRepeatMode.NONE) {
				sb.append(mContext.getResources().getString(R.string.remind_setting_repeat_mode_set_tip));
				_strTypes = sb.toString();
			} else {
				// Days are appended Monday to Sunday while Sunday's name is at index 0. For
				// example, SATURDAY and SUNDAY set gives types[6] + "," + types[0] + ",", and
				// trimming the last comma leaves "types[6],types[0]".
				if (disturbInfo.getMode().isSetting(AlarmRepeatMode.MONDAY)) {
					sb.append(types[1] + ",");// 周一
				}
				if (disturbInfo.getMode().isSetting(AlarmRepeatMode.TUESDAY)) {
					sb.append(types[2] + ",");// 周二
				}
				if (disturbInfo.getMode().isSetting(AlarmRepeatMode.WEDNESDAY)) {
					sb.append(types[3] + ",");// 周三
				}
				if (disturbInfo.getMode().isSetting(AlarmRepeatMode.THURSDAY)) {
					sb.append(types[4] + ",");// 周四
				}
				if (disturbInfo.getMode().isSetting(AlarmRepeatMode.FRIDAY)) {
					sb.append(types[5] + ",");// 周五
				}
				if (disturbInfo.getMode().isSetting(AlarmRepeatMode.SATURDAY)) {
					sb.append(types[6] + ",");// 周六
				}
				if (disturbInfo.getMode().isSetting(AlarmRepeatMode.SUNDAY)) {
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
	 * null watch info, the row tap does nothing.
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
