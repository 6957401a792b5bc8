/*
 * Appends to a list and then sends the matching insert notification, so the adapter updates only
 * the new rows.
 */
package logical.thinking.junyucamera.base.adapter;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a list and reports each addition to the given adapter.
 */
public class DataManager<T> {

    private List<T> mDatas = new ArrayList<>();//指定类型为T的数据
    private RecyclerView.Adapter mAdapter;

    public DataManager(RecyclerView.Adapter mAdapter) {
        this.mAdapter = mAdapter;
    }

    public DataManager(List<T> mDatas, RecyclerView.Adapter mAdapter) {
        this.mDatas = mDatas;
        this.mAdapter = mAdapter;
    }

    public void addData(T t) {
        mDatas.add(t);
        mAdapter.notifyItemInserted(mDatas.size() - 1);
    }

    public void addDatas(List<T> ts) {
        mDatas.addAll(ts);
        // The range starts at the old size: for example, 5 items plus 3 added gives size 8, so the
        // range starts at 8 - 3 = 5 with count 3.
        mAdapter.notifyItemRangeInserted(mDatas.size() - ts.size(), ts.size());
    }

    public List<T> getDatas() {
        return mDatas;
    }

    public int getSize() {
        return mDatas.size();
    }
}
