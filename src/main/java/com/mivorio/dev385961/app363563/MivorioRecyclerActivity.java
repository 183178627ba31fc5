package com.mivorio.dev385961.app363563;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A screen that lists the rows of a cursor in the RecyclerView R.id.list of its layout, as many
 * items (a thumbnail and two lines) a row as the screen's width takes; the subclass fills each item from its row.
 */
public abstract class MivorioRecyclerActivity extends MivorioActivity {
    private final CursorAdapter adapter = new CursorAdapter();
    private Cursor cursor;

    /** Fills the item view (R.id.thumbnail, android.R.id.text1 and text2) from the cursor's current row. */
    protected abstract void onBindItem(View view, Cursor cursor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        list.setAdapter(adapter);
    }

    /** Lists the rows of the cursor, or none for null; the caller keeps closing the cursor. */
    public void swapCursor(Cursor cursor) {
        this.cursor = cursor;
        adapter.notifyDataSetChanged();
    }

    private class CursorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemCount() {
            return cursor == null ? 0 : cursor.getCount();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_list_item, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            cursor.moveToPosition(position);
            onBindItem(holder.itemView, cursor);
        }
    }
}
