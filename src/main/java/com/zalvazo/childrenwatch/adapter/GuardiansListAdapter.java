/*
 * Binds a list of guardians to swipeable rows, each showing name, phone, role label and head icon,
 * with delete, edit and transfer buttons behind a right-edge drag panel. getView reuses inflated
 * rows through a ViewHolder kept in the view tag. It then resets each row's state from the item
 * and the isOwner flag, because a recycled row keeps whatever the previous item set. Clicks go to
 * the ISwipeViewClick listener as a numeric code plus the guardian read from the list. Row 0 can
 * be hidden through hideFirstItem.
 */
package com.zalvazo.childrenwatch.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.de.hdodenhof.circleimageview.CircleImageView;
import com.zalvazo.childrenwatch.AppApplication;
import com.zalvazo.childrenwatch.R;
import com.zalvazo.childrenwatch.bitmapCache.ImageCacheLoader;
import com.zalvazo.childrenwatch.net.AppServerManager;
import com.zalvazo.childrenwatch.net.BabyInfo;
import com.zalvazo.childrenwatch.net.GuardianInfo;
import com.zalvazo.childrenwatch.utils.StringUtils;

import java.util.List;

public class GuardiansListAdapter extends BaseAdapter {
    
    /**
     * Held by reference, not copied. getCount, getItem and every click handler read it live, so
     * changes appear once the list rebinds.
     */
    private List<GuardianInfo> mGuardians;
    private BabyInfo mBabyInfo;
    private Context mContext;
    /**
     * Optional. Each handler checks it for null, so clicks are dropped until setISwipeViewClick is
     * called.
     */
    private ISwipeViewClick mISwipeViewClick;
    /**
     * Read only when binding position 0; set through hideFirstItem.
     */
    private boolean hideFirstItme = false;
    /**
     * Chooses between the owner and non-owner button rules in getView; set by setOwner.
     */
    private boolean isOwner = false;
    
    public GuardiansListAdapter(Context mContext, List<GuardianInfo> guardians, BabyInfo babyInfo){
        this.mContext = mContext;
        this.mBabyInfo = babyInfo;
        this.mGuardians = guardians;     
    }
    
    public void setISwipeViewClick(ISwipeViewClick click){
        mISwipeViewClick = click;
    }

    @Override
    public int getCount() {
        return mGuardians.size();
    }

    @Override
    public Object getItem(int position) {
        return mGuardians.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes when the list is reordered.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // A recycled row already carries its ViewHolder in the tag, so the lookups below run once
        // per inflated row.
        if(convertView != null){
          holder = (ViewHolder)convertView.getTag();
        }else{         
         holder = new ViewHolder();
         convertView = LayoutInflater.from(mContext).inflate(R.layout.guardians_item_layout,
                    null);       
          holder.mName = ((TextView)convertView.findViewById(R.id.security_zones_name));
          holder.mPhone = ((TextView)convertView.findViewById(R.id.security_zones_radius));
          holder.mItemInfoLayout = convertView.findViewById(R.id.item_info_layout);
          holder.mSwipeLayout = (SwipeLayout)convertView.findViewById(R.id.security_zone_swipelayout);
          holder.mDeleteButton = (Button)convertView.findViewById(R.id.delete);
          holder.mTransferButton = (Button)convertView.findViewById(R.id.transfer);
          holder.mEditeButton = (Button)convertView.findViewById(R.id.editor);
          holder.mRoles = (TextView)convertView.findViewById(R.id.guardians_role_tv_bottom);
          holder.mGuardianHeadIcon = (CircleImageView)convertView.findViewById(R.id.guardians_headicon);
          holder.mSlideTipLayout = (ImageButton)convertView.findViewById(R.id.slide_tip_layout);
   

          holder.mSwipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
          // The bottom_wrapper panel becomes the right-edge drag target, so dragging that edge
          // exposes the delete, transfer and edit buttons.
          holder.mSwipeLayout.addDrag(SwipeLayout.DragEdge.Right, convertView.findViewById(R.id.bottom_wrapper));
          convertView.setTag(holder);
        }
        final GuardianInfo guardianInfo = mGuardians.get(position);
        holder.mName.setText(guardianInfo.getName());
        holder.mPhone.setText(guardianInfo.getPhone());
        // Rows without an icon string skip this load; the default image is handled further down.
        if (!StringUtils.isEmpty(guardianInfo.getIcon())) {
            ImageCacheLoader.getInstance(mContext).setImageFadeIn(false);
            ImageCacheLoader.getInstance(mContext).loadImage(guardianInfo.getIcon(),  holder.mGuardianHeadIcon, 300, 300);
        }

        // Code 1 is the only callback that also passes the head icon view. Whether a tap reaches
        // it depends on the clickable state set from the role below.
        holder.mGuardianHeadIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mISwipeViewClick != null) {
                    mISwipeViewClick.OnSwipeViewClick(1, mGuardians.get(position), holder.mGuardianHeadIcon);
                }
                
            }
        });

        // Role 0 and any unknown role keep the ordinary label. Only role 2 makes the head icon
        // clickable. A role outside 0 to 2 leaves the clickable state the recycled row had.
        int role = R.string.guardian_manager_role_ordinary;
        if (guardianInfo.getRole() == 1) {
            role = R.string.guardian_manager_role_administrator;
            holder.mGuardianHeadIcon.setTouchable(false);
            holder.mGuardianHeadIcon.setClickable(false);
        } else if (guardianInfo.getRole() == 2) {
            role = R.string.guardian_manager_role_visitor;
            holder.mGuardianHeadIcon.setTouchable(true);
            holder.mGuardianHeadIcon.setClickable(true);
        } else if (guardianInfo.getRole() == 0) {
            holder.mGuardianHeadIcon.setTouchable(false);
            holder.mGuardianHeadIcon.setClickable(false);
        }

        holder.mRoles.setText(role);
        // A recycled row may come with its swipe turned off, so it is turned on again first.
        holder.mSwipeLayout.setSwipeEnabled(true);
        // Owner mode: an administrator row shows no actions or slide tip. A visitor row hides
        // transfer and shows delete and edit. A role 0 row hides only edit.
        if (isOwner) {
            if (guardianInfo.getRole() == 1) {
                holder.mTransferButton.setVisibility(View.GONE);
                holder.mDeleteButton.setVisibility(View.GONE);
                holder.mEditeButton.setVisibility(View.GONE);
                holder.mEditeButton.setBackgroundResource(R.color.swipe_layout_darke_gray_color);
                holder.mSlideTipLayout.setVisibility(View.GONE);
            } else if (guardianInfo.getRole() == 2) {
                holder.mTransferButton.setVisibility(View.GONE);
                holder.mDeleteButton.setVisibility(View.VISIBLE);
                holder.mEditeButton.setBackgroundResource(R.color.swipe_layout_darke_gray_color);
                holder.mEditeButton.setVisibility(View.VISIBLE);
                holder.mSlideTipLayout.setVisibility(View.VISIBLE);
            } else if (guardianInfo.getRole() == 0) {
                holder.mTransferButton.setVisibility(View.VISIBLE);
                holder.mDeleteButton.setVisibility(View.VISIBLE);
                holder.mEditeButton.setVisibility(View.GONE);;
                holder.mSlideTipLayout.setVisibility(View.VISIBLE);
            }
        } else {
            // Non-owner mode: the user's own row hides every action and the slide tip. Another
            // visitor row hides only transfer, and any other row with a uid cannot be swiped. Rows
            // with a null uid and a role other than 2 keep the recycled row's buttons.
            if (guardianInfo.getUid() != null || guardianInfo.getRole() == 2) {
                // 守护者 或者 访客
                if ((guardianInfo.getUid() != null) && guardianInfo.getUid().equals(AppServerManager.getInstance((AppApplication) mContext.getApplicationContext()).getUserId())) {
                    holder.mTransferButton.setVisibility(View.GONE);
                    holder.mDeleteButton.setVisibility(View.GONE);
                    holder.mEditeButton.setBackgroundResource(R.color.swipe_layout_darke_gray_color);
                    holder.mEditeButton.setVisibility(View.GONE);
                    holder.mSlideTipLayout.setVisibility(View.GONE);
                } else {
                    if (guardianInfo.getRole() == 2) {
                        holder.mTransferButton.setVisibility(View.GONE);
                        holder.mDeleteButton.setVisibility(View.VISIBLE);
                        holder.mEditeButton.setBackgroundResource(R.color.swipe_layout_darke_gray_color);
                        holder.mEditeButton.setVisibility(View.VISIBLE);
                        holder.mSlideTipLayout.setVisibility(View.VISIBLE);
                    } else {
                        holder.mSwipeLayout.setSwipeEnabled(false);
                        holder.mSlideTipLayout.setVisibility(View.GONE);
                    }
                }
            }
        }

        // A path flagged local is decoded straight from the file on the calling thread. A remote
        // icon goes through the cache loader at 300 by 300. With no icon the default drawable is
        // set, so a recycled row does not keep the previous guardian's picture.
        if (guardianInfo.isLocalHeadIcon() && !StringUtils.isEmpty(guardianInfo.getIcon())) {
            Bitmap bm = BitmapFactory.decodeFile(guardianInfo.getIcon());
            holder.mGuardianHeadIcon.setImageBitmap(bm);
        } else if(!StringUtils.isEmpty(guardianInfo.getIcon())){
            ImageCacheLoader.getInstance(mContext).loadImage(guardianInfo.getIcon(), holder.mGuardianHeadIcon, 300, 300);            
        } else {
            holder.mGuardianHeadIcon.setImageResource(R.drawable.icon_baby_baowei);
        }

        // Codes sent to the listener are 0 for delete, 2 for edit and 3 for transfer. Each handler
        // first closes the swipe panel, then reads the guardian at this position from the list at
        // click time. Handlers are replaced on every bind, so the captured position and holder
        // match the row's current item.
        holder.mDeleteButton.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                holder.mSwipeLayout.close();
                if (mISwipeViewClick != null) {
                    mISwipeViewClick.OnSwipeViewClick(0, mGuardians.get(position));
                }
            }
        });

        holder.mEditeButton.setOnClickListener(new android.view.View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                holder.mSwipeLayout.close();
                if (mISwipeViewClick != null) {
                    mISwipeViewClick.OnSwipeViewClick(2, mGuardians.get(position));
                }
            }
        });

        holder.mTransferButton.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                holder.mSwipeLayout.close();
                if (mISwipeViewClick != null) {
                    mISwipeViewClick.OnSwipeViewClick(3, mGuardians.get(position));
                }
            }
        });

        // Tapping the slide tip toggles the panel open or shut. It does nothing while the
        // SwipeLayout view itself is disabled.
        holder.mSlideTipLayout.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
               if(!holder.mSwipeLayout.isEnabled())
                   return;
               holder.mSwipeLayout.toggle();
            }

        });  
        
        // Row 0 is set GONE while the flag is true. Every other case restores VISIBLE, because the
        // recycled view may be one that was hidden as row 0.
        if(position==0){
            //第一项不显示
            if(hideFirstItme){
                 convertView.setVisibility(View.GONE);
            }else{
                if(convertView.getVisibility()==View.GONE){
                   convertView.setVisibility(View.VISIBLE);
               }
            }
       }else{
          //其他项显示
           if(convertView.getVisibility()==View.GONE){
                convertView.setVisibility(View.VISIBLE);
            }
       }      
       
        return convertView;
    }
    
    /**
     * Rows already on screen keep their buttons until they are bound again.
     */
    public void setOwner(boolean owner) {
        isOwner = owner;
    }

    /**
     * Holds the child views found once per inflated row, so binding a recycled row needs no
     * findViewById calls.
     */
    private class ViewHolder {
        public TextView mName;
        public TextView mPhone;
        public SwipeLayout mSwipeLayout;
        public View  mItemInfoLayout;
        public Button mDeleteButton;
        public Button mEditeButton;
        public Button mTransferButton;
        public TextView mRoles;
        public CircleImageView mGuardianHeadIcon;
        public ImageButton mSlideTipLayout;
    }
    
    /**
     * Returns the scale factor for sp units. For example, density 2.0 with a font scale of 1.15
     * gives 2.3.
     */
    public static float display(Context context) {
        return context.getResources().getDisplayMetrics().scaledDensity;
    }
    
    /**
     * Only stores the flag. Row 0 hides or reappears the next time it is bound.
     */
    public void hideFirstItem(boolean hide){
        hideFirstItme=hide;       
    }
    
    public boolean isFirstItemHide(){
        return hideFirstItme;
    }

}
