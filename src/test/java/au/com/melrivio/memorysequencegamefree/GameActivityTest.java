/*
 * Drives GameActivity under Robolectric through whole rounds. start builds the activity from the
 * extras that game() sets and waits for Loader. watch advances the main looper's clock and reads
 * the sequence off the shown icon while the tiles are disabled. tap and miss then click tiles by
 * their key_answer tag. Each test checks what a round leaves behind: the score and lives text, the
 * next sequence, the end-of-game dialog and the values written to the settings that
 * MainActivityTest.settings() opens. watch must run before any tap, because tap asserts that the
 * tile is enabled.
 */
package au.com.melrivio.memorysequencegamefree;

import static au.com.melrivio.memorysequencegamefree.MainActivityTest.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import au.com.melrivio.memorysequencegamefree.Globals.Category;
import au.com.melrivio.memorysequencegamefree.Globals.GameMode;
import au.com.melrivio.memorysequencegamefree.Globals.GameStar;
import au.com.melrivio.memorysequencegamefree.Globals.GameStyle;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    /**
     * The ten tile buttons. answerOf, tap and miss search these and expect each tile's key_answer
     * tag to be an Integer.
     */
    private static final int[] TILES = { R.id.ib0, R.id.ib1, R.id.ib2, R.id.ib3, R.id.ib4,
            R.id.ib5, R.id.ib6, R.id.ib7, R.id.ib8, R.id.ib9 };

    /** The extras MainActivity.startGame puts, for a Numbers game that unlocks nothing. */
    private static Intent game(GameStyle style, GameStar star) {
        // INTENT_SCORE is the required score passed on; with mode NONE and INTENT_UNLOCK false,
        // reaching it unlocks nothing. A test changes one extra by putting the same key again,
        // which replaces the value set here.
        return new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
                .putExtra(Globals.INTENT_ADS, true)
                .putExtra(Globals.INTENT_CATEGORY, Category.NUMBERS)
                .putExtra(Globals.INTENT_MODE, GameMode.NONE)
                .putExtra(Globals.INTENT_SCORE, 10)
                .putExtra(Globals.INTENT_STAR, star)
                .putExtra(Globals.INTENT_STYLE, style)
                .putExtra(Globals.INTENT_UNLOCK, false);
    }

    private static ActivityController<GameActivity> start(Intent intent) throws InterruptedException {
        // setup() runs create, start and resume and makes the activity visible. Loader.await then
        // idles the main looper until the progress dialog of the background bitmap load closes, so
        // the views hold their bitmaps before any test reads them.
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
        Loader.await();
        return controller;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static String text(Activity game, int id) {
        return text(game.findViewById(id));
    }

    private static Bitmap bitmap(ImageView view) {
        // Returns null when the view has no drawable, so callers can compare without a failing
        // cast; any other drawable must be a BitmapDrawable.
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /** The key_answer of the tile that shows this icon, or -1 where none does. */
    private static int answerOf(Activity game, Bitmap icon) {
        for (int id : TILES) {
            ImageView tile = game.findViewById(id);
            // This compares identity, not pixels: it matches only when the tile and the icon hold
            // the same Bitmap object.
            if (bitmap(tile) == icon) return (Integer) tile.getTag(R.integer.key_answer);
        }
        return -1;
    }

    /** Runs the sequence on the main looper's clock, the tiles disabled, and returns its answers. */
    private static List<Integer> watch(Activity game) {
        List<Integer> answers = new ArrayList<>();
        // The first second of looper time passes before the first icon is read, and each later 600
        // ms step moves to the next icon. The loop ends once ib0 is enabled, which these tests
        // take as the end of playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        while (!game.findViewById(R.id.ib0).isEnabled()) {
            int answer = answerOf(game, bitmap(game.findViewById(R.id.ivGameIcon)));
            // -1 means the shown icon matches no tile, as with the eye shown before playback.
            if (answer < 0) fail("the icon shown is no tile's");
            answers.add(answer);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        }
        return answers;
    }

    private static void tap(Activity game, int answer) {
        for (int id : TILES) {
            View tile = game.findViewById(id);
            // The tag is unboxed for an int comparison. The asserts check that the tile accepts
            // input and that a click listener handled the click.
            if ((Integer) tile.getTag(R.integer.key_answer) == answer) {
                assertTrue(tile.isEnabled());
                assertTrue(tile.performClick());
                return;
            }
        }
        fail("no tile answers " + answer);
    }

    private static void play(Activity game) {
        // Taps watch's answers in order, the correct response to one round.
        for (int answer : watch(game)) tap(game, answer);
    }

    /** Taps a tile other than the sequence's first. */
    private static void miss(Activity game, List<Integer> sequence) {
        // (first + 1) % 10 always differs from the first answer, so the very first tap is wrong;
        // for example, a first answer of 9 taps the tile answering 0.
        tap(game, (sequence.get(0) + 1) % 10);
    }

    @Test
    public void playingTheSequenceBackRaisesTheScoreAndStartsALongerOne() throws InterruptedException {
        // Before playback the icon shows a bitmap that no tile holds, and the tiles stay disabled.
        GameActivity game = start(game(GameStyle.RANDOM, GameStar.BRONZE)).get();
        assertEquals(View.VISIBLE, game.findViewById(R.id.layGameInfo).getVisibility());
        Bitmap eye = bitmap(game.findViewById(R.id.ivGameIcon));
        assertNotNull(eye);
        assertEquals(-1, answerOf(game, eye));
        assertFalse(game.findViewById(R.id.ib5).isEnabled());

        // In Random style the first round is one item long, and the tiles enable only after it has
        // played.
        List<Integer> first = watch(game);
        assertEquals(1, first.size());
        assertTrue(game.findViewById(R.id.ib5).isEnabled());
        assertEquals("0", text(game, R.id.tvScore));

        // One correct tap finishes the round: the score goes from 0 to 1, lives stay at 3 for
        // Bronze, and a two-item sequence follows.
        tap(game, first.get(0));
        assertEquals("1", text(game, R.id.tvScore));
        assertEquals("3", text(game, R.id.tvLives));
        assertEquals(2, watch(game).size());
    }

    @Test
    public void aWrongTapCostsALifeAndReplaysTheSameSequence() throws InterruptedException {
        GameActivity game = start(game(GameStyle.RANDOM, GameStar.BRONZE)).get();
        play(game);
        // After one won round the score is 1. The miss drops lives from 3 to 2 and leaves the
        // score, and the replay must equal the missed sequence item for item.
        List<Integer> sequence = watch(game);

        miss(game, sequence);
        assertEquals("2", text(game, R.id.tvLives));
        assertEquals("1", text(game, R.id.tvScore));
        assertEquals(sequence, watch(game));
    }

    /** On a tablet, where MainActivity's assigned width is over 400 dp, the dialog holds an ad. */
    @Test
    @Config(qualifiers = "w800dp-h1280dp-xhdpi")
    public void losingTheLastLifeShowsTheDialogSavesAHighScoreAndFinishEndsTheGame() throws InterruptedException {
        // A Colours record of 5 checks that saving touches only the played category's key.
        settings().edit().putInt(Globals.PREF_COLOURS_RAND, 5).commit();
        // Gold starts with one life, so the first miss ends the game. Even with the ad in the
        // dialog, the finish button must fit wholly inside the window.
        GameActivity game = start(game(GameStyle.RANDOM, GameStar.GOLD)
                .putExtra(Globals.INTENT_ASSIGN_WIDTH, 1024).putExtra(Globals.INTENT_DENSITY, 2f)).get();
        assertEquals("1", text(game, R.id.tvLives));
        play(game);
        miss(game, watch(game));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("New high score", shadowOf(dialog).getTitle().toString());
        // A score of 1 beats the unset Numbers record, so it is written under the Random Numbers
        // key.
        assertEquals(1, settings().getInt(Globals.PREF_NUMBERS_RAND, 0));
        assertEquals(5, settings().getInt(Globals.PREF_COLOURS_RAND, 0));
        Button finish = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Finish starts disabled; five seconds of looper time enable it and fill in the dialog's
        // score.
        assertFalse(finish.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("1", text(dialog.findViewById(R.id.tvDialogScore)));
        assertTrue(finish.isEnabled());
        MainActivityTest.assertWholeInsideWindow(finish);
        // The click only takes effect once the looper has run, after which the activity is
        // finishing.
        assertTrue(finish.performClick());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(game.isFinishing());

        // A score that beats nothing leaves the saved one alone.
        GameActivity colours = start(game(GameStyle.RANDOM, GameStar.GOLD)
                .putExtra(Globals.INTENT_CATEGORY, Category.COLOURS)).get();
        // Missing at once scores 0, below the saved 5, so the title reads Game over and the record
        // stays.
        miss(colours, watch(colours));
        assertEquals("Game over", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(5, settings().getInt(Globals.PREF_COLOURS_RAND, 0));
    }

    @Test
    public void reachingTheRequiredScoreForSilverResetsTheStylesScoresAndSetsItsFlag() throws InterruptedException {
        // The three earlier Random long categories sit at 31, and a Random Numbers record of 9
        // checks that the reset touches only this style's keys.
        settings().edit().putInt(Globals.PREF_NUMBERS, 31).putInt(Globals.PREF_COLOURS, 31)
                .putInt(Globals.PREF_SHAPES, 31).putInt(Globals.PREF_NUMBERS_RAND, 9).commit();
        // Mode SILVER with unlock true means that reaching the required score of 1 in Mixed
        // unlocks Silver.
        GameActivity game = start(game(GameStyle.RANDOM_LONG, GameStar.BRONZE)
                .putExtra(Globals.INTENT_CATEGORY, Category.MIXED)
                .putExtra(Globals.INTENT_MODE, GameMode.SILVER)
                .putExtra(Globals.INTENT_SCORE, 1)
                .putExtra(Globals.INTENT_UNLOCK, true)).get();
        // One won round reaches the score of 1; three misses then use up Bronze's three lives and
        // end the game.
        play(game);
        for (int life = 0; life < 3; life++) miss(game, watch(game));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New star unlocked", shadowOf(dialog).getTitle().toString());
        assertEquals("You unlocked Silver.", shadowOf(dialog).getMessage().toString());
        assertTrue(settings().getBoolean(Globals.PREF_SILVER, false));
        assertFalse(settings().getBoolean(Globals.PREF_SILVER_RAND, false));
        // Mixed had no saved value, so reading the -1 default would show it was never written;
        // each of the four keys must read 0.
        for (String key : new String[] { Globals.PREF_NUMBERS, Globals.PREF_COLOURS, Globals.PREF_SHAPES, Globals.PREF_MIXED }) {
            assertEquals(key, 0, settings().getInt(key, -1));
        }
        assertEquals(9, settings().getInt(Globals.PREF_NUMBERS_RAND, 0));
    }

    @Test
    public void soundButtonFlipsItsImageAndSavesTheSetting() throws InterruptedException {
        GameActivity game = start(game(GameStyle.RANDOM, GameStar.BRONZE)).get();
        ImageView sound = game.findViewById(R.id.ibSound);
        // Sound starts on. Its bitmap is kept to check that the second click restores the very
        // same object.
        Bitmap on = bitmap(sound);

        assertTrue(sound.performClick());
        assertNotSame(on, bitmap(sound));
        assertFalse(settings().getBoolean(Globals.PREF_SOUND, true));
        // Turning sound off also turns off click sounds on the tiles, checked here on ib3.
        assertFalse(game.findViewById(R.id.ib3).isSoundEffectsEnabled());

        assertTrue(sound.performClick());
        assertSame(on, bitmap(sound));
        assertTrue(settings().getBoolean(Globals.PREF_SOUND, false));
    }

    @Test
    public void orderedAppendsToTheSequenceAndRandomLongGrowsEveryFiveLevels() throws InterruptedException {
        // In Ordered style each round's first items equal the previous round's whole sequence,
        // with one item appended.
        GameActivity ordered = start(game(GameStyle.ORDERED, GameStar.BRONZE)).get();
        List<Integer> previous = watch(ordered);
        for (int level = 1; level <= 3; level++) {
            for (int answer : previous) tap(ordered, answer);
            List<Integer> next = watch(ordered);
            assertEquals(level + 1, next.size());
            assertEquals(previous, next.subList(0, level));
            previous = next;
        }

        GameActivity randomLong = start(game(GameStyle.RANDOM_LONG, GameStar.BRONZE)).get();
        for (int level = 0; level <= 5; level++) {
            List<Integer> sequence = watch(randomLong);
            // Random long starts at three items and keeps that length for rounds 0 to 4; the sixth
            // round, after five wins, has four.
            assertEquals("level " + level, level < 5 ? 3 : 4, sequence.size());
            for (int answer : sequence) tap(randomLong, answer);
        }
    }

    @Test
    public void rotationLaysOutTheLandscapeGameAndKeepsScoreAndLives() throws InterruptedException {
        // A win followed by a miss leaves score 1 and lives 2, to check across the rotation.
        ActivityController<GameActivity> controller = start(game(GameStyle.RANDOM, GameStar.BRONZE));
        GameActivity game = controller.get();
        play(game);
        List<Integer> sequence = watch(game);
        miss(game, sequence);

        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();

        // The same instance after configurationChange shows that GameActivity handled the change
        // itself and laid out again.
        assertSame(game, controller.get());
        View info = game.findViewById(R.id.layGameInfo);
        // In landscape the info panel fills the height. The tiles stay disabled because the
        // interrupted sequence plays again, and it must be the same one.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, info.getLayoutParams().height);
        assertEquals(View.VISIBLE, info.getVisibility());
        assertEquals("1", text(game, R.id.tvScore));
        assertEquals("2", text(game, R.id.tvLives));
        assertFalse(game.findViewById(R.id.ib7).isEnabled());
        assertEquals(sequence, watch(game));
    }
}
