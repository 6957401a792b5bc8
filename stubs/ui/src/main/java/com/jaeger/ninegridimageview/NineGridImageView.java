// Stand-in for NineGridImageView's NineGridImageView: lays out up to nine square image views in
// a grid (2 columns for four images, else 3) with a 4dp gap, created and filled by the adapter,
// and reports taps to the adapter.
package com.jaeger.ninegridimageview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class NineGridImageView<T> extends ViewGroup {
    private final List<ImageView> imageViews = new ArrayList<>();
    /**
     * Fixed at 4dp, and attrs are never read, unlike NineGridImageView, which takes the gap and
     * its other settings from XML attributes.
     */
    private final int gap = (int) (4 * getResources().getDisplayMetrics().density);
    private NineGridImageViewAdapter<T> adapter;
    private List<T> data;
    private int columns;
    private int cell;

    public NineGridImageView(Context context) {
        this(context, null);
    }

    public NineGridImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NineGridImageViewAdapter<T> getAdapter() {
        return adapter;
    }

    public void setAdapter(NineGridImageViewAdapter<T> adapter) {
        this.adapter = adapter;
    }

    public void setImagesData(List<T> list) {
        removeAllViews();
        // A null list throws here and an empty one leaves the view visible; NineGridImageView
        // hides itself for a null or empty list.
        data = list.subList(0, Math.min(list.size(), 9));
        for (int i = 0; i < data.size(); i++) {
            if (i == imageViews.size()) {
                ImageView imageView = adapter.generateImageView(getContext());
                int index = i;
                imageView.setOnClickListener(v -> adapter.onItemImageClick(getContext(), imageView, index, data));
                imageViews.add(imageView);
            }
            addView(imageViews.get(i));
            adapter.onDisplayImage(getContext(), imageViews.get(i), data.get(i));
        }
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int count = getChildCount();
        columns = count == 4 ? 2 : 3;
        cell = (width - getPaddingLeft() - getPaddingRight() - 2 * gap) / 3;
        int rows = (count + columns - 1) / columns;
        int spec = MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY);
        for (int i = 0; i < count; i++) getChildAt(i).measure(spec, spec);
        int height = rows == 0 ? 0 : rows * cell + (rows - 1) * gap;
        setMeasuredDimension(width, height + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            int left = getPaddingLeft() + (i % columns) * (cell + gap);
            int top = getPaddingTop() + (i / columns) * (cell + gap);
            getChildAt(i).layout(left, top, left + cell, top + cell);
        }
    }
}
