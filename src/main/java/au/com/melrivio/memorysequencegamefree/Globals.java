/*
 * Holds app-wide constants shared across screens: keys for saved per-category high scores and mode
 * flags, intent extra keys, game enums and star thresholds. It also holds stateless static helpers
 * for shuffling an int array, decoding a downsampled and resized drawable, and null-tolerant
 * cleanup of layouts, bitmaps and handler callbacks. Callers pass in every object the helpers act
 * on, so the helpers share no state and need no call order.
 */
package au.com.melrivio.memorysequencegamefree;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.RelativeLayout;

import java.util.Random;

public class Globals {

	public static final double MIN_SCREEN_HEIGHT = 426.66667;
	public static final double MIN_SCREEN_WIDTH = 320;
	
	public static final String PREFS_GLOBAL = "GLOBALPREFS";
	
	// Global preferences
	public static final String PREF_COLOURS = "HIGHSCORECOLOURS";
	public static final String PREF_COLOURS_RAND = "HIGHSCORECOLOURSRAND";
	public static final String PREF_COLOURS_ORD = "HIGHSCORECOLOURSORD";
	public static final String PREF_MIXED = "HIGHSCOREMIXED";
	public static final String PREF_MIXED_RAND = "HIGHSCOREMIXEDRAND";
	public static final String PREF_MIXED_ORD = "HIGHSCOREMIXEDORD";
	public static final String PREF_NUMBERS = "HIGHSCORENUMBERS";
	public static final String PREF_NUMBERS_RAND = "HIGHSCORENUMBERSRAND";
	public static final String PREF_NUMBERS_ORD = "HIGHSCORENUMBERSORD";
	public static final String PREF_SHAPES = "HIGHSCORESHAPES";
	public static final String PREF_SHAPES_RAND = "HIGHSCORESHAPESRAND";
	public static final String PREF_SHAPES_ORD = "HIGHSCORESHAPESORD";
	public static final String PREF_SOUND = "SOUNDON";
	public static final String PREF_SILVER = "MODESILVER";
	public static final String PREF_GOLD = "MODEGOLD";
	public static final String PREF_SILVER_RAND = "MODESILVERRAND";
	public static final String PREF_GOLD_RAND = "MODEGOLDRAND";
	public static final String PREF_SILVER_ORD = "MODESILVERORD";
	public static final String PREF_GOLD_ORD = "MODEGOLDORD";
	
	public static final String INTENT_CATEGORY = "category";
	public static final String INTENT_MODE = "game_mode";
	public static final String INTENT_SCORE = "required_score";
	public static final String INTENT_UNLOCK = "unlockable";
	public static final String INTENT_STYLE = "game_style";
	public static final String INTENT_STAR = "game_star";
	public static final String INTENT_DENSITY = "density";
	public static final String INTENT_ADS = "is_ads_on";
	public static final String INTENT_ASSIGN_WIDTH = "assigned_width";
	public static final String INTENT_ASSIGN_HEIGHT = "assigned_height";
	
	// Savedinstance variables
	public static final String INSTANCE_SCORE = "score";
	public static final String INSTANCE_LIVES = "lives";
	
	// Enumerations
	public enum GameMode {COLOURS, GOLD, MIXED, NONE, NUMBERS, SHAPES, SILVER, VICTORY}
	public enum GameStar {BRONZE, GOLD, SILVER}
	public enum GameStyle {ORDERED, RANDOM, RANDOM_LONG}
	public enum Category {COLOURS, MIXED, NUMBERS, SHAPES}
	
	// Star count
	public static final int STAR_BRONZE = 10;
	public static final int STAR_SILVER = 11;
	public static final int STAR_GOLD = 12;
	public static final int STAR_BRONZE_LONG = 31;
	public static final int STAR_SILVER_LONG = 36;
	public static final int STAR_GOLD_LONG = 41;
	
	// Shuffle an array
	  public static void shuffleArray(int[] array, Random rnd) {
	    // This is a Fisher–Yates shuffle in place. It walks from the last index down and swaps
	    // each slot with a random slot at or below it, so every permutation is equally likely if
	    // rnd is uniform. For length 3, i=2 picks from 0..2, then i=1 picks from 0..1. Arrays of
	    // length 0 or 1 are left unchanged because the loop never runs.
	    for (int i=array.length-1; i>0; i--) {
	      // Get a random index from 0 to i
	      int randIndex = rnd.nextInt(i+1);
	      // Swap
	      int temp = array[randIndex];
	      array[randIndex] = array[i];
	      array[i] = temp;
	    }
	  }
	
	// Decode bitmap that has been reduced
	public static Bitmap decodeSampledBitmap(Resources res, int drawable, int reqHeight, int reqWidth)
	{	
		// A null Resources or a resource id of 0 yields null, so callers must handle a null
		// bitmap.
		if(res == null || drawable == 0)
			return null;
		
	    // First decode with inJustDecodeBounds=true to check dimensions
	    final BitmapFactory.Options options = new BitmapFactory.Options();
	    // In bounds-only mode BitmapFactory fills outWidth and outHeight without allocating
	    // pixels, so the real size is known cheaply.
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeResource(res, drawable, options);
	    
	    // Calculate inSampleSize
	    int inSampleSize = 1;
	    // Only the width picks the sample size, and reqHeight plays no part here. For example, a
	    // 1000px-wide source with reqWidth 300 gives floor(3.33)=3, which the decoder rounds down
	    // to a power of two, 2.
	    if (options.outWidth > reqWidth) 
	    {
	        inSampleSize = (int) Math.floor((float) options.outWidth / (float) reqWidth);
	    }
	    options.inSampleSize = inSampleSize;

	    // Decode bitmap with inSampleSize set
	    options.inJustDecodeBounds = false;
	    Bitmap temp = null;
	    
	    try
	    {
	    	 // The sampled decode is stretched to exactly reqWidth by reqHeight with filtering, so
	    	 // the aspect ratio is not kept.
	    	 temp = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, drawable, options), reqWidth, reqHeight, true);
	    }
	    catch (OutOfMemoryError e)
	    {
	    	 // On OutOfMemoryError it requests garbage collection and logs the trace instead of
	    	 // rethrowing, so the method returns null.
	    	 System.gc();
	         Runtime.getRuntime().gc();
	         e.printStackTrace();
	    }
	  		     
	    return temp;
	}
	
	public static void clearLayout(RelativeLayout layout)
	{
		if(layout != null)
			layout.removeAllViews();
	}
	
	public static void recycleBitmap(Bitmap bitmap)
	{
		if(bitmap != null)
			bitmap.recycle();
	}
	
	/**
	 * It removes any pending posts of runner from refresher, and a null handler is ignored.
	 */
	public static void clearHandler(Handler refresher, Runnable runner, boolean isPause)
	{
		if(refresher != null)
			refresher.removeCallbacks(runner);
	}
}
