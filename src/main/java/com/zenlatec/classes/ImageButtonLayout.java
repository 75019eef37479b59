/*
 * Fills an existing button layout, setting the image from a drawable resource and the label's
 * text, then applying the buttonText style.
 */
package com.zenlatec.classes;

import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlatec.R;

public class ImageButtonLayout
{
    public static void AssignImageButtonValues(FrameLayout buttonLayout, int drawableResourceId, String buttonText)
    {
        // The layout must contain views with the ids image and label.
        ImageView imageView = buttonLayout.findViewById(R.id.image);
        TextView textView = buttonLayout.findViewById(R.id.label);
        imageView.setImageResource(drawableResourceId);
        textView.setText(buttonText);
        textView.setTextAppearance(R.style.buttonText);
    }
}
