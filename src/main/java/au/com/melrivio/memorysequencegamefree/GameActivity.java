/*
 * Runs one game of a memory sequence challenge. A sequence of icons plays in the central image
 * view, then the player repeats it by tapping ten image tiles; each full correct repeat gains a
 * level and each wrong tap loses a life. onCreate reads the game settings from the launching
 * intent, builds the layout and starts a background loader that decodes the tile and icon bitmaps;
 * when the loader finishes, the tiles are drawn and level 0 starts. startLevel, scheduleGameIcon
 * and clickGameTile then form the play loop, sharing the answers, clickNum, score and lives
 * fields. When lives reach zero, a score dialog stores high scores or unlocks in shared
 * preferences and closes the activity from its button.
 */
package au.com.melrivio.memorysequencegamefree;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.PathShape;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import au.com.melrivio.memorysequencegamefree.Globals.Category;
import au.com.melrivio.memorysequencegamefree.Globals.GameMode;
import au.com.melrivio.memorysequencegamefree.Globals.GameStar;
import au.com.melrivio.memorysequencegamefree.Globals.GameStyle;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Random;

/** Game screen class. Main activity where all of the action takes place. */
public class GameActivity extends Activity {

	// Constants
	private final static int NUM_TILES = 10;
	/**
	 * Roughly how long, in milliseconds, the final-score animation keeps the dialog's button
	 * disabled when a dialog ad is shown; showGameOverDialog divides it by score + 1 to get the
	 * delay per step.
	 */
	private final static int SCORE_WAIT_TIME = 4000;
	/**
	 * Fraction of the tile size used when decoding the two sound-button images.
	 */
	private final static double SML_TILE_PROP = 0.61112;
	/**
	 * Chooses between setBackground, available from API 16, and the older setBackgroundDrawable
	 * wherever a view background is set.
	 */
	private final static boolean isJellyBean = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN);
	
	// Dimensions and positioning
	private float density;
	/**
	 * Pixel sizes given by the launching screen: assignWidth is split across the tile grid's short
	 * axis, and the spacer takes up what the tiles leave of assignHeight.
	 */
	private int assignHeight, assignWidth, orientation;
	/**
	 * Derived from assignWidth by calculateWidgetDimens on each layout; the loader decodes bitmaps
	 * at these sizes, so they must be set before it runs.
	 */
	private int iconHeight, iconWidth, margin, tileHeight, tileWidth;
	
	// Gameplay
	private boolean isAdvertisingOn, isSequencing = false;
	/**
	 * hasDialogAd and hasInterstitialAd are fixed once in onCreate and decide which ads the
	 * game-over flow shows.
	 */
	private boolean isUnlockable, hasDialogAd, hasInterstitialAd, isSoundOn;
	private Category category;
	private GameMode nextMode;
	private GameStar gameStar;
	private GameStyle gameStyle;
	/**
	 * Current sequence as indexes into bms; a tap is right when the tapped tile's key_answer tag
	 * equals answers[clickNum].
	 */
	private int[] answers;
	/**
	 * clickNum is the index of the next expected tap; score is the current level, which is also
	 * the final score shown in the dialog.
	 */
	private int clickNum, lives, requiredScore, score = 0;
	
	// Resources
	private AdView avDialog;
	private Bitmap bmEye, bmSoundOff, bmSoundOn, bmTileNormal, bmTilePressed, bmTileDisabled;
	/**
	 * Ten icon bitmaps indexed by answer value; they are recycled in onDestroy, or in onCancelled
	 * if the loader is stopped.
	 */
	private Bitmap[] bms = new Bitmap[NUM_TILES];
	private SharedPreferences.Editor editor;
	private Handler handler;
	private ImageButton ibSound;
	private ImageButton[] ibs = new ImageButton[NUM_TILES];
	private ImageView ivGameIcon;
	private InterstitialAd iaDialog;
	/**
	 * Its status tells onConfigurationChanged whether the bitmaps are ready to be applied.
	 */
	private LoadStartingResources startTask;
	/**
	 * Near-opaque light grey painted over each tile's icon while the sequence plays, so disabled
	 * tiles look washed out.
	 */
	private PorterDuffColorFilter filterDisable;
	private Random r;
	private RelativeLayout layGameBackground, layGameInfo, layLives, layScore;
	private Resources res;
	/**
	 * Hold only the most recently posted sequence callbacks, which onDestroy passes to
	 * Globals.clearHandler.
	 */
	private Runnable runnableClearCurrentIcon, runnableNewIcon;
	private SoundPool soundPool;
	/**
	 * sdCorrect is an oval made once; sdIncorrect is a cross rebuilt in setupLayoutAndViews
	 * because its path depends on the icon size.
	 */
	private ShapeDrawable sdCorrect, sdIncorrect;
	private SharedPreferences settings;
	private int sfxCorrect, sfxIncorrect;
	private TextView tvLives, tvScore;
	private View vSpacing;
	/**
	 * One overlay view per tile slot, indexed like ibs, used to flash the right or wrong mark.
	 */
	private View[] vSplashes = new View[NUM_TILES];
	
	// Lifecycle methods
	
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent i = getIntent();
		// Defaults keep the game usable when the intent lacks sizes: density 1 and sizes converted
		// from fixed dp values to pixels.
		density = i.getFloatExtra(Globals.INTENT_DENSITY, 1f);
    	assignHeight = i.getIntExtra(Globals.INTENT_ASSIGN_HEIGHT, (int) (Globals.MIN_SCREEN_HEIGHT * density));
    	assignWidth = i.getIntExtra(Globals.INTENT_ASSIGN_WIDTH, (int) (320 * density));     	
    	category = (Category) i.getSerializableExtra(Globals.INTENT_CATEGORY);
    	gameStar = (GameStar) i.getSerializableExtra(Globals.INTENT_STAR);
    	gameStyle = (GameStyle) i.getSerializableExtra(Globals.INTENT_STYLE);
    	isAdvertisingOn = i.getBooleanExtra(Globals.INTENT_ADS, true);
    	isUnlockable = i.getBooleanExtra(Globals.INTENT_UNLOCK, false);
    	nextMode = (GameMode) i.getSerializableExtra(Globals.INTENT_MODE);
    	requiredScore = i.getIntExtra(Globals.INTENT_SCORE, Globals.STAR_BRONZE);

    	filterDisable = new PorterDuffColorFilter(Color.argb(230, 235, 235, 235), PorterDuff.Mode.SRC_OVER);
    	handler = new Handler();
    	// The large ad in the score dialog is only used when the assigned width exceeds 400 dp in
    	// pixels, e.g. at density 2 a width of 1080 px passes because the limit is 800 px.
    	hasDialogAd = assignWidth > 400 * density && isAdvertisingOn;
    	// Gold star games end on the first wrong tap; all others allow three.
    	lives = gameStar == GameStar.GOLD ? 1 : 3;
    	r = new Random();
    	// At most three effects play at once; both sounds are loaded now and their IDs kept for
    	// playSound.
    	soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
    	sfxCorrect = soundPool.load(this, R.raw.sfx_correct, 1);
    	sfxIncorrect = soundPool.load(this, R.raw.sfx_incorrect, 1);
        res = getResources();
    	        
		// Must run before the loader starts, since it sets the tile and icon sizes that
		// doInBackground decodes to, and it needs category and lives from the intent.
		setupLayoutAndViews();
		
        settings = getSharedPreferences(Globals.PREFS_GLOBAL, MODE_PRIVATE);
        isSoundOn = settings.getBoolean(Globals.PREF_SOUND, true);

        // Applies the stored sound setting to the tiles' tap clicks as well as to the game
        // effects.
        setButtonSoundEffects(isSoundOn);
		sdCorrect = new ShapeDrawable(new OvalShape());
		sdCorrect.getPaint().setColor(res.getColor(R.color.correct));

		// Started after the views exist so its progress dialog and later onPostExecute find the
		// layout.
		startTask = new LoadStartingResources(this);
	    startTask.execute();
	    
	    // nextInt(100) < 20 holds for 20 of its 100 values, so an interstitial is loaded for about
	    // one game in five when a dialog ad will also show, and one in three otherwise; it is
	    // requested now so it may be ready when the game ends.
	    hasInterstitialAd = r.nextInt(100) < (hasDialogAd ? 20 : 33) && isAdvertisingOn;
	    if (hasInterstitialAd) {
	    	iaDialog = new InterstitialAd(this);
	        iaDialog.setAdUnitId(res.getString(R.string.ad_id_dialog_interstitial));
	        AdRequest arInterstitial = new AdRequest.Builder().build();
	        iaDialog.loadAd(arInterstitial);
	    }
	}
	
	/**
	 * Rebuilds the whole layout for the new orientation; game state fields and decoded bitmaps are
	 * kept, so the bitmaps stay at the size they were decoded at.
	 */
	@Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        setupLayoutAndViews();
        setButtonSoundEffects(isSoundOn);
        // Before the loader has finished, its onPostExecute fills the new layout instead.
        if (startTask.getStatus() == AsyncTask.Status.FINISHED) setDrawablesAndShowGameInfo();
        // New buttons start enabled, so a sequence still playing must disable them again; the
        // pending sequence callbacks read the ivGameIcon field when they run, so they draw into
        // the new view.
        if (isSequencing) enableTiles(false);
	}
	
	@Override protected void onDestroy() {
		super.onDestroy();
		
		// Frees the bitmap memory as soon as the activity ends.
		for (Bitmap bm : bms) Globals.recycleBitmap(bm);
	    Globals.recycleBitmap(bmEye);
	    Globals.recycleBitmap(bmSoundOff);
	    Globals.recycleBitmap(bmSoundOn);
	    Globals.recycleBitmap(bmTileDisabled);
	    Globals.recycleBitmap(bmTileNormal);
	    Globals.recycleBitmap(bmTilePressed);
	    Globals.clearLayout(layGameBackground);
	    Globals.clearLayout(layGameInfo);
	    Globals.clearLayout(layLives);
	    Globals.clearLayout(layScore);
	    Globals.clearHandler(handler, runnableClearCurrentIcon, false);
	    Globals.clearHandler(handler, runnableNewIcon, true);

		// The banner ad is destroyed together with the activity that owns it.
		if (avDialog != null) avDialog.destroy();
		iaDialog = null;	
		
		if (vSplashes != null) {
			for (int i = 0; i < vSplashes.length; i++) vSplashes[i] = null;
			vSplashes = null;
		}
		
	    if (editor != null) {
		    editor.clear();
		    editor = null;
	    }
	    
	    if (ibs != null) {
	    	for (int i = 0; i < ibs.length; i++) ibs[i] = null;
			ibs = null;
	    }
			
	    if (soundPool != null) {
	    	// Releases the native sound resources; playSound checks for null, so any later call is
	    	// skipped.
	    	soundPool.release();
	    	soundPool = null;
	    }
	    
	    category = null;
		filterDisable = null;
		gameStar = null;
		gameStyle = null;
		ibSound = null;
		ivGameIcon = null;	
		nextMode = null;

	    r = null;
	    res.flushLayoutCache();
	    res = null;
	    settings = null;
		sdCorrect = null;
		sdIncorrect = null;
	    // This skips onPostExecute if the activity closes while bitmaps are still loading, and
	    // onCancelled then recycles the bitmaps the loader decoded after the lines above.
	    startTask.cancel(true);
	    startTask = null;
	    tvLives = null;
	    tvScore = null;
		vSpacing = null;
	}	
	
	@Override protected void onPause() {
		super.onPause();
		// The ad view is paused and resumed with the activity so it does no work while hidden.
		if (avDialog != null) avDialog.pause();
	}

	@Override protected void onResume() {
		super.onResume();
		if (avDialog != null) avDialog.resume();
	}
	
	// Activity-specific methods
	
	public void clickGameTile(View v) {
		// Both tags come from setIconsAndTags: key_answer is the bitmap index shown on the tile
		// and key_position the tile's own slot.
		int ans = (Integer) v.getTag(R.integer.key_answer);
		int pos = (Integer) v.getTag(R.integer.key_position);
		// Index of the last answer, so clickNum == ansLen marks the final tap of the sequence.
		int ansLen = answers.length - 1;
		boolean isCorrect = ans == answers[clickNum];
		// The mark flashes on the tapped tile's slot before the result is handled.
		showColourSplash(isCorrect, vSplashes[pos]);

		if (isCorrect) {
			// Final correct tap: the next level starts with the score raised by one.
			if (clickNum == ansLen) {
				playSound(sfxCorrect, 0);
				startLevel(score + 1, false);
			} else {
				// Pitch rises as the sequence nears its end: with five answers the first correct
				// tap has four left and plays at 0.8, the next at 0.85, and the last one at 1.0.
				playSound(sfxCorrect, ansLen - clickNum);
				clickNum += 1;
			}
		}
		else {
			playSound(sfxIncorrect, 0);
			// A wrong tap costs a life; if any remain, the same sequence replays (isRepeat true)
			// at the same score.
			lives -= 1;
			tvLives.setText(Integer.toString(lives));
			if (lives == 0) {
				showGameOverDialog();
			} else {
				startLevel(score, true);
			}
		}
	}
	
	public void clickSound(View v) {
		ImageButton ib = (ImageButton) v;
		isSoundOn = !isSoundOn;
		ib.setImageBitmap(isSoundOn ? bmSoundOn : bmSoundOff);
		
		setButtonSoundEffects(isSoundOn);
		// commit writes the preference synchronously, so the choice is stored before this method
		// returns.
		editor = settings.edit();
		editor.putBoolean(Globals.PREF_SOUND, isSoundOn);
		editor.commit();
	}

	private void calculateWidgetDimens() {
		// Margin is 1/80 of the assigned width, e.g. 6 px for 480 px.
		margin = assignWidth / 80;
		
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// In landscape four tile rows and three gaps share assignWidth, e.g. (480 - 18) / 4 =
			// 115 px high and 143 px wide.
			tileHeight = (assignWidth - margin * 3) / 4;
			tileWidth = (int) (tileHeight * 1.25);
		} else {
			// In portrait three tile columns and two gaps share assignWidth, e.g. (480 - 12) / 3 =
			// 156 px wide and 124 px high.
			tileWidth = (assignWidth - margin * 2) / 3;
			tileHeight = (int) (tileWidth * 0.8);			
		}
		// The central icon is the tile size divided by 1.2, e.g. 103 by 130 px for the portrait
		// tile above.
		iconHeight = (int) (tileHeight / 1.2);
		iconWidth = (int) (tileWidth / 1.2);
	}
	
	/**
	 * Called with false while a sequence plays and with true once it ends; disabled tiles also
	 * switch to the disabled background from getTileBackground.
	 */
	private void enableTiles(boolean isEnabled) {
		for (ImageButton ib : ibs) ib.setEnabled(isEnabled);
		if (!isEnabled) {
			// The filter tints the icon image itself, which the background states do not touch.
			for (ImageButton ib : ibs) ib.setColorFilter(filterDisable);
		} else {
			for (ImageButton ib : ibs) ib.clearColorFilter();
		}
	}
	
	/**
	 * A new list is built for each call so every tile gets its own drawable and its own state.
	 */
	private StateListDrawable getTileBackground() {
		StateListDrawable bg = new StateListDrawable();
    	// States are matched in the order they were added, so disabled wins over pressed and the
    	// empty set, added last, acts as the default.
    	bg.addState(new int[] {-android.R.attr.state_enabled}, new BitmapDrawable(res, bmTileDisabled));
    	bg.addState(new int[] {android.R.attr.state_pressed}, new BitmapDrawable(res, bmTilePressed));
    	bg.addState(new int[] {}, new BitmapDrawable(res, bmTileNormal));
    	return bg;
	}

	private void playSound(int soundID, int clicksLeft) {
		if (isSoundOn && soundPool != null) {
			// Each tap still to come lowers the pitch by 0.05, with a floor of 0.1 that applies
			// from 18 taps left.
			float pitch = 1f - clicksLeft * 0.05f;
			if (pitch < 0.1f) pitch = 0.1f;
			soundPool.play(soundID, 1, 1, 1, 0, pitch);
		}
	}
	
	/**
	 * Recursive chain: each call posts a clear of the current icon and, unless pos is past the
	 * end, a show of answers[pos] that schedules pos + 1. With two answers the eye image stays to
	 * 800 ms, the first icon shows from 1000 to 1400 ms, the second from 1600 to 2000 ms, and
	 * tiles re-enable at 2000 ms.
	 */
	private void scheduleGameIcon(final int pos) {
		// When pos == answers.length only the clear is posted, and that clear ends the sequence.
		final boolean isFinished = pos == answers.length;
		
		runnableClearCurrentIcon = new Runnable() {
			public void run() {
				ivGameIcon.setImageBitmap(null);
				if (isFinished) {
					// Tiles re-enable only on this last clear, so taps are not possible while the
					// sequence plays.
					isSequencing = false;
					enableTiles(true);
				}
			}
		};
		runnableNewIcon = new Runnable() {
			public void run() {
				if (!isFinished) {
					ivGameIcon.setImageBitmap(bms[answers[pos]]);
					scheduleGameIcon(pos + 1);
				}
			}
		};
		
		handler.postDelayed(runnableClearCurrentIcon, pos == 0 ? 800 : 400);
		if (!isFinished) handler.postDelayed(runnableNewIcon, pos == 0 ? 1000 : 600);
	}
	
	/**
	 * Animates the final score, then enables the dialog button. delay >= 400 happens only for
	 * scores up to 9 with a dialog ad (4000 / 10 = 400): then 25 random digits flicker, each after
	 * delay * (score + 1) / 25 ms, e.g. score 3 gives 1000 * 4 / 25 = 160 ms, about 4 s in total.
	 * Higher scores count from 1 up to score, e.g. score 19 steps every 200 ms. With no dialog ad
	 * the delay is 0 and the count runs without pauses.
	 */
	private void scheduleScoreIncrement(final int num, final int delay,
			final Button b, final Handler h, final TextView tv) {
		final boolean isLowScore = delay >= 400;
		// The chain stops at num 26 for the flicker and at score + 1 for the count; with score 0
		// and no ad the first call already finishes.
		final boolean isFinished = isLowScore ? num > 25 : num > score;
		
		Runnable runnable = new Runnable() {
			public void run() {
				if (isFinished) {
					b.setEnabled(true);
					// The last step shows the real score, replacing any random digit.
					tv.setText(Integer.toString(score));
				} else {
					tv.setText(Integer.toString(isLowScore ? r.nextInt(10) : num));
					scheduleScoreIncrement(num + 1, delay, b, h, tv);
				}
			}
		};
		
		int d;
		if (isFinished) {
			d = 0;
		} else if (isLowScore) {
			d = delay * (score + 1) / 25;
		} else {
			d = delay;
		}
		handler.postDelayed(runnable, d);
	}
	
	private void setButtonSoundEffects(boolean isOn) {
		if (ibs != null) {
			// The null check covers calls after onDestroy has dropped the tile array.
			for (ImageButton ib : ibs) ib.setSoundEffectsEnabled(isOn);
		}
	}

	/**
	 * Applies the loaded bitmaps to the current views; it runs from onPostExecute the first time
	 * and from onConfigurationChanged later, and needs the loader to be finished.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN) private void setDrawablesAndShowGameInfo() {
		if (isJellyBean) {
			for (ImageButton ib : ibs) ib.setBackground(getTileBackground());
		} else {
			for (ImageButton ib : ibs) ib.setBackgroundDrawable(getTileBackground());
		}
		
		setIconsAndTags();
		ibSound.setImageBitmap(isSoundOn ? bmSoundOn : bmSoundOff);
        layGameInfo.setVisibility(View.VISIBLE);
        // Restores the score text on a freshly inflated layout.
        tvScore.setText(Integer.toString(score));
	}
	
	private void setIconsAndTags() {
		// Set the tile images
		int ibsLen = ibs.length;
        // Tile i shows bms[order[i]]; order stays the identity except in silver and gold games,
        // where it is shuffled. For example, if order[2] is 7, slot 2 shows icon 7 and tapping it
        // answers 7.
        int[] order = new int[ibsLen];
        for (int i = 0; i < ibsLen; i++) order[i] = i;
        if (gameStar == GameStar.SILVER || gameStar == GameStar.GOLD) Globals.shuffleArray(order, r);
        
        for (int i = 0; i < ibsLen; i++) {
        	ibs[i].setImageBitmap(bms[order[i]]);
    		ibs[i].setTag(R.integer.key_answer, order[i]);
    		ibs[i].setTag(R.integer.key_position, i);
        }	
	}
	
	/**
	 * Writes into the views' existing layout params; since this runs right after setContentView,
	 * the first layout pass picks the values up.
	 */
	private void setMargins() {
		((ViewGroup.MarginLayoutParams) ibs[1].getLayoutParams()).bottomMargin = margin;
		((ViewGroup.MarginLayoutParams) ibs[2].getLayoutParams()).bottomMargin = margin;
		((ViewGroup.MarginLayoutParams) ibs[2].getLayoutParams()).leftMargin = margin;
		((ViewGroup.MarginLayoutParams) ibs[2].getLayoutParams()).rightMargin = margin;
		((ViewGroup.MarginLayoutParams) ibs[3].getLayoutParams()).bottomMargin = margin;
		((ViewGroup.MarginLayoutParams) ibs[4].getLayoutParams()).bottomMargin = margin;
		((ViewGroup.MarginLayoutParams) ibs[5].getLayoutParams()).bottomMargin = margin;
		((ViewGroup.MarginLayoutParams) ibs[6].getLayoutParams()).bottomMargin = margin;
		((ViewGroup.MarginLayoutParams) ibs[8].getLayoutParams()).bottomMargin = margin;
		
		// The gap between the lives and score panels is only set in portrait.
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			((ViewGroup.MarginLayoutParams) layLives.getLayoutParams()).rightMargin = margin;
			((ViewGroup.MarginLayoutParams) layScore.getLayoutParams()).leftMargin = margin;
		}
		
		((ViewGroup.MarginLayoutParams) ibSound.getLayoutParams()).bottomMargin = margin;
		((ViewGroup.MarginLayoutParams) ibSound.getLayoutParams()).rightMargin = margin;
	}
	
	private void setSpacing() {
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// In landscape the spacer's width takes what three tile columns, two gaps and the icon
			// strip leave of assignHeight.
			vSpacing.getLayoutParams().width = assignHeight - tileWidth * 3 - margin * 2 - iconWidth;
		} else {
			// In portrait, e.g. assignHeight 800 with the sizes above: 800 - 4 * 124 - 3 * 6 - 103
			// = 183 px of height.
			vSpacing.getLayoutParams().height = assignHeight - tileHeight * 4 - margin * 3 - iconHeight;
		}
	}
	
	private void setupAdvertisingDialog() {
		// Creates and loads the medium rectangle ad only when the game ends; hasDialogAd already
		// implies advertising is on.
		if (isAdvertisingOn && hasDialogAd) {	      
			avDialog = new AdView(this);
	        avDialog.setAdSize(AdSize.MEDIUM_RECTANGLE);
	        avDialog.setAdUnitId(res.getString(R.string.ad_id_dialog_score));
	        AdRequest arDialog = new AdRequest.Builder().build();
	        avDialog.loadAd(arDialog);
		}		
	}
	
	private void setupLayoutAndViews() {
		// onCreate and onConfigurationChanged both call this, so every view field is found again
		// here and all sizes are recomputed for the current orientation.
		orientation = res.getConfiguration().orientation;
		setContentView(orientation == Configuration.ORIENTATION_LANDSCAPE ?
				R.layout.activity_game_land : R.layout.activity_game);

        ibs[0] = (ImageButton) findViewById(R.id.ib0);
        ibs[1] = (ImageButton) findViewById(R.id.ib1);
        ibs[2] = (ImageButton) findViewById(R.id.ib2);
        ibs[3] = (ImageButton) findViewById(R.id.ib3);
        ibs[4] = (ImageButton) findViewById(R.id.ib4);
        ibs[5] = (ImageButton) findViewById(R.id.ib5);
        ibs[6] = (ImageButton) findViewById(R.id.ib6);
        ibs[7] = (ImageButton) findViewById(R.id.ib7);
        ibs[8] = (ImageButton) findViewById(R.id.ib8);
        ibs[9] = (ImageButton) findViewById(R.id.ib9);
        ibSound = (ImageButton) findViewById(R.id.ibSound);
        ivGameIcon = (ImageView) findViewById(R.id.ivGameIcon);
        layGameBackground = (RelativeLayout) findViewById(R.id.layGameBackground);
        layGameInfo = (RelativeLayout) findViewById(R.id.layGameInfo);
        layLives = (RelativeLayout) findViewById(R.id.layLives);
        layScore = (RelativeLayout) findViewById(R.id.layScore);
        tvLives = (TextView) findViewById(R.id.tvLives);
        // Lives are written here because this text view is new on every call.
        tvLives.setText(Integer.toString(lives));
        tvScore = (TextView) findViewById(R.id.tvScore);
        vSpacing = findViewById(R.id.vSpacing);
        vSplashes[0] = findViewById(R.id.vSplash0);
        vSplashes[1] = findViewById(R.id.vSplash1);
        vSplashes[2] = findViewById(R.id.vSplash2);
        vSplashes[3] = findViewById(R.id.vSplash3);
        vSplashes[4] = findViewById(R.id.vSplash4);
        vSplashes[5] = findViewById(R.id.vSplash5);
        vSplashes[6] = findViewById(R.id.vSplash6);
        vSplashes[7] = findViewById(R.id.vSplash7);
        vSplashes[8] = findViewById(R.id.vSplash8);
        vSplashes[9] = findViewById(R.id.vSplash9);
		
        // Category also selects the loader's images; here it only selects the two backgrounds.
        switch (category) {
        case COLOURS:
	        layGameBackground.setBackgroundResource(R.drawable.bg_colours_xml);
	        layGameInfo.setBackgroundResource(R.drawable.bg_colours_info);
        	break;
        case MIXED:
            layGameBackground.setBackgroundResource(R.drawable.bg_mixed_xml);
    	    layGameInfo.setBackgroundResource(R.drawable.bg_mixed_info);
            break;
        case NUMBERS:
            layGameBackground.setBackgroundResource(R.drawable.bg_numbers_xml);
    	    layGameInfo.setBackgroundResource(R.drawable.bg_numbers_info);
        	break;
        case SHAPES:
        	layGameBackground.setBackgroundResource(R.drawable.bg_shapes_xml);
    	    layGameInfo.setBackgroundResource(R.drawable.bg_shapes_info);
        	break;
        }
        
        // Order matters: setMargins and setSpacing read the sizes computed here.
        calculateWidgetDimens();
        setMargins();
        setSpacing();
        ivGameIcon.setMaxHeight(iconHeight);
        ivGameIcon.setMaxWidth(iconWidth);
        ivGameIcon.setMinimumHeight(iconHeight);
        ivGameIcon.setMinimumWidth(iconWidth);
        
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
        	layGameInfo.getLayoutParams().width = iconWidth;
        } else {
        	layGameInfo.getLayoutParams().height = iconHeight;        	
        }
        
        // Cross shape shown on an incorrect answer
        Path path = new Path();
        // Twelve-point outline of an X whose arms are about a tenth of the icon wide, running
        // corner to corner through the centre.
        path.moveTo(iconWidth / 10, 0);
        path.lineTo(0, iconHeight / 10);
        path.lineTo(iconWidth / 2 - iconWidth / 10, iconHeight / 2);
        path.lineTo(0, iconHeight * 9 / 10);
        path.lineTo(iconWidth / 10, iconHeight);
        path.lineTo(iconWidth / 2, iconHeight / 2 + iconHeight / 10);
        path.lineTo(iconWidth * 9 / 10, iconHeight);
        path.lineTo(iconWidth, iconHeight * 9 / 10);
        path.lineTo(iconWidth / 2 + iconWidth / 10, iconHeight / 2);
        path.lineTo(iconWidth, iconHeight / 10);
        path.lineTo(iconWidth * 9 / 10, 0);
        path.lineTo(iconWidth / 2, iconHeight / 2 - iconHeight / 10);
        path.close();
        // PathShape scales the outline from the icon size to the bounds of the view it is drawn
        // on.
        PathShape pathShape = new PathShape(path, iconWidth, iconHeight);
		sdIncorrect = new ShapeDrawable(pathShape);
		sdIncorrect.getPaint().setColor(res.getColor(R.color.incorrect));
	}
	
	/**
	 * Flashes the oval or the cross on a tile's overlay view for 100 ms, then hides it again.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN) private void showColourSplash(boolean isCorrect, final View v) {
		Runnable runnable = new Runnable() {
			public void run() {
				v.setVisibility(View.INVISIBLE);
			}
		};
		
		if (isJellyBean) {
			v.setBackground(isCorrect ? sdCorrect : sdIncorrect);
		} else {
			v.setBackgroundDrawable(isCorrect ? sdCorrect : sdIncorrect);
		}
		v.setVisibility(View.VISIBLE);
		handler.postDelayed(runnable, 100);
	}

	@SuppressLint("InflateParams") private void showGameOverDialog() {
		// The interstitial is shown only if the random draw in onCreate chose it and it has
		// finished loading; the score dialog is built in either case.
		if (hasInterstitialAd && iaDialog.isLoaded()) iaDialog.show();

		AlertDialog.Builder builder = new AlertDialog.Builder(this)
        	.setPositiveButton(res.getString(R.string.but_finish), new HandleDialogClick());

		RelativeLayout layDialogScore = (RelativeLayout) getLayoutInflater().inflate(R.layout.dialog_score, null);
        builder.setView(layDialogScore);
        RelativeLayout layDialogAdView = (RelativeLayout) layDialogScore.findViewById(R.id.layDialogAdView);
        TextView tvFinalScore = (TextView) layDialogScore.findViewById(R.id.tvDialogScore);
        TextView tvFinalScoreLabel = (TextView) layDialogScore.findViewById(R.id.tvDialogScoreLabel);
		
		// High-score key chosen by category and style; any style other than ORDERED and RANDOM
		// uses the plain category key.
		String currentPref = "";
		switch (category) {
		case COLOURS:
			if (gameStyle == GameStyle.ORDERED) currentPref = Globals.PREF_COLOURS_ORD;
			else if (gameStyle == GameStyle.RANDOM) currentPref = Globals.PREF_COLOURS_RAND;
			else currentPref = Globals.PREF_COLOURS;
			break;
		case MIXED:
			if (gameStyle == GameStyle.ORDERED) currentPref = Globals.PREF_MIXED_ORD;
			else if (gameStyle == GameStyle.RANDOM) currentPref = Globals.PREF_MIXED_RAND;
			else currentPref = Globals.PREF_MIXED;
			break;
		case NUMBERS:
			if (gameStyle == GameStyle.ORDERED) currentPref = Globals.PREF_NUMBERS_ORD;
			else if (gameStyle == GameStyle.RANDOM) currentPref = Globals.PREF_NUMBERS_RAND;
			else currentPref = Globals.PREF_NUMBERS;
			break;
		case SHAPES:
			if (gameStyle == GameStyle.ORDERED) currentPref = Globals.PREF_SHAPES_ORD;
			else if (gameStyle == GameStyle.RANDOM) currentPref = Globals.PREF_SHAPES_RAND;
			else currentPref = Globals.PREF_SHAPES;
			break;
		}
		// A missing key reads as 0, so any positive first score counts as a new high score.
		int currentHighScore = settings.getInt(currentPref, 0);
		
		String nextModeStr = "";
		boolean dontSave = false;
		boolean isGold = false;
		boolean isSilver = false;
		// isGold and isSilver mark the unlocks that reset scores below.
		switch (nextMode) {
		case COLOURS:
			nextModeStr = res.getString(R.string.mode_colours);
			break;
		case GOLD:
			nextModeStr = res.getString(R.string.mode_gold);
			isGold = true;
			break;
		case MIXED:
			nextModeStr = res.getString(R.string.mode_mixed);
			break;
		case SHAPES:
			nextModeStr = res.getString(R.string.mode_shapes);
			break;
		case SILVER:
			nextModeStr = res.getString(R.string.mode_silver);
			isSilver = true;
			break;
		case VICTORY:
			nextModeStr = res.getString(R.string.mode_victory);
			break;
		}
			
		// Branches in order: reaching the required score in an unlockable game, then a new high
		// score, then a hint naming the score still needed, then a plain retry.
		if (score >= requiredScore && isUnlockable) {
			if (nextMode == GameMode.VICTORY) {
				String gs = "";
				if (gameStyle == GameStyle.ORDERED) {
					gs = res.getString(R.string.but_ordered);
				} else if (gameStyle == GameStyle.RANDOM) {
					gs = res.getString(R.string.but_random);
				} else if (gameStyle == GameStyle.RANDOM_LONG) {
					gs = res.getString(R.string.but_random_long);
				}
				builder.setMessage(res.getString(R.string.dialog_message_victory, gs));
				builder.setTitle(res.getString(R.string.dialog_title_victory));				
			} else {
				builder.setMessage(res.getString(R.string.dialog_message_unlock, nextModeStr));
				builder.setTitle(res.getString(category == Category.MIXED ?
						R.string.dialog_title_star : R.string.dialog_title_level));
				
				if (isGold || isSilver) {
					// Unlocking a silver or gold star resets all four category high scores for
					// this style to 0 and sets the star flag; dontSave keeps the current score
					// from being written back over that reset.
					dontSave = true;
					editor = settings.edit();
					switch (gameStyle) {
					case ORDERED:
						editor.putInt(Globals.PREF_COLOURS_ORD, 0);
						editor.putInt(Globals.PREF_MIXED_ORD, 0);
						editor.putInt(Globals.PREF_NUMBERS_ORD, 0);
						editor.putInt(Globals.PREF_SHAPES_ORD, 0);
						editor.putBoolean(isGold ? Globals.PREF_GOLD_ORD : Globals.PREF_SILVER_ORD, true);
						break;
					case RANDOM:
						editor.putInt(Globals.PREF_COLOURS_RAND, 0);
						editor.putInt(Globals.PREF_MIXED_RAND, 0);
						editor.putInt(Globals.PREF_NUMBERS_RAND, 0);
						editor.putInt(Globals.PREF_SHAPES_RAND, 0);
						editor.putBoolean(isGold ? Globals.PREF_GOLD_RAND : Globals.PREF_SILVER_RAND, true);
						break;
					case RANDOM_LONG:
						editor.putInt(Globals.PREF_COLOURS, 0);
						editor.putInt(Globals.PREF_MIXED, 0);
						editor.putInt(Globals.PREF_NUMBERS, 0);
						editor.putInt(Globals.PREF_SHAPES, 0);
						editor.putBoolean(isGold ? Globals.PREF_GOLD : Globals.PREF_SILVER, true);
						break;
					}
				    editor.commit();
				}
			}
		} else if (score > currentHighScore) {
			builder.setMessage(res.getString(R.string.dialog_message_high));
			builder.setTitle(res.getString(R.string.dialog_title_high));
		} else if (isUnlockable) {
			builder.setMessage(res.getString(R.string.dialog_message_try_unlock, requiredScore, nextModeStr));
			builder.setTitle(res.getString(R.string.dialog_title_try));
		} else {
			builder.setMessage(res.getString(R.string.dialog_message_try));
			builder.setTitle(res.getString(R.string.dialog_title_try));
		}

		// After an ordinary unlock the score is still saved if it beats the old best.
		if (!dontSave && score > currentHighScore) {
		    editor = settings.edit();
		    editor.putInt(currentPref, score);
		    editor.commit();			
		}
        
        AlertDialog dialog = builder.create();
        // The dialog closes only through its button, which finishes the activity.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
     
        setupAdvertisingDialog();	
        // The ad goes into the container inflated from dialog_score, after the dialog is shown.
        if (avDialog != null) layDialogAdView.addView(avDialog);
        
        // Every branch above sets a message, so the message view exists; its colours are copied to
        // the custom score text so it matches the dialog theme.
        ColorStateList textColour = ((TextView) dialog.findViewById(android.R.id.message)).getTextColors();
        tvFinalScore.setTextColor(textColour);
        tvFinalScoreLabel.setTextColor(textColour);
        
        Button bPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Stays disabled until the last step of scheduleScoreIncrement enables it.
        bPositive.setEnabled(false);
		scheduleScoreIncrement(1, hasDialogAd ? SCORE_WAIT_TIME / (score + 1) : 0,
				bPositive, new Handler(), tvFinalScore);
	}
	
	private void startLevel(int level, boolean isRepeat) {
		// Starts or replays a level: disables the tiles, keeps or rebuilds the sequence, then
		// plays it from the eye image.
		clickNum = 0;
		isSequencing = true;
		enableTiles(false);
		// Silver and gold reshuffle the tile slots on every level after the first, replays
		// included; level 0 was already shuffled by setDrawablesAndShowGameInfo.
		if ((gameStar == GameStar.SILVER || gameStar == GameStar.GOLD) && level > 0) setIconsAndTags();
		score = level;
		tvScore.setText(Integer.toString(score));

		if (!isRepeat) {
			// RANDOM_LONG grows by one icon every five levels, starting from three (level 0 gives
			// 3, level 12 gives 5); other styles use level + 1.
			int numAnswers = gameStyle == GameStyle.RANDOM_LONG ? (int) Math.floor(level / 5) + 3 : level + 1;
			// ORDERED keeps the earlier sequence and appends one random icon; this relies on
			// levels rising by one, so the old array holds numAnswers - 1 entries. At level 0 only
			// the last index is filled and oldAnswers is not read.
			if (gameStyle == GameStyle.ORDERED) {
				int[] oldAnswers = answers;
				answers = new int[numAnswers];
				for (int i = 0; i < numAnswers; i++) {
					if (i == numAnswers - 1) {
						answers[i] = r.nextInt(NUM_TILES);
					} else {
						answers[i] = oldAnswers[i];
					}
				}
			} else {
				// Other styles draw a whole new sequence each level, and the same icon may appear
				// more than once.
				answers = new int[numAnswers];
				for (int i = 0; i < numAnswers; i++) answers[i] = r.nextInt(NUM_TILES);
			}
		}
		
		// The eye image marks the start; scheduleGameIcon(0) clears it after 800 ms.
		ivGameIcon.setImageBitmap(bmEye);
		scheduleGameIcon(0);
	}
	
	// Loads tile and button images during initialisation
    private class LoadStartingResources extends AsyncTask<Void, Integer, Boolean> {
    	ProgressDialog pDialog;
    	boolean isSuccessful = false;
    	Context context;
    	
    	LoadStartingResources(Context c) { this.context = c; }
    		
    	protected void onPreExecute() {
    		super.onPreExecute();
    		pDialog = new ProgressDialog(context);
    		pDialog.setMessage(res.getString(R.string.load));
    		pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    		// 16 matches the publishProgress calls: ten icons, three tile states, the eye and two
    		// sound images.
    		pDialog.setMax(16);
    		pDialog.setCanceledOnTouchOutside(false);
            pDialog.show();
    	}
            
        /**
         * Runs off the main thread and writes straight into the activity's bitmap fields; the
         * views use them only after onPostExecute, and onCancelled recycles them if the task is
         * stopped.
         */
        @Override protected Boolean doInBackground(Void... params) {
        	switch (category) {
        	case COLOURS:
        		bms[0] = Globals.decodeSampledBitmap(res, R.drawable.colour_0, iconHeight, iconWidth);
        		publishProgress(1);
        		bms[1] = Globals.decodeSampledBitmap(res, R.drawable.colour_1, iconHeight, iconWidth);
        		publishProgress(2);
        		bms[2] = Globals.decodeSampledBitmap(res, R.drawable.colour_2, iconHeight, iconWidth);
        		publishProgress(3);
        		bms[3] = Globals.decodeSampledBitmap(res, R.drawable.colour_3, iconHeight, iconWidth);
        		publishProgress(4);
        		bms[4] = Globals.decodeSampledBitmap(res, R.drawable.colour_4, iconHeight, iconWidth);
        		publishProgress(5);
        		bms[5] = Globals.decodeSampledBitmap(res, R.drawable.colour_5, iconHeight, iconWidth);
        		publishProgress(6);
        		bms[6] = Globals.decodeSampledBitmap(res, R.drawable.colour_6, iconHeight, iconWidth);
        		publishProgress(7);
        		bms[7] = Globals.decodeSampledBitmap(res, R.drawable.colour_7, iconHeight, iconWidth);
        		publishProgress(8);
        		bms[8] = Globals.decodeSampledBitmap(res, R.drawable.colour_8, iconHeight, iconWidth);
        		publishProgress(9);
        		bms[9] = Globals.decodeSampledBitmap(res, R.drawable.colour_9, iconHeight, iconWidth);
        		publishProgress(10);
        		
        		break;
        	case MIXED:
        		// Mixed games take ten different images from the thirty colour, number and shape
        		// images, shuffled again for every game.
        		int[] tileIDs = { R.drawable.colour_0, R.drawable.colour_1, R.drawable.colour_2,
        				R.drawable.colour_3, R.drawable.colour_4, R.drawable.colour_5, R.drawable.colour_6,
        				R.drawable.colour_7, R.drawable.colour_8, R.drawable.colour_9,
        				R.drawable.number_0, R.drawable.number_1, R.drawable.number_2,
        				R.drawable.number_3, R.drawable.number_4, R.drawable.number_5, R.drawable.number_6,
        				R.drawable.number_7, R.drawable.number_8, R.drawable.number_9,
        				R.drawable.shape_0, R.drawable.shape_1, R.drawable.shape_2,
        				R.drawable.shape_3, R.drawable.shape_4, R.drawable.shape_5, R.drawable.shape_6,
        				R.drawable.shape_7, R.drawable.shape_8, R.drawable.shape_9 };
        		Globals.shuffleArray(tileIDs, r);
        		
        		bms[0] = Globals.decodeSampledBitmap(res, tileIDs[0], iconHeight, iconWidth);
        		publishProgress(1);
        		bms[1] = Globals.decodeSampledBitmap(res, tileIDs[1], iconHeight, iconWidth);
        		publishProgress(2);
        		bms[2] = Globals.decodeSampledBitmap(res, tileIDs[2], iconHeight, iconWidth);
        		publishProgress(3);
        		bms[3] = Globals.decodeSampledBitmap(res, tileIDs[3], iconHeight, iconWidth);
        		publishProgress(4);
        		bms[4] = Globals.decodeSampledBitmap(res, tileIDs[4], iconHeight, iconWidth);
        		publishProgress(5);
        		bms[5] = Globals.decodeSampledBitmap(res, tileIDs[5], iconHeight, iconWidth);
        		publishProgress(6);
        		bms[6] = Globals.decodeSampledBitmap(res, tileIDs[6], iconHeight, iconWidth);
        		publishProgress(7);
        		bms[7] = Globals.decodeSampledBitmap(res, tileIDs[7], iconHeight, iconWidth);
        		publishProgress(8);
        		bms[8] = Globals.decodeSampledBitmap(res, tileIDs[8], iconHeight, iconWidth);
        		publishProgress(9);
        		bms[9] = Globals.decodeSampledBitmap(res, tileIDs[9], iconHeight, iconWidth);
        		publishProgress(10);
	            
        		break;
        	case NUMBERS:
        		bms[0] = Globals.decodeSampledBitmap(res, R.drawable.number_0, iconHeight, iconWidth);
        		publishProgress(1);
        		bms[1] = Globals.decodeSampledBitmap(res, R.drawable.number_1, iconHeight, iconWidth);
        		publishProgress(2);
        		bms[2] = Globals.decodeSampledBitmap(res, R.drawable.number_2, iconHeight, iconWidth);
        		publishProgress(3);
        		bms[3] = Globals.decodeSampledBitmap(res, R.drawable.number_3, iconHeight, iconWidth);
        		publishProgress(4);
        		bms[4] = Globals.decodeSampledBitmap(res, R.drawable.number_4, iconHeight, iconWidth);
        		publishProgress(5);
        		bms[5] = Globals.decodeSampledBitmap(res, R.drawable.number_5, iconHeight, iconWidth);
        		publishProgress(6);
        		bms[6] = Globals.decodeSampledBitmap(res, R.drawable.number_6, iconHeight, iconWidth);
        		publishProgress(7);
        		bms[7] = Globals.decodeSampledBitmap(res, R.drawable.number_7, iconHeight, iconWidth);
        		publishProgress(8);
        		bms[8] = Globals.decodeSampledBitmap(res, R.drawable.number_8, iconHeight, iconWidth);
        		publishProgress(9);
        		bms[9] = Globals.decodeSampledBitmap(res, R.drawable.number_9, iconHeight, iconWidth);
        		publishProgress(10);
        		
        		break;
        	case SHAPES:
        		bms[0] = Globals.decodeSampledBitmap(res, R.drawable.shape_0, iconHeight, iconWidth);
        		publishProgress(1);
        		bms[1] = Globals.decodeSampledBitmap(res, R.drawable.shape_1, iconHeight, iconWidth);
        		publishProgress(2);
        		bms[2] = Globals.decodeSampledBitmap(res, R.drawable.shape_2, iconHeight, iconWidth);
        		publishProgress(3);
        		bms[3] = Globals.decodeSampledBitmap(res, R.drawable.shape_3, iconHeight, iconWidth);
        		publishProgress(4);
        		bms[4] = Globals.decodeSampledBitmap(res, R.drawable.shape_4, iconHeight, iconWidth);
        		publishProgress(5);
        		bms[5] = Globals.decodeSampledBitmap(res, R.drawable.shape_5, iconHeight, iconWidth);
        		publishProgress(6);
        		bms[6] = Globals.decodeSampledBitmap(res, R.drawable.shape_6, iconHeight, iconWidth);
        		publishProgress(7);
        		bms[7] = Globals.decodeSampledBitmap(res, R.drawable.shape_7, iconHeight, iconWidth);
        		publishProgress(8);
        		bms[8] = Globals.decodeSampledBitmap(res, R.drawable.shape_8, iconHeight, iconWidth);
        		publishProgress(9);
        		bms[9] = Globals.decodeSampledBitmap(res, R.drawable.shape_9, iconHeight, iconWidth);
        		publishProgress(10);
        		
        		break;
        	}
        	// Tile backgrounds are decoded at tile size, and the icons and eye at icon size.
        	bmTileDisabled = Globals.decodeSampledBitmap(res, R.drawable.game_tile_disabled, tileHeight, tileWidth);
        	publishProgress(11);
        	bmTileNormal = Globals.decodeSampledBitmap(res, R.drawable.game_tile_normal, tileHeight, tileWidth);
        	publishProgress(12);
        	bmTilePressed = Globals.decodeSampledBitmap(res, R.drawable.game_tile_pressed, tileHeight, tileWidth);
        	publishProgress(13);
        	bmEye = Globals.decodeSampledBitmap(res, R.drawable.eye, iconHeight, iconWidth);
        	publishProgress(14);
            
        	// Sound button images use 0.61112 of the tile size, e.g. 95 by 75 px for a 156 by 124
        	// px tile.
        	int tileHeightSml = (int) (tileHeight * SML_TILE_PROP);
        	int tileWidthSml = (int) (tileWidth * SML_TILE_PROP);
        	bmSoundOff = Globals.decodeSampledBitmap(res, R.drawable.sound_off, tileHeightSml, tileWidthSml);
            publishProgress(15);
        	bmSoundOn = Globals.decodeSampledBitmap(res, R.drawable.sound_on, tileHeightSml, tileWidthSml);
        	publishProgress(16);
            
            // isSuccessful stays false if the task was cancelled while decoding.
            if (!isCancelled()) isSuccessful = true;
            
            return isSuccessful;
        }
                
        @Override protected void onProgressUpdate(Integer... progress) {
        	// Runs on the main thread for each publishProgress call.
        	pDialog.setProgress(progress[0]);
        }
        
        /**
         * Dismisses the progress dialog, then draws the tiles and starts level 0 once every bitmap
         * is in place.
         */
        @Override protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            pDialog.dismiss();
            if (isSuccessful) {
        		setDrawablesAndShowGameInfo();
        		startLevel(score, false);
            }
        }
        
        @Override protected void onCancelled(Boolean result) {
            super.onCancelled(result);
            // Runs once doInBackground has returned, so a bitmap that was still decoding when
            // onDestroy recycled the others is recycled too.
            for (Bitmap bm : bms) Globals.recycleBitmap(bm);
            for (Bitmap bm : new Bitmap[] { bmEye, bmSoundOff, bmSoundOn, bmTileDisabled, bmTileNormal,
                    bmTilePressed }) Globals.recycleBitmap(bm);
        }
    }
    
    private class HandleDialogClick implements DialogInterface.OnClickListener {
		@Override public void onClick(DialogInterface dialog, int whichButton) {
			// The score dialog's only button ends the game screen.
			finish();
		}
	}
}
