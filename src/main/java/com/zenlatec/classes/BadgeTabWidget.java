package com.zenlatec.classes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabWidget;

import com.zenlatec.R;

import java.util.HashMap;

/**
 * Tab strip that draws a numeric badge on top-right of each tab whose count is above zero; counts
 * are kept per tab index in map.
 */
public class BadgeTabWidget extends TabWidget{

	//Integer is the index of the tab, Badge is the notification counter
	HashMap<Integer, Badge> map = new HashMap<Integer, Badge>();

	public BadgeTabWidget(Context context) {
		super(context);
	}

	public BadgeTabWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// Gets the current counter (in base class badge)
	public int getBadgeNumAtIndex(int index) {
		Badge result = map.get(index);
		return (result == null ? 0 : result.getNum());
	}

	// Call this function to set the counter of a given tab
	public void setBadgeAtIndex(int num, int index) {
		// Index must be an existing tab, since getChildAt returns null beyond the child count and
		// the calls below would then fail.
		Badge badge = map.get(index);
		if (badge == null) {
			badge = new Badge();
			map.put(index, badge);
		}
		badge.setNum(num);
		// Toggling visibility makes the tab redraw, so drawChild picks up the new count.
		this.getChildAt(index).setVisibility(View.INVISIBLE);
		this.getChildAt(index).setVisibility(View.VISIBLE);
	}

	// Private class to keep track of the count
	private class Badge {
		int num = 0;
		public Badge() {
		}
		public void setNum(int Num) {
			this.num = Num;
		}
		public int getNum() {
			return this.num;
		}
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long oneNine) {

		boolean result = super.drawChild(canvas, child, oneNine);

		//get the current tab index
		int tabIndex = 0;
		// A child not found among the tabs falls back to index 0.
		for(int i=0;i<this.getTabCount();i++)
			if(this.getChildAt(i)== child)
				tabIndex = i;

		//get the current badge counter
		int badgeNum = getBadgeNumAtIndex(tabIndex);

		//Draw the counter if count is greater than zero
		if (badgeNum > 0) {

			//load the image and draw it
			Bitmap badFrame = BitmapFactory.decodeResource(getResources(), R.drawable.badge);
			// Fixed 32x32 pixels whatever the screen density; the bitmap is decoded and scaled on
			// every draw.
			Bitmap mutableBitmap = Bitmap.createScaledBitmap(badFrame, 32, 32, true);

			//Set the position where to draw it
			int dx = child.getRight() - mutableBitmap.getWidth() - 5;
			int dy = 0;

			canvas.drawBitmap(mutableBitmap, dx, dy, new Paint());
			
			Typeface myTypeFace = Typeface.create("Verdana", Typeface.BOLD);
			Paint pnt = new Paint(Paint.ANTI_ALIAS_FLAG);
			pnt.setTypeface(myTypeFace);
			
			// Set up the Badge size
			switch(Common.ScreenSize) {
				// Common.ScreenSize values other than 0, 10 and 20 get the smallest size, 18.
				case 0:
					pnt.setTextSize(18);
					break;
				case 10:
					pnt.setTextSize(24);
					break;
				case 20:
					pnt.setTextSize(28);
					break;
				default:
					pnt.setTextSize(18);
					break;
			}

			pnt.setARGB(255, 255, 255, 255);

			//Draw the number in the center of the badge
			String mString = badgeNum + "";
			
			// Center the badge text.
			Rect bounds = new Rect();
			pnt.getTextBounds(mString, 0, mString.length(), bounds);
			
			// Baseline at half height plus half the text height centres it; bounds 10x14 give x =
			// dx + 11 and y = 23.
			canvas.drawText(
					mString,
					dx + (mutableBitmap.getWidth() /2) - (bounds.width() / 2),
					dy + (mutableBitmap.getHeight() /2) + (bounds.height()/2) - 0,
					pnt);            	
		}
		return result;
	}
}
