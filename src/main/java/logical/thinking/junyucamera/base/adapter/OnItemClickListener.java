/*
 * Callback that receives the clicked item view and its adapter position.
 */
package logical.thinking.junyucamera.base.adapter;

import android.view.View;

public interface OnItemClickListener {
    void onItemClick(View view, int adapterPosition);
}
