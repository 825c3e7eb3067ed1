/*
 * Turns a list of security zones into list rows, each showing the zone name, a radius line and an
 * on/off switch, with a delete button revealed by swiping. Rows are recycled through a ViewHolder
 * stored in the view's tag, and every bind reattaches click listeners for the current position.
 * Tapping a row opens SecurityZonesEditActivity with the zone, baby and watch data. Delete and
 * switch events go to the one ISwipeViewClick the caller registers, and a flag can hide row 0.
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
import android.widget.ImageButton;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.zalvazo.childrenwatch.R;
import com.zalvazo.childrenwatch.SecurityZonesEditActivity;
import com.zalvazo.childrenwatch.net.BabyInfo;
import com.zalvazo.childrenwatch.net.SecurityZoneInfo;
import com.zalvazo.childrenwatch.net.WatchInfo;
import com.zalvazo.childrenwatch.utils.AppUtils;
import com.zcw.togglebutton.ToggleButton;

import java.io.Serializable;
import java.util.List;

public class SecurityZonesListAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Stored as the caller's own list object, and every position used here and in the click
     * handlers indexes straight into it.
     */
    private List<SecurityZoneInfo> mSecurityZones;
    private BabyInfo mBabyInfo;
    /**
     * May be null; the edit intent then carries no watch extra.
     */
    private WatchInfo mWatchInfo;

    /**
     * Read only when position 0 is bound, so a new value shows the next time that row is bound.
     */
    private boolean hideFirstItme = false;
    private ISwipeViewClick mISwipeViewClick;

    public SecurityZonesListAdapter(Context context, List<SecurityZoneInfo> securityZone, BabyInfo babyInfo, WatchInfo watchInfo) {
        mContext = context;
        mBabyInfo = babyInfo;
        mWatchInfo = watchInfo;
        mSecurityZones = securityZone;
    }

    public void setISwipeViewClick(ISwipeViewClick swipeViewClick) {
        mISwipeViewClick = swipeViewClick;
    }

    @Override
    public int getCount() {
        return mSecurityZones.size();
    }

    @Override
    public Object getItem(int position) {
        return mSecurityZones.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so a zone's id changes when zones before it are removed or inserted.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (null != convertView) {
            // A reused row already carries its holder, so the view lookups and swipe setup run
            // once per inflated view.
            holder = (ViewHolder) convertView.getTag();
        } else {
            holder = new ViewHolder();
            // Inflated with no parent, so the layout's root layout params are not applied.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.security_zone_item_layout, null);

            holder.mName = (TextView) convertView.findViewById(R.id.security_zones_name);
            holder.mRadius = (TextView) convertView.findViewById(R.id.security_zones_radius);
            holder.mItemInfoLayout = convertView.findViewById(R.id.item_info_layout);
            holder.mSwipeLayout = (SwipeLayout) convertView.findViewById(R.id.security_zone_swipelayout);
            holder.mDeleteButton = (Button) convertView.findViewById(R.id.delete);
            holder.mSlideTipLayout = (ImageButton) convertView.findViewById(R.id.slide_tip_layout);
            holder.mOnofButton = (ToggleButton) convertView.findViewById(R.id.security_zones_onof_button);

            holder.mSwipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
            // The delete panel is pulled out from the right edge as the row is dragged left.
            holder.mSwipeLayout.addDrag(SwipeLayout.DragEdge.Right,
                    convertView.findViewById(R.id.bottom_wrapper));

            convertView.setTag(holder);
        }

        final SecurityZoneInfo securityZoneInfo = mSecurityZones.get(position);
        holder.mName.setText(securityZoneInfo.getName());
        // Built as the prefix string, then the radius value, then the unit string; a radius of 200
        // gives prefix + "200" + unit.
        holder.mRadius.setText(mContext.getResources().getString(R.string.electronic_fence_safety_distance) + securityZoneInfo.getRadius() + mContext.getResources().getString(R.string.electronic_fence_radius_unit));

        holder.mItemInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, SecurityZonesEditActivity.class);
                Bundle bundle = new Bundle();
                // The zone is cast to Serializable, so SecurityZoneInfo must implement it or this
                // tap throws ClassCastException.
                bundle.putSerializable(AppUtils.WATCH_SECURITY_ZONE_KEY, (Serializable) mSecurityZones.get(position));
                bundle.putSerializable(AppUtils.BABY_INFO_KEY, mBabyInfo);
                if (mWatchInfo != null) {
                    bundle.putSerializable(AppUtils.WATCH_INFO_KEY, mWatchInfo);
                }
                intent.putExtras(bundle);
                mContext.startActivity(intent);
            }
        });

        holder.mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The swipe closes before the listener is told, so the row is back at rest
                // whatever the listener then does with the zone.
                holder.mSwipeLayout.close();
                if (mISwipeViewClick != null) {
                    // 0: delete
                    mISwipeViewClick.OnSwipeViewClick(0, mSecurityZones.get(position));
                }
            }
        });

        holder.mSlideTipLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tip button opens or closes the swipe, but only while the swipe layout is
                // enabled.
                if (holder.mSwipeLayout.isEnabled()) {
                    holder.mSwipeLayout.toggle();
                }
            }
        });

        // Only an on/off value of 1 means on. State is set with the no-listener calls before the
        // new listener is attached, so rebinding a row is not reported as a toggle.
        if (securityZoneInfo.getOnOf() == 1) {
            holder.mOnofButton.toggleOnWithNoListener();
        } else {
            holder.mOnofButton.toggleOffWithNoListener();
        }

        holder.mOnofButton.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(View view, boolean on) {
                if (mISwipeViewClick != null) {
                    // 1: switch on/off
                    mISwipeViewClick.OnSwipeViewClick(1, mSecurityZones.get(position), view);
                }
            }
        });

        // Only row 0 is hidden, while the flag is on. Any other row, or row 0 with the flag off,
        // is made visible again if its recycled view was left GONE.
        if (position == 0) {
            if (this.hideFirstItme) {
                convertView.setVisibility(View.GONE);
            } else {
                if (convertView.getVisibility() == View.GONE) {
                    convertView.setVisibility(View.VISIBLE);
                }
            }
        } else if (convertView.getVisibility() == View.GONE) {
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
        public ToggleButton mOnofButton;
        public ImageButton mSlideTipLayout;
    }

    /**
     * Returns the display's font scale factor (scaledDensity) for the given context and uses no
     * adapter state.
     */
    public static float display(Context context) {
        return context.getResources().getDisplayMetrics().scaledDensity;
    }
    
    /**
     * Only stores the flag; row 0 changes once the adapter's rows are rebound, for example through
     * notifyDataSetChanged.
     */
    public void hideFirstItem(boolean flag) {
        this.hideFirstItme = flag;
    }
    
    public boolean isFirstItemHide() {
        return this.hideFirstItme;
    }
}
