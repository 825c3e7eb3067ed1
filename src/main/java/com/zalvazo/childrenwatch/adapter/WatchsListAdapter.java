/*
 * Binds a list of WatchInfo entries to swipeable rows, where dragging a row from the right edge
 * reveals a delete button behind it. getView reuses inflated rows through a ViewHolder kept in the
 * view's tag, then fills in the icon, name, serial number and concern radio button. Row clicks go
 * to one ISwipeViewClick callback with an action code: 0 for delete, 1 for the row body and 2 for
 * the head icon. A flag can collapse the row at position 0.
 */
package com.zalvazo.childrenwatch.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.de.hdodenhof.circleimageview.CircleImageView;
import com.zalvazo.childrenwatch.R;
import com.zalvazo.childrenwatch.bitmapCache.ImageCacheLoader;
import com.zalvazo.childrenwatch.net.BabyInfo;
import com.zalvazo.childrenwatch.net.WatchInfo;
import com.zalvazo.childrenwatch.utils.StringUtils;

import java.util.List;

/**
 * 功能描述：手表列表的适配器
 */
public class WatchsListAdapter extends BaseAdapter{

	/**
	 * The constructor stores the caller's list reference, and getCount and getView read it on
	 * every call, so changes to it show only after the adapter is refreshed.
	 */
	private List<WatchInfo> mWatchs;
	private Context mContext;
	private BabyInfo mBabyInfo;
	private boolean hideFirstItme = false;
	
	/**
	 * Each click handler checks this for null, so row actions are dropped until a listener is set;
	 * only the slide tip works without it.
	 */
	private ISwipeViewClick mISwipeViewClick;
	
	public WatchsListAdapter(Context context, List<WatchInfo> watchs, BabyInfo babyInfo){
		this.mContext = context;
		this.mBabyInfo = babyInfo;
		this.mWatchs = watchs;
	}
	
	public void setISwipeViewClick(ISwipeViewClick SwipeViewClick){
		this.mISwipeViewClick = SwipeViewClick;
	}

	@Override
	public int getCount() {
		return mWatchs.size();
	}
	@Override
	public Object getItem(int position) {
		return mWatchs.get(position);
	}
	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids follow the row order rather than the watch.
		return position;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView != null){
			// The holder was stored by setTag when the view was first inflated, so a recycled view
			// skips every findViewById call.
			holder = (ViewHolder)convertView.getTag();
		}else{
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.watchs_item_layout, null);
			holder.mName = (TextView) convertView.findViewById(R.id.security_zones_name);
			holder.mRadius = (TextView) convertView.findViewById(R.id.security_zones_radius);
			holder.mItemInfoLayout = convertView.findViewById(R.id.item_info_layout);
			holder.mSwipeLayout = (SwipeLayout) convertView.findViewById(R.id.security_zone_swipelayout);
			holder.mDeleteButton = (Button) convertView.findViewById(R.id.delete);
			holder.mRadioButton = (RadioButton) convertView.findViewById(R.id.watch_manager_radio_button);
			holder.mWatchHeadIcon = (CircleImageView) convertView.findViewById(R.id.watch_headicon);
			holder.mSlideTipLayout = (ImageButton) convertView.findViewById(R.id.slide_tip_layout);
			//SwipeLayout动画设置
			holder.mSwipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
			// PullOut mode with a right-edge drag slides bottom_wrapper in beside the row content
			// when the row is swiped left.
			holder.mSwipeLayout.addDrag(SwipeLayout.DragEdge.Right, convertView.findViewById(R.id.bottom_wrapper));
			convertView.setTag(holder);
		}
		final WatchInfo watchInfo = mWatchs.get(position);
		
		// 2: 头像点击
		holder.mWatchHeadIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mISwipeViewClick != null){
					mISwipeViewClick.OnSwipeViewClick(2,mWatchs.get(position));
				}
			}
		});
		
		// The else branch sets a default icon so that a recycled row does not keep the previous
		// watch's picture.
		if (!StringUtils.isEmpty(watchInfo.getBabyIcon())) {
			ImageCacheLoader.getInstance(mContext)
			.setImageFadeIn(false);
			ImageCacheLoader.getInstance(mContext).loadImage(
					watchInfo.getBabyIcon(), holder.mWatchHeadIcon, 300,
					300);
		} else {
			holder.mWatchHeadIcon
			.setImageResource(R.drawable.icon_baby_kaiqi2);
		}
		holder.mName.setText(watchInfo.getWatchName());
		holder.mRadius.setText(watchInfo.getWatchSn());
		// Only the value 1 checks the button; any other value unchecks it, which also clears the
		// state left by a recycled row.
		if(watchInfo.getIsConcern() == 1){
			holder.mRadioButton.setChecked(true);
		}else {
			holder.mRadioButton.setChecked(false);
		}
		// The listeners need a variable that is effectively final, and holder is reassigned above.
		final ViewHolder finalHolder = holder;
		
		// 0: 删除
		holder.mDeleteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The row is closed before the callback runs, so it is not left swiped open.
				finalHolder.mSwipeLayout.close();
				if(mISwipeViewClick != null){
					mISwipeViewClick.OnSwipeViewClick(0,mWatchs.get(position));
				}
			}
		});
		
		// 1: 条目点击
		holder.mItemInfoLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mISwipeViewClick != null){
					mISwipeViewClick.OnSwipeViewClick(1,mWatchs.get(position));
				}
				
			}
		});
		holder.mSlideTipLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The tip button opens or closes the row the same way a drag does, but only while
				// swiping is enabled.
				if(finalHolder.mSwipeLayout.isEnabled()){
					finalHolder.mSwipeLayout.toggle();
				}
				
			}
		});
		// Only position 0 is hidden here; any other row recycled from the hidden one is shown
		// again. hideFirstItem only sets the flag, so it takes effect on the next getView.
		if (position == 0){
			if (hideFirstItme){
				convertView.setVisibility(View.GONE);
			}else{
				// A row recycled from a collapsed view would otherwise stay hidden.
				if (convertView.getVisibility() == View.GONE){
					convertView.setVisibility(View.VISIBLE);
				}
			}
		}else if (convertView.getVisibility() == View.GONE){
			convertView.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	private class ViewHolder {
		public TextView mName;
		public TextView mRadius;
		public View mItemInfoLayout;
		public SwipeLayout mSwipeLayout;
		public Button mDeleteButton;
		public RadioButton mRadioButton;
		public CircleImageView mWatchHeadIcon;
		public ImageButton mSlideTipLayout;
	}
	
	/**
	 * Returns the scaled density, the factor that converts sp values to pixels.
	 */
	public static float display(Context context){
		return  context.getResources().getDisplayMetrics().scaledDensity;
	}
	
	public void hideFirstItem (boolean flag){
		this.hideFirstItme = flag;
	}
	
	public boolean isFirstItemHide(){
		return this.hideFirstItme;
	}
}
