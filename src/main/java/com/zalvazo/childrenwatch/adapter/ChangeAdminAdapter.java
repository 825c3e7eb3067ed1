/*
 * Shows guardians as rows holding a name, a phone number and a radio button that mirrors each
 * GuardianInfo's isSelect flag. A tap on a row's layout is reported to the ISwipeViewClick
 * listener with code 0 and that guardian. Row views are recycled through a ViewHolder kept in the
 * view tag.
 */
package com.zalvazo.childrenwatch.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zalvazo.childrenwatch.R;
import com.zalvazo.childrenwatch.net.GuardianInfo;

import java.util.List;

public class ChangeAdminAdapter extends BaseAdapter {
    
	/**
	 * Held by reference; the selection state lives in these GuardianInfo objects, not in the
	 * adapter.
	 */
	private List<GuardianInfo> mGuardians;
	private ISwipeViewClick mISwipeViewClick;
	private LayoutInflater layoutInflater;

	public ChangeAdminAdapter(Context context, List<GuardianInfo> guardianInfo) {
        this.layoutInflater = LayoutInflater.from(context);
        mGuardians = guardianInfo;
    }

	public void setISwipeViewClick(ISwipeViewClick listener) {
		this.mISwipeViewClick = listener;
	}

	public int getCount() {
		return mGuardians.size();
    }

	public Object getItem(int postion) {
		return mGuardians.get(postion);
    }

	public long getItemId(int position) {
        return position;
    }

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;
        
        if (convertView == null) {            
            // Inflated against parent with attachToRoot false, so the root's layout parameters
            // apply while the ListView still adds the row itself.
            v = layoutInflater.inflate(R.layout.change_admin_list_item, parent,false);
            
            holder = new ViewHolder();
            
            holder.guardianName = (TextView) v.findViewById(R.id.guardian_name);
            holder.guardianTelephone = (TextView) v.findViewById(R.id.guardian_telephone);
            holder.guardianSelect = (RadioButton) v.findViewById(R.id.guardian_select_radio);
             
            holder.guardianLayout = v.findViewById(R.id.guardian_laout);

            v.setTag(holder);
            }else {
                holder = (ViewHolder) v.getTag();
            }
            final GuardianInfo guardianInfo = mGuardians.get(position);
            holder.guardianName.setText(guardianInfo.getName());
            holder.guardianTelephone.setText(guardianInfo.getPhone());
            Log.i("Test","" + guardianInfo.toString());
            // Both branches set the radio button explicitly, because a recycled row would
            // otherwise keep the checked state of the guardian it showed before.
            if (guardianInfo.isSelect()) {
            	holder.guardianSelect.setChecked(true);
            } else {
            	holder.guardianSelect.setChecked(false);
            }

            holder.guardianLayout.setOnClickListener(new View.OnClickListener() {

                @Override
    			public void onClick(View v) {
    				if (mISwipeViewClick != null) {
    					// Passes the guardian captured at this bind, not a fresh lookup by
    					// position.
    					mISwipeViewClick.OnSwipeViewClick(0, guardianInfo);
    				}
    			}
    		});
            
        return v;
    }
    
    static class ViewHolder {
        TextView guardianName;
        TextView guardianTelephone;
        RadioButton guardianSelect;
        View guardianLayout;
    }

}
