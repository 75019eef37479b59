/*
 * Shows tabular data as rows of equal-width text cells inside the inflated fragment_data_grid
 * layout. newInstance packs a SQL statement, column headers and key columns into the arguments
 * bundle, and onCreate reads them back. onCreateView registers an activity-result launcher and
 * inflates the root view that buildDynamicGrid later fills. The launcher passes the request code
 * carried as an intent extra, together with the result code, to HandleResults. buildDynamicGrid
 * needs rootView, so it can run only after onCreateView.
 */
package com.zenlatec.classes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import com.zenlatec.R;

import java.text.NumberFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataGridFragment extends Fragment
{
    /**
     * Bundle keys shared by newInstance and onCreate; both sides must use the same strings or
     * onCreate reads null.
     */
    private static final String Arg_SqlStatement = "sqlStatement";
    private static final String Arg_ColumnHeaders = "columnHeaders";
    private static final String Arg_KeyColumns = "keyColumns";
    private String mSqlStatement;
    private String[] mColumnHeaders;
    private String[] mKeyColumns;

    private View rootView;
    private ActivityResultLauncher<Intent> resultLauncher;

    //Class Variables
    Context thisContext;
    Activity thisActivity;
    NumberFormat nf;

    public DataGridFragment() {}

    /**
     * Arguments go through a bundle rather than constructor fields so they come back when the
     * system recreates the fragment through the empty constructor.
     */
    public static DataGridFragment newInstance(String sqlStatement, String[] columnHeaders, String[] keyColumns)
    {
        DataGridFragment fragment = new DataGridFragment();
        Bundle args = new Bundle();
        args.putString(Arg_SqlStatement, sqlStatement);
        args.putStringArray(Arg_ColumnHeaders, columnHeaders);
        args.putStringArray(Arg_KeyColumns, keyColumns);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        thisContext = requireContext();
        thisActivity = requireActivity();

        // Without arguments, as when the fragment is built with the bare constructor, the three
        // fields stay null.
        if (getArguments() != null)
        {
            mSqlStatement = getArguments().getString(Arg_SqlStatement);
            mColumnHeaders = getArguments().getStringArray(Arg_ColumnHeaders);
            mKeyColumns = getArguments().getStringArray(Arg_KeyColumns);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        resultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result ->
                {if (result != null)
                { int resultCode = result.getResultCode();
                    // The request code travels as an int extra on the returned intent, and a
                    // missing extra reads as 0. A null result or null intent is only logged, so
                    // HandleResults is not called.
                    Intent data = result.getData();

                    if(data != null)
                    { int requestCode = data.getIntExtra(Common.ActivityResultCodes.requestCode.toString(), 0);
                        HandleResults(requestCode, resultCode); }
                    else { Log.d("RouteMobile", "resultLauncher result data is null");} }
                else { Log.d("RouteMobile", "resultLauncher result is null");} }
        );
        rootView = inflater.inflate(R.layout.fragment_data_grid, container, false);
        return rootView;
    }

    private void buildDynamicGrid(List<Map<String, String>> data)
    {
        LinearLayout tableLayout = rootView.findViewById(R.id.tableLayout);
        // Clearing first makes repeated calls replace the grid instead of appending to it; with
        // null or empty data the grid is left empty.
        tableLayout.removeAllViews();

        if (data == null || data.isEmpty()) {return;} // Handle null or empty data

        //Create Header Row
        Set<String> headers = data.get(0).keySet();
        LinearLayout headerRow = new LinearLayout(thisContext);
        headerRow.setOrientation(LinearLayout.HORIZONTAL);

        // Every row is laid out against the first row's key set, in that map's iteration order. A
        // row lacking one of those keys gets a cell with null text, and keys that appear only in
        // later rows are not shown.
        for (String header : headers) {headerRow.addView(createCell(header, true));}
        tableLayout.addView(headerRow);

        //Create Data Rows
        for (Map<String, String> rowData : data)
        {
            LinearLayout row = new LinearLayout(thisContext);
            row.setOrientation(LinearLayout.HORIZONTAL);

            for (String header : headers) {row.addView(createCell(rowData.get(header), false));}
            tableLayout.addView(row);
        }
    }

    private TextView createCell(String text, boolean isHeader)
    {
        TextView cell = new TextView(thisContext);
        cell.setText(text);
        cell.setPadding(16, 16, 16, 16);
        // Zero width with weight 1 splits each row evenly, so every column gets the same width
        // whatever its text length.
        cell.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        cell.setBackgroundResource(android.R.drawable.editbox_background);
        // mutate gives this cell its own drawable state, so the gray or white tint does not spread
        // to other views that share the system background.
        cell.getBackground().mutate().setColorFilter(isHeader ? Color.LTGRAY : Color.WHITE, PorterDuff.Mode.MULTIPLY);
        cell.setTextColor(Color.BLACK);
        cell.setTextSize(14);
        cell.setGravity(Gravity.CENTER);
        return cell;
    }

    private void HandleResults(int requestCode, int resultCode)
    {
    }
}
