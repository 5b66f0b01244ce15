/*
 * Menu screen for one game style, passed in the starting intent: four category buttons, each with
 * its high score and a star for the current tier. onCreate inflates a layout for the current
 * orientation and sizes the widgets from the screen. It then sets up ads and starts
 * LoadStartingResources, which decodes 17 bitmaps in the background behind a progress dialog. On
 * the UI thread that task builds the button state drawables and reveals the menu through
 * setImagesAndViews. onResume re-reads high scores and tier flags from SharedPreferences and
 * refreshes the menu once the bitmaps are ready. A button click starts GameActivity with sizes,
 * tier, required score and an unlock flag.
 */
package au.com.melrivio.memorysequencegamefree;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Random;

public class MainActivity extends Activity {

    // Parameters
    private Globals.GameStyle gameStyle;

    // Resources
    private Bitmap bmIbColourDisabled;
    private Bitmap bmIbColourNormal;
    private Bitmap bmIbColourPressed;
    private Bitmap bmIbMixedDisabled;
    private Bitmap bmIbMixedNormal;
    private Bitmap bmIbMixedPressed;
    private Bitmap bmIbNumberDisabled;
    private Bitmap bmIbNumberNormal;
    private Bitmap bmIbNumberPressed;
    private Bitmap bmIbShapeDisabled;
    private Bitmap bmIbShapeNormal;
    private Bitmap bmIbShapePressed;
    /**
     * Star bitmaps decoded at starSize. setImagesAndViews picks, per category, either the current
     * tier's star or the star of the tier below.
     */
    private Bitmap bmStarBronze;
    private Bitmap bmStarGold;
    private Bitmap bmStarNone;
    private Bitmap bmStarSilver;
    private Bitmap bmTitle;
    /**
     * Built in onPostExecute from three bitmaps per button. They stay null until the task
     * succeeds, and again after onDestroy.
     */
    private StateListDrawable sldColours;
    private StateListDrawable sldMixed;
    private StateListDrawable sldNumbers;
    private StateListDrawable sldShapes;

    // Advertising
    private AdView avMain;
    /**
     * Created only on launches where setupAdvertising rolls an interstitial; otherwise it stays
     * null.
     */
    private InterstitialAd iaMain;
    private RelativeLayout layAvMain;
    private String strVersion;

    // Objects
    private Resources res;
    private SharedPreferences settings;

    // Views
    private ImageButton ibColours;
    private ImageButton ibMixed;
    private ImageButton ibNumbers;
    private ImageButton ibShapes;
    private ImageView ivStarColours;
    private ImageView ivStarMixed;
    private ImageView ivStarNumbers;
    private ImageView ivStarShapes;
    private ImageView ivTitle;
    private RelativeLayout laySpacing;
    private RelativeLayout layWait;
    private TextView tvColours;
    private TextView tvMixed;
    private TextView tvNumbers;
    private TextView tvShapes;
    private TextView tvGameStyle;
    private TextView tvMode1;
    private TextView tvMode2;
    private TextView tvMode3;
    private TextView tvVersion;

    // Others
    private float density;
    /**
     * First category in the unlock chain whose high score is below requiredScore; null once Mixed
     * is beaten. startGame flags only this category's game as the unlock game.
     */
    private Globals.Category latestCat;
    /**
     * Mode handed to GameActivity, chosen by setImagesAndViews from the highest category beaten.
     */
    private Globals.GameMode nextMode;
    private Globals.GameStar gameStar;
    private LoadStartingResources startTask;

    // Ints
    private int assignedHeight;
    private int assignedWidth;
    /**
     * Longest screen side in pixels, whatever the orientation; setSpacing uses it as the limit for
     * the menu's long axis.
     */
    private int availHeight;
    /**
     * High scores for the current game style only, loaded by updateSettings.
     */
    private int hsColours;
    private int hsMixed;
    private int hsNumbers;
    private int hsShapes;
    private int ibHeight;
    private int ibWidth;
    private int ivTitleHeight;
    private int orientation;
    private int padding;
    /**
     * Score a category must reach to count as beaten in the current tier; it depends on the tier
     * and on whether the style is RANDOM_LONG.
     */
    private int requiredScore;
    private int starSize;

    // Booleans
    private boolean isAdvertisingOn;
    /**
     * True while an interstitial was requested and has not yet closed or failed; while true,
     * onPostExecute keeps the wait screen up.
     */
    private boolean hasInterstitialAd;
    /**
     * Tier flags read from preferences; gold is checked first, and neither flag set means bronze.
     */
    private boolean isModeGold;
    private boolean isModeSilver;
    /**
     * Set only in onPostExecute after the drawables exist. Every refresh path checks it so that
     * views are never filled with unloaded bitmaps.
     */
    private boolean isResourcesLoaded = false;
    private boolean isSoundOn;

    // Overriding methods
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before setupAdvertising reads it below.
        isAdvertisingOn = true;

        // updateSettings and setImagesAndViews both switch on this value, so the starting intent
        // has to carry the style extra.
        gameStyle = (Globals.GameStyle) getIntent().getSerializableExtra(Globals.INTENT_STYLE);

        // Needed before setupLayoutAndViews, which reads the orientation and display density from
        // it.
        res = getResources();

        // Layout first: it computes ibHeight, starSize and the other sizes that the bitmap task
        // decodes to, and finds the views the ad callbacks may fill.
        setupLayoutAndViews();
        setupAdvertising();

        // Read in onResume, which the lifecycle runs after onCreate, so settings is set before
        // updateSettings uses it.
        settings = getSharedPreferences(Globals.PREFS_GLOBAL, MODE_PRIVATE);
        
        // Get bitmaps
        startTask = new LoadStartingResources(this);
        // Decoding runs off the UI thread; the sizes it reads were fixed by setupLayoutAndViews
        // above.
        startTask.execute();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Re-inflates the layout for the new orientation and refills it. The bitmaps are not
        // reloaded and keep the sizes computed at creation. Until they are loaded, the new
        // layout's wait screen stays up and onPostExecute fills it.
        setupLayoutAndViews();
        // The freshly inflated buttons start with default sound settings, so the saved preference
        // is re-applied.
        setButtonSoundEffects(isSoundOn);

        if (isResourcesLoaded) {
            setImagesAndViews(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Globals.clearLayout(layAvMain);
        Globals.clearLayout(laySpacing);
        Globals.clearLayout(layWait);

        Globals.recycleBitmap(bmIbColourDisabled);
        Globals.recycleBitmap(bmIbColourNormal);
        Globals.recycleBitmap(bmIbColourPressed);
        Globals.recycleBitmap(bmIbMixedDisabled);
        Globals.recycleBitmap(bmIbMixedNormal);
        Globals.recycleBitmap(bmIbMixedPressed);
        Globals.recycleBitmap(bmIbNumberDisabled);
        Globals.recycleBitmap(bmIbNumberNormal);
        Globals.recycleBitmap(bmIbNumberPressed);
        Globals.recycleBitmap(bmIbShapeDisabled);
        Globals.recycleBitmap(bmIbShapeNormal);
        Globals.recycleBitmap(bmIbShapePressed);
        Globals.recycleBitmap(bmStarBronze);
        Globals.recycleBitmap(bmStarGold);
        Globals.recycleBitmap(bmStarNone);
        Globals.recycleBitmap(bmStarSilver);
        Globals.recycleBitmap(bmTitle);
        
        // avMain is null when advertising is off.
        if (avMain != null) {
			avMain.destroy();
		}	
        gameStar = null;
        gameStyle = null;
        
        iaMain = null;
        ibColours = null;
        ibMixed = null;
        ibNumbers = null;
        ibShapes = null;
        ivStarColours = null;
        ivStarMixed = null;
        ivStarNumbers = null;
        ivStarShapes = null;
        ivTitle = null;
        latestCat = null;
        nextMode = null;
        
        res.flushLayoutCache();
        res = null;
        settings = null;
        
        sldColours = null;
        sldMixed = null;
        sldNumbers = null;
        sldShapes = null;
        
        // A cancelled AsyncTask skips onPostExecute, so the menu is never revealed after
        // destruction. Its onCancelled recycles the bitmaps it decoded after the lines above.
        startTask.cancel(true);
        startTask = null;
        strVersion = null;
        
        tvColours = null;
        tvMixed = null;
        tvNumbers = null;
        tvShapes = null;
        tvGameStyle = null;
        tvMode1 = null;
        tvMode2 = null;
        tvMode3 = null;
        tvVersion = null;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The banner follows the activity's pause and resume; it exists only when advertising is
        // on.
        if (avMain != null) {
            avMain.pause();
        }
    }

    /**
     * Runs after onCreate and again on each return from GameActivity, so scores and tier flags
     * saved there are re-read and shown.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Sets variables from settings
        updateSettings();

        // Sets sound effects
        setButtonSoundEffects(isSoundOn);

        // Sets images and views
        if (isResourcesLoaded) {
            // Before the task finishes, the wait screen stays up and onPostExecute performs the
            // first fill.
            setImagesAndViews(false);
        }

        if (avMain != null) {
            avMain.resume();
        }
    }

    // OnClick methods
    public void startGameColours(View button) {
        // Each of these four handlers maps its button to a category and leaves all the work to
        // startGame.
        this.startGame(Globals.Category.COLOURS);
    }

    public void startGameMixed(View button) {
        this.startGame(Globals.Category.MIXED);
    }

    public void startGameNumbers(View button) {
        this.startGame(Globals.Category.NUMBERS);
    }

    public void startGameShapes(View button) {
        this.startGame(Globals.Category.SHAPES);
    }

    // Helper methods
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void calculateScreenAndWidgetSize() {
        /* 
         * Calculates:
         *     assignedWidth;
         *     assignedHeight;
         *     ivTitleHeight;
         *     ibWidth;
         *     ibHeight;
         *     starSize;
         *     padding;
         */
        density = res.getDisplayMetrics().density;

        // Calculate available screen size
        int h, w;
        // Pixel size of the default display, read differently depending on the API level.
        Display d = getWindowManager().getDefaultDisplay();
        // Display.getSize needs API 13; older devices use the older getHeight and getWidth calls
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            d.getSize(size);
            h = size.y;
            w = size.x;
        }
        else {
            h = d.getHeight();
            w = d.getWidth();
        }
        // Taking max and min makes the sizes the same in either orientation, so a rotation does
        // not change them.
        availHeight = Math.max(h, w);
        // assignedWidth below keeps 320 dp plus 40% of any excess width. E.g. density 2, short
        // side 1080: 1080 - (1080 - 640) * 0.6 = 816.
        int availWidth = Math.min(h, w);

        // Set assigned widget widths
        assignedWidth = (int) (availWidth - (availWidth - 320 * density) * 0.6);
        // MIN_SCREEN_HEIGHT, 426.66667, is 320 * 4 / 3. E.g. density 2, height 1920: 1920 -
        // (1920 - 853.33) * 0.6 = 1280.
        assignedHeight = (int) (availHeight - (availHeight - Globals.MIN_SCREEN_HEIGHT * density) * 0.6);
        // Title aspect ratio 2.048; e.g. 816 / 2.048 = 398.
        ivTitleHeight = (int) (assignedWidth / 2.048);

        // Menu button size, keeping the button image aspect ratio
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape sizes from the height: 816 * 0.225 = 183, then 183 * 2.44444 = 447 wide.
            ibHeight = (int) (assignedWidth * 0.225);
            ibWidth = (int) (ibHeight * 2.44444);
        }
        else {
            // Portrait sizes from the width: 816 * 0.55 = 448, then 448 / 2.44444 = 183 high.
            ibWidth = (int) (assignedWidth * 0.55);
            ibHeight = (int) (ibWidth / 2.44444);
        }
        // Stars are scaled from the button height, e.g. 183 * 0.77778 = 142, and the padding below
        // is 142 / 10 = 14.
        starSize = (int) (ibHeight * 0.77778);
        padding = starSize / 10;
    }

    /**
     * With isWaiting true, it only shows the wait layer and leaves every other view as it was.
     * With false, it hides the wait layer and fills all views from the loaded bitmaps and current
     * settings, recomputing gameStar, requiredScore, latestCat and nextMode.
     */
    private void setImagesAndViews(boolean isWaiting) {
        // Set visibility
        if (isWaiting) {
            layWait.setVisibility(View.VISIBLE);
        }
        else {
            layWait.setVisibility(View.GONE);

            // Set images
            ibColours.setImageDrawable(sldColours);
            ibMixed.setImageDrawable(sldMixed);
            ibNumbers.setImageDrawable(sldNumbers);
            ibShapes.setImageDrawable(sldShapes);

            // Set game type string
            String gameStyleStr;
            // Only RANDOM and RANDOM_LONG have their own labels; any other style shows the ordered
            // label.
            switch (gameStyle) {
                case RANDOM:
                    gameStyleStr = res.getString(R.string.but_random);
                break;
                case RANDOM_LONG:
                    gameStyleStr = res.getString(R.string.but_random_long);
                break;
                default: // Game type = ORDERED
                    gameStyleStr = res.getString(R.string.but_ordered);
                break;
            }
            ivTitle.setImageBitmap(bmTitle);
            tvGameStyle.setText(gameStyleStr);

            // Set bitmaps, game mode, required score and game star
            Bitmap bmBeat, bmNotBeat;
            Globals.GameMode nextStar;
            // Gold outranks silver if both flags are set. bmBeat is this tier's star and bmNotBeat
            // the star of the tier below; nextStar is the mode offered once Shapes is beaten.
            if (isModeGold) {
                bmBeat = bmStarGold;
                bmNotBeat = bmStarSilver;
                gameStar = Globals.GameStar.GOLD;
                nextStar = Globals.GameMode.VICTORY;
                requiredScore = (gameStyle == Globals.GameStyle.RANDOM_LONG)
                        ? Globals.STAR_GOLD_LONG
                        : Globals.STAR_GOLD;
            }
            else if (isModeSilver) {
                bmBeat = bmStarSilver;
                gameStar = Globals.GameStar.SILVER;
                nextStar = Globals.GameMode.GOLD;
                bmNotBeat = bmStarBronze;
                requiredScore = (gameStyle == Globals.GameStyle.RANDOM_LONG)
                        ? Globals.STAR_SILVER_LONG
                        : Globals.STAR_SILVER;
            }
            else {
                // Bronze is the fallback tier, and an unbeaten category shows the empty star.
                bmBeat = bmStarBronze;
                gameStar = Globals.GameStar.BRONZE;
                nextStar = Globals.GameMode.SILVER;
                bmNotBeat = bmStarNone;
                requiredScore = (gameStyle == Globals.GameStyle.RANDOM_LONG)
                        ? Globals.STAR_BRONZE_LONG
                        : Globals.STAR_BRONZE;
            }

            // Set star bitmaps
            boolean hasBeatColours = (hsColours >= requiredScore);
            boolean hasBeatMixed = (hsMixed >= requiredScore);
            boolean hasBeatNumbers = (hsNumbers >= requiredScore);
            boolean hasBeatShapes = (hsShapes >= requiredScore);
            // A category shows the beaten star once its high score is at least requiredScore, e.g.
            // 12 against a required 12 counts as beaten.
            ivStarColours.setImageBitmap((hasBeatColours) ? bmBeat : bmNotBeat);
            ivStarMixed.setImageBitmap((hasBeatMixed) ? bmBeat : bmNotBeat);
            ivStarNumbers.setImageBitmap((hasBeatNumbers) ? bmBeat : bmNotBeat);
            ivStarShapes.setImageBitmap((hasBeatShapes) ? bmBeat : bmNotBeat);

            // Set buttons enabled
            ibColours.setEnabled(hasBeatNumbers);
            // Together with the line above, this forms the chain Numbers, Colours, Shapes, Mixed:
            // each button is enabled once the previous category is beaten. The code here never
            // changes ibNumbers' enabled state.
            ibMixed.setEnabled(hasBeatShapes);
            ibShapes.setEnabled(hasBeatColours);

            // Determine which button is open to be unlocked
            if (hasBeatMixed) {
                // The highest beaten category in the chain decides the result, whatever the
                // earlier ones show. E.g. Numbers and Colours beaten but not Shapes gives
                // latestCat SHAPES and nextMode MIXED.
                latestCat = null;
                nextMode = Globals.GameMode.NONE;
            }
            else if (hasBeatShapes) {
                latestCat = Globals.Category.MIXED;
                // With Shapes beaten, playing Mixed moves on to the next tier's mode, e.g. SILVER
                // from bronze or VICTORY from gold.
                nextMode = nextStar;
            }
            else if (hasBeatColours) {
                latestCat = Globals.Category.SHAPES;
                nextMode = Globals.GameMode.MIXED;
            }
            else if (hasBeatNumbers) {
                latestCat = Globals.Category.COLOURS;
                nextMode = Globals.GameMode.SHAPES;
            }
            else {
                latestCat = Globals.Category.NUMBERS;
                nextMode = Globals.GameMode.COLOURS;
            }

            // Set high score text
            tvColours.setText(Integer.toString(hsColours));
            tvMixed.setText(Integer.toString(hsMixed));
            tvNumbers.setText(Integer.toString(hsNumbers));
            tvShapes.setText(Integer.toString(hsShapes));

            // Set colour and string depending on mode
            int modeColour = 0x0;
            // Bronze keeps the empty text and colour 0, which as an ARGB colour is fully
            // transparent.
            String modeText = "";
            if (gameStar == Globals.GameStar.SILVER) {
                modeColour = res.getColor(R.color.mode_silver);
                modeText = res.getString(R.string.mode_silver);
            }
            else if (gameStar == Globals.GameStar.GOLD) {
                modeColour = res.getColor(R.color.mode_gold);
                // Gold with nothing left to unlock shows the victory text instead of the gold
                // text.
                if (nextMode == Globals.GameMode.NONE) {
                    modeText = res.getString(R.string.mode_victory);
                }
                else {
                    modeText = res.getString(R.string.mode_gold);
                }
            }
            tvMode1.setText(modeText);
            tvMode1.setTextColor(modeColour);
            tvMode2.setText(modeText);
            tvMode2.setTextColor(modeColour);
            tvMode3.setText(modeText);
            tvMode3.setTextColor(modeColour);
            
            // The shared banner is re-attached to the current layAvMain on each fill; clearing
            // first keeps it from being added twice.
            if (isAdvertisingOn) {
                avMain.setVisibility(View.VISIBLE);
                layAvMain.removeAllViews();
                layAvMain.addView(avMain);
            }
            else {
                if (avMain != null) {
                    avMain.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * No top padding: the buttons are padded only at the sides and bottom.
     */
    private void setMenuButtonPadding(ImageButton ib) {
        ib.setPadding(padding,
                0,
                padding,
                padding);
    }

    /**
     * Applies the saved sound preference to all four menu buttons.
     */
    private void setButtonSoundEffects(boolean isOn) {
        ibColours.setSoundEffectsEnabled(isOn);
        ibMixed.setSoundEffectsEnabled(isOn);
        ibNumbers.setSoundEffectsEnabled(isOn);
        ibShapes.setSoundEffectsEnabled(isOn);
    }

    private void setSpacing() {
        boolean isLandscape = (orientation == Configuration.ORIENTATION_LANDSCAPE);
        // Expands assignedHeight and caps it at the long side, e.g. 1280 / 0.9 = 1422 in portrait
        // and 1280 / 0.75 = 1706 in landscape.
        int newAssignedHeight = (int) (assignedHeight / (isLandscape ? 0.75 : 0.9));
        // Reset first; the title is hidden again only if the sum below overflows the long side.
        ivTitle.setVisibility(View.VISIBLE);
        
        if (newAssignedHeight > availHeight) {
			newAssignedHeight = availHeight;
		}

        if (isLandscape) {
            // Landscape lays title, button and two stars along the long side, and the spacer takes
            // what's left. E.g. 816 + 447 + 2 * 142 = 1547, so the width is 1706 - 1547 = 159. The
            // title is dropped from the sum when everything doesn't fit.
            int totalSize = assignedWidth + ibWidth + 2 * starSize;
            if (totalSize > availHeight) {
                totalSize -= assignedWidth;
                ivTitle.setVisibility(View.GONE);
            }
            laySpacing.getLayoutParams().width = newAssignedHeight - totalSize;
        }
        else {
            // Portrait stacks four buttons and their bottom padding under the title. E.g. 4 * 183
            // + 4 * 14 + 398 = 1186, so the spacer height is 1422 - 1186 = 236.
            int totalSize = 4 * ibHeight + padding * 4 + ivTitleHeight;
            if (totalSize > availHeight) {
                totalSize -= ivTitleHeight;
                ivTitle.setVisibility(View.GONE);
            }
            // The spacer gets whatever the expanded height leaves after the stacked widgets.
            laySpacing.getLayoutParams().height = newAssignedHeight - totalSize;
        }
    }

    private void setupAdvertising() {
        // The banner is created once per activity instance and kept across rotations;
        // setImagesAndViews moves it into each new layout.
        if (isAdvertisingOn) {
            avMain = new AdView(this);
            avMain.setAdSize(AdSize.BANNER);
            avMain.setAdUnitId(res.getString(R.string.ad_id_main));

            AdRequest adRequest = new AdRequest.Builder().build();
            avMain.loadAd(adRequest);
            
            // nextInt(100) yields 0 to 99, so 20 of the 100 values, 20%, request an interstitial
            // on this launch.
            hasInterstitialAd = (new Random().nextInt(100) < 20);
            if (hasInterstitialAd) {
            	iaMain = new InterstitialAd(this);
                iaMain.setAdUnitId(res.getString(R.string.ad_id_main_interstitial));
                iaMain.setAdListener(new AdListener()  {
                	public void onAdClosed() {
                		super.onAdClosed();
                		// Closing the ad reveals the menu if the bitmaps are ready. Otherwise
                		// clearing the flag lets onPostExecute reveal the menu itself instead of
                		// waiting.
                		if (isResourcesLoaded) {
                			setImagesAndViews(false);
						}
                		else {
							hasInterstitialAd = false;
						}
                	}
                	
					public void onAdFailedToLoad(int errorCode) {
						super.onAdFailedToLoad(errorCode);
						// iaMain is null once onDestroy has run, and there is no menu to show.
						if (isResourcesLoaded && iaMain != null) {
                			setImagesAndViews(false);
						}
                		else {
							// Same rule as onAdClosed: a failed ad must not leave the wait screen
							// up.
							hasInterstitialAd = false;
						}
					}
					
					public void onAdLoaded() {
						super.onAdLoaded();
						// Shown as soon as it arrives, which may be while the bitmaps are still
						// loading, but not once onDestroy has run.
						if (iaMain != null) {
							iaMain.show();
						}
					}
                });
                AdRequest arInterstitial = new AdRequest.Builder().build();
                iaMain.loadAd(arInterstitial);
            }
        }
    }

    /**
     * Called from onCreate and again on every rotation. It rebuilds all view references, so any
     * field pointing at an old view is replaced here.
     */
    private void setupLayoutAndViews() {
        /* 
         * Sets up layout 
         * Then calculates:
         *     assignedWidth 
         *     assignedHeight
         *     ivTitleHeight;
         *     ibWidth;
         *     ibHeight;
         *     starSize;
         *     padding;
         * Then finds views.
         */
        orientation = res.getConfiguration().orientation;
        // The orientation is read before the size calculation, because button width and height are
        // derived differently in landscape.
        setContentView((orientation == Configuration.ORIENTATION_LANDSCAPE)
                ? R.layout.activity_main_land
                : R.layout.activity_main);
        // Must run before the sizing, padding and spacing calls below, which use its results.
        calculateScreenAndWidgetSize();

        ibColours = (ImageButton) findViewById(R.id.ibColours);
        ibMixed = (ImageButton) findViewById(R.id.ibMixed);
        ibNumbers = (ImageButton) findViewById(R.id.ibNumbers);
        ibShapes = (ImageButton) findViewById(R.id.ibShapes);

        ivStarColours = (ImageView) findViewById(R.id.ivColours);
        ivStarMixed = (ImageView) findViewById(R.id.ivMixed);
        ivStarNumbers = (ImageView) findViewById(R.id.ivNumbers);
        ivStarShapes = (ImageView) findViewById(R.id.ivShapes);
        ivTitle = (ImageView) this.findViewById(R.id.ivTitle);

        laySpacing = (RelativeLayout) findViewById(R.id.laySpacingTitle);
        layWait = (RelativeLayout) findViewById(R.id.layWait);

        tvColours = (TextView) findViewById(R.id.tvColours);
        tvMixed = (TextView) findViewById(R.id.tvMixed);
        tvNumbers = (TextView) findViewById(R.id.tvNumbers);
        tvShapes = (TextView) findViewById(R.id.tvShapes);
        tvGameStyle = (TextView) findViewById(R.id.tvGameStyle);
        tvMode1 = (TextView) findViewById(R.id.tvMode1);
        tvMode2 = (TextView) findViewById(R.id.tvMode2);
        tvMode3 = (TextView) findViewById(R.id.tvMode3);
        tvVersion = (TextView) findViewById(R.id.tvVersion);

        // Detaches the banner from the old layout's container so that it can be added to the new
        // one later.
        if (layAvMain != null) {
			layAvMain.removeAllViews();
		}
        layAvMain = (RelativeLayout) findViewById(R.id.layAvMain);

        // The score labels are sized to starSize squares, the same size as the star images.
        tvColours.setHeight(starSize);
        tvColours.setWidth(starSize);
        tvMixed.setHeight(starSize);
        tvMixed.setWidth(starSize);
        tvNumbers.setHeight(starSize);
        tvNumbers.setWidth(starSize);
        tvShapes.setHeight(starSize);
        tvShapes.setWidth(starSize);

        setMenuButtonPadding(ibColours);
        setMenuButtonPadding(ibMixed);
        setMenuButtonPadding(ibNumbers);
        setMenuButtonPadding(ibShapes);
        setSpacing();

        try {
            // Shown in tvVersion; a lookup failure is logged and leaves strVersion null.
            strVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            strVersion = null;
            e.printStackTrace();
        }
        tvVersion.setText(strVersion);
    }

    /**
     * Passes the screen sizes, tier, required score and mode worked out by the last full
     * setImagesAndViews call.
     */
    private void startGame(Globals.Category cat) {
        Intent intent = new Intent(this, GameActivity.class);
        intent.putExtra(Globals.INTENT_ADS, isAdvertisingOn);
        intent.putExtra(Globals.INTENT_ASSIGN_HEIGHT, assignedHeight);
        intent.putExtra(Globals.INTENT_ASSIGN_WIDTH, assignedWidth);
        intent.putExtra(Globals.INTENT_CATEGORY, cat);
        intent.putExtra(Globals.INTENT_DENSITY, density);
        intent.putExtra(Globals.INTENT_MODE, nextMode);
        intent.putExtra(Globals.INTENT_SCORE, requiredScore);
        intent.putExtra(Globals.INTENT_STAR, gameStar);

        intent.putExtra(Globals.INTENT_STYLE, gameStyle);
        // Only the game for latestCat is flagged as the unlock game, so a beaten category can be
        // replayed without changing the unlock.
        intent.putExtra(Globals.INTENT_UNLOCK, (cat == latestCat));
        
        startActivity(intent);
    }

    private void updateSettings() {
        // Sound defaults to on; scores default to 0, and both tier flags default to false, which
        // means bronze.
        isSoundOn = settings.getBoolean(Globals.PREF_SOUND, true);

        // Each style keeps its own score and tier keys; RANDOM_LONG uses the keys without a
        // suffix.
        switch (gameStyle) {
            case ORDERED:
                hsColours = settings.getInt(Globals.PREF_COLOURS_ORD, 0);
                hsMixed = settings.getInt(Globals.PREF_MIXED_ORD, 0);
                hsNumbers = settings.getInt(Globals.PREF_NUMBERS_ORD, 0);
                hsShapes = settings.getInt(Globals.PREF_SHAPES_ORD, 0);
                isModeGold = settings.getBoolean(Globals.PREF_GOLD_ORD, false);
                isModeSilver = settings.getBoolean(Globals.PREF_SILVER_ORD, false);
            break;
            case RANDOM:
                hsColours = settings.getInt(Globals.PREF_COLOURS_RAND, 0);
                hsMixed = settings.getInt(Globals.PREF_MIXED_RAND, 0);
                hsNumbers = settings.getInt(Globals.PREF_NUMBERS_RAND, 0);
                hsShapes = settings.getInt(Globals.PREF_SHAPES_RAND, 0);
                isModeGold = settings.getBoolean(Globals.PREF_GOLD_RAND, false);
                isModeSilver = settings.getBoolean(Globals.PREF_SILVER_RAND, false);
            break;
            case RANDOM_LONG:
                hsColours = settings.getInt(Globals.PREF_COLOURS, 0);
                hsMixed = settings.getInt(Globals.PREF_MIXED, 0);
                hsNumbers = settings.getInt(Globals.PREF_NUMBERS, 0);
                hsShapes = settings.getInt(Globals.PREF_SHAPES, 0);
                isModeGold = settings.getBoolean(Globals.PREF_GOLD, false);
                isModeSilver = settings.getBoolean(Globals.PREF_SILVER, false);
            break;
        }
    }

    /**
     * Decodes all menu bitmaps off the UI thread, then builds the drawables and reveals the menu
     * on the UI thread.
     */
    private class LoadStartingResources extends AsyncTask<Void, Integer, Boolean> {
        ProgressDialog pDialog;
        Context context;
        /**
         * Set only when all decodes finished without cancellation; onPostExecute checks it rather
         * than its result argument.
         */
        boolean isSuccessful = false;

        LoadStartingResources(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Created on the UI thread before the background work starts; onPostExecute dismisses
            // it.
            pDialog = new ProgressDialog(context);
            pDialog.setMessage(res.getString(R.string.load));
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // 17 matches the seventeen publishProgress calls in doInBackground, so the bar fills
            // exactly.
            pDialog.setMax(17);
            pDialog.setCanceledOnTouchOutside(false);
            pDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Each decode uses sizes fixed before execute, and each step moves the dialog on by
            // one.
            bmIbColourDisabled = Globals.decodeSampledBitmap(res, R.drawable.menu_colour_disabled, ibHeight, ibWidth);
            publishProgress(1);

            bmIbColourNormal = Globals.decodeSampledBitmap(res, R.drawable.menu_colour_normal, ibHeight, ibWidth);
            publishProgress(2);

            bmIbColourPressed = Globals.decodeSampledBitmap(res, R.drawable.menu_colour_pressed, ibHeight, ibWidth);
            publishProgress(3);

            bmIbMixedDisabled = Globals.decodeSampledBitmap(res, R.drawable.menu_mixed_disabled, ibHeight, ibWidth);
            publishProgress(4);

            bmIbMixedNormal = Globals.decodeSampledBitmap(res, R.drawable.menu_mixed_normal, ibHeight, ibWidth);
            publishProgress(5);

            bmIbMixedPressed = Globals.decodeSampledBitmap(res, R.drawable.menu_mixed_pressed, ibHeight, ibWidth);
            publishProgress(6);

            bmIbNumberDisabled = Globals.decodeSampledBitmap(res, R.drawable.menu_number_disabled, ibHeight, ibWidth);
            publishProgress(7);

            bmIbNumberNormal = Globals.decodeSampledBitmap(res, R.drawable.menu_number_normal, ibHeight, ibWidth);
            publishProgress(8);

            bmIbNumberPressed = Globals.decodeSampledBitmap(res, R.drawable.menu_number_pressed, ibHeight, ibWidth);
            publishProgress(9);

            bmIbShapeDisabled = Globals.decodeSampledBitmap(res, R.drawable.menu_shape_disabled, ibHeight, ibWidth);
            publishProgress(10);

            bmIbShapeNormal = Globals.decodeSampledBitmap(res, R.drawable.menu_shape_normal, ibHeight, ibWidth);
            publishProgress(11);

            bmIbShapePressed = Globals.decodeSampledBitmap(res, R.drawable.menu_shape_pressed, ibHeight, ibWidth);
            publishProgress(12);

            bmStarBronze = Globals.decodeSampledBitmap(res, R.drawable.star_bronze, starSize, starSize);
            publishProgress(13);

            bmStarGold = Globals.decodeSampledBitmap(res, R.drawable.star_gold, starSize, starSize);
            publishProgress(14);

            bmStarNone = Globals.decodeSampledBitmap(res, R.drawable.star_none, starSize, starSize);
            publishProgress(15);

            bmStarSilver = Globals.decodeSampledBitmap(res, R.drawable.star_silver, starSize, starSize);
            publishProgress(16);

            bmTitle = Globals.decodeSampledBitmap(res, R.drawable.title, ivTitleHeight, assignedWidth);
            publishProgress(17);
            
            // Checked only after every decode, so a cancel does not stop the decoding partway; it
            // just keeps isSuccessful false.
            if (!this.isCancelled()) {
                isSuccessful = true;
            }
            return isSuccessful;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Runs on the UI thread, as a ProgressDialog update must.
            pDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The dialog is dismissed before the result is checked, so it closes whether or not
            // loading succeeded.
            pDialog.dismiss();

            // Cancelled tasks never get here, so this branch covers the case where all decodes
            // completed.
            if (isSuccessful) {
                // Setup state list drawables
                sldColours = new StateListDrawable();
                // A StateListDrawable uses the first entry whose states match, so disabled comes
                // first and a disabled button never shows pressed art.
                sldColours.addState(new int[] { -android.R.attr.state_enabled }, 
                		new BitmapDrawable(res, bmIbColourDisabled));
                sldColours.addState(new int[] { android.R.attr.state_pressed }, 
                		new BitmapDrawable(res, bmIbColourPressed));
                // An empty state set matches any state, so this normal image has to be the last
                // entry.
                sldColours.addState(new int[] {}, 
                		new BitmapDrawable(res, bmIbColourNormal));

                sldMixed = new StateListDrawable();
                sldMixed.addState(new int[] { -android.R.attr.state_enabled }, 
                		new BitmapDrawable(res, bmIbMixedDisabled));
                sldMixed.addState(new int[] { android.R.attr.state_pressed }, 
                		new BitmapDrawable(res, bmIbMixedPressed));
                sldMixed.addState(new int[] {}, 
                		new BitmapDrawable(res, bmIbMixedNormal));

                sldNumbers = new StateListDrawable();
                sldNumbers.addState(new int[] { -android.R.attr.state_enabled }, 
                		new BitmapDrawable(res, bmIbNumberDisabled));
                sldNumbers.addState(new int[] { android.R.attr.state_pressed }, 
                		new BitmapDrawable(res, bmIbNumberPressed));
                sldNumbers.addState(new int[] {}, 
                		new BitmapDrawable(res, bmIbNumberNormal));

                sldShapes = new StateListDrawable();
                sldShapes.addState(new int[] { -android.R.attr.state_enabled }, 
                		new BitmapDrawable(res, bmIbShapeDisabled));
                sldShapes.addState(new int[] { android.R.attr.state_pressed }, 
                		new BitmapDrawable(res, bmIbShapePressed));
                sldShapes.addState(new int[] {}, 
                		new BitmapDrawable(res, bmIbShapeNormal));
                // Set before the fill so that later refreshes from onResume, rotations and the ad
                // callbacks also go ahead.
                isResourcesLoaded = true;
                
                // While an interstitial is pending the wait screen stays, and the ad callbacks
                // perform the fill.
                setImagesAndViews(hasInterstitialAd);
            }
        }

        @Override
        protected void onCancelled(Boolean result) {
            super.onCancelled(result);
            // Runs once doInBackground has returned, so a bitmap that was still decoding when
            // onDestroy recycled the others is recycled too.
            for (Bitmap bm : new Bitmap[] { bmIbColourDisabled, bmIbColourNormal, bmIbColourPressed,
                    bmIbMixedDisabled, bmIbMixedNormal, bmIbMixedPressed, bmIbNumberDisabled,
                    bmIbNumberNormal, bmIbNumberPressed, bmIbShapeDisabled, bmIbShapeNormal,
                    bmIbShapePressed, bmStarBronze, bmStarGold, bmStarNone, bmStarSilver, bmTitle }) {
                Globals.recycleBitmap(bm);
            }
        }
    }
}
