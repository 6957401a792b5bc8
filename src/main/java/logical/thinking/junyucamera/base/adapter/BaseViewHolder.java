/*
 * Makes the whole item view clickable and passes each click, with the holder's current adapter
 * position, to the listener that the adapter set.
 */
package logical.thinking.junyucamera.base.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class BaseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private OnItemClickListener mOnItemClickListener;

    void setOnItemClickListener(OnItemClickListener onItemClickListener){
        this.mOnItemClickListener = onItemClickListener;
    }

    BaseViewHolder(View view){
        super(view);
        view.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if(mOnItemClickListener != null){
            mOnItemClickListener.onItemClick(v, getAdapterPosition());
        }
    }
}
