/*
 * A compound button that inflates an image and a label into itself, styles them from XML
 * attributes and arranges them either side by side or stacked using ConstraintLayout constraints.
 * Every constructor runs init, which reads the attributes and then calls applyOrientation.
 * applyOrientation clears and rebuilds both children's constraints, then calls finishInit to make
 * the view clickable and schedule a redraw. setOrientationHorizontal changes the mode later by
 * running applyOrientation again.
 */
package com.zenlatec.classes;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zenlatec.R;

public class ImageButtonWithText extends ConstraintLayout
{
    private ImageView imageView;
    private TextView textView;
    private boolean isHorizontal = false;

    public ImageButtonWithText(Context context)
    {
        super(context);
        init(context, null);
    }

    public ImageButtonWithText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    public ImageButtonWithText(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs)
    {
        // attachToRoot true makes this view the parent of the inflated children, so the following
        // findViewById calls find them.
        LayoutInflater.from(context).inflate(R.layout.view_image_button_with_text, this, true);

        imageView = findViewById(R.id.image);
        textView = findViewById(R.id.label);

        if (attrs != null)
        { TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageButtonWithText);

            // Indexes into the ImageButtonWithText styleable
            String text = a.getString(2);
            int imgRes = a.getResourceId(0, -1);
            int textColor = a.getColor(3, textView.getCurrentTextColor());
            // getDimension returns pixels, and the default is the label's current size, also in
            // pixels. Both go through pxToSp before setTextSizeSp, which takes sp.
            float textSize = a.getDimension(4, textView.getTextSize());
            isHorizontal = a.getBoolean(1, false);
            a.recycle();

            if (text != null) { setText(text); }

            setTextColor(textColor);
            setTextSizeSp(pxToSp(context, textSize));
            // -1 marks an absent image attribute, which leaves the layout's own image in place.
            if (imgRes != -1) { setImageResource(imgRes); }
        }
        applyOrientation(); // sets layout constraints based on current mode
    }

    public void finishInit()
    {
        setClickable(true);
        setFocusable(true);
        setFocusableInTouchMode(false);

        setBackgroundColor(Color.GREEN);
        setMinimumWidth(60);
        setMinimumHeight(60);

        // post defers the redraw until the view's message queue runs, after the constructor
        // returns.
        post(() ->
        {
            invalidate();
            requestLayout();
        });

        // When this runs during construction, before any layout pass, the logged size is 0 by 0.
        Log.d("RouteMobile", "Width: " + getWidth() + ", Height: " + getHeight());
    }

    // ------------------ PUBLIC API ------------------

    public void setText(String text) { textView.setText(text); }

    public void setTextColor(int color) { textView.setTextColor(color); }

    public void setTextSizeSp(float sizeSp) { textView.setTextSize(sizeSp); }

    public void setImage(Drawable drawable) { imageView.setImageDrawable(drawable); }

    public void setImageResource(int resourceId) { imageView.setImageResource(resourceId); }

    public void setOrientationHorizontal(boolean horizontal)
    {
        this.isHorizontal = horizontal;
        applyOrientation();
    }

    public boolean isOrientationHorizontal() { return isHorizontal; }

    // ------------------ INTERNAL HELPERS ------------------

    private void applyOrientation()
    {
        ConstraintLayout.LayoutParams imgParams = (ConstraintLayout.LayoutParams) imageView.getLayoutParams();
        ConstraintLayout.LayoutParams textParams = (ConstraintLayout.LayoutParams) textView.getLayoutParams();

        // Reset constraints
        resetConstraints(imgParams);
        resetConstraints(textParams);


        if (isHorizontal)
        { // Horizontal layout — icon left of text
            // Zero width and height mean match-constraints, and the 1:1 ratio then makes the icon
            // a square sized by its constraints.
            imgParams.width = 0;
            imgParams.height = 0;
            imgParams.startToStart = LayoutParams.PARENT_ID;
            imgParams.endToStart = R.id.label;
            imgParams.topToTop = LayoutParams.PARENT_ID;
            imgParams.bottomToBottom = LayoutParams.PARENT_ID;
            imgParams.dimensionRatio = "1:1";

            textParams.width = 0;
            textParams.height = LayoutParams.WRAP_CONTENT;
            textParams.startToEnd = R.id.image;
            textParams.endToEnd = LayoutParams.PARENT_ID;
            textParams.topToTop = LayoutParams.PARENT_ID;
            textParams.bottomToBottom = LayoutParams.PARENT_ID;
        }
        else { // Vertical layout — icon above text
            imgParams.width = 0;
            imgParams.height = 0;
            imgParams.startToStart = LayoutParams.PARENT_ID;
            imgParams.endToEnd = LayoutParams.PARENT_ID;
            imgParams.topToTop = LayoutParams.PARENT_ID;
            imgParams.bottomToTop = R.id.label;
            imgParams.dimensionRatio = "1:1";

            // The label spans the full width below the icon and sets its own height, leaving the
            // remaining space above it for the icon.
            textParams.width = 0;
            textParams.height = LayoutParams.WRAP_CONTENT;
            textParams.startToStart = LayoutParams.PARENT_ID;
            textParams.endToEnd = LayoutParams.PARENT_ID;
            textParams.topToBottom = R.id.image;
            textParams.bottomToBottom = LayoutParams.PARENT_ID;
        }

        // The params are set back so the changed constraints take effect. resetConstraints and
        // this method each end in finishInit, so one applyOrientation call runs it three times.
        imageView.setLayoutParams(imgParams);
        textView.setLayoutParams(textParams);

        imageView.requestLayout();
        textView.requestLayout();
        finishInit();
    }

    private void resetConstraints(ConstraintLayout.LayoutParams params)
    {
        // All eight edge constraints are cleared so that switching modes leaves none from the
        // other mode behind; width, height and ratio are overwritten by applyOrientation instead.
        params.topToTop = LayoutParams.UNSET;
        params.bottomToBottom = LayoutParams.UNSET;
        params.startToStart = LayoutParams.UNSET;
        params.endToEnd = LayoutParams.UNSET;
        params.bottomToTop = LayoutParams.UNSET;
        params.topToBottom = LayoutParams.UNSET;
        params.startToEnd = LayoutParams.UNSET;
        params.endToStart = LayoutParams.UNSET;
        finishInit();
    }

    private float pxToSp(Context context, float px)
    {
        // Same conversion as Dimens.toSp: pixels divided by scaled density, so 42 px at 3.0 gives
        // 14 sp.
        float density = context.getResources().getDisplayMetrics().scaledDensity;
        return px / density;
    }
}
