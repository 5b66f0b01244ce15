package au.com.melrivio.memorysequencegamefree;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import org.robolectric.shadows.ShadowDialog;

/** Waits for an activity's LoadStartingResources, which decodes its bitmaps on a background thread. */
final class Loader {

    static void await() throws InterruptedException {
        Dialog progress = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 500 && progress.isShowing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse("the loader did not finish", progress.isShowing());
    }
}
