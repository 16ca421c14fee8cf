/*
 * Holds one effect's id, title and caller-made icon view, and builds a vertical panel for
 * ItemGroup. As in AdjustItem, the icon view is reused as given, so each item's panel can be
 * created only once. The enabled flag must be set before the panel is built.
 */
package com.ellalia.android.ellalia.CameraComponent.quickaction;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One effect of an ItemGroup: its icon above its title.
 */
public class EffectItem {

    /**
     * ItemGroup reads this id to report which effect was tapped.
     */
    int id;
    private String title;
    private ImageView icon;
    private boolean enabled;

    public EffectItem(int id, String title, ImageView icon) {
        this.id = id;
        this.title = title;
        this.icon = icon;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The panel holds the icon at child 0 and the title at child 1.
     */
    LinearLayout createPanel(Context context) {
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        panel.addView(icon);
        TextView titleView = new TextView(context);
        titleView.setText(title);
        panel.addView(titleView);
        // Only the panel's own enabled state is set; the icon and the title keep theirs. The flag
        // defaults to false, so an item that never gets setEnabled(true) builds a disabled panel.
        panel.setEnabled(enabled);
        return panel;
    }
}
