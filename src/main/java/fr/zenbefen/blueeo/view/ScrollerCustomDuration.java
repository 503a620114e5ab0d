/*
 * Scroller whose startScroll stretches or shrinks each requested duration by a settable factor,
 * which defaults to 1.
 */
package fr.zenbefen.blueeo.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/** Ce Scroller permet de spécifier un modificateur de durée
 */
public class ScrollerCustomDuration extends Scroller {
	private double mScrollFactor = 1;

	public ScrollerCustomDuration(Context context) {
		super(context);
	}

	public ScrollerCustomDuration(Context context, Interpolator interpolator) {
		super(context, interpolator);
	}

	@SuppressLint("NewApi")
	public ScrollerCustomDuration(Context context, Interpolator interpolator, boolean flywheel) {
		super(context, interpolator, flywheel);
	}

	/**
	 * Set the factor by which the duration will change
	 */
	public void setScrollDurationFactor(double scrollFactor) {
		mScrollFactor = scrollFactor;
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		// For example, 250 ms with factor 2.5 becomes 625 ms; the cast truncates any fraction.
		super.startScroll(startX, startY, dx, dy, (int) (duration * mScrollFactor));
	}
}
