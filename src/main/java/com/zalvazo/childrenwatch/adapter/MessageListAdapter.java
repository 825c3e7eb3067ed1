/*
 * Feeds a ListView of chat messages, choosing one row layout per message from its type and, for
 * pictures, from whether the sender id equals the logged-in user id. getView inflates a layout
 * only when no recycled row is given, caches its child views in a ViewHolder stored as the row's
 * tag, then binds avatar, duration, send state, new marker and thumbnail according to the view
 * type. Last, it decides whether the row shows its timestamp and whether the first row is hidden.
 * Clicks on most bound views are forwarded to the IChatViewClick set through setIChatViewClick,
 * while the SOS location link starts LocationViewActivity itself. Remote pictures load through the
 * Universal Image Loader, and the thumbnail view is tagged with its message so a late result for a
 * recycled row is dropped.
 */
package com.zalvazo.childrenwatch.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.de.hdodenhof.circleimageview.CircleImageView;
import com.zalvazo.childrenwatch.AppApplication;
import com.zalvazo.childrenwatch.LocationViewActivity;
import com.zalvazo.childrenwatch.R;
import com.zalvazo.childrenwatch.bitmapCache.ImageCacheLoader;
import com.zalvazo.childrenwatch.media.picker.util.BitmapDecoder;
import com.zalvazo.childrenwatch.media.picker.util.ImageUtil;
import com.zalvazo.childrenwatch.net.AppServerManager;
import com.zalvazo.childrenwatch.net.BabyInfo;
import com.zalvazo.childrenwatch.net.ChatMessage;
import com.zalvazo.childrenwatch.utils.AppConfig;
import com.zalvazo.childrenwatch.utils.AppUtils;
import com.zalvazo.childrenwatch.utils.ScreenUtil;
import com.zalvazo.childrenwatch.utils.StringUtils;
import com.zalvazo.childrenwatch.utils.TimeUtils;
import com.zalvazo.childrenwatch.view.MsgThumbImageView;
import com.zalvazo.childrenwatch.view.UnderlineTextView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.File;
import java.io.Serializable;
import java.util.List;

/**
 * Each row is built from the message at its own position; the neighbouring message matters only
 * for the timestamp, which compares with the message just before.
 */
public class MessageListAdapter extends BaseAdapter {

    /**
     * View type values handed to ListView for recycling; a row is only given back a convertView
     * inflated for the same value, which is what lets getView reuse the cached ViewHolder without
     * checking its layout.
     */
    public static final int VIEW_TYPE_WATCH_CALL = 1;
    public static final int VIEW_TYPE_GUARDIAN_CALL = 2;
    public static final int VIEW_TYPE_GUARDIAN_LISTEN = 3;
    public static final int VIEW_TYPE_WATCH_AUDIO = 4;
    public static final int VIEW_TYPE_GUARDIAN_AUDIO = 5;
    public static final int VIEW_TYPE_SOS = 6;
    public static final int VIEW_TYPE_SECURITY_ZONE = 7;
    public static final int VIEW_TYPE_OTHER_GUARDIAN_AUDIO = 8;
    public static final int VIEW_TYPE_OTHER_GUARDIAN_PICTURE = 9;
    public static final int VIEW_TYPE_GUARDIAN_PICTURE= 11;

    /**
     * ListView requires each value from getItemViewType to lie in 0 to getViewTypeCount() - 1, so
     * with types going up to 11 the count must be at least 12.
     */
    public static final int VIEW_TYPE_COUNT = 12;

    /** 是否隐藏第一条消息 */
    private boolean hideFirstItme = false;
    /**
     * Used for inflating rows, reading resources and config, image loading and starting
     * LocationViewActivity.
     */
    private Context mContext;
    /**
     * Kept by reference, so the caller changes this list in place and then calls
     * notifyDataSetChanged for the rows to be rebuilt.
     */
    private List<ChatMessage> mMessages;
    /**
     * Receives most clicks; it stays null until setIChatViewClick is called, and each listener
     * checks it at click time, so a click before that is ignored.
     */
    private IChatViewClick mChatViewClick;
    /**
     * Watched child's info; may be null, in which case sex becomes -1, avatars fall back to the
     * girl drawable, and the SOS location screen gets no watch info.
     */
    private BabyInfo mBabyInfo;
    /**
     * Its user id decides whether a picture message is drawn as the user's own or as another
     * guardian's.
     */
    private AppServerManager serverManager = null;


    /**
     * The context's application must be an AppApplication, since the cast otherwise throws
     * ClassCastException; the message list is stored as given, not copied.
     */
    public MessageListAdapter(Context context, List<ChatMessage> message, BabyInfo babyInfo) {
        mContext = context;
        mMessages = message;
        this.mBabyInfo = babyInfo;
        this.serverManager=AppServerManager.getInstance((AppApplication)mContext.getApplicationContext());
    }
    
    public void setIChatViewClick(IChatViewClick viewlisten) {
    	mChatViewClick = viewlisten;
    }

    public int getCount() {
        return mMessages.size();
    }

    public Object getItem(int position) {
        return mMessages.get(position);
    }

    /**
     * Ids are positions, so they do not stay with a message when messages are inserted or removed.
     */
    public long getItemId(int position) {
        return position;
    }

    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    /**
     * Tests the message type against each known type in turn; any other type keeps the default, so
     * it gets the guardian audio layout and binding. Example: a GUARDIAN_PICTURE whose uid equals
     * getUserId() gives 11 and the own-picture layout, while any other uid gives 9.
     */
    public int getItemViewType(int position) {

        int ret = VIEW_TYPE_GUARDIAN_AUDIO;
        if (mMessages.get(position).getMsgType() ==ChatMessage.GUARDIAN_AUDIO) {
            ret = VIEW_TYPE_GUARDIAN_AUDIO;
        }
        else if (mMessages.get(position).getMsgType() == ChatMessage.WATCH_AUDIO) {
            ret = VIEW_TYPE_WATCH_AUDIO;
        }
        else if (mMessages.get(position).getMsgType() == ChatMessage.SECURITY_ZONE) {
            ret = VIEW_TYPE_SECURITY_ZONE;
        }
        else if (mMessages.get(position).getMsgType() == ChatMessage.SOS) {
            ret = VIEW_TYPE_SOS;
        }
        else if (mMessages.get(position).getMsgType() == ChatMessage.OTHER_GUARDIAN_AUDIO) {
            ret = VIEW_TYPE_OTHER_GUARDIAN_AUDIO;
        }else if (mMessages.get(position).getMsgType() == ChatMessage.GUARDIAN_PICTURE) {

            // getUid() is dereferenced here, so picture messages need a uid.
            if (mMessages.get(position).getUid().equals(serverManager.getUserId())) {
                ret=VIEW_TYPE_GUARDIAN_PICTURE;
            }
            else{
                ret=VIEW_TYPE_OTHER_GUARDIAN_PICTURE;
            }

        }

        return ret;
    }

    /**
     * Works in three stages: create the holder when v is null, bind by view type only when the
     * message has an sn, then set the timestamp and first-row visibility. A recycled v keeps
     * whatever its previous message left in it, so the branches set visibility in both directions
     * wherever it varies.
     */
    public View getView(final int position, View v, ViewGroup vg) {

        final ChatMessage chatMessage = mMessages.get(position);
        final int viewType = getItemViewType(position);

        ViewHolder holder = null;
        if (v != null) {
            // A recycled row is taken to carry a ViewHolder of the matching layout, because
            // ListView recycles rows per view type.
            holder = (ViewHolder)v.getTag();
        }
        else {
            holder = new ViewHolder();

            if (viewType == VIEW_TYPE_GUARDIAN_AUDIO) {
                // No parent is passed, so the root's XML layout size is not turned into
                // LayoutParams; ListView supplies default ones when it adds the row.
                v = LayoutInflater.from(mContext).inflate(R.layout.guardian_audio_item_layout, null);

                // Only the fields this layout needs are filled and the rest of the holder stays
                // null, so the binding branch for a type must touch only the fields set in its
                // creation branch.
                holder.mTipText1 = (TextView) v.findViewById(R.id.tv_length);
                holder.mChatView = v.findViewById(R.id.iv_voice_layout);
                holder.mAudioImage = (ImageView) v.findViewById(R.id.iv_voice);
                holder.mPb = (ProgressWheel) v.findViewById(R.id.pb_sending);
                holder.mAudioStatus = (ImageView) v.findViewById(R.id.send_status);
                holder.mNewAudio = (ImageView) v.findViewById(R.id.iv_new_voice);
                holder.mUserIcon = (CircleImageView) v.findViewById(R.id.iv_userhead);
            }
            else if (viewType == VIEW_TYPE_WATCH_AUDIO) {
                v = LayoutInflater.from(mContext).inflate(R.layout.watch_audio_item_layout, null);

                holder.mTipText1 = (TextView) v.findViewById(R.id.tv_length);
                holder.mChatView = v.findViewById(R.id.iv_voice_layout);
                holder.mAudioImage = (ImageView) v.findViewById(R.id.iv_voice);
                holder.mNewAudio = (ImageView) v.findViewById(R.id.iv_new_voice);
                holder.mUserIcon = (CircleImageView) v.findViewById(R.id.iv_userhead);
                holder.mPb = (ProgressWheel) v.findViewById(R.id.pb_sending);
            }

            else if (viewType == VIEW_TYPE_SECURITY_ZONE) {
                v = LayoutInflater.from(mContext).inflate(R.layout.message_security_zone_item_layout, null);

                holder.mTipText1 = (TextView) v.findViewById(R.id.iv_message);
                holder.mChatView = v.findViewById(R.id.iv_voice_layout);
                holder.mUserIcon = (CircleImageView) v.findViewById(R.id.iv_userhead);
            }
            else if (viewType == VIEW_TYPE_SOS) {
                v = LayoutInflater.from(mContext).inflate(R.layout.message_sos_item_layout, null);


                holder.mTipText1 = (TextView) v.findViewById(R.id.iv_message);
                holder.mChatView = v.findViewById(R.id.iv_voice_layout);
                holder.mUserIcon = (CircleImageView) v.findViewById(R.id.iv_userhead);
                holder.mPlayView = (UnderlineTextView) v.findViewById(R.id.iv_play_layout);
                holder.mViewLocationView = (UnderlineTextView) v.findViewById(R.id.iv_view_location_layout);
                holder.mTipText2 = (TextView) v.findViewById(R.id.tv_length);
                holder.mAudioImage = (ImageView) v.findViewById(R.id.iv_voice);
                holder.mSOSView = v.findViewById(R.id.iv_view_sos_layout);
            }

            else if(viewType == VIEW_TYPE_OTHER_GUARDIAN_AUDIO) {
                // Other guardians' audio reuses the watch audio layout, so both bind the same set
                // of views.
                v = LayoutInflater.from(mContext).inflate(R.layout.watch_audio_item_layout, null);

                holder.mTipText1 = (TextView) v.findViewById(R.id.tv_length);
                holder.mChatView = v.findViewById(R.id.iv_voice_layout);
                holder.mAudioImage = (ImageView) v.findViewById(R.id.iv_voice);
                holder.mNewAudio = (ImageView) v.findViewById(R.id.iv_new_voice);
                holder.mUserIcon = (CircleImageView) v.findViewById(R.id.iv_userhead);
                holder.mPb = (ProgressWheel) v.findViewById(R.id.pb_sending);

            }else if(viewType == VIEW_TYPE_GUARDIAN_PICTURE) {
                 v = LayoutInflater.from(mContext).inflate(R.layout.guardian_picture_item_layout, null);

                holder.mChatView = v.findViewById(R.id.iv_voice_layout);
                holder.mPb = (ProgressWheel) v.findViewById(R.id.pb_sending);
                holder.mAudioStatus = (ImageView) v.findViewById(R.id.send_status);
                holder.mNewAudio = (ImageView) v.findViewById(R.id.iv_new_voice);
                holder.mUserIcon = (CircleImageView) v.findViewById(R.id.iv_userhead);
                holder.mMsgThumbImageView=(MsgThumbImageView)v.findViewById(R.id.message_item_thumb_thumbnail) ;


            }
            else if(viewType == VIEW_TYPE_OTHER_GUARDIAN_PICTURE) {
                // Pictures from other users use the left-side layout, the only one whose loading
                // wheel is looked up, so mPicturePb is null for every other type.
                v = LayoutInflater.from(mContext).inflate(R.layout.guardian_picture_left_item_layout, null);

                holder.mChatView = v.findViewById(R.id.iv_voice_layout);
                holder.mPb = (ProgressWheel) v.findViewById(R.id.pb_sending);
                holder.mAudioStatus = (ImageView) v.findViewById(R.id.send_status);
                holder.mNewAudio = (ImageView) v.findViewById(R.id.iv_new_voice);
                holder.mUserIcon = (CircleImageView) v.findViewById(R.id.iv_userhead);
                holder.mMsgThumbImageView=(MsgThumbImageView)v.findViewById(R.id.message_item_thumb_thumbnail) ;
                holder.mPicturePb=(ProgressWheel)v.findViewById(R.id.message_picture_loadpb) ;

            }

            // Stored as the row's tag so the recycled branch can get the holder back without more
            // findViewById calls.
            v.setTag(holder);
        }

        // Binding runs only for messages with an sn; without one the row keeps its views as
        // inflated or as left by its last message.
        if(chatMessage.getSn() != null) {
            if (viewType == VIEW_TYPE_GUARDIAN_AUDIO) {
                // A recycled row may have been hidden as the first item, so it is made visible
                // before binding.
                if (v.getVisibility() == View.GONE) {
                    v.setVisibility(View.VISIBLE);
                }

                // The logged-in user's avatar comes from app config; when the value is empty the
                // icon is left as it was, including any image from a recycled row.
                String headIcon = AppConfig.getInstance(mContext).getConfig("user.headicon");
                if(!StringUtils.isEmpty(headIcon)) {
                    // The loader is a shared instance, so fade-in is switched off just before each
                    // avatar load to apply to that load.
                    ImageCacheLoader.getInstance(mContext).setImageFadeIn(false);
                    ImageCacheLoader.getInstance(mContext).loadImage(AppConfig.getInstance(mContext).getConfig("user.headicon"), holder.mUserIcon,300,300);
                }

                holder.mUserIcon.setTouchable(false);

                final ViewHolder finalHolder = holder;
                // Duration is shown as the value followed by two quote marks, for example 7
                // becomes 7 ''.
                holder.mTipText1.setText(chatMessage.getEventContinueTime()+" ''");
                holder.mChatView.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View view) {
                        if (mChatViewClick != null) {
                        	// The listener looks up mMessages at click time with the captured
                        	// position, so it reports whatever message sits at that index when
                        	// clicked, together with the row's audio image.
                        	mChatViewClick.OnChatViewClick(viewType,mMessages.get(position),finalHolder.mAudioImage);
                        }
                    }
                });
                holder.mAudioStatus.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // The tag tells the shared callback this click came from the status icon
                        // rather than the bubble, since both pass the same view type and message.
                        view.setTag("audio_status");
                        if (mChatViewClick != null) {
                            mChatViewClick.OnChatViewClick(viewType,mMessages.get(position),view);
                        }
                    }
                });
                // getLocal() of 1 shows the progress wheel, 2 shows the status icon, and any other
                // value hides both.
                if (chatMessage.getLocal() == 1) {
                    holder.mPb.setVisibility(View.VISIBLE);
                    holder.mAudioStatus.setVisibility(View.INVISIBLE);
                }
                else if(chatMessage.getLocal() == 2){
                    holder.mPb.setVisibility(View.INVISIBLE);
                    holder.mAudioStatus.setVisibility(View.VISIBLE);
                }else{
                    holder.mPb.setVisibility(View.INVISIBLE);
                    holder.mAudioStatus.setVisibility(View.INVISIBLE);
                }
            }
            else  if (viewType == VIEW_TYPE_WATCH_AUDIO) {
                // With no baby info sex is -1, which is not SEX_BOY, so the girl drawable is
                // chosen.
                int sex = mBabyInfo != null ? mBabyInfo.getSex() : -1;
                int headiconResid = sex==BabyInfo.SEX_BOY?R.drawable.icon_baby_boy:R.drawable.icon_baby_girl;
                // The child's stored head icon is used only when the message's sn matches the
                // child's sn; a message from another sn gets the default drawable.
                if(mBabyInfo != null && mBabyInfo.getSn().equals(chatMessage.getSn())) {
                    if(!StringUtils.isEmpty(mBabyInfo.getHeadIcon())) {
                        ImageCacheLoader.getInstance(mContext).setImageFadeIn(false);
                        ImageCacheLoader.getInstance(mContext).loadImage(mBabyInfo.getHeadIcon(), holder.mUserIcon,300,300);
                    }
                    else {
                        holder.mUserIcon.setImageResource(headiconResid);
                    }
                }
                else {
                    holder.mUserIcon.setImageResource(headiconResid);
                }

                holder.mUserIcon.setTouchable(false);
                holder.mTipText1.setText(chatMessage.getEventContinueTime()+" ''");
                final ViewHolder finalHolder = holder;
                holder.mChatView.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View view) {
                        if (mChatViewClick != null) {
                        	// Here the whole holder is passed, giving the receiver every cached
                        	// view of the row instead of a single view.
                        	mChatViewClick.OnChatViewClick(viewType,mMessages.get(position),finalHolder);
                        }
                    }
                });
                
                // Only getIsNew() of 1 shows the marker; any other value hides it, clearing a
                // marker left by a recycled row.
                if(chatMessage.getIsNew() == 1){
                    holder.mNewAudio.setVisibility(View.VISIBLE);
                }
                else {
                    holder.mNewAudio.setVisibility(View.INVISIBLE);
                }
                
            }
            else if (viewType == VIEW_TYPE_OTHER_GUARDIAN_AUDIO) {
                int sex = mBabyInfo != null ? mBabyInfo.getSex() : -1;
                int headiconResid = sex == BabyInfo.SEX_BOY ? R.drawable.icon_baby_boy : R.drawable.icon_baby_girl;
                // Other guardians' avatars come from the message's own icon id, falling back to
                // the child's drawable chosen by sex.
                if (!StringUtils.isEmpty(chatMessage.getIconId())) {
                    ImageCacheLoader.getInstance(mContext).setImageFadeIn(false);
                    ImageCacheLoader.getInstance(mContext).loadImage(chatMessage.getIconId(), holder.mUserIcon, 300, 300);
                } else {
                    holder.mUserIcon.setImageResource(headiconResid);
                }
                holder.mUserIcon.setTouchable(false);
                holder.mTipText1.setText(chatMessage.getEventContinueTime() + " ''");
                final ViewHolder finalHolder = holder;
                holder.mChatView.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View view) {
                        if (mChatViewClick != null) {
                            mChatViewClick.OnChatViewClick(viewType, mMessages.get(position), finalHolder);
                        }
                    }
                });

                if (chatMessage.getIsNew() == 1) {
                    holder.mNewAudio.setVisibility(View.VISIBLE);
                } else {
                    holder.mNewAudio.setVisibility(View.INVISIBLE);
                }
            }
            else if (viewType == VIEW_TYPE_OTHER_GUARDIAN_PICTURE) {
                if (v.getVisibility() == View.GONE) {
                    v.setVisibility(View.VISIBLE);
                }
                int sex = mBabyInfo != null ? mBabyInfo.getSex() : -1;
                int headiconResid = sex == BabyInfo.SEX_BOY ? R.drawable.icon_baby_boy : R.drawable.icon_baby_girl;
                if (!StringUtils.isEmpty(chatMessage.getIconId())) {
                    ImageCacheLoader.getInstance(mContext).setImageFadeIn(false);
                    ImageCacheLoader.getInstance(mContext).loadImage(chatMessage.getIconId(), holder.mUserIcon, 300, 300);
                } else {
                    holder.mUserIcon.setImageResource(headiconResid);
                }
                holder.mUserIcon.setTouchable(false);
                // Shows the loading wheel while the remote picture is fetched; loadRemoteImage
                // hides it when the load completes or fails.
                if(holder.mPicturePb != null){
                    holder.mPicturePb.setVisibility(View.VISIBLE);
                }
                // With a null path setImageSize falls back to 200 by 200 bounds, so the
                // placeholder gets a square size until the real bitmap arrives and the view is
                // resized.
                setImageSize(null, holder.mMsgThumbImageView);
                holder.mMsgThumbImageView.loadAsResource(R.drawable.nim_image_default, getImageMaxEdge(), getImageMaxEdge(), maskBg());
                // Starts the asynchronous fetch; if it fails the placeholder stays in the view.
                loadRemoteImage(chatMessage, holder.mMsgThumbImageView, holder.mPicturePb);
                holder.mChatView.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View view) {
                        if (mChatViewClick != null) {
                            mChatViewClick.OnChatViewClick(viewType, mMessages.get(position), view);
                        }
                    }
                });

                if (chatMessage.getIsNew() == 1) {
                    holder.mNewAudio.setVisibility(View.VISIBLE);
                } else {
                    holder.mNewAudio.setVisibility(View.INVISIBLE);
                }
            }
            else if (viewType==VIEW_TYPE_GUARDIAN_PICTURE) {
                if (v.getVisibility() == View.GONE) {
                    v.setVisibility(View.VISIBLE);
                }

                String headIcon = AppConfig.getInstance(mContext).getConfig("user.headicon");
                if(!StringUtils.isEmpty(headIcon)) {
                    ImageCacheLoader.getInstance(mContext).setImageFadeIn(false);
                    ImageCacheLoader.getInstance(mContext).loadImage(AppConfig.getInstance(mContext).getConfig("user.headicon"), holder.mUserIcon,300,300);
                }

                holder.mUserIcon.setTouchable(false);

                // Own pictures treat getSourceUrl() as a local file path, both for reading the
                // bounds and for loading the image.
                setImageSize(chatMessage.getSourceUrl(), holder.mMsgThumbImageView);
                holder.mMsgThumbImageView.loadAsPath(chatMessage.getSourceUrl(), getImageMaxEdge(), getImageMaxEdge(), maskBg());


                holder.mChatView.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View view) {
                        if (mChatViewClick != null) {
                            mChatViewClick.OnChatViewClick(viewType,mMessages.get(position),view);
                        }
                    }
                });
                holder.mAudioStatus.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // Marks the click as coming from the picture's status icon, so the
                        // callback can tell it from a click on the bubble.
                        view.setTag("picture_status");
                        if (mChatViewClick != null) {
                            mChatViewClick.OnChatViewClick(viewType,mMessages.get(position),view);
                        }
                    }
                });
                // Same mapping as for own audio: 1 shows the progress wheel, 2 the status icon,
                // anything else hides both.
                if (chatMessage.getLocal() == 1) {
                    holder.mPb.setVisibility(View.VISIBLE);
                    holder.mAudioStatus.setVisibility(View.INVISIBLE);
                }
                else if(chatMessage.getLocal() == 2){
                    holder.mPb.setVisibility(View.INVISIBLE);
                    holder.mAudioStatus.setVisibility(View.VISIBLE);

                }else{
                    holder.mPb.setVisibility(View.INVISIBLE);
                    holder.mAudioStatus.setVisibility(View.INVISIBLE);

                }
            }
            
            else if (viewType == VIEW_TYPE_SECURITY_ZONE) {
                int sex = mBabyInfo != null ? mBabyInfo.getSex() : -1;
                int headiconResid = sex==BabyInfo.SEX_BOY? R.drawable.icon_baby_boy: R.drawable.icon_baby_girl;
                if(mBabyInfo != null && mBabyInfo.getSn().equals(chatMessage.getSn())) {
                    if(!StringUtils.isEmpty(mBabyInfo.getHeadIcon())) {
                        ImageCacheLoader.getInstance(mContext).setImageFadeIn(false);
                        ImageCacheLoader.getInstance(mContext).loadImage(mBabyInfo.getHeadIcon(), holder.mUserIcon,300,300);
                    }
                    else {
                        holder.mUserIcon.setImageResource(headiconResid);
                    }
                }
                else {
                    holder.mUserIcon.setImageResource(headiconResid);
                }
                holder.mUserIcon.setTouchable(false);
                // The converted update time and the message text share one TextView, separated by
                // a line break.
                String time = chatMessage.getUpdateTime();
                String date = TimeUtils.convertTimeFormat(time);
                holder.mTipText1.setText(date+"\n"+chatMessage.getMessage());
            }

            else if (viewType == VIEW_TYPE_SOS) {
                int sex = mBabyInfo != null ? mBabyInfo.getSex() : -1;
                int headiconResid = sex==BabyInfo.SEX_BOY? R.drawable.icon_baby_boy: R.drawable.icon_baby_girl;
                // The SOS audio area appears only when the message has a source url.
                if(StringUtils.isEmpty(chatMessage.getSourceUrl())){
                    holder.mSOSView.setVisibility(View.GONE);
                }else{
                    holder.mSOSView.setVisibility(View.VISIBLE);
                }
                if(mBabyInfo != null && mBabyInfo.getSn().equals(chatMessage.getSn())) {
                    if(!StringUtils.isEmpty(mBabyInfo.getHeadIcon())) {
                        ImageCacheLoader.getInstance(mContext).setImageFadeIn(false);
                        ImageCacheLoader.getInstance(mContext).loadImage(mBabyInfo.getHeadIcon(), holder.mUserIcon,300,300);
                    }
                    else {
                        holder.mUserIcon.setImageResource(headiconResid);
                    }
                }
                else {
                    holder.mUserIcon.setImageResource(headiconResid);
                }
                holder.mUserIcon.setTouchable(false);
                String time = chatMessage.getUpdateTime();
                String date = TimeUtils.convertTimeFormat(time);
                // A fixed SOS string stands in the place that security zone rows fill with the
                // message text.
                holder.mTipText1.setText(date + "\n" + mContext.getResources().getString(R.string.message_audio_new_sos));

                holder.mTipText2.setText(chatMessage.getEventContinueTime()+" ''");

                final ViewHolder finalHolder = holder;
                holder.mPlayView.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View view) {
                        if (mChatViewClick != null) {
                            mChatViewClick.OnChatViewClick(viewType,mMessages.get(position),finalHolder.mAudioImage);
                        }
                    }
                });

                holder.mViewLocationView.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View view) {
                        // The location link is handled here instead of through mChatViewClick; the
                        // message is cast to Serializable, so the cast throws unless ChatMessage
                        // implements it.
                        Intent intent = new Intent(mContext, LocationViewActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable(AppUtils.CHAT_MESSAGE_KEY, (Serializable)mMessages.get(position));
                        // Watch info is added only when present, so the location screen may
                        // receive the message alone.
                        if(mBabyInfo != null) bundle.putSerializable(AppUtils.WATCH_INFO_KEY, mBabyInfo);
                        intent.putExtras(bundle);
                        mContext.startActivity(intent);
                    }
                });
            }
        }

        // Timestamp handling runs only for messages with an sn and dereferences the view with id
        // timestamp, so every layout used here must contain one.
        if(chatMessage.getSn() != null) {
            TextView timeStamp = (TextView) v.findViewById(R.id.timestamp);
            // The first row always shows its time.
            if(position == 0){
                timeStamp.setText(TimeUtils.convertTimeFormat(chatMessage.getUpdateTime()));
                timeStamp.setVisibility(View.VISIBLE);
            }else{
                // The offset is in seconds between this message and the previous one, and its
                // absolute value is tested, so the result does not depend on the list's sort
                // order. Example: a gap of 179 seconds hides the stamp, a gap of 180 shows it.
                long offset = TimeUtils.getTimeOffsetSecond(
                        chatMessage.getUpdateTime(), mMessages.get(position - 1).getUpdateTime());
                //与前一个信息相隔超过3分钟在显示时间
                if (Math.abs(offset) < 3 * 60) {
                    timeStamp.setVisibility(View.GONE);
                } else {
                    timeStamp.setVisibility(View.VISIBLE);
                    timeStamp.setText(TimeUtils.convertTimeFormat(
                            chatMessage.getUpdateTime()));
                }
            }
        }

        // 按标识隐藏第1条
        if (position == 0) {
            // Hiding sets the row GONE while getCount still includes it, so every position keeps
            // its index.
            if(hideFirstItme){
                v.setVisibility(View.GONE);
            }else{
                // 以防出现一直隐藏
                if (v.getVisibility() == View.GONE) {
                    v.setVisibility(View.VISIBLE);
                }
            }
        } else if (v.getVisibility() == View.GONE) {
            v.setVisibility(View.VISIBLE);
        }

        return v;
    }

    /**
     * Cache of child views for one inflated row; which fields are set depends on the layout chosen
     * in getView.
     */
    public class ViewHolder {

        public View mChatView;
        public TextView mTipText1;
        public TextView mTipText2;
        public ImageView mAudioImage;
        public ProgressWheel mPb;
        public ImageView mNewAudio;
        public UnderlineTextView mPlayView;
        public UnderlineTextView mViewLocationView;
        public ImageView mAudioStatus;
        public CircleImageView mUserIcon;
        public View mSOSView;
        public ProgressWheel mPicturePb;
        public MsgThumbImageView mMsgThumbImageView;
    }

    /**
     * Returns the scaled density, the factor that turns sp values into pixels for this context's
     * display.
     */
    public static float display(Context context) {
        return context.getResources().getDisplayMetrics().scaledDensity;
    }


    /**
     * Takes effect the next time getView runs for position 0, so the caller needs
     * notifyDataSetChanged for a row already on screen to change.
     */
    public void hideFirstItem(boolean flag){
        hideFirstItme=flag;
    }

    public boolean isFirstItemHide(){
        return hideFirstItme;
    }
    /**
     * 设置长宽
     */
    private void setLayoutParams(int width, int height, View... views) {
        // Each view must already have LayoutParams, as inflated children do, since the width and
        // height are written into the existing object before it is set back.
        for (View view : views) {
            ViewGroup.LayoutParams maskParams = view.getLayoutParams();
            maskParams.width = width;
            maskParams.height = height;
            view.setLayoutParams(maskParams);
        }
    }
    /**
     * 设置图片的尺寸
     */
    private void setImageSize(String thumbPath, View thumbnail) {
        // Bounds are width then height read from the file; a null path or a null result falls back
        // to 200 by 200.
        int[] bounds = null;
        if (thumbPath != null) {
            bounds = BitmapDecoder
                    .decodeBound(new File(thumbPath));
        }

        if (bounds == null) {
            bounds = new int[]{200, 200};
        }

        if (bounds != null) {
            // Passes the bounds with the max and min edges, both derived from screen width, and
            // applies the returned size to the thumbnail.
            ImageUtil.ImageSize imageSize = ImageUtil.getThumbnailDisplaySize(bounds[0], bounds[1], getImageMaxEdge(),
                    getImageMinEdge());
            setLayoutParams(imageSize.width, imageSize.height, thumbnail);
        }
    }

    /**
     * Same sizing as setImageSize, but the bounds come from an already decoded bitmap; it runs
     * once a remote picture arrives.
     */
    private void setImageSizeFromBitmap(Bitmap bitmap, View thumbnail) {
        int[] bounds = null;
        if (bitmap != null) {
            bounds = new int[]{bitmap.getWidth(),bitmap.getHeight()};
        }

        if (bounds == null) {
            bounds = new int[]{200, 200};
        }

        if (bounds != null) {
            ImageUtil.ImageSize imageSize = ImageUtil.getThumbnailDisplaySize(bounds[0], bounds[1], getImageMaxEdge(),
                    getImageMinEdge());
            setLayoutParams(imageSize.width, imageSize.height, thumbnail);
        }
    }

    /**
     * One mask background drawable is used for every thumbnail load, placeholder, local file or
     * remote bitmap.
     */
    private int maskBg() {
        return R.drawable.nim_message_item_round_bg;
    }

    /**
     * 图片最大长宽
     */
    private static int getImageMaxEdge() {
        // Max edge is 0.390625 of ScreenUtil.screenWidth, truncated: a 1080 px wide screen gives
        // 421.875, so 421. The static width is read on each call, so it must be set before rows
        // are built.
        return (int) (0.390625 * ScreenUtil.screenWidth);
    }

    /**
     * 图片最小长宽
     */
    private static int getImageMinEdge() {
        // Min edge is 0.20625 of the screen width, truncated: 1080 px gives 222.75, so 222.
        return (int) (0.20625 * ScreenUtil.screenWidth);
    }

    private void loadRemoteImage(final ChatMessage message, final View imageView, final ProgressWheel pbView) {
        // The url comes from getSourceUrl(), the same field the own-picture branch reads as a
        // local path.
        final String remote = message.getSourceUrl();
        // Bitmaps are cached on disk only, not in memory, and decoded as RGB_565, which takes 2
        // bytes per pixel and has no alpha.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        // The view is tagged with the message it now shows, so a recycled row drops the late
        // answer for the message it showed before.
        imageView.setTag(message);
        // loadImage only fetches and decodes; the bitmap reaches the view through the listener,
        // not through the loader.
        ImageLoader.getInstance().loadImage(remote, defaultOptions ,new ImageLoadingListener(){
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // The tag check compares references, so a distinct message object with equal
                // content still counts as a different message and the result is dropped.
                if (imageView.getTag() != message) {
                    return;
                }
                pbView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                if (imageView.getTag() != message) {
                    return;
                }
                // pbView may be null when the row's layout has no loading wheel.
                if (pbView != null) {
                    pbView.setVisibility(View.INVISIBLE);
                }

                // The view is resized from the bitmap's real dimensions first, so it has its final
                // size when the bitmap is drawn with the same max edge and mask.
                setImageSizeFromBitmap(bitmap, imageView);
                ((MsgThumbImageView) imageView).loadAsBitmap(bitmap, getImageMaxEdge(), getImageMaxEdge(), maskBg());

            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });

    }
}
