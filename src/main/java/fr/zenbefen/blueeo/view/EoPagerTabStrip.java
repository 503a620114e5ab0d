package fr.zenbefen.blueeo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.PagerTabStrip;
import android.util.AttributeSet;

import fr.zenbefen.R;

/**
 * A custom version of {@link android.support.v4.view.PagerTabStrip} that allows for styling of indicator.
 */
public class EoPagerTabStrip extends PagerTabStrip {
	public EoPagerTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Attribute index 0 of MyPagerTabStrip is the indicator color, opaque white when unset.
		// The array is recycled only after it has been read.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyPagerTabStrip);
		int indicatorColor = a.getColor(0, 0xFFFFFFFF);
		setTabIndicatorColor(indicatorColor);
		a.recycle();
	}
}
