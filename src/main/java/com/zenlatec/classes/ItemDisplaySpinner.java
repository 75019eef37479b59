/*
 * Wraps a Spinner in a horizontal layout, fills it from a list of ItemDisplay items and reads back
 * the selection as text or as the item itself. setSuggestionSource must run before setText,
 * because setText walks the stored list, which stays null until then. The list is cast to
 * ItemDisplay without a check, so the getters and setText need every element to be an ItemDisplay.
 */
package com.zenlatec.classes;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.List;

public class ItemDisplaySpinner<T> extends LinearLayout {
    public Spinner _text;

    private Context thisContext;

    private List<ItemDisplay> allItems;

    public ItemDisplaySpinner(Context context){
        super(context);
        thisContext = context;
        createChildControls(context);
    }

    public ItemDisplaySpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        thisContext = context;
        createChildControls(context);
    }

    public ItemDisplaySpinner(Context context, AttributeSet attrs, int defStyle, int defStyle2) {
        super(context, attrs);
        thisContext = context;
        createChildControls(context);
    }

    private void createChildControls(Context context){
        setOrientation(LinearLayout.HORIZONTAL);
        LayoutParams l = new  LayoutParams( LayoutParams.MATCH_PARENT,  LayoutParams.WRAP_CONTENT );
        setLayoutParams(l);
        _text = new Spinner(context);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,1.0f);
        addView(_text, buttonParams);
    }

    public void setSuggestionSource(List<T> s, String valueField, int thisDropDownHeight, int thisDropDownWidth) {
        allItems = (List<ItemDisplay>)(Object)s;
        int resource = android.R.layout.simple_dropdown_item_1line;
        // Rows use the platform's one-line drop-down layout whatever the screen size setting.
        ArrayAdapter<T> a = new ArrayAdapter<T>(thisContext, resource, s);
        _text.setAdapter(a);
    }

    public ItemDisplay getItemDisplay() {
        return (ItemDisplay)_text.getSelectedItem();
    }

    public String getText() {
        // An empty string stands for no selection.
        ItemDisplay id = ((ItemDisplay)_text.getSelectedItem());
        if(id != null)
            return ((ItemDisplay)_text.getSelectedItem()).Display;
        else
            return "";
    }

    public void setText(String s) {
        //check to see if the text exists in the list (as an item.Display)
        //if so, then select the item, otherwise, do nothing
        int index = 0;
        // Compares case-insensitively and selects the first match. For example, "abc" selects an
        // item shown as "ABC" at index 2 by calling setSelection(2). Both s and every Display must
        // be non-null.
        for(final ItemDisplay id : allItems) {
            if (id.Display.toLowerCase().equals(s.toLowerCase())) {
                _text.setSelection(index);
                break;
            }
            index++;
        }
    }

}
