/*
 * Creates one container LinearLayout, places it in the activity bar chosen by type at
 * construction, and fills it with panels built by EffectItem or AdjustItem. Each added panel gets
 * a click listener that reports the group, the item's id and the panel's index to the single
 * OnItemSelectedListener. The context must be the Activity whose layout holds the bar.
 */
package com.ellalia.android.ellalia.CameraComponent.quickaction;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import ae.ellalia.android.R;

/**
 * A bar of item panels. The group shows itself in its activity's bar: effects (type 0) in
 * R.id.quickaction as one row, sliders (type 1) in R.id.seekbar_quickaction one under another.
 * A group made later for the same bar takes the place of the earlier one. hide() folds the panels
 * away; a tap on the bar shows them again.
 */
public class ItemGroup {

    public interface OnItemSelectedListener {
        void onItemSelected(ItemGroup group, int id, int position);
    }

    private Context context;
    private LinearLayout container;
    private OnItemSelectedListener listener;

    public ItemGroup(Context context) {
        this(context, 0);
    }

    public ItemGroup(Context context, int type) {
        this.context = context;
        container = new LinearLayout(context);
        // Any type other than 1 is handled as the effects row.
        container.setOrientation(type == 1 ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);

        // Throws ClassCastException if the context is not an Activity.
        ViewGroup bar = (ViewGroup) ((Activity) context).findViewById(type == 1 ? R.id.seekbar_quickaction : R.id.quickaction);
        // The earlier container is only removed from the bar; an older ItemGroup that is still
        // held keeps working on its detached container.
        bar.removeAllViews();
        bar.addView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Each new group also replaces the bar's click listener, so a tap unfolds only the latest
        // container.
        bar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                container.setVisibility(View.VISIBLE);
            }
        });
    }

    public void addItem(EffectItem item) {
        addPanel(item.createPanel(context), item.id);
    }

    public void addItem(AdjustItem item) {
        addPanel(item.createPanel(context), item.id);
    }

    private void addPanel(View panel, final int id) {
        // The count is taken before the add, so the first panel gets position 0, the second 1, and
        // so on. Panels are never removed, so these positions stay valid.
        final int position = container.getChildCount();
        // In a row, zero width with weight 1 gives every panel an equal share of the width.
        if (container.getOrientation() == LinearLayout.HORIZONTAL)
            container.addView(panel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        else
            container.addView(panel);
        panel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read when the tap happens, so one set after the items were added
                // still receives taps.
                if (listener != null)
                    listener.onItemSelected(ItemGroup.this, id, position);
            }
        });
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    public ViewGroup getContainer() {
        return container;
    }

    public void hide() {
        container.setVisibility(View.GONE);
    }
}
