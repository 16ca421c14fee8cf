/*
 * Supplies the cells of a grid from three parallel collections: label i, icon resource i and
 * background drawable i make up cell i, and the label array alone sets the cell count. Each
 * inflated cell keeps its three views in a holder stored as the view's tag, so a recycled cell
 * skips the lookups.
 */
package com.ellalia.android.ellalia.home;

import ae.ellalia.android.R;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class HomeGridAdapter extends BaseAdapter {

    private Context context;
    private final String[] labels;
    private final int[] iconIds;
    private final ArrayList<Drawable> backgrounds;

    /**
     * The arrays and list are kept as given, not copied; iconIds and backgrounds need at least as
     * many entries as labels, or getView fails with an index error at the extra positions.
     */
    public HomeGridAdapter(Context context, String[] labels, int[] iconIds, ArrayList<Drawable> background) {
        this.context = context;
        this.iconIds = iconIds;
        this.labels = labels;
        this.backgrounds = background;
    }

    public class ViewHolder {
        TextView label;
        ImageView icon;
        ImageView background;
    }

    @Override
    public int getCount() {
        // The count follows labels only, so six labels give positions 0 to 5.
        return labels.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.home_grid_items, null);

            holder = new ViewHolder();
            assert convertView != null;

            holder.label = (TextView) convertView.findViewById(R.id.home_grid_text);
            holder.icon = (ImageView) convertView.findViewById(R.id.home_grid_image);
            holder.background = (ImageView) convertView.findViewById(R.id.home_grid_layout);

            // The holder rides on the view as its tag, which the else branch reads back when the
            // grid hands in a recycled view.
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if(position == 0){
            // Only the cell at position 0 also gets the selector as its image, on top of the
            // background set below for every cell.
            holder.background.setImageResource(R.drawable.grid_item_selector);
        }

        holder.label.setText(labels[position]);
        holder.icon.setImageResource(iconIds[position]);
        holder.background.setBackgroundDrawable(backgrounds.get(position));
        return convertView;
    }
}
