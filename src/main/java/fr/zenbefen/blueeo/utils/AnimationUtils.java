/*
 * Flips one panel out and another in, like turning a card around its vertical axis. The first view
 * turns from 0 to 90 degrees and is then hidden, and the second view is shown and turns from -90
 * back to 0 degrees.
 */
package fr.zenbefen.blueeo.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

public class AnimationUtils {



	public static void visToInvis(final LinearLayout visibleView, final LinearLayout invisibleView) {
		AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();
		DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
		
        final ObjectAnimator oa1 = ObjectAnimator.ofFloat(visibleView, "rotationY", 0f, 90f);
        oa1.setDuration(300);
        oa1.setInterpolator(accelerateInterpolator);
        final ObjectAnimator oa2 = ObjectAnimator.ofFloat(invisibleView, "rotationY", -90f, 0f);
        oa2.setDuration(300);
        oa2.setInterpolator(decelerateInterpolator);

		
		// The second half is started from the end listener so the two 300 ms turns run one after
		// the other, 600 ms in all.
		oa1.addListener(new AnimatorListenerAdapter() {
			    @Override
			    public void onAnimationEnd(Animator animation) {
			    	visibleView.setVisibility(View.GONE);
					oa2.start();

				    invisibleView.setVisibility(View.VISIBLE);
			    }
		});
		
        oa1.start();		
	}
	
}
