package fr.zenbefen.blueeo.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.Interpolator;

import java.lang.reflect.Field;

/**
 * A ViewPager whose touch swipes can be turned off and whose page scroll duration can be scaled.
 */
public class EoViewPager extends ViewPager {

	private boolean mSwipeable = true;

	private ScrollerCustomDuration mScroller = null;

	public EoViewPager(Context context) {
		super(context);
	}

	public EoViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * When false, touches no longer change the page; setCurrentItem still does.
	 */
	public void setSwipeable(boolean swipeable) {
		mSwipeable = swipeable;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return mSwipeable && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mSwipeable && super.onTouchEvent(event);
	}

	/**
	 * Scales the page scroll durations. The first call replaces ViewPager's private scroller by a
	 * ScrollerCustomDuration with the same interpolator.
	 */
	public void setScrollDurationFactor(double scrollFactor) {
		if (mScroller == null) {
			try {
				Field interpolator = ViewPager.class.getDeclaredField("sInterpolator");
				interpolator.setAccessible(true);
				Field scroller = ViewPager.class.getDeclaredField("mScroller");
				scroller.setAccessible(true);
				ScrollerCustomDuration custom = new ScrollerCustomDuration(getContext(),
						(Interpolator) interpolator.get(null));
				scroller.set(this, custom);
				mScroller = custom;
			} catch (ReflectiveOperationException e) {
				Log.w(EoViewPager.class.getName(), "ViewPager scroller not replaced", e);
				return;
			}
		}
		mScroller.setScrollDurationFactor(scrollFactor);
	}
}
