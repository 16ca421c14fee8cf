/*
 * Holds the data for one adjustment row and builds its horizontal LinearLayout when ItemGroup adds
 * the item. The caller creates the SeekBar and passes it in, and createPanel attaches that same
 * instance, so the caller keeps its listener and progress. The visibility flag is read only while
 * the panel is built, so setSeekBarVisible must be called before createPanel.
 */
package com.ellalia.android.ellalia.CameraComponent.quickaction;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * One slider row of an ItemGroup: a label, or a SeekBar between a low and a high icon.
 */
public class AdjustItem {

    /**
     * Package-private so that ItemGroup can pass the id to its listener when the panel is tapped.
     */
    int id;
    private String label;
    private Drawable lowIcon;
    private Drawable highIcon;
    private SeekBar seekBar;
    /**
     * Starts false, so the SeekBar is hidden unless setSeekBarVisible(true) is called first.
     */
    private boolean seekBarVisible;

    public AdjustItem(int id, String label, Drawable lowIcon, Drawable highIcon, SeekBar seekBar) {
        this.id = id;
        this.label = label;
        this.lowIcon = lowIcon;
        this.highIcon = highIcon;
        this.seekBar = seekBar;
    }

    public void setSeekBarVisible(boolean visible) {
        seekBarVisible = visible;
    }

    /**
     * The panel holds the label at child 0, the low icon at 1, the SeekBar at 2 and the high icon
     * at 3. An item without a SeekBar has the label alone.
     */
    LinearLayout createPanel(Context context) {
        LinearLayout panel = new LinearLayout(context);
        panel.setGravity(Gravity.CENTER_VERTICAL);
        TextView labelView = new TextView(context);
        labelView.setText(label);
        // A null label is hidden with GONE but still sits at child 0, which keeps the other
        // children at fixed indexes.
        labelView.setVisibility(label == null ? View.GONE : View.VISIBLE);
        panel.addView(labelView);
        if (seekBar != null) {
            ImageView low = new ImageView(context);
            low.setImageDrawable(lowIcon);
            panel.addView(low);
            // Zero width with weight 1 makes the SeekBar take all the space left between the two
            // icons. A View can have only one parent, so calling createPanel a second time on the
            // same item throws when the SeekBar is added again.
            panel.addView(seekBar, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            seekBar.setVisibility(seekBarVisible ? View.VISIBLE : View.GONE);
            ImageView high = new ImageView(context);
            high.setImageDrawable(highIcon);
            panel.addView(high);
        }
        return panel;
    }
}
