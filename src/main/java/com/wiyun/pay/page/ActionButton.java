/*
 * Button that, after normal measuring, changes its height so its background drawable keeps its
 * intrinsic aspect ratio at the measured width.
 */
package com.wiyun.pay.page;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

public class ActionButton extends Button {

	public ActionButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ActionButton(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		// keep the background's aspect ratio at the measured width
		Drawable bg = getBackground();
		int w = bg.getIntrinsicWidth();
		int h = bg.getIntrinsicHeight();
		
		if (w > 0 && h > 0) {
			w = getMeasuredWidth();
			// The height scales with the measured width. For example, a 200x80 background measured
			// 300 wide gives 300*80/200 = 120. The intrinsic width is read again because w now
			// holds the measured width.
			h = w * h / bg.getIntrinsicWidth();
			setMeasuredDimension(w, h);
		}		
	}

}
