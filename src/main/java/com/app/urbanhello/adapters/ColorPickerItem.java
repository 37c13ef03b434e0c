/*
 * Shows one colour swatch in a picker list. bindView keeps the row's image view and fills it with
 * a circle shape tinted by the item's hex colour. setSelectedColor marks a choice by padding the
 * chosen image and clearing the padding of the previously chosen item's image, which it reaches
 * through getIvItemColor. That image exists only once the previous item has been bound.
 */
package com.app.urbanhello.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.app.urbanhello.R;
import com.mikepenz.fastadapter.items.AbstractItem;

import java.util.List;

public class ColorPickerItem  extends AbstractItem<ColorPickerItem, ColorPickerItem.ViewHolder> {

    private String mColor;
    private Activity mActivity;
    private ViewGroup mViewGroup;
    private ImageView mIvItemColor;
    private int mPreviousItem;


    public ColorPickerItem(Activity activity, String hexColor) {
        // The hex string must be in a form Color.parseColor accepts, such as "#RRGGBB", or binding
        // throws IllegalArgumentException.
        this.mColor = hexColor;
        this.mActivity = activity;
        mPreviousItem = 0;
    }

    @Override
    public void bindView(ViewHolder viewHolder, List<Object> payloads) {
        super.bindView(viewHolder, payloads);
        // Kept so another item's setSelectedColor can reach this row's image.
        mIvItemColor = viewHolder.ivItemColor;
        setColorPickerItem(mIvItemColor);
    }


    @Override
    public void unbindView(ViewHolder holder) {
        super.unbindView(holder);
    }

    //The unique ID for this type of item
    @Override
    public int getType() {
        return R.id.remi_color_picker_id;
    }

    //The layout to be used for this type of item
    @Override
    public int getLayoutRes() {
        return R.layout.recycler_item_color_picker;
    }

    @Override
    public ViewHolder getViewHolder(View v) {
        return new ViewHolder(v);
    }


    //The viewHolder used for this item. This viewHolder is always reused by the RecyclerView so scrolling is blazing fast
    protected static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivItemColor;

        public ViewHolder(View view) {
            super(view);
            ivItemColor = view.findViewById(R.id.iv_color_picker_item);
        }
    }

    private void setColorPickerItem(ImageView ivItemColor) {
        Drawable drawable = ContextCompat.getDrawable(mActivity, R.drawable.shape_circle);
        // SRC_ATOP tints only the circle's own pixels, so the corners stay transparent.
        drawable.setColorFilter(Color.parseColor(mColor), PorterDuff.Mode.SRC_ATOP);
        ivItemColor.setImageDrawable(drawable);
    }

    public void setSelectedColor(View view, ImageView ivItemColor, ColorPickerItem previuosItem) {

        // Padding is in pixels. The 4-pixel inset shrinks the chosen circle inside its view, and
        // resetting the previous one to 0 restores its full size.
        if (previuosItem != null) {
            previuosItem.getIvItemColor().setPadding(0,0,0,0);
        }
        ivItemColor.setPadding(4,4,4,4);

    }

    public ImageView getIvItemColor() {
        // Null until bindView has run.
        return mIvItemColor;
    }


}
