package logical.thinking.junyucamera.base.adapter;

import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class BaseAdapter<T> extends RecyclerView.Adapter<BaseViewHolder> {

    public final static int TYPE_DEFAULT = 0;//默认类型为同一布局条目
    public final static int TYPE_MODEL = 1;//按类型加载不同布局条目
    public final static int TYPE_CUSTOM = 2;//自定义加载不同布局条目

    private int type = TYPE_DEFAULT;
    private List<T> mDatas = new ArrayList<>();//指定类型为T的数据
    private int mItemLayoutRes = -1;//默认条目布局
    private ArrayMap<Integer, Integer> mTypeMap;//条目类型，与条目布局一一对应(未匹配时使用默认条目布局)

    private OnItemClickListener mOnItemClickListener;//设置了Viewholder点击事件

    public final static int HEADER = -1;//header
    public final static int ITEM = 0;//item
    public final static int FOOTER = 1;//footer

    private int mHeaderLayoutRes;

    public BaseAdapter(int itemLayoutRes) {
        mItemLayoutRes = itemLayoutRes;
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View view = null;

        // The header type inflates the header layout; a view type with a mapped layout inflates
        // that layout; unmatched types, or no map at all, use the default item layout.
        if(viewType == HEADER){
            view = inflater.inflate(mHeaderLayoutRes, parent, false);
        }else if(mTypeMap != null && !mTypeMap.isEmpty()){
            for(Map.Entry<Integer, Integer> entry : mTypeMap.entrySet()){
                if(viewType == entry.getKey()){

                    view = inflater.inflate(entry.getValue(), parent, false);
                }
            }
            if(view == null){
                view = inflater.inflate(mItemLayoutRes, parent, false);
            }
        }else {
            view = inflater.inflate(mItemLayoutRes, parent, false);
        }

        BaseViewHolder baseViewHolder = new BaseViewHolder(view);

        // The listener is bound only when a holder is created, which is why setting it later is
        // refused once data exists.
        if(mOnItemClickListener != null){
            baseViewHolder.setOnItemClickListener(mOnItemClickListener);
        }

        return baseViewHolder;
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    public void addHeader(@LayoutRes int layoutRes) {
        mHeaderLayoutRes = layoutRes;
        // The header is stored as a null entry at the top of the data list and counted by
        // getItemCount; it takes the HEADER view type and its own layout.
        mDatas.add(0, null);
        notifyItemInserted(0);
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 && mHeaderLayoutRes != 0 ? HEADER : super.getItemViewType(position);
    }

    public void addData(T t) {
        mDatas.add(t);
        // Notified after adding, so the index is the new last position, e.g. size 3 gives 2.
        notifyItemInserted(mDatas.size() - 1);
    }

    public void addDatas(List<T> ts) {
        mDatas.addAll(ts);
        notifyItemRangeInserted(mDatas.size() - ts.size(), ts.size());
    }

    public List<T> getDatas() {
        // Returns the live list; changes made through it are not reported to the adapter.
        return mDatas;
    }

    public int getSize() {
        return mDatas.size();
    }

    public void setOnItemClickListener(OnItemClickListener listener){

        // Accepted, or replaced, only while the list is empty; otherwise this throws.
        if(mDatas.isEmpty()){
            this.mOnItemClickListener = listener;
        }else {
            throw new RuntimeException("必须在添加数据之前，先添加监听器");
        }

    }
}
