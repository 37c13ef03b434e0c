/*
 * Draws one app-bar tab as a FastAdapter item. bindView sets the title, shows or hides the
 * underline from the selection flag, and keeps the holder. selectTab and unSelectTab later use
 * that holder to fade the underline in or out over 300 ms, so they work only after a bind.
 */
package com.app.urbanhello.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.urbanhello.R;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.mikepenz.fastadapter.items.AbstractItem;

import java.util.List;

public class AppBarTabItemAdapter extends AbstractItem<AppBarTabItemAdapter, AppBarTabItemAdapter.ViewHolder> {

    private String title;
    private Boolean isSelected;
    /**
     * Set by bindView; selectTab and unSelectTab dereference it.
     */
    private ViewHolder viewHolder;

    public AppBarTabItemAdapter() {
    }

    public AppBarTabItemAdapter(String title, boolean b) {
        this.title = title;
        isSelected = b;
    }

    @Override
    public void bindView(ViewHolder viewHolder, List<Object> payloads) {
        super.bindView(viewHolder, payloads);
        viewHolder.tabTitle.setText(title);
        this.viewHolder = viewHolder;
        // isSelected is unboxed here, so it must be non-null; the two-argument constructor
        // guarantees that.
        if (isSelected) {
            viewHolder.lineTabBar.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the tab the same height whether or not it is
            // selected.
            viewHolder.lineTabBar.setVisibility(View.INVISIBLE);
        }
    }

    public void selectTab() {
        // The line is made visible first so the fade-in can be seen.
        viewHolder.lineTabBar.setVisibility(View.VISIBLE);
        YoYo.with(Techniques.FadeIn)
                .duration(300)
                .playOn(viewHolder.lineTabBar);

    }

    public void unSelectTab() {
        YoYo.with(Techniques.FadeOut)
                .duration(300)
                .playOn(viewHolder.lineTabBar);
        viewHolder.lineTabBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public ViewHolder getViewHolder(View v) {
        return new ViewHolder(v);
    }

    @Override
    public void unbindView(ViewHolder holder) {
        super.unbindView(holder);
    }

    @Override
    public int getType() {
        return R.id.app_bar_tab_id;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_tab_app_bar;
    }

    protected static class ViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout lyTab;
        TextView tabTitle;
        View lineTabBar;

        public ViewHolder(View view) {
            super(view);
            lyTab = view.findViewById(R.id.ly_tab);
            tabTitle = view.findViewById(R.id.tab_title);
            lineTabBar = view.findViewById(R.id.line_tab_bar);
        }
    }

}
