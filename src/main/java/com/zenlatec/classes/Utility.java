package com.zenlatec.classes;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class Utility 
{
	//This makes sure everything that is listed in a listview is visible to the person!
    public static void setListViewHeightBasedOnChildren(ListView listView) 
    {  
    	//Get the listview adapter
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) { return; }

        //Measure It and make sure that the number of pixels are shown!
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST); 
        int totalHeight = 0; View view = null;
        
        for (int i = 0; i < listAdapter.getCount(); i++) 
        {
            view = listAdapter.getView(i, null, listView);
            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);  
            totalHeight = totalHeight + view.getMeasuredHeight();
        }
        
        //Now set the LayoutParams of our list view!
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }  
}
