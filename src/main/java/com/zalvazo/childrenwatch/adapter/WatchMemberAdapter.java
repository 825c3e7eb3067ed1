/*
 * Shows each watch in a RecyclerView as a round radio-button picture with the watch name, an
 * orange or white ring for concern state, an online or offline icon and a new-message badge.
 * Binding tags the button with its WatchInfo, then builds the picture either from a downloaded
 * icon or from a local boy or girl icon. Each picture is cropped to a circle and the ring and name
 * are drawn over it. Checking a button reports the tagged watch to IChatViewClick with code 0.
 * Pictures are cached by watch serial for getWatchBitmaps, and the add and remove methods change
 * the shared list and notify exact ranges.
 */
package com.zalvazo.childrenwatch.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalvazo.childrenwatch.R;
import com.zalvazo.childrenwatch.db.SqliteHelper;
import com.zalvazo.childrenwatch.net.BabyInfo;
import com.zalvazo.childrenwatch.net.WatchInfo;
import com.zalvazo.childrenwatch.utils.StringUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.readystatesoftware.viewbadger.BadgeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.soulwolf.widget.materialradio.MaterialCompoundButton;
import net.soulwolf.widget.materialradio.MaterialRadioButton;
import net.soulwolf.widget.materialradio.listener.OnButtonCheckedChangeListener;

public class WatchMemberAdapter extends RecyclerView.Adapter<WatchMemberAdapter.MemberViewHolder> {

    private Context mContext;

    private IChatViewClick mItemClickListener;

    /**
     * Pictures keyed by watch serial. A finished download always overwrites its entry, while a
     * local default icon is stored only when no entry exists, so it never replaces a downloaded
     * picture.
     */
    private Map<String, Bitmap> mBitmaps = new HashMap<String, Bitmap>();
    /**
     * The caller's list object itself; add, addAll and remove change it directly.
     */
    private List<WatchInfo> mDataSet;

    public WatchMemberAdapter(Context context, List<WatchInfo> watchList) {
        mContext = context;
        mDataSet = watchList;
    }

    @Override
    public int getItemViewType(int position) {
        // Defers to RecyclerView's default, so every row uses one view type and one layout.
        return super.getItemViewType(position);
    }

    @Override
    public MemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.member_list_item_layout, parent, false);
        return new MemberViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MemberViewHolder holder, int position) {
        // Must be set on every bind because holders are reused, and before the picture loads. The
        // checked-change listener and the picture download read this WatchInfo.
        holder.mWatchIconView.setTag(mDataSet.get(position));
        loadImage(mDataSet.get(position), holder.mWatchIconView);

        // The button is checked exactly when concern is 1. The no-listener setter runs only when
        // the state differs, so binding never reports a selection.
        if (mDataSet.get(position).getIsConcern() == 1) {
            if (!holder.mWatchIconView.isChecked()) {
                holder.mWatchIconView.setCheckedNoListener(true);
            }
        } else {
            if (holder.mWatchIconView.isChecked()) {
                holder.mWatchIconView.setCheckedNoListener(false);
            }
        }

        if (mDataSet.get(position).isOnOff()) {
            holder.mWatchStatus.setImageResource(R.drawable.watch_online);
        } else {
            holder.mWatchStatus.setImageResource(R.drawable.watch_offline);
        }

        // Reapplies the badge on every bind so a reused holder does not keep the previous watch's
        // count.
        holder.updateNewMessages(mDataSet.get(position).getNewMessages());
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    public class MemberViewHolder extends RecyclerView.ViewHolder {
        private MaterialRadioButton mWatchIconView;
        private ImageView mWatchStatus;

        private BadgeView mBadgeView;

        public MemberViewHolder(View itemView) {
            super(itemView);
            mWatchIconView = (MaterialRadioButton) itemView.findViewById(R.id.watch_icon);
            mWatchStatus = (ImageView) itemView.findViewById(R.id.watch_status);
            // The badge is anchored to the picture button, sits at its top left and starts hidden
            // until updateNewMessages shows a count.
            mBadgeView = new BadgeView(mContext, mWatchIconView);
            mBadgeView.setBadgePosition(BadgeView.POSITION_TOP_LEFT);
            mBadgeView.setTextSize(mContext.getResources().getDimension(R.dimen.member_new_message_textsize));
            mBadgeView.hide();

            // Installed once per holder. It reads the tag at event time, so it reports whichever
            // watch is bound now, and only a change to checked is reported.
            mWatchIconView.setOnCheckedChangeListener(new OnButtonCheckedChangeListener() {
                @Override
                public void onCheckedChanged(MaterialCompoundButton buttonView, boolean isChecked) {
                    WatchInfo watchInfo = (WatchInfo) buttonView.getTag();
                    if (mItemClickListener != null && watchInfo != null && isChecked) {
                        mItemClickListener.OnChatViewClick(0, watchInfo, buttonView);
                    }
                }
            });
        }

        public void updateNewMessages(int value) {
            // A count of 0 hides the badge; otherwise the badge shows the number, so 5 shows "5"
            // and anything above 99, such as 150, shows "99+".
            if (value == 0) {
                mBadgeView.hide();
            } else {
                if (value > 99) {
                    mBadgeView.setText("99+");
                } else {
                    mBadgeView.setText("" + value);
                }
                mBadgeView.show();
            }
        }
    }

    public void remove(int position) {
        // The position must be a valid index or List.remove throws; notifyItemRemoved then lets
        // the RecyclerView animate just that row.
        mDataSet.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Returns the index of the first watch whose serial equals imei, or -1 when imei is empty or
     * has no match. Every entry's serial must be non-null for equals to run.
     */
    public int getItemPositionBySn(String imei) {
        int index = -1;
        if (!StringUtils.isEmpty(imei)) {
            for (int i = 0; i < mDataSet.size(); i++) {
                if (mDataSet.get(i).getWatchSn().equals(imei)) {
                    index = i;
                    break;
                }
            }
        }

        return index;
    }

    /**
     * True when any listed watch has the same serial as watchInfo; a null or empty list gives
     * false.
     */
    public boolean hasInsert(WatchInfo watchInfo) {
        boolean result = false;
        if (mDataSet != null && mDataSet.size() > 0) {
            for (WatchInfo watch : mDataSet) {
                if (watch.getWatchSn().equals(watchInfo.getWatchSn())) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    public void add(WatchInfo watchInfo, int position) {
        mDataSet.add(position, watchInfo);
        notifyItemInserted(position);
    }

    public boolean addAll(int location, List<WatchInfo> collection) {
        // Notifies only when the list changed. An empty collection leaves it unchanged, so this
        // returns false and sends no notification.
        if (mDataSet.addAll(location, collection)) {
            notifyItemRangeInserted(location, collection.size());
            return true;
        }
        return false;
    }

    public boolean addAll(List<WatchInfo> collection) {
        // The old size is taken before adding so the notified range starts at the first new row;
        // with 3 watches and 2 added it notifies range (3, 2).
        int lastIndex = mDataSet.size();
        if (mDataSet.addAll(collection)) {
            notifyItemRangeInserted(lastIndex, collection.size());
            return true;
        }
        return false;
    }

    /**
     * Replaces any earlier listener; only one is kept.
     */
    public void addItemClickListener(IChatViewClick listener) {
        mItemClickListener = listener;
    }

    /**
     * Collects cached pictures whose serial appears in watchInfos, at most one per serial. They
     * come in the cache's HashMap key order, not list order, and null is returned rather than an
     * empty array when nothing matches.
     */
    public Bitmap[] getWatchBitmaps(List<WatchInfo> watchInfos) {
        List<Bitmap> bitmapList = new ArrayList<Bitmap>();
        Bitmap[] bitmaps = null;
        if (mBitmaps.size() > 0) {
            for (String sn : mBitmaps.keySet()) {
                for (WatchInfo watch : watchInfos) {
                    if (sn.equals(watch.getWatchSn())) {
                        bitmapList.add(mBitmaps.get(sn));
                        break;
                    }
                }
            }

            if (bitmapList.size() > 0) {
                bitmaps = new Bitmap[bitmapList.size()];
                int index = 0;
                for (Bitmap bitmap : bitmapList) {
                    bitmaps[index] = bitmap;
                    index++;
                }
            }
        }

        return bitmaps;
    }

    /**
     * With an icon URL, the picture loads asynchronously and the button changes on completion if
     * it is still bound to this watch; a failure leaves the current drawable. Without a URL, the
     * boy or girl icon is chosen from the stored baby sex, defaulting to boy when no record exists.
     */
    private void loadImage(final WatchInfo watchInfo, final MaterialRadioButton view) {
        if (!StringUtils.isEmpty(watchInfo.getBabyIcon())) {
            ImageLoader.getInstance().loadImage(watchInfo.getBabyIcon(), new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view1) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view1, FailReason failReason) {
                }

                @Override
                public void onLoadingComplete(String imageUri, View view1, Bitmap loadedImage) {
                    // Cached even if the button has since been rebound, so getWatchBitmaps can
                    // still return this watch's picture.
                    mBitmaps.put(watchInfo.getWatchSn(), loadedImage);
                    // A button since bound to another watch keeps that watch's picture.
                    if (view.getTag() == watchInfo) {
                        view.setButtonDrawable(new BitmapDrawable(mContext.getResources(), bitmapCompound(watchInfo, loadedImage, watchInfo.getWatchName())));
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view1) {

                }
            });
        } else {
            // Looks up the stored baby record by watch serial only to choose between the boy and
            // girl icons.
            BabyInfo babyInfo = SqliteHelper.getInstance(mContext).getBabyInfoBySn(watchInfo.getWatchSn());
            int headiconResid = R.drawable.icon_baby_boy;
            if (babyInfo != null) {
                if (babyInfo.getSex() == BabyInfo.SEX_BOY) {
                    headiconResid = R.drawable.icon_baby_boy;
                } else {
                    headiconResid = R.drawable.icon_baby_girl;
                }
            }

            Bitmap bitmapInfo = BitmapFactory.decodeResource(mContext.getResources(), headiconResid);
            view.setButtonDrawable(new BitmapDrawable(mContext.getResources(), bitmapCompound(watchInfo, bitmapInfo, watchInfo.getWatchName())));

            if (!mBitmaps.containsKey(watchInfo.getWatchSn())) {
                mBitmaps.put(watchInfo.getWatchSn(), bitmapInfo);
            }
        }
    }

    /**
     * Returns a new circle-cropped copy of the picture with the concern ring and the name drawn on
     * it; the source bitmap is not drawn on.
     */
    private Bitmap bitmapCompound(WatchInfo watchInfo, Bitmap mContentBitmap, String mContentText) {
        int resId = R.drawable.thumb_mesh_white_edge;
        if (watchInfo.getIsConcern() == 1) {
            resId = R.drawable.thumb_mesh_orange_edge;
        }

        // The ring is copied to a mutable ARGB_8888 bitmap, and its width sets the size of the
        // whole result.
        Bitmap mBackBitmap = BitmapFactory.decodeResource(mContext.getResources(), resId).copy(Bitmap.Config.ARGB_8888, true);

        // The radius is half the ring width less 2. A 100 px ring gives radius 48 and a 96 by 96
        // circle, smaller than the ring.
        Bitmap resultBitmap = getCroppedBitmap(mContentBitmap, mBackBitmap.getWidth() / 2 - 2);

        if (!mBackBitmap.isMutable()) {
            mBackBitmap = mBackBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }

        Paint paint = new Paint();
        Canvas canvas = new Canvas(resultBitmap);//画板
        // The ring is drawn at (-2, -1) so it centres on the smaller circle; parts beyond the 96
        // by 96 result are cut off.
        canvas.drawBitmap(mBackBitmap, -2, -1, paint);

        if (!StringUtils.isEmpty(mContentText)) {
            Resources resources = mContext.getResources();
            float scale = resources.getDisplayMetrics().density;
            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(Color.WHITE);// 字体颜色
            // The text size is 8 times the display density, so a density of 2 gives 16 px.
            textPaint.setTextSize((int) (8 * scale));// 字体大小
            textPaint.setFakeBoldText(true);// 粗体

            Rect mRect = new Rect();
            textPaint.getTextBounds(mContentText, 0, mContentText.length(), mRect);

            // Centres the text by its measured width; a 96 px result and 40 px text give startX
            // 28. The baseline sits the padding dimension above the bottom edge.
            int startX = (resultBitmap.getWidth() - mRect.width()) / 2;
            int startY = resultBitmap.getHeight() - (int) mContext.getResources().getDimension(R.dimen.member_headicon_text_padding);

            canvas.drawText(mContentText, startX, startY, textPaint);
        }

        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.restore();

        return resultBitmap;
    }

    private Bitmap getCroppedBitmap(Bitmap bmp, int radius) {
        Bitmap sbmp;
        Bitmap circle_bitmap;

        // Any picture that is not already a 2r square is stretched to one, so a non-square source
        // loses its aspect ratio.
        if (bmp.getWidth() != radius * 2 || bmp.getHeight() != radius * 2) {
            sbmp = Bitmap.createScaledBitmap(bmp, radius * 2, radius * 2, false);
        } else {
            sbmp = bmp;
        }

        circle_bitmap = Bitmap.createBitmap(sbmp.getWidth(), sbmp.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(circle_bitmap);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, sbmp.getWidth(), sbmp.getHeight());

        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        paint.setColor(Color.parseColor("#BAB399"));
        // The opaque circle is drawn first. With SRC_IN the picture drawn next keeps only pixels
        // inside it, and the circle's own colour never shows.
        canvas.drawCircle(sbmp.getWidth() / 2, sbmp.getHeight() / 2, sbmp.getWidth() / 2, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(sbmp, rect, rect, paint);

        return circle_bitmap;
    }
}
