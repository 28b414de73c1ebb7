/*
 * Shows a list of DrawerItem entries as rows of the navigation drawer, each row with a title and
 * an icon. The list given to the constructor is stored as is and read at bind time, so later
 * changes to it appear once the adapter is notified. Views are looked up on every bind, because
 * the holder keeps no view references.
 */
package com.sylator.khmersongpro.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.sylator.khmersongpro.R;
import com.sylator.khmersongpro.models.DrawerItem;
import com.sylator.khmersongpro.utility.FontHelper;

import java.util.ArrayList;

public class DrawerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<DrawerItem> items;

    public DrawerAdapter(ArrayList<DrawerItem> items) {
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createDrawerViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast cannot fail, because onCreateViewHolder always returns a DrawerViewHolder.
        bindDrawerViewHolder((DrawerViewHolder) holder, position);
    }

    public DrawerViewHolder createDrawerViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_drawer, parent, false);
        return new DrawerViewHolder(v);
    }

    public void bindDrawerViewHolder(DrawerViewHolder holder, int position) {
        TextView textViewTitle = (TextView) holder.itemView.findViewById(R.id.textViewDrawerItemTitle);
        // The font is reapplied on each bind because the title view is looked up again every time.
        FontHelper.applyFont(textViewTitle);
        ImageView imageViewIcon = (ImageView) holder.itemView.findViewById(R.id.imageViewDrawerIcon);
        FrameLayout dividerView = (FrameLayout) holder.itemView.findViewById(R.id.item_divider);
        // Only the row at index 3, the fourth row, shows the divider. Every other row hides it,
        // which also clears the divider from recycled views.
        dividerView.setVisibility(position == 3 ? View.VISIBLE : View.GONE);

        textViewTitle.setText(items.get(position).getTitle());
        imageViewIcon.setImageDrawable(items.get(position).getIcon());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Keeps no references to its views.
     */
    public static class DrawerViewHolder extends RecyclerView.ViewHolder {

        public DrawerViewHolder(View itemView) {
            super(itemView);
        }
    }
}
