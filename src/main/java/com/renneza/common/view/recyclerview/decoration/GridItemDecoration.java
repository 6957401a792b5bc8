/*
 * Reserves a gap before each list item after the first and paints divider bars from one drawable.
 * getItemOffsets opens the gap above an item (vertical) or to its left (horizontal), sized by the
 * drawable's intrinsic height or width. onDrawOver then paints over the laid-out children, with
 * one bar above each child and one bar to its left.
 */
package com.renneza.common.view.recyclerview.decoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.recyclerview.widget.RecyclerView;

public class GridItemDecoration extends RecyclerView.ItemDecoration {
    //RecyclerView有两种方向
    private int orientation = RecyclerView.VERTICAL;
    //分割线的样式
    private Drawable dividerDrawable;

    public GridItemDecoration(Context context, @DrawableRes int divider) {
        // The drawable is loaded once here; if it is null, both getItemOffsets and onDrawOver
        // return without doing anything.
        dividerDrawable = context.getResources().getDrawable(divider);
    }


    public GridItemDecoration(Drawable dividerDrawable) {
        this.dividerDrawable = dividerDrawable;
    }

    /**
     * divider[dividə]  divider 分割线
     *
     * @param context
     * @param divider     分割线样式
     * @param orientation 分割线方向
     */
    public GridItemDecoration(Context context, @DrawableRes int divider, int orientation) {
        dividerDrawable = context.getResources().getDrawable(divider);
        this.orientation = orientation;
    }

    /**
     * 在条目上方或者左部留出偏移的空间用来绘制分割线
     */
    @Override
    public void getItemOffsets(@androidx.annotation.NonNull Rect outRect, @androidx.annotation.NonNull View view, @androidx.annotation.NonNull RecyclerView parent, @androidx.annotation.NonNull RecyclerView.State state) {
        if (dividerDrawable == null) {
            return;
        }
        // Position 0 and any negative position get no gap, so gaps appear only between items.
        if (parent.getChildLayoutPosition(view) < 1) {
            return;//第一个条目不留偏移
        }
        if (orientation == RecyclerView.VERTICAL) {
            // For example, a drawable with intrinsic height 2 moves each later item down by 2
            // pixels, and the bar in onDrawOver fills that space.
            outRect.top = dividerDrawable.getIntrinsicHeight();//分割线的高度
        } else if (orientation == RecyclerView.HORIZONTAL) {
            outRect.left = dividerDrawable.getIntrinsicWidth();//分割线的宽度
        }
    }

    /**
     * 在每个条目的左侧和上方绘制分割线
     */
    @Override
    public void onDrawOver(@androidx.annotation.NonNull Canvas c, @androidx.annotation.NonNull RecyclerView parent, @androidx.annotation.NonNull RecyclerView.State state) {
        if (dividerDrawable == null) {
            return;
        }

        // Only attached children are walked, and each horizontal bar runs to the full parent
        // width.
        int childCount = parent.getChildCount();
        int width = parent.getWidth();//父布局的宽度

        for (int i = 0; i < childCount; i++) {
            View childView = parent.getChildAt(i);//条目item
            RecyclerView.LayoutParams itemVP = (RecyclerView.LayoutParams) childView.getLayoutParams();
            int left = parent.getPaddingLeft() + childView.getPaddingLeft();//分割线左边距

            // For example, child top 100, topMargin 0 and drawable height 2 give bar bounds from
            // top 98 to bottom 100, the gap that getItemOffsets reserved.
            int bottom = childView.getTop() - itemVP.topMargin;//分割线下边距
            int top = bottom - dividerDrawable.getIntrinsicHeight();//分割线上边距

            int topInner = childView.getTop() + itemVP.topMargin;
            int bottomOuter = childView.getBottom() + itemVP.bottomMargin;
            // The vertical bar ends at the child's left margin edge and spans the child's height
            // plus its margins.
            int rightOuter = childView.getLeft() - itemVP.leftMargin;
            int leftOuter = rightOuter - dividerDrawable.getIntrinsicWidth();
            dividerDrawable.setBounds(leftOuter, topInner, rightOuter, bottomOuter);
            dividerDrawable.draw(c);

            dividerDrawable.setBounds(left, top, width, bottom);
            dividerDrawable.draw(c);

        }

    }
}
