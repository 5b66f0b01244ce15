/*
 * Checks MainActivity, the menu for one game style. It reads per-category scores and tier flags
 * from settings(), shows scores, stars and which categories are open, and starts GameActivity with
 * category, mode, unlock flag, star and required score. Each test seeds settings before openMenu,
 * which waits for Loader as GameActivityTest.start does, then reads the views or takes the started
 * intent. GameActivityTest reuses settings() and assertWholeInsideWindow.
 */
package au.com.melrivio.memorysequencegamefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import au.com.melrivio.memorysequencegamefree.Globals.Category;
import au.com.melrivio.memorysequencegamefree.Globals.GameMode;
import au.com.melrivio.memorysequencegamefree.Globals.GameStar;
import au.com.melrivio.memorysequencegamefree.Globals.GameStyle;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The settings both activities read and write. */
    static SharedPreferences settings() {
        // The tests and both activities must all use this one file, or values written here would
        // not be seen.
        return RuntimeEnvironment.getApplication().getSharedPreferences(Globals.PREFS_GLOBAL, Context.MODE_PRIVATE);
    }

    private static ActivityController<MainActivity> openMenu(GameStyle style) throws InterruptedException {
        // The style extra picks which set of score keys and flags the menu reads.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(Globals.INTENT_STYLE, style);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        Loader.await();
        return controller;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Bitmap star(Activity activity, int id) {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap();
    }

    /** Asserts that the view shows inside its window at the whole size it asks for, neither cut nor squeezed. */
    static void assertWholeInsideWindow(View view) {
        Rect visible = new Rect();
        // getGlobalVisibleRect is false when no part of the view is on screen; otherwise it fills
        // visible with the part inside the window.
        assertTrue(view.getGlobalVisibleRect(visible));
        view.measure(0, 0); // UNSPECIFIED: the whole size the view asks for
        // Comparing "WxH" strings reports both sizes at once on failure. A view cut by the window
        // edge, or laid out smaller than it asks, gives a smaller visible size.
        assertEquals(view.getMeasuredWidth() + "x" + view.getMeasuredHeight(), visible.width() + "x" + visible.height());
    }

    /** Clicks Numbers, always open, and returns the game it starts. */
    private static Intent startNumbers(Activity menu) {
        assertTrue(menu.findViewById(R.id.ibNumbers).performClick());
        // getNextStartedActivity removes the intent it returns, so each call sees only the game
        // from the latest click.
        return shadowOf(menu).getNextStartedActivity();
    }

    @Test
    public void menuShowsScoresStarsAndOpenCategoriesAndStartsTheNextOne() throws InterruptedException {
        // Random scores are 10, 12 and 4 against a required 10. Numbers and Colours reach it and
        // share one star bitmap, while Shapes and unsaved Mixed (0) share the other. Each reached
        // score opens the next category, so Colours and Shapes are open and Mixed stays shut.
        settings().edit().putInt(Globals.PREF_NUMBERS_RAND, 10).putInt(Globals.PREF_COLOURS_RAND, 12)
                .putInt(Globals.PREF_SHAPES_RAND, 4).commit();
        MainActivity menu = openMenu(GameStyle.RANDOM).get();

        assertEquals(View.GONE, menu.findViewById(R.id.layWait).getVisibility());
        assertEquals("Random", text(menu, R.id.tvGameStyle));
        assertEquals("1.0", text(menu, R.id.tvVersion));
        assertEquals("10", text(menu, R.id.tvNumbers));
        assertEquals("12", text(menu, R.id.tvColours));
        assertEquals("4", text(menu, R.id.tvShapes));
        assertEquals("0", text(menu, R.id.tvMixed));
        assertSame(star(menu, R.id.ivNumbers), star(menu, R.id.ivColours));
        assertSame(star(menu, R.id.ivShapes), star(menu, R.id.ivMixed));
        assertNotSame(star(menu, R.id.ivNumbers), star(menu, R.id.ivShapes));
        assertTrue(menu.findViewById(R.id.ibColours).isEnabled());
        assertTrue(menu.findViewById(R.id.ibShapes).isEnabled());
        assertFalse(menu.findViewById(R.id.ibMixed).isEnabled());
        for (int id : new int[] { R.id.ibNumbers, R.id.ibColours, R.id.ibShapes, R.id.ibMixed, R.id.tvVersion }) {
            assertWholeInsideWindow(menu.findViewById(id));
        }

        // Starting Shapes passes mode MIXED with unlock true, since reaching 10 there opens Mixed.
        // It also passes the current Bronze star and the required score.
        assertTrue(menu.findViewById(R.id.ibShapes).performClick());
        Intent game = shadowOf(menu).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(Category.SHAPES, game.getSerializableExtra(Globals.INTENT_CATEGORY));
        assertEquals(GameMode.MIXED, game.getSerializableExtra(Globals.INTENT_MODE));
        assertTrue(game.getBooleanExtra(Globals.INTENT_UNLOCK, false));
        assertEquals(GameStar.BRONZE, game.getSerializableExtra(Globals.INTENT_STAR));
        assertEquals(10, game.getIntExtra(Globals.INTENT_SCORE, 0));
    }

    @Test
    public void tierFlagsSetTheRequiredScoreStarAndModeLabel() throws InterruptedException {
        // Each row holds a style, the flags to set, and the required score, star and mode label
        // expected for the Numbers game. Random long needs 31, 36 with Silver and 41 with Gold.
        // Ordered with Silver needs 11, and Random with both flags needs 12.
        Object[][] tiers = {
            { GameStyle.ORDERED, new String[] { Globals.PREF_SILVER_ORD }, 11, GameStar.SILVER, "Silver" },
            { GameStyle.RANDOM, new String[] { Globals.PREF_SILVER_RAND, Globals.PREF_GOLD_RAND }, 12, GameStar.GOLD, "Gold" },
            { GameStyle.RANDOM_LONG, new String[] {}, 31, GameStar.BRONZE, "" },
            { GameStyle.RANDOM_LONG, new String[] { Globals.PREF_SILVER }, 36, GameStar.SILVER, "Silver" },
            { GameStyle.RANDOM_LONG, new String[] { Globals.PREF_GOLD }, 41, GameStar.GOLD, "Gold" },
        };
        for (Object[] tier : tiers) {
            // clear() drops the previous row's flags and scores, so only this row's flags are set.
            SharedPreferences.Editor editor = settings().edit().clear();
            for (String flag : (String[]) tier[1]) editor.putBoolean(flag, true);
            editor.commit();
            MainActivity menu = openMenu((GameStyle) tier[0]).get();

            Intent game = startNumbers(menu);
            // Style and label name the row in assertion messages.
            String name = tier[0] + " " + tier[4];
            assertEquals(name, tier[2], game.getIntExtra(Globals.INTENT_SCORE, 0));
            assertEquals(name, tier[3], game.getSerializableExtra(Globals.INTENT_STAR));
            assertEquals(name, tier[4], text(menu, R.id.tvMode1));
        }

        // Gold with all four Random long scores at 41 beats the last tier: the label reads Victory
        // and games unlock nothing.
        settings().edit().clear().putBoolean(Globals.PREF_GOLD, true).putInt(Globals.PREF_NUMBERS, 41)
                .putInt(Globals.PREF_COLOURS, 41).putInt(Globals.PREF_SHAPES, 41).putInt(Globals.PREF_MIXED, 41).commit();
        MainActivity menu = openMenu(GameStyle.RANDOM_LONG).get();
        assertEquals("Victory", text(menu, R.id.tvMode1));
        Intent game = startNumbers(menu);
        assertEquals(GameMode.NONE, game.getSerializableExtra(Globals.INTENT_MODE));
        assertFalse(game.getBooleanExtra(Globals.INTENT_UNLOCK, true));
    }

    @Test
    public void rotationLaysOutTheLandscapeMenuWithTheSameValues() throws InterruptedException {
        // 7 leaves Numbers with its not-beaten star and Colours shut; both must hold after
        // rotation.
        settings().edit().putInt(Globals.PREF_NUMBERS_ORD, 7).commit();
        ActivityController<MainActivity> controller = openMenu(GameStyle.ORDERED);
        MainActivity menu = controller.get();
        Bitmap notBeaten = star(menu, R.id.ivNumbers);

        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();

        // The same instance after configurationChange shows that MainActivity handles the rotation
        // itself and lays out its landscape form.
        assertSame(menu, controller.get());
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) menu.findViewById(R.id.layMainMenu)).getOrientation());
        assertEquals(View.GONE, menu.findViewById(R.id.layWait).getVisibility());
        // The title doesn't fit this screen's long side, and the spacer takes its room.
        assertEquals(View.GONE, menu.findViewById(R.id.ivTitle).getVisibility());
        // A width of 0 or more is a fixed size, since MATCH_PARENT and WRAP_CONTENT are negative
        // constants.
        assertTrue(menu.findViewById(R.id.laySpacingTitle).getLayoutParams().width >= 0);
        assertEquals("Ordered", text(menu, R.id.tvGameStyle));
        assertEquals("7", text(menu, R.id.tvNumbers));
        assertSame(notBeaten, star(menu, R.id.ivNumbers));
        assertFalse(menu.findViewById(R.id.ibColours).isEnabled());
    }
}
