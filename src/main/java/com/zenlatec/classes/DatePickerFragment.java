/*
 * Shows a date picker dialog opened on the current date, optionally bounded by minimum and maximum
 * dates in epoch milliseconds passed through newInstance. The chosen date goes to the parent
 * fragment or, failing that, to the host activity through OnDateSelectedListener.
 */
package com.zenlatec.classes;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener
{
    /**
     * Argument keys; newInstance writes them and onCreateDialog reads them.
     */
    private static final String ARG_MIN_DATE = "minDate";
    private static final String ARG_MAX_DATE = "maxDate";

    public static DatePickerFragment newInstance(long minDate, long maxDate)
    {
        DatePickerFragment fragment = new DatePickerFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_MIN_DATE, minDate);
        args.putLong(ARG_MAX_DATE, maxDate);
        fragment.setArguments(args);
        return fragment;
    }

    public interface OnDateSelectedListener
    { void onDateSelected(int year, int month, int dayOfMonth); }

    /**
     * Created with the fragment, so the dialog opens on the date this instance was constructed.
     */
    private final Calendar calendar = Calendar.getInstance();

    public DatePickerFragment() {}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog datePickerDialog = new DatePickerDialog(requireContext(), this, year, month, day);

        // Set min date if provided
        if (getArguments() != null && getArguments().containsKey(ARG_MIN_DATE))
        {
            long minDate = getArguments().getLong(ARG_MIN_DATE);
            // Zero means no limit, so the epoch instant itself cannot be used as a bound.
            if (minDate != 0)
            { datePickerDialog.getDatePicker().setMinDate(minDate); }
        }

        // Set max date if provided
        if (getArguments() != null && getArguments().containsKey(ARG_MAX_DATE))
        {
            long maxDate = getArguments().getLong(ARG_MAX_DATE);
            if (maxDate != 0)
            { datePickerDialog.getDatePicker().setMaxDate(maxDate);}
        }
        return datePickerDialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth)
    {
        // Prefer the parent fragment if it implements the interface
        Fragment parent = getParentFragment();
        // The month passed on is zero-based, as DatePickerDialog reports it, so January is 0. If
        // neither the parent nor the activity implements the interface, the selection is dropped.
        if (parent instanceof OnDateSelectedListener)
        { ((OnDateSelectedListener) parent).onDateSelected(year, month, dayOfMonth); }

        else if (getActivity() instanceof OnDateSelectedListener)
        { ((OnDateSelectedListener) getActivity()).onDateSelected(year, month, dayOfMonth); }
    }
}
