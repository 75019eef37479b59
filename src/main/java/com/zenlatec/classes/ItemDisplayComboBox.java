/*
 * Builds a combo box from a horizontal row holding an AutoCompleteTextView and a drop-down arrow
 * button, with the list supplied by an ArrayAdapter. Each constructor builds the child views at
 * once. setSuggestionSource must be called next to size the drop-down and attach the adapter;
 * until then thisAdapter is null. Tapping the text or the button opens the drop-down, and a long
 * press clears the text.
 */
package com.zenlatec.classes;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.zenlatec.R;

import java.util.List;

public class ItemDisplayComboBox<T> extends LinearLayout {
    public AutoCompleteTextView _text;
    private ImageButton _button;

    private int DropDownWidth = 0;
    private int DropDownHeight = 0;

    private Context thisContext;

    public ArrayAdapter<T> thisAdapter;

    private int _SelectedIndex = -1;
    private long _SelectedID = -1;

    public ItemDisplayComboBox(Context context){
        super(context);
        thisContext = context;
        createChildControls(context);
    }

    public ItemDisplayComboBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        thisContext = context;
        createChildControls(context);
    }

    public ItemDisplayComboBox(Context context, AttributeSet attrs, int defStyle, int defStyle2) {
        super(context, attrs);
        thisContext = context;
        // Stored only; the drop-down is sized later in setSuggestionSource, which replaces both
        // values.
        DropDownHeight = defStyle;
        DropDownWidth = defStyle2;
        createChildControls(context);
    }

    private void createChildControls(Context context){
        //set layout width so filter auto complete textview actually filters
        setOrientation(LinearLayout.HORIZONTAL);
        LayoutParams l = new  LayoutParams( LayoutParams.MATCH_PARENT,  LayoutParams.WRAP_CONTENT );
        setLayoutParams(l);

        _text = new AutoCompleteTextView(context);
        //set it for single line so that user can scroll through the textview if text is too long for width of text box
        _text.setSingleLine();

            //allows the user to scroll the textbox, but also allows spell auto properties
        _text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
        _text.setRawInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);

        _text.setOnLongClickListener ( new View.OnLongClickListener() {
                                    @Override
                                    public boolean onLongClick( final View arg0 ) {
                                        // Returns false after clearing, so the long press is not
                                        // consumed and the text view's own long-press handling
                                        // still runs.
                                        _text.setText("");
                                        return false;
                                    }
        } );

        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,1.0f);
        addView(_text, buttonParams);

        _button = new ImageButton(context);
        _button.setImageResource(android.R.drawable.arrow_down_float);
        _button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              _text.showDropDown();
            }
        });
        addView(_button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        _text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                _text.showDropDown();
            }
        });
    }

    public void setSuggestionSource(List<T> s, String valueField, int thisDropDownHeight, int thisDropDownWidth) {
        DropDownHeight = thisDropDownHeight;
        DropDownWidth = thisDropDownWidth;

        // A positive height or width is applied in pixels, and -1 width means the full display
        // width; 0 or another negative value keeps the default. Example: height 300 and width -1
        // give a 300 pixel list as wide as the display.
        if (DropDownHeight > 0) {
            _text.setDropDownHeight(DropDownHeight);
        }
        if (DropDownWidth > 0) {
            _text.setDropDownWidth(DropDownWidth);
        }
        if (DropDownWidth == -1) {
            setDropDownWidthFullScreen();     //make it fill the screen width
        }

        int resource = R.layout.item_display_drop_down_item;  //defaults to normal, meant to be overwritten in following logic

        // Picks the row layout from the shared screen size setting; any value other than 0, 10 or
        // 20 keeps the normal layout.
        switch (Common.ScreenSize) {
            case 0: resource = R.layout.item_display_drop_down_item;        //default text size
                break;

            case 10: resource = R.layout.item_display_drop_down_item_large;  //large text size
                break;

            case 20: resource = R.layout.item_display_drop_down_item_xlarge;  //largest text size
                break;
        }

        // The adapter wraps the given list, and each row shows the item's toString text, which for
        // ItemDisplay is its Display.
        thisAdapter = new ArrayAdapter<>(thisContext, resource, s);
        _text.setAdapter(thisAdapter);
    }

    public String getText() {
        return _text.getText().toString();
    }

    public void setText(String s) {
        _text.setText(s);
        // Filtering with an empty string makes the adapter list every item again, so the drop-down
        // shows the whole list rather than only the matches for s.
        if (thisAdapter != null)
            if(thisAdapter.getFilter() != null) {
                thisAdapter.getFilter().filter("");
            }
    }

    public void setDropDownWidthFullScreen() {
        // Uses the display's full pixel width, not the width of this view.
        int width = getResources().getDisplayMetrics().widthPixels;
        _text.setDropDownWidth (width);
    }

    public void setAutoCompleteTextGravity(int g){
        _text.setGravity(g);
    }

}
