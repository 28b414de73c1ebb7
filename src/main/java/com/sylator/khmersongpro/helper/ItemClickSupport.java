/*
 * Sets one shared click listener on each row as RecyclerView attaches it. That listener looks up
 * the row's ViewHolder and passes its adapter position and item id to the OnItemClickListener.
 * Rows read the listener field at click time, so it can be set or replaced at any time after
 * addTo. Until a listener is set, clicks are ignored.
 */
package com.sylator.khmersongpro.helper;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Gives a RecyclerView one click listener for all its rows, told the row's adapter position.
 */
public class ItemClickSupport {

    public interface OnItemClickListener {
        void onItemClick(RecyclerView recyclerView, View view, int position, long id);
    }

    private final RecyclerView recyclerView;
    private OnItemClickListener listener;

    private final View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (listener != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
                // While an adapter change is still waiting for layout, getAdapterPosition gives
                // RecyclerView.NO_POSITION, which is -1, and that value is passed on as it is.
                listener.onItemClick(recyclerView, view, holder.getAdapterPosition(), holder.getItemId());
            }
        }
    };

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                view.setOnClickListener(rowClickListener);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    public static ItemClickSupport addTo(RecyclerView recyclerView) {
        return new ItemClickSupport(recyclerView);
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
        return this;
    }
}
