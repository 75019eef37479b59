/*
 * Drives a RecyclerView grid where adapter position 0 is a header of column names and positions 1
 * onward map to rows at index position minus one. Each map of column values is wrapped in a
 * GridRow that carries a selection flag, and column order is fixed from the first map's keys.
 * Every bind rebuilds the row's cells from scratch. Tapping a header cell sorts the rows by that
 * column, and tapping a data row toggles its highlight.
 */
package com.zenlatec.classes;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlatec.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class DynamicGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ROW = 1;

    private Context context;
    private List<GridRow> rows;
    private List<String> columnKeys;

    private String sortKey = null;
    private boolean sortAsc = true;

    public DynamicGridAdapter(Context context, List<Map<String, String>> data)
    {
        this.context = context;
        this.rows = new ArrayList<>();

        for (Map<String, String> row : data)
        { rows.add(new GridRow(row)); }

        // With no data there are no columns, so only an empty header row is shown.
        if (!data.isEmpty()) { this.columnKeys = new ArrayList<>(data.get(0).keySet()); }
        else
        { this.columnKeys = new ArrayList<>(); }
    }

    @Override
    public int getItemCount() {return rows.size() + 1;} // +1 for header

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        int layout = (viewType == TYPE_HEADER) ? R.layout.item_grid_header : R.layout.item_grid_row;
        View view = LayoutInflater.from(context).inflate(layout, parent, false);
        // Both layouts use the same holder, which requires each layout's root view to be a
        // LinearLayout.
        return new RowViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
    {
        RowViewHolder rowHolder = (RowViewHolder) holder;
        // Recycled holders still carry the cells of their previous position, so those cells are
        // cleared before new ones are added.
        rowHolder.rowContainer.removeAllViews();

        if (position == 0)
        {
            // Header Row
            for (String key : columnKeys) {
                TextView cell = createCell(key, true);

                cell.setOnClickListener(v -> { sortBy(key); });
                rowHolder.rowContainer.addView(cell);
            }
        }
        else
        {
            // Data Row
            GridRow row = rows.get(position - 1);

            for (String key : columnKeys)
            { String value = row.data.get(key);
                TextView cell = createCell(value, false);
                rowHolder.rowContainer.addView(cell); }

            rowHolder.rowContainer.setBackgroundColor(row.isSelected ? Color.LTGRAY : Color.TRANSPARENT);

            rowHolder.rowContainer.setOnClickListener(v -> { row.isSelected = !row.isSelected;
                // The position captured here stays correct after a sort because
                // notifyDataSetChanged rebinds every row with new listeners.
                notifyItemChanged(position); });
        }
    }

    private TextView createCell(String text, boolean isHeader)
    {
        TextView cell = new TextView(context);
        cell.setText(text);
        cell.setTextSize(14);
        cell.setGravity(Gravity.CENTER);
        cell.setLayoutParams(new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        cell.setPadding(16, 16, 16, 16);
        cell.setTextColor(Color.BLACK);
        cell.setBackgroundResource(android.R.drawable.editbox_background);
        cell.setTypeface(null, isHeader ? Typeface.BOLD : Typeface.NORMAL);

        return cell;
    }

    private void sortBy(String key)
    {
        // Tapping the same column flips the direction, and tapping another starts ascending:
        // tapping Name, Name, Price gives Name ascending, then Name descending, then Price
        // ascending.
        if (key.equals(sortKey))
        { sortAsc = !sortAsc; }
        else
        { sortKey = key;
            sortAsc = true; }

        // Values compare as text, so "10" sorts before "9". Missing values come first when
        // ascending and, once reversed, last when descending. Collections.sort is stable, so equal
        // values keep their previous order.
        Comparator<GridRow> comparator = Comparator.comparing(
                r -> r.data.get(sortKey),
                Comparator.nullsFirst(String::compareTo));

        if (!sortAsc) { comparator = comparator.reversed(); }

        Collections.sort(rows, comparator);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position)
    {
        return (position == 0) ? TYPE_HEADER : TYPE_ROW;
    }

    static class RowViewHolder extends RecyclerView.ViewHolder
    {
        LinearLayout rowContainer;

        public RowViewHolder(@NonNull View itemView)
        {
            super(itemView);
            rowContainer = (LinearLayout) itemView;
        }
    }
}
