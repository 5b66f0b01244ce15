/*
 * Checks the launcher entry: the package's launch intent opens SelectorActivity. Its three
 * buttons, in order, each start MainActivity with their own GameStyle.
 */
package au.com.melrivio.memorysequencegamefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import au.com.melrivio.memorysequencegamefree.Globals.GameStyle;

@RunWith(RobolectricTestRunner.class)
public class SelectorActivityTest {

    @Test
    public void eachButtonOpensTheMenuOfItsStyle() {
        Application app = RuntimeEnvironment.getApplication();
        // The package manager resolves this intent from the launcher entry declared for the app.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SelectorActivity.class.getName(), launch.getComponent().getClassName());

        SelectorActivity activity = Robolectric.buildActivity(SelectorActivity.class, launch).setup().get();
        // The buttons sit in the first child of the content frame, in the order of labels and
        // styles.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        String[] labels = { "Ordered", "Random", "Random long" };
        GameStyle[] styles = { GameStyle.ORDERED, GameStyle.RANDOM, GameStyle.RANDOM_LONG };
        for (int i = 0; i < styles.length; i++) {
            Button button = (Button) buttons.getChildAt(i);
            assertEquals(labels[i], button.getText().toString());
            assertTrue(button.performClick());

            // Each intent is removed as it is read, so every iteration checks only its own
            // button's intent.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(styles[i], started.getSerializableExtra(Globals.INTENT_STYLE));
        }
    }
}
