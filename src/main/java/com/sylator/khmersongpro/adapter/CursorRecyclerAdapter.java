/*
 * Lets a RecyclerView show the rows of a Cursor. Subclasses only implement bindView: this class
 * reports the row count, moves the cursor to each position before binding, and uses the "_id"
 * column as the stable item id. A DataSetObserver registered on the current cursor keeps dataValid
 * in step with change and invalidate events and refreshes the whole list. swapCursor moves that
 * observer to the new cursor and hands back the old one still open, while changeCursor closes it.
 */
package com.sylator.khmersongpro.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.support.v7.widget.RecyclerView;

public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final Context context;
    private final DataSetObserver observer = new CursorDataObserver();
    private Cursor cursor;
    /**
     * Set to false when the cursor reports invalidation, and while it is false the adapter shows
     * zero rows.
     */
    private boolean dataValid;

    protected CursorRecyclerAdapter(Context context, Cursor cursor) {
        this.context = context;
        this.cursor = cursor;
        dataValid = cursor != null;
        if (dataValid) {
            cursor.registerDataSetObserver(observer);
        }
        // Stable ids depend on getItemId, so every cursor given here needs an "_id" column, or
        // getColumnIndexOrThrow throws.
        setHasStableIds(true);
    }

    public abstract void bindView(VH holder, Cursor cursor);

    public Cursor getCursor() {
        return cursor;
    }

    public void changeCursor(Cursor cursor) {
        Cursor old = swapCursor(cursor);
        if (old != null) {
            old.close();
        }
    }

    public Cursor swapCursor(Cursor newCursor) {
        // Returning null for the same cursor keeps changeCursor from closing the cursor that is
        // still in use.
        if (newCursor == cursor) {
            return null;
        }
        Cursor oldCursor = cursor;
        if (oldCursor != null) {
            oldCursor.unregisterDataSetObserver(observer);
        }
        cursor = newCursor;
        if (cursor != null) {
            cursor.registerDataSetObserver(observer);
        }
        // Passing null empties the list: getItemCount then returns 0.
        dataValid = cursor != null;
        notifyDataSetChanged();
        return oldCursor;
    }

    @Override
    public int getItemCount() {
        if (hasValidCursor()) {
            return cursor.getCount();
        } else {
            return 0;
        }
    }

    @Override
    public long getItemId(int position) {
        // Falls back to id 0 when the cursor is invalid or the position is past its last row.
        if (hasValidCursor() && cursor.moveToPosition(position)) {
            return cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(VH viewHolder, int position) {
        // getItemCount returns 0 for an invalid cursor, so a bind here means the cursor broke
        // between counting and binding.
        if (!hasValidCursor()) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        if (!cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        bindView(viewHolder, cursor);
    }

    private boolean hasValidCursor() {
        return dataValid && cursor != null;
    }

    /**
     * Inner class, so it can flip dataValid and notify the enclosing adapter directly.
     */
    private class CursorDataObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            super.onChanged();
            dataValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            dataValid = false;
            notifyDataSetChanged();
        }
    }
}
