/*
 * Picks the icon for a card and plays a short flash on a view's background. getPicto maps a card's
 * profile code to a drawable resource by exact, case-sensitive match, and the PojoCarte overload
 * just passes on carte.Profil. setFlashing replaces the view's background with a one-shot frame
 * animation and starts it 100 ms later.
 */
package fr.zenbefen.blueeo.utils;

import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.View;

import fr.zenbefen.R;
import fr.zenbefen.blueeo.domain.eop.PojoCarte;

public class PictoUtils {
	

	public static int getPicto(PojoCarte carte){
		return getPicto(carte.Profil);
	}

	/**
	 * Several codes share one icon: "24" with "28", "40" with "44", "1C" with "F1", and "14" with
	 * "18". Each check calls equals on the literal, so a null profile matches nothing and, like
	 * any unknown code, gets 0. 0 is never a valid resource ID, so callers can test for it.
	 */
	public static int getPicto(String profile){
		
		if("10".equals(profile)){
			return R.drawable.icon_feu_gen1;
		} else if("20".equals(profile)){
			return R.drawable.icon_balise_gen1;
		} else if("2C".equals(profile)){
			return R.drawable.icon_balise_gen3;
		} else if("24".equals(profile)){
			return R.drawable.icon_feu_gen3;
		} else if("28".equals(profile)){
			return R.drawable.icon_feu_gen3;	
		} else if("30".equals(profile)){
			return R.drawable.icon_kb_gen1;
		} else if("40".equals(profile)){
			return R.drawable.icon_feu_gen3_;
		} else if("44".equals(profile)){
			return R.drawable.icon_feu_gen3_;			
		} else if("1C".equals(profile)){
			return R.drawable.icon_balise_gen3_;	
		} else if("F1".equals(profile)){
			return R.drawable.icon_balise_gen3_;	
			
		} else if("14".equals(profile)){
			return R.drawable.icon_feu_gen2;
		} else if("18".equals(profile)){
			return R.drawable.icon_feu_gen2;	
		} else{
			return 0;
		}
		
	}

	
	
    /**
     * Transparent and colour frames alternate at 50 ms each, which gives seven colour blinks. The
     * last colour frame is held for 400 ms, so the run takes 14 × 50 + 400 = 1100 ms. A one-shot
     * animation stops on its last frame, so the background ends up transparent. new Handler()
     * binds to the calling thread's Looper, so this must be called on a thread that has one,
     * normally the UI thread.
     */
    public static void setFlashing(int color, final View view){
    	
    	final AnimationDrawable frameAnimation = new AnimationDrawable();
    	final Handler handler = new Handler();
    	final Runnable start = new Runnable() {
    	    @Override
    	    public void run() {
    	    	frameAnimation.start();
    	    }
    	};

    	
    	frameAnimation.addFrame(new ColorDrawable(Color.TRANSPARENT),50);
    	frameAnimation.addFrame(new ColorDrawable(color),50);
    	frameAnimation.addFrame(new ColorDrawable(Color.TRANSPARENT), 50);
    	frameAnimation.addFrame(new ColorDrawable(color),50);
    	frameAnimation.addFrame(new ColorDrawable(Color.TRANSPARENT), 50);
    	frameAnimation.addFrame(new ColorDrawable(color),50);
    	frameAnimation.addFrame(new ColorDrawable(Color.TRANSPARENT), 50);
    	frameAnimation.addFrame(new ColorDrawable(color),50);
    	frameAnimation.addFrame(new ColorDrawable(Color.TRANSPARENT), 50);
    	frameAnimation.addFrame(new ColorDrawable(color),50);
    	frameAnimation.addFrame(new ColorDrawable(Color.TRANSPARENT), 50);
    	frameAnimation.addFrame(new ColorDrawable(color),50);
    	frameAnimation.addFrame(new ColorDrawable(Color.TRANSPARENT), 50);
    	frameAnimation.addFrame(new ColorDrawable(color),400);
    	frameAnimation.addFrame(new ColorDrawable(Color.TRANSPARENT), 50);
    	frameAnimation.setOneShot(true);
    	view.setBackgroundDrawable(frameAnimation);
    	
    	handler.postDelayed(start, 100 );
    }


	

}
