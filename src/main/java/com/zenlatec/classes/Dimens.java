/*
 * Caches font, padding and margin sizes from dimension resources in static fields that init fills
 * and other code reads, so init must run before those fields are used or they stay 0. Padding and
 * margin values stay in pixels, while font sizes are converted to sp by toSp, ready for
 * TextView.setTextSize.
 */
package com.zenlatec.classes;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.zenlatec.R;

public class Dimens
{
    public static float FONT_SMALL, FONT_MEDIUM, FONT_LARGE, FONT_XLARGE;
    public static float PADDING_SMALL, PADDING_MEDIUM, PADDING_LARGE, PADDING_XLARGE;
    public static float MARGIN_SMALL, MARGIN_MEDIUM, MARGIN_LARGE, MARGIN_XLARGE;

    public static void init(Context context)
    {
        Resources res = context.getResources();

        FONT_SMALL = toSp(context, res.getDimension(R.dimen.font_size_small));
        FONT_MEDIUM = toSp(context, res.getDimension(R.dimen.font_size_medium));
        FONT_LARGE = toSp(context, res.getDimension(R.dimen.font_size_large));
        FONT_XLARGE = toSp(context, res.getDimension(R.dimen.font_size_xlarge));

        PADDING_SMALL = res.getDimension(R.dimen.padding_small);
        PADDING_MEDIUM = res.getDimension(R.dimen.padding_medium);
        PADDING_LARGE = res.getDimension(R.dimen.padding_large);
        PADDING_XLARGE = res.getDimension(R.dimen.padding_xlarge);

        MARGIN_SMALL = res.getDimension(R.dimen.margin_small);
        MARGIN_MEDIUM = res.getDimension(R.dimen.margin_medium);
        MARGIN_LARGE = res.getDimension(R.dimen.margin_large);
        MARGIN_XLARGE = res.getDimension(R.dimen.margin_xlarge);
    }

    /**
     * Divides pixels by the display's scaled density, which includes the user's font scale; for
     * example, 42 px at a scaled density of 3.0 gives 14 sp.
     */
    public static float toSp(Context context, float px)
    {
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        return px / scaledDensity;
    }

    public static void setToolbarTextSize(Activity activity, Toolbar toolbar, float textSize)
    {
        // This method searches for the TextView with the title text and updates its size
        for (int i = 0; i < toolbar.getChildCount(); i++)
        {
            View child = toolbar.getChildAt(i);
            if (child instanceof TextView)
            {
                TextView textView = (TextView) child;
                // Picks the child whose text equals the activity title and stops at the first
                // match; if none matches, nothing changes.
                if (textView.getText().equals(activity.getTitle()))
                {
                    textView.setTextSize(textSize);
                    break;
                }
            }
        }
    }
}
