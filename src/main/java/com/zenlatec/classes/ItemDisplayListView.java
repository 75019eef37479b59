package com.zenlatec.classes;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zenlatec.R;

import java.util.List;

/**
 * Horizontal wrapper around a ListView of ItemDisplay items. The text and ID helpers work on the
 * list's selected item.
 */
public class ItemDisplayListView<T> extends LinearLayout {
    public ListView lst;

    private Context thisContext;

    private List<ItemDisplay> allItems;

    public ItemDisplayListView(Context context){
        super(context);
        thisContext = context;
        createChildControls(context);
    }

    public ItemDisplayListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        thisContext = context;
        createChildControls(context);
    }

    private void createChildControls(Context context){
        setOrientation(LinearLayout.HORIZONTAL);
        LayoutParams l = new  LayoutParams( LayoutParams.MATCH_PARENT,  LayoutParams.WRAP_CONTENT );
        setLayoutParams(l);

        lst = new ListView(context);

        LinearLayout.LayoutParams listViewParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,1.0f);
        addView(lst, listViewParams);
    }

    public void setSuggestionSource(List<T> s) {
        // This unchecked cast assumes every element is an ItemDisplay. Items of another type fail
        // only later, when setText, setID or the getters cast them.
        allItems = (List<ItemDisplay>)(Object)s;
        int resource = R.layout.item_display_listview_item;  //defaults to normal, meant to be overwritten in following logic
        switch (Common.ScreenSize) {
            case 0: resource = R.layout.item_display_listview_item;        //default text size
                break;

            case 10: resource = R.layout.item_display_listview_item_large;  //large text size
                break;

            case 20: resource = R.layout.item_display_listview_item_xlarge;  //largest text size
                break;
        }

        ArrayAdapter<T> a = new ArrayAdapter<T>(thisContext, resource, s);
        lst.setAdapter(a);
    }

    public ItemDisplay getItemDisplay() {
        return (ItemDisplay)lst.getSelectedItem();
    }

    public String getText() {
        // getSelectedItem is null when nothing is selected, and "" is returned then.
        ItemDisplay id = ((ItemDisplay)lst.getSelectedItem());
        if(id != null)
            return ((ItemDisplay)lst.getSelectedItem()).Display;
        else
            return "";
    }

    public void setText(String s) {
        //check to see if the text exists in the list (as an item.Display)
        //if so, then select the item, otherwise, do nothing
        int index = 0;
        // Matching ignores case and the first match wins. Text that is not found leaves the
        // selection unchanged. This throws NullPointerException if setSuggestionSource has not
        // been called, or if s or an item's Display is null.
        for(final ItemDisplay id : allItems) {
            if (id.Display.toLowerCase().equals(s.toLowerCase())) {
                lst.setSelection(index);
                break;
            }
            index++;
        }
    }

    public int getID() {
        ItemDisplay sel = (ItemDisplay)lst.getSelectedItem();
        // 0 is returned when nothing is selected, so an item whose ID is 0 looks the same as no
        // selection.
        if(sel != null)
            return ((ItemDisplay)lst.getSelectedItem()).ID;
        else
            return 0;
    }

    public void setID(int id) {
        //check to see if the id exists in the list (as an item.ID)
        //if so, then select the item, otherwise, do nothing
        int position = 0;
        // The first item with this ID is selected. An ID that is not found leaves the selection
        // unchanged, and allItems must already be set.
        for(final ItemDisplay i : allItems) {
            if (i.ID == id) {
                lst.setSelection(position);
                break;
            }
            position++;
        }
    }

}
