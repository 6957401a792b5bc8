/*
 * Feeds a RecyclerView that shows media picked for a post: a fixed header cell comes first, then
 * one cell per image or video path. The list lives in a DataManager whose first entry is a null
 * placeholder, so data index and adapter position match and position 0 renders the header.
 * getItemViewType picks the layout from the path's extension, onCreateViewHolder inflates it, and
 * onBindViewHolder loads the thumbnail and wires the preview and delete clicks. Deletions edit the
 * shared list in place and are reported through OnDeleteDataListener.
 */
package logical.thinking.junyucamera.module.community.adapter;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import cc.shinichi.library.ImagePreview;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.FileUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import logical.thinking.junyucamera.R;
import logical.thinking.junyucamera.base.adapter.DataManager;
import logical.thinking.junyucamera.utils.DataUtilKt;

public class DynamicPublishImageAdapter extends RecyclerView.Adapter<DynamicPublishImageAdapter.MyViewHolder> {
    /**
     * View type used for position 0 only; it is bound with no data, because its entry is the null
     * placeholder.
     */
    public static final int VIEW_TYPE_HEADER = -1;
    public static final int VIEW_TYPE_ITEM = 0;
    public static final int VIEW_TYPE_VIDEO = 1;

    /**
     * Holds every cell's entry, header placeholder included; getItemCount and all bindings read
     * this list, and getDataManager hands out this same instance.
     */
    private DataManager<Object> mDataManager = new DataManager<>(this);

    private OnItemClickListener mOnItemClickListener;
    private OnDeleteDataListener mOnDeleteDataListener;


    /**
     * Seeds the null header entry before any media, so the first real path lands at position 1.
     */
    public DynamicPublishImageAdapter() {
        mDataManager.addData(null);
    }

    /**
     * Only VIEW_TYPE_HEADER and VIEW_TYPE_VIDEO get their own layouts; any other type,
     * VIEW_TYPE_ITEM included, falls through to the image item layout.
     */
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view;
        if (viewType == VIEW_TYPE_HEADER)
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.header_dynamic_publish_image, viewGroup, false);
        else if (viewType == VIEW_TYPE_VIDEO)
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycler_item_dynamic_publish_video, viewGroup, false);
        else view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycler_item_dynamic_publish_image, viewGroup, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final DynamicPublishImageAdapter.MyViewHolder holder, final int position) {
        // The holder's view type comes from getItemViewType for this same position, so the item
        // and video cases never read the null placeholder at index 0.
        switch (holder.getItemViewType()) {
            case VIEW_TYPE_HEADER:
                break;
            // Glide loads the entry center-cropped and caches both the source and the transformed
            // result on disk.
            case VIEW_TYPE_ITEM:
                //初始化图片加载
                Glide.with(holder.mIv)
                     .load(mDataManager.getDatas().get(position))
                     .diskCacheStrategy(DiskCacheStrategy.ALL)
                     .centerCrop()
                     .into(holder.mIv);
                holder.mIv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // the bound position may be stale after earlier removals
                        int current = holder.getAdapterPosition();
                        if (current == RecyclerView.NO_POSITION) {
                            return;
                        }
                        // Opens the previewer on this one image alone, hence index 0; the entry's
                        // string form is passed as the image.
                        ImagePreview.getInstance()
                                    .setContext(view.getContext())
                                    .setIndex(0)
                                    .setImage(mDataManager.getDatas().get(current).toString())
                                    .start();
                    }
                });
                //删除事件
                holder.mDelete.setTag(position);
                holder.mDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int current = holder.getAdapterPosition();
                        if (current == RecyclerView.NO_POSITION) {
                            return;
                        }
                        // Removes the entry straight from the shared list and notifies only that
                        // slot, so the RecyclerView animates the removal and later positions shift
                        // down by one; the listener then receives the constant 0, not the removed
                        // index.
                        mDataManager.getDatas().remove(current);
                        notifyItemRemoved(current);
                        if (mOnDeleteDataListener != null) {
                            mOnDeleteDataListener.delete(0);
                        }
                    }
                });
                break;
            case VIEW_TYPE_VIDEO:
                // Video thumbnails come from DataUtilKt.getVideoFrame, given the path string and
                // the target view, rather than from Glide.
                DataUtilKt.getVideoFrame(mDataManager.getDatas().get(position).toString(), holder.mIv);
                holder.mDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int current = holder.getAdapterPosition();
                        if (current == RecyclerView.NO_POSITION) {
                            return;
                        }
                        // Same in-place removal as for images, but here the listener receives 1.
                        mDataManager.getDatas().remove(current);
                        notifyItemRemoved(current);
                        if (mOnDeleteDataListener != null) {
                            mOnDeleteDataListener.delete(1);
                        }
                    }
                });
                holder.mIv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int current = holder.getAdapterPosition();
                        if (current == RecyclerView.NO_POSITION) {
                            return;
                        }
                        // Hands the video to another app through an ACTION_VIEW intent typed
                        // video/mp4 and started via ActivityUtils.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        Uri data = Uri.parse(mDataManager.getDatas().get(current).toString());
                        intent.setDataAndType(data, "video/mp4");
                        ActivityUtils.startActivity(intent);
                    }
                });
                break;
        }

    }

    @Override
    public int getItemCount() {
        return mDataManager.getSize();
    }

    /**
     * Example: position 0 gives VIEW_TYPE_HEADER without touching the data; "/sdcard/a.mp4" has
     * extension "mp4" and gives VIEW_TYPE_VIDEO; "/sdcard/b.jpg" gives VIEW_TYPE_ITEM. Checking
     * position 0 first keeps toString away from the null placeholder.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return VIEW_TYPE_HEADER;
        } else if ((FileUtils.getFileExtension(mDataManager.getDatas().get(position).toString())).contains("mp4")) {
            return VIEW_TYPE_VIDEO;
        } else {
            return VIEW_TYPE_ITEM;
        }
    }

    /**
     * Shared by all three layouts; mIv and mDelete are looked up by id, so a layout without those
     * ids leaves them null.
     */
    class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView mIv;
        ImageView mDelete;

        MyViewHolder(View itemView) {
            super(itemView);
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION || position == 0) {
                itemView.setOnClickListener(this);
            }
            mIv = itemView.findViewById(R.id.iv);
            mDelete = itemView.findViewById(R.id.iv_delete);
        }

        /**
         * Forwards whole-cell clicks, with the holder's current adapter position, to the item
         * listener when one is set.
         */
        @Override
        public void onClick(View view) {
            if (null != mOnItemClickListener) {
                mOnItemClickListener.onItemClick(itemView, getAdapterPosition());
            }
        }
    }

    /**
     * Returns the live list holder itself, so entries added through it feed the next binding.
     */
    public DataManager<Object> getDataManager() {
        return mDataManager;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public void setOnDeleteDataListener(OnDeleteDataListener listener) {
        this.mOnDeleteDataListener = listener;
    }

    /**
     * Receives 0 after an image is removed and 1 after a video is removed; despite the parameter
     * name, the value is not the removed position.
     */
    public interface OnDeleteDataListener {
        void delete(int position);
    }

}
